package torn.omea.framework.models;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Before;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.net.RemoteContextFixture;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * The stand-in store (items 1 "one", 2 "two", 3 "three" whose parent is 1) through a client,
 * OmeaServiceClient and an ObjectCacheContext; models are read on the event thread.
 */
public abstract class OmeaStack extends RemoteContextFixture {
    protected ObjectCacheContext cache;

    {
        items.addReference("parent", "item");
    }

    @Before
    public void startCache() throws Exception {
        // The superclass @Before runs first, so the server and items 1 and 2 already exist here.
        store.put(item(3, "three", 1));
        // Built on the fixture's context, so it sees what that client commits.
        cache = new ObjectCacheContext(context);
    }

    protected OmeaObject item(int key, String name, int parent) {
        OmeaObject object = item(key, name);
        object.set("parent", id(parent));
        return object;
    }

    /** Commits the objects (a non-permanent one is deleted) and delivers the notice. */
    protected void commit(OmeaObject... objects) throws Exception {
        // Committed through the bare context, not through the cache.
        IsolatedContext transaction = context.createTransaction();
        transaction.updateObjects(Arrays.asList(objects));
        transaction.commitAndClose().confirmNoticeDelivered();
    }

    /** Polls the value on the event thread until it equals expected, for up to 5 s. */
    protected static void await(Object expected, final Callable value) throws Exception {
        final Object[] last = new Object[1];
        // 100 tries 50 ms apart give the 5 s limit.
        for (int i = 0; i < 100; i++) {
            // Each read runs on the event thread. A checked exception is rethrown unchecked, and
            // invokeAndWait passes it back wrapped.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        last[0] = value.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            if (expected.equals(last[0]))
                return;
            Thread.sleep(50);
        }
        // Fails showing the last value seen.
        assertEquals(expected, last[0]);
    }

    /** Waits for the objects of the set. */
    protected static void await(final ObjectSetModel set, Object... expected) throws Exception {
        // Compared as sets, so order and duplicates in expected do not matter.
        await(new HashSet(Arrays.asList(expected)), new Callable() {
            public Object call() {
                return new HashSet(set.getObjects());
            }
        });
    }

    /** Waits for the result of the function, or the variant of its failure. */
    protected static void await(Object expected, final ObjectFunctionModel f, final Object object) throws Exception {
        await(expected, new Callable() {
            public Object call() {
                try {
                    return f.getResult(object);
                } catch (ResultUnavailableException e) {
                    // A failure is compared by its variant, so expected may be a variant such as
                    // UNAVAILABLE.
                    return e.getVariant();
                }
            }
        });
    }
}
