/*
 * Creates, names and starts a thread running a given runnable.
 */
package torn.omea.utils;

public class Threads
{
	public static Thread startAsynchronous(String name,boolean daemon,Runnable runnable)
	{
		Thread thread=new TraceableThread(runnable);
		thread.setName(name);
		// Set before start, since setDaemon on a started thread throws.
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
}
