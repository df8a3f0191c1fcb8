package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * The words of the protocol, and the replies that they expect.
 */
public class CallParts
{
	public static final String SERVICE_CHANGE="SERVICE_CHANGE";
	public static final String SWITCH_TO_LISTENING="SWITCH_TO_LISTENING";
	public static final String CONFIRMATION="CONFIRMATION";
	public static final String KEEP_ALIVE="KEEP_ALIVE";

	/**
	 * Listens for the reply; an error that the other side sends back is thrown.
	 */
	public static Object listenForResultOrError(Call call) throws OmeaException
	{
		Object result=call.listenTo();
		if (result instanceof OmeaException)
			throw (OmeaException)result;
		if (result instanceof Throwable)
			throw new OmeaException((Throwable)result);
		return result;
	}

	public static void listenForConfirmationOrError(Call call) throws OmeaException
	{
		Object result=listenForResultOrError(call);
		if (!CONFIRMATION.equals(result))
			throw new OmeaException("Confirmation expected, received: "+result);
	}
}
