/*
 * Connects a JTable to the selection logic inherited from FlatSelector. initializeDataModel wraps
 * the table's current model in a DataModel that forwards every cell, column and edit call to it
 * and re-fires its change events while ignoreSwingRequests is raised. setPopupHandler adds a mouse
 * listener that maps the clicked row to an object through getMapper and selects that object. It
 * then either shows a context menu or reports a double click to the handler.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.swing.SortableTableModel;

public class TableSelector extends FlatSelector
{




    /**
     * Delegating table model. It declares SortableTableModel so that sorting can be requested, but
     * isEnabled reports whether the wrapped model can actually sort.
     */
    private class DataModel extends AbstractTableModel implements TableModelListener,
                                                                             SortableTableModel
    {
        private final TableModel model;

        public DataModel(TableModel model)
        {
            this.model = model;
            // Subscribing here makes every change of the wrapped model reach tableChanged, so the
            // JTable, which listens to this wrapper, sees it.
            model.addTableModelListener(this);
        }

        public int getColumnCount()
        {
            return model.getColumnCount();
        }


        public int getRowCount()
        {
            return model.getRowCount();
        }


        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return model.getValueAt(rowIndex, columnIndex);
        }


        public String getColumnName(int column)
        {
            return model.getColumnName(column);
        }


        public Class getColumnClass(int columnIndex)
        {
            return model.getColumnClass(columnIndex);
        }


        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return model.isCellEditable(rowIndex, columnIndex);
        }


        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            model.setValueAt(aValue, rowIndex, columnIndex);
        }


        public void tableChanged(TableModelEvent e)
        {
            // The flag is raised only while the event is re-fired, so code that checks it can tell
            // requests caused by this re-fire from other requests.
            ignoreSwingRequests = true;
            fireTableChanged(e);
            ignoreSwingRequests = false;
        }


        public boolean isEnabled()
        {
            // Check this before calling sortTable, which casts the wrapped model and throws
            // ClassCastException when it does not implement SortableTableModel.
            return model instanceof SortableTableModel;
        }


        public void sortTable(int columnIndex, boolean ascending)
        {
            ((SortableTableModel) model).sortTable(columnIndex, ascending);
        }


    }

    public TableSelector(JTable control, JComponent pane, ObjectListModel list, ObjectSetModel selectable)
    {
        super(control, pane, list, selectable);
    }

    /**
     * Wraps whatever model the table holds at call time, so that model must already be installed
     * when this runs.
     */
    protected void initializeDataModel()
    {

        ((JTable) control).setModel(new DataModel(((JTable) control).getModel()));
    }

    /**
     * With assertions enabled this stops a second setPopupHandler call; without them, each call
     * adds another mouse listener.
     */
    boolean wasPopupHandlerSet = false;

    public void setPopupHandler(final SelectorPopupHandler popupHandler)
    {
        assert(!wasPopupHandlerSet);
        wasPopupHandlerSet = true;

        control.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                mouseEvent((JTable) e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e)
            {
                mouseEvent((JTable) e.getSource(), e, true);
            }


            private void mouseEvent(JTable table, MouseEvent e, boolean released)
            {
                // rowAtPoint returns -1 outside any row, for example below the last one, and that
                // becomes a null object instead of an index passed to the mapper.
                int index = table.rowAtPoint(e.getPoint());
                Object object = (index == -1) ? null : getMapper().getObject(index);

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

                // Both press and release reach this point, so the menu appears on whichever of
                // them the platform reports as the popup trigger.
                if (e.isPopupTrigger())
                {
                    JPopupMenu menu = popupHandler.createMenuForObject(object);
                    if (menu != null)
                        showMenuLater(menu, e);
                }
                else
                {
                    // Only the release of a second click counts, so one double click calls the
                    // handler once rather than on both press and release.
                    if (e.getClickCount() == 2 && released)
                        popupHandler.performDoubleClick(object);
                }
            }

        });
    }

}
