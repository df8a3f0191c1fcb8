package torn.omea.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The {@link #addObject} method collects the objects to be performed after a timeout (milliseconds).
 *
 * The {@link #performObjects} method can throw an exception. The objects will then be put back to the collection.
 */
public abstract class TimeoutExecutor2 implements Runnable
{
	private final int miliseconds;

	/**
	 * Waits for <code>miliseconds</code> before executing the collected objects.
	 */
	public TimeoutExecutor2(int miliseconds)
	{
		this.miliseconds=miliseconds;
	}

	private final HashSet objects=new HashSet();

	synchronized public void addObject(Object object)
	{
		objects.add(object);
		schedulePerforming();
	}

	private Thread executor=null;

	synchronized private void schedulePerforming()
	{
		if (executor!=null)
			return;
		executor=new TraceableThread(this);
		executor.setDaemon(true);
		executor.start();
	}

	public void run()
	{
		for(;;)
		{
			synchronized(this)
			{
				if (objects.isEmpty())
				{
					// Cleared under the same lock as the emptiness check, so a later addObject
					// starts a new thread instead of being lost.
					executor=null;
					return;
				}
			}

			if (miliseconds>0)
			{
				try{Thread.sleep(miliseconds);}catch(InterruptedException ignored){}
			}

			ArrayList copy;

			synchronized(this)
			{
				// The batch is taken under the lock, so performObjects runs unlocked and objects
				// added meanwhile wait for the next round.
				copy=new ArrayList(objects);
				objects.clear();
			}

			try
			{
				performObjects(copy);
			}
			catch(Throwable e)
			{
				e.printStackTrace();

				// Return the objects back.
				synchronized (this)
				{
					objects.addAll(copy);
				}

				// Failed batches are retried after this pause, repeatedly while they keep failing.
				try{Thread.sleep(1000);}catch(InterruptedException ignored){}
			}
		}
	}

	protected abstract void performObjects(Collection objects) throws Throwable;
}
