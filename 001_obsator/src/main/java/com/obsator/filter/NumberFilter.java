package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;

/**
 * NumberFilter is a convenience for ComparisonFilter.
 * Subclasses hold a number of a specific primitive type
 * and compare values against it.
 */
public abstract class NumberFilter
	extends ComparisonFilter {

	/**
	 * The abstract number holds the reference value of the filter
	 */
	Number number;

	/**
	 * Create the NumberFilter.
	 */
	public NumberFilter() {
		AppInitializer.initialize();
	}

	/**
	 * Parse a string into the filter's value
	 * @param STR The string to parse
	 * @return True if the string could be parsed
	 */
	public abstract boolean fromString(String STR) ;
	/**
	 * Return the filter pattern
	 * @return The filter pattern
	 */
	public Object getFilterPattern() {
		// Null until a number is set; the subclasses' getNumber also return null in that case.
		return (number == null ? null : getNumber()) ;
	}
	/**
	 * Get the abstract number value
	 * @return The abstract value
	 */
	public abstract Number getNumber() ;
	/**
	 * Set the filter pattern
	 * @param pattern The filter pattern
	 */
	public void setFilterPattern(Object pattern) {
		// A non-Number pattern throws ClassCastException. Null clears the number while the
		// primitive value is kept.
		setNumber((Number)pattern) ;
	}
	/**
	 * Set the abstract Number value
	 * @param number The number value
	 */
	public abstract void setNumber(Number number) ;
}
