/*
 * Tests list models built over set models: a list kept sorted from a set, and a compound list that
 * joins several lists end to end. Each test changes the underlying StaticSetModel, then checks the
 * list's content through content() and the insert, remove and change events that Events records.
 * The expected event strings therefore carry the index that each list reports for every change.
 */
package torn.omea.gui.models.lists;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import torn.omea.gui.Comparators;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.StaticSetModel;

public class ListsTest {

    /** Records the events of a list as "+index:object", "-index:object" and "changed". */
    static class Events implements ObjectListListener<Object> {
        /**
         * Events are kept in arrival order, and tests compare the whole list, so both the order
         * and the number of notifications matter.
         */
        final List<String> events = new ArrayList<String>();

        public void contentChanged(ObjectListModel src) {
            events.add("changed");
        }

        public void objectInserted(ObjectListModel src, int index, Object obj) {
            events.add("+" + index + ":" + obj);
        }

        public void objectRemoved(ObjectListModel src, int index, Object obj) {
            events.add("-" + index + ":" + obj);
        }
    }

    /**
     * Copies a list model into a java.util.List by index, from 0 to getObjectCount() - 1, so that
     * assertEquals can compare it with Arrays.asList.
     */
    static List<Object> content(ObjectListModel list) {
        List<Object> content = new ArrayList<Object>();
        for (int i = 0; i < list.getObjectCount(); i++)
            content.add(list.getObject(i));
        return content;
    }

    @Test
    public void setBasedListSortsAndReportsIndexes() {
        StaticSetModel<String> set = new StaticSetModel<String>(Spaces.javaClass(String.class), Arrays.asList("b", "c", "a"));
        ObjectFunctionModel<String,String> same = Functions.same(String.class);
        // The identity function makes each string its own sort key, so the list is ordered by the
        // strings themselves in ascending order.
        ObjectListModel<String> list = Lists.set(set, same, Comparators.default_ascending);
        assertEquals(Arrays.asList("a", "b", "c"), content(list));
        Events events = new Events();
        // The listener is attached after the list is built, so the list's initial filling is not
        // recorded.
        list.addObjectListListener(events);

        // Adding "bb" to a, b, c puts it between b and c, at index 2. Removing "a" then reports
        // index 0, which is its position before it left.
        set.addObject("bb");
        set.removeObject("a");
        assertEquals(Arrays.asList("+2:bb", "-0:a"), events.events);
        // The list is now b, bb, c, so c is at index 2. An absent object gives -1, and an index
        // past the end gives null rather than an exception.
        assertEquals(2, list.getIndex("c"));
        assertEquals(-1, list.getIndex("a"));
        assertNull(list.getObject(3));

        ((SetBasedListModel<String>) list).sortUsingModels(
            new BeanFunction<String,Integer>(String.class, "length"), Comparators.default_descending);
        // Sorting again by descending length puts the two-letter "bb" first. The whole re-sort is
        // reported as one change event, the third entry after the two earlier ones.
        assertEquals("bb", list.getObject(0));
        assertEquals("changed", events.events.get(2));
    }

    @Test
    public void compoundShiftsIndexes() {
        StaticSetModel<String> set = new StaticSetModel<String>(Spaces.javaClass(String.class), Arrays.asList("b"));
        ObjectFunctionModel<String,String> same = Functions.same(String.class);
        ObjectListModel<String> sorted = Lists.set(set, same, Comparators.default_ascending);
        // The sorted list sits between two one-element lists, so each of its indexes is shifted by
        // the size of the list before it, which is one here.
        ObjectListModel<Object> compound = Lists.<Object>compound(Lists.singleton("x"), sorted, Lists.singleton("y"));
        assertEquals(Arrays.asList("x", "b", "y"), content(compound));
        assertEquals(2, compound.getIndex("y"));
        assertEquals(-1, compound.getIndex("z"));
        // Indexes outside 0 to 2, negative ones included, give null.
        assertNull(compound.getObject(-1));
        assertNull(compound.getObject(3));

        Events events = new Events();
        compound.addObjectListListener(events);
        // Adding "a" makes the inner list a, b, so the compound reports index 1 (inner index 0
        // plus 1). Removing "b" from inner index 1 reports 2. Emptying the set is reported as a
        // single change.
        set.addObject("a");
        set.removeObject("b");
        set.setEmptyContent();
        assertEquals(Arrays.asList("+1:a", "-2:b", "changed"), events.events);
        assertEquals(Arrays.asList("x", "y"), content(compound));
    }
}
