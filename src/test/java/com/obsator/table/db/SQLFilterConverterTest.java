/*
 * Checks that the SQL where fragment built by SQLFilterConverter selects the same sales rows as
 * the filter does in memory. The static connection is opened once for the class. Each case builds
 * a filter with the small helpers and passes it to rows. rows runs the fragment against the sales
 * table and runs the filter over a ListTableModel of the same ROWS, and fails with the fragment as
 * its message when the two disagree. Results are the matching ids joined with no separator, so
 * "1348" means rows 1, 3, 4 and 8.
 */
package com.obsator.table.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obsator.filter.AndTableFilter;
import com.obsator.filter.BlankFilter;
import com.obsator.filter.BlockFilter;
import com.obsator.filter.DateFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.IntegerFilter;
import com.obsator.filter.NotTableFilter;
import com.obsator.filter.OrTableFilter;
import com.obsator.filter.PassFilter;
import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;
import com.obsator.filter.ValuesTableFilter;
import com.obsator.table.ListTableModel;

public class SQLFilterConverterTest
{
	private static Connection c;

	/**
	 * The column classes line up with SalesDatabase.COLUMNS: id and amount are Integer, the three
	 * text columns are String, and sold is Date.
	 */
	private final DatabaseTableDefinition definition = new DefaultDatabaseTableDefinition(SalesDatabase.COLUMNS,
		new Class[] { Integer.class, String.class, String.class, String.class, Integer.class, Date.class });
	private final ListTableModel model = new ListTableModel(Arrays.asList(SalesDatabase.ROWS), SalesDatabase.COLUMNS);

	@BeforeClass
	public static void createSales() throws SQLException
	{
		c = SalesDatabase.createSales();
	}

	/** The ids of the rows that the filter's where fragment selects, which must be the rows the filter itself passes. */
	private String rows(TableFilter filter) throws SQLException
	{
		String where = new SQLFilterConverter().convert(filter, definition);
		String selected = "", passed = "";
		// The fragment is pasted straight after "where", so it must not be empty. Ordering by id
		// keeps the selected ids in the order the model loop below meets them, since ROWS runs
		// from id 1 up.
		ResultSet rs = c.createStatement().executeQuery("select id from sales where " + where + " order by id");
		while (rs.next())
			selected += rs.getInt(1);
		for (int row = 0; row < model.getRowCount(); row++)
			if (filter.filter(model, row))
				passed += SalesDatabase.ROWS[row][0];
		// Both strings are built the same way, so any row on which the SQL and the in-memory
		// filter disagree makes them differ.
		assertEquals(where, passed, selected);
		return selected;
	}

	private static StringFilter string(int mode, String pattern, boolean caseSensitive)
	{
		StringFilter filter = new StringFilter();
		filter.setMode(mode);
		filter.setFilterPattern(pattern);
		filter.setCaseSensitive(caseSensitive);
		return filter;
	}

	/**
	 * Wraps a case-sensitive string filter in mode 2 for one column; with "North" on region it
	 * passes rows 1 to 3.
	 */
	private static TableFilter string(int column, String pattern)
	{
		return new TableFilter(string(2, pattern, true), column);
	}

	private static DateFilter date(int comparison, String time, boolean ignoreTime)
	{
		DateFilter filter = new DateFilter();
		filter.setComparison(comparison);
		filter.setDate(Timestamp.valueOf(time));
		filter.getDateComparator().setIgnoreTime(ignoreTime);
		return filter;
	}

	private static IntegerFilter number(int comparison, int number)
	{
		IntegerFilter filter = new IntegerFilter();
		filter.setComparison(comparison);
		filter.setNumber(number);
		return filter;
	}

	private static TableFilter not(TableFilter filter)
	{
		return new NotTableFilter(filter);
	}

