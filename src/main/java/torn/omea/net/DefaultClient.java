/*
 * Keeps a pool of socket connections to one host and port and hands them out as calls. newCall
 * reuses or opens a connection, authorizes it and selects the service; finishCall puts it back
 * while it is still open. A reader thread, started by the first setReaderForService, keeps one
 * connection switched to listening, with a keep-alive thread beside it. The reader routes pushed
 * notifications to each service's consumer and reconnects after any loss. Two monitors share the
 * state: idleConnections guards the pool and closed, and consumers guards the consumer map, reader
 * and listening.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;

/**
 * The socket client of {@link DefaultServer}. Each connection is authorized with the credentials
 * the client was given; idle connections are reused. One listening connection delivers the messages
 * that the server pushes to the consumers of their services.
 */
public class DefaultClient implements Client
{
    // the server closes a listening connection after 10 minutes of silence
    private static final int KEEP_ALIVE_PERIOD = 60 * 1000;

    /**
     * Milliseconds the reader waits after a failed attempt to start listening before it tries
     * again.
     */
    private static final int RECONNECT_DELAY = 1000;

    private final String host;
    private final int port;
    private final Object credentials;

    /**
     * Open connections returned by finishCall; its monitor also guards closed.
     */
    private final LinkedList idleConnections = new LinkedList();

    /**
     * Maps each service name to its NotificationConsumer; a second consumer for the same service
     * replaces the first.
     */
    private final HashMap consumers = new HashMap();

    /**
     * Started once, by the first setReaderForService, and never replaced.
     */
    private Thread reader = null;
    private ClientConnection listening = null;
    /**
     * Once true, finishCall closes connections instead of pooling them, and the reader stops
     * reconnecting.
     */
    private boolean closed = false;

    public DefaultClient(String host, int port, Object credentials) {
        this.host = host;
        this.port = port;
        this.credentials = credentials;
    }

    //==================================================================================================================
    // Calls
    //
    public Call newCall(String service) throws OmeaException {
        return newCall(service, new TimePeriod());
    }

    public Call newCall(String service, TimePeriod timeout) throws OmeaException {
        ClientConnection connection = null;

        synchronized (idleConnections) {
            for (Iterator iterator = idleConnections.iterator(); iterator.hasNext();) {
                ClientConnection idle = (ClientConnection) iterator.next();
                // Prefers an idle connection already on the service, taking the last such one, and
                // otherwise the first idle one; a match avoids sending SERVICE_CHANGE. Example:
                // with idle A(x), B(y) and C(y), newCall("y") takes C and newCall("z") takes A.
                if (connection == null || service.equals(idle.service)) {
                    connection = idle;
                }
            }
            idleConnections.remove(connection);
        }

        if (connection == null) {
            connection = new ClientConnection();
            connection.connect();
        }

        // A connection that fails here is reconnected once, which also resets its service so the
        // name is sent again; a second failure propagates to the caller.
        try {
            connection.setListenTimeout(timeout);
            connection.selectService(service);
        } catch (OmeaIOException e) {
            // the server may have closed an idle connection
            connection.connect();
            connection.setListenTimeout(timeout);
            connection.selectService(service);
        }
        return connection;
    }

    public void restartCall(Call call) throws OmeaException {
        ClientConnection connection = (ClientConnection) call;
        // Read before connect, because connect clears service.
        String service = connection.service;
        TimePeriod timeout = connection.timeout;

        connection.connect();
        connection.setListenTimeout(timeout);
        connection.selectService(service);
    }

    public void finishCall(Call call) {
        ClientConnection connection = (ClientConnection) call;

        synchronized (idleConnections) {
            // Checked under the same lock close() uses, so a connection finished after close() is
            // never left in the pool.
            if (connection.isOpen() && !closed) {
                idleConnections.add(connection);
                return;
            }
        }
        // Closed outside the lock; a closed connection or a closed client means the connection is
        // discarded.
        connection.close();
    }

    /**
     * Closes the idle connections and stops listening.
     */
    public void close() {
        // Shadows the field so the socket can be closed outside the consumers lock.
        ClientConnection listening;
        synchronized (idleConnections) {
            closed = true;
            while (!idleConnections.isEmpty()) {
                ((ClientConnection) idleConnections.removeFirst()).close();
            }
        }
        synchronized (consumers) {
            listening = this.listening;
        }
        if (listening != null) {
            // Closing the listening socket makes the reader's blocked read fail. The reader then
            // clears listening, tells the consumers, and ends its loop because closed is set; if
            // it is waiting to reconnect, it exits when the wait ends.
            listening.close();
        }
    }

