package com.obsator.table;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.event.ReorderEvent;
import com.obsator.table.group.TreeTableColumnModel;

/**
 * The tree of a table's columns that TableAssistant keeps and ColumnChooser shows: under a root
 * without data, a node per column or header group whose user object is a Vector of [Boolean
 * visible, header value, Integer width, TableColumn]. The visible flags are the truth; the check
 * box selection model that the chooser's tree shows holds the visible leaves, with partial
 * selection, and a check the user changes there is read back into the flags.
 */
public class ColumnTreeModel extends DefaultTreeModel implements TreeTableColumnModel, ReorderModel
{
	private final String[] columnNames;
	private Class[] columnClasses;
	private boolean allowEditing = true;
	private final CheckBoxTreeSelectionModel checkModel;
	private boolean syncing;

	public ColumnTreeModel(String[] columnNames)
	{
		super(new DefaultMutableTreeNode());
		this.columnNames = columnNames;
		checkModel = new CheckBoxTreeSelectionModel(this);
		checkModel.setPartialSelection(true);
		checkModel.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				if (!syncing)
					readChecks();
			}
		});
	}

	public void setColumnClasses(Class[] columnClasses)
	{
		this.columnClasses = columnClasses;
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Class getColumnClass(int column)
	{
		return columnClasses == null ? Object.class : columnClasses[column];
	}

	/**
	 * The header value, the one value a node shows.
	 */
	public Object getValueAt(Object node, int column)
	{
		return getHeaderValue(node);
	}

	public boolean isCellEditable(Object node, int column)
	{
		return allowEditing;
	}

	public void setValueAt(Object value, Object node, int column)
	{
		setHeaderValue(value, node);
	}

	/**
	 * Whether the chooser may edit the header values.
	 */
	public void setAllowEditing(boolean allowEditing)
	{
		this.allowEditing = allowEditing;
	}

	/**
	 * Appends a node with this user object under the root.
	 */
	public void add(Object userObject)
	{
		MutableTreeNode root = (MutableTreeNode) getRoot();
		insertNodeInto(new DefaultMutableTreeNode(userObject), root, root.getChildCount());
	}

	/**
	 * Removes every node under the root.
	 */
	public void clear()
	{
		((DefaultMutableTreeNode) getRoot()).removeAllChildren();
		reload();
		updateChecks();
	}

	public void insertNodeInto(MutableTreeNode child, MutableTreeNode parent, int index)
	{
		super.insertNodeInto(child, parent, index);
		updateChecks();
	}

	public void removeNodeFromParent(MutableTreeNode node)
	{
		super.removeNodeFromParent(node);
		updateChecks();
	}

	/**
	 * Moves the children first to last of parent so that the first of them ends at newIndex, an
	 * index among the children without them.
	 */
	public void moveNode(MutableTreeNode parent, int first, int last, int newIndex)
	{
		List moved = new ArrayList();
		for (int i = first; i <= last; i++)
			moved.add(parent.getChildAt(i));
		for (int i = 0; i < moved.size(); i++)
			super.removeNodeFromParent((MutableTreeNode) moved.get(i));
		for (int i = 0; i < moved.size(); i++)
			super.insertNodeInto((MutableTreeNode) moved.get(i), parent, newIndex + i);
		updateChecks();
	}

	/**
	 * The column of a node; null for the root.
	 */
	public TableColumn getColumn(Object node)
	{
		Vector data = getData(node);
		return data == null ? null : (TableColumn) data.get(3);
	}

	public void setColumn(TableColumn column, Object node)
	{
		getData(node).set(3, column);
	}

	public Object getHeaderValue(Object node)
	{
		Vector data = getData(node);
		return data == null ? null : data.get(1);
	}

	public void setHeaderValue(Object value, Object node)
	{
		getData(node).set(1, value);
		nodeChanged((TreeNode) node);
	}

	public int getWidth(Object node)
	{
		return ((Integer) getData(node).get(2)).intValue();
	}

	public void setWidth(int width, Object node)
	{
		getData(node).set(2, new Integer(width));
	}

	public boolean isVisible(TreePath path)
	{
		return ((Boolean) getData(path.getLastPathComponent()).get(0)).booleanValue();
	}

	/**
	 * Sets the flag of this node alone.
	 */
	public void setVisible(TreePath path, boolean visible)
	{
		getData(path.getLastPathComponent()).set(0, Boolean.valueOf(visible));
		updateChecks();
	}

	/**
	 * Sets the flag of this node and, with cascade, makes its groups agree: shown, they are all
	 * shown; hidden, each group without a shown child is hidden.
	 */
	public void setVisibleCascading(TreePath path, boolean visible, boolean cascade)
	{
		getData(path.getLastPathComponent()).set(0, Boolean.valueOf(visible));
		for (TreePath parent = path.getParentPath(); cascade && parent != null && parent.getParentPath() != null; parent = parent.getParentPath())
		{
			boolean shown = visible;
			Object group = parent.getLastPathComponent();
			for (int i = 0; !shown && i < getChildCount(group); i++)
				shown = isVisible(parent.pathByAddingChild(getChild(group, i)));
			getData(group).set(0, Boolean.valueOf(shown));
		}
		updateChecks();
	}

	/**
	 * Shows or hides the node with all the nodes under it, as a check in the chooser does; with
	 * cascade the groups above it follow.
	 */
	public void updateVisibility(TreePath path, boolean visible, boolean cascade)
	{
		Enumeration nodes = ((DefaultMutableTreeNode) path.getLastPathComponent()).breadthFirstEnumeration();
		while (nodes.hasMoreElements())
			getData(nodes.nextElement()).set(0, Boolean.valueOf(visible));
		setVisibleCascading(path, visible, cascade);
	}

	/**
	 * The check box selection of this tree, rebuilt from the visible flags; a check the user
	 * changes there is read back into the flags.
	 */
	public CheckBoxTreeSelectionModel getCheckBoxSelectionModel()
	{
		updateChecks();
		return checkModel;
	}

	public void addReorderListener(ReorderListener listener)
	{
		listenerList.add(ReorderListener.class, listener);
	}

	public void removeReorderListener(ReorderListener listener)
	{
		listenerList.remove(ReorderListener.class, listener);
	}

	/**
	 * Tells the reorder listeners that the rows are about to move, or have moved.
	 *
	 * @param rowMap for each old row its new row, or null when it is not known
	 */
	public void fireRowsMapped(int[] rowMap)
	{
		ReorderEvent e = new ReorderEvent(this, rowMap);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == ReorderListener.class)
				((ReorderListener) listeners[i + 1]).rowsReordered(e);
	}

	private Vector getData(Object node)
	{
		return (Vector) ((DefaultMutableTreeNode) node).getUserObject();
	}

	/**
	 * Checks the visible nodes without children whose groups are all visible too.
	 */
	private void updateChecks()
	{
		List checked = new ArrayList();
		Enumeration nodes = ((DefaultMutableTreeNode) getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			boolean shown = node.isLeaf() && node != getRoot();
			for (TreeNode n = node; shown && n != getRoot(); n = n.getParent())
				shown = isVisible(new TreePath(n));
			if (shown)
				checked.add(new TreePath(node.getPath()));
		}
		syncing = true;
		try
		{
			checkModel.setModel(this);
			checkModel.addSelectionPaths((TreePath[]) checked.toArray(new TreePath[checked.size()]));
		}
		finally
		{
			syncing = false;
		}
	}

	/**
	 * A node is visible when it is checked, or partly checked through the nodes under it.
	 */
	private void readChecks()
	{
		Enumeration nodes = ((DefaultMutableTreeNode) getRoot()).preorderEnumeration();
		nodes.nextElement();
		while (nodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			getData(node).set(0, Boolean.valueOf(checkModel.getPathSelectionState(new TreePath(node.getPath())) != 1));
		}
	}
}
