package torn.omea.framework.core;

import java.io.Serializable;

/**
 * Identifies an object within its pool. Ids are compared by value and cross the network.
 */
public interface OmeaObjectId extends Serializable
{
	public OmeaPool getPool();
}
