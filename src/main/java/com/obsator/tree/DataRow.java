package com.obsator.tree;

/**
 * A row that shows one model row.
 */
public class DataRow extends TreeTableRow {

    public DataRow(Object userObject, int modelIndex) {
        super(userObject, modelIndex);
    }
}
