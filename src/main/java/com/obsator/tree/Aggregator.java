package com.obsator.tree;

/**
 * Gives the values of header and footer rows.
 */
public interface Aggregator {

    /**
     * @param row the header or footer
     * @param viewRow its row in the table
     * @param column the model column
     * @return the value shown in the cell
     */
    Object prepare(AggregateRow row, int viewRow, int column);
}
