/*
 * Accepts client connections on a port through subclass hooks and authorizes each one on its own
 * daemon thread. After authorization, a connection either makes request/reply calls, which are
 * routed by service name to registered agents, or switches to listening and is handed to a single
 * dispatcher thread. The dispatcher pushes messages to listening clients and waits for each
 * client's confirmation. Subclasses supply initializeServer, acceptCall and shutdownServer. The
 * constructor runs initializeServer before the listener thread starts, and shutdown stops the
 * dispatcher, sets the shared flag, closes the transport and closes every open connection.
 */
package torn.omea.net;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;
import torn.omea.utils.TraceableThread;

public abstract class GenericServer implements Server {

	public interface Delegate {

		/**
		 * Returning null marks the caller as anonymous; a thrown exception is sent back to the
		 * client and the connection is closed.
		 */
		public User performAuthorization(Call call) throws OmeaException;
	}

	private final Delegate delegate;

	protected final int port;

	public GenericServer(int port, Delegate delegate) throws OmeaException {
		this.delegate = delegate;
		this.port = port;
		try {
			// The dispatcher field initializer runs before this constructor body, so its thread is
			// already started; it is stopped on failure so no thread outlives a server that never
			// came up.
			initializeServer();
		} catch (OmeaException e) {
			dispatcher.shutdown();
			throw e;
		}

		// The listener starts only after initialization succeeded.
		Threads.startAsynchronous("Server listener, port: " + port, false, new ServerThread());
	}

	protected abstract void initializeServer() throws OmeaException;

	protected abstract void shutdownServer();

	protected abstract ServerConnection acceptCall() throws OmeaException;

	/**
	 * Holds every connection between open() and close(), guarded by its own monitor; getCallCount
	 * reports its size.
	 */
	private final LinkedList openConnections = new LinkedList();

	protected abstract class ServerConnection implements Call {

		public void open() throws OmeaIOException {
			synchronized (openConnections) {
				openConnections.add(this);
			}
		}

		public void close() {
			synchronized (openConnections) {
				openConnections.remove(this);
			}
		}

		private User authorizedUser = null;

		public User getAuthorizedUser() {
			return authorizedUser;
		}

		public void setAuthorizedUser(User authorizedUser) {
			this.authorizedUser = authorizedUser;
		}

		private String service = null;

		/**
		 * Sends the service name only when JavaUtils.neq says it differs from the last one sent,
		 * preceded by SERVICE_CHANGE if one was sent before. For example, say("a",x), say("a",y),
		 * say("b",z) sends "a", x, y, SERVICE_CHANGE, "b", z, matching the reading loop in
		 * ServerConnectionThread.
		 */
		public void say(String service, Object message) throws OmeaException {
			if (JavaUtils.neq(this.service, service)) {
				if (this.service != null) {
					say(CallParts.SERVICE_CHANGE);
				}
				say(service);
				this.service = service;
			}
			say(message);
		}

	}

	/**
	 * Maps a service name to its agent; looked up with the name a client sends as the first
	 * message of each service block.
	 */
	private final HashMap services = new HashMap();

	public void setServiceProvider(String service, ServiceAgent agent) {
		services.put(service, agent);
	}

	/**
	 * The array serves as both the server-wide shutdown flag and the lock guarding it.
	 */
	private final boolean[] isShutdown = { false };

	private boolean isShutdownGet() {
		synchronized (isShutdown) {
			return isShutdown[0];
		}
	}

	/**
	 * Returning the previous value lets shutdown detect a repeated call.
	 */
	private boolean isShutdownGetAndSet(boolean newValue) {
		synchronized (isShutdown) {
			boolean oldOne = isShutdown[0];
			isShutdown[0] = newValue;
			return oldOne;
		}
	}

	public void shutdown() {

		// Called while the flag is still false on a first shutdown, so putTask queues the
		// dispatcher's shutdown task instead of rejecting it.
		dispatcher.shutdown();

		if (isShutdownGetAndSet(true)) {
			throw new RuntimeException("Server is already closed");
		}

		shutdownServer();

		// closed outside the lock: a connection closing itself takes its own lock first
		Object[] connections;
		synchronized (openConnections) {
			// Works from a snapshot because each close() removes itself from the list.
			connections = openConnections.toArray();
		}
		for (int i = 0; i < connections.length; i++) {
			((ServerConnection) connections[i]).close();
		}
	}

