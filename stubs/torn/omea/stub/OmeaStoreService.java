// Stand-in for the Omea server, which is not part of this code and cannot be had. It serves one
// in-memory object store to OmeaServiceClient, over a DefaultServer, under a service name.
package torn.omea.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.net.OmeaCommunicationFlags;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Answers every request of OmeaServiceClient; errors are sent back as exception objects.
 * A transaction takes the rest of its connection: it works on a copy of the store, which it
 * applies on commit, and its notice is then broadcast to the listening clients.
 */
public class OmeaStoreService implements ServiceAgent, OmeaCommunicationFlags
{
	private final Server server;
	private final String service;
	private final Objects objects;
	private boolean open=true;
	// the last transaction id or new key handed out
	private long last=0;

	public OmeaStoreService(Server server,String service,ContextMetaData meta)
	{
		this.server=server;
		this.service=service;
		this.objects=new Objects(meta,new LinkedHashMap());
	}

	public synchronized void put(OmeaObject object)
	{
		objects.map.put(object.getId(),stored(object));
	}

	public synchronized void open()
	{
		open=true;
		server.dispatchMessage(service,CONTEXT_OPENED,CallCases.ALL);
	}

	public synchronized void close()
	{
		open=false;
		server.dispatchMessage(service,CONTEXT_CLOSED,CallCases.ALL);
	}

	public void handleCall(Object request,Call call) throws OmeaException
	{
		if (CREATE_TRANSACTION.equals(request))
		{
			serveTransaction(call);
			return;
		}
		Object reply;
		synchronized(this)
		{
			reply=IS_CONTEXT_OPEN.equals(request)?Boolean.valueOf(open):read((Object[])request,objects);
		}
		call.say(reply);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}

	/**
	 * Answers {tag, id} or {tag, query[, maximum]}: the object, null, the objects that fit, or the error.
	 */
	private static Object read(Object[] request,Objects view)
	{
		try
		{
			if (GET_BY_ID.equals(request[0]) || GET_BY_ID_IF_EXISTS.equals(request[0]))
				return view.getCached((OmeaObjectId)request[1],GET_BY_ID.equals(request[0]));
			if (GET_BY_QUERY.equals(request[0]))
				return view.find((Query)request[1],request.length>2?((Integer)request[2]).intValue():0);
			return new OmeaException("Unknown request: "+request[0]);
		}
		catch(OmeaException e)
		{
			return e;
		}
	}

	private void serveTransaction(Call call) throws OmeaException
	{
		Objects view;
		Long transactionId;
		synchronized(this)
		{
			view=new Objects(objects.getMetaData(),objects.map);
			transactionId=Long.valueOf(++last);
		}
		Set touched=new HashSet();
		call.say(transactionId);
		for(;;)
		{
			Object request=call.listenTo();
			if (ROLLBACK_TRANSACTION.equals(request))
			{
				call.say(CONFIRMATION);
				return;
			}
			if (COMMIT_TRANSACTION.equals(request))
			{
				TransactionNotice notice=commit(transactionId,view,touched);
				call.say(notice);
				try
				{
					call.listenTo(); // the client's CONFIRMATION: it has the notice already
				}
				finally
				{
					server.dispatchMessage(service,notice,CallCases.ALL);
				}
				return;
			}
			Object[] parts=(Object[])request;
			if (UPDATE_OBJECTS.equals(parts[0]))
			{
				for(Iterator i=((Collection)parts[1]).iterator(); i.hasNext();)
				{
					OmeaObject object=(OmeaObject)i.next();
					touched.add(object.getId());
					if (object.isPermanent())
						view.map.put(object.getId(),stored(object));
					else
						view.map.remove(object.getId());
				}
				call.say(CONFIRMATION);
			}
			else if (GET_CREATABLE.equals(parts[0]))
				call.say(create(((Query)parts[1]).getPool(),view));
			else
				call.say(read(parts,view));
		}
	}

