package torn.omea.framework.functions;

public interface FixedValue extends OmeaFunctionModel
{
	public Object getValue();
}
