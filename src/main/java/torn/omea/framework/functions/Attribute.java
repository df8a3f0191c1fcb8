package torn.omea.framework.functions;

/**
 * The value of an attribute slot of the object that the source gives.
 */
public interface Attribute extends OmeaFunctionModel
{
	public OmeaIdFunction getSource();

	public String getSlot();
}
