/*
 * Runs a DefaultServer and DefaultClients against each other over a loopback socket. Each test
 * gets a fresh server on a free port, with a delegate that authorizes by the {name, password} pair
 * each client sends, the standard utilities, and an "echo" agent whose reply depends on the
 * request. Clients made through client(...) are remembered so that stopServer can close them
 * before the server shuts down. The received list is filled by the echo agent and checked by the
 * test. Effects that arrive later are checked by polling with waitFor.
 */
package torn.omea.net;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class NetTest {

    /**
     * A User subclass, so that checkUserClass can tell admins apart; the delegate makes one for
     * names starting with "admin".
     */
    static class Admin extends User {
        Admin(String name) {
            super(name);
        }
    }

    /** Records what the server pushes for one service. */
    static class Consumer implements NotificationConsumer {
        /**
         * Both fields are read by the test thread through waitFor while notifications come in,
         * hence the synchronized list and the volatile flag.
         */
        final List messages = Collections.synchronizedList(new ArrayList());
        volatile boolean subscribed;

        public void consumeNotification(Object message) {
            messages.add(message);
        }

        public void subscriptionStarted() {
            subscribed = true;
        }

        public void subscriptionStoped() {
            subscribed = false;
        }
    }

    private DefaultServer server;
    private int port;
    private final List clients = new ArrayList();
    /**
     * Filled by the echo agent and compared by the tests, so it is a synchronized list.
     */
    private final List received = Collections.synchronizedList(new ArrayList());

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port; the probe is closed so that
        // DefaultServer can bind that port itself.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // credentials are {name, password}; "anonymous" logs in as nobody
        server = new DefaultServer(port, new GenericServer.Delegate() {
            public User performAuthorization(Call call) throws OmeaException {
                // listenTo yields what the client was built with, here {name, password}. The
                // password is checked before the anonymous case, so "anonymous" with a wrong
                // password is refused as well.
                String[] credentials = (String[]) call.listenTo();
                if (!"pw".equals(credentials[1]))
                    throw new OmeaException("Wrong password for " + credentials[0]);
                if (credentials[0].equals("anonymous"))
                    return null;
                // For example "admin1" becomes an Admin and "ann" a plain User.
                return credentials[0].startsWith("admin") ? new Admin(credentials[0]) : new User(credentials[0]);
            }
        });
        server.enableStandardUtilities();
        server.setServiceProvider("echo", new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                // "user" answers with the authorized user. "silence" is recorded but never
                // answered, so the caller waits until its timeout. A String[] is a message: its
                // first element is recorded and confirmed. Anything else is echoed back with a
                // prefix.
                if ("user".equals(request)) {
                    call.say(ServerUtils.getUser());
                } else if ("silence".equals(request)) {
                    // never answers
                    received.add(request);
                } else if (request instanceof String[]) {
                    received.add(((String[]) request)[0]);
                    // The confirmation ends a message call, which then returns null to the client.
                    call.say(CallParts.CONFIRMATION);
                } else {
                    call.say("echo " + request);
                }
            }

            public void addNotificationListener(User user) {
            }

            public void removeNotificationListener(User user) {
            }
        });
    }

    @After
    public void stopServer() {
        for (int i = 0; i < clients.size(); i++)
            ((DefaultClient) clients.get(i)).close();
        // shutdownClosesConnections has already shut the server down, and a second shutdown
        // throws, so any Throwable is swallowed here.
        try {
            server.shutdown();
        } catch (Throwable alreadyShutDown) {
        }
    }

    private DefaultClient client(String name) {
        // Every client gets password "pw", so only the name decides how it is authorized.
        DefaultClient client = new DefaultClient("localhost", port, new String[] {name, "pw"});
        clients.add(client);
        return client;
    }

    /**
     * Polls every 20 ms for up to 5 s. Expected is compared with equals against the boxed result,
     * so an int 2 is an Integer and matches list.size().
     */
    private static void waitFor(String what, Object expected, java.util.concurrent.Callable actual) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(actual.call())) {
            if (System.currentTimeMillis() > deadline)
                fail(what + ": expected " + expected + " but was " + actual.call());
            Thread.sleep(20);
        }
    }

    @Test
    public void queriesMessagesAndStandardUtilities() throws Exception {
        DefaultClient client = client("ann");
        assertEquals("echo hi", CallCases.query(client, "echo", "hi").call());
        // The message returns only after the confirmation, so received already holds "note" when
        // it is checked.
        assertNull(CallCases.message(client, "echo", new String[] {"note"}).call());
        assertEquals(Collections.singletonList("note"), received);
        // The "/std" service comes from enableStandardUtilities: PING answers "PING" and TIME
        // answers a Date.
        assertEquals("PING", CallCases.query(client, "/std", "PING").call());
        assertTrue(CallCases.query(client, "/std", "TIME").call() instanceof Date);
        // the connection is reused across services
        assertEquals("echo again", CallCases.query(client, "echo", "again").call(new TimePeriod(5000)));
        // After five queries from one client the count is 1, and with two clients it is 2 in
        // shutdownClosesConnections, so it counts clients rather than queries.
        assertEquals(1, server.getCallCount());
        try {
            CallCases.query(client, "unknown", "hi").call();
            fail("unknown service answered");
        } catch (OmeaException expected) {
        }
        // A failed call leaves the client usable.
        assertEquals("echo after error", CallCases.query(client, "echo", "after error").call());
    }

    @Test
    public void authorization() throws Exception {
        DefaultClient ann = client("ann");
        // A new User with the same name compares equal to the one the delegate made.
        assertEquals(new User("ann"), CallCases.getAuthorizedUser(ann).call());
        assertEquals(new User("ann"), CallCases.query(ann, "echo", "user").call());
        assertNull(CallCases.getAuthorizedUser(client("anonymous")).call());

        DefaultClient intruder = new DefaultClient("localhost", port, new String[] {"eve", "guess"});
        try {
            CallCases.query(intruder, "echo", "hi").call();
            fail("refused client was served");
        } catch (OmeaException expected) {
            // The delegate's exception message reaches the client unchanged.
            assertEquals("Wrong password for eve", expected.getMessage());
        }

        // Only Admin users pass the checkUserClass wrapper.
        server.setServiceProvider("admin", ServerUtils.checkUserClass(Admin.class, new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                call.say("done " + request);
            }

            public void addNotificationListener(User user) {
            }

            public void removeNotificationListener(User user) {
            }
        }));
        assertEquals("done x", CallCases.query(client("admin1"), "admin", "x").call());
        Object refused = CallCases.query(ann, "admin", "x").call();
        // The refusal comes back as the call's result, an exception object, not as a thrown
        // exception as with the unknown service.
        assertTrue(refused instanceof OmeaException);
    }

    @Test
    public void notifications() throws Exception {
        final Consumer ann = new Consumer(), bob = new Consumer(), nobody = new Consumer();
        client("ann").setReaderForService("news", ann);
        client("bob").setReaderForService("news", bob);
        client("anonymous").setReaderForService("news", nobody);
        // The anonymous client has no User to look up, so its consumer's flag is checked instead.
        // Dispatching starts only once all three are subscribed.
        waitFor("ann listening", Boolean.TRUE, new java.util.concurrent.Callable() {
            public Object call() {
                return server.isUserListening(new User("ann")) && server.isUserListening(new User("bob")) && nobody.subscribed;
            }
        });
        assertFalse(server.isUserListening(new User("carl")));

        // ALL reaches the anonymous client too: nobody ends up with "to all".
        server.dispatchMessage("news", "to all", CallCases.ALL);
        // Accepts bob alone and refuses the anonymous client.
        server.dispatchMessage("news", "to bob", new BroadcastHandler() {
            public boolean sendToAnonymous(Object message) {
                return false;
            }

            public boolean sendToUser(User user, Object message) {
                return user.equals(new User("bob"));
            }
        });
        server.sendToUser("news", new User("ann"), "to ann");
        waitFor("bob's messages", 2, new java.util.concurrent.Callable() {
            public Object call() {
                return bob.messages.size();
            }
        });
        waitFor("ann's messages", 2, new java.util.concurrent.Callable() {
            public Object call() {
                return ann.messages.size();
            }
        });
        // Each consumer sees its messages in the order they were sent.
        assertEquals(List.of("to all", "to bob"), bob.messages);
        assertEquals(List.of("to all", "to ann"), ann.messages);
        assertEquals(List.of("to all"), nobody.messages);
        try {
            // Unlike dispatchMessage, sending to a user who is not listening throws.
            server.sendToUser("news", new User("carl"), "to carl");
            fail("sent to a user who does not listen");
        } catch (OmeaException expected) {
        }
    }

    @Test
    public void callWithTimeoutToSilentAgent() throws Exception {
        long start = System.currentTimeMillis();
        try {
            CallCases.query(client("ann"), "echo", "silence").call(new TimePeriod(300));
            fail("silent agent answered");
        } catch (OmeaIOTimeoutException expected) {
        }
        try {
            // A message also waits for its confirmation, so it times out just like the query.
            CallCases.message(client("bob"), "echo", "silence").call(new TimePeriod(300));
            fail("silent agent confirmed");
        } catch (OmeaIOTimeoutException expected) {
        }
        // Two 300 ms timeouts must together stay well under 3 s.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // a call that timed out is not said again
        assertEquals(List.of("silence", "silence"), received);
    }

    @Test
    public void shutdownClosesConnections() throws Exception {
        DefaultClient ann = client("ann");
        CallCases.query(ann, "echo", "hi").call();
        CallCases.query(client("bob"), "echo", "hi").call();
        assertEquals(2, server.getCallCount());
        server.shutdown();
        assertEquals(0, server.getCallCount());
        try {
            // A second shutdown must fail, with either a RuntimeException or an AssertionError.
            server.shutdown();
            fail("second shutdown passed");
        } catch (RuntimeException | AssertionError expected) {
        }
        try {
            // The client connected before the shutdown can no longer be served.
            CallCases.query(ann, "echo", "hi").call();
            fail("served after shutdown");
        } catch (OmeaException expected) {
        }
    }
}
