// Stand-in for torn.dynamic.Dynamic from the maker's torn-dynamic library, which no registry serves.
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Dynamic
{
	/**
	 * Returns a Runnable that performs the invocation by reflection each time it runs.
	 */
	public static Runnable runnable(final MethodInvocation invocation)
	{
		final Method method;
		try
		{
			method=invocation.target.getClass().getMethod(invocation.methodName);
		}
		catch(NoSuchMethodException e)
		{
			throw new IllegalArgumentException(e);
		}
		method.setAccessible(true);
		return new Runnable()
		{
			public void run()
			{
				try
				{
					method.invoke(invocation.target);
				}
				catch(InvocationTargetException e)
				{
					Throwable cause=e.getCause();
					if (cause instanceof RuntimeException)
						throw (RuntimeException)cause;
					if (cause instanceof Error)
						throw (Error)cause;
					throw new RuntimeException(cause);
				}
				catch(IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
	}
}
