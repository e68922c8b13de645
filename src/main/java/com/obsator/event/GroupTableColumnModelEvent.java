package com.obsator.event;

import java.util.EventObject;

import javax.swing.table.TableColumn;

import com.obsator.table.GroupTableColumn;

/**
 * Tells of columns inserted into or removed from a group of a GroupTableColumnModel.
 */
public class GroupTableColumnModelEvent extends EventObject
{
	private final GroupTableColumn groupColumn;
	private final TableColumn[] children;
	private final int[] childIndices;

	/**
	 * @param groupColumn the inserted group, or the group that gained or lost the children
	 * @param children the inserted or removed columns
	 * @param childIndices their indexes in their parent group
	 */
	public GroupTableColumnModelEvent(Object source, GroupTableColumn groupColumn, TableColumn[] children, int[] childIndices)
	{
		super(source);
		this.groupColumn = groupColumn;
		this.children = children;
		this.childIndices = childIndices;
	}

	public GroupTableColumn getGroupColumn()
	{
		return groupColumn;
	}

	public TableColumn[] getChildren()
	{
		return children;
	}

	public int[] getChildIndices()
	{
		return childIndices;
	}
}
