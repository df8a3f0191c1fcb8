package torn.omea.framework.functions;

/**
 * The id held by a reference slot of the object that the source gives.
 */
public interface Reference extends OmeaIdFunction
{
	public OmeaIdFunction getSource();

	public String getSlot();
}
