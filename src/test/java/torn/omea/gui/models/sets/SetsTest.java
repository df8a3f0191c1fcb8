/*
 * Tests the set models of this package: a static set, unions, the difference of two sets, a
 * redirected set with a cache over it, sets of function results, a unique index and recursive
 * result sets. Each test changes source StaticSetModels and checks the derived set's content
 * together with the insert, remove and change notifications that Events records. The expected
 * event lists show which source changes a derived set passes on and which ones it absorbs.
 */
package torn.omea.gui.models.sets;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;

public class SetsTest {

    /** Records the events of a set as "+object", "-object" and "changed". */
    static class Events implements ObjectSetListener<Object> {
        final List<String> events = new ArrayList<String>();

        public void contentChanged() {
            events.add("changed");
        }

        public void objectInserted(Object object) {
            events.add("+" + object);
        }

        public void objectRemoved(Object object) {
            events.add("-" + object);
        }
    }

    /**
     * The shared space of Java String objects that strings() builds its sets over.
     */
    static final ObjectSpace STRINGS = Spaces.javaClass(String.class);

    static StaticSetModel<String> strings(String... content) {
        return new StaticSetModel<String>(STRINGS, Arrays.asList(content));
    }

    /**
     * Attaches a fresh recorder to the set and returns it, so events raised before this call are
     * not recorded.
     */
    static Events listen(ObjectSetModel set) {
        Events events = new Events();
        set.addObjectSetListener(events);
        return events;
    }

    /**
     * Builds a HashSet so that results of getObjects() can be compared without regard to order.
     */
    static HashSet<Object> set(Object... content) {
        return new HashSet<Object>(Arrays.asList(content));
    }

    @Test
    public void staticSet() {
        StaticSetModel<Object> set = new StaticSetModel<Object>(Spaces.javaClass(String.class));
        Events events = listen(set);
        // The second add of "a" and the removal of the absent "b" raise no events. setContent
        // replaces the whole content and is reported as one change, not per object.
        set.addObject("a");
        set.addObject("a");
        set.removeObject("b");
        set.setContent(Arrays.<Object>asList("b", 1));
        set.removeObject("b");
        assertEquals(Arrays.asList("+a", "changed", "-b"), events.events);
        assertFalse(set.contains(1)); // held, but outside the space
    }

    @Test
    public void unionsFollowTheirSources() {
        StaticSetModel<String> a = strings("x", "y");
        StaticSetModel<String> b = strings("y");
        // With true as the third argument the union is a UnionSetModel. Removing "y" from a is
        // silent because b still holds "y"; only "x", held by a alone, is reported as removed.
        ObjectSetModel<String> union = OmeaModels.union(a, b, true);
        assertTrue(union instanceof UnionSetModel);
        Events events = listen(union);
        a.removeObject("y");
        a.removeObject("x");
        b.addObject("z");
        assertEquals(set("y", "z"), union.getObjects());
        assertEquals(Arrays.asList("-x", "+z"), events.events);

        // With false the result is a CompoundSetModel, which likewise passes on an insert from one
        // source and a removal from the other.
        ObjectSetModel<String> compound = OmeaModels.union(a, b, false);
        assertTrue(compound instanceof CompoundSetModel);
        events = listen(compound);
        a.addObject("w");
        b.removeObject("z");
        assertEquals(set("w", "y"), new HashSet<Object>(compound.getObjects()));
        assertEquals(Arrays.asList("+w", "-z"), events.events);
        // With a null second source, the four-argument union returns the first set itself rather
        // than a wrapper.
        assertSame(a, OmeaModels.union(a, null, true, false));
    }

    @Test
    public void differenceRedirectedCached() {
        StaticSetModel<String> a = strings("x", "y");
        StaticSetModel<String> b = strings("y");
        // Holds the objects of a that are not in b, so at first only "x".
        DifferenceSetModel<String> difference = new DifferenceSetModel<String>(a, b);
        // Built with no target model, so the cache over it stays empty until setModel is called.
        RedirectedSetModel<String> redirected = new RedirectedSetModel<String>(Spaces.anything);
        CachedObjectSet<String> cached = new CachedObjectSet<String>(redirected);
        Events events = listen(difference);
        Events cachedEvents = listen(cached);
        // Removing "y" from b exposes a's "y" (+y). Adding "x" to b hides a's "x" (-x). Adding "z"
        // to a shows it (+z).
        b.removeObject("y");
        b.addObject("x");
        a.addObject("z");
        assertEquals(set("y", "z"), difference.getObjects());
        assertEquals(Arrays.asList("+y", "-x", "+z"), events.events);

        // Pointing the redirected set at the difference y, z reports each object as inserted into
        // the cache, not as one change event.
        redirected.setModel(difference);
        // The removal from a reaches the cache through both the difference and the redirection as
        // -z. Switching to b then reports -y for the object b lacks and +x for the new one.
        a.removeObject("z");
        redirected.setModel(b);
        assertEquals(set("x"), cached.getObjects());
        assertEquals(Arrays.asList("+y", "+z", "-z", "-y", "+x"), cachedEvents.events);
    }

