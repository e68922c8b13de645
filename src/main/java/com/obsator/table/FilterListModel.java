package com.obsator.table;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;

import com.obsator.event.ReorderEvent;
import com.obsator.filter.TableFilter;
import com.obsator.util.IndexList;

/**
 * Shows the rows of a ListTableModel that pass a TableFilter, in model order.
 * <pre>
 *     FilterListModel model = new FilterListModel( master ) ;
 *     model.setTableFilter( filter ) ;
 * </pre>
 *
 * @see TableFilter
 */
public class FilterListModel extends ListTableMap {

    /** The filter the rows must pass; null lets every row pass */
    protected TableFilter tableFilter;

    /** The model rows that pass the filter; null while there is no filter */
    private int[] rowIndexes;

    /**
     * Create a FilterListModel that shows every row of a model.
     *
     * @param model the model to filter
     */
    public FilterListModel(ListTableModel model) {
        super(model);
    }

    /**
     * Shows only the rows that pass the filter.
     *
     * @param filter the filter the rows must pass, or null for every row
     */
    public void setTableFilter(TableFilter filter) {
        int[] shown = rowIndexes;
        int[] rowMap = new int[getRowCount()];
        tableFilter = filter;
        filterRows();
        // Listeners that keep rows in an order of their own, such as a SortTableModel on top,
        // learn where each row that was shown goes.
        for (int row = 0; row < rowMap.length; row++) {
            int modelRow = shown == null ? row : shown[row];
            rowMap[row] = rowIndexes == null ? modelRow : Math.max(-1, Arrays.binarySearch(rowIndexes, modelRow));
        }
        fireRowsReordered(new ReorderEvent(this, rowMap));
        fireTableChanged(new TableModelEvent(this));
    }

    public int convertRowIndexToModel(int row) {
        return rowIndexes == null ? row : rowIndexes[row];
    }

    public int getRowCount() {
        return rowIndexes == null ? super.getRowCount() : rowIndexes.length;
    }

    /**
     * Returns the row objects that pass the filter, or null when the model
     * keeps no row list.
     */
    public List getRows() {
        final List rows = super.getRows();
        if (rows == null || rowIndexes == null) {
            return rows;
        }
        return new AbstractList() {
            public Object get(int index) {
                return rows.get(rowIndexes[index]);
            }

            public int size() {
                return rowIndexes.length;
            }
        };
    }

    /**
     * Filters the model's rows again, then tells the listeners that the data
     * changed.
     */
    public void tableChanged(TableModelEvent e) {
        filterRows();
        // Row numbers of the model's event are not rows of this model once it filters.
        super.tableChanged(rowIndexes == null || e.getFirstRow() == TableModelEvent.HEADER_ROW ? e
                : new TableModelEvent(this));
    }

    private void filterRows() {
        rowIndexes = null;
        if (tableFilter != null) {
            int count = tableModel.getRowCount();
            IndexList rows = new IndexList(count);
            for (int row = 0; row < count; row++) {
                if (tableFilter.filter(tableModel, row)) {
                    rows.add(row);
                }
            }
            rowIndexes = rows.toArray();
        }
    }

    /**
     * The model's row map does not tell where the filtered rows go.
     */
    public void rowsReordered(ReorderEvent event) {
        fireRowsReordered(new ReorderEvent(this, rowIndexes == null ? event.getRowMap() : null));
    }
}
