package com.obsator.treetable.db;

import com.obsator.tree.TreeTableRow;

/**
 * Shows a header row's group value in the column it groups by.
 */
public class DefaultDatabaseAggregator implements DatabaseAggregator {

	protected DefaultDatabaseTreeTableModel model;

	public DefaultDatabaseAggregator(DefaultDatabaseTreeTableModel model) {
		this.model = model;
	}

	public Object getValueAt(TreeTableRow row, int column) {
		return model.isGroupedBy(row, column) ? model.groupCache.get(row) : null;
	}
}