    private boolean isClosed() {
        // closed is written under this lock, so it is read under it too.
        synchronized (idleConnections) {
            return closed;
        }
    }

    //==================================================================================================================
    // Notifications
    //
    public void setReaderForService(String service, NotificationConsumer consumer) {
        boolean subscribed;
        synchronized (consumers) {
            consumers.put(service, consumer);
            // A listening connection that is already up will not announce itself again, so a late
            // consumer is told here, outside the lock.
            subscribed = listening != null;

            if (reader == null) {
                reader = Threads.startAsynchronous("Client reader, " + host + ":" + port, true, new Reader());
            }
        }
        if (subscribed) {
            consumer.subscriptionStarted();
        }
    }

    private NotificationConsumer[] getConsumers() {
        synchronized (consumers) {
            // Returns a snapshot, so consumers are called without holding the lock while others
            // register.
            return (NotificationConsumer[]) consumers.values().toArray(new NotificationConsumer[consumers.size()]);
        }
    }

    private class Reader implements Runnable {
        public void run() {
            // Each pass opens a connection, switches it to listening and waits for CONFIRMATION;
            // any failure closes it, logs, waits RECONNECT_DELAY and retries.
            while (!isClosed()) {
                ClientConnection connection = new ClientConnection();
                try {
                    connection.connect();
                    connection.say(CallParts.SWITCH_TO_LISTENING);
                    CallParts.listenForConfirmationOrError(connection);
                } catch (OmeaException e) {
                    connection.close();
                    OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Cannot start listening", e);
                    try {Thread.sleep(RECONNECT_DELAY);} catch (InterruptedException ignored) {}
                    continue;
                }

                synchronized (consumers) {
                    // Published before the consumers are told, so a consumer registering now also
                    // sees the connection as up.
                    listening = connection;
                }
                NotificationConsumer[] list = getConsumers();
                for (int i = 0; i < list.length; i++) {
                    list[i].subscriptionStarted();
                }

                // One keep-alive thread per listening connection, interrupted once listening ends.
                Thread keepAlive = Threads.startAsynchronous("Client keep-alive, " + host + ":" + port, true, new KeepAlive(connection));
                try {
                    listen(connection);
                } catch (OmeaException e) {
                    OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Listening connection lost", e);
                }
                // Closing first means the keep-alive loop also stops at its isOpen check.
                connection.close();
                keepAlive.interrupt();

                synchronized (consumers) {
                    listening = null;
                }
                list = getConsumers();
                for (int i = 0; i < list.length; i++) {
                    // After this pass, the loop reconnects unless close() has been called.
                    list[i].subscriptionStoped();
                }
            }
        }

        private void listen(ClientConnection connection) throws OmeaException {
            // The server names a service with a plain String, and the Object[] messages that
            // follow are notifications for that service until another name arrives. Example:
            // "mail", [n1], SERVICE_CHANGE, "chat", [n2] gives n1 to the mail consumer and n2 to
            // the chat consumer.
            String service = null;
            while (true) {
                // This socket never gets setListenTimeout, so the read waits until a message
                // arrives or the socket fails; only an exception ends the loop.
                Object message = connection.listenTo();

                if (message instanceof Object[]) {
                    NotificationConsumer consumer;
                    synchronized (consumers) {
                        consumer = (NotificationConsumer) consumers.get(service);
                    }
                    if (consumer != null) {
                        try {
                            consumer.consumeNotification(((Object[]) message)[0]);
                        } catch (RuntimeException e) {
                            // A failing consumer is logged and does not end listening.
                            OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Notification not consumed", e);
                        }
                    }
                    // Every notification is confirmed, even when no consumer is registered or the
                    // consumer threw.
                    connection.say(CallParts.CONFIRMATION);
                } else if (CallParts.CONFIRMATION.equals(message) || CallParts.SERVICE_CHANGE.equals(message)) {
                    // the answer to a keep-alive; or the service name follows
                } else {
                    service = (String) message;
                }
            }
        }
    }

    private class KeepAlive implements Runnable {
        private final ClientConnection connection;

        KeepAlive(ClientConnection connection) {
            this.connection = connection;
        }

        public void run() {
            // Sends KEEP_ALIVE every 60 000 ms until it is interrupted, a write fails (say has
            // then already closed the connection), or the connection is closed.
            while (connection.isOpen()) {
                try {
                    Thread.sleep(KEEP_ALIVE_PERIOD);
                    connection.say(CallParts.KEEP_ALIVE);
                } catch (InterruptedException e) {
                    return;
                } catch (OmeaIOException e) {
                    return;
                }
            }
        }
    }

