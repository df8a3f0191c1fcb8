/*
 * Answers every id alike with the constant given at construction and ignores the context and id.
 * fitsCached calls fits, so both give the same value, and false selects nothing from the pool.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * All the objects of the pool, or none.
 */
public class FixedQuery implements Query
{
	private final OmeaPool pool;
	private final boolean value;

	public FixedQuery(OmeaPool pool,boolean value)
	{
		this.pool=pool;
		this.value=value;
	}

	public boolean fits(OmeaContext context,OmeaObjectId id)
	{
		return value;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id)
	{
		return fits(context,id);
	}
}
