package torn.omea.gui.swing;

import javax.swing.table.TableModel;

/**
 * A table model whose rows can be sorted by a column.
 */
public interface SortableTableModel extends TableModel {
	boolean isEnabled();

	void sortTable(int column, boolean ascending);
}
