/*
 * Serves an Omea context remotely: each lookup or query is sent to a named service through a
 * Client, and the reply object is returned, with errors wrapped in OmeaException. Plain reads use
 * one-shot calls, while a transaction keeps one dedicated Call open from its creation until commit
 * confirmation or rollback. Whether the remote context is open is tracked in one guarded slot.
 * Service notifications, subscription events and a background probe all update that slot, and
 * opened and closed events fire only when its value changes. Commit notices handed straight to the
 * committer are remembered, so the same notice arriving later as a broadcast is not fired twice.
 */
package torn.omea.framework.net;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.NotificationConsumer;
import torn.omea.net.TimePeriod;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.TraceableThread;

public class OmeaServiceClient
	extends AbstractContext
	implements OmeaCommunicationFlags, NotificationConsumer {

	private final Client client;
	private final String service;
	private final ContextMetaData metadata;
	// one minute
	private static final TimePeriod transactionTimeout = new TimePeriod(60000);
	/**
	 * Holds Boolean.TRUE or FALSE once the state is known, null while a probe is running, or a
	 * Throwable when a probe failed or none has run yet. Starting with an Exception makes the
	 * first isOpen call launch a probe. The array itself is the lock and the wait/notify monitor.
	 */
	private final Object[] open = new Object[]{new Exception()};

	/**
	 * Ids of transactions whose notice was already handed to the committer; consumeNotification
	 * removes an id when the matching broadcast arrives. A TreeSet needs the ids to be mutually
	 * comparable.
	 */
	private final Set noticeAlreadyDelivered = Collections.synchronizedSet( new TreeSet() );

	public OmeaServiceClient(Client client, String service, ContextMetaData metadata) {
		this.client = client;
		this.service = service;
		this.metadata = metadata;
		// From here the client delivers this service's notifications to consumeNotification.
		client.setReaderForService(service, this);
	}

	/**
	 * Never blocks: it returns a known Boolean, otherwise false. A stored Throwable is cleared and
	 * a new probe is started, so a failed probe is retried on the next call. While the slot is
	 * null a probe is already running, and no second one is launched.
	 */
	public boolean isOpen() {
		synchronized( open ) {
			if( open[0] instanceof Boolean ) return ( (Boolean)open[0] ).booleanValue();
			else if( open[0] instanceof Throwable ) {
				open[0] = null;
				checkIfOpen();
			}
			return false;
		}
	}

	public ContextMetaData getMetaData() {
		return metadata;
	}

	/**
	 * No objects are kept locally, so the cache is always empty.
	 */
	public OmeaObject getCached(OmeaObjectId id) {
		return null;
	}

	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
		if( errorIfNone ) throw new OmeaObjectUnavailableException(id);
		return null;
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		return (OmeaObject)sendAndReceive(GET_BY_ID, id, null);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		System.out.println(id);
		return (OmeaObject)sendAndReceive(
			errorIfNone ? GET_BY_ID : GET_BY_ID_IF_EXISTS,
			id, null
		);
	}

	/**
	 * Sends [type, object] as a one-shot call, or [type, object, optional] when optional is
	 * non-null. OmeaIOException passes through unchanged; any other exception, and any Throwable
	 * the service returns as its answer, is wrapped in OmeaException.
	 */
	private Object sendAndReceive(Object type, Object object, Object optional) throws OmeaException {
		Object result;
		try {
			OmeaLogger.getLogger("torn.omea.net").fine( type + ": " + object );
			System.out.println(object);
			System.out.flush();
			result = CallCases.query(
				client, service,
				optional != null ?
				new Object[]{ type, object, optional } : new Object[]{type, object}
			).call();
		} catch( OmeaIOException e ) {
			throw e;
		} catch( Throwable e ) {
			throw new OmeaException(e);
		}
		if( result instanceof Throwable ) throw new OmeaException( (Throwable)result );
		return result;
	}

	/**
	 * Same exchange, but over a transaction's own Call so the request runs within that
	 * transaction; no optional part is sent.
	 */
	private Object sendAndReceive(Call dedicated, Object type, Object object) throws OmeaException {
		Object result;
		try {
			System.out.println( type + ": " + object );
			dedicated.say(new Object[]{ type, object });
			result = dedicated.listenTo();
		} catch( OmeaIOException e ) {
			throw e;
		} catch( Throwable e ) {
			throw new OmeaException(e);
		}
		if( result instanceof Throwable ) throw new OmeaException( (Throwable) result );
		return result;
	}

	/**
	 * Opens a dedicated call and asks for a transaction id. On an OmeaException the call is
	 * restarted and the request is sent once more. A second failure finishes the call and
	 * rethrows, so the call is not left open.
	 */
	public IsolatedContext createTransaction() throws OmeaException {
		Call connection = client.newCall(service);
		Object receivedId;
		try {
			connection.say(CREATE_TRANSACTION);
			receivedId = CallParts.listenForResultOrError(connection);
		} catch( OmeaException e ) {
			try {
				client.restartCall(connection);
				connection.say(CREATE_TRANSACTION);
				receivedId = CallParts.listenForResultOrError(connection);
			} catch( OmeaException again ) {
				client.finishCall(connection);
				throw again;
			}
		}
		// Set only after the id arrives, so the one-minute limit applies to every later listen on
		// this transaction, not to its creation.
		connection.setListenTimeout(transactionTimeout);
		final Object transactionId = receivedId;
		System.out.println( "TRANSACTION " + transactionId + ": CREATED" );

		class IsolatedContextImpl implements IsolatedContext {
			/**
			 * Set by rollback or by commit confirmation; the asserts check it only when assertions
			 * are enabled.
			 */
			private boolean closed = false;

			public Object getTransactionId() {
				return transactionId;
			}

			public QueryResult select(Query query) {
				return new IsolatedQueryResult(
					OmeaServiceClient.this,
					query, connection
				);
			}

			public OmeaObject get(OmeaObjectId id) throws OmeaException {
				return (OmeaObject)OmeaServiceClient.this.sendAndReceive(
					connection,
					GET_BY_ID,
					id
				);
			}

			public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
				return (OmeaObject)OmeaServiceClient.this.sendAndReceive(
					connection,
					errorIfNone ? GET_BY_ID : GET_BY_ID_IF_EXISTS,
					id
				);
			}

			public void updateObjects(Collection objects) throws OmeaException {
				System.out.println( "TRANSACTION " + transactionId + ": UPDATING OBJECTS" );
				assert !closed;
				connection.say(new Object[]{UPDATE_OBJECTS, objects});
				CallParts.listenForConfirmationOrError(connection);
			}

			public OmeaObject buildTransitoryObject(Query query) throws OmeaException {
				System.out.println( "TRANSACTION " + transactionId + ": CREATING " + query );
				assert !closed;
				connection.say(new Object[]{GET_CREATABLE, query});
				return (OmeaObject)CallParts.listenForResultOrError(connection);
			}

			public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
				System.out.println( "TRANSACTION " + transactionId + ": COMMIT" );
				assert !closed;
				connection.say(COMMIT_TRANSACTION);
				// The answer is either an OmeaException or the TransactionNotice describing what
				// the commit changed.
				Object result = connection.listenTo();

				if( result instanceof OmeaException ) throw (OmeaException) result;
				else {
					// we don't close connection after the commit!
					return new TransactionNoticeDeliverConfirmation() {
						private boolean delivered = false;

						public TransactionNotice getNotice() {
							return (TransactionNotice) result;
						}

						// Ends the commit: records the id, sends CONFIRMATION, finishes the call
						// and fires the commit event locally. The id is added first, so a
						// broadcast of this notice that comes after the confirmation is found in
						// the set and not fired again. A failed confirmation send is only printed,
						// and the call is still finished.
						public synchronized void confirmNoticeDelivered() {
							assert !delivered;
							delivered = true;

							noticeAlreadyDelivered.add( getNotice().getTransactionId() );

							try {
								connection.say( CONFIRMATION );
							} catch( OmeaIOException e ) {
								e.printStackTrace();
							}

							client.finishCall(connection);
							closed = true;
							fireTransactionCommited( getNotice() );
						}
					};
				}
			}

			public void rollbackAndClose() throws OmeaException {
				System.out.println( "TRANSACTION " + transactionId + ": ROLLBACK" );
				assert !closed;

				// The finally block frees the call and marks the transaction closed even when the
				// rollback reply is an error.
				try {
					connection.say(ROLLBACK_TRANSACTION);
					CallParts.listenForConfirmationOrError(connection);
				} finally {
					client.finishCall(connection);
					closed = true;
				}
			}
		};
		return new IsolatedContextImpl();
	}

	/**
	 * Runs the lookup on its own thread; the monitor gets the object and then queryCompleted, or
	 * queryError on failure.
	 */
	public void getLater(final OmeaObjectId id, final QueryMonitor monitor) {
		new TraceableThread() {
			public void run() {
				try {
					OmeaObject object = (OmeaObject)sendAndReceive(GET_BY_ID, id, null);
					monitor.performObject(object);
					monitor.queryCompleted();
				} catch( OmeaException e ) {
					monitor.queryError(e);
				}
			}
		}.start();
	}

	/**
	 * Fetches the whole array on first use and then walks it with i. A maxAllowed of 0 or less
	 * sends no limit, while 50, for example, sends [GET_BY_QUERY, query, 50].
	 */
	private class GenericQueryResult implements QueryResult {
		private OmeaObject[] result = null;
		private int i = 0;
		private final Query query;
		private final int maxAllowed;

		public GenericQueryResult(Query query, int maxAllowed) {
			this.query = query;
			this.maxAllowed = maxAllowed;
		}

		/**
		 * Synchronized so that concurrent first calls send only one request.
		 */
		private synchronized OmeaObject[] getResult() throws OmeaException {
			if( result == null ) {
				result = (OmeaObject[])sendAndReceive(
					GET_BY_QUERY, query,
					maxAllowed > 0 ? new Integer(maxAllowed) : null
				);
			}
			return result;
		}

		public boolean hasNext() throws OmeaException {
			return getResult().length > i;
		}

		/**
		 * No bound check is made here; callers rely on hasNext first.
		 */
		public OmeaObject next() throws OmeaException {
			return getResult()[i++];
		}
	}

	public QueryResult select(final Query query) {

		return new GenericQueryResult(query, 0);
	}

	public QueryResult select(final Query query, int maxAllowed) {
		return new GenericQueryResult(query, maxAllowed);
	}

	/**
	 * Works like getLater, but for a query with no limit; every returned object is passed to
	 * performObject in order before queryCompleted.
	 */
	public void selectLater(final Query query, final QueryMonitor monitor) {
		new TraceableThread() {
			public void run() {
				try {
					OmeaObject[] result = (OmeaObject[])sendAndReceive(
						GET_BY_QUERY, query, null);
					for( int i = 0, s = result.length; i < s; i++ )
						monitor.performObject(result[i]);
					monitor.queryCompleted();
				} catch( OmeaException e ) {
					monitor.queryError(e);
				}

			}
		}.start();
	}

	/**
	 * Open and closed messages change the slot only when the value differs, so repeated messages
	 * fire no event, and each event is fired outside the lock. Any other message is taken to be a
	 * TransactionNotice.
	 */
	public void consumeNotification(Object message) {
		if( CONTEXT_OPENED.equals(message) ) {
			synchronized( open ) {
				if( open[0] == Boolean.TRUE ) return;
				open[0] = Boolean.TRUE;
				open.notifyAll();
			}
			fireContextOpened();
		} else if( CONTEXT_CLOSED.equals(message) ) {
			synchronized( open ) {
				if( open[0] == Boolean.FALSE ) return;
				open[0] = Boolean.FALSE;
				open.notifyAll();
			}
			fireContextClosed();
		} else {

			final TransactionNotice notice = (TransactionNotice) message;

			final Logger logger = OmeaLogger.getLogger("torn.omea.net");

			// Builds the text only when FINE is enabled, for example "transaction notification: id
			// = 7, created {a, b}".
			if( logger.isLoggable(Level.FINE) ) {
				final StringBuffer buffer = new StringBuffer(128);
				buffer.append( "transaction notification: id = " ).append( notice.getTransactionId() );
				log( buffer, "created", notice.getCreatedObjects() );
				log( buffer, "changed", notice.getChangedObjects() );
				log( buffer, "deleted", notice.getDeletedObjects() );
				logger.fine( buffer.toString() );
			}

			// The id is removed, so only the first matching broadcast is swallowed.
			if( noticeAlreadyDelivered.remove( notice.getTransactionId() ) ) {
				// the notification was delivered into the caller application
				// immediately after the commit was completed 
				return;
			} else {
				fireTransactionCommited( notice );
			}
		}
	}

	/**
	 * Appends ", name {x, y}" for a non-empty set. An empty set adds nothing, which keeps
	 * iterator.next() from being called on it.
	 */
	private void log(StringBuffer buffer, String setName, Set set) {
		if( set.isEmpty() ) return;
		buffer.append( ", " ).append( setName ).append( " {" );
		final Iterator iterator = set.iterator();
		buffer.append( iterator.next() );
		while( iterator.hasNext() )
			buffer.append( ", " ).append( iterator.next() );
		buffer.append( '}' );
	}

	/**
	 * A new subscription makes the old state stale, so the slot is cleared and a probe is started,
	 * unless a probe is already running.
	 */
	public void subscriptionStarted() {
		synchronized( open ) {
			if( open[0] == null ) return;
			open[0] = null;
			checkIfOpen();
		}
	}

	/**
	 * Asks the service on a background thread whether the context is open. The answer, or the
	 * exception thrown, is stored only if the slot is still null; if a notification set the state
	 * meanwhile, the probe result is dropped. Only a TRUE answer fires the opened event, and it
	 * fires outside the lock.
	 */
	private void checkIfOpen() {
		new TraceableThread() {
			public void run() {
				Object result;
				try {
					OmeaLogger.getLogger("torn.omea.net").fine( IS_CONTEXT_OPEN );
					result = CallCases.query( client, service, IS_CONTEXT_OPEN ).call();
				} catch( Throwable e ) {
					result = e;
				}
				boolean fireOpened = false;
				synchronized( open ) {
					if( open[0] != null ) return;
					open[0] = result;
					open.notifyAll();
					if( Boolean.TRUE.equals( open[0] ) ) fireOpened = true;
				}
				if (fireOpened) fireContextOpened();
			}
		}.start();
	}

	/**
	 * Treats a stopped subscription as a closed context, firing the closed event only on change.
	 */
	public void subscriptionStoped() {
		synchronized( open ) {
			if( open[0] == Boolean.FALSE ) return;
			open[0] = Boolean.FALSE;
			open.notifyAll();
		}
		fireContextClosed();
	}
}
