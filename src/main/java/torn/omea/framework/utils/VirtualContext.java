/*
 * Wraps a master context and forwards every read, selection, delayed request and transaction
 * creation to it unchanged, so results and transactions belong to the master. At construction it
 * registers itself as a listener of the master. Its three listener callbacks fire each master
 * event again through AbstractContext's own listener list, so code listening to the wrapper sees
 * the master's opens, closes and commits. Subclasses override single methods to change behaviour
 * and inherit the rest.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * A context that hands every call on to its master. It listens to the master and fires
 * the master's context events again to its own listeners. Subclasses change what they need.
 */
public class VirtualContext extends AbstractContext implements ContextListener
{
	private final OmeaContext master;

	public VirtualContext(OmeaContext master)
	{
		this.master=master;
		// The master now holds this wrapper as a listener, so events reach it from the moment it
		// is created.
		master.addContextListener(this);
	}

	public boolean isOpen()
	{
		return master.isOpen();
	}

	public ContextMetaData getMetaData()
	{
		return master.getMetaData();
	}

	public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
	{
		return master.getCached(id);
	}

	public OmeaObject getCached(OmeaObjectId id,boolean errorIfNone) throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
	{
		return master.getCached(id,errorIfNone);
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return master.get(id);
	}

	public OmeaObject get(OmeaObjectId id,boolean errorIfNone) throws OmeaException
	{
		return master.get(id,errorIfNone);
	}

	public void getLater(OmeaObjectId id,QueryMonitor monitor)
	{
		master.getLater(id,monitor);
	}

	public QueryResult select(Query query)
	{
		return master.select(query);
	}

	public QueryResult select(Query query,int maxAllowed)
	{
		return master.select(query,maxAllowed);
	}

	public void selectLater(Query query,QueryMonitor monitor)
	{
		master.selectLater(query,monitor);
	}

	public IsolatedContext createTransaction() throws OmeaException
	{
		// The transaction comes straight from the master, so overrides of select or get in a
		// subclass do not affect reads made inside it.
		return master.createTransaction();
	}

	public void transactionCommited(TransactionNotice notice)
	{
		// The notice is passed along as received; the wrapper adds nothing to it.
		fireTransactionCommited(notice);
	}

	public void contextOpened()
	{
		fireContextOpened();
	}

	public void contextClosed()
	{
		fireContextClosed();
	}
}
