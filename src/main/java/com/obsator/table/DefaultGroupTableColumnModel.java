/*
 * Keeps a tree of columns under a root GroupTableColumn and tells GroupTableColumnModelListeners
 * of each insert and remove, naming the group, the column and its index. Parent lookups walk the
 * tree depth first from the root on every call, and getGroupColumn reports null for a top-level
 * column, so the root itself is never handed out as a group.
 */
package com.obsator.table;

import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;

import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;

/**
 * A GroupTableColumnModel over a root GroupTableColumn. Groups may also be filled directly
 * through GroupTableColumn.addColumn; the model reads the tree as it is.
 */
public class DefaultGroupTableColumnModel implements GroupTableColumnModel
{
	private final GroupTableColumn root;
	private final EventListenerList listenerList = new EventListenerList();

	public DefaultGroupTableColumnModel()
	{
		this(new GroupTableColumn(null));
	}

	public DefaultGroupTableColumnModel(GroupTableColumn root)
	{
		this.root = root;
	}

	public GroupTableColumn getRootGroupColumn()
	{
		return root;
	}

	public void insertColumnInto(TableColumn child, GroupTableColumn parent, int index)
	{
		parent.addColumn(child);
		// addColumn appends the child, so it is then moved from the last index to index; with
		// three children, inserting at 1 appends at 3 and moves 3 to 1.
		parent.moveColumn(parent.getTableColumnCount() - 1, index);
		// The event names the child itself when it is a group, otherwise the parent it went into.
		GroupTableColumn group = child instanceof GroupTableColumn ? (GroupTableColumn) child : parent;
		fireGroupColumnsChanged(true, new GroupTableColumnModelEvent(this, group, new TableColumn[] {child}, new int[] {index}));
	}

	public void removeColumnFromParent(TableColumn child)
	{
		GroupTableColumn parent = findParent(root, child);
		// A column found nowhere under the root is left alone and no event is fired.
		if (parent == null)
			return;
		// The index is read before the removal, so the event carries the position the column had.
		int index = parent.indexOfColumn(child);
		parent.removeColumn(child);
		fireGroupColumnsChanged(false, new GroupTableColumnModelEvent(this, parent, new TableColumn[] {child}, new int[] {index}));
	}

	public GroupTableColumn getGroupColumn(TableColumn column)
	{
		GroupTableColumn parent = findParent(root, column);
		// A column held directly by the root has no group to report.
		return parent == root ? null : parent;
	}

	public int getChildColumnCount(GroupTableColumn parent)
	{
		return parent.getTableColumnCount();
	}

	public TableColumn getChildColumn(GroupTableColumn parent, int index)
	{
		return parent.getTableColumnAt(index);
	}

	public int getIndexOfChildColumn(GroupTableColumn parent, TableColumn child)
	{
		return parent.indexOfColumn(child);
	}

	public void addGroupColumnModelListener(GroupTableColumnModelListener listener)
	{
		listenerList.add(GroupTableColumnModelListener.class, listener);
	}

	public void removeGroupColumnModelListener(GroupTableColumnModelListener listener)
	{
		listenerList.remove(GroupTableColumnModelListener.class, listener);
	}

	/**
	 * The group under group that holds column directly, searched depth first, or null.
	 */
	private static GroupTableColumn findParent(GroupTableColumn group, TableColumn column)
	{
		if (group.indexOfColumn(column) >= 0)
			return group;
		for (int i = 0; i < group.getTableColumnCount(); i++)
		{
			TableColumn child = group.getTableColumnAt(i);
			// Only group children are searched into; the first match in depth-first order wins, so
			// a column held in two groups reports the earlier one.
			GroupTableColumn parent = child instanceof GroupTableColumn ? findParent((GroupTableColumn) child, column) : null;
			if (parent != null)
				return parent;
		}
		return null;
	}

	private void fireGroupColumnsChanged(boolean inserted, GroupTableColumnModelEvent e)
	{
		Object[] listeners = listenerList.getListenerList();
		// Pairs are walked from the end, so the last listener added hears first; every entry is
		// cast unchecked, since only this listener type is ever added.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			GroupTableColumnModelListener listener = (GroupTableColumnModelListener) listeners[i + 1];
			if (inserted)
				listener.groupColumnsInserted(e);
			else
				listener.groupColumnsRemoved(e);
		}
	}
}
