package torn.omea.net;

/**
 * Tells which listening clients a broadcast message goes to.
 */
public interface BroadcastHandler
{
	public boolean sendToAnonymous(Object message);

	public boolean sendToUser(User user,Object message);
}
