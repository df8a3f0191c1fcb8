// Stand-in for torn.gui.AbstractTreeModel from the maker's torn-gui library, which no registry serves.
package torn.gui;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel that keeps its listeners and fires their events; the tree itself is left to the subclass.
 */
public abstract class AbstractTreeModel implements TreeModel
{
	private final EventListenerList listeners=new EventListenerList();

	public void addTreeModelListener(TreeModelListener listener)
	{
		listeners.add(TreeModelListener.class,listener);
	}

	public void removeTreeModelListener(TreeModelListener listener)
	{
		listeners.remove(TreeModelListener.class,listener);
	}

	public void valueForPathChanged(TreePath path,Object newValue)
	{
	}

	protected void fireStructureChanged()
	{
		TreeModelEvent event=new TreeModelEvent(this,new Object[]{getRoot()});
		TreeModelListener[] list=listeners.getListeners(TreeModelListener.class);
		for(int i=list.length-1; i>=0; i--)
			list[i].treeStructureChanged(event);
	}

	protected void fireNodesInserted(TreePath parent,int[] indices)
	{
		TreeModelEvent event=new TreeModelEvent(this,parent,indices,children(parent,indices));
		TreeModelListener[] list=listeners.getListeners(TreeModelListener.class);
		for(int i=list.length-1; i>=0; i--)
			list[i].treeNodesInserted(event);
	}

	/**
	 * The removed nodes are gone from the model, so the parent's subtree is reported as changed.
	 */
	protected void fireNodesRemoved(TreePath parent,int[] indices)
	{
		TreeModelEvent event=new TreeModelEvent(this,parent);
		TreeModelListener[] list=listeners.getListeners(TreeModelListener.class);
		for(int i=list.length-1; i>=0; i--)
			list[i].treeStructureChanged(event);
	}

	protected void fireNodesChanged(TreePath parent,int[] indices)
	{
		TreeModelEvent event=new TreeModelEvent(this,parent,indices,children(parent,indices));
		TreeModelListener[] list=listeners.getListeners(TreeModelListener.class);
		for(int i=list.length-1; i>=0; i--)
			list[i].treeNodesChanged(event);
	}

	private Object[] children(TreePath parent,int[] indices)
	{
		if (parent==null || indices==null)
			return null;
		Object[] result=new Object[indices.length];
		for(int i=0; i<indices.length; i++)
			result[i]=getChild(parent.getLastPathComponent(),indices[i]);
		return result;
	}
}
