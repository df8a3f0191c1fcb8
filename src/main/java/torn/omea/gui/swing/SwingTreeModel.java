/*
 * Exposes an ObjectTreeModel as a Swing TreeModel and turns its tree events, plus object changes
 * from any extra change models, into Swing notifications. It registers itself as a listener on all
 * of them when constructed. Each event's parent object is turned into a TreePath with
 * SwingModels.getTreePath.
 */
package torn.omea.gui.swing;

import torn.gui.AbstractTreeModel;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class SwingTreeModel extends AbstractTreeModel implements ObjectTreeListener, ObjectChangesListener<Object> {
	private final ObjectTreeModel tree;

	public Object getRoot() {
		// The tree's ROOT constant is the Swing root too, so paths built by getTreePath start with
		// it.
		return ObjectTreeModel.ROOT;
	}

	public SwingTreeModel(ObjectTreeModel tree, ObjectChangesModel<Object> ... changes) {
		this.tree = tree;
		// Registration happens in the constructor, so events fire from the moment the model
		// exists.
		tree.addObjectTreeListener(this);

		for (ObjectChangesModel<Object> changesModel : changes)
			changesModel.addObjectChangesListener(this);
	}

	public int getChildCount(Object parent) {
		return tree.getChildCount(parent);
	}

	public boolean isLeaf(Object node) {
		return tree.isLeaf(node);
	}

	public Object getChild(Object parent, int index) {
		return tree.getChild(parent, index);
	}

	public int getIndexOfChild(Object parent, Object child) {
		return tree.getChildIndex(parent, child);
	}
	
	public void contentChanged() {
		fireStructureChanged();
	}

	/**
	 * A change to all objects fires no Swing event here.
	 */
	public void allObjectsChanged() { }
	
	public void objectInserted(Object parent, int index, Object object) {
		fireNodesInserted(SwingModels.getTreePath(tree, parent), new int[] {index});
	}

	public void objectRemoved(Object parent, int index, Object object) {
		fireNodesRemoved(SwingModels.getTreePath(tree, parent), new int[] {index});
	}

	public void objectChanged(Object object) {
		Object parent = tree.getParent(object);
		// Objects without a parent are not reported, so this also covers ROOT itself.
		if (parent == null)
			return;
		fireNodesChanged(SwingModels.getTreePath(tree, parent), new int[] {tree.getChildIndex(parent, object)});
	}
}
