package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class OmeaFunctions
{
	/**
	 * The object's own id: the start of every chain of attributes and references.
	 */
	private static class Key implements OmeaIdFunction
	{
		private final OmeaPool pool;

		Key(OmeaPool pool)
		{
			this.pool=pool;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public OmeaPool getResultPool()
		{
			return pool;
		}

		public Class getResultClass()
		{
			return OmeaObjectId.class;
		}

		public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
		{
			return id;
		}
	}

	/**
	 * The object's own id. Its static type is not an OmeaIdFunction on purpose: the GUI converters
	 * treat it as a plain value.
	 */
	public static OmeaFunctionModel key(OmeaPool pool)
	{
		return new Key(pool);
	}

	public static Attribute attribute(OmeaPool pool,String slot)
	{
		return new Attribute(new Key(pool),slot);
	}

	public static Reference reference(OmeaPool pool,String slot)
	{
		return new Reference(new Key(pool),slot);
	}

	/**
	 * A dotted path of references, "a.b.c", starting at the objects of the pool.
	 */
	public static Reference path(OmeaPool pool,String path)
	{
		String[] slots=path.split("\\.");
		Reference reference=reference(pool,slots[0]);
		for(int i=1; i<slots.length; i++)
			reference=new Reference(reference,slots[i]);
		return reference;
	}

	static OmeaObject read(OmeaContext context,OmeaObjectId id,AccessionTracer tracer)
		throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
	{
		if (tracer!=null)
			tracer.objectAccessed(id);
		return context.getCached(id,true);
	}
}
