package com.obsator.filter;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A Filter tells whether a single value passes a condition. A TableFilter
 * applies a Filter to the values of one table column.
 * @see TableFilter
 */
public abstract class Filter
	implements Serializable {

	/**
	 * Whether a null value may pass the filter
	 */
	protected boolean acceptNull;
	/**
	 * The pattern values are tested against
	 */
	protected Object filterPattern;

	/**
	 * Check to see if the value passes the filter.
	 * @param value The value to check
	 * @return True if the value passes the filter
	 */
	public abstract boolean accept(Object value) ;
	/**
	 * Return whether a null value may pass the filter
	 * @return True if a null value may pass the filter
	 */
	public boolean getAcceptNull() {
		return acceptNull ;
	}
	/**
	 * Set whether a null value may pass the filter
	 * @param acceptNull True if a null value may pass the filter
	 */
	public void setAcceptNull(boolean acceptNull) {
		this.acceptNull = acceptNull ;
	}
	/**
	 * Return the filter pattern
	 * @return The filter pattern
	 */
	public Object getFilterPattern() {
		return filterPattern ;
	}
	/**
	 * Set the filter pattern
	 * @param pattern The filter pattern
	 */
	public void setFilterPattern(Object pattern) {
		filterPattern = pattern ;
	}
	/**
	 * Compare a value with a pattern by a comparison code: 0 less than,
	 * 1 less than or equal, 2 equal, 3 greater than or equal, 4 greater than,
	 * 5 not equal. When the value or the pattern is null, only a null value
	 * against a null pattern matches, and only if acceptNull is set; code 5
	 * inverts that.
	 * @param comparison The comparison code
	 * @param value The value to check
	 * @param pattern The value to compare with
	 * @param comparator The comparator, or null to compare as Comparable
	 * @return True if the value is the correct comparison
	 */
	protected boolean compare(int comparison, Object value, Object pattern, Comparator comparator) {
		if (value == null || pattern == null) {
			boolean retValue = acceptNull && value == null && pattern == null ;
			return (comparison == 5) ? !retValue : retValue ;
		}
		int result = (comparator == null) ? ((Comparable) value).compareTo(pattern)
			: comparator.compare(value, pattern) ;
		switch (comparison) {
			case 0: return result < 0 ;
			case 1: return result <= 0 ;
			case 2: return result == 0 ;
			case 3: return result >= 0 ;
			case 4: return result > 0 ;
			case 5: return result != 0 ;
		}
		return false ;
	}
}
