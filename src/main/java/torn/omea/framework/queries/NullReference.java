/*
 * Fits objects whose reference, read through the context's cache, yields null. The pool is the
 * reference's pool.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.Reference;

/**
 * The reference is null.
 */
public class NullReference implements Query
{
	private final Reference path;

	public NullReference(Reference path)
	{
		this.path=path;
	}

	public Reference getPath()
	{
		return path;
	}

	public OmeaPool getPool()
	{
		return path.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			// A missing object answers false, not true, so wrapping this query in Negative makes
			// missing objects fit.
			return path.getCachedResult(context,id,null)==null;
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}
}
