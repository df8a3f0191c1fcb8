/*
 * Keeps a context's listeners in a list guarded by its own lock. Each fire method takes a snapshot
 * array under that lock and calls the listeners outside it. A listener may therefore add or remove
 * listeners during delivery, and one it adds gets only later events.
 */
package torn.omea.framework.core.std;

import java.util.ArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * The base of contexts: it holds the context listeners and fires their events.
 */
public abstract class AbstractContext implements OmeaContext
{
	private final ArrayList listeners=new ArrayList();

	public void addContextListener(ContextListener listener)
	{
		synchronized(listeners)
		{
			// A listener added twice is called twice for each event; one remove drops one entry.
			listeners.add(listener);
		}
	}

	public void removeContextListener(ContextListener listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private ContextListener[] getListeners()
	{
		synchronized(listeners)
		{
			return (ContextListener[])listeners.toArray(new ContextListener[listeners.size()]);
		}
	}

	protected void fireContextOpened()
	{
		ContextListener[] list=getListeners();
		for(int i=0; i<list.length; i++)
			list[i].contextOpened();
	}

	protected void fireContextClosed()
	{
		ContextListener[] list=getListeners();
		for(int i=0; i<list.length; i++)
			list[i].contextClosed();
	}

	protected void fireTransactionCommited(TransactionNotice notice)
	{
		ContextListener[] list=getListeners();
		for(int i=0; i<list.length; i++)
			list[i].transactionCommited(notice);
	}
}
