package com.obsator.table;

import java.io.Serializable;

/**
 * The sort of one column: its model index and its direction.
 *
 * @see SortTableModel#getSortStates()
 */
public class SortState implements Serializable {

    private int field;
    private boolean ascending;

    /**
     * Create an ascending sort state.
     *
     * @param field the model column
     */
    public SortState(int field) {
        this(field, true);
    }

    public SortState(int field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    /**
     * Returns the model column.
     */
    public int getField() {
        return field;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * Turns the direction round.
     */
    public void flip() {
        ascending = !ascending;
    }
}
