/*
 * Holds the two listener lists of a Selector and offers protected fire methods that subclasses
 * call when the selection set or the single selected object changes. Listeners are called in the
 * order they were added.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;

import torn.util.VetoException;

/**
 * Keeps the listeners of a selector and fires their events.
 */
public abstract class AbstractSelector implements Selector {
  private final ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>(2);
  private final ArrayList<SelectedObjectListener> objectListeners = new ArrayList<SelectedObjectListener>(2);

  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }

  public void removeSelectionListener(SelectionListener listener) {
    // Removing a listener that was never added does nothing.
    selectionListeners.remove(listener);
  }

  public void addObjectSelectionListener(SelectedObjectListener listener) {
    objectListeners.add(listener);
  }

  public void removeObjectSelectionListener(SelectedObjectListener listener) {
    objectListeners.remove(listener);
  }

  protected void fireSelectionChanged() {
    for (SelectionListener listener : selectionListeners)
      listener.selectionChanged();
  }

  protected void fireSomeSelectionAdded(Collection objects) {
    for (SelectionListener listener : selectionListeners)
      listener.someSelectionAdded(objects);
  }

  protected void fireSomeSelectionRemoved(Collection objects) {
    for (SelectionListener listener : selectionListeners)
      listener.someSelectionRemoved(objects);
  }

  /**
   * Called before the selected object changes; a subclass throws VetoException to keep the old one.
   */
  protected void fireSelectedObjectWillChange(Object oldSelected, Object newSelected) throws VetoException {
  }

  /**
   * Separate from fireSelectedObjectWillChange, which does nothing here, so no veto occurs unless
   * a subclass overrides that hook.
   */
  protected void fireSelectedObjectChanged(Object oldSelected, Object newSelected) {
    for (SelectedObjectListener listener : objectListeners)
      listener.selectedObjectChanged(oldSelected, newSelected);
  }
}
