package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * A view of the objects of a set of pools.
 */
public interface OmeaContext
{
	public boolean isOpen();

	public ContextMetaData getMetaData();

	public void addContextListener(ContextListener listener);

	public void removeContextListener(ContextListener listener);

	/**
	 * Returns the object if it is at hand, or null.
	 */
	public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException;

	/**
	 * Returns the object if it is at hand; otherwise null, or an error when <code>errorIfNone</code> is set.
	 */
	public OmeaObject getCached(OmeaObjectId id,boolean errorIfNone) throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException;

	public OmeaObject get(OmeaObjectId id) throws OmeaException;

	/**
	 * Fetches the object; an object that does not exist is an error when <code>errorIfNone</code> is set, null otherwise.
	 */
	public OmeaObject get(OmeaObjectId id,boolean errorIfNone) throws OmeaException;

	public void getLater(OmeaObjectId id,QueryMonitor monitor);

	public QueryResult select(Query query);

	public QueryResult select(Query query,int maxAllowed);

	public void selectLater(Query query,QueryMonitor monitor);

	public IsolatedContext createTransaction() throws OmeaException;
}
