package com.obsator.table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * What a SortTableRenderer draws on the header: the sort position and
 * direction of each sorted column, and the column pressed with the mouse.
 * The SortTableModel keeps it up to date.
 */
public class SortHeaderState implements Serializable {

    /** The sort states by model column */
    private HashMap states = new HashMap();
    /** The pressed view column, -1 for none */
    private int pressedColumn = -1;
    /** The view column whose header cell has the focus */
    private int focusColumn = -1;

    /**
     * Returns the sort state of a model column, or null when it is not sorted.
     */
    public SortState getSortState(int field) {
        return (SortState) states.get(new Integer(field));
    }

    public int getSortColumnCount() {
        return states.size();
    }

    /**
     * Sorts a model column.
     *
     * @param field the model column
     * @param ascending the direction
     * @param add true to add the column after the sorted ones, false to sort
     *            it alone
     */
    public void setSortState(int field, boolean ascending, boolean add) {
        if (!add) states.clear();
        SortState state = getSortState(field);
        if (state == null) {
            state = new SortState();
            state.index = states.size() + 1;
            states.put(new Integer(field), state);
        }
        state.ascending = ascending;
    }

    /**
     * Unsorts a model column; the columns sorted after it move up one place.
     */
    public void removeColumn(int field) {
        SortState removed = (SortState) states.remove(new Integer(field));
        if (removed == null) return;
        for (Iterator i = states.values().iterator(); i.hasNext();) {
            SortState state = (SortState) i.next();
            if (state.index > removed.index) state.index--;
        }
    }

    public void clearSortStates() {
        states.clear();
    }

    public int getPressedColumn() {
        return pressedColumn;
    }

    public void setPressedColumn(int column) {
        pressedColumn = column;
    }

    /**
     * No rollover column is kept, so this returns -1.
     */
    public int getRolloverColumn() {
        return -1;
    }

    public void setFocusColumn(int column) {
        focusColumn = column;
    }

    /**
     * The sort of one column as the header shows it.
     */
    public static class SortState implements Serializable {
        /** The sort position, 1 for the first sorted column */
        public int index;
        public boolean ascending;
    }
}
