package com.obsator.treetable.db;

import com.obsator.table.cache.DefaultTreeTableCache;

import java.util.List;

/**
 * A cache of the group values of header rows.
 */
public class DefaultGroupCache extends DefaultTreeTableCache {

	public DefaultGroupCache(AbstractDatabaseTreeTableModel model) {
		super(model);
	}

	/**
	 * @return the value that the header row groups by
	 */
	public Object get(Object row) {
		Object[] values = (Object[]) super.get(row);
		return values == null ? null : values[0];
	}

	protected List fetch(Object parent, int fromRow, int toRow) {
		return model.fetchGroups(parent, fromRow, toRow);
	}
}
