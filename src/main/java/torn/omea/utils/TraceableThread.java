/*
 * A Thread with Thread's no-argument, name and target constructors.
 */
package torn.omea.utils;

public class TraceableThread extends Thread
{
	public TraceableThread()
	{
	}

	public TraceableThread(String name)
	{
		super(name);
	}

	public TraceableThread(Runnable target)
	{
		super(target);
	}
}
