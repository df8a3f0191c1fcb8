/*
 * Adapts an ObjectListModel to Swing's ListModel. Size and elements are read through on each call,
 * and list events and object-change events are turned into matching ListDataEvents. The
 * constructor registers this model on both sources.
 */
package torn.omea.gui.swing;

import javax.swing.AbstractListModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * A Swing list model over an ObjectListModel; it also reports as changed the rows whose objects the changes model reports.
 */
public class SwingListModel extends AbstractListModel implements ObjectListListener<Object>, ObjectChangesListener<Object> {
	private final ObjectListModel list;

	public SwingListModel(ObjectListModel list, ObjectChangesModel changes) {
		this.list = list;
		list.addObjectListListener(this);
		changes.addObjectChangesListener(this);
	}

	public int getSize() {
		return list.getObjectCount();
	}

	public Object getElementAt(int index) {
		return list.getObject(index);
	}

	public void contentChanged(ObjectListModel src) {
		// Integer.MAX_VALUE as the upper bound covers every row, whatever the current size.
		fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}

	public void objectInserted(ObjectListModel src, int index, Object object) {
		// Each insert or removal is reported as a single-row interval.
		fireIntervalAdded(this, index, index);
	}

	public void objectRemoved(ObjectListModel src, int index, Object object) {
		fireIntervalRemoved(this, index, index);
	}

	public void objectChanged(Object object) {
		int index = list.getIndex(object);
		// An object that is not in the list (index -1) is ignored.
		if (index != -1)
			fireContentsChanged(this, index, index);
	}

	public void allObjectsChanged() {
		fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}
}
