/*
 * Delegates every selection call to one wrapped Selector at a time and shows its pane in the
 * center of a BorderLayout panel. Events from the wrapped selector are passed on as this
 * selector's own events. A switch fires events as if the selection went from the old selector to
 * empty and then to the new one; without a wrapped selector the getters report nothing selected.
 */
package torn.omea.gui.selectors;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import torn.util.VetoException;

public class SwitchableSelector extends AbstractSelector implements SelectionListener, SelectedObjectListener {
  private Selector currentSelector = null;
  private final JPanel pane = new JPanel(new BorderLayout());

  public JComponent getPane() {
    return pane;
  }

  public JComponent getControl() {
    return currentSelector != null ? currentSelector.getControl() : null;
  }

  public Object getSelectedItem() {
    return currentSelector != null ? currentSelector.getSelectedItem() : null;
  }


  public void setSelectedItem(Object object) throws VetoException {
    if (currentSelector != null) {
      currentSelector.setSelectedItem(object);
    } else {
      // Unlike setSelectedItems, this method throws when no selector is wrapped.
      throw new VetoException("No selector set");
    }
  }

  public int getSelectedItemCount() {
    return currentSelector != null ? currentSelector.getSelectedItemCount() : 0;
  }

  public Collection getSelectedItems() {
    return currentSelector != null ? currentSelector.getSelectedItems() : Collections.EMPTY_SET;
  }

  public void setSelectedItems(Collection objects) {
    if (currentSelector != null)
      currentSelector.setSelectedItems(objects);
  }

  public void setWrappedSelector(Selector wrappedSelector) {
    if (currentSelector == wrappedSelector)
      return;

    if (currentSelector != null) {
      // Listeners are removed before notifying, so the old selector's later events are no longer
      // passed on.
      currentSelector.removeObjectSelectionListener(this);
      currentSelector.removeSelectionListener(this);
      Selector oldSelector = currentSelector;
      // The field is cleared before firing, so listeners that query this selector see an empty
      // selection.
      currentSelector = null;
      fireSelectionChanged();
      if (oldSelector.getSelectedItem() != null)
        fireSelectedObjectChanged(oldSelector.getSelectedItem(), null);
    }

    pane.removeAll();
    
    if (wrappedSelector != null) {
      currentSelector = wrappedSelector;
      // The new selector's state is announced before its listeners are attached, so nothing is
      // reported twice during the switch.
      fireSelectionChanged();
      if (currentSelector.getSelectedItem() != null)
        fireSelectedObjectChanged(null, currentSelector.getSelectedItem());
      currentSelector.addObjectSelectionListener(this);
      currentSelector.addSelectionListener(this);
      pane.add(currentSelector.getPane(), BorderLayout.CENTER);
    }

    // Validation and repainting lay out and show the swapped pane.
    pane.validate();
    pane.repaint();
  }






  /**
   * The four listener methods below pass the wrapped selector's events on unchanged.
   */
  public void selectionChanged() {
    fireSelectionChanged();
  }

  public void someSelectionRemoved(Collection objects) {
    fireSomeSelectionRemoved(objects);
  }

  public void someSelectionAdded(Collection objects) {
    fireSomeSelectionAdded(objects);
  }

  public void selectedObjectChanged(Object oldSelected, Object newSelected) {
    fireSelectedObjectChanged(oldSelected, newSelected);
  }

  public void setPopupHandler(SelectorPopupHandler popuphandler) {
    throw new UnsupportedOperationException("Cannot set popup handler to this selector");
  }
}
