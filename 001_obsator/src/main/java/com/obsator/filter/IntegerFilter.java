package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;

/**
 * IntegerFilter is a convenience for NumberFilter.
 * Integer filter accept an int value by the
 * <CODE>accept</CODE> method.
 */
public class IntegerFilter
	extends NumberFilter {

	/**
	 * The int value that dictates the criteria of the filter
	 */
	protected int value;

	/**
	 * Create a IntegerFilter with int value of 0.
	 */
	public IntegerFilter() {
		this(0);
	}
	/**
	 * Check to see if the value is less than, less than or equal to,
	 * equal to, greater than or equal to, greater than or not equal to
	 * the filter value depending on comparison.
	 * @param value The value to check
	 * @return True if the value is the correct comparison
	 */
	public boolean accept(int value) {
		boolean retValue = false;
		// With no number set, only comparison 5 (not equal) accepts; every other comparison
		// rejects.
		if (number == null) {
			return (comparison == 5);
		}
		// Only codes 0 to 5 are handled; any other code leaves the result false.
		switch (comparison) {
			case 0: // less than
				retValue = value < this.value ;
				break ;
			case 1: // less than or equal
				retValue = value <= this.value ;
				break ;
			case 2: // equal
				retValue = value == this.value ;
				break ;
			case 3: // greater than or equal
				retValue = value >= this.value ;
				break ;
			case 4: // greater than
				retValue = value > this.value ;
				break ;
			case 5: // not equal
				retValue = (value != this.value) ;
				break ;
		}
		return retValue;
	}
	/**
	 * Check to see if the value is greater than, greater than or
	 * equal to, equal to, less than or equal to, or less than depending
	 * on comparison.
	 * @param value The value to check.
	 * @return Returns true if the value is the correct comparison
	 */
	public boolean accept(Object value) {

		// A null value matches only when acceptNull is set and no number is set, and comparison 5
		// inverts that. For example, acceptNull with no number gives true for comparison 2 and
		// false for 5.
		if (value == null) {
			boolean retValue = (acceptNull) ? (number == null) : false;
			if (comparison == 5)
				retValue = !retValue;
			return retValue;
		}
		// A non-Number value throws ClassCastException. Fractions are truncated, so 2.9 is
		// compared as 2.
		return accept(((Number) value).intValue()) ;
	}
	/**
	 * Converts a String to a number, sets the internal int to
	 * that value and returns true. If the string cannot be
	 * converted to a number, false is returned and no change
	 * occurs.
	 * @param STR The string to convert
	 * @return True if the conversion was successful
	 */
	public boolean fromString(String STR) {
		try {
			setNumber(new Integer(Integer.parseInt(STR))) ;
			return true ;
		}
		catch (NumberFormatException ex) {
		}
		return false ;
	}
	/**
	 * Return the number value
	 * @return The number value
	 */
	public Number getNumber() {
		// Returns null while number is unset, even when the int was given by the constructor or
		// setInt.
		return (number == null ? null : new Integer(value)) ;
	}
	/**
	 * Set the int value
	 * @param newValue The int value
	 */
	public void setInt(int newValue) {
		value = newValue ;
	}
	/**
	 * Set the number value. If number is null, the int value
	 * is left unchanged.
	 * @param number The number value
	 */
	public void setNumber(Number number) {
		if (number != null)
			value = number.intValue() ;
		this.number = number;
	}
	/**
	 * Create a IntegerFilter for the specified int value.
	 * @param value The int value used by the filter
	 */
	public IntegerFilter(int value) {
		AppInitializer.initialize();
		// number stays null, so accept(int) rejects everything except comparison 5 until setNumber
		// is called.
		this.value = value ;
	}
}
