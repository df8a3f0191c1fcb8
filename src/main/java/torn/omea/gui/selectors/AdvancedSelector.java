/*
 * Keeps an object selection for a Swing selector, split between objects that are currently
 * selectable and a hidden "back" set of objects that were chosen but are absent from the
 * selectable set model. Changes in the set model move objects between these two sets. After each
 * change, checkSelected reconciles the single focused item with the selection, using events that
 * listeners can veto. User-driven calls first empty the hidden state, so a new choice is never
 * overridden by earlier hidden objects. Subclasses supply the data model and receive every change
 * through the fire* methods.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.util.VetoException;

public abstract class AdvancedSelector extends AbstractSelector implements ObjectSetListener {
  // Selection:
  private HashSet selection = new HashSet();
  /**
   * Objects chosen while absent from the selectable model; they return to the selection when the
   * model regains them.
   */
  private HashSet backSelection = new HashSet();
  /**
   * A live read-only view of selection, so holders of it see later changes too.
   */
  private Collection unmodifiableSelection = Collections.unmodifiableSet(selection);
  private Object selected = null;
  /**
   * Remembers the focused item that was dropped by a model change, so it can be refocused once it
   * is selected again.
   */
  private Object backSelected = null;

  /**
   * Called at the start of every user action, so objects hidden earlier cannot come back and
   * override the user's new choice.
   */
  private void clearBackstage() {
    backSelection.clear();
    backSelected = null;
  }


  protected final JComponent control;
  protected final JComponent pane;
  private final ObjectSetModel selectable;

  protected AdvancedSelector(JComponent control, JComponent pane, ObjectSetModel selectable) {
    this.control = control;
    this.pane = pane;
    this.selectable = selectable;
    // The selector registers as a set listener only when a model is given.
    if (selectable != null)
      selectable.addObjectSetListener(this);
    // Runs during superclass construction, so fields assigned in a subclass constructor are still
    // unset when it runs.
    initializeDataModel();
  }

  protected abstract void initializeDataModel();

  /**
   * Works in two passes: selected objects the model no longer contains are collected and removed,
   * then hidden objects the model contains again are restored into the selection.
   */
  public void contentChanged() {
    boolean selectionChanged = false;
    LinkedList selectedToBack = null;

    {
      Iterator i = selection.iterator();
      while (i.hasNext()) {
        Object object = i.next();
        if (selectable.contains(object))
          continue;
        i.remove();
        if (selectedToBack == null)
          selectedToBack = new LinkedList();
        selectedToBack.add(object);
        selectionChanged = true;
      }
    }

    {
      Iterator i = backSelection.iterator();
      while (i.hasNext()) {
        Object object = i.next();
        if (!selectable.contains(object))
          continue;
        i.remove();
        // In single-selection mode each restored object replaces the whole selection, so the last
        // one restored wins.
        if (!multipleSelectionEnabled)
          selection.clear();
        selection.add(object);
        selectionChanged = true;
      }
    }

    // Newly hidden objects are added only after the second pass, so that pass looks only at
    // objects that were hidden before.
    if (selectedToBack != null)
      backSelection.addAll(selectedToBack);

    if (selectionChanged)
      fireSelectionChanged();
    // A false argument marks this as a model change, so a lost focused item is parked rather than
    // replaced.
    checkSelected(false);
  }


  protected Object defaultObject() {
    // Which element is returned depends on HashSet iteration order.
    return selection.isEmpty() ? null : selection.iterator().next();
  }

  /**
   * If the focused item left the selection, a user action moves focus to a default item and a
   * model change parks it in backSelected. With nothing focused, a parked item that is selected
   * again is refocused; otherwise a default is chosen only when nothing is parked. A veto leaves
   * all fields unchanged.
   */
  private void checkSelected(boolean userAction) {
    if (selected != null) {
      if (!selection.contains(selected)) {
        if (userAction) {
          Object defaultObject = defaultObject();
          try {
            fireSelectedObjectWillChange(selected, defaultObject);
            backSelected = null;
            Object old = selected;
            selected = defaultObject;
            fireSelectedObjectChanged(old, selected);
          } catch (VetoException e) {
          }
        } else {
          try {
            fireSelectedObjectWillChange(selected, null);
            backSelected = selected;
            selected = null;
            fireSelectedObjectChanged(backSelected, null);
          } catch (VetoException e) {
          }
        }
      }
    } else {
      if (backSelected != null && selection.contains(backSelected)) {
        try {
          fireSelectedObjectWillChange(selected, backSelected);
          Object old = selected;
          selected = backSelected;
          backSelected = null;
          fireSelectedObjectChanged(old, selected);
        } catch (VetoException e) {
        }
      } else {
        if (backSelected == null && !selection.isEmpty()) {
          Object defaultObject = defaultObject();
          try {
            fireSelectedObjectWillChange(null, defaultObject);
            selected = defaultObject;
            fireSelectedObjectChanged(null, selected);
          } catch (VetoException e) {
          }
        }
      }
    }
  }


  public void objectInserted(Object object) {
    // Only objects waiting in the hidden set are restored.
    if (!backSelection.contains(object))
      return;
    backSelection.remove(object);
    // In single mode with an item already selected, the returning object stays out of both sets.
    if (multipleSelectionEnabled == false && selection.isEmpty() == false)
      return;
    selection.add(object);
    fireSomeSelectionAdded(Collections.singleton(object));
    checkSelected(false);
  }

  public void objectRemoved(Object object) {
    // A selected object that leaves the model is hidden rather than dropped, so it can return with
    // objectInserted.
    if (selection.contains(object)) {
      selection.remove(object);
      backSelection.add(object);
      fireSomeSelectionRemoved(Collections.singleton(object));
    }
    checkSelected(false);
  }


  private void clearIfSingleSelection() {
    if (!multipleSelectionEnabled && !selection.isEmpty()) {
      // In single mode the set holds at most one element, so its first element is all that was
      // removed.
      Collection old = Collections.singleton(selection.iterator().next());
      selection.clear();
      fireSomeSelectionRemoved(old);
    }
  }

  public Object getSelectedItem() {
    return selected;
  }

  public void setSelectedItem(Object object) {
    // A null argument clears the selection.
    setSelectedItems(object != null ? Collections.singleton(object) : Collections.EMPTY_SET);
  }

  protected void addSelectedItem(Object on) {
    clearBackstage();
    clearIfSingleSelection();
    selection.add(on);
    fireSomeSelectionAdded(Collections.singleton(on));
    checkSelected(true);
  }

  protected void removeSelectedItem(Object off) {
    clearBackstage();
    selection.remove(off);
    fireSomeSelectionRemoved(Collections.singleton(off));
    checkSelected(true);
  }

  protected void addSelectedItems(Collection objects) {
    clearBackstage();
    clearIfSingleSelection();
    if (multipleSelectionEnabled) {
      selection.addAll(objects);
      fireSomeSelectionAdded(objects);
    } else {
      // Only the first element of the collection is selected in single mode.
      Object one = objects.iterator().next();
      selection.add(one);
      fireSomeSelectionAdded(Collections.singleton(one));
    }
    checkSelected(true);
  }

  protected void removeSelectedItems(Collection objects) {
    clearBackstage();
    selection.removeAll(objects);
    fireSomeSelectionRemoved(objects);
    checkSelected(true);
  }



  public int getSelectedItemCount() {
    return selection.size();
  }

  public boolean isSelected(Object object) {
    return selection.contains(object);
  }

  public Collection getSelectedItems() {
    return unmodifiableSelection;
  }

  public void setSelectedItems(Collection objects) {
    clearBackstage();
    // The old contents are copied before clearing, so listeners receive exactly the removed
    // objects.
    ArrayList old = selection.isEmpty() ? null : new ArrayList(selection);
    selection.clear();
    if (old != null) {
      fireSomeSelectionRemoved(old);
    }
    // Example in single mode with [a, b] where a is not selectable: a is hidden, b is selected and
    // announced, and the loop stops.
    for (Iterator i = objects.iterator(); i.hasNext();) {
      Object object = i.next();
      // With no set model every object counts as selectable.
      if (selectable != null && !selectable.contains(object)) {
        backSelection.add(object);
        continue;
      }
      selection.add(object);
      if (multipleSelectionEnabled == false) {
        fireSomeSelectionAdded(Collections.singleton(object));
        break;
      }
    }
    if (multipleSelectionEnabled) {
      // The live view is passed, so listeners get the whole new selection in one event.
      fireSomeSelectionAdded(unmodifiableSelection);
    }
    checkSelected(true);
  }


  public JComponent getControl() {
    return control;
  }

  public JComponent getPane() {
    return pane;
  }

  private boolean autoSelectionEnabled = false;

  public boolean isAutoSelectionEnabled() {
    return autoSelectionEnabled;
  }

  public void setAutoSelectionEnabled(boolean autoSelectionEnabled) {
    this.autoSelectionEnabled = autoSelectionEnabled;
  }


  private boolean multipleSelectionEnabled = false;

  public void setMultipleSelectionEnabled(boolean enable) {
    multipleSelectionEnabled = enable;
    // Turning off multiple selection reduces the selection to the focused item, or empties it if
    // nothing is focused.
    if (multipleSelectionEnabled == false)
      setSelectedItem(selected);
  }

  public boolean isMultipleSelectionEnabled() {
    return multipleSelectionEnabled;
  }






  /**
   * The menu is shown in a later event-queue task, after the window is raised and the control has
   * focus; the coordinates are those of the mouse event.
   */
  protected void showMenuLater(final JPopupMenu menu, final MouseEvent e) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SwingUtilities.windowForComponent(control).toFront();
        control.requestFocus();
        menu.show(control, e.getX(), e.getY());
      }
    });
  }
}
