package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;

/**
 * LongFilter is a convenience for NumberFilter.
 * LongFilter filter accept a long value by the
 * <CODE>accept</CODE> method.
 */
public class LongFilter
	extends NumberFilter {

	/**
	 * The long value that dictates the criteria of the filter
	 */
	protected long value;

	/**
	 * Create a LongFilter with long value of 0.
	 */
	public LongFilter() {
		this(0L);
	}
	/**
	 * Check to see if the value is less than, less than or equal to,
	 * equal to, greater than or equal to, greater than or not equal to
	 * the filter value depending on comparison.
	 * @param value The value to check
	 * @return True if the value is the correct comparison
	 */
	public boolean accept(long value) {
		boolean retValue = false;
		// With no number set, only comparison 5 (not equal) accepts.
		if (number == null) {
			return (comparison == 5);
		}
		// Codes outside 0 to 5 match nothing.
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

		// A null value matches only with acceptNull and no number set; comparison 5 inverts the
		// result.
		if (value == null) {
			boolean retValue = (acceptNull) ? (number == null) : false;
			if (comparison == 5)
				retValue = !retValue;
			return retValue;
		}
		// A non-Number value throws ClassCastException. Decimals are truncated, so 7.8 is compared
		// as 7.
		return accept(((Number) value).longValue()) ;
	}
	/**
	 * Converts a String to a number, sets the internal long to
	 * that value and returns true. If the string cannot be
	 * converted to a number, false is returned and no change
	 * occurs.
	 * @param STR The string to convert
	 * @return True if the conversion was successful
	 */
	public boolean fromString(String STR) {
		try {
			setNumber(new Long(Long.parseLong(STR))) ;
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
		// Null while number is unset, regardless of the long field.
		return (number == null ? null : new Long(value)) ;
	}
	/**
	 * Set the long value
	 * @param newValue The long value
	 */
	public void setLong(long newValue) {
		value = newValue ;
	}
	/**
	 * Set the number value. If number is null, the long value
	 * is left unchanged.
	 * @param number The number value
	 */
	public void setNumber(Number number) {
		if (number != null)
			value = number.longValue() ;
		this.number = number;
	}
	/**
	 * Create a LongFilter for the specified long value.
	 * @param value The long value used by the filter
	 */
	public LongFilter(long value) {
		AppInitializer.initialize();
		// Leaves number null, so the filter behaves as unset until setNumber gives it a value.
		this.value = value ;
	}
}
