package com.obsator.table;

/**
 * A model that sorts its rows by one or more columns.
 *
 * @see SortTableModel
 */
public interface SortListModel {

    /**
     * Returns the sort states in their precedence order, or null when no
     * column is sorted.
     */
    SortState[] getSortStates();
}
