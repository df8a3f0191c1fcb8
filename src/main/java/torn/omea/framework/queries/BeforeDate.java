package torn.omea.framework.queries;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

/**
 * The attribute is before the right side (a Date, or any Comparable), or equal to it when <code>canBeEqual</code>.
 */
public class BeforeDate extends AttributeCompare
{
	private final boolean canBeEqual;

	public BeforeDate(Attribute left,OmeaFunctionModel right,boolean canBeEqual)
	{
		super(left,right);
		this.canBeEqual=canBeEqual;
	}

	public boolean canBeEqual()
	{
		return canBeEqual;
	}

	protected boolean holds(Object left,Object right)
	{
		int c=((Comparable)left).compareTo(right);
		return c<0 || canBeEqual && c==0;
	}
}
