/*
 * Wraps another transaction and forwards every call to it unchanged, with no state of its own
 * besides the wrapped transaction. A subclass overrides only the methods whose behaviour it
 * changes, such as updateObjects, and can call super to keep the wrapped behaviour. Committing or
 * rolling back through the wrapper closes the wrapped transaction.
 */
package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * A transaction that hands everything on to another; subclasses change what they need.
 */
public class DedicatedIsolatedContext implements IsolatedContext
{
	/**
	 * Receives every call. The wrapper holds no open state, so nothing of its own has to be
	 * released on close.
	 */
	private final IsolatedContext master;

	public DedicatedIsolatedContext(IsolatedContext master)
	{
		this.master=master;
	}

	public Object getTransactionId()
	{
		return master.getTransactionId();
	}

	public QueryResult select(Query query)
	{
		return master.select(query);
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return master.get(id);
	}

	public OmeaObject get(OmeaObjectId id,boolean errorIfNone) throws OmeaException
	{
		return master.get(id,errorIfNone);
	}

	public void updateObjects(Collection objects) throws OmeaException
	{
		master.updateObjects(objects);
	}

	public OmeaObject buildTransitoryObject(Query query) throws OmeaException
	{
		return master.buildTransitoryObject(query);
	}

	/**
	 * Returns the wrapped transaction's confirmation as it is, so delivery is confirmed directly
	 * on that object.
	 */
	public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException
	{
		return master.commitAndClose();
	}

	public void rollbackAndClose() throws OmeaException
	{
		master.rollbackAndClose();
	}
}
