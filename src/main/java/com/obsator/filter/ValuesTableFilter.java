package com.obsator.filter;

import java.util.Arrays;
import java.util.List;

/**
 * The ValuesTableFilter accepts the rows whose column value matches one of
 * a list of values ("is in"). Each value in turn is made the pattern of the
 * filter, which then tests the column value; with no filter the column value
 * must equal one of the values.
 */
public class ValuesTableFilter
	extends TableFilter {

	/**
	 * The accepted values
	 */
	protected Object[] values;

	public ValuesTableFilter(Object[] values, Filter filter) {
		this(values, filter, 0) ;
	}
	public ValuesTableFilter(Object[] values, Filter filter, int column) {
		super(filter, column) ;
		this.values = values ;
	}
	public ValuesTableFilter(List values, Filter filter) {
		this(values.toArray(), filter) ;
	}
	/**
	 * Accept the value if it matches one of the values. The filter's own
	 * pattern is put back afterwards.
	 * @param value The column value
	 * @return True if the value matches one of the values
	 */
	protected boolean accept(Object value) {
		if (filter == null)
			return Arrays.asList(values).contains(value) ;
		Object pattern = filter.getFilterPattern() ;
		try {
			for (int i = 0; i < values.length; i++) {
				filter.setFilterPattern(values[i]) ;
				if (filter.accept(value))
					return true ;
			}
			return false ;
		}
		finally {
			filter.setFilterPattern(pattern) ;
		}
	}
	public Object[] getValues() {
		return values ;
	}
}
