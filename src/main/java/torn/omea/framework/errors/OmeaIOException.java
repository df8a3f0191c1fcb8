/*
 * An Omea error from input or output, carrying either a message or a cause.
 */
package torn.omea.framework.errors;

public class OmeaIOException extends OmeaException
{
	public OmeaIOException(String message)
	{
		super(message);
	}

	public OmeaIOException(Throwable cause)
	{
		super(cause);
	}
}
