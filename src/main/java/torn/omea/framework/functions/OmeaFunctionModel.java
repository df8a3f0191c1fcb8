package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * A function of the objects of a pool, given by their ids. Functions travel inside queries.
 */
public interface OmeaFunctionModel extends Serializable
{
	public OmeaPool getPool();

	public Class getResultClass();

	/**
	 * Computes the result from the objects that the context has at hand, reporting each object it reads to the tracer.
	 */
	public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
		throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException;
}
