package com.obsator.filter;

/**
 * DoubleFilter is a convenience for NumberFilter that compares
 * values as doubles.
 */
public class DoubleFilter
	extends NumberFilter {

	/**
	 * Compare the value, as a double, with the filter's number.
	 * @param value The value to check
	 * @return True if the value is the correct comparison
	 */
	public boolean accept(Object value) {
		return compare(comparison, (value == null ? null : new Double(((Number) value).doubleValue())),
			getNumber(), null) ;
	}
	/**
	 * Converts a String to the filter's number and returns true. If the
	 * string cannot be converted, false is returned and no change occurs.
	 * @param STR The string to convert
	 * @return True if the conversion was successful
	 */
	public boolean fromString(String STR) {
		try {
			setNumber(Double.valueOf(STR)) ;
			return true ;
		}
		catch (NumberFormatException ex) {
		}
		return false ;
	}
	/**
	 * Return the number value
	 * @return The number value as a Double
	 */
	public Number getNumber() {
		return (number == null ? null : new Double(number.doubleValue())) ;
	}
	/**
	 * Set the number value
	 * @param number The number value
	 */
	public void setNumber(Number number) {
		this.number = number ;
	}
}
