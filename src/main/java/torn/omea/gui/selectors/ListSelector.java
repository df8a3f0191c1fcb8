/*
 * Selector backed by a JList. It wraps the list's existing ListModel in DataModel, which passes
 * data events on with ignoreSwingRequests set, so the JList's reactions to data changes cannot
 * change the object selection. An optional popup handler lets a mouse press or release select the
 * row under the cursor, then either show a context menu or report a double click.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public class ListSelector extends FlatSelector {
  private class DataModel extends AbstractListModel implements ListDataListener {
    private final ListModel model;

    public DataModel(ListModel model) {
      this.model = model;
      model.addListDataListener(this);
    }

    public Object getElementAt(int index) {
      return model.getElementAt(index);
    }

    public int getSize() {
      return model.getSize();
    }

    public void contentsChanged(ListDataEvent e) {
      // The list reacts to these events by calling the selection model, which ignores those calls
      // while the flag is set.
      ignoreSwingRequests = true;
      fireContentsChanged(e.getSource(), e.getIndex0(), e.getIndex1());
      ignoreSwingRequests = false;
    }

    public void intervalAdded(ListDataEvent e) {
      ignoreSwingRequests = true;
      fireIntervalAdded(e.getSource(), e.getIndex0(), e.getIndex1());
      ignoreSwingRequests = false;
    }

    public void intervalRemoved(ListDataEvent e) {
      ignoreSwingRequests = true;
      fireIntervalRemoved(e.getSource(), e.getIndex0(), e.getIndex1());
      ignoreSwingRequests = false;
    }
  }

  public ListSelector(JList control, JComponent pane, ObjectListModel list, ObjectSetModel selectable) {
    super(control, pane, list, selectable);
  }

  /**
   * Called from the superclass constructor; it uses only the control.
   */
  protected void initializeDataModel() {
    ((JList) control).setModel(new DataModel(((JList) control).getModel()));
  }

  /**
   * The handler may be set only once, which the assertion checks when assertions are enabled.
   */
  boolean wasPopupHandlerSet = false;

  public void setPopupHandler(final SelectorPopupHandler popupHandler) {
    assert !wasPopupHandlerSet;
    wasPopupHandlerSet = true;
    control.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        mouseEvent((JList) e.getSource(), e, false);
      }

      public void mouseReleased(MouseEvent e) {
        mouseEvent((JList) e.getSource(), e, true);
      }

      private void mouseEvent(JList list, MouseEvent e, boolean released) {
        int index = list.locationToIndex(e.getPoint());
        Object object = (index == -1) ? null : list.getModel().getElementAt(index);
        if ((object == null) && !popupHandler.isNullAllowed()) {
          return;
        }
        // The focused item is read back after selecting, because the selector may have chosen a
        // different object or none.
        setSelectedItem(object);
        object = getSelectedItem();
        if ((object == null) && !popupHandler.isNullAllowed()) {
          return;
        }
        // The popup trigger is checked on both press and release because platforms report it on
        // different ones; a double click acts only on release, so it runs once.
        if (e.isPopupTrigger()) {
          JPopupMenu menu = popupHandler.createMenuForObject(object);
          if (menu != null) {
            showMenuLater(menu, e);
          }
        } else if (e.getClickCount() == 2 && released) {
          popupHandler.performDoubleClick(object);
        }
      }
    });
  }
}
