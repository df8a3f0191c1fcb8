/*
 * Fits exactly the ids held in a set copied at construction. Later changes to the caller's
 * collection have no effect, and duplicates collapse while the first order is kept.
 */
package torn.omea.framework.queries;

import java.util.Collection;
import java.util.LinkedHashSet;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * The objects with one of the given ids.
 */
public class ObjectIdentities implements Query
{
	private final OmeaPool pool;
	private final LinkedHashSet ids;

	public ObjectIdentities(OmeaPool pool,Collection ids)
	{
		this.pool=pool;
		this.ids=new LinkedHashSet(ids);
	}

	public Collection getIds()
	{
		// Returns the internal set itself, not a copy.
		return ids;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id)
	{
		return ids.contains(id);
	}
}
