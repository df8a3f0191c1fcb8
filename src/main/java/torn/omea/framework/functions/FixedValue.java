/*
 * A constant function: every id of the pool maps to the same value. No object is read, so nothing
 * is reported to the tracer. The result class is the value's class, or Object for null.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * The same value for every object of the pool.
 */
public class FixedValue implements OmeaFunctionModel
{
	private final OmeaPool pool;
	private final Object value;

	public FixedValue(OmeaPool pool,Object value)
	{
		this.pool=pool;
		this.value=value;
	}

	public Object getValue()
	{
		return value;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public Class getResultClass()
	{
		return value==null?Object.class:value.getClass();
	}

	public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
	{
		return value;
	}
}
