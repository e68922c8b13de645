package com.obsator.table.db;

import com.obsator.filter.TableFilter;
import com.obsator.table.SortListModel;
import com.obsator.table.SortState;
import com.obsator.table.cache.CacheableTableModel;
import com.obsator.table.cache.TableCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * A read-only TableModel over a database query. The row count and the rows
 * are read by the subclass and kept in a TableCache until the next table
 * changed event.
 */
public abstract class AbstractDatabaseTableModel extends AbstractTableModel
		implements CacheableTableModel, SortListModel {

	protected TableCache cache;

	// the model's own filter and sort states, which make the where and order
	// by clauses
	protected final AbstractDatabaseTableModel dbFilter = this;
	protected final SortListModel dbSorter = this;

	private TableFilter tableFilter;
	private SortState[] sortStates;

	// true to read the rows a range at a time
	protected boolean rangedModel = true;

	// the row count read, or -1
	private int rowCount = -1;

	public AbstractDatabaseTableModel(TableCache cache) {
		this.cache = cache;
		cache.setCacheTableModel(this);
	}

	/**
	 * Drops the cached row count and rows, so that they are read again.
	 */
	public void fireTableChanged(TableModelEvent e) {
		rowCount = -1;
		cache.removeAll();
		super.fireTableChanged(e);
	}

	public int getRowCount() {
		if (rowCount < 0) {
			rowCount = readRowCount();
		}
		return rowCount;
	}

	public List getUncachedRows(int start, int endPlusOne) {
		return retrieveRows(start, endPlusOne);
	}

	public SortState[] getSortStates() {
		return sortStates;
	}

	public TableFilter getTableFilter() {
		return tableFilter;
	}

	public Object getValueAt(int row, int column) {
		return cache.getValueAt(row, column);
	}

	public boolean isRangedModel() {
		return rangedModel;
	}

	public boolean isValueCached(int row, int column) {
		return cache.isValueCached(row, column);
	}

	/**
	 * Builds the order by clause from the sort states.
	 */
	public abstract void orderByClause();

	/**
	 * @return the number of rows of the query
	 */
	public abstract int readRowCount();

	/**
	 * @return the value of column i+1 of the current row
	 */
	protected Object retrieveFromDB(ResultSet rs, int i) throws SQLException {
		return rs.getObject(i + 1);
	}

	/**
	 * @return the value of column i+1 of the current row as the given class
	 */
	protected Object retrieveFromDB(ResultSet rs, int i, Class type)
			throws SQLException {
		return rs.getObject(i + 1, type);
	}

	/**
	 * @return the rows from start up to endplusone, each an Object array
	 */
	public abstract List retrieveRows(int start, int endplusone);

	/**
	 * Sorts the rows by the sort states in the order by clause, then reads
	 * them again.
	 */
	public void setSortStates(SortState[] sortStates) {
		this.sortStates = sortStates;
		orderByClause();
		fireTableDataChanged();
	}

	/**
	 * Filters the rows by the table filter in the where clause, then reads
	 * them again.
	 */
	public void setTableFilter(TableFilter tableFilter) {
		this.tableFilter = tableFilter;
		whereClause();
		fireTableDataChanged();
	}

	/**
	 * Builds the where clause from the table filter.
	 */
	public abstract void whereClause();
}
