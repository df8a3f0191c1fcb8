/*
 * Default callbacks for selector mouse handling: empty clicks are rejected, no menu is offered and
 * double clicks do nothing.
 */
package torn.omea.gui.selectors;

import javax.swing.JPopupMenu;

public abstract class SelectorPopupHandler {
  public boolean isNullAllowed() {
    return false;
  }

  public JPopupMenu createMenuForObject(Object object) {
    return null;
  }

  public void performDoubleClick(Object object) {
  }
}
