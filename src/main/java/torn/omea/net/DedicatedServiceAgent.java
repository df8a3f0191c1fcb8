package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A service agent that hands everything on to another; subclasses change what they need.
 */
public class DedicatedServiceAgent implements ServiceAgent
{
	private final ServiceAgent delegate;

	public DedicatedServiceAgent(ServiceAgent delegate)
	{
		this.delegate=delegate;
	}

	public void handleCall(Object request,Call call) throws OmeaException
	{
		delegate.handleCall(request,call);
	}

	public void addNotificationListener(User user)
	{
		delegate.addNotificationListener(user);
	}

	public void removeNotificationListener(User user)
	{
		delegate.removeNotificationListener(user);
	}
}
