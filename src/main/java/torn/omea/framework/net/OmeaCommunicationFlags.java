package torn.omea.framework.net;

import torn.omea.net.CallParts;

/**
 * The tags of the messages between an Omea context client and its server.
 */
public interface OmeaCommunicationFlags {

	public static final String GET_BY_ID = "GET_BY_ID";
	public static final String GET_BY_ID_IF_EXISTS = "GET_BY_ID_IF_EXISTS";
	public static final String GET_BY_QUERY = "GET_BY_QUERY";
	public static final String IS_CONTEXT_OPEN = "IS_CONTEXT_OPEN";

	public static final String CREATE_TRANSACTION = "CREATE_TRANSACTION";
	public static final String UPDATE_OBJECTS = "UPDATE_OBJECTS";
	public static final String GET_CREATABLE = "GET_CREATABLE";
	public static final String COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
	public static final String ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";
	// the same word as in the protocol of the calls
	public static final String CONFIRMATION = CallParts.CONFIRMATION;

	public static final String CONTEXT_OPENED = "CONTEXT_OPENED";
	public static final String CONTEXT_CLOSED = "CONTEXT_CLOSED";
}
