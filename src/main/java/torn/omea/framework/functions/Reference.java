/*
 * Follows one reference slot from the object that a source id function leads to and gives the id
 * stored there, so references chain into paths. Each step reads its object through
 * OmeaFunctions.read, which reports it to the tracer. For a person whose team slot holds team id
 * 1, reference(people, "team") reads that person and gives that team id.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * The id held by a reference slot of the object that the source gives; null when the source gives none.
 */
public class Reference implements OmeaIdFunction
{
	private final OmeaIdFunction source;
	private final String slot;

	public Reference(OmeaIdFunction source,String slot)
	{
		this.source=source;
		this.slot=slot;
	}

	public OmeaIdFunction getSource()
	{
		return source;
	}

	public String getSlot()
	{
		return slot;
	}

	public OmeaPool getPool()
	{
		return source.getPool();
	}

	public OmeaPool getResultPool()
	{
		// The result pool is resolved by name from the source's result pool, one step per link of
		// the chain.
		return source.getResultPool().getReferencedPool(slot);
	}

	public Class getResultClass()
	{
		return OmeaObjectId.class;
	}

	public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
		throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
	{
		OmeaObjectId target=(OmeaObjectId)source.getCachedResult(context,id,tracer);
		return target==null?null:OmeaFunctions.read(context,target,tracer).get(slot);
	}
}
