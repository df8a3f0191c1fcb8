/*
 * Describes a pool whose ids wrap one key. The pool registers itself under its id in the given
 * metadata as it is built, so references can be resolved by name. Slots are kept in declaration
 * order in one map, and the type of each value tells the slot's kind: a Class marks an attribute,
 * a String names the referenced pool. addAttribute and addReference return the pool so that
 * declarations chain, and declaring a slot again replaces its kind.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.utils.JavaUtils;

/**
 * A pool whose objects are identified by a single key. Its slots are attributes, each of a class,
 * and references, each to a pool named in the same metadata. Pools are equal when their ids are.
 */
public class SimplePool implements OmeaPool, Serializable
{
	public static class Id implements OmeaObjectId
	{
		private final SimplePool pool;
		private final Object key;

		public Id(SimplePool pool,Object key)
		{
			this.pool=pool;
			this.key=key;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public Object getKey()
		{
			return key;
		}

		public boolean equals(Object o)
		{
			return o instanceof Id && pool.equals(((Id)o).pool) && JavaUtils.eq(key,((Id)o).key);
		}

		public int hashCode()
		{
			// A null key hashes as 0.
			return pool.hashCode()*31+(key==null?0:key.hashCode());
		}

		public String toString()
		{
			return pool.getId()+"#"+JavaUtils.format(this);
		}
	}

	private final ContextMetaData metaData;
	private final String id;
	private final OmeaObjectFactory factory=new OmeaObjectFactory();
	// slot -> Class of an attribute, or String name of the referenced pool
	private final LinkedHashMap slots=new LinkedHashMap();

	public SimplePool(ContextMetaData metaData,String id)
	{
		this.metaData=metaData;
		this.id=id;
		// Registration happens in the constructor, so a later pool with the same id replaces this
		// one in the metadata.
		metaData.addPool(this);
	}

	public SimplePool addAttribute(String slot,Class attributeClass)
	{
		slots.put(slot,attributeClass);
		return this;
	}

	public SimplePool addReference(String slot,String poolName)
	{
		slots.put(slot,poolName);
		return this;
	}

	public Id createId(Object key)
	{
		return new Id(this,key);
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public String getId()
	{
		return id;
	}

	public boolean contains(OmeaObjectId id)
	{
		return id!=null && equals(id.getPool());
	}

	public boolean isAttribute(String slot)
	{
		return slots.get(slot) instanceof Class;
	}

	public Class getAttributeClass(String attr)
	{
		return isAttribute(attr)?(Class)slots.get(attr):null;
	}

	public boolean isReference(String slot)
	{
		return slots.get(slot) instanceof String;
	}

	public OmeaPool getReferencedPool(String slot)
	{
		// The pool is looked up by name at call time, so it may be declared after this one; an
		// unknown name gives null.
		return isReference(slot)?metaData.getPool((String)slots.get(slot)):null;
	}

	public boolean isSlotReadonly(String slot)
	{
		// Any undeclared slot, of either kind, is read-only; declared slots are writable.
		return !slots.containsKey(slot);
	}

	public Collection<String> getSlotCollection()
	{
		return Collections.unmodifiableSet(slots.keySet());
	}

	public Comparator getDefaultComparator()
	{
		return null;
	}

	public OmeaObjectFactory getFactory()
	{
		return factory;
	}

	public boolean equals(Object o)
	{
		// Pools compare by class and id only: two instances built with the same id are equal, and
		// a PairPool never equals a SimplePool of the same id.
		return o instanceof SimplePool && o.getClass()==getClass() && id.equals(((SimplePool)o).id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return id;
	}
}
