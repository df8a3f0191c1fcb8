// Stand-in for torn.dynamic.MethodInvocation from the maker's torn-dynamic library, which no registry serves.
package torn.dynamic;

/**
 * A call of a public no-argument method, named, on a target object.
 */
public class MethodInvocation
{
	final Object target;
	final String methodName;

	public MethodInvocation(Object target,String methodName)
	{
		this.target=target;
		this.methodName=methodName;
	}
}
