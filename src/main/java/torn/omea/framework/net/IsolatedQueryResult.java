package torn.omea.framework.net;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;

/**
 * The result of a query inside a transaction. It is asked for at once over the transaction's
 * own call, so it sees the transaction's changes made so far; an error is thrown when it is read.
 */
class IsolatedQueryResult implements QueryResult, OmeaCommunicationFlags {
	private final Object result;
	private int i = 0;

	public IsolatedQueryResult(OmeaServiceClient context, Query query, Call call) {
		Object received;
		try {
			call.say(new Object[]{ GET_BY_QUERY, query });
			received = CallParts.listenForResultOrError(call);
		} catch( OmeaException e ) {
			received = e;
		}
		result = received;
	}

	private OmeaObject[] getResult() throws OmeaException {
		if( result instanceof OmeaException ) throw (OmeaException)result;
		return (OmeaObject[])result;
	}

	public boolean hasNext() throws OmeaException {
		return getResult().length > i;
	}

	public OmeaObject next() throws OmeaException {
		return getResult()[i++];
	}
}
