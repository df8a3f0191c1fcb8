/*
 * Maps pool names to pools; a pool added under a name already present replaces the earlier one,
 * and an unknown name gives null.
 */
package torn.omea.framework.meta;

import java.io.Serializable;
import java.util.HashMap;

import torn.omea.framework.core.OmeaPool;

/**
 * The pools of a context, by name.
 */
public class ContextMetaData implements Serializable
{
	private final HashMap pools=new HashMap();

	public void addPool(OmeaPool pool)
	{
		pools.put(pool.getId(),pool);
	}

	public OmeaPool getPool(String name)
	{
		return (OmeaPool)pools.get(name);
	}
}
