/*
 * Accepts a row when any of its table filters accepts it, testing them in array order and stopping
 * at the first that passes; an empty array accepts no row.
 */
package com.obsator.filter;

import javax.swing.table.TableModel;

import com.obsator.table.ListTableModel;

/**
 * The OrTableFilter accepts the rows that any of its table filters accepts.
 */
public class OrTableFilter
	extends CompositeFilter {

	public OrTableFilter(TableFilter[] tableFilters) {
		super(tableFilters) ;
	}
	public boolean filter(ListTableModel tableModel, Object value) {
		for (int i = 0; i < tableFilters.length; i++) {
			if (tableFilters[i].filter(tableModel, value))
				return true ;
		}
		return false ;
	}
	/**
	 * Same short-circuit test, on a row index of a plain TableModel.
	 */
	public boolean filter(TableModel tableModel, int row) {
		for (int i = 0; i < tableFilters.length; i++) {
			if (tableFilters[i].filter(tableModel, row))
				return true ;
		}
		return false ;
	}
}
