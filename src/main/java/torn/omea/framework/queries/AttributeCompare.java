package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

/**
 * Compares an attribute with another attribute or a FixedValue, both taken from the same object.
 * As in SQL, a null on either side does not fit.
 */
public abstract class AttributeCompare implements Query
{
	private final Attribute left;
	private final OmeaFunctionModel right;

	protected AttributeCompare(Attribute left,OmeaFunctionModel right)
	{
		this.left=left;
		this.right=right;
	}

	public Attribute getLeft()
	{
		return left;
	}

	public OmeaFunctionModel getRight()
	{
		return right;
	}

	public OmeaPool getPool()
	{
		return left.getPool();
	}

	protected abstract boolean holds(Object left,Object right);

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			Object l=left.getCachedResult(context,id,null);
			Object r=right.getCachedResult(context,id,null);
			return l!=null && r!=null && holds(l,r);
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}
}
