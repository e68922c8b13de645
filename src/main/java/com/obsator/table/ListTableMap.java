package com.obsator.table;

import java.util.EventListener;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.obsator.event.ReorderEvent;
import com.obsator.util.IndexList;

/**
 * Decorates a ListTableModel: a ListTableMap shows the rows of the model it
 * maps, and passes the model's events on to its own listeners. Subclasses
 * choose which model rows they show, and in which order, by translating their
 * rows to model rows.
 *
 * @see FilterListModel
 * @see SortTableModel
 */
public class ListTableMap extends ListTableModel
        implements TableModelListener, ReorderListener, ReorderModel {

    /** The mapped model */
    protected ListTableModel tableModel;

    /**
     * Create a ListTableMap of a model.
     *
     * @param model the model to map
     */
    public ListTableMap(ListTableModel model) {
        super(null, null);
        setModel(model);
    }

    /**
     * Returns the mapped model.
     */
    public ListTableModel getModel() {
        return tableModel;
    }

    /**
     * Maps another model: this map then listens to that model, and to its
     * reorders if it tells of them.
     *
     * @param model the model to map
     */
    public void setModel(ListTableModel model) {
        if (tableModel != null) {
            if (tableModel instanceof ReorderModel) {
                ((ReorderModel) tableModel).removeReorderListener(this);
            }
            tableModel.removeTableModelListener(this);
        }
        model.addTableModelListener(this);
        if (model instanceof ReorderModel) {
            ((ReorderModel) model).addReorderListener(this);
        }
        tableModel = model;
        tableChanged(new TableModelEvent(model, TableModelEvent.HEADER_ROW));
    }

    /**
     * Returns the model row shown in a row of this map; here the same row.
     *
     * @param row a row of this map
     * @return the model row
     */
    public int convertRowIndexToModel(int row) {
        return row;
    }

    public List getRows() {
        return tableModel.getRows();
    }

    public Object getCellValue(Object rowObject, int column) {
        return tableModel.getCellValue(rowObject, column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(convertRowIndexToModel(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, convertRowIndexToModel(row), column);
    }

    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(convertRowIndexToModel(row), column);
    }

    /**
     * Removes rows of the mapped model.
     *
     * @param rows rows of this map
     */
    public void removeRows(int[] rows) {
        int[] modelRows = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            modelRows[i] = convertRowIndexToModel(rows[i]);
        }
        tableModel.removeRows(modelRows);
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    /**
     * Passes a change of the mapped model on to this map's listeners.
     */
    public void tableChanged(TableModelEvent e) {
        fireTableChanged(e);
    }

    /**
     * Tells this map's reorder listeners that the mapped model moves its rows.
     */
    public void rowsReordered(ReorderEvent event) {
        fireRowsReordered(new ReorderEvent(this, event.getRowMap()));
    }

    public void addReorderListener(ReorderListener listener) {
        listenerList.add(ReorderListener.class, listener);
    }

    public void removeReorderListener(ReorderListener listener) {
        listenerList.remove(ReorderListener.class, listener);
    }

    /**
     * Tells the reorder listeners that this map is about to move its rows.
     */
    public void fireRowsReordered(ReorderEvent event) {
        EventListener[] listeners = listenerList.getListeners(ReorderListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((ReorderListener) listeners[i]).rowsReordered(event);
        }
    }

    /**
     * Tells the table reorders among the reorder listeners where the rows went,
     * so that they select the same rows again.
     *
     * @param rowMap for each old row its new row, -1 for a row that went; null
     *            when not known
     */
    public void fireRowsMapped(int[] rowMap) {
        IndexList oldRows = new IndexList(rowMap == null ? 0 : rowMap.length);
        IndexList newRows = new IndexList(rowMap == null ? 0 : rowMap.length);
        for (int i = 0; rowMap != null && i < rowMap.length; i++) {
            if (rowMap[i] != -1) {
                oldRows.add(i);
                newRows.add(rowMap[i]);
            }
        }
        EventListener[] listeners = listenerList.getListeners(ReorderListener.class);
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] instanceof TableReorder) {
                TableReorder reorder = (TableReorder) listeners[i];
                if (rowMap == null) {
                    reorder.reselectTableRows();
                } else {
                    reorder.reselectTableRows(oldRows.toArray(), newRows.toArray());
                }
            }
        }
    }
}
