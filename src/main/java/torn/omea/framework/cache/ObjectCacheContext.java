package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.DedicatedIsolatedContext;
import torn.omea.framework.utils.VirtualContext;

/**
 * ObjectCacheContext keeps objects that are fetched.
 * It firstly very fast get them from a buffer - if exists.
 */

public class ObjectCacheContext extends VirtualContext
{
    public ObjectCacheContext(OmeaContext master)
    {
        super(master); 
	}

	/**
	 * Each value is one of four kinds: a fetched OmeaObject, the NOT_EXIST marker, a single
	 * QueryMonitor waiting for the id, or an ArrayList of such monitors. Every method here
	 * branches on these kinds, so a new kind must be handled everywhere.
	 */
	private final HashMap<OmeaObjectId,Object> cache=new HashMap<OmeaObjectId,Object>();

    /**
     * Matched only by reference (==), so another String with the same text is not treated as the
     * marker.
     */
    private static final Object NOT_EXIST="NOT_EXIST";

	private void fireAllPerformAndComplete(Object old,OmeaObject object)
	{
		// Only pending monitors need a callback. A cached object or marker being replaced has
		// nobody waiting on it.
		if (old==null || old==NOT_EXIST || old instanceof OmeaObject)
			return; // nothing to inform

        if(old instanceof ArrayList)
		{
			ArrayList list=(ArrayList)old;
			for(int i=0; i<list.size(); i++)
				firePerformAndComplete(object,(QueryMonitor)list.get(i));
		}
		else
			firePerformAndComplete(object,(QueryMonitor)old);


	}

	private void firePerformAndComplete(OmeaObject object,QueryMonitor monitor)
	{
		monitor.performObject(object);
		monitor.queryCompleted();	
	}

	private void fireAllError(Object old,OmeaException error)
	{
		if (old==null || old==NOT_EXIST || old instanceof OmeaObject)
			return; // nothing to inform

        if(old instanceof ArrayList)
		{
			ArrayList list=(ArrayList)old;
			for(int i=0; i<list.size(); i++)
				((QueryMonitor)list.get(i)).queryError(error);
		}
		else
			((QueryMonitor)old).queryError(error);
	}

    /**
     * Marks, that object could be fetched, but it failed for a reason.
     * This method is called as a result of failure in getLater
     * instruction defined in this very class.
     */

	private void sendError(OmeaObjectId id,OmeaException error)
	{
		Object old;
        // A "does not exist" failure is remembered, so later lookups fail at once without asking
        // the master. Any other error drops the entry, so the next getLater fetches again.
        synchronized(cache)
		{
			if (OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException)
				old=cache.put(id,NOT_EXIST); // we store NOT_EXIST object
			else
				old=cache.remove(id);
		}

		// Called after the lock is released, like in sendToCache.
		fireAllError(old,error);
	}

    /**
     * This method adds an object to cache and informs the monitors waiting
     * for it. The objects sent using getLater or selectLater methods, or
     * returned by select, are sent here by additional listeners installed
     * on the master context.
     */

	private void sendToCache(OmeaObject object)
	{
		Object old;
        synchronized (cache)
		{
			// Swaps the pending monitors for the object in one step. The monitors come back in old
			// and are told below.
			old=cache.put(object.getId(), object);
		}

		// generate and execute events after unlocking critical section
		fireAllPerformAndComplete(old,object);
	}

	public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
	{
		// An empty or pending entry falls through to the master context.
		synchronized(cache)
		{
			Object object=cache.get(id);

			if (object instanceof OmeaObject)
				return (OmeaObject)object;

            if (object==NOT_EXIST)
                throw OmeaErrors.objectDoesNotExist(id);
		}

		// out of the synchronized block call the method on master context.
		return super.getCached(id);
	}

	public OmeaObject getCached(OmeaObjectId id,boolean errorIfNone) throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
	{
		synchronized(cache)
		{
            Object object=cache.get(id);

            if (object instanceof OmeaObject)
                return (OmeaObject)object;

            if (object==NOT_EXIST)
                throw OmeaErrors.objectDoesNotExist(id);
		}

		// out of the synchronized block call the method on master context.
		return super.getCached(id,errorIfNone);
	}