	@Test
	public void eachFilterKind() throws SQLException
	{
		assertEquals("8", rows(string(2, "apple")));
		// When case is ignored, "apple" also matches the three "Apple" rows 1, 3 and 4.
		assertEquals("1348", rows(new TableFilter(string(2, "apple", false), 2)));
		assertEquals("278", rows(new TableFilter(string(4, "P", true), 2)));
		StringFilter negated = string(2, "North", true);
		negated.setNegate(true);
		assertEquals("45678", rows(new TableFilter(negated, 1)));
		assertEquals("1235", rows(new TableFilter(number(3, 10), 4)));
		// With the time ignored, noon on 2012-01-15 meets both rows sold that day, one at 10:30
		// and one at 23:00.
		assertEquals("14", rows(new TableFilter(date(2, "2012-01-15 12:00:00", true), 5)));
		assertEquals("23568", rows(new TableFilter(date(4, "2012-02-10 12:00:00", true), 5)));
		// With the time kept, row 3, sold at 16:00 on the same day as the noon given, is selected.
		assertEquals("3568", rows(new TableFilter(date(4, "2012-04-20 12:00:00", false), 5)));
		// Both the empty product of row 5 and the null product of row 6 count as blank, and the
		// negation selects the other six rows.
		assertEquals("56", rows(new TableFilter(new BlankFilter(), 2)));
		assertEquals("123478", rows(not(new TableFilter(new BlankFilter(), 2))));
		assertEquals("14578", rows(new ValuesTableFilter(new Object[] { "Q1", "Q3" }, string(2, null, true), 3)));
		// The values can be Integers matched against amount, here without any string filter: rows
		// 4 and 7 hold 5 and 7.
		assertEquals("47", rows(new ValuesTableFilter(new Object[] { 5, 7 }, null, 4)));
		assertEquals("12345678", rows(new TableFilter(new PassFilter(), 1)));
		// Block passes nothing, so both id strings are empty.
		assertEquals("", rows(new TableFilter(new BlockFilter(), 1)));
	}

	@Test
	public void nesting() throws SQLException
	{
		TableFilter north = string(1, "North");
		TableFilter pearOrFrom15 = new OrTableFilter(new TableFilter[] { string(2, "Pear"),
			new TableFilter(number(3, 15), 4) });
		// Of the North rows 1 to 3, row 2 is the Pear and row 3 has amount 15, while row 1, with
		// amount 10 and product Apple, fails both branches.
		assertEquals("23", rows(new AndTableFilter(new TableFilter[] { north, pearOrFrom15 })));
		assertEquals("2345678", rows(not(new AndTableFilter(new TableFilter[] { north, string(3, "Q1") }))));
		assertEquals("4578", rows(not(new OrTableFilter(new TableFilter[] { north, string(3, "Q4") }))));
		assertEquals("123", rows(not(not(north))));
		assertEquals("236", rows(not(new ValuesTableFilter(new Object[] { "Q1", "Q3" }, string(2, null, true), 3))));
		// An empty value list selects no row, and its negation selects every row.
		assertEquals("", rows(new ValuesTableFilter(new Object[0], string(2, null, true), 3)));
		assertEquals("12345678", rows(not(new ValuesTableFilter(new Object[0], string(2, null, true), 3))));
		Filter block = new BlockFilter();
		// A blocking branch adds nothing to an or, leaving the South rows 4 to 6. Likewise, a
		// passing branch leaves an and equal to its other branch.
		assertEquals("456", rows(new OrTableFilter(new TableFilter[] { new TableFilter(block, 1), string(1, "South") })));
		assertEquals("123", rows(new AndTableFilter(new TableFilter[] { new TableFilter(new PassFilter(), 1), north })));
		assertEquals("12345678", rows(not(new TableFilter(block, 1))));
		// An and of no filters converts to an empty fragment, which rows could not append after
		// "where", so the string is checked directly.
		assertEquals("", new SQLFilterConverter().convert(new AndTableFilter(new TableFilter[0]), definition));
	}

	@Test
	public void quotesInValues() throws SQLException
	{
		// Quotes and backslashes in a pattern must compare as plain characters against the values
		// in rows 7 and 8.
		assertEquals("7", rows(string(1, "O'Hara")));
		assertEquals("8", rows(string(1, "Back\\slash")));
		assertEquals("78", rows(new ValuesTableFilter(new Object[] { "O'Hara", "Back\\slash" }, string(2, null, true), 1)));
		// The quotes in this pattern must stay part of the compared text. No region holds that
		// text, so no row is selected.
		assertEquals("", rows(string(1, "x' or 'a'='a")));
	}
}
