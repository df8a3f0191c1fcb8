/*
 * Gives each test a DefaultServer on a free loopback port with the store service holding items 1
 * and 2, and one client context connected to it. connect can add more clients; each is recorded so
 * stopServer closes it before shutting the server down. Recorder serves both as query monitor and
 * context listener, keeping every callback in one list that await polls. Every context made by
 * connect adds its getLater calls to fetches, which tests use to tell how often a request went to
 * the server.
 */
package torn.omea.framework.net;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;
import torn.omea.stub.OmeaStoreService;

/**
 * A DefaultServer on a free loopback port serving the stand-in store with items 1 "one" and 2 "two",
 * and an anonymous client context on it.
 */
public abstract class RemoteContextFixture {

    /** Records the events it gets, in order: objects, errors, "completed", notices, "opened", "closed". */
    public static class Recorder implements QueryMonitor, ContextListener {
        /**
         * Synchronized, since callbacks and the polling await may run on different threads.
         */
        public final List events = Collections.synchronizedList(new ArrayList());

        public void performObject(OmeaObject object) { events.add(object); }
        public void queryError(OmeaException error) { events.add(error); }
        public void queryCompleted() { events.add("completed"); }
        public void transactionCommited(TransactionNotice notice) { events.add(notice); }
        public void contextOpened() { events.add("opened"); }
        public void contextClosed() { events.add("closed"); }

        /** The n-th event, waited for up to 5 s. */
        public Object await(int n) throws InterruptedException {
            // Polls every 50 ms, up to 100 times (about 5 s), and stops as soon as n events are
            // there.
            for (int i = 0; i < 100 && events.size() < n; i++)
                Thread.sleep(50);
            // On timeout the message lists the events received so far.
            assertTrue("event " + n + " of " + events, events.size() >= n);
            // n counts from 1, so await(1) gives the first event.
            return events.get(n - 1);
        }
    }

    protected static final String SERVICE = "store";
    protected final ContextMetaData meta = new ContextMetaData();
    /**
     * A single pool, "item", with a String name; OmeaStack adds a parent reference to it.
     */
    protected final SimplePool items = new SimplePool(meta, "item").addAttribute("name", String.class);
    protected DefaultServer server;
    protected OmeaStoreService store;
    protected OmeaServiceClient context;
    /** getLater calls on the remote contexts */
    protected final AtomicInteger fetches = new AtomicInteger();
    private int port;
    private final List clients = new ArrayList();

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port; the probe is closed so the server can
        // take that port.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = new DefaultServer(port, new GenericServer.Delegate() {
            // No user is returned, so calls carry no authorized user.
            public User performAuthorization(Call call) {
                return null;
            }
        });
        store = new OmeaStoreService(server, SERVICE, meta);
        // The store serves under SERVICE, the name connect gives each client context.
        server.setServiceProvider(SERVICE, store);
        store.put(item(1, "one"));
        store.put(item(2, "two"));
        // context is the fixture's own client; tests needing another call connect again.
        context = connect();
    }

    @After
    public void stopServer() {
        // Clients are closed before the server shuts down.
        for (Iterator i = clients.iterator(); i.hasNext();)
            ((DefaultClient) i.next()).close();
        server.shutdown();
    }

    /** A new client context, listening and open. */
    protected OmeaServiceClient connect() throws Exception {
        DefaultClient client = new DefaultClient("localhost", port, null);
        // Kept so stopServer can close it.
        clients.add(client);
        OmeaServiceClient context = new OmeaServiceClient(client, SERVICE, meta) {
            // Counts each getLater on any client context into the shared fetches counter, then
            // does the real read.
            public void getLater(OmeaObjectId id, QueryMonitor monitor) {
                fetches.incrementAndGet();
                super.getLater(id, monitor);
            }
        };
        // Opening happens asynchronously; waits up to about 5 s for it.
        for (int i = 0; i < 100 && !context.isOpen(); i++)
            Thread.sleep(50);
        assertTrue(context.isOpen());
        return context;
    }

    protected static Recorder listen(OmeaContext context) {
        Recorder recorder = new Recorder();
        context.addContextListener(recorder);
        return recorder;
    }

    protected SimplePool.Id id(int key) {
        // Ids key the item pool by an Integer.
        return items.createId(Integer.valueOf(key));
    }

    protected OmeaObject item(int key, String name) {
        OmeaObject object = new OmeaObject(id(key), true);
        object.set("name", name);
        return object;
    }

    protected static List names(QueryResult result) throws OmeaException {
        List names = new ArrayList();
        // Reads the result to its end, keeping each object's name in order.
        while (result.hasNext())
            names.add(result.next().get("name"));
        return names;
    }
}
