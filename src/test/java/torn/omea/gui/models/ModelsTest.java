/*
 * Tests the GUI models: content models with named slots and the root presentation, compound
 * presentations and their two kinds of listeners, Comparators with nulls and mixed types, compound
 * transfer models with invokeWhenReady, and descendant traversal of a tree. Changes records
 * listener calls, and FunctionsTest uses it as well. Each test works on its own set and function
 * models and checks results together with the notifications they cause.
 */
package torn.omea.gui.models;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.AffinityFeature;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.presentation.CompoundPresentation;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class ModelsTest {

    /** Records objectChanged and allObjectsChanged ("all"); call() gives a copy. */
    public static class Changes implements ObjectChangesListener<Object>, Callable {
        /**
         * Synchronized so that notifications added from several threads do not interleave.
         */
        public final List<Object> changed = Collections.synchronizedList(new ArrayList<Object>());

        public void objectChanged(Object object) {
            changed.add(object);
        }

        public void allObjectsChanged() {
            changed.add("all");
        }

        /**
         * Returns a copy, so later notifications do not change what the caller is looking at.
         */
        public Object call() {
            return new ArrayList<Object>(changed);
        }
    }

    @Test
    public void contentModelSlots() throws Exception {
        StaticSetModel<String> set = new StaticSetModel<String>(Spaces.javaClass(String.class));
        DefaultContentModel<String> content = new DefaultContentModel<String>(Spaces.javaClass(String.class));
        BeanFunction<String,Integer> length = new BeanFunction<String,Integer>(String.class, "length");
        // Each slot name maps to a function: getContent("ab", "length") evaluates it to 2,
        // getSlotClass gives its result class, and extractSlot returns the same instance.
        content.add("length", length);
        content.add("in", new AffinityFeature<String>(set));
        assertEquals(2, content.getContent("ab", "length"));
        assertEquals(Integer.class, content.getSlotClass("length"));
        assertSame(length, content.extractSlot("length"));
        Changes changes = new Changes();
        content.addObjectChangesListener(changes);
        // A change in the set reaches the content model's listener through the affinity slot.
        set.addObject("s");
        assertEquals(Arrays.<Object>asList("s"), changes.changed);

        // The root presentation accepts the ROOT marker, and its title slot returns "Root" for any
        // input, even null.
        ObjectContentModel root = OmeaModels.createRootPresentation("Root");
        assertTrue(root.getSpace().isValid(ObjectTreeModel.ROOT));
        assertEquals("Root", root.getContent(ObjectTreeModel.ROOT, "title"));
        assertEquals(String.class, root.getSlotClass("title"));
        assertEquals("Root", root.extractSlot("title").getResult(null));
    }

    @Test
    public void presentations() throws Exception {
        StaticSetModel<String> a = new StaticSetModel<String>(Spaces.anything);
        StaticSetModel<String> b = new StaticSetModel<String>(Spaces.anything);
        DefaultPresentation strings = new DefaultPresentation<String>(Spaces.javaClass(String.class));
        strings.setTitle(Functions.toString(new AffinityFeature<String>(a)));
        strings.setInfo(Functions.toString(new AffinityFeature<String>(b)));
        DefaultPresentation<Object> numbers = new DefaultPresentation<Object>(Spaces.javaClass(Integer.class));
        numbers.setTitle(Functions.fixed("number"));
        // Each object goes to the first presentation whose space accepts it: "s" to strings and 5
        // to numbers, while 1.0 is a Double and fits neither.
        CompoundPresentation<Object> compound = new CompoundPresentation<Object>(strings, numbers);

        // "s" is not in a yet, so the title shows "false"; no icon was set, so getIcon gives null.
        assertEquals("false", compound.getTitle("s"));
        assertEquals("number", compound.getTitle(5));
        assertNull(compound.getIcon("s"));
        assertTrue(compound.getSpace().isValid(5));
        assertFalse(compound.getSpace().isValid(1.0));
        Changes all = new Changes();
        Changes titles = new Changes();
        compound.addObjectChangesListener(all);
        compound.addTitleObjectChangesListener(titles);
        // a drives the title and b only the info, so the general listener hears "s" and "t" and
        // the title listener only "s".
        a.addObject("s");
        b.addObject("t");
        assertEquals("true", compound.getTitle("s"));
        assertEquals(Arrays.<Object>asList("s", "t"), all.changed);
        assertEquals(Arrays.<Object>asList("s"), titles.changed);
    }

    @Test
    public void comparators() {
        List<Integer> numbers = Arrays.asList(3, null, 1);
        // Ascending puts null last; descending reverses the whole order, so null comes first.
        Collections.sort(numbers, Comparators.default_ascending);
        assertEquals(Arrays.asList(1, 3, null), numbers);
        Collections.sort(numbers, Comparators.default_descending);
        assertEquals(Arrays.asList(null, 3, 1), numbers);
        // values of classes that cannot be compared with each other fall through to their texts
        List<Object> kinds = Arrays.<Object>asList("x", 2, "a");
        // Compared as texts, "2" sorts before "a" and "x".
        Collections.sort(kinds, Comparators.default_ascending_toString);
        assertEquals(Arrays.<Object>asList(2, "a", "x"), kinds);

        // strings have no result: they come after the numbers, in their own order
        List<Object> mixed = Arrays.<Object>asList("b", 2, "a", 1);
        Collections.sort(mixed, Comparators.function(new StaticFunction<Object,Object>(Spaces.anything, Spaces.anything) {
            public Object getResult(Object object) throws ResultUnavailableException {
                if (object instanceof String)
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                return object;
            }
        }));
        assertEquals(Arrays.<Object>asList(1, 2, "a", "b"), mixed);
    }

    @Test
    public void transfers() {
        // Records which callback ran and in what order.
        final List<String> runs = new ArrayList<String>();
        Runnable ready = new Runnable() {
            public void run() {
                runs.add("ready");
            }
        };
        Runnable failed = new Runnable() {
            public void run() {
                runs.add("failed");
            }
        };
        ObjectTransferSupport a = new ObjectTransferSupport();
        ObjectTransferSupport b = new ObjectTransferSupport();
        ObjectTransferModel both = OmeaModels.compoundTransferModels(a, b);
        a.transferStarted();
        // a is still transferring, so the compound is WAITING and the callback waits.
        OmeaModels.invokeWhenReady(both, ready, failed);
        assertEquals(ObjectTransferState.WAITING, both.getObjectTransferState());
        b.transferStarted();
        a.transferCompleted();
        assertTrue(runs.isEmpty());
        // ready runs once both transfers are complete; the next transfer on a does not run it
        // again.
        b.transferCompleted();
        a.transferStarted();
        a.transferCompleted();
        assertEquals(Arrays.asList("ready"), runs);
        a.transferStarted();
        // A failed part makes the compound FAILED, and a later invokeWhenReady runs the failed
        // callback immediately.
        a.transferFailed();
        assertEquals(ObjectTransferState.FAILED, both.getObjectTransferState());
        OmeaModels.invokeWhenReady(both, ready, failed);
        assertEquals(Arrays.asList("ready", "failed"), runs);
    }

    @Test
    public void allDescendants() {
        // ROOT has children a and b, and a has a1; the remaining methods return fixed values.
        ObjectTreeModel tree = new ObjectTreeModel() {
            List<Object> children(Object parent) {
                return parent == ROOT ? Arrays.<Object>asList("a", "b")
                    : parent.equals("a") ? Arrays.<Object>asList("a1") : Collections.emptyList();
            }
            public int getChildCount(Object parent) {
                return children(parent).size();
            }
            public Object getChild(Object parent, int index) {
                return children(parent).get(index);
            }
            public int getChildIndex(Object parent, Object child) { return 0; }
            public Object getParent(Object object) { return null; }
            public boolean isLeaf(Object object) { return false; }
            public void addObjectTreeListener(ObjectTreeListener l) { }
        };
        // Depth-first preorder starting with the given node itself: ROOT, then a and its child a1,
        // then b.
        assertEquals(Arrays.asList(ObjectTreeModel.ROOT, "a", "a1", "b"), OmeaModels.getAllDescendants(tree, ObjectTreeModel.ROOT));
    }
}
