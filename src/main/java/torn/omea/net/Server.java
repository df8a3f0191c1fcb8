/*
 * The server side: maps services to agents, counts calls, sends messages to listening users
 * directly or through a broadcast handler, and shuts down.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Server
{
	public void setServiceProvider(String service,ServiceAgent agent);

	public void shutdown();

	public int getCallCount();

	public boolean isUserListening(User user);

	public void dispatchMessage(String service,Object message,BroadcastHandler handler);

	public void sendToUser(String service,User user,Object message) throws OmeaException;

	public void enableStandardUtilities();
}
