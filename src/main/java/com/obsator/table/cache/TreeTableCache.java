package com.obsator.table.cache;

import com.obsator.treetable.db.AbstractDatabaseTreeTableModel;

/**
 * Keeps the values of the rows of a database tree table model once they are
 * loaded.
 */
public interface TreeTableCache {

	public void setCacheTreeTableModel(AbstractDatabaseTreeTableModel model);

	/**
	 * @return the value of a row node, loading it first if it is not cached
	 */
	public Object get(Object row);
}
