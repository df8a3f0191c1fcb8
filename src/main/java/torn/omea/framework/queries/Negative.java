/*
 * Inverts another query's cached test and keeps that query's pool. An unavailable object still
 * propagates, but a query that fails for a missing object makes its negation fit.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * The query does not fit.
 */
public class Negative implements Query
{
	private final Query a;

	public Negative(Query a)
	{
		this.a=a;
	}

	public Query getA()
	{
		return a;
	}

	public OmeaPool getPool()
	{
		return a.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return !a.fitsCached(context,id);
	}
}
