package torn.omea.net;

import java.io.Serializable;

/**
 * An authorized user, known by name. Subclasses tell kinds of users apart.
 */
public class User implements Serializable
{
	private final String name;

	public User(String name)
	{
		this.name=name;
	}

	public boolean equals(Object o)
	{
		return o!=null && o.getClass()==getClass() && name.equals(((User)o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
