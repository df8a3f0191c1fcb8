package torn.omea.framework.core;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An object of a pool: its id and the values of its slots. An attribute slot holds its value,
 * a reference slot holds the id of the referenced object, or null.
 *
 * <code>wasPermanent</code> tells whether the object was stored when it was read; <code>isPermanent</code>
 * whether it is to be stored: a new object is made permanent, a stored one is deleted by making it not permanent.
 */
public class OmeaObject implements Serializable
{
	private final OmeaObjectId id;
	private final boolean wasPermanent;
	private boolean permanent;
	private final HashMap slots=new HashMap();

	public OmeaObject(OmeaObjectId id,boolean permanent)
	{
		this.id=id;
		this.wasPermanent=permanent;
		this.permanent=permanent;
	}

	public OmeaObjectId getId()
	{
		return id;
	}

	public OmeaPool getPool()
	{
		return id.getPool();
	}

	public boolean isPermanent()
	{
		return permanent;
	}

	public void setPermanent(boolean permanent)
	{
		this.permanent=permanent;
	}

	public boolean wasPermanent()
	{
		return wasPermanent;
	}

	public Object get(String slot)
	{
		return slots.get(slot);
	}

	public void set(String slot,Object value)
	{
		slots.put(slot,value);
	}

	public String toString()
	{
		return id+slots.toString();
	}
}