    //==================================================================================================================
    // Connection
    //
    private class ClientConnection implements Call {
        /**
         * socket, input and output are guarded by this object's monitor; close resets all three to
         * null.
         */
        private Socket socket = null;
        private ObjectInputStream input = null;
        private ObjectOutputStream output = null;
        private User user = null;
        /**
         * The service last selected; it is null after connect, so the next selectService sends the
         * name.
         */
        private String service = null;
        /**
         * Kept so that restartCall can apply it again after reconnecting.
         */
        private TimePeriod timeout = new TimePeriod();

        /**
         * Opens the socket anew and authorizes it.
         */
        void connect() throws OmeaException {
            // Dropping any previous socket lets connect serve both the first connection and every
            // reconnection.
            close();
            service = null;
            try {
                Socket socket = new Socket(host, port);
                synchronized (this) {
                    this.socket = socket;
                    // the server opens its input first: our stream header must be there
                    output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    output.flush();
                }
                // the server's stream header comes with its first reply, after it has read the credentials
                if (credentials != null) {
                    // Without credentials, nothing is written before waiting for the server's
                    // reply.
                    say(credentials);
                }
                // This constructor blocks until the server's stream header arrives.
                ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                synchronized (this) {
                    this.input = input;
                }
            } catch (IOException e) {
                close();
                throw new OmeaIOException(e);
            }

            // The first reply is either an OmeaException, which refuses the connection, or the
            // User the calls are authorized as.
            Object reply = listenTo();
            if (reply instanceof OmeaException) {
                close();
                throw (OmeaException) reply;
            }
            user = (User) reply;
        }

        void selectService(String service) throws OmeaIOException {
            // Example: starting from null, selecting "a" sends "a"; then "b" sends SERVICE_CHANGE
            // and "b"; "b" again sends nothing.
            if (service.equals(this.service)) {
                return;
            }
            if (this.service != null) {
                say(CallParts.SERVICE_CHANGE);
            }
            say(service);
            // Updated only after the writes succeed; a failed write has already closed the
            // connection.
            this.service = service;
        }

        synchronized boolean isOpen() {
            return socket != null && !socket.isClosed();
        }

        /**
         * Can be called repeatedly; afterwards say and listenTo throw "Connection closed" until
         * connect runs again.
         */
        synchronized void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            input = null;
            output = null;
        }

        public User getAuthorizedUser() {
            return user;
        }

        public synchronized void setListenTimeout(TimePeriod timeout) throws OmeaIOException {
            // Stored before the closed check, so restartCall can reuse it even when this call
            // throws.
            this.timeout = timeout;
            if (socket == null) {
                throw new OmeaIOException("Connection closed");
            }
            // An empty period maps to 0, which Socket treats as no timeout. A non-empty one is
            // raised to at least 1 ms, so 0 ms still means a timeout, and it is capped at
            // Integer.MAX_VALUE. Example: 0 ms gives 1, and 3 000 000 000 ms gives 2147483647.
            long millis = timeout.isEmpty() ? 0L : Math.max(1L, timeout.getMiliseconds());
            try {
                socket.setSoTimeout(millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) millis);
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public synchronized TimePeriod getListenTimeout() {
            return timeout;
        }

        public Object listenTo() throws OmeaIOException {
            ObjectInputStream input;

            // The stream is copied under this monitor but read under its own, so a close() from
            // another thread is not blocked by a pending read, and closing the socket ends that
            // read.
            synchronized (this) {input = this.input;}

            if (input == null)
                throw new OmeaIOException("Connection closed");

            try {
                synchronized (input) {return input.readObject();}
            } catch (SocketTimeoutException e) {
                // A timeout closes the connection as well, so it must be reconnected before reuse.
                close();
                throw new OmeaIOTimeoutException(e);
            } catch (Exception e) {
                close();
                throw new OmeaIOException(e);
            }
        }

        public void say(Object message) throws OmeaIOException {
            ObjectOutputStream output;

            synchronized (this) {output = this.output;}

            if (output == null)
                throw new OmeaIOException("Connection closed");

            try {
                // Locking the stream keeps the keep-alive thread's writes and the reader's
                // confirmations from interleaving.
                synchronized (output) {
                    // reset drops the stream's record of objects already written, so each message
                    // goes out with its current state instead of as a back-reference to an earlier
                    // copy.
                    output.reset();
                    output.writeObject(message);
                    output.flush();
                }
            } catch (IOException e) {
                close();
                throw new OmeaIOException(e);
            }
        }
    }
}