	/**
	 * Fetches the object. If an error appears during the object fetch, the exception
	 * is throwed.
     *
	 * @param id Identifier of object to fetch.
	 * @return Fetched object.
	 */

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return get(id,true);
	}

	/**
	 * Fetches the object. If an error appears during the object fetch, the exception
	 * is throwed. A not existing object always ends with OmeaObjectDoesNotExistException.
	 *
	 * @param id Identifier of object to fetch.
	 * @param errorIfNone Not used; a not existing object always causes an error.
	 * @return Fetched object.
	 */

	public OmeaObject get(OmeaObjectId id,boolean errorIfNone) throws OmeaException
	{
		// object waits wor a value in the following structure
		final Object[] result={null};
		QueryMonitor monitor;

		synchronized(cache)
		{
			Object old=cache.get(id);

			if (old instanceof OmeaObject)
				return (OmeaObject)old;

            if (old==NOT_EXIST)
                throw OmeaErrors.objectDoesNotExist(id);
		}

		// Methods are synchronized on the monitor so the waiting loop below reads result under the
		// same lock. Completion with nothing delivered counts as "does not exist".
		monitor=new QueryMonitor()
		{
			public synchronized void performObject(OmeaObject object)
			{
				System.out.println("x "+id);
				System.out.flush();

                result[0]=object;
				notifyAll();
			}

			public synchronized void queryError(OmeaException error)
			{
				System.out.println("y "+id);
				System.out.flush();

				result[0]=error;
				notifyAll();
			}

			public synchronized void queryCompleted()
			{
				System.out.println("z "+id);
				System.out.flush();

				if(result[0]==null)
				{
					result[0]=OmeaErrors.objectDoesNotExist(id);
					notifyAll();
				}
			}
		};

		// May answer synchronously, so the result can already be set before the loop first waits.
		getLater(id,monitor);

		// The 60 second wait only re-checks the result. No timeout error is raised, and the loop
		// exits only on an object or an exception. An interrupt restores the thread's flag and is
		// rethrown wrapped in OmeaException.
		for(;;)
		{
			synchronized(monitor)
			{			
				if (result[0] instanceof OmeaObject) return (OmeaObject)result[0];
				else if (result[0] instanceof OmeaException) throw (OmeaException)result[0];
				else try { monitor.wait(60000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new OmeaException(ex); }
			}
		}
	}


	/**
	 * Delivers an object to the monitor: at once if it is cached, otherwise after it
	 * is fetched from the master context. Monitors waiting for the same object are
	 * collected, so the master context is asked only once.
	 * @param id Identifier of fetched object.
	 */

	public void getLater(OmeaObjectId id,QueryMonitor monitor)
	{
		// Immediate answers below run on the calling thread while the cache lock is held.
		synchronized(cache)
		{
			Object old=cache.get(id);

			if (old instanceof OmeaObject)
			{
				System.out.println("od razu powiadamiam "+id);
				System.out.flush();
				firePerformAndComplete((OmeaObject)old,monitor);
			}
			else if (old==NOT_EXIST)
				monitor.queryError(OmeaErrors.objectDoesNotExist(id));
			else
			{
                // Only the first waiter starts a master fetch. Its monitor holds the slot until
                // BackgroundObjectSelection replaces it. The lock is reentrant, so a synchronous
                // answer from the master on this thread can re-enter.
                if(old==null)
				{
					System.out.println("Podstawiam monitor pod cache "+id);
					System.out.flush();

					cache.put(id,monitor);
					super.getLater(id,new BackgroundObjectSelection(id));
				}
				else if(old instanceof ArrayList)
				{
					System.out.println("Dodaje monitor do listy "+id);
					System.out.flush();

					ArrayList list=(ArrayList)old;
                    list.add(monitor);
				}
				else
				{
					// The second waiter turns the single monitor into a list holding both.
					System.out.println("Wstawiam liste zamiast monitora "+id);
					System.out.flush();
					ArrayList list=new ArrayList(3);
					list.add(old);
					list.add(monitor);
					cache.put(id,list);
                }
            }
		}
	}


    /**
     * Receives the single master fetch for an id and routes the result through the cache to every
     * queued monitor.
     */
    private class BackgroundObjectSelection implements QueryMonitor
	{
		private final OmeaObjectId id;
		private boolean performed=false;

		public BackgroundObjectSelection(OmeaObjectId id)
		{
			this.id=id;
		}

		public void performObject(OmeaObject object)
		{
			performed=true;
			sendToCache(object);
		}

		public void queryError(OmeaException error)
		{
			sendError(id,error);
		}

		public void queryCompleted()
		{
			// Completion without any object is turned into "does not exist", which also stores
			// NOT_EXIST.
			if (!performed)
				sendError(id,OmeaErrors.objectDoesNotExist(id));
		}
	}


	/**
	 * Caches each object as it is read, and wakes getLater waiters for it. Objects never read
	 * through next are not cached.
	 */
	private class SniffingQueryResult implements QueryResult
	{
		private final QueryResult slave;

        public SniffingQueryResult(QueryResult slave)
		{
			this.slave=slave;
		}

		public boolean hasNext() throws OmeaException
		{
			return slave.hasNext();
		}

		public OmeaObject next() throws OmeaException
		{
			OmeaObject object=slave.next();
			sendToCache(object);
			return object;
		}
	}

	private class SniffingQueryMonitor implements QueryMonitor
    {
        private final QueryMonitor slave;

        public SniffingQueryMonitor(QueryMonitor slave)
		{
			this.slave=slave;
		}

		public void performObject(OmeaObject object)
		{
			// Cached before the slave is told, so a slave that looks the object up again finds it
			// in the cache.
			sendToCache(object);
			slave.performObject(object);
		}

		public void queryCompleted()
		{
			slave.queryCompleted();
		}

		public void queryError(OmeaException error)
		{
			slave.queryError(error);
		}
	}

    public QueryResult select(Query query)
    {
        return new SniffingQueryResult(super.select(query));
    }

    public QueryResult select(Query query,int maxAllowed)
    {
        return new SniffingQueryResult(super.select(query,maxAllowed));
    }

    public void selectLater(Query query,QueryMonitor monitor)
    {
        super.selectLater(query,new SniffingQueryMonitor(monitor));
	}


	/**
	 * Event informing, that the context was opened.
	 */

    public synchronized void contextOpened()
	{
		synchronized(cache)
		{
			// Negative entries are forgotten on reopen. Cached objects and waiting monitors stay.
			for(Iterator<Map.Entry<OmeaObjectId,Object>> i=cache.entrySet().iterator(); i.hasNext();)
			{
				Object value=i.next().getValue();
				
				// NOT_EXIST is also removed.

				if (value instanceof OmeaObjectId || value==NOT_EXIST)
					i.remove(); // remove "negative" information from cache
			}
		}

		super.contextOpened();
	}

	/**
	 * Invoked when a transaction was commited; objects it touched are
	 * dropped from the cache.
	 */

    public void transactionCommited(TransactionNotice notice)
	{
		// The cache is cleared before listeners reached through super are notified, so they do not
		// read stale objects.
		clearCacheOnTransaction(notice);
		super.transactionCommited(notice);
	}


	public IsolatedContext createTransaction()
	throws OmeaException
	{
		// event on transaction should also be handled.

		class ClearCacheOnTransaction extends DedicatedIsolatedContext
		{
			public ClearCacheOnTransaction(IsolatedContext master)
			{
				super(master);
			}

			public TransactionNoticeDeliverConfirmation commitAndClose()
			throws OmeaException
			{
				final TransactionNoticeDeliverConfirmation deliver=super.commitAndClose();

				// clear the cache only on the first call


				return new TransactionNoticeDeliverConfirmation()
				{
					// Guarded by the synchronized getNotice, so concurrent callers clear the cache
					// exactly once.
					boolean taken=false;

					public synchronized TransactionNotice getNotice()
					{
						TransactionNotice notice=deliver.getNotice();

						if (!taken)
						{
							taken=true;
							clearCacheOnTransaction(notice);
						}

						return notice;
					}

					public void confirmNoticeDelivered()
					{
						deliver.confirmNoticeDelivered();
					}
				};
			}
		};

		return new ClearCacheOnTransaction(super.createTransaction());
	}

	private void clearCacheOnTransaction(TransactionNotice notice)
	{
			synchronized(cache)
			{
				// remove informations about those objects from cache:

				for(Iterator i=notice.getDeletedObjects().iterator(); i.hasNext();)
				{
					OmeaObjectId id=(OmeaObjectId)i.next();
					Object old=cache.get(id);

					// entries holding waiting monitors are kept
					if (old==null || !(old instanceof OmeaObject)) continue; 

					cache.remove(id); // remove entry without notices
				}

				// A changed object may have gone from absent to present, so NOT_EXIST is dropped
				// as well.
				for(Iterator i=notice.getChangedObjects().iterator(); i.hasNext();)
				{
					OmeaObjectId id=(OmeaObjectId)i.next();
					Object old=cache.get(id);

					// entries holding waiting monitors are kept
					if (old==null || !(old instanceof OmeaObject || old==NOT_EXIST)) continue;
					cache.remove(id); // remove entry without notices
				}

				// A created id must lose its NOT_EXIST entry, or lookups would keep failing.
				for(Iterator i=notice.getCreatedObjects().iterator(); i.hasNext();)
				{
					OmeaObjectId id=(OmeaObjectId)i.next();
					Object old=cache.get(id);

					// entries holding waiting monitors are kept
					if (old==null || !(old instanceof OmeaObject || old==NOT_EXIST)) continue; 
					cache.remove(id); // remove entry without notices
				}
			}
	}
}
