/*
 * Reads both references from the same object through the context's cache, and the object fits when
 * both reach equal non-null results. The pool it reports is the left reference's pool.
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
 * Both references lead to the same object.
 */
public class IdentityBranching implements Query
{
	private final Reference left;
	private final Reference right;

	public IdentityBranching(Reference left,Reference right)
	{
		this.left=left;
		this.right=right;
	}

	public Reference getLeft()
	{
		return left;
	}

	public Reference getRight()
	{
		return right;
	}

	public OmeaPool getPool()
	{
		return left.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			// A null left result fails at once, before the right reference is read, so two null
			// references never count as identical.
			Object target=left.getCachedResult(context,id,null);
			return target!=null && target.equals(right.getCachedResult(context,id,null));
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			// A missing object on either side fails the test, while OmeaObjectUnavailableException
			// is not caught and reaches the caller.
			return false;
		}
	}
}
