/*
 * A subclass of OmeaIOException built only from a cause, so callers can catch it apart.
 */
package torn.omea.framework.errors;

public class OmeaIOTimeoutException extends OmeaIOException
{
	public OmeaIOTimeoutException(Throwable cause)
	{
		super(cause);
	}
}
