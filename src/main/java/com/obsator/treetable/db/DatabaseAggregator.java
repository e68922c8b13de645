package com.obsator.treetable.db;

import com.obsator.tree.TreeTableRow;

/**
 * Gives the values of the header rows of a database tree table.
 */
public interface DatabaseAggregator {

	public Object getValueAt(TreeTableRow row, int column);
}
