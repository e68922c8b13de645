package com.obsator.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;

/**
 * Keeps the groups of a GroupTableHeader in the view order of their columns: when a group is
 * inserted, or the header gets a table, the group tree is put in view order. It registers
 * itself, and follows the header to a new group model.
 */
class HeaderObserver implements GroupTableColumnModelListener, PropertyChangeListener
{
	private final GroupTableHeader header;

	HeaderObserver(GroupTableHeader header)
	{
		this.header = header;
		header.addPropertyChangeListener(this);
		header.getGroupColumnModel().addGroupColumnModelListener(this);
		reorder();
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		if ("groupColumnModel".equals(e.getPropertyName()))
		{
			((GroupTableColumnModel) e.getOldValue()).removeGroupColumnModelListener(this);
			((GroupTableColumnModel) e.getNewValue()).addGroupColumnModelListener(this);
		}
		else if ("table".equals(e.getPropertyName()))
			reorder();
	}

	public void groupColumnsInserted(GroupTableColumnModelEvent e)
	{
		reorder();
	}

	public void groupColumnsRemoved(GroupTableColumnModelEvent e)
	{
	}

	private void reorder()
	{
		if (header.getTable() != null)
			header.reorderRootGroup();
	}
}
