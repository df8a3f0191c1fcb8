package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaIdFunction;

/**
 * Some object of the exists query's pool fits it, and its path leads to this object.
 * The path goes from the exists query's pool to the pool of this query.
 */
public class ExistsQuery implements Query
{
	private final OmeaIdFunction path;
	private final Query existsQuery;

	public ExistsQuery(OmeaIdFunction path,Query existsQuery)
	{
		this.path=path;
		this.existsQuery=existsQuery;
	}

	public OmeaIdFunction getPath()
	{
		return path;
	}

	public Query getExistsQuery()
	{
		return existsQuery;
	}

	public OmeaPool getPool()
	{
		return path.getResultPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			QueryResult result=context.select(existsQuery);
			while(result.hasNext())
			{
				if (id.equals(path.getCachedResult(context,result.next().getId(),null)))
					return true;
			}
			return false;
		}
		catch(OmeaException e)
		{
			throw new OmeaObjectUnavailableException(id);
		}
	}
}
