package torn.omea.framework.core;

import java.util.Collection;
import java.util.Comparator;

import torn.omea.framework.meta.ContextMetaData;

/**
 * Describes one pool of objects. Each slot is either an attribute with a value class or a
 * reference to another pool.
 */
public interface OmeaPool
{
	public ContextMetaData getMetaData();
	public String getId();
	/**
	 * Tells whether the given id belongs to this pool.
	 */
	public boolean contains(OmeaObjectId id);

	// returns true if slot is an attribute
	public boolean isAttribute(String slot);

	// if slot is an attribute, returns the class
	// of the attribute
	public Class getAttributeClass(String attr);

	// checks if slot is an reference
	public boolean isReference(String slot);

	// returns the pool to which a given reference points
	public OmeaPool getReferencedPool(String slot);

	// returns true, if slot cannot be modified
	public boolean isSlotReadonly(String slot);

	// returns collection of slots of that pool
	public Collection<String> getSlotCollection();

	// returns the default comparator for that object class
	// or null, if there is not default comparator defined
	public Comparator getDefaultComparator();

	// OmeaObjects constructor for that pool
	public OmeaObjectFactory getFactory();
}
