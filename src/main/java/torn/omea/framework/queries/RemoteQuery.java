/*
 * Follows an id-valued path from the tested object and asks the remote query whether the object it
 * reaches fits. Both steps use the same context's cache, and the pool is the path's pool.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaIdFunction;

/**
 * The object at the end of the path fits the remote query.
 */
public class RemoteQuery implements Query
{
	private final OmeaIdFunction path;
	private final Query remote;

	public RemoteQuery(OmeaIdFunction path,Query remote)
	{
		this.path=path;
		this.remote=remote;
	}

	public OmeaIdFunction getPath()
	{
		return path;
	}

	public Query getRemote()
	{
		return remote;
	}

	public OmeaPool getPool()
	{
		return path.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		OmeaObjectId target;
		try
		{
			// The path's result must be an OmeaObjectId, or the cast throws ClassCastException.
			target=(OmeaObjectId)path.getCachedResult(context,id,null);
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
		// A missing source object or a null target fails without asking the remote query.
		return target!=null && remote.fitsCached(context,target);
	}
}
