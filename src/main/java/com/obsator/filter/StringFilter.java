package com.obsator.filter;

/**
 * StringFilter compares the text of a value with its pattern. The mode is
 * one of the comparison codes (0 less than, 1 less than or equal, 2 equal,
 * 3 greater than or equal, 4 greater than, 5 not equal); the comparison can
 * ignore case, and the result can be negated.
 */
public class StringFilter
	extends Filter {

	/**
	 * The comparison code, equal by default
	 */
	protected int mode = 2;
	/**
	 * Whether upper and lower case differ, true by default
	 */
	protected boolean caseSensitive = true;
	/**
	 * Whether the result is inverted
	 */
	protected boolean negate;

	/**
	 * Compare the value's text with the pattern by the mode.
	 * @param value The value to check
	 * @return True if the value is the correct comparison, inverted when negate is set
	 */
	public boolean accept(Object value) {
		boolean retValue = compare(mode, (value == null ? null : value.toString()), getPattern(),
			caseSensitive ? null : String.CASE_INSENSITIVE_ORDER) ;
		return negate ? !retValue : retValue ;
	}
	/**
	 * Return the pattern as text
	 * @return The pattern's text, or null
	 */
	public String getPattern() {
		return (filterPattern == null ? null : filterPattern.toString()) ;
	}
	public int getMode() {
		return mode ;
	}
	public void setMode(int mode) {
		this.mode = mode ;
	}
	public boolean isCaseSensitive() {
		return caseSensitive ;
	}
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive ;
	}
	public boolean isNegate() {
		return negate ;
	}
	public void setNegate(boolean negate) {
		this.negate = negate ;
	}
}
