package com.obsator.table.db;

import com.obsator.filter.AndTableFilter;
import com.obsator.filter.BlankFilter;
import com.obsator.filter.BlockFilter;
import com.obsator.filter.ComparisonFilter;
import com.obsator.filter.CompositeFilter;
import com.obsator.filter.DateFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.NotTableFilter;
import com.obsator.filter.PassFilter;
import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;
import com.obsator.filter.ValuesTableFilter;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Converts a TableFilter to the text of an SQL where clause (MySQL syntax).
 * Values are written as literals: Strings quoted, with quotes doubled and
 * backslashes, double quotes and new lines escaped by a backslash.
 */
public class SQLFilterConverter {

	private static final String[] OPERATORS = { "<", "<=", "=", ">=", ">", "<>" };

	// the comparison code that negates each comparison code
	private static final int[] NEGATED = { 3, 4, 5, 0, 1, 2 };

	public String convert(TableFilter ft, DatabaseTableDefinition def) {
		return convert(ft, def, false);
	}

	/**
	 * Converts a table filter. A part that converts to "" is left out of an
	 * and or or; a filter whose parts are all left out converts to "".
	 * 
	 * @param not
	 *            true to convert the negation of the filter
	 */
	public String convert(TableFilter ft, DatabaseTableDefinition def,
			boolean not) {
		if (ft instanceof NotTableFilter) {
			return convert(((NotTableFilter) ft).getTableFilter(), def, !not);
		}
		if (ft instanceof CompositeFilter) {
			String op = (ft instanceof AndTableFilter) != not ? " and " : " or ";
			TableFilter[] filters = ((CompositeFilter) ft).getTableFilters();
			String sql = "";
			for (int i = 0; i < filters.length; i++) {
				String part = convert(filters[i], def, not);
				if (!part.equals("")) {
					sql += (sql.equals("") ? "" : op) + part;
				}
			}
			return sql.equals("") ? "" : "(" + sql + ")";
		}
		Filter f = ft.getFilter();
		String column = def.getDatabaseColumn(ft.getColumn());
		if (ft instanceof ValuesTableFilter) {
			// the row passes if its value matches any of the values
			Object[] values = ((ValuesTableFilter) ft).getValues();
			Object pattern = f == null ? null : f.getFilterPattern();
			String sql = "";
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sql += not ? " and " : " or ";
				}
				if (f == null) {
					sql += column + condition(not ? 5 : 2, values[i], false);
				} else {
					f.setFilterPattern(values[i]);
					sql += column + convert(f, not);
				}
			}
			if (f != null) {
				f.setFilterPattern(pattern);
			}
			return values.length == 0 ? (not ? "1=1" : "1=0") : "(" + sql + ")";
		}
		if (f instanceof PassFilter || f instanceof BlockFilter) {
			return (f instanceof PassFilter) != not ? "1=1" : "1=0";
		}
		if (f instanceof BlankFilter
				&& String.class.equals(def.getColumnClass(ft.getColumn()))) {
			return "(" + column + convert(f, not) + (not ? " and " : " or ")
					+ column + condition(not ? 5 : 2, "", false) + ")";
		}
		return column + convert(f, not);
	}

	/**
	 * Converts a filter to the condition that follows the column, e.g. " > 5".
	 * 
	 * @param not
	 *            true to convert the negation of the filter
	 */
	public String convert(Filter f, boolean not) {
		if (f instanceof BlankFilter) {
			return not ? " is not null" : " is null";
		}
		int comparison = 2;
		boolean binary = false;
		Object pattern = f.getFilterPattern();
		if (f instanceof ComparisonFilter) {
			comparison = ((ComparisonFilter) f).getComparison();
		} else if (f instanceof StringFilter) {
			StringFilter sf = (StringFilter) f;
			comparison = sf.getMode();
			not = not != sf.isNegate();
			binary = sf.isCaseSensitive();
			pattern = sf.getPattern();
		}
		if (not) {
			comparison = NEGATED[comparison];
		}
		if (f instanceof DateFilter && pattern != null
				&& ((DateFilter) f).getDateComparator().getIgnoreTime()) {
			// the day from its first to its last microsecond
			String day = new java.sql.Date(((Date) pattern).getTime()).toString();
			String start = "'" + day + "'", end = "'" + day + " 23:59:59.999999'";
			if (comparison == 2 || comparison == 5) {
				return (comparison == 5 ? " not" : "") + " between " + start
						+ " and " + end;
			}
			return " " + OPERATORS[comparison] + " "
					+ (comparison == 1 || comparison == 4 ? end : start);
		}
		return condition(comparison, pattern, binary);
	}

	/**
	 * @return the condition comparing with a value; a null value is tested
	 *         with is null or is not null
	 */
	protected String condition(int comparison, Object value, boolean binary) {
		if (value == null) {
			return comparison == 5 ? " is not null" : " is null";
		}
		return " " + OPERATORS[comparison] + " " + (binary ? "binary " : "")
				+ toSQL(value);
	}

	/**
	 * @return the SQL literal of a value
	 */
	protected String toSQL(Object value) {
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Date) {
			value = new Timestamp(((Date) value).getTime());
		}
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''")
				.replace("\"", "\\\"").replace("\n", "\\n") + "'";
	}
}
