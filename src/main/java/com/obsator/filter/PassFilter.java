package com.obsator.filter;

/**
 * PassFilter accepts every value.
 */
public class PassFilter
	extends Filter {

	public boolean accept(Object value) {
		return true ;
	}
}
