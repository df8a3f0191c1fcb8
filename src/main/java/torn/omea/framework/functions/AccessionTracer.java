/*
 * Is told the id of each object a function reads while computing its result.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

public interface AccessionTracer
{
	public void objectAccessed(OmeaObjectId id);
}
