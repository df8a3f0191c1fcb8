package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * The client side of a server: it hands out calls to services and delivers the notifications that the server pushes.
 */
public interface Client
{
	/**
	 * Delivers the notifications of the service to the consumer.
	 */
	public void setReaderForService(String service,NotificationConsumer consumer);

	public Call newCall(String service) throws OmeaException;

	public Call newCall(String service,TimePeriod timeout) throws OmeaException;

	/**
	 * Connects the call again, with its service selected.
	 */
	public void restartCall(Call call) throws OmeaException;

	/**
	 * Gives the call back to the client.
	 */
	public void finishCall(Call call);
}
