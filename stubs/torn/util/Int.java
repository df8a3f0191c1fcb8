// Stand-in for torn.util.Int from the maker's torn-util library, which no registry serves.
package torn.util;

/**
 * A mutable int holder.
 */
public class Int
{
	public int value;

	public Int(int value)
	{
		this.value=value;
	}
}