    @Test
    public void projections() {
        StaticSetModel<String> source = strings("ab", "cd", "efg");
        AccessedSetModel<String,Integer> lengths = new AccessedSetModel<String,Integer>(
            source, new BeanFunction<String,Integer>(String.class, "length"));
        // The set keeps distinct results only, so "ab" and "cd" share the length 2 and the set is
        // 2, 3.
        assertEquals(set(2, 3), lengths.getObjects());
        assertTrue(lengths.contains(2)); // the space of int results holds Integers
        Events events = listen(lengths);
        // Removing "ab" raises no event because "cd" still yields 2. Removing "cd" drops the last
        // 2, and "h" adds 1.
        source.removeObject("ab");
        source.removeObject("cd");
        source.addObject("h");
        assertEquals(Arrays.asList("-2", "+1"), events.events);

        // Maps each upper-cased result back to the source string that produced it, and follows
        // removals from the source.
        UniqueIndex<String,String> index = new UniqueIndex<String,String>(
            source, new BeanFunction<String,String>(String.class, "toUpperCase"));
        assertEquals("efg", index.getObjectForValue("EFG"));
        source.removeObject("efg");
        assertNull(index.getObjectForValue("EFG"));

        // the parent of a string is the string without its first letter
        RecursiveAccessedSetModel<String> parents = new RecursiveAccessedSetModel<String>(strings("abc"),
            new StaticFunction<String,String>(Spaces.anything, Spaces.anything) {
                public String getResult(String s) {
                    return s.length() > 1 ? s.substring(1) : null;
                }
            });
        // Starting from "abc", the function is applied again to each result until it returns null,
        // giving "bc" and then "c". The source object itself is not a result.
        assertEquals(set("bc", "c"), parents.getObjects());
    }

    @Test
    public void recursiveSetKeepsEveryAncestor() {
        // Alice <- Carol <- Dave <- Erin <- Hank; a boss is unavailable until the person is known
        final HashMap<String,String> boss = new HashMap<String,String>();
        boss.put("Carol", "Alice");
        boss.put("Dave", "Carol");
        boss.put("Erin", "Dave");
        boss.put("Hank", "Erin");
        // Only the source person is known at first, so the function gives one result and then
        // throws for that result, which is not yet known.
        final HashSet<Object> known = set("Hank");
        StaticSetModel<String> source = strings("Hank");
        RecursiveAccessedSetModel<String> bosses = new RecursiveAccessedSetModel<String>(source,
            new StaticFunction<String,String>(Spaces.anything, Spaces.anything) {
                public String getResult(String person) throws ResultUnavailableException {
                    if (!known.contains(person))
                        throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                    return boss.get(person);
                }
            });
        // The unavailable result stops the recursion without failing, which leaves a one-element
        // set.
        assertEquals(set("Erin"), bosses.getObjects());
        known.addAll(boss.keySet());
        bosses.objectChanged("Erin"); // as the function tells when Erin arrives
        // Once everyone is known, evaluating again from the changed object follows the chain to
        // its top.
        assertEquals(set("Erin", "Dave", "Carol", "Alice"), bosses.getObjects());

        source.addObject("Dave");
        source.removeObject("Dave"); // still Hank's ancestor
        // Removing a source object keeps it as a result while another source object still reaches
        // it through the function.
        assertEquals(set("Erin", "Dave", "Carol", "Alice"), bosses.getObjects());

        source.addObject("Carol");
        source.removeObject("Hank"); // Carol is no one's ancestor now, but is still in the source
        // Only results reachable from the current source remain, so here only the boss of the
        // remaining source object is left. A source object is a result only when another source
        // object reaches it.
        assertEquals(set("Alice"), bosses.getObjects());
    }
}
