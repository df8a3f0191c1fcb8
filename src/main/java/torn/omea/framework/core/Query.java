package torn.omea.framework.core;

import java.io.Serializable;

import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * A condition on the objects of one pool.
 */
public interface Query extends Serializable
{
	public OmeaPool getPool();

	/**
	 * Tells whether the object fits, from the objects that the context has at hand.
	 *
	 * @throws OmeaObjectUnavailableException when an object that decides it is not at hand
	 */
	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException;
}
