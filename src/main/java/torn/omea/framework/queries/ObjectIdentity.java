/*
 * Fits only the one id given at construction, tested with that id's own equals. Its pool is that
 * id's pool.
 */
package torn.omea.framework.queries;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * The object with the given id.
 */
public class ObjectIdentity implements Query
{
	private final OmeaObjectId id;

	public ObjectIdentity(OmeaObjectId id)
	{
		this.id=id;
	}

	public OmeaObjectId getId()
	{
		return id;
	}

	public OmeaPool getPool()
	{
		return id.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id)
	{
		// this.id is the stored id; the parameter has the same name and shadows the field.
		return this.id.equals(id);
	}
}
