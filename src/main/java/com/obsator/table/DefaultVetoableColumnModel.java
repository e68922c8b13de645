/*
 * Each add, move and remove first builds a TableColumnModelEvent and offers it to the vetoable
 * listeners through isAllowed, and goes ahead only if none of them throws a
 * ColumnModelVetoException.
 */
package com.obsator.table;

import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Asks its vetoable listeners before each add, move and remove. A refused change is dropped
 * silently, since TableColumnModel's methods cannot throw.
 */
public class DefaultVetoableColumnModel extends DefaultTableColumnModel implements VetoableTableColumnModel
{
	public void addVetoableColumnModelListener(VetoableTableColumnModelListener listener)
	{
		listenerList.add(VetoableTableColumnModelListener.class, listener);
	}

	public void removeVetoableColumnModelListener(VetoableTableColumnModelListener listener)
	{
		listenerList.remove(VetoableTableColumnModelListener.class, listener);
	}

	public void addColumn(TableColumn column)
	{
		// The event spans 0 to the current count, the index the new column will take.
		if (isAllowed(0, new TableColumnModelEvent(this, 0, getColumnCount())))
			super.addColumn(column);
	}

	public void moveColumn(int columnIndex, int newIndex)
	{
		if (isAllowed(1, new TableColumnModelEvent(this, columnIndex, newIndex)))
			super.moveColumn(columnIndex, newIndex);
	}

	public void removeColumn(TableColumn column)
	{
		int index = tableColumns.indexOf(column);
		// A column not in the model is not offered to the listeners.
		if (index == -1 || isAllowed(2, new TableColumnModelEvent(this, index, 0)))
			super.removeColumn(column);
	}

	/**
	 * @param change 0 add, 1 move, 2 remove
	 */
	private boolean isAllowed(int change, TableColumnModelEvent e)
	{
		Object[] listeners = listenerList.getListenerList();
		try
		{
			// The last listener added is asked first, so earlier ones may already have been told
			// of a change that a later one refuses.
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				if (listeners[i] != VetoableTableColumnModelListener.class)
					continue;
				VetoableTableColumnModelListener listener = (VetoableTableColumnModelListener) listeners[i + 1];
				if (change == 0)
					listener.columnWillBeAdded(e);
				else if (change == 1)
					listener.columnWillBeMoved(e);
				else
					listener.columnWillBeRemoved(e);
			}
		}
		catch (ColumnModelVetoException ex)
		{
			// The first veto ends the loop, so the listeners after it are never asked.
			return false;
		}
		return true;
	}
}
