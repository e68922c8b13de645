package com.obsator.filter;

/**
 * Converts the filters of another table library, which the filter-state
 * converters do not know, into filters of this library.
 */
public interface FilterConverter {

	/**
	 * Convert a filter of the other library
	 * @param filter The other library's filter
	 * @param classLoader The class loader of the other library's classes
	 * @return The converted filter
	 */
	Filter convertFilter(Object filter, ClassLoader classLoader) throws Exception ;
	/**
	 * Convert a table filter of the other library
	 * @param tableFilter The other library's table filter
	 * @param classLoader The class loader of the other library's classes
	 * @return The converted table filter
	 */
	TableFilter convertTableFilter(Object tableFilter, ClassLoader classLoader) throws Exception ;
}
