package com.obsator.table;

import javax.swing.table.TableColumnModel;

/**
 * A column model whose changes its vetoable listeners can refuse.
 */
public interface VetoableTableColumnModel extends TableColumnModel
{
	void addVetoableColumnModelListener(VetoableTableColumnModelListener listener);

	void removeVetoableColumnModelListener(VetoableTableColumnModelListener listener);
}
