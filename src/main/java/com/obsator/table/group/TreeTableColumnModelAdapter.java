package com.obsator.table.group;

import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.table.TableColumnModel;

/**
 * Shows the rows of a tree of columns as a TableColumnModel: view column i is the column of
 * tree row i, so expanding a node brings in its children's columns. A change of the column tree
 * is told as the property "TreeTableColumnModel", a change of the JTree as
 * "TreeTableColumnModel.Tree".
 */
public interface TreeTableColumnModelAdapter extends TableColumnModel
{
    JTree getTree();

    TreeTableColumnModel getTreeTableColumnModel();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
