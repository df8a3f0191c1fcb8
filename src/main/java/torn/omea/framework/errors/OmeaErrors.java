package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.User;

public class OmeaErrors
{
	/**
	 * Returns the first OmeaException in the chain of causes that is not a plain wrapper,
	 * or the throwable itself when the chain holds no other.
	 */
	public static Throwable firstOmeaCause(Throwable e)
	{
		for(Throwable t=e; t!=null; t=t.getCause())
		{
			if (t instanceof OmeaException && t.getClass()!=OmeaException.class)
				return t;
		}
		return e;
	}

	public static OmeaObjectDoesNotExistException objectDoesNotExist(OmeaObjectId id)
	{
		return new OmeaObjectDoesNotExistException(id);
	}

	public static OmeaException serverShutdown()
	{
		return new OmeaException("Server is shut down");
	}

	public static OmeaException noSuchUser(User user)
	{
		return new OmeaException("No such user is listening: "+user);
	}

	public static OmeaException unknownService(String service)
	{
		return new OmeaException("Unknown service: "+service);
	}
}
