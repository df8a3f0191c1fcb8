/*
 * Binds a JTree to the selector state in AdvancedSelector by replacing both of the tree's models.
 * SelectionModel keeps no selection of its own. It answers JTree's queries from the selector's
 * items, turning objects into paths with SwingModels.getTreePath on the mapper, and it turns
 * JTree's selection calls into selector calls such as addSelectedItem or setSelectedItems. In the
 * other direction, the overridden fire methods reinstall or notify that model so the tree shows
 * selector changes, and DataModel re-fires tree model events. While these pushes run,
 * ignoreSwingRequests is set so that JTree's reactions are not fed back into the selection.
 * setPopupHandler adds handling for context menus and double clicks.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.swing.SwingModels;

public class TreeSelector extends AdvancedSelector
{

    /**
     * Shared empty arrays for events that report only a change of the lead path, with no paths
     * listed as added or removed.
     */
    private final static TreePath[] TREE_PATH   = new TreePath[0];
    private final static boolean[]  BOOLEAN     = new boolean[0];

    /**
     * Converts between selector objects and tree paths. It also backs the default selectable set
     * when none is given.
     */
    private final ObjectTreeModel mapper;

    public ObjectTreeModel getMapper()
    {
        return mapper;
    }

    /**
     * Installed on the JTree in the constructor and reinstalled by fireSelectionChanged to force
     * the tree to re-read the selection.
     */
    private SelectionModel selectionModel;



    /**
     * Adapter between JTree and the selector. Every query reads the enclosing selector, and every
     * mutator writes to it unless ignoreSwingRequests is set. Selection changes therefore reach
     * JTree only through the outer fire methods, which call fireValueChanged.
     */
    private class SelectionModel implements TreeSelectionModel
    {
        private final LinkedList listeners = new LinkedList();

        public void addTreeSelectionListener(TreeSelectionListener l)
        {
            listeners.add(l);
        }

        public void removeTreeSelectionListener(TreeSelectionListener l)
        {
            listeners.remove(l);
        }

        private void fireValueChanged(TreeSelectionEvent event)
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
                ((TreeSelectionListener) i.next()).valueChanged(event);
        }

        /**
         * Created on the first addPropertyChangeListener call.
         */
        private PropertyChangeSupport propertySupport = null;


        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            if (propertySupport == null)
                propertySupport = new PropertyChangeSupport(this);

            propertySupport.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            propertySupport.removePropertyChangeListener(listener);
        }

        private RowMapper rowMapper = null;

        public void addSelectionPath(TreePath path)
        {
            if (ignoreSwingRequests)
                return;

            // Only this mutator filters out ObjectTreeModel.ROOT, so adding the root path one at a
            // time leaves the selection unchanged.
            if (path.getLastPathComponent() != ObjectTreeModel.ROOT)
                addSelectedItem(path.getLastPathComponent());
        }

        public void setSelectionPath(TreePath path)
        {
            if (ignoreSwingRequests)
                return;

            setSelectedItem(path.getLastPathComponent());
        }

        public void setSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            ArrayList elements = new ArrayList(paths.length);
            for (int i = 0; i < paths.length; i++)
                elements.add(paths[i].getLastPathComponent());
            
            setSelectedItems(elements);
        }

        public void addSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            ArrayList elements = new ArrayList(paths.length);
            for (int i = 0; i < paths.length; i++)
                elements.add(paths[i].getLastPathComponent());

            addSelectedItems(elements);
        }

        public void removeSelectionPath(TreePath path)
        {
            if (ignoreSwingRequests)
                return;

            removeSelectedItem(path.getLastPathComponent());
        }

        public void removeSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            ArrayList elements = new ArrayList(paths.length);
            for (int i = 0; i < paths.length; i++)
            {
                // Null entries are skipped here. setSelectionPaths and addSelectionPaths
                // dereference every entry.
                if (paths[i] != null)
                    elements.add(paths[i].getLastPathComponent());
            }
            removeSelectedItems(elements);
        }

        public void clearSelection()
        {
            if (ignoreSwingRequests)
                return;

            // Clearing is expressed as replacing the selection with an empty set, so it goes
            // through the same path as setSelectionPaths.
            setSelectedItems(Collections.EMPTY_SET);
        }

        /**
         * The lead is the path of the selector's single selected item, or null when nothing is
         * selected.
         */
        public TreePath getLeadSelectionPath()
        {
            Object current = getSelectedItem();
            return (current == null) ? null : SwingModels.getTreePath(mapper, current);
        }

        public int getLeadSelectionRow()
        {
            Object current = getSelectedItem();
            // JTree supplies the RowMapper through setRowMapper. Until it does, no row can be
            // computed, so -1 is returned.
            return (current == null || rowMapper == null)
                    ? -1
                    : (rowMapper.getRowsForPaths(new TreePath[] {
                                SwingModels.getTreePath(mapper, current)
                            }))[0];
        }

        public int getMaxSelectionRow()
        {
            if (rowMapper == null)
                return -1;

            Collection items = getSelectedItems();
            if (items.isEmpty())
                return -1;

            TreePath[] paths = new TreePath[items.size()];
            
            int index = 0;

            for (Iterator i = items.iterator(); i.hasNext();)
                paths[index++] = SwingModels.getTreePath(mapper, i.next());

            int[] indexes = rowMapper.getRowsForPaths(paths);

            // Starting at -1 means rows the mapper reports as -1 never win. For example, rows {3,
            // -1, 7} give 7, and all -1 gives -1.
            index = -1;
            for (int i = 0; i < indexes.length; i++)
            {
                index = Math.max(index, indexes[i]);
            }

            return index;

        }

        public int getMinSelectionRow()
        {
            if (rowMapper == null)
                return -1;

            Collection items = getSelectedItems();
            if (items.isEmpty())
                return -1;

            TreePath[] paths = new TreePath[items.size()];

            int index = 0;

            for (Iterator i = items.iterator(); i.hasNext();)
                paths[index++] = SwingModels.getTreePath(mapper, i.next());

            int[] indexes = rowMapper.getRowsForPaths(paths);

            // Seeds with the first row, replaces the seed while it is still -1, and otherwise
            // keeps the smallest non-negative row. For example, {-1, 5, 2} goes -1, then 5, then
            // 2, and all -1 stays -1.
            index = indexes[0];
            for (int i = 0; i < indexes.length; i++)
                if (index < 0 || indexes[i] >= 0 && indexes[i] < index)
                    index = indexes[i];

            return index;
        }

        public RowMapper getRowMapper()
        {
            return rowMapper;
        }

        public void setRowMapper(RowMapper mapper)
        {
            this.rowMapper = mapper;
        }

        public int getSelectionCount()
        {
            return getSelectedItemCount();
        }

        /**
         * The mode follows isMultipleSelectionEnabled on the selector, and setSelectionMode does
         * nothing, so JTree cannot change it.
         */
        public int getSelectionMode()
        {
            return (isMultipleSelectionEnabled()) ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION;
        }

        public TreePath getSelectionPath()
        {
            return getLeadSelectionPath();
        }

        /**
         * Returns null rather than an empty array when nothing is selected. Objects with no tree
         * path are dropped, so a single unmappable item also gives null.
         */
        public TreePath[] getSelectionPaths()
        {
            Collection items = getSelectedItems();
            if (items.isEmpty())
                return null;

            if (items.size() == 1)
            {
                TreePath path = SwingModels.getTreePath(mapper, items.iterator().next());
                return (path == null) ? null : new TreePath[] { path };
            }
            else
            {
                ArrayList paths = new ArrayList(items.size());

                for (Iterator i = items.iterator(); i.hasNext();)
                {
                    TreePath path = SwingModels.getTreePath(mapper, i.next());
                    if (path != null)
                        paths.add(path);
                }

                return (TreePath[]) paths.toArray(new TreePath[paths.size()]);
            }

        }

        public int[] getSelectionRows()
        {
            if (rowMapper == null)
                return null;

            Collection items = getSelectedItems();
            if (items.isEmpty())
                return null;

            TreePath[] paths = new TreePath[items.size()];

            int index = 0;

            for (Iterator i = items.iterator(); i.hasNext();)
                paths[index++] = SwingModels.getTreePath(mapper, i.next());

            // The rows come back in the order that getSelectedItems iterates, one per path.
            return rowMapper.getRowsForPaths(paths);
        }

        public boolean isPathSelected(TreePath path)
        {
            return isSelected(path.getLastPathComponent());
        }

        public boolean isRowSelected(int row)
        {
            // Rows are resolved through the JTree itself rather than the RowMapper, so this works
            // even before a RowMapper is set.
            TreePath path = ((JTree)control).getPathForRow(row);
            return path != null && isSelected(path.getLastPathComponent());
        }

        public boolean isSelectionEmpty()
        {
            return getSelectedItemCount() == 0;
        }

        /**
         * Has no effect, because rows are computed on demand from the current selection each time
         * they are asked for.
         */
        public void resetRowSelection()
        {
        }

        public void setSelectionMode(int mode)
        {
        }
    }

    /**
     * Swapping the selection model out and back in makes JTree treat it as a new model and re-read
     * the whole selection from SelectionModel. ignoreSwingRequests blocks any selection calls
     * JTree makes during the swap.
     */
    protected void fireSelectionChanged()
    {
        if (!ignoreEvents)
        {
            ignoreSwingRequests = true;

            ((JTree)control).setSelectionModel(null);
            ((JTree)control).setSelectionModel(selectionModel);                    
            
            ignoreSwingRequests = false;
        }

        super.fireSelectionChanged();
    }

    /**
     * Sends JTree an event that lists no added or removed paths and carries only the old and new
     * lead paths.
     */
    protected void fireSelectedObjectChanged(Object last, Object next)
    {
        if (!ignoreEvents)
        {
            selectionModel.fireValueChanged(
                new TreeSelectionEvent(
                    selectionModel,
                    TREE_PATH,
                    BOOLEAN,
                    (last == null) ? null : SwingModels.getTreePath(mapper, last),
                    (next == null) ? null : SwingModels.getTreePath(mapper, next)
                )
            );
        }

        super.fireSelectedObjectChanged(last, next);
    }

    protected void fireSomeSelectionAdded(Collection items)
    {
        if (!ignoreEvents)
        {
            // The paths are built in the iteration order of items, so each flag in isNew lines up
            // with the path at the same index.
            TreePath[] paths = new TreePath[items.size()];

            int index = 0;
            for (Iterator i = items.iterator(); i.hasNext();)
                paths[index++] = SwingModels.getTreePath(mapper, i.next());

            boolean[] isNew = new boolean[items.size()];
            // All flags true mark each path as newly selected. The lead is the current selected
            // item both before and after, because only additions are reported.
            Arrays.fill(isNew, true);

            Object selected = getSelectedItem();
            TreePath lead = (selected == null) ? null : SwingModels.getTreePath(mapper, selected);

            selectionModel.fireValueChanged(
                new TreeSelectionEvent(
                    selectionModel,
                    paths,
                    isNew,
                    lead,
                    lead
                )
            );
        }

        super.fireSomeSelectionAdded(items);
    }

    protected void fireSomeSelectionRemoved(Collection items)
    {
        if (!ignoreEvents)
        {
            TreePath[] paths = new TreePath[items.size()];

            int index = 0;
            for (Iterator i = items.iterator(); i.hasNext();)
                paths[index++] = SwingModels.getTreePath(mapper, i.next());

            boolean[] isNew = new boolean[items.size()];
            // All flags false mark each listed path as removed from the selection. As in
            // fireSomeSelectionAdded, the old and new lead are the same.
            Arrays.fill(isNew, false);

            Object selected = getSelectedItem();
            TreePath lead = (selected == null) ? null : SwingModels.getTreePath(mapper, selected);

            selectionModel.fireValueChanged(
                new TreeSelectionEvent(
                    selectionModel,
                    paths,
                    isNew,
                    lead,
                    lead
                )
            );
        }

        super.fireSomeSelectionRemoved(items);
    }


    /**
     * Wraps the tree's original model, forwarding every query and edit to it. It re-fires the
     * model's events to its own listeners with ignoreSwingRequests raised, so selection calls
     * JTree makes while updating, such as dropping paths of removed nodes, are ignored.
     */
    private class DataModel implements TreeModel, TreeModelListener
    {
        private ArrayList treeModelListeners = null;

        public void addTreeModelListener(TreeModelListener l)
        {
            if (treeModelListeners == null)
                treeModelListeners = new ArrayList(1);

            treeModelListeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l)
        {
            // Removing a listener that was never added throws instead of being silently ignored.
            if (treeModelListeners == null || !treeModelListeners.remove(l))
                throw new RuntimeException("Listener has not been registered");
        }


        private final TreeModel model;

        public DataModel(TreeModel model)
        {
            this.model = model;
            // Subscribing here makes every change of the wrapped model reach the four tree...
            // methods below, which pass it on to JTree.
            this.model.addTreeModelListener(this);
        }

        public void valueForPathChanged(TreePath path, Object newValue)
        {
            model.valueForPathChanged(path, newValue);
        }

        public Object getChild(Object parent, int index)
        {
            return model.getChild(parent, index);
        }

        public int getChildCount(Object parent)
        {
            return model.getChildCount(parent);
        }

        public int getIndexOfChild(Object parent, Object child)
        {
            return model.getIndexOfChild(parent, child);
        }

        public Object getRoot()
        {
            return model.getRoot();
        }

        public boolean isLeaf(Object node)
        {
            return model.isLeaf(node);
        }

        public void treeNodesChanged(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
            {
                for (Iterator i = treeModelListeners.iterator(); i.hasNext();)
                    ((TreeModelListener) i.next()).treeNodesChanged(e);
            }
            ignoreSwingRequests = false;

        }

        public void treeNodesInserted(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
            {
                for (Iterator i = treeModelListeners.iterator(); i.hasNext();)
                    ((TreeModelListener) i.next()).treeNodesInserted(e);
            }
            ignoreSwingRequests = false;

        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
            {
                for (Iterator i = treeModelListeners.iterator(); i.hasNext();)
                    ((TreeModelListener) i.next()).treeNodesRemoved(e);
            }
            ignoreSwingRequests = false;

        }

        public void treeStructureChanged(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
            {
                for (Iterator i = treeModelListeners.iterator(); i.hasNext();)
                    ((TreeModelListener) i.next()).treeStructureChanged(e);
            }
            ignoreSwingRequests = false;

        }



    }


    /**
     * Shared by SelectionModel, DataModel and fireSelectionChanged. While it is true, every
     * SelectionModel mutator returns without touching the selector.
     */
    protected boolean ignoreSwingRequests = false;
    private boolean ignoreEvents = false;

    public TreeSelector(JTree control, JComponent pane, ObjectTreeModel mapper, ObjectSetModel selectable)
    {
        // When no selectable set is given, AllElementsSelectable is used, which makes selectable
        // every object for which the tree reports a parent.
        super(
            control,
            pane,
            (selectable != null) ? selectable : new AllElementsSelectable(mapper)
        );

        this.mapper = mapper;

        // Replaces JTree's own selection model, so from this point the tree's selection lives only
        // in the selector.
        control.setSelectionModel(selectionModel = new SelectionModel());
    }

    protected void initializeDataModel()
    {
        ((JTree) control).setModel(new DataModel(((JTree) control).getModel()));
    }

    /**
     * Answers membership live from the tree rather than from a stored set, which is why
     * createObjects throws. It turns tree insertions and removals into set notifications.
     */
    private static class AllElementsSelectable extends AbstractObjectSetModel implements ObjectTreeListener
    {
        private final ObjectTreeModel tree;

        public AllElementsSelectable(ObjectTreeModel tree)
        {
            super(Spaces.anything);
            this.tree = tree;

            tree.addObjectTreeListener(this);
        }


        /**
         * An object counts as contained exactly when the tree reports a parent for it.
         */
        public boolean contains(Object object)
        {
            return tree.getParent(object) != null;
        }

        protected Set createObjects()
        {
            throw new RuntimeException("Shoult not be internally invoked");
        }

        public void resetAll()
        {
        }


        public void contentChanged()
        {
            fireContentChanged();
        }

        public void startLazyLoading()
        {
        }


        /**
         * Announces the inserted object and then each of its descendants recursively, so a whole
         * inserted subtree is reported. The index argument is not used here.
         */
        public void objectInserted(Object parent, int index, Object object)
        {
            fireObjectInserted(object);
            int childs = tree.getChildCount(object);
            for (int i = 0; i < childs; i++)
                objectInserted(object, 0, tree.getChild(object, i));
        }

        /**
         * A removal is reported as a general content change rather than per object, so no walk
         * over the removed subtree is needed.
         */
        public void objectRemoved(Object parent, int index, Object object)
        {
            fireContentChanged();
        }
    }


    /**
     * Set by setPopupHandler. With assertions enabled, it stops a second call from adding another
     * mouse listener.
     */
    boolean wasPopupHandlerSet = false;

    /**
     * This method can only be invoked once for this selector.
     */
    public void setPopupHandler(final SelectorPopupHandler popupHandler)
    {
        assert(!wasPopupHandlerSet);
        wasPopupHandlerSet = true;

        control.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                mouseEvent((JTree) e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e)
            {
                mouseEvent((JTree) e.getSource(), e, true);
            }


            private void mouseEvent(JTree tree, MouseEvent e, boolean released)
            {
                // getPathForLocation returns null when the point is not on a node, and that
                // becomes a null object.
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                
                Object object = (path == null) ? null : path.getLastPathComponent();

                if (object == null)
                    if (!popupHandler.isNullAllowed())
                        return;

                // The selection is read back because setSelectedItem may not leave the requested
                // object selected, so the null check is repeated on what is actually selected.
                setSelectedItem(object);
                object = getSelectedItem();

                if (object == null)
                    if (!popupHandler.isNullAllowed())
                        return;

                // Press and release both reach this point, so the menu appears on whichever the
                // platform reports as the popup trigger.
                if (e.isPopupTrigger())
                {
                    JPopupMenu menu = popupHandler.createMenuForObject(object);
                    if (menu != null)
                        showMenuLater(menu, e);
                }
                else
                {
                    // Only the release of a second click counts, so one double click calls the
                    // handler once.
                    if (e.getClickCount() == 2 && released)
                        popupHandler.performDoubleClick(object);
                }
            }

        });
    }
}
