/*
 * Declares callbacks for selection changes, whole or partial.
 */
package torn.omea.gui.selectors;

import java.util.Collection;

public interface SelectionListener {
  void selectionChanged();

  void someSelectionRemoved(Collection objects);

  void someSelectionAdded(Collection objects);
}
