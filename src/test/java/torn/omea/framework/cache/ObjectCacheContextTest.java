/*
 * Checks ObjectCacheContext over a remote client context. One fetch serves repeated requests, and
 * objects that turned out missing are remembered as not existing. Objects touched by a committed
 * transaction, from this client or another, are dropped, and reopening the store forgets the
 * missing marks while keeping cached objects. The fixture's fetches counter counts getLater calls
 * reaching the remote context, so it shows how often the cache went past itself.
 */
package torn.omea.framework.cache;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.net.RemoteContextFixture;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class ObjectCacheContextTest extends RemoteContextFixture {

    private ObjectCacheContext cache;

    @Before
    public void createCache() {
        // A fresh cache for each test over the fixture's client context; JUnit runs the superclass
        // @Before first, so context is already set.
        cache = new ObjectCacheContext(context);
    }

    @Test
    public void servesRepeatedRequestsFromOneFetch() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        cache.getLater(id(1), first);
        // Asked while the first fetch may still be pending; this monitor still gets the object and
        // then "completed" as its event 2.
        cache.getLater(id(1), second);
        assertEquals(id(1), ((OmeaObject) first.await(1)).getId());
        assertEquals("completed", second.await(2));
        assertEquals("one", cache.get(id(1)).get("name"));
        Recorder third = new Recorder();
        // Now cached, so both events, object and "completed", are there at once without awaiting.
        cache.getLater(id(1), third);
        assertEquals(2, third.events.size());
        // Only the first getLater reached the remote context; the second and third were served by
        // the cache.
        assertEquals(1, fetches.get());
    }

    @Test
    public void getCachedAndRemembersMissingObjects() throws Exception {
        // Not yet fetched: the one-argument getCached gives null, while the true flag makes it
        // throw Unavailable.
        assertNull(cache.getCached(id(1)));
        try {
            cache.getCached(id(1), true);
            fail();
        } catch (OmeaObjectUnavailableException e) {
        }
        cache.get(id(1));
        assertEquals("one", cache.getCached(id(1), true).get("name"));

        try {
            // The remote failure arrives wrapped, so firstOmeaCause digs out the DoesNotExist.
            cache.get(id(9));
            fail();
        } catch (OmeaException e) {
            assertTrue(OmeaErrors.firstOmeaCause(e) instanceof OmeaObjectDoesNotExistException);
        }
        try {
            // Now remembered as missing, so getCached throws DoesNotExist directly, and so does
            // get with false, where the remote context itself returns null (see
            // OmeaServiceClientTest).
            cache.getCached(id(9));
            fail();
        } catch (OmeaObjectDoesNotExistException e) {
        }
        try {
            cache.get(id(9), false);
            fail();
        } catch (OmeaObjectDoesNotExistException e) {
        }
        // a model that asks for the missing object again hears at once that it does not exist
        Recorder later = new Recorder();
        cache.getLater(id(9), later);
        assertTrue(later.await(1) instanceof OmeaObjectDoesNotExistException);
        // One fetch for id 1 and one for id 9; the repeated requests for 9 never went remote.
        assertEquals(2, fetches.get());
    }

    @Test
    public void dropsObjectsThatTransactionsTouch() throws Exception {
        cache.get(id(1));
        cache.get(id(2));
        IsolatedContext transaction = cache.createTransaction();
        OmeaObject one = transaction.get(id(1));
        one.set("name", "uno");
        transaction.updateObjects(Collections.singleton(one));
        TransactionNoticeDeliverConfirmation confirmation = transaction.commitAndClose();
        // Between commit and delivery confirmation, the changed object 1 is already dropped while
        // the untouched 2 stays cached.
        confirmation.getNotice();
        assertNull(cache.getCached(id(1)));
        assertNotNull(cache.getCached(id(2)));
        confirmation.confirmNoticeDelivered();
        // Fetched afresh, so the committed name shows.
        assertEquals("uno", cache.get(id(1)).get("name"));

        // another client's transaction reaches the cache through its master
        Recorder listener = listen(cache);
        IsolatedContext other = connect().createTransaction();
        OmeaObject two = other.get(id(2));
        // Made non-permanent, so the commit deletes it.
        two.setPermanent(false);
        other.updateObjects(Collections.singleton(two));
        other.commitAndClose().confirmNoticeDelivered();
        // Waits for the other client's notice, after which 2 is dropped and 1 stays.
        listener.await(1);
        assertNull(cache.getCached(id(2)));
        assertNotNull(cache.getCached(id(1)));
    }

    @Test
    public void forgetsMissingObjectsWhenReopened() throws Exception {
        cache.get(id(1));
        try {
            cache.get(id(9));
            fail();
        } catch (OmeaException e) {
        }
        // Item 9 now exists in the store; it is read only after the close and reopen below.
        store.put(item(9, "nine"));
        Recorder listener = listen(cache);
        store.close();
        assertEquals("closed", listener.await(1));
        store.open();
        assertEquals("opened", listener.await(2));
        // The reopen cleared the missing mark on 9 but kept the cached 1.
        assertEquals("nine", cache.get(id(9)).get("name"));
        assertNotNull(cache.getCached(id(1)));
    }
}
