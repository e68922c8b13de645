package com.obsator.table;

import javax.swing.event.TableColumnModelEvent;

/**
 * Thrown by a VetoableTableColumnModelListener to refuse a change of the column model.
 */
public class ColumnModelVetoException extends Exception
{
	private final TableColumnModelEvent event;

	public ColumnModelVetoException(TableColumnModelEvent event)
	{
		this.event = event;
	}

	/**
	 * The refused change.
	 */
	public TableColumnModelEvent getEvent()
	{
		return event;
	}
}
