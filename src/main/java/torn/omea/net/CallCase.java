package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A conversation with a service, performed on a call that the client hands out.
 */
public interface CallCase
{
	public Object call() throws OmeaException;

	public Object call(TimePeriod timeout) throws OmeaException;
}
