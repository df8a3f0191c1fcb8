/*
 * Tests the SwingModels adapters that show object lists, trees and content models as Swing
 * ListModel, TableModel and TreeModel, plus their cell renderers. It also supplies fixtures that
 * other tests import statically: a string set, a sorted list, a content model with title and
 * length slots, table columns and a hand-filled Tree. Events turns Swing model events into short
 * strings, so each test can change the source set, tree or content and compare the Swing events
 * that follow.
 */
package torn.omea.gui.swing;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

import org.junit.Test;

import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class SwingModelsTest {
	/** prefix + the string; "loading" is unavailable and "gone" does not exist. */
	public static ObjectFunctionModel<String, String> text(final String prefix) {
		return new StaticFunction<String, String>(Spaces.javaClass(String.class), Spaces.javaClass(String.class)) {
			public String getResult(String s) throws ResultUnavailableException {
				if (s.equals("loading"))
					throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
				if (s.equals("gone"))
					throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
				return prefix + s;
			}
		};
	}

	/** Strings with the slots title and length. */
	public static DefaultContentModel<String> content() {
		// columns() refers to these slot names. title applies text with no prefix, and length
		// calls the length method by name.
		DefaultContentModel<String> content = new DefaultContentModel<String>(Spaces.javaClass(String.class));
		content.add("title", text(""));
		content.add("length", new BeanFunction<String, Integer>(String.class, "length"));
		return content;
	}

	public static SetBasedListModel<String> list(StaticSetModel<String> set) {
		// Sorts by the strings themselves in ascending order.
		return new SetBasedListModel<String>(set, Functions.<String>same(String.class), Comparators.default_ascending);
	}

	public static StaticSetModel<String> set(String... objects) {
		return new StaticSetModel<String>(Spaces.javaClass(String.class), Arrays.asList(objects));
	}

	/**
	 * Maps slot names to column headers; the order of add gives the order of columns, so title is
	 * column 0 and length is column 1.
	 */
	public static ColumnsConfiguration columns() {
		ColumnsConfiguration columns = new ColumnsConfiguration();
		columns.add("title", "Title");
		columns.add("length", "Length");
		return columns;
	}

	/** A hand-filled tree. */
	public static class Tree implements ObjectTreeModel {
		/**
		 * Child lists keyed by parent and created on first access by kids(). parents maps each
		 * child back to its parent, for use by remove and getParent.
		 */
		private final Map<Object, List<Object>> children = new HashMap<Object, List<Object>>();
		private final Map<Object, Object> parents = new HashMap<Object, Object>();
		private final List<ObjectTreeListener> listeners = new ArrayList<ObjectTreeListener>();

		/**
		 * Creates an empty list for any object not seen before, so child counts and isLeaf also
		 * work for objects never added as parents.
		 */
		private List<Object> kids(Object parent) {
			if (!children.containsKey(parent))
				children.put(parent, new ArrayList<Object>());
			return children.get(parent);
		}

		/**
		 * Appends the child and gives listeners its index, which is the last position in the
		 * parent's list.
		 */
		public void add(Object parent, Object child) {
			parents.put(child, parent);
			kids(parent).add(child);
			for (ObjectTreeListener l : listeners)
				l.objectInserted(parent, kids(parent).size() - 1, child);
		}

		/**
		 * Reads the index before removing the child, so listeners get the position the child had.
		 */
		public void remove(Object child) {
			Object parent = parents.remove(child);
			int index = kids(parent).indexOf(child);
			kids(parent).remove(index);
			for (ObjectTreeListener l : listeners)
				l.objectRemoved(parent, index, child);
		}

		public int getChildCount(Object parent) { return kids(parent).size(); }
		public Object getChild(Object parent, int index) { return kids(parent).get(index); }
		public int getChildIndex(Object parent, Object child) { return kids(parent).indexOf(child); }
		public Object getParent(Object object) { return parents.get(object); }
		public boolean isLeaf(Object object) { return kids(object).isEmpty(); }
		public void addObjectTreeListener(ObjectTreeListener l) { listeners.add(l); }
	}

	/**
	 * Builds ROOT with children a and b, and a1 under a. Since a is added before b, a is child 0.
	 */
	public static Tree tree() {
		Tree tree = new Tree();
		tree.add(ObjectTreeModel.ROOT, "a");
		tree.add("a", "a1");
		tree.add(ObjectTreeModel.ROOT, "b");
		return tree;
	}

	/** Logs Swing model events: "+i", "-i", "~first-last", "ins/del/chg/str path [indices]". */
	static class Events implements ListDataListener, TableModelListener, TreeModelListener {
		final List<String> log = new ArrayList<String>();

		public void intervalAdded(ListDataEvent e) { log.add("+" + e.getIndex0()); }
		public void intervalRemoved(ListDataEvent e) { log.add("-" + e.getIndex0()); }
		/**
		 * A contents change logs both ends of its interval, which shows whether it covers one row
		 * or the whole list.
		 */
		public void contentsChanged(ListDataEvent e) { log.add("~" + e.getIndex0() + "-" + e.getIndex1()); }

		public void tableChanged(TableModelEvent e) {
			// Table events other than insert and delete are logged as "~".
			String type = e.getType() == TableModelEvent.INSERT ? "+" : e.getType() == TableModelEvent.DELETE ? "-" : "~";
			log.add(type + e.getFirstRow() + "-" + e.getLastRow());
		}

		/**
		 * Logs the parent path and the child indices. Empty brackets mean the event names no
		 * children.
		 */
		private void tree(String type, TreeModelEvent e) {
			log.add(type + " " + e.getTreePath() + " " + Arrays.toString(e.getChildIndices()));
		}
		public void treeNodesInserted(TreeModelEvent e) { tree("ins", e); }
		public void treeNodesRemoved(TreeModelEvent e) { tree("del", e); }
		public void treeNodesChanged(TreeModelEvent e) { tree("chg", e); }
		public void treeStructureChanged(TreeModelEvent e) { tree("str", e); }
	}

	@Test
	public void listModelFollowsListAndChanges() {
		StaticSetModel<String> set = set("b", "c");
		SetBasedListModel<String> list = list(set);
		DefaultContentModel<String> content = content();
		ListModel swing = SwingModels.createList(list, content);
		Events events = new Events();
		swing.addListDataListener(events);

		// Adding "a" to b, c inserts at 0, and removing "c" from a, b, c removes index 2. A change
		// of "b" at index 1 is a one-row contents change, while a change of "zz", which is not in
		// the list, is not reported.
		set.addObject("a");
		set.removeObject("c");
		content.fireObjectChanged("b");
		content.fireObjectChanged("zz");
		assertEquals(Arrays.asList("+0", "-2", "~1-1"), events.log);
		assertEquals(2, swing.getSize());
		assertEquals("b", swing.getElementAt(1));

		events.log.clear();
		// A re-sort is reported as one contents change from 0 to Integer.MAX_VALUE rather than as
		// per-row events.
		list.sortUsingModels(Functions.<String>same(String.class), Comparators.default_descending);
		assertEquals("~0-" + Integer.MAX_VALUE, events.log.get(0));
		assertEquals("b", swing.getElementAt(0));
	}

	@Test
	public void tableModelShowsSlotsAndFollowsList() {
		StaticSetModel<String> set = set("a", "bb");
		DefaultContentModel<String> content = content();
		TableModel table = SwingModels.createTable(list(set), content, columns());
		Events events = new Events();
		table.addTableModelListener(events);
		// Columns come from columns(). The title column's class is String, and row 1 of a, bb has
		// length 2.
		assertEquals(2, table.getColumnCount());
		assertEquals("Length", table.getColumnName(1));
		assertEquals(String.class, table.getColumnClass(0));
		assertEquals(2, table.getValueAt(1, 1));
		assertFalse(table.isCellEditable(0, 0));

		// The title of "loading" is unavailable and shown as null, while its length slot still
		// gives 7.
		set.addObject("loading");
		assertNull(table.getValueAt(2, 0));
		assertEquals(7, table.getValueAt(2, 1));
		// Removing "a" deletes row 0. The change of "bb", now at row 0, updates one row, and a
		// change of all objects covers rows 0 to 1 of the two-row list.
		set.removeObject("a");
		content.fireObjectChanged("bb");
		content.fireAllObjectsChanged();
		assertEquals(Arrays.asList("+2-2", "-0-0", "~0-0", "~0-1"), events.log);
	}

	@Test
	public void sortableTableSortsByColumnSlot() {
		SetBasedListModel<String> list = list(set("aaa", "b", "cc"));
		SortableTableModel table = (SortableTableModel) SwingModels.createSortableTable(list, content(), columns());
		assertTrue(table.isEnabled());
		// Column 1 (length) in ascending order gives b, cc, aaa. Column 0 (title) in descending
		// order gives cc, b, aaa.
		table.sortTable(1, true);
		assertEquals(Arrays.asList("b", "cc", "aaa"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(2, 0)));
		table.sortTable(0, false);
		assertEquals(Arrays.asList("cc", "b", "aaa"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(2, 0)));
	}

	@Test
	public void treeModelFollowsTreeAndGivesPaths() {
		Tree tree = tree();
		DefaultContentModel<String> content = content();
		TreeModel swing = SwingModels.createTree(tree, content);
		Events events = new Events();
		swing.addTreeModelListener(events);
		// The Swing root is the ObjectTreeModel.ROOT marker, and the other nodes are the objects
		// themselves.
		assertSame(ObjectTreeModel.ROOT, swing.getRoot());
		assertEquals(2, swing.getChildCount(swing.getRoot()));
		assertEquals("a1", swing.getChild("a", 0));
		assertEquals(1, swing.getIndexOfChild(swing.getRoot(), "b"));
		assertTrue(swing.isLeaf("a1"));
		// A path runs from ROOT down to the object. An object that is not in the tree has no path.
		assertEquals("[ROOT, a, a1]", SwingModels.getTreePath(tree, "a1").toString());
		assertNull(SwingModels.getTreePath(tree, "zz"));

		// Appending a2 under a is reported at index 1. Removing a1 is reported as a structure
		// change of a rather than as a removal. A change of b reports index 1 under the root, and
		// a change of the absent zz is not reported.
		tree.add("a", "a2");
		tree.remove("a1");
		content.fireObjectChanged("b");
		content.fireObjectChanged("zz");
		assertEquals(Arrays.asList("ins [ROOT, a] [1]", "str [ROOT, a] []", "chg [ROOT] [1]"), events.log);
	}

	/**
	 * Renders the value through the renderer's own interface with a fresh control, then gathers
	 * label texts and icons into a sorted set, so the result does not depend on layout order.
	 */
	private static String render(Object renderer, Object value) {
		Component c;
		if (renderer instanceof ListCellRenderer)
			c = ((ListCellRenderer) renderer).getListCellRendererComponent(new JList(), value, 0, false, false);
		else if (renderer instanceof TableCellRenderer)
			c = ((TableCellRenderer) renderer).getTableCellRendererComponent(new JTable(), value, false, false, 0, 0);
		else
			c = ((TreeCellRenderer) renderer).getTreeCellRendererComponent(new JTree(), value, false, false, true, 0, false);
		TreeSet<String> shown = new TreeSet<String>();
		labels(c, shown);
		return shown.toString();
	}

	/**
	 * Walks the component tree, adding each non-empty label text and adding "icon" for each label
	 * that has an icon. Repeated entries collapse, since the result is a set.
	 */
	private static void labels(Component c, TreeSet<String> shown) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().length() > 0)
			shown.add(((JLabel) c).getText());
		if (c instanceof JLabel && ((JLabel) c).getIcon() != null)
			shown.add("icon");
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				labels(child, shown);
	}

	@Test
	public void renderersShowTitleInfoIconAndUnavailable() {
		// A 1x1 image is enough to give a non-null icon.
		ImageIcon icon = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		DefaultContentModel<String> strings = new DefaultContentModel<String>(Spaces.javaClass(String.class));
		strings.add("title", text(""));
		strings.add("info", text("i:"));
		strings.add("icon", Functions.fixed(icon));
		DefaultContentModel<Integer> numbers = new DefaultContentModel<Integer>(Spaces.javaClass(Integer.class));
		numbers.add("title", new BeanFunction<Integer, String>(Integer.class, "toString"));
		DefaultPresentation<String> presentation = new DefaultPresentation<String>(Spaces.javaClass(String.class));
		presentation.setTitle(text(""));
		presentation.setInfo(text("i:"));
		presentation.setIcon(Functions.fixed(icon));

		List<Object> renderers = new ArrayList<Object>(Arrays.asList(
				SwingModels.createListRenderer(strings, numbers), SwingModels.createTableRenderer(strings, numbers),
				SwingModels.createTreeRenderer(strings, numbers)));
		// Integers are rendered through the numbers content model, which has only a title slot.
		for (Object renderer : renderers)
			assertEquals("[7]", render(renderer, 7));
		renderers.addAll(Arrays.asList(SwingModels.createListRenderer(presentation),
				SwingModels.createTableRenderer(presentation), SwingModels.createTreeRenderer(presentation)));
		for (Object renderer : renderers) {
			// A normal string shows its title, its info in parentheses and the icon. An
			// unavailable result shows a placeholder and a loading text, and a missing one shows a
			// not-exist text; the icon is shown in both cases.
			assertEquals("[(i:x), icon, x]", render(renderer, "x"));
			assertEquals("[..., Loading ..., icon]", render(renderer, "loading"));
			assertEquals("[Not exist!, icon]", render(renderer, "gone"));
		}
	}
}
