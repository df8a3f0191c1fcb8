/*
 * Tests selectors that tie a Swing JList, JTable or JTree to an object list or tree model, keeping
 * the control's selected rows and the selected objects in step both ways. Log records selection
 * events in order. The tests check these events after changes made through the control, through
 * the selector and through the underlying set or tree. They also cover objects that leave and
 * re-enter a selectable set, sorting through a SortableTableModel, popup and double-click
 * handling, and a SwitchableSelector that forwards to a wrapped selector.
 */
package torn.omea.gui.selectors;

import static org.junit.Assert.*;
import static torn.omea.gui.swing.SwingModelsTest.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.Test;

import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.swing.SortableTableModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.VetoException;

public class SelectorsTest {
  /** Logs selector events as "added [x]", "removed [x]", "changed" and "old>new". */
  static class Log implements SelectionListener, SelectedObjectListener {
    final List<String> log = new ArrayList<String>();

    Log(Selector selector) {
      selector.addSelectionListener(this);
      selector.addObjectSelectionListener(this);
    }

    public void selectionChanged() { log.add("changed"); }
    public void someSelectionAdded(Collection objects) { log.add("added " + objects); }
    public void someSelectionRemoved(Collection objects) { log.add("removed " + objects); }
    public void selectedObjectChanged(Object oldSelected, Object newSelected) { log.add(oldSelected + ">" + newSelected); }
  }

  /**
   * Builds a sorted list over the set and a JList on top of it. When selectableSet is true, the
   * set itself is passed as the selector's fourth argument.
   */
  static ListSelector listSelector(StaticSetModel<String> set, boolean selectableSet) {
    SetBasedListModel<String> list = list(set);
    JList control = new JList(SwingModels.createList(list, content()));
    return new ListSelector(control, control, list, selectableSet ? set : null);
  }

  @Test
  public void listSelectorSingleAndMultipleSelection() throws VetoException {
    ListSelector selector = listSelector(set("a", "b", "c"), false);
    JList control = (JList) selector.getControl();
    Log log = new Log(selector);
    // A selection made on the JList reaches the listeners as an addition plus a selected-object
    // change from null. Replacing it through the selector removes the old object first.
    control.setSelectedIndex(1);
    selector.setSelectedItem("c");
    assertEquals(Arrays.asList("added [b]", "null>b", "removed [b]", "added [c]", "b>c"), log.log);
    // In the sorted list a, b, c, the object "c" is at index 2.
    assertEquals(2, control.getSelectedIndex());

    selector.setMultipleSelectionEnabled(true);
    control.setSelectionInterval(0, 1);
    // Selecting rows 0 and 1 in the control selects two objects.
    assertEquals(2, selector.getSelectedItemCount());
    selector.setSelectedItems(Arrays.asList("a", "c"));
    assertArrayEquals(new int[] {0, 2}, control.getSelectedIndices());

    // Turning multiple selection off keeps one selected object. A later call with several objects
    // keeps only the first of them.
    selector.setMultipleSelectionEnabled(false);
    assertEquals(1, selector.getSelectedItemCount());
    selector.setSelectedItems(Arrays.asList("b", "c"));
    assertEquals(Arrays.asList("b"), new ArrayList(selector.getSelectedItems()));
    assertArrayEquals(new int[] {1}, control.getSelectedIndices());
  }

  @Test
  public void objectsLeavingTheSelectableSetReturnToSelection() {
    StaticSetModel<String> set = set("a", "b");
    ListSelector selector = listSelector(set, true);
    selector.setSelectedItem("b");
    // The log is attached after the first selection, so only the later changes are recorded.
    Log log = new Log(selector);
    // Removing the selected object from the set clears the selection, and adding it back restores
    // it at row 1.
    set.removeObject("b");
    assertNull(selector.getSelectedItem());
    set.addObject("b");
    assertEquals(Arrays.asList("removed [b]", "b>null", "added [b]", "null>b"), log.log);
    assertTrue(((JList) selector.getControl()).isSelectedIndex(1));

    // An object not yet in the set selects nothing, but once the set gains that object the
    // selector selects it.
    selector.setSelectedItem("d");
    assertEquals(0, selector.getSelectedItemCount());
    set.addObject("d");
    assertEquals("d", selector.getSelectedItem());
  }

  @Test
  public void tableSelectorSortsThroughSortableModel() {
    SetBasedListModel<String> list = list(set("aaa", "b", "cc"));
    // The selector is given the unsorted list, while the JTable shows it through a
    // SortableTableModel.
    JTable control = new JTable(SwingModels.createSortableTable(list, content(), columns()));
    TableSelector selector = new TableSelector(control, control, list, null);
    control.setRowSelectionInterval(1, 1);
    assertEquals("b", selector.getSelectedItem());

    SortableTableModel sortable = (SortableTableModel) control.getModel();
    assertTrue(sortable.isEnabled());
    // Sorting column 1 (length) in descending order gives aaa, cc, b. The selected "b" moves to
    // row 2, and "cc" is then selected at row 1 of the sorted view.
    sortable.sortTable(1, false);
    assertEquals("aaa", control.getValueAt(0, 0));
    assertEquals(2, control.getSelectedRow());
    selector.setSelectedItem("cc");
    assertEquals(1, control.getSelectedRow());

    // createTable also yields a SortableTableModel, but one that reports sorting as disabled.
    JTable plain = new JTable(SwingModels.createTable(list, content(), columns()));
    new TableSelector(plain, plain, list, null);
    assertFalse(((SortableTableModel) plain.getModel()).isEnabled());
  }

