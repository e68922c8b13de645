package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.table.ListTableModel;

import javax.swing.table.TableModel;

/**
 * The NotTableFilter takes a TableFilter as an argument and returns true when
 * the original filter returns false and filters out rows accepted by the original
 * @see TableFilter
 */
public class NotTableFilter extends TableFilter {
	protected TableFilter tableFilter ;
	/**
	 * Create a NotTableFilter that inverts the given filter
	 */
	public NotTableFilter(TableFilter tableFilter) {
		// A null filter fails here with NullPointerException. The wrapper shares the wrapped
		// filter's getFilter() value.
		super(tableFilter.getFilter());
		AppInitializer.initialize();
		this.tableFilter = tableFilter ;
	}
	/**
	 * Returns the inverse of the wrapped filter's result.
	 *
	 * @param tableModel The ListTableModel model of the table.
	 * @param value The Object from the table model to check for inclusion.
	 * @return True if the wrapped filter rejects the value, otherwise false.
	 */
	public boolean filter(ListTableModel tableModel, Object value) {
		// Exceptions from the wrapped filter pass through unchanged, such as ListTableFilter's
		// object form.
		return !tableFilter.filter(tableModel, value) ;
	}

	public TableFilter getTableFilter() {
		return tableFilter;
	}
	/**
	 * Set the column on this filter and on the wrapped filter.
	 * @param column The column to filter on.
	 */
	public void setColumn(int column) {
		super.setColumn(column);
		// The wrapped filter must test the same column, or the inversion would apply to a
		// different column.
		tableFilter.setColumn(column);
	}
	public boolean filter(TableModel tableModel, int row) {
		return !tableFilter.filter(tableModel, row) ;
	}
}
