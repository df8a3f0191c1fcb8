package torn.omea.framework.queries;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

public class Queries
{
	public static Query none(OmeaPool pool)
	{
		return new FixedQuery(pool,false);
	}

	public static Query and(Query a,Query b)
	{
		return new Conjunction(a,b);
	}

	/**
	 * The objects with one of the ids; the pool is that of the ids.
	 */
	public static Query oneOf(Collection ids)
	{
		return new ObjectIdentities(ids.isEmpty()?null:((OmeaObjectId)ids.iterator().next()).getPool(),ids);
	}
}
