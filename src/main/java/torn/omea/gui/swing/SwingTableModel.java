/*
 * Adapts an object list and a content model to a Swing TableModel: rows are the list's objects,
 * columns come from ColumnsConfiguration, and each cell reads or writes the column's slot of the
 * row's object. The constructor registers on both sources. List events become row insertions and
 * deletions, and object changes become row updates.
 */
package torn.omea.gui.swing;

import javax.swing.table.AbstractTableModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * A Swing table model with a row per object of the list and a column per configured slot of the content model.
 * A slot whose content is unavailable shows null.
 */
public class SwingTableModel extends AbstractTableModel implements ObjectListListener<Object>, ObjectChangesListener<Object> {
	private final ObjectListModel list;
	/**
	 * Package-private so that SwingSortableTableModel can reach the content model and the columns.
	 */
	final ObjectContentModel content;
	final ColumnsConfiguration columns;

	public SwingTableModel(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
		this.list = list;
		this.content = content;
		this.columns = columns;
		list.addObjectListListener(this);
		content.addObjectChangesListener(this);
	}

	public int getRowCount() {
		return list.getObjectCount();
	}

	public int getColumnCount() {
		return columns.getColumnCount();
	}

	public String getColumnName(int column) {
		return columns.getTitle(column);
	}

	public Class getColumnClass(int column) {
		return content.getSlotClass(columns.getSlot(column));
	}

	public Object getValueAt(int row, int column) {
		try {
			// The row's object is read fresh from the list each time; a result that is unavailable
			// shows as null.
			return content.getContent(list.getObject(row), columns.getSlot(column));
		} catch (ResultUnavailableException e) {
			return null;
		}
	}

	public boolean isCellEditable(int row, int column) {
		return content.isSlotEditable(columns.getSlot(column));
	}

	public void setValueAt(Object value, int row, int column) {
		// Writes straight to the content model without checking isCellEditable; JTable normally
		// checks that before editing.
		content.setContent(list.getObject(row), columns.getSlot(column), value);
	}

	public void contentChanged(ObjectListModel src) {
		fireTableDataChanged();
	}

	public void objectInserted(ObjectListModel src, int index, Object object) {
		fireTableRowsInserted(index, index);
	}

	public void objectRemoved(ObjectListModel src, int index, Object object) {
		fireTableRowsDeleted(index, index);
	}

	public void objectChanged(Object object) {
		// An object outside the list is ignored.
		int index = list.getIndex(object);
		if (index != -1)
			fireTableRowsUpdated(index, index);
	}

	public void allObjectsChanged() {
		// The guard skips the event for an empty list, where the range would be 0 to -1; with 5
		// rows, it updates rows 0 to 4.
		if (list.getObjectCount() > 0)
			fireTableRowsUpdated(0, list.getObjectCount() - 1);
	}
}
