/*
 * Fits when either of two queries fits. The second query is tried only when the first does not
 * fit. An unavailable object in either one passes to the caller, and the pool is taken from the
 * first query.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * Either query fits.
 */
public class Alternative implements Query
{
	private final Query a;
	private final Query b;

	public Alternative(Query a,Query b)
	{
		this.a=a;
		this.b=b;
	}

	public Query getA()
	{
		return a;
	}

	public Query getB()
	{
		return b;
	}

	public OmeaPool getPool()
	{
		return a.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return a.fitsCached(context,id) || b.fitsCached(context,id);
	}
}
