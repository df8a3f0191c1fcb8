/*
 * Serves the GenericServer over plain TCP with Java object serialization. initializeServer binds a
 * ServerSocket on the inherited port, acceptCall blocks until one client connects and wraps its
 * socket in a SocketConnection, and shutdownServer closes the listener. A SocketConnection must be
 * opened before say or listenTo, which otherwise fail with "Connection closed". Any read or write
 * failure closes the connection and surfaces as OmeaIOException, with socket read timeouts
 * surfacing as OmeaIOTimeoutException. The stream fields are guarded by the connection's monitor,
 * but each read or write locks only its own stream, so a blocked read holds up neither writers nor
 * close.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class DefaultServer extends GenericServer
{
    private ServerSocket serverSocket;

    public DefaultServer(int port, Delegate delegate) throws OmeaException {
        super(port, delegate);
    }

    protected void initializeServer() throws OmeaException {
        try {
            ServerSocketFactory factory = ServerSocketFactory.getDefault();

            // An IOException here, such as the port already being bound, is wrapped in an
            // OmeaException.
            serverSocket = factory.createServerSocket(port);
        } catch (IOException e) {
            throw new OmeaException(e);
        }
    }

    protected void shutdownServer() {
        try {
            // Close errors are only printed, so shutdown always finishes and clears the field.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        serverSocket = null;
    }

    protected ServerConnection acceptCall() throws OmeaException {
        try {
            // Blocks until a client connects; closing the ServerSocket makes a pending accept
            // fail, which surfaces as an OmeaException.
            Socket socket = serverSocket.accept();

            return new SocketConnection(socket);
        } catch (IOException e) {
            throw new OmeaException(e);
        }
    }

    //==================================================================================================================
    // ServerConnection implementation
    //
    private class SocketConnection extends GenericServer.ServerConnection {
        private final Socket socket;

        private ObjectInputStream input = null;
        private ObjectOutputStream output = null;

        public SocketConnection(Socket socket) {
            this.socket = socket;
        }

        public synchronized void open() throws OmeaIOException {
            try {
                // The ObjectInputStream constructor reads the serialization header sent by the
                // peer, so open blocks until that header arrives.
                input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                // Both fields are cleared and super.open is skipped, so say and listenTo report
                // the connection as closed.
                input = null;
                output = null;
                throw new OmeaIOException(e);
            }

            super.open();
        }

        public synchronized void close() {
            // The socket is closed first, which makes a read blocked in listenTo fail and release
            // its stream; the cleared fields make later say or listenTo calls throw.
            super.close();

            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            input = null;
            output = null;
        }

        public synchronized void setListenTimeout(TimePeriod timeout) throws OmeaIOException {
            // empty period means no timeout; non-empty periods are at least 1 ms
            long millis;
            // An empty period maps to 0, which setSoTimeout treats as no timeout. A zero or
            // negative period becomes 1 ms so it never means "wait forever". Over-large values
            // clamp, e.g. 3,000,000,000 ms becomes 2,147,483,647.
            if (timeout.isEmpty()) {
                millis = 0L;
            } else {
                millis = timeout.getMiliseconds();
                if (millis <= 0L)
                    millis = 1L;
            }

            try {
                socket.setSoTimeout(millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) millis);
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public synchronized TimePeriod getListenTimeout() throws OmeaIOException {
            try {
                int millis = socket.getSoTimeout();

                // Reverse of setListenTimeout: 0 reads back as an empty period, any other value as
                // that many milliseconds.
                return millis == 0 ? new TimePeriod() : new TimePeriod(millis);
            } catch (SocketException e) {
                throw new OmeaIOException(e);
            }
        }

        public Object listenTo() throws OmeaIOException {
            ObjectInputStream input;

            // Only the reference is taken under the monitor; the blocking read runs without it, so
            // close can still run.
            synchronized (this) {input = this.input;}

            if (input == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try {
                // Locking the stream serializes concurrent readers so objects are not interleaved.
                synchronized (input) {return input.readObject();}
            } catch (SocketTimeoutException e) {
                // A timeout also closes the connection, so the connection cannot be reused after
                // the caller sees OmeaIOTimeoutException.
                close();
                throw new OmeaIOTimeoutException(e);
            } catch (Exception e) {
                close();
                throw new OmeaIOException(e);
            }
        }

        public void say(Object object) throws OmeaIOException {
            ObjectOutputStream output;

            synchronized (this) {output = this.output;}

            if (output == null)
                throw new OmeaIOException("Connection closed " + hashCode());

            try {
                synchronized (output) {
                    // reset clears the stream's table of objects already written, so an object
                    // sent again is serialized with its current state instead of as a
                    // back-reference to the earlier copy.
                    output.reset();
                    output.writeObject(object);
                    // flush pushes the object through the BufferedOutputStream so the peer
                    // receives it now.
                    output.flush();
                }
            } catch (IOException e) {
                close();
                throw new OmeaIOException(e);
            }
        }

        public String toString() {
            synchronized (this) {
                // The socket is final and set in the constructor, so this check matters only if
                // null was passed in.
                if(socket == null)
                    return "CLOSED";

                return socket.isClosed() ? "CLOSED" : "OPEN";
            }
        }
    }
}
