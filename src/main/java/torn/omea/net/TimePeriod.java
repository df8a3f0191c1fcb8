package torn.omea.net;

import java.io.Serializable;

/**
 * A period in milliseconds. The empty period means no timeout.
 */
public class TimePeriod implements Serializable
{
	private final long miliseconds;

	public TimePeriod()
	{
		this.miliseconds=-1;
	}

	public TimePeriod(long miliseconds)
	{
		this.miliseconds=miliseconds;
	}

	public boolean isEmpty()
	{
		return miliseconds<0;
	}

	public long getMiliseconds()
	{
		return miliseconds;
	}

	public String toString()
	{
		return isEmpty()?"no timeout":miliseconds+" ms";
	}
}
