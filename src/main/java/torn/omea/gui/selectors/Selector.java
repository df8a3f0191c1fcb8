package torn.omea.gui.selectors;

import java.util.Collection;

import javax.swing.JComponent;

import torn.util.VetoException;

/**
 * A control that lets the user select objects: a set of selected objects and one selected object among them.
 */
public interface Selector {
  JComponent getControl();

  JComponent getPane();

  Object getSelectedItem();

  void setSelectedItem(Object object) throws VetoException;

  int getSelectedItemCount();

  Collection getSelectedItems();

  void setSelectedItems(Collection objects);

  void addObjectSelectionListener(SelectedObjectListener listener);

  void removeObjectSelectionListener(SelectedObjectListener listener);

  void addSelectionListener(SelectionListener listener);

  void removeSelectionListener(SelectionListener listener);

  void setPopupHandler(SelectorPopupHandler popupHandler);
}
