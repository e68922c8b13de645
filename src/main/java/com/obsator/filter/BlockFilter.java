package com.obsator.filter;

/**
 * BlockFilter accepts no value.
 */
public class BlockFilter
	extends Filter {

	public boolean accept(Object value) {
		return false ;
	}
}
