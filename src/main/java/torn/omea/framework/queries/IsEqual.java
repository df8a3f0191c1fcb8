/*
 * Comparison for AttributeCompare that holds when the left value equals the right by its equals
 * method.
 */
package torn.omea.framework.queries;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

public class IsEqual extends AttributeCompare
{
	public IsEqual(Attribute left,OmeaFunctionModel right)
	{
		super(left,right);
	}

	protected boolean holds(Object left,Object right)
	{
		return left.equals(right);
	}
}
