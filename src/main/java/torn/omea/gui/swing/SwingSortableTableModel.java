/*
 * Adds sorting to SwingTableModel: sorting a column asks the sortable model to reorder by the
 * function extracted for that column's slot, using the default ascending or descending comparator.
 * Sorting is always enabled.
 */
package torn.omea.gui.swing;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * A SwingTableModel that sorts the sortable model by the slot function of a column.
 */
public class SwingSortableTableModel extends SwingTableModel implements SortableTableModel {
	private final SortableModel sortable;

	public SwingSortableTableModel(ObjectListModel list, SortableModel sortable, ObjectContentModel content, ColumnsConfiguration columns) {
		super(list, content, columns);
		this.sortable = sortable;
	}

	public boolean isEnabled() {
		return true;
	}

	public void sortTable(int column, boolean ascending) {
		sortable.sortUsingModels(content.extractSlot(columns.getSlot(column)),
				ascending ? Comparators.default_ascending : Comparators.default_descending);
	}
}
