package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaException
{
	private final OmeaObjectId objectId;

	OmeaObjectDoesNotExistException(OmeaObjectId objectId)
	{
		super("Object does not exist: "+objectId);
		this.objectId=objectId;
	}

	public OmeaObjectId getObjectId()
	{
		return objectId;
	}
}
