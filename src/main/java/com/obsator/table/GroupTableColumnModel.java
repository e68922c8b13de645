package com.obsator.table;

import javax.swing.table.TableColumn;

import com.obsator.event.GroupTableColumnModelListener;

/**
 * The tree of header groups over a table's columns: the root's children are the top-level
 * groups; a column that no group holds is ungrouped.
 */
public interface GroupTableColumnModel
{
	GroupTableColumn getRootGroupColumn();

	/**
	 * Inserts a group or a column into parent at index and fires groupColumnsInserted.
	 */
	void insertColumnInto(TableColumn child, GroupTableColumn parent, int index);

	/**
	 * Removes a group or a column from its group and fires groupColumnsRemoved.
	 */
	void removeColumnFromParent(TableColumn child);

	/**
	 * The group that holds the column directly, or null when it is ungrouped.
	 */
	GroupTableColumn getGroupColumn(TableColumn column);

	int getChildColumnCount(GroupTableColumn parent);

	TableColumn getChildColumn(GroupTableColumn parent, int index);

	/**
	 * The index of child in parent, or -1.
	 */
	int getIndexOfChildColumn(GroupTableColumn parent, TableColumn child);

	void addGroupColumnModelListener(GroupTableColumnModelListener listener);

	void removeGroupColumnModelListener(GroupTableColumnModelListener listener);
}
