package com.obsator.table;

import java.util.ArrayList;

/**
 * A ListTableModel whose row objects may be of any class: subclasses read and write a row
 * object's value in a column.
 */
public abstract class ObjectTableModel extends ListTableModel {

    /**
     * Create an ObjectTableModel without rows; they are added to getRows().
     *
     * @param columnNames the column names
     */
    public ObjectTableModel(String[] columnNames) {
        super(new ArrayList(), columnNames);
    }

    public abstract Object getValueAt(Object rowObject, int column);

    public abstract void setValueAt(Object value, Object rowObject, int column);

    public Object getCellValue(Object rowObject, int column) {
        return getValueAt(rowObject, column);
    }

    public void setValueAt(Object value, int row, int column) {
        setValueAt(value, rows.get(row), column);
        fireTableCellUpdated(row, column);
    }
}
