package torn.omea.framework.core;

import java.io.Serializable;

/**
 * Constructs the objects of a pool.
 */
public class OmeaObjectFactory implements Serializable
{
	public OmeaObject createObject(OmeaObjectId id,boolean permanent)
	{
		return new OmeaObject(id,permanent);
	}
}
