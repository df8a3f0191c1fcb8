package torn.omea.framework.utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A coded constant. The constants are the public static final State fields of a class;
 * a State equals another of the same class and code, so one that crossed the network equals the constant.
 */
public class State implements Serializable
{
	private final String code;

	public State(String code)
	{
		this.code=code;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * Returns the constant of the class with that code; null for a null code.
	 */
	public static State getState(Class stateClass,String code)
	{
		if (code==null)
			return null;
		Field[] fields=stateClass.getFields();
		try
		{
			for(int i=0; i<fields.length; i++)
			{
				int modifiers=fields[i].getModifiers();
				if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && State.class.isAssignableFrom(fields[i].getType()))
				{
					State state=(State)fields[i].get(null);
					if (state!=null && code.equals(state.code))
						return state;
				}
			}
		}
		catch(IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("No state "+code+" in "+stateClass.getName());
	}

	public boolean equals(Object o)
	{
		return o!=null && o.getClass()==getClass() && code.equals(((State)o).code);
	}

	public int hashCode()
	{
		return code.hashCode();
	}

	public String toString()
	{
		return code;
	}
}