	private synchronized TransactionNotice commit(Long transactionId,Objects view,Set touched)
	{
		Set created=new HashSet();
		Set changed=new HashSet();
		Set deleted=new HashSet();
		for(Iterator i=touched.iterator(); i.hasNext();)
		{
			Object id=i.next();
			Object object=view.map.get(id);
			boolean wasStored=objects.map.containsKey(id);
			if (object!=null)
			{
				(wasStored?changed:created).add(id);
				objects.map.put(id,object);
			}
			else if (wasStored)
			{
				deleted.add(id);
				objects.map.remove(id);
			}
		}
		return new TransactionNotice(transactionId,created,changed,deleted);
	}

	/**
	 * A new object of the pool, not stored, with a key that no object of the transaction has.
	 */
	private synchronized OmeaObject create(OmeaPool pool,Objects view)
	{
		OmeaObjectId id;
		do
			id=((SimplePool)pool).createId(Long.valueOf(++last));
		while(view.map.containsKey(id));
		return pool.getFactory().createObject(id,false);
	}

	/**
	 * The object as the store keeps it: read back, it was permanent.
	 */
	private static OmeaObject stored(OmeaObject object)
	{
		OmeaObject copy=object.getPool().getFactory().createObject(object.getId(),true);
		for(Iterator i=object.getPool().getSlotCollection().iterator(); i.hasNext();)
		{
			String slot=(String)i.next();
			copy.set(slot,object.get(slot));
		}
		return copy;
	}

	/**
	 * Objects by id, as a context that has every one of them at hand; queries are evaluated over it.
	 */
	private static class Objects extends AbstractContext
	{
		private final ContextMetaData meta;
		final LinkedHashMap map;

		Objects(ContextMetaData meta,Map map)
		{
			this.meta=meta;
			this.map=new LinkedHashMap(map);
		}

		OmeaObject[] find(Query query,int maximum) throws OmeaObjectUnavailableException
		{
			ArrayList found=new ArrayList();
			for(Iterator i=map.keySet().iterator(); i.hasNext() && (maximum<=0 || found.size()<maximum);)
			{
				OmeaObjectId id=(OmeaObjectId)i.next();
				if (query.getPool().contains(id) && query.fitsCached(this,id))
					found.add(map.get(id));
			}
			return (OmeaObject[])found.toArray(new OmeaObject[found.size()]);
		}

		public ContextMetaData getMetaData()
		{
			return meta;
		}

		public OmeaObject getCached(OmeaObjectId id)
		{
			return (OmeaObject)map.get(id);
		}

		public OmeaObject getCached(OmeaObjectId id,boolean errorIfNone) throws OmeaObjectDoesNotExistException
		{
			OmeaObject object=(OmeaObject)map.get(id);
			if (object==null && errorIfNone)
				throw OmeaErrors.objectDoesNotExist(id);
			return object;
		}

		public QueryResult select(Query query)
		{
			return select(query,0);
		}

		public QueryResult select(final Query query,final int maxAllowed)
		{
			return new QueryResult()
			{
				private OmeaObject[] found=null;
				private int i=0;

				public boolean hasNext() throws OmeaException
				{
					if (found==null)
						found=find(query,maxAllowed);
					return i<found.length;
				}

				public OmeaObject next() throws OmeaException
				{
					return hasNext()?found[i++]:null;
				}
			};
		}

		// the rest is not needed to evaluate a query
		public boolean isOpen() { throw new UnsupportedOperationException(); }
		public OmeaObject get(OmeaObjectId id) { throw new UnsupportedOperationException(); }
		public OmeaObject get(OmeaObjectId id,boolean errorIfNone) { throw new UnsupportedOperationException(); }
		public void getLater(OmeaObjectId id,QueryMonitor monitor) { throw new UnsupportedOperationException(); }
		public void selectLater(Query query,QueryMonitor monitor) { throw new UnsupportedOperationException(); }
		public IsolatedContext createTransaction() { throw new UnsupportedOperationException(); }
	}
}
