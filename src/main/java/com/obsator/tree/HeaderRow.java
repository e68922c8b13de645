package com.obsator.tree;

import java.util.AbstractList;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The row over a group: its children are the group's rows. It holds the row object of the
 * group's first data row.
 */
public class HeaderRow extends AggregateRow {

    public HeaderRow(Object userObject, int modelIndex) {
        super(userObject, modelIndex);
    }

    public boolean isHeader() {
        return true;
    }

    /**
     * A live list of this row's children. add inserts the child into this row, so its parent is
     * this row; set replaces a child in place and leaves the new child's parent as it was.
     */
    public List getChildList() {
        return new AbstractList() {
            public Object get(int index) {
                return getChildAt(index);
            }

            public int size() {
                return getChildCount();
            }

            public void add(int index, Object child) {
                insert((MutableTreeNode) child, index);
            }

            public Object set(int index, Object child) {
                return children.set(index, (TreeNode) child);
            }
        };
    }
}
