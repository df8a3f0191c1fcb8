// Stand-in for torn.util.VetoException from the maker's torn-util library, which no registry serves.
package torn.util;

/**
 * Thrown by a listener that refuses a proposed change.
 */
public class VetoException extends Exception
{
	public VetoException(String message)
	{
		super(message);
	}
}
