/*
 * Names the missing object's id; it is built only within its package, as by
 * OmeaErrors.objectDoesNotExist.
 */
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaException
{
	OmeaObjectDoesNotExistException(OmeaObjectId objectId)
	{
		super("Object does not exist: "+objectId);
	}
}
