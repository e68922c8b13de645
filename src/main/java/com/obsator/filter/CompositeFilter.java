package com.obsator.filter;

/**
 * CompositeFilter is the base of the filters that combine other
 * table filters.
 * @see AndTableFilter
 * @see OrTableFilter
 */
public abstract class CompositeFilter
	extends TableFilter {

	/**
	 * The combined table filters
	 */
	protected TableFilter[] tableFilters;

	/**
	 * Create a CompositeFilter
	 * @param tableFilters The table filters to combine
	 */
	public CompositeFilter(TableFilter[] tableFilters) {
		super(null) ;
		this.tableFilters = tableFilters ;
	}
	public TableFilter[] getTableFilters() {
		return tableFilters ;
	}
}
