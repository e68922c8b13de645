package com.obsator.table;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel over a list of row objects. Here a row object is an Object
 * array holding the row's value for each column; subclasses that keep other
 * row objects override getCellValue.
 */
public class ListTableModel extends AbstractTableModel {

    /** The row objects */
    protected List rows;
    /** The column names */
    protected String[] columnNames;

    /**
     * Create a ListTableModel
     *
     * @param rows the row objects, each an Object array of column values
     * @param columnNames the column names
     */
    public ListTableModel(List rows, String[] columnNames) {
        this.rows = rows;
        this.columnNames = columnNames;
    }

    /**
     * Returns the row objects in model order.
     */
    public List getRows() {
        return rows;
    }

    /**
     * Returns a row object's value in a column.
     *
     * @param rowObject a row object of this model
     * @param column the model column
     */
    public Object getCellValue(Object rowObject, int column) {
        return ((Object[]) rowObject)[column];
    }

    /**
     * Removes rows.
     *
     * @param rows the indexes of the rows to remove
     */
    public void removeRows(int[] rows) {
        int[] sorted = (int[]) rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            this.rows.remove(sorted[i]);
            fireTableRowsDeleted(sorted[i], sorted[i]);
        }
    }

    public Object getValueAt(int row, int column) {
        return getCellValue(rows.get(row), column);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }
}
