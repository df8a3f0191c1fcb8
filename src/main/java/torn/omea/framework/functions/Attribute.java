/*
 * Reads one attribute slot of the object that a source id function leads to. getCachedResult first
 * resolves the source. It then reads the target through OmeaFunctions.read, which reports the
 * target to the tracer and fails when it is not at hand. A null id from the source ends the chain
 * with null.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * The value of an attribute slot of the object that the source gives; null when the source gives none.
 */
public class Attribute implements OmeaFunctionModel
{
	private final OmeaIdFunction source;
	private final String slot;

	public Attribute(OmeaIdFunction source,String slot)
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

	public Class getResultClass()
	{
		// The class comes from the slot's declaration in the source's result pool; for a
		// SimplePool it is null when the slot is not an attribute there.
		return source.getResultPool().getAttributeClass(slot);
	}

	public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
		throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
	{
		OmeaObjectId target=(OmeaObjectId)source.getCachedResult(context,id,tracer);
		return target==null?null:OmeaFunctions.read(context,target,tracer).get(slot);
	}
}
