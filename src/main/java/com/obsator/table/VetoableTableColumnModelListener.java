package com.obsator.table;

import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * A column model listener that is asked before each add, move and remove and can refuse it.
 */
public interface VetoableTableColumnModelListener extends TableColumnModelListener
{
	void columnWillBeAdded(TableColumnModelEvent e) throws ColumnModelVetoException;

	void columnWillBeMoved(TableColumnModelEvent e) throws ColumnModelVetoException;

	void columnWillBeRemoved(TableColumnModelEvent e) throws ColumnModelVetoException;
}
