package com.obsator.table.group;

import com.obsator.table.AdvancedJTable;
import com.obsator.table.ColumnTreeModel;
import com.obsator.table.DefaultVetoableColumnModel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

/**
 * Keeps the columns of the visible rows of its own JTree over a {@link TreeTableColumnModel}, in
 * row order; the root is not shown. Expanding a node adds its children's columns after its own,
 * collapsing it removes them.
 */
public class DefaultTreeTableColumnModelAdapter extends DefaultVetoableColumnModel
    implements TreeTableColumnModelAdapter, TreeExpansionListener, TreeModelListener
{
    private JTree tree;
    private TreeTableColumnModel treeTableColumnModel;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Construct an adapter over an empty column tree.
     */
    public DefaultTreeTableColumnModelAdapter()
    {
        this(new ColumnTreeModel(new String[0]));
    }

    public DefaultTreeTableColumnModelAdapter(TreeTableColumnModel model)
    {
        treeTableColumnModel = model;
        // Swing tells the listener added last first: the tree and its UI, added after this
        // adapter, have their rows up to date when the adapter is told.
        model.addTreeModelListener(this);
        tree = new JTree(model);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeExpansionListener(this);
        // The UI's listeners are added again after this adapter's, for the same reason.
        tree.updateUI();
        addRows(new TreePath(model.getRoot()));
    }

    public JTree getTree()
    {
        return tree;
    }

    public TreeTableColumnModel getTreeTableColumnModel()
    {
        return treeTableColumnModel;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Expands every node, so that every column shows.
     */
    public void expandAll()
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            tree.expandRow(row);
        }
    }

    /**
     * Collapses every node, so that only the columns of the root's children show.
     */
    public void collapseAll()
    {
        // From the bottom up, so that the nodes inside a node are collapsed before it.
        for (int row = tree.getRowCount() - 1; row >= 0; row--)
        {
            tree.collapseRow(row);
        }
    }

    // adds the columns of the visible rows at or below path that are missing, at their row
    private void addRows(TreePath path)
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath rowPath = tree.getPathForRow(row);
            TableColumn column = treeTableColumnModel.getColumn(rowPath.getLastPathComponent());

            if (path.isDescendant(rowPath) && !tableColumns.contains(column))
            {
                int index = Math.min(row, tableColumns.size());
                tableColumns.insertElementAt(column, index);
                column.addPropertyChangeListener(this);
                totalColumnWidth = -1;
                fireColumnAdded(new TableColumnModelEvent(this, 0, index));
            }
        }
    }

    // removes the columns whose nodes are no longer visible rows; an AdvancedJScrollPane's filler
    // column stays
    private void removeHiddenRows()
    {
        Vector shown = new Vector();

        for (int row = 0; row < tree.getRowCount(); row++)
        {
            shown.add(treeTableColumnModel.getColumn(tree.getPathForRow(row).getLastPathComponent()));
        }

        for (int i = tableColumns.size() - 1; i >= 0; i--)
        {
            if (!shown.contains(tableColumns.get(i)) && !AdvancedJTable.isDummyColumn((TableColumn) tableColumns.get(i)))
            {
                removeColumn((TableColumn) tableColumns.get(i));
            }
        }
    }

    public void treeExpanded(TreeExpansionEvent e)
    {
        addRows(e.getPath());
    }

    public void treeCollapsed(TreeExpansionEvent e)
    {
        removeHiddenRows();
    }

    public void treeNodesChanged(TreeModelEvent e)
    {
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
        addRows(e.getTreePath());
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
        removeHiddenRows();
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
        removeHiddenRows();
        addRows(e.getTreePath());
    }
}
