/*
 * Exercises OmeaServiceClient against the server-side store over a real socket: reads by id and by
 * query, asynchronous reads reported to a monitor, a transaction that creates, changes and
 * deletes, errors raised inside a transaction, rollback, and the open and closed notices. Failures
 * from the server come back wrapped, so assertCause checks the first Omea cause rather than the
 * thrown type. Undecidable makes the server fail whenever it evaluates that query on an object.
 */
package torn.omea.framework.net;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class OmeaServiceClientTest extends RemoteContextFixture {

    /** A query the server cannot decide. */
    static class Undecidable implements Query {
        final OmeaPool pool;
        Undecidable(OmeaPool pool) { this.pool = pool; }
        public OmeaPool getPool() { return pool; }
        /**
         * Throws for every id, so membership can never be decided.
         */
        public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException {
            throw new OmeaObjectUnavailableException(id);
        }
    }

    private Query named(String name) {
        // Matches items whose name attribute equals the given fixed value.
        return new IsEqual(OmeaFunctions.attribute(items, "name"), new FixedValue(items, name));
    }

    private static void assertCause(Class expected, OmeaException e) {
        // The assertion message is the whole exception, to show the chain when the cause differs.
        assertTrue(e.toString(), expected.isInstance(OmeaErrors.firstOmeaCause(e)));
    }

    @Test
    public void getsById() throws Exception {
        assertEquals("one", context.get(id(1)).get("name"));
        assertEquals("two", context.get(id(2), false).get("name"));
        // With false, a missing object gives null; without it, the failure comes back wrapped.
        assertNull(context.get(id(9), false));
        try {
            context.get(id(9));
            fail();
        } catch (OmeaException e) {
            assertCause(OmeaObjectDoesNotExistException.class, e);
        }
    }

    @Test
    public void selectsByQuery() throws Exception {
        // Now two items are named "one": 1 and the added 3.
        store.put(item(3, "one"));
        assertEquals(Arrays.asList("one", "one"), names(context.select(named("one"))));
        // The limit of 1 cuts the result to a single match.
        assertEquals(Arrays.asList("one"), names(context.select(named("one"), 1)));
        try {
            // The server's failure reaches the client as a wrapped Unavailable.
            context.select(new Undecidable(items)).hasNext();
            fail();
        } catch (OmeaException e) {
            assertCause(OmeaObjectUnavailableException.class, e);
        }
    }

    @Test
    public void reportsToQueryMonitor() throws Exception {
        // One monitor is reused, so the event numbers run on across the three requests.
        Recorder monitor = new Recorder();
        context.getLater(id(1), monitor);
        assertEquals(id(1), ((OmeaObject) monitor.await(1)).getId());
        assertEquals("completed", monitor.await(2));
        context.getLater(id(9), monitor);
        // Event 3 is the error alone: no "completed" follows a failed getLater, since event 4 is
        // already the selectLater's object.
        assertCause(OmeaObjectDoesNotExistException.class, (OmeaException) monitor.await(3));
        context.selectLater(named("two"), monitor);
        assertEquals("two", ((OmeaObject) monitor.await(4)).get("name"));
        assertEquals("completed", monitor.await(5));
    }

    @Test
    public void commitsTransaction() throws Exception {
        Recorder mine = listen(context);
        // A second client, to check that notices reach other listeners too.
        Recorder other = listen(connect());
        IsolatedContext transaction = context.createTransaction();

        // Queries.none yields a new object that starts non-permanent; setPermanent(true) below is
        // what makes the commit create it.
        OmeaObject created = transaction.buildTransitoryObject(Queries.none(items));
        assertFalse(created.isPermanent());
        assertEquals(items, created.getPool());
        created.setPermanent(true);
        created.set("name", "new");
        OmeaObject changed = transaction.get(id(1));
        changed.set("name", "uno");
        // Loaded with the true flag, then made non-permanent, which deletes it on commit.
        OmeaObject deleted = transaction.get(id(2), true);
        deleted.setPermanent(false);
        transaction.updateObjects(Arrays.asList(new OmeaObject[] { created, changed, deleted }));

        // Inside the transaction its changes are visible: 2 is gone and the new object follows 1.
        assertEquals(Arrays.asList("uno", "new"), names(transaction.select(new FixedQuery(items, true))));
        assertNull(transaction.get(id(2), false));
        // Outside the transaction the client still reads the old name until the commit.
        assertEquals("one", context.get(id(1)).get("name"));

        TransactionNoticeDeliverConfirmation confirmation = transaction.commitAndClose();
        TransactionNotice notice = confirmation.getNotice();
        // The notice sorts the ids by what happened to each.
        assertEquals(Collections.singleton(created.getId()), notice.getCreatedObjects());
        assertEquals(Collections.singleton(id(1)), notice.getChangedObjects());
        assertEquals(Collections.singleton(id(2)), notice.getDeletedObjects());
        confirmation.confirmNoticeDelivered();
        // The committing client hears the very notice object it got back; the other client gets a
        // notice with the same transaction id.
        assertSame(notice, mine.await(1));
        assertEquals(notice.getTransactionId(), ((TransactionNotice) other.await(1)).getTransactionId());

        // broadcast after the notice: once it has arrived, so has the notice
        store.close();
        assertEquals("closed", mine.await(2));
        // Exactly two events: the notice came once and was not repeated with the broadcast.
        assertEquals(2, mine.events.size());

        assertEquals("uno", context.get(id(1)).get("name"));
        // Read back, the created object reports that it was permanent.
        assertTrue(context.get(created.getId()).wasPermanent());
        assertNull(context.get(id(2), false));
    }

    @Test
    public void transactionErrorsComeBack() throws Exception {
        IsolatedContext transaction = context.createTransaction();
        try {
            // Errors inside a transaction come back wrapped as outside, and the transaction stays
            // usable, as the read of 1 after them shows.
            transaction.get(id(9));
            fail();
        } catch (OmeaException e) {
            assertCause(OmeaObjectDoesNotExistException.class, e);
        }
        try {
            transaction.select(new Undecidable(items)).hasNext();
            fail();
        } catch (OmeaException e) {
            assertCause(OmeaObjectUnavailableException.class, e);
        }
        // The earlier failures did not close the transaction.
        assertEquals("one", transaction.get(id(1)).get("name"));
        transaction.rollbackAndClose();
    }

    @Test
    public void rollbackLeavesStoreUnchanged() throws Exception {
        IsolatedContext transaction = context.createTransaction();
        OmeaObject one = transaction.get(id(1));
        one.set("name", "uno");
        transaction.updateObjects(Collections.singleton(one));
        assertEquals("uno", transaction.get(id(1)).get("name"));
        transaction.rollbackAndClose();
        // Rollback discarded the change made inside it, so the client still reads "one".
        assertEquals("one", context.get(id(1)).get("name"));
    }

    @Test
    public void reportsOpenAndClosed() throws Exception {
        Recorder listener = listen(context);
        store.close();
        assertEquals("closed", listener.await(1));
        // isOpen follows the store: false once "closed" has arrived, true again after "opened".
        assertFalse(context.isOpen());
        store.open();
        assertEquals("opened", listener.await(2));
        assertTrue(context.isOpen());
    }
}
