/*
 * Combines table filters with and: a value or a model row passes only when every combined filter
 * accepts it.
 */
package com.obsator.filter;

import javax.swing.table.TableModel;

import com.obsator.table.ListTableModel;

/**
 * The AndTableFilter accepts the rows that all of its table filters accept.
 */
public class AndTableFilter
	extends CompositeFilter {

	public AndTableFilter(TableFilter[] tableFilters) {
		super(tableFilters) ;
	}
	public boolean filter(ListTableModel tableModel, Object value) {
		// Stops at the first filter that rejects, so later filters are not asked; an empty array
		// accepts everything.
		for (int i = 0; i < tableFilters.length; i++) {
			if (!tableFilters[i].filter(tableModel, value))
				return false ;
		}
		return true ;
	}
	public boolean filter(TableModel tableModel, int row) {
		for (int i = 0; i < tableFilters.length; i++) {
			if (!tableFilters[i].filter(tableModel, row))
				return false ;
		}
		return true ;
	}
}
