/*
 * Static factories that wrap the object-level list, table and tree models and presentations into
 * Swing models and cell renderers. A helper builds a Swing TreePath by walking an
 * ObjectTreeModel's parent links, which SwingTreeModel uses to address its events.
 */
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class SwingModels {
	public static ListModel createList(ObjectListModel list, ObjectChangesModel changes) {
		return new SwingListModel(list, changes);
	}

	public static TableModel createTable(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
		return new SwingTableModel(list, content, columns);
	}

	/**
	 * The set-based list serves both as the row source and as the sortable model.
	 */
	public static TableModel createSortableTable(SetBasedListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
		return createSortableTable(list, list, content, columns);
	}

	public static TableModel createSortableTable(ObjectListModel list, SortableModel sortable, ObjectContentModel content, ColumnsConfiguration columns) {
		return new SwingSortableTableModel(list, sortable, content, columns);
	}

	public static TreeModel createTree(ObjectTreeModel tree, ObjectChangesModel<?> ... changes) {
		// The array is cast so it can be passed as the raw element type the constructor expects.
		return new SwingTreeModel(tree, (ObjectChangesModel[]) changes);
	}

	public static ListCellRenderer createListRenderer(ObjectContentModel<?> ... content) {
		return new GenericListRenderer(content);
	}

	public static TableCellRenderer createTableRenderer(ObjectContentModel<?> ... content) {
		return new GenericTableRenderer(content);
	}
	
	public static TreeCellRenderer createTreeRenderer(ObjectContentModel<?> ... content) {
		return new GenericTreeRenderer(content);
	}
	
	public static ListCellRenderer createListRenderer(ObjectPresentation<?> presentation) {
		// The raw cast lets any presentation fit the Object-typed renderer; values are then
		// screened by the presentation's space.
		return new GenericListRenderer2((ObjectPresentation) presentation);
	}

	public static TableCellRenderer createTableRenderer(ObjectPresentation<?> presentation) {
		return new GenericTableRenderer2((ObjectPresentation) presentation);
	}
	
	public static TreeCellRenderer createTreeRenderer(ObjectPresentation<?> presentation) {
		return new GenericTreeRenderer2((ObjectPresentation) presentation);
	}

	/**
	 * Scratch list shared by every call; the TreePath is given its own array from toArray, so
	 * clearing it later does not affect returned paths.
	 */
	private static final ArrayList pathTempStore = new ArrayList();

	/**
	 * Climbs from object to ROOT and reverses the chain. For example, C with parent B and B with
	 * parent ROOT collects [C, B, ROOT] and yields the path [ROOT, B, C]. Returns null if a parent
	 * lookup yields null before ROOT is reached.
	 */
	public static TreePath getTreePath(ObjectTreeModel tree, Object object) {
		pathTempStore.clear();

		// Uses identity, so only the ROOT constant itself ends the walk.
		while (object != ObjectTreeModel.ROOT) {
			if (object == null)
				return null;

			pathTempStore.add(object);
			object = tree.getParent(object);
		}

		pathTempStore.add(ObjectTreeModel.ROOT);
		Collections.reverse(pathTempStore);

		return new TreePath(pathTempStore.toArray());
	}
}
