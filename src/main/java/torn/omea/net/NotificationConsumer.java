package torn.omea.net;

/**
 * Receives the messages that the server pushes for a service.
 */
public interface NotificationConsumer
{
	/**
	 * Called for each pushed message; the type is Object, so consumers cast by service.
	 */
	public void consumeNotification(Object message);

	public void subscriptionStarted();

	public void subscriptionStoped();
}
