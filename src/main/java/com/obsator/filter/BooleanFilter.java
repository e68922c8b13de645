package com.obsator.filter;

/**
 * BooleanFilter accepts the values equal to its Boolean pattern.
 */
public class BooleanFilter
	extends Filter {

	public boolean accept(Object value) {
		return compare(2, value, getFilterPattern(), null) ;
	}
}
