/*
 * Runs SimpleSetModel against the OmeaStack fixture, whose cache, items pool and id, item, commit
 * and await helpers it inherits. Each test builds sets from a query, starts lazy loading and waits
 * for the expected ids. Together they cover transfer notifications, a query that throws, changes
 * of filter, and the updates that follow a committed transaction.
 */
package torn.omea.gui.models.sets;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaStack;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IsLike;
import torn.omea.gui.models.ObjectTransferListener;

public class SimpleSetModelTest extends OmeaStack {

    /** Fails wherever it is fitted. */
    static class Failing implements Query {
        /**
         * Kept only so that getPool can return it. fitsCached throws for every id, so any load
         * that checks an object fails.
         */
        private final OmeaPool pool;

        Failing(OmeaPool pool) {
            this.pool = pool;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException {
            throw new OmeaObjectUnavailableException(id);
        }
    }

    /**
     * Records transfer notifications in order. It is also a Callable so it can be passed to await,
     * which gets a copy of the log from call().
     */
    static class Transfers implements ObjectTransferListener, Callable {
        final List<String> events = new ArrayList<String>();

        public void objectTransferStarted() {
            events.add("started");
        }

        public void objectTransferCompleted() {
            events.add("completed");
        }

        public void objectTransferFailed() {
            events.add("failed");
        }

        public void objectTransferError(OmeaException ex) {
            events.add("error");
        }

        public Object call() {
            return new ArrayList<String>(events);
        }
    }

    /**
     * The tests expect this query to match every item of the pool, ids 1 to 3.
     */
    Query all() {
        return new FixedQuery(items, true);
    }

    /**
     * Matches items whose name attribute is like "t%". The tests expect ids 2 and 3 from it before
     * any commit.
     */
    Query startsWithT() {
        return new IsLike(OmeaFunctions.attribute(items, "name"), "t%", true);
    }

    @Test
    public void loadsLazily() throws Exception {
        SimpleSetModel batches = new SimpleSetModel(cache, all());
        SetsTest.Events events = SetsTest.listen(batches);
        Transfers transfers = new Transfers();
        batches.addObjectTransferListener(transfers);
        // Nothing loads until startLazyLoading is called. The three objects then arrive as three
        // insert events, inside a started and completed pair of transfer notifications.
        batches.startLazyLoading();
        await(batches, id(1), id(2), id(3));
        await(Arrays.asList("started", "completed"), transfers);
        assertEquals(3, events.events.size());

        // With these extra arguments the set is expected to load only ids 1 and 2 of the three
        // items.
        SimpleSetModel instant = new SimpleSetModel(cache, all(), 2, true, true);
        instant.startLazyLoading();
        await(instant, id(1), id(2));

        SimpleSetModel failing = new SimpleSetModel(cache, new Failing(items));
        failing.addObjectTransferListener(transfers = new Transfers());
        failing.startLazyLoading();
        // A query that throws while loading is reported as failed and then error, with no
        // completed.
        await(Arrays.asList("started", "failed", "error"), transfers);
    }

    @Test
    public void filters() throws Exception {
        SimpleSetModel set = new SimpleSetModel(cache, startsWithT());
        set.startLazyLoading();
        await(set, id(2), id(3));
        // An empty filter yields an empty set. Each change of filter is followed by another
        // startLazyLoading before the new content is awaited.
        set.setEmptyFilter();
        set.startLazyLoading();
        await(set);
        set.setFilter(all());
        set.startLazyLoading();
        await(set, id(1), id(2), id(3));
    }

    @Test
    public void followsTransactions() throws Exception {
        SimpleSetModel local = new SimpleSetModel(cache, all());
        SimpleSetModel fallback = new SimpleSetModel(cache, startsWithT()); // not cached: asks the server
        // Built with other options, it must still end with the same content as local.
        SimpleSetModel server = new SimpleSetModel(cache, all(), 0, false, false);
        SimpleSetModel[] sets = { local, fallback, server };
        for (SimpleSetModel set : sets)
            set.startLazyLoading();
        await(fallback, id(2), id(3));
        await(server, id(1), id(2), id(3));

        // Committing item 3 as non-permanent removes it everywhere. Renaming item 2 to "zwei"
        // takes it out of "t%", while the new item 5, named "ten", enters it.
        OmeaObject deleted = item(3, "three");
        deleted.setPermanent(false);
        commit(item(5, "ten"), item(2, "zwei"), deleted);
        await(local, id(1), id(2), id(5));
        await(fallback, id(5));
        await(server, id(1), id(2), id(5));
    }
}
