package com.obsator.filter;

/**
 * BlankFilter accepts the blank values: null and empty text.
 */
public class BlankFilter
	extends Filter {

	public boolean accept(Object value) {
		return value == null || value.toString().length() == 0 ;
	}
}
