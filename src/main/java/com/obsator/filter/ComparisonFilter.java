package com.obsator.filter;

/**
 * ComparisonFilter is the base of the filters that compare a value with
 * their pattern. The comparison codes are 0 less than, 1 less than or equal,
 * 2 equal, 3 greater than or equal, 4 greater than and 5 not equal.
 */
public abstract class ComparisonFilter
	extends Filter {

	/**
	 * The comparison code
	 */
	protected int comparison;

	/**
	 * Return the comparison code
	 * @return The comparison code
	 */
	public int getComparison() {
		return comparison ;
	}
	/**
	 * Set the comparison code
	 * @param comparison The comparison code
	 */
	public void setComparison(int comparison) {
		this.comparison = comparison ;
	}
}
