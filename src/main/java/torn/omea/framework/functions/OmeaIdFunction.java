package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

/**
 * A function whose result is the id of an object of the result pool, or null.
 */
public interface OmeaIdFunction extends OmeaFunctionModel
{
	public OmeaPool getResultPool();
}
