package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 * A transaction: reads see its own changes, and the changes reach the context when it is committed.
 */
public interface IsolatedContext
{
	public Object getTransactionId();

	public QueryResult select(Query query);

	public OmeaObject get(OmeaObjectId id) throws OmeaException;

	public OmeaObject get(OmeaObjectId id,boolean errorIfNone) throws OmeaException;

	/**
	 * Stores the objects: permanent ones are created or changed, the others are deleted.
	 */
	public void updateObjects(Collection objects) throws OmeaException;

	/**
	 * Builds a new object of the query's pool, not stored until it is made permanent and updated.
	 */
	public OmeaObject buildTransitoryObject(Query query) throws OmeaException;

	public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException;

	public void rollbackAndClose() throws OmeaException;
}
