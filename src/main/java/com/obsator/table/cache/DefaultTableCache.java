package com.obsator.table.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A TableCache that loads a block of rows from the missing row on, or all
 * rows if the model is not ranged.
 */
public class DefaultTableCache implements TableCache {

	protected CacheableTableModel model;

	// the rows loaded at once
	protected int blockSize = 100;

	// row index to Object array
	protected Map rows = new HashMap();

	public DefaultTableCache(CacheableTableModel model) {
		this.model = model;
	}

	public void setCacheTableModel(CacheableTableModel model) {
		this.model = model;
	}

	public Object getValueAt(int row, int column) {
		if (!isValueCached(row, column)) {
			int start = model.isRangedModel() ? row : 0;
			int end = model.getRowCount();
			if (model.isRangedModel()) {
				end = Math.min(end, row + blockSize);
			}
			List list = model.getUncachedRows(start, end);
			for (int i = 0; i < list.size(); i++) {
				rows.put(new Integer(start + i), list.get(i));
			}
		}
		Object[] values = (Object[]) rows.get(new Integer(row));
		return values == null ? null : values[column];
	}

	public boolean isValueCached(int row, int column) {
		return rows.containsKey(new Integer(row));
	}

	public void removeAll() {
		rows.clear();
	}
}