  @Test
  public void treeSelectorFollowsSwingAndTree() {
    Tree tree = tree();
    JTree control = new JTree(SwingModels.createTree(tree, content()));
    TreeSelector selector = new TreeSelector(control, control, tree, null);
    Log log = new Log(selector);
    // Selecting the path to "a1" in the JTree selects "a1". setSelectedItem moves the JTree
    // selection to the path of "b".
    control.setSelectionPath(SwingModels.getTreePath(tree, "a1"));
    assertEquals("a1", selector.getSelectedItem());
    selector.setSelectedItem("b");
    assertEquals(SwingModels.getTreePath(tree, "b"), control.getSelectionPath());
    assertEquals(Arrays.asList("added [a1]", "null>a1", "removed [a1]", "added [b]", "a1>b"), log.log);

    // Removing the selected node clears the selection, and adding "b" back under the root selects
    // it again.
    tree.remove("b");
    assertNull(selector.getSelectedItem());
    tree.add(ObjectTreeModel.ROOT, "b");
    assertEquals("b", selector.getSelectedItem());
  }

  /**
   * Sends either a popup-trigger press or a release with the given click count to the centre of
   * the row's cell, taking the cell bounds in the way each control type provides them.
   */
  private static void click(JComponent control, int row, boolean popup, int clicks) {
    Rectangle r = control instanceof JList ? ((JList) control).getCellBounds(row, row)
        : control instanceof JTable ? ((JTable) control).getCellRect(row, 0, true) : ((JTree) control).getRowBounds(row);
    control.dispatchEvent(new MouseEvent(control, popup ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED,
        0, 0, (int) r.getCenterX(), (int) r.getCenterY(), clicks, popup));
  }

  @Test
  public void popupHandlerGetsMenuRequestAndDoubleClick() {
    SetBasedListModel<String> list = list(set("a", "b"));
    JTable table = new JTable(SwingModels.createTable(list, content(), columns()));
    Tree model = tree();
    JTree tree = new JTree(SwingModels.createTree(model, content()));
    // With the root hidden, tree row 0 is "a" and row 1 is "b", matching the rows of the list and
    // the table.
    tree.setRootVisible(false);
    AdvancedSelector[] selectors = {listSelector(set("a", "b"), false),
        new TableSelector(table, table, list, null), new TreeSelector(tree, tree, model, null)};
    for (AdvancedSelector selector : selectors) {
      final List<Object> log = new ArrayList<Object>();
      selector.setPopupHandler(new SelectorPopupHandler() {
        public JPopupMenu createMenuForObject(Object object) {
          log.add("menu " + object);
          return null;
        }

        public void performDoubleClick(Object object) {
          log.add("double " + object);
        }
      });
      // Gives the control a size before its row bounds are read for the synthetic clicks.
      selector.getControl().setSize(200, 200);
      // A popup press on row 0 selects "a" and asks the handler for a menu. A double-click release
      // on row 1 selects "b" and reports a double click.
      click(selector.getControl(), 0, true, 1);
      assertEquals("a", selector.getSelectedItem());
      click(selector.getControl(), 1, false, 2);
      assertEquals("b", selector.getSelectedItem());
      assertEquals(Arrays.asList("menu a", "double b"), log);
    }
  }

  @Test
  public void switchableSelectorSwitchesAndForwards() throws VetoException {
    SwitchableSelector switchable = new SwitchableSelector();
    // With no wrapped selector, setting a selection is vetoed.
    try {
      switchable.setSelectedItem("a");
      fail();
    } catch (VetoException expected) {
    }
    // The log is attached before wrapping, so wrapping a selector that already holds "a" is
    // reported as a change plus a selected-object change from null.
    Log log = new Log(switchable);
    ListSelector inner = listSelector(set("a", "b", "c"), false);
    inner.setSelectedItem("a");
    switchable.setWrappedSelector(inner);
    assertSame(inner.getControl(), switchable.getControl());
    // The switchable selector's pane holds the wrapped selector's pane as its first child.
    assertSame(inner.getPane(), switchable.getPane().getComponent(0));
    switchable.setSelectedItem("b");
    assertEquals("b", inner.getSelectedItem());
    // Unwrapping reports a change and the loss of "b". Selections made later in the former inner
    // selector are no longer forwarded.
    switchable.setWrappedSelector(null);
    inner.setSelectedItem("c");
    assertEquals(Arrays.asList("changed", "null>a", "removed [a]", "added [b]", "a>b", "changed", "b>null"), log.log);
    assertEquals(0, switchable.getSelectedItemCount());
  }
}
