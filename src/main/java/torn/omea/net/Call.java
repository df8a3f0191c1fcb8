package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

/**
 * One connection between a client and a server, over which objects are said and listened to.
 */
public interface Call
{
	public void say(Object message) throws OmeaIOException;

	public Object listenTo() throws OmeaIOException;

	public void setListenTimeout(TimePeriod timeout) throws OmeaIOException;

	public TimePeriod getListenTimeout() throws OmeaIOException;

	public User getAuthorizedUser();
}
