/*
 * Told when a selector's selected object changes, with old and new.
 */
package torn.omea.gui.selectors;

public interface SelectedObjectListener {
  void selectedObjectChanged(Object oldSelected, Object newSelected);
}
