/*
 * Adapts the object selection to Swing's index-based ListSelectionModel for a JList or JTable. The
 * inner SelectionModel turns Swing's index requests into objects through the list mapper and
 * passes them to the selector's set, add and remove methods. The fire* overrides widen a pending
 * index range and send one ListSelectionEvent for it. While a Swing request runs, ignoreEvents
 * holds back those events so that a single event is sent at the end. Subclasses set
 * ignoreSwingRequests to block Swing's selection requests while data-model events are being passed
 * on.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public abstract class FlatSelector extends AdvancedSelector {
  /**
   * Maps between list indices and objects in both directions.
   */
  private final ObjectListModel mapper;

  public ObjectListModel getMapper() {
    return mapper;
  }

  private class SelectionModel implements ListSelectionModel {
    private final LinkedList<ListSelectionListener> listeners = new LinkedList();

    public void addListSelectionListener(ListSelectionListener l) {
      listeners.add(l);
    }

    public void removeListSelectionListener(ListSelectionListener l) {
      // Removing a listener that was never added throws.
      if (listeners.remove(l) == false)
        throw new RuntimeException("Listener has not been registered");
    }


    /**
     * Pending changed index range; -1 in both means nothing is pending.
     */
    private int min = -1;
    private int max = -1;

    private void fireSelectionUpdate() {
      // Nothing is sent when no index has been recorded.
      if (max < 0 || min > max) {
        return;
      }
      ListSelectionEvent event = new ListSelectionEvent(this, Math.max(min, 0), max, valueIsAdjusting);
      // The range is reset before listeners run, so changes made while they run start a new range.
      max = -1;
      min = -1;
      for (ListSelectionListener listener : listeners) {
        listener.valueChanged(event);
      }
    }

    /**
     * Grows the range to include index, ignoring -1, which the mapper returns for objects not in
     * the list. Example: extend(5) then extend(2) gives min 2 and max 5.
     */
    private void extendSelectionUpdate(int index) {
      if (index == -1)
        return;
      this.min = min == -1 ? index : Math.min(min, index);
      this.max = Math.max(max, index);
    }

    /**
     * Records the indices of the current selection, so that deselecting them is covered by the
     * event that follows.
     */
    private void checkCurrentSelection() {
      Iterator i = getSelectedItems().iterator();
      while (i.hasNext()) {
        extendSelectionUpdate(mapper.getIndex(i.next()));
      }
    }

    public void clearSelection() {
      if (ignoreSwingRequests)
        return;
      checkCurrentSelection();
      // The fire* overrides only widen the range while this is set, and fireSelectionUpdate then
      // sends one event.
      ignoreEvents = true;
      setSelectedItems(Collections.EMPTY_SET);
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    private int anchor = -1;

    public int getAnchorSelectionIndex() {
      return anchor;
    }

    public int getLeadSelectionIndex() {
      Object selected = getSelectedItem();
      // The lead index is the row of the focused object.
      return selected == null ? -1 : mapper.getIndex(selected);
    }

    public int getMaxSelectionIndex() {
      int max = -1;
      Iterator i = getSelectedItems().iterator();
      while (i.hasNext()) {
        max = Math.max(max, mapper.getIndex(i.next()));
      }
      return max;
    }

    public int getMinSelectionIndex() {
      // Integer.MAX_VALUE serves as a sentinel so that an empty selection reports -1.
      int min = Integer.MAX_VALUE;
      Iterator i = getSelectedItems().iterator();
      while (i.hasNext()) {
        min = Math.min(min, mapper.getIndex(i.next()));
      }
      return min == Integer.MAX_VALUE ? -1 : min;
    }

    public int getSelectionMode() {
      // The mode is derived from the selector's multiple-selection flag.
      return isMultipleSelectionEnabled() ? MULTIPLE_INTERVAL_SELECTION : SINGLE_SELECTION;
    }

    boolean valueIsAdjusting = false;

    public boolean getValueIsAdjusting() {
      return valueIsAdjusting;
    }

    /**
     * Marks the inserted rows and moves the anchor down by length when it lies after the insertion
     * point, or at it when before is true. Example: anchor 4, insert at 2 with length 3: the
     * anchor becomes 7 and rows 2 to 7 are reported.
     */
    public void insertIndexInterval(int index, int length, boolean before) {
      extendSelectionUpdate(index);
      extendSelectionUpdate(index + length - 1);
      if (anchor > index || anchor == index && before) {
        extendSelectionUpdate(anchor);
        anchor += length;
        extendSelectionUpdate(anchor);
      }
      fireSelectionUpdate();
    }

    public boolean isSelectedIndex(int index) {
      return isSelected(mapper.getObject(index));
    }

    public boolean isSelectionEmpty() {
      return getSelectedItemCount() == 0;
    }

    /**
     * An anchor before the removed rows stays put, an anchor after them moves up by their count,
     * and an anchor inside them is cleared. Example: removing rows 2 to 4 with anchor 6 gives
     * anchor 3 and reports rows 3 to 6.
     */
    public void removeIndexInterval(int index0, int index1) {
      int min = Math.min(index0, index1);
      int max = Math.max(index0, index1);
      if (anchor < min)
        return;
      else if (anchor > max) {
        extendSelectionUpdate(anchor);
        anchor -= (max - min + 1);
        extendSelectionUpdate(anchor);
        fireSelectionUpdate();
      } else {
        anchor = -1;
      }
    }

    /**
     * Sets the anchor to index0 and marks the range, then returns the objects in ascending row
     * order whatever the argument order.
     */
    private ArrayList getObjectsFromInterval(int index0, int index1) {
      anchor = index0;
      int min = Math.min(index0, index1);
      int max = Math.max(index0, index1);
      extendSelectionUpdate(min);
      extendSelectionUpdate(max);
      ArrayList list = new ArrayList(max - min + 1);
      for (int i = min; i <= max; i++) {
        list.add(mapper.getObject(i));
      }
      return list;
    }

    public void removeSelectionInterval(int index0, int index1) {
      if (ignoreSwingRequests)
        return;
      ignoreEvents = true;
      removeSelectedItems(getObjectsFromInterval(index0, index1));
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public void setSelectionInterval(int index0, int index1) {
      if (ignoreSwingRequests)
        return;
      checkCurrentSelection();
      ignoreEvents = true;
      setSelectedItems(getObjectsFromInterval(index0, index1));
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public void addSelectionInterval(int index0, int index1) {
      if (ignoreSwingRequests)
        return;
      ignoreEvents = true;
      addSelectedItems(getObjectsFromInterval(index0, index1));
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public void setAnchorSelectionIndex(int index) {
      if (anchor != -1)
        extendSelectionUpdate(anchor);
      anchor = index;
      if (anchor != -1)
        extendSelectionUpdate(anchor);
      fireSelectionUpdate();
    }

    public void setLeadSelectionIndex(int index) {
    }

    public void setSelectionMode(int selectionMode) {
    }

    public void setValueIsAdjusting(boolean valueIsAdjusting) {
      this.valueIsAdjusting = valueIsAdjusting;
    }


  }

  /**
   * Each override records the affected rows, sends the Swing event unless a Swing request is
   * running, and then notifies the selector's own listeners.
   */
  protected void fireSelectedObjectChanged(Object oldItem, Object newItem) {
    if (oldItem != null)
      selectionModel.extendSelectionUpdate(mapper.getIndex(oldItem));
    if (newItem != null)
      selectionModel.extendSelectionUpdate(mapper.getIndex(newItem));
    if (!ignoreEvents)
      selectionModel.fireSelectionUpdate();
    super.fireSelectedObjectChanged(oldItem, newItem);
  }

  protected void fireSelectionChanged() {
    if (!ignoreEvents) {
      // It is not known which rows changed, so the whole range from 0 to Integer.MAX_VALUE is
      // reported.
      selectionModel.extendSelectionUpdate(0);
      selectionModel.extendSelectionUpdate(Integer.MAX_VALUE);
      selectionModel.fireSelectionUpdate();
    }
    super.fireSelectionChanged();
  }

  protected void fireSomeSelectionAdded(Collection objects) {
    for (Object object : objects) {
      selectionModel.extendSelectionUpdate(mapper.getIndex(object));
    }
    if (!ignoreEvents)
      selectionModel.fireSelectionUpdate();
    super.fireSomeSelectionAdded(objects);
  }

  protected void fireSomeSelectionRemoved(Collection objects) {
    for (Object object : objects) {
      selectionModel.extendSelectionUpdate(mapper.getIndex(object));
    }
    if (!ignoreEvents)
      selectionModel.fireSelectionUpdate();
    super.fireSomeSelectionRemoved(objects);
  }





  /**
   * While true, Swing calls that would clear or change the selection are ignored.
   */
  protected boolean ignoreSwingRequests = false;
  private boolean ignoreEvents = false;
  private SelectionModel selectionModel;

  /**
   * For a JList with no set model, every element of the list counts as selectable.
   */
  protected FlatSelector(JList control, JComponent pane, ObjectListModel translator, ObjectSetModel selectable) {
    super(control, pane, selectable != null ? selectable
            : new AllElementsSelectable(translator));
    this.mapper = translator;
    control.setSelectionModel(this.selectionModel = new SelectionModel());
  }

  protected FlatSelector(JTable control, JComponent pane, ObjectListModel translator, ObjectSetModel selectable) {
    // For a JTable the set model is passed on as given.
    super(control, pane, selectable);
    this.mapper = translator;
    control.setSelectionModel(this.selectionModel = new SelectionModel());
  }


  /**
   * Treats an object as a member exactly when the list holds it, and passes list events on as set
   * events, so the selector follows the list's contents.
   */
  private static class AllElementsSelectable extends AbstractObjectSetModel implements ObjectListListener {
    private final ObjectListModel list;

    public AllElementsSelectable(ObjectListModel list) {
      super(Spaces.anything);
      this.list = list;
      list.addObjectListListener(this);
    }

    public boolean contains(Object object) {
      return list.getIndex(object) != -1;
    }

    public void resetAll() {
    }

    public void startLazyLoading() {
    }

    protected Set createObjects() {
      throw new RuntimeException("Shoult not be internally invoked");
    }

    public void contentChanged(ObjectListModel source) {
      fireContentChanged();
    }

    public void objectInserted(ObjectListModel source, int index, Object object) {
      fireObjectInserted(object);
    }

    public void objectRemoved(ObjectListModel source, int index, Object object) {
      fireObjectRemoved(object);
    }
  }
}