	public int getCallCount() {
		synchronized (openConnections) {
			return openConnections.size();
		}
	}

	class ServerThread implements Runnable {

		public void run() {
			// If acceptCall fails after shutdown, for example because shutdownServer closed the
			// transport, the loop ends quietly; any other failure is logged and accepting
			// continues.
			while (!isShutdownGet()) {
				try {
					ServerConnection connection = acceptCall();
					connection.open();
					// The thread starts itself in its constructor.
					new ServerConnectionThread(connection);
				} catch (OmeaException e) {
					if (isShutdownGet()) {
						break;
					}
					printIfNotCommon(e);
				}
			}
		}
	}

	class ServerConnectionThread extends TraceableThread {

		private final ServerConnection connection;

		public ServerConnectionThread(ServerConnection connection) {
			super("Server process, port: " + port);
			setDaemon(true);
			this.connection = connection;
			start();
		}

		/**
		 * On successful authorization, the user is sent back to the client and stored both on the
		 * connection and in the ServerUtils thread-local, so agents running on this thread can
		 * read it. On failure, replying with the error is best effort and the thread ends.
		 */
		public void run() {
			User caller;
			try {
				caller = delegate.performAuthorization(connection);
				connection.say(caller);
				connection.setAuthorizedUser(caller);
				ServerUtils.setUser(caller);
			} catch (OmeaException e) {
				e.printStackTrace();

				try {
					connection.say(e);
				} catch (OmeaException e1) {
				}
				connection.close();
				return;
			}

			try {
				String name;
				if (caller != null) {
					name = "Server process, user: " + caller.toString() + ", port: " + port;
				} else {
					name = "Server process, anonymous user, port: " + port;
				}
				setName(name);
				// The first message after authorization, and the first after each SERVICE_CHANGE,
				// chooses the mode: either a switch to listening or a service name.
				while (true) {
					if (isShutdownGet()) {
						connection.close();
						break;
					} else {
						Object result = connection.listenTo();

						// Listening mode never returns to the outer loop. The thread then only
						// relays confirmations to the dispatcher, which is blocked in
						// waitForConfirmation, and answers keep-alives, until a read fails or an
						// unexpected message arrives.
						if (CallParts.SWITCH_TO_LISTENING.equals(result)) {
							connection.say(CallParts.CONFIRMATION);
							dispatcher.putConnection(connection, caller);
							// Sets a listen timeout of SERVER_CONNECTION_TIMEOUT (ten minutes) for
							// every read after the mode is chosen.
							connection.setListenTimeout(new TimePeriod(SERVER_CONNECTION_TIMEOUT));
							while (true) {
								result = connection.listenTo();
								if (CallParts.CONFIRMATION.equals(result)) {
									dispatcher.confirmationGot(connection);
								} else if (CallParts.KEEP_ALIVE.equals(result)) {
									connection.say(CallParts.CONFIRMATION);
								} else {
									throw new OmeaException("Internal error: " + result);
								}
							}
						} else {
							// Each following message goes to this agent until SERVICE_CHANGE. An
							// unknown name is reported only when the first request arrives, so a
							// block that is immediately closed with SERVICE_CHANGE passes without
							// error.
							Object service = result;
							ServiceAgent agent = (ServiceAgent) services.get(service);
							connection.setListenTimeout(new TimePeriod(SERVER_CONNECTION_TIMEOUT));
							while (true) {
								result = connection.listenTo();
								if (CallParts.SERVICE_CHANGE.equals(result)) {
									break;
								} else {
									if (agent == null) {
										throw OmeaErrors.unknownService((String) service);
									}
									agent.handleCall(result, connection);
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				connection.close();
				printIfNotCommon(e);
			}
		}
	}

	/**
	 * Called once for every connection added for a user, so an agent can receive several
	 * addNotificationListener calls for the same user. Cancellation is fired once, when the user's
	 * last connection is removed.
	 */
	private void fireSubscriptionRequest(User user) {
		for (Iterator iterator = services.values().iterator(); iterator.hasNext();) {
			((ServiceAgent) iterator.next()).addNotificationListener(user);
		}
	}

	private void fireSubscriptionCancelled(User user) {
		for (Iterator iterator = services.values().iterator(); iterator.hasNext();) {
			((ServiceAgent) iterator.next()).removeNotificationListener(user);
		}
	}

	private final ServerDispatcher dispatcher = new ServerDispatcher();

	/**
	 * connectionsByUsers and anonymousConnections are changed only by tasks running on this
	 * thread. isUserListening also reads connectionsByUsers from other threads.
	 */
	private class ServerDispatcher extends TraceableThread {

		// connectionsByUsers = Map<User, Object> where Object = Connection OR LinkedList<Connection>
		private final Map connectionsByUsers = new ConcurrentHashMap();

		private final LinkedList anonymousConnections = new LinkedList();

		private final LinkedList tasksToExecute = new LinkedList();

		/**
		 * Separate from the server flag and guarded by the tasksToExecute monitor; once set, the
		 * queue accepts no more tasks.
		 */
		private boolean isShutdown = false;

		public ServerDispatcher() {
			super("Server dispatcher, port: " + port);
			setDaemon(true);
			start();
		}

		private abstract class Task {
			public abstract void performTask();

			public void taskRejected() {
			}
		}

		/**
		 * Tasks run outside the queue lock, so callers of putTask are not blocked while a send
		 * waits up to ten seconds for a confirmation. An interrupted wait simply rechecks the
		 * queue. A task error is logged and the loop continues.
		 */
		public void run() {
			try {
				while (true) {
					try {
						Task task;
						synchronized (tasksToExecute) {
							if (isShutdown) {
								for (Iterator iterator = tasksToExecute.iterator(); iterator.hasNext();) {
									((Task) iterator.next()).taskRejected();
								}
								break;
							} else {
								if (tasksToExecute.isEmpty()) {
									try {
										tasksToExecute.wait();
									} catch (InterruptedException e) {
									}
									continue;
								}
								task = (Task) tasksToExecute.removeFirst();
							}
						}
						if (task != null) {
							task.performTask();
						}
					} catch (Throwable e) {
						OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE,
								"Followed error occured during task processing", e);
					}
				}
			} finally {
				OmeaLogger.getLogger("torn.omea.net").log(Level.INFO, "Shutdown server message dispatcher");
			}
		}

		/**
		 * Rejects at once if the server flag is set. Queues the task when called from another
		 * thread. Runs the task inline on the dispatcher thread itself; queueing it there would
		 * make sendToUser wait for a task that only this thread could run.
		 */
		private void putTask(Task code) {
			if (isShutdownGet()) {
				code.taskRejected();
			} else if (Thread.currentThread() != this) {
				synchronized (tasksToExecute) {
					if (!isShutdown) {
						tasksToExecute.addLast(code);
						tasksToExecute.notifyAll();
					} else {
						code.taskRejected();
					}
				}
			} else {
				code.performTask();
			}
		}

		public void shutdown() {
			putTask(new Task() {

				public void taskRejected() {
					assert false;
				}

				// Setting the flag under the queue lock makes run() reject anything queued after
				// this task and then exit. Each user's connections are closed and the cancellation
				// is fired once per user.
				public void performTask() {
					synchronized (tasksToExecute) {
						assert !isShutdown;
						isShutdown = true;
					}

					for (Iterator iterator = connectionsByUsers.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						Object connections = entry.getValue();
						if (connections instanceof LinkedList) {
							for (Iterator iterator1 = ((LinkedList) connections).iterator(); iterator1.hasNext();) {
								((ServerConnection) iterator1.next()).close();
							}
							((LinkedList) connections).clear();
						} else {
							((ServerConnection) connections).close();
						}
						iterator.remove();
						fireSubscriptionCancelled((User) entry.getKey());
					}
					connectionsByUsers.clear();

					for (Iterator iterator = anonymousConnections.iterator(); iterator.hasNext();) {
						((ServerConnection) iterator.next()).close();
					}
					anonymousConnections.clear();
				}
			});
		}

		/**
		 * Connection threads add to this set and waitForConfirmation removes from it; the monitor
		 * also carries the wake-up between them.
		 */
		private final HashSet confirmedConnections = new HashSet();

		public void confirmationGot(ServerConnection connection) {
			synchronized (confirmedConnections) {
				confirmedConnections.add(connection);
				confirmedConnections.notifyAll();
			}
		}

		/**
		 * Waits only for the remainder of a fixed deadline. With 10000 ms, a wake-up at 4000 ms
		 * caused by another connection's confirmation leads to a further wait of about 6000 ms.
		 * Interrupts are ignored and the remaining time is recomputed.
		 */
		private void waitForConfirmation(ServerConnection connection, int miliseconds) throws OmeaIOException {
			long deadline = System.currentTimeMillis() + miliseconds;

			while (true) {
				synchronized (confirmedConnections) {
					if (confirmedConnections.remove(connection)) {
						break;
					} else {
						try {
							long milisecondsLeft = deadline - System.currentTimeMillis();
							if (milisecondsLeft > 0) {
								confirmedConnections.wait(milisecondsLeft);
							} else {
								throw new OmeaIOException("Message receive have not been confirmed");
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		/**
		 * A stale confirmation is only logged and left in the set, so the next wait for that
		 * connection returns at once.
		 */
		private void assertNoConfirmation(ServerConnection connection) {
			synchronized (confirmedConnections) {
				if (confirmedConnections.contains(connection)) {
					OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "There is already confirmation for connection");
				}
			}
		}

		/**
		 * Returns immediately. The sends run one after another on the dispatcher, each waiting up
		 * to ten seconds for confirmation. Every failed connection is closed and removed, and a
		 * user who loses the last connection is unsubscribed.
		 */
		public void broadcastToAll(final String service, final Object message, final BroadcastHandler handler) {
			putTask(new Task() {

				public void taskRejected() {
					OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "Message broadcast request rejected");
				}

				public void performTask() {
					ServerConnection connection;

					if (handler.sendToAnonymous(message)) {
						for (Iterator iterator = anonymousConnections.iterator(); iterator.hasNext();) {
							connection = (ServerConnection) iterator.next();

							try {
								assertNoConfirmation(connection);
								connection.say(service, new Object[] { message });
								waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
							} catch (OmeaException e) {
								connection.close();
								iterator.remove();
								printIfNotCommon(e);
							}
						}
					}

					for (Iterator iterator = connectionsByUsers.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						User user = (User) entry.getKey();
						if (!handler.sendToUser(user, message)) {
							continue;
						}
						Object connections = entry.getValue();

						if (connections instanceof LinkedList) {
							for (Iterator iterator1 = ((LinkedList) connections).iterator(); iterator1.hasNext();) {
								connection = (ServerConnection) iterator1.next();

								assertNoConfirmation(connection);
								try {
									connection.say(service, new Object[] { message });
									waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
								} catch (OmeaException e) {
									OmeaLogger.getLogger("torn.omea.net").log(
											Level.FINE,
											"Communication with user " + user + " corrupted. Closing onnection "
													+ connection.hashCode(), e);
									connection.close();
									iterator1.remove();
								}
							}
							if (((LinkedList) connections).isEmpty()) {
								iterator.remove();
								fireSubscriptionCancelled(user);
							}
						} else {
							connection = (ServerConnection) connections;
							assertNoConfirmation(connection);
							try {
								connection.say(service, new Object[] { message });
								waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
							} catch (OmeaException e) {
								OmeaLogger.getLogger("torn.omea.net").log(
										Level.FINE,
										"Communication with user " + user + " corrupted. Closing onnection "
												+ connection.hashCode());
								connection.close();
								iterator.remove();
								fireSubscriptionCancelled(user);
							}
						}
					}
				}
			});
		}

		/**
		 * Blocks the caller until the task stores either "OK" or an OmeaException in the array,
		 * which also serves as the lock. A rejected task yields the server-shutdown error. With
		 * several connections, sending stops at the first failure and returns that error.
		 */
		public void sendToUser(final String service, final User user, final Object message) throws OmeaException {
			if (user == null) {
				throw new NullPointerException("User cannot be null");
			}

			final Object[] result = { null };

			putTask(new Task() {

				public void taskRejected() {
					synchronized (result) {
						result[0] = OmeaErrors.serverShutdown();
						result.notifyAll();
					}
				}

				public void performTask() {
					ServerConnection connection;

					Object connections = connectionsByUsers.get(user);

					if (connections == null) {
						synchronized (result) {
							result[0] = OmeaErrors.noSuchUser(user);
							result.notifyAll();
						}
						return;
					}

					if (connections instanceof LinkedList) {
						for (Iterator iterator = ((LinkedList) connections).iterator(); iterator.hasNext();) {
							connection = (ServerConnection) iterator.next();

							assertNoConfirmation(connection);
							try {
								connection.say(service, new Object[] { message });
								waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
							} catch (OmeaException e) {
								OmeaLogger.getLogger("torn.omea.net").log(
										Level.FINE,
										"Communication with user " + user + " corrupted. Closing onnection "
												+ connection.hashCode());
								connection.close();
								iterator.remove();
								synchronized (result) {
									result[0] = e;
									result.notifyAll();
								}
								return;
							}
						}

						// Reached without a failure only when the user's list held no connections.
						if (((LinkedList) connections).isEmpty()) {
							connectionsByUsers.remove(user);
							fireSubscriptionCancelled(user);
							synchronized (result) {
								result[0] = OmeaErrors.noSuchUser(user);
								result.notifyAll();
							}
							return;
						}
					} else {
						connection = (ServerConnection) connections;
						assertNoConfirmation(connection);
						try {
							connection.say(service, new Object[] { message });
							waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
						} catch (OmeaException e) {
							OmeaLogger.getLogger("torn.omea.net").log(
									Level.FINE,
									"Communication with user " + user + " corrupted. Closing onnection "
											+ connection.hashCode());
							connection.close();
							connectionsByUsers.remove(user);
							fireSubscriptionCancelled(user);
							synchronized (result) {
								result[0] = e;
								result.notifyAll();
							}
							return;
						}
					}

					synchronized (result) {
						result[0] = "OK";
						result.notifyAll();
					}
				}
			});

			// Null means the task has not finished. When putTask ran the task inline, the result
			// is already set and no wait occurs.
			synchronized (result) {
				while (true) {
					if (result[0] == null) {
						try {
							result.wait();
						} catch (InterruptedException e) {
						}
					}
					if (result[0] instanceof OmeaException) {
						throw (OmeaException) result[0];
					}
					if (result[0] != null) {
						break;
					}
				}
			}
		}

		/**
		 * A null user goes to the anonymous list. A user's first connection is stored bare; a
		 * second one replaces it with a LinkedList holding both, and later ones are appended to
		 * that list.
		 */
		public void putConnection(final ServerConnection connection, final User user) {
			putTask(new Task() {
				public void performTask() {
					if (user == null) {
						anonymousConnections.add(connection);
					} else {
						Object connections = connectionsByUsers.get(user);
						if (connections instanceof LinkedList) {
							((LinkedList) connections).add(connection);
						} else if (connections != null) {
							LinkedList _connections = new LinkedList();
							_connections.add(connections);
							_connections.add(connection);
							connectionsByUsers.put(user, _connections);
						} else {
							connectionsByUsers.put(user, connection);
						}
						fireSubscriptionRequest(user);
					}
				}
			});
		}
	}

	/**
	 * Reads the dispatcher map directly, without going through its queue.
	 */
	public boolean isUserListening(User user) {
		return !isShutdownGet() && dispatcher.connectionsByUsers.containsKey(user);
	}

	public void dispatchMessage(String service, Object message, BroadcastHandler handler) {
		dispatcher.broadcastToAll(service, message, handler);
	}

	public void sendToUser(String service, User user, Object message) throws OmeaException {
		dispatcher.sendToUser(service, user, message);
	}

	/**
	 * Registers "/std", which answers "PING" with "PING" and "TIME" with the current Date; any
	 * other request gets no reply.
	 */
	public void enableStandardUtilities() {
		this.setServiceProvider("/std", new ServiceAgent() {
			public void handleCall(Object request, Call call) throws OmeaIOException {
				if ("PING".equals(request)) {
					call.say("PING");
				} else if ("TIME".equals(request)) {
					call.say(new Date());
				}
			}

			public void addNotificationListener(User user) {
			}

			public void removeNotificationListener(User user) {
			}
		});
	}

	// 10 seconds
	private static final int CLIENT_CONFIRMATION_TIMEOUT = 10 * 1000;

	/**
	 * Ten minutes, used as the listen timeout on each connection thread.
	 */
	private static final int SERVER_CONNECTION_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Logs every throwable at FINE, with no filtering.
	 */
	public static void printIfNotCommon(Throwable ex) {
		OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication error", ex);
	}
}
