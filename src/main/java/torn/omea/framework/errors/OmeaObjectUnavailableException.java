package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * The object is not at hand: it has to be fetched first.
 */
public class OmeaObjectUnavailableException extends OmeaException
{
	private final OmeaObjectId objectId;

	public OmeaObjectUnavailableException(OmeaObjectId objectId)
	{
		super("Object unavailable: "+objectId);
		this.objectId=objectId;
	}

	public OmeaObjectId getObjectId()
	{
		return objectId;
	}
}
