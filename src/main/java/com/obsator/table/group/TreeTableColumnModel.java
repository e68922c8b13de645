package com.obsator.table.group;

import com.obsator.treetable.TreeTableModel;

import javax.swing.table.TableColumn;

/**
 * The tree of header columns that a {@link TreeTableHeader} drills down: every node stands for
 * a column, and expanding a node shows its children's columns in a group under it.
 */
public interface TreeTableColumnModel extends TreeTableModel
{
    /**
     * @param node a node of this model
     * @return the column the node stands for
     */
    TableColumn getColumn(Object node);
}
