package com.obsator.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One row of a tree table: a node holding a row object and the index of the model row it
 * stands for. A header takes the model index of its first data row; the root has -1.
 */
public class TreeTableRow extends DefaultMutableTreeNode {

    protected int modelIndex;

    public TreeTableRow(Object userObject, int modelIndex) {
        super(userObject);
        this.modelIndex = modelIndex;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    /**
     * Whether the row's values are aggregated over other rows rather than read from its model
     * row: so for headers and footers.
     */
    public boolean isAggregate() {
        return false;
    }

    public boolean isHeader() {
        return false;
    }

    public boolean isFooter() {
        return false;
    }
}
