package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Serves the requests of one service; it answers on the call.
 */
public interface ServiceAgent
{
	/**
	 * The reply goes through call; nothing is returned.
	 */
	public void handleCall(Object request,Call call) throws OmeaException;

	public void addNotificationListener(User user);

	public void removeNotificationListener(User user);
}
