package com.obsator.table.cache;

/**
 * Keeps the rows of a CacheableTableModel once they are loaded.
 */
public interface TableCache {

	public void setCacheTableModel(CacheableTableModel model);

	/**
	 * @return the value, loading its row first if it is not cached
	 */
	public Object getValueAt(int row, int column);

	public boolean isValueCached(int row, int column);

	public void removeAll();
}
