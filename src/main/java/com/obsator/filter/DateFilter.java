package com.obsator.filter;

import java.util.Date;

import com.obsator.comparators.DateComparator;

/**
 * DateFilter compares Date values with its date by the comparison code,
 * through a DateComparator that may ignore the time of day.
 */
public class DateFilter
	extends ComparisonFilter {

	/**
	 * The comparator of this filter. It is of a class of its own: the
	 * filter-state converters read getIgnoreTime one class above it.
	 */
	protected DateComparator dateComparator = new FilterDateComparator();

	public boolean accept(Object value) {
		return compare(comparison, value, getFilterPattern(), dateComparator) ;
	}
	/**
	 * Return the date values are compared with
	 * @return The date, or null
	 */
	public Date getDate() {
		return (Date) getFilterPattern() ;
	}
	/**
	 * Set the date values are compared with
	 * @param date The date, or null
	 */
	public void setDate(Date date) {
		setFilterPattern(date) ;
	}
	/**
	 * Return the comparator, whose ignore-time switch this filter follows
	 * @return The comparator
	 */
	public DateComparator getDateComparator() {
		return dateComparator ;
	}

	private static class FilterDateComparator
		extends DateComparator {
	}
}
