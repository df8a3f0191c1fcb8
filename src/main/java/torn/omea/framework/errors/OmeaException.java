/*
 * Checked framework error; built from a cause, it is the plain wrapper that firstOmeaCause skips.
 */
package torn.omea.framework.errors;

public class OmeaException extends Exception
{
	public OmeaException(String message)
	{
		super(message);
	}

	public OmeaException(Throwable cause)
	{
		super(cause);
	}
}
