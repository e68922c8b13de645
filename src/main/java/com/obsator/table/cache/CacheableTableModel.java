package com.obsator.table.cache;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A TableModel whose rows a TableCache loads on demand.
 */
public interface CacheableTableModel extends TableModel {

	/**
	 * @return the rows from start up to endPlusOne, each an Object array of
	 *         column values
	 */
	public List getUncachedRows(int start, int endPlusOne);

	/**
	 * @return true if the model can load a range of rows, false if it loads
	 *         all rows at once
	 */
	public boolean isRangedModel();
}
