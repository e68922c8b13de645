/*
 * Unit tests for the filter classes, run against a four-row model with name, age and born columns.
 * The rows helper applies a TableFilter to each row both by index and by row object. It asserts
 * that the two agree and returns the passing row indexes as a digit string, such as "13" for rows
 * 1 and 3. rowsByIndex uses only the index form, for filters that do not support the object form.
 * The tests cover comparison codes, nulls, string case and negation, dates, blanks, value lists,
 * and/or/not combinations, index lists and serialization.
 */
package com.obsator.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import com.obsator.table.ListTableModel;

public class FilterTest
{
	/**
	 * GregorianCalendar months start at 0, so this is January of the given day and hour, in 2020.
	 */
	private static Date date(int day, int hour)
	{
		return new GregorianCalendar(2020, 0, day, hour, 0).getTime();
	}

	/**
	 * Row 2 is the blank row: an empty name and null age and date. Rows 1 and 3 share age 45 and
	 * day 2 but differ in hour: 18 and 8.
	 */
	private final ListTableModel model = new ListTableModel(Arrays.asList(new Object[][] {
		{ "Ann", new Integer(30), date(1, 9) },
		{ "bob", new Integer(45), date(2, 18) },
		{ "", null, null },
		{ "Cy", new Integer(45), date(2, 8) } }), new String[] { "name", "age", "born" });

	/** The rows of the model that the filter passes, by row index and by row object (which must agree). */
	private String rows(TableFilter filter)
	{
		// Indexes are joined as single digits, which only works while the model has fewer than ten
		// rows.
		String byIndex = "", byObject = "";
		for (int row = 0; row < model.getRowCount(); row++) {
			if (filter.filter(model, row))
				byIndex += row;
			if (filter.filter(model, model.getRows().get(row)))
				byObject += row;
		}
		assertEquals(byIndex, byObject);
		return byIndex;
	}

	private static IntegerFilter integerFilter(int comparison, Integer number)
	{
		IntegerFilter filter = new IntegerFilter();
		filter.setComparison(comparison);
		filter.setNumber(number);
		return filter;
	}

	@Test
	public void tableFilterPassesTheRowsOfAListTableModel()
	{
		// Code 3 is >= against 40 on the age column, which passes the two 45s in rows 1 and 3; row
		// 2's null fails.
		assertEquals("13", rows(new TableFilter(integerFilter(3, new Integer(40)), 1)));
		TableFilter filter = new TableFilter(new StringFilter());
		filter.getFilter().setFilterPattern("Ann");
		assertEquals("0", rows(filter));
	}

	@Test
	public void comparisonCodesOfEachKind()
	{
		// below, equal, above the pattern for codes 0 <, 1 <=, 2 ==, 3 >=, 4 >, 5 !=
		String[] expected = { "100", "110", "010", "011", "001", "101" };
		LongFilter longFilter = new LongFilter();
		longFilter.setNumber(new Long(5));
		DoubleFilter doubleFilter = new DoubleFilter();
		doubleFilter.setNumber(new Double(5));
		DateFilter dateFilter = new DateFilter();
		dateFilter.setDate(date(5, 0));
		// Each case is a filter followed by a value below, equal to and above 5. The double case's
		// equal value is an Integer, so DoubleFilter must compare across Number types.
		Object[][] cases = {
			{ integerFilter(0, new Integer(5)), new Integer(4), new Integer(5), new Integer(6) },
			{ longFilter, new Long(4), new Long(5), new Long(6) },
			{ doubleFilter, new Double(4.5), new Integer(5), new Double(5.5) },
			{ dateFilter, date(4, 0), date(5, 0), date(6, 0) } };
		// For example, code 3 (>=) turns 4, 5 and 6 into 0, 1 and 1, giving "011".
		for (int i = 0; i < cases.length; i++) {
			ComparisonFilter filter = (ComparisonFilter) cases[i][0];
			for (int code = 0; code < 6; code++) {
				filter.setComparison(code);
				String result = "";
				for (int v = 1; v < 4; v++)
					result += filter.accept(cases[i][v]) ? "1" : "0";
				assertEquals(filter.getClass().getSimpleName() + " code " + code, expected[code], result);
			}
		}
	}

	@Test
	public void numberFiltersLoadedFromTextCompareWithTheParsedNumber()
	{
		// A failed parse returns false and leaves the number from "7" in place, which is why
		// getNumber still reads 7 afterwards.
		NumberFilter[] filters = { new IntegerFilter(), new LongFilter(), new DoubleFilter(), new FloatFilter() };
		for (int i = 0; i < filters.length; i++) {
			filters[i].setComparison(2);
			assertTrue(filters[i].fromString("7"));
			assertFalse(filters[i].fromString("seven"));
			assertEquals(7, filters[i].getNumber().intValue());
			// Every kind, Float and Double included, must accept an Integer equal to its parsed
			// number.
			assertTrue(filters[i].accept(new Integer(7)));
			assertFalse(filters[i].accept(new Integer(8)));
		}
	}

	@Test
	public void nullsPassOnlyWithAcceptNullAndNoPatternAndNotEqualInvertsThat()
	{
		// IntegerFilter's own rule, and the same rule in Filter.compare, which the other kinds take
		ComparisonFilter[] filters = { integerFilter(2, null), new DateFilter() };
		Object[] values = { new Integer(1), date(1, 0) };
		for (int i = 0; i < filters.length; i++) {
			ComparisonFilter filter = filters[i];
			// With the default settings, null never passes.
			assertFalse(filter.accept(null));
			filter.setAcceptNull(true);
			assertTrue("is empty", filter.accept(null));
			assertFalse("is empty", filter.accept(values[i]));
			// Once a pattern is set, null fails even with acceptNull on.
			filter.setFilterPattern(values[i]);
			assertFalse(filter.accept(null));
			filter.setFilterPattern(null);
			// Code 5 (!=) turns the empty test around: null now fails and any value passes.
			filter.setComparison(5);
			assertFalse("is not empty", filter.accept(null));
			assertTrue("is not empty", filter.accept(values[i]));
		}
		BooleanFilter booleanFilter = new BooleanFilter();
		booleanFilter.setFilterPattern(Boolean.TRUE);
		assertTrue(booleanFilter.accept(Boolean.TRUE));
		assertFalse(booleanFilter.accept(Boolean.FALSE));
		assertFalse(booleanFilter.accept(null));
	}

	@Test
	public void stringCaseAndNegation()
	{
		StringFilter filter = new StringFilter();
		filter.setFilterPattern("BOB");
		TableFilter tableFilter = new TableFilter(filter, 0);
		// Case-sensitive "BOB" misses the lowercase "bob" in row 1. Case-insensitive matching
		// finds row 1 and negation gives 0, 2, 3. Mode 1 combined with negation leaves only row 3.
		assertEquals("", rows(tableFilter));
		filter.setCaseSensitive(false);
		assertEquals("1", rows(tableFilter));
		filter.setNegate(true);
		assertEquals("023", rows(tableFilter));
		filter.setMode(1);
		assertEquals("3", rows(tableFilter));
	}

	@Test
	public void datesWithAndWithoutTime()
	{
		DateFilter filter = new DateFilter();
		filter.setComparison(2);
		filter.setDate(date(2, 12));
		TableFilter tableFilter = new TableFilter(filter, 2);
		// Equal to noon on day 2 matches no row exactly. Ignoring time matches rows 1 and 3.
		// Nothing is after day 2 when time is ignored, while with time only row 1 (18h) is after
		// noon.
		assertEquals("", rows(tableFilter));
		filter.getDateComparator().setIgnoreTime(true);
		assertEquals("13", rows(tableFilter));
		filter.setComparison(4);
		assertEquals("", rows(tableFilter));
		filter.getDateComparator().setIgnoreTime(false);
		assertEquals("1", rows(tableFilter));
	}

	@Test
	public void blanksAndTheirNegation()
	{
		// Row 2 is blank in both columns: an empty string for the name and null for the date.
		TableFilter blanks = new TableFilter(new BlankFilter(), 0);
		assertEquals("2", rows(blanks));
		blanks.setColumn(2);
		assertEquals("2", rows(blanks));
		// The column set on the NotTableFilter reaches the inner filter: no age is blank except
		// row 2's, so rows 0, 1 and 3 pass.
		NotTableFilter nonBlanks = new NotTableFilter(new TableFilter(new BlankFilter()));
		nonBlanks.setColumn(1);
		assertEquals("013", rows(nonBlanks));
	}

	@Test
	public void isInLists()
	{
		StringFilter filter = new StringFilter();
		filter.setCaseSensitive(false);
		filter.setFilterPattern("kept");
		// The StringFilter is case-insensitive, so "ann" and "BOB" match rows 0 and 1. The next
		// assertion checks that its own pattern is still "kept" after the list was tested.
		ValuesTableFilter isIn = new ValuesTableFilter(new Object[] { "ann", "BOB" }, filter);
		assertEquals("01", rows(isIn));
		assertEquals("kept", filter.getFilterPattern());
		assertEquals("23", rows(new NotTableFilter(isIn)));

		DateFilter dateFilter = new DateFilter();
		dateFilter.setComparison(2);
		dateFilter.getDateComparator().setIgnoreTime(true);
		List days = Arrays.asList(new Object[] { date(2, 0) });
		ValuesTableFilter isInDays = new ValuesTableFilter(days, dateFilter);
		isInDays.setColumn(2);
		assertEquals("13", rows(isInDays));
		// An empty value list passes no row. With a null filter, 45 still matches rows 1 and 3.
		assertEquals("", rows(new ValuesTableFilter(new Object[0], dateFilter, 2)));
		assertEquals("13", rows(new ValuesTableFilter(new Object[] { new Integer(45) }, null, 1)));
	}

	@Test
	public void andOrCombinations()
	{
		// age45 passes rows 1 and 3. The And and Or results imply that upper passes rows 0, 2 and
		// 3 but not row 1, so Not(upper) and age45 leave only row 1.
		TableFilter age45 = new TableFilter(integerFilter(2, new Integer(45)), 1);
		StringFilter capitals = new StringFilter();
		capitals.setMode(1);
		capitals.setFilterPattern("Z");
		TableFilter upper = new TableFilter(capitals, 0);
		AndTableFilter and = new AndTableFilter(new TableFilter[] { age45, upper });
		OrTableFilter or = new OrTableFilter(new TableFilter[] { age45, upper });
		assertEquals("3", rows(and));
		assertEquals("0123", rows(or));
		assertEquals("1", rows(new AndTableFilter(new TableFilter[] { age45, new NotTableFilter(upper) })));
		// An empty And passes every row; an empty Or passes none.
		assertEquals("0123", rows(new AndTableFilter(new TableFilter[0])));
		assertEquals("", rows(new OrTableFilter(new TableFilter[0])));
	}

	@Test
	public void indexLists()
	{
		// Indexes are accepted in any order. After adding 2 and 1 and removing 0,
		// getAcceptedIndexes keeps insertion order: {3, 2, 1}.
		ListTableFilter filter = new ListTableFilter(new int[] { 3, 0 });
		assertEquals("03", rowsByIndex(filter));
		filter.addIndex(2);
		filter.addIndex(1);
		filter.removeIndex(0);
		assertArrayEquals(new int[] { 3, 2, 1 }, filter.getAcceptedIndexes());
		assertEquals("123", rowsByIndex(filter));
		filter.setAcceptedIndexes(new int[] { 1 });
		assertEquals("1", rowsByIndex(filter));
		assertEquals("023", rowsByIndex(new NotTableFilter(filter)));
		filter.clear();
		assertEquals("", rowsByIndex(filter));
		assertEquals("", rowsByIndex(new ListTableFilter()));
		// The row-object form throws UnsupportedOperationException, which is why these checks use
		// rowsByIndex.
		try {
			filter.filter(model, model.getRows().get(0));
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
	}

	private String rowsByIndex(TableFilter filter)
	{
		String rows = "";
		for (int row = 0; row < model.getRowCount(); row++)
			if (filter.filter(model, row))
				rows += row;
		return rows;
	}

	@Test
	public void filtersSurviveSerialization() throws Exception
	{
		DateFilter dateFilter = new DateFilter();
		dateFilter.setComparison(2);
		dateFilter.getDateComparator().setIgnoreTime(true);
		// The day-2 values pass rows 1 and 3, and the Not of the list passes row 2, so the union
		// is "123". The deserialized copy must give the same result.
		TableFilter filter = new OrTableFilter(new TableFilter[] {
			new ValuesTableFilter(new Object[] { date(2, 0) }, dateFilter, 2),
			new NotTableFilter(new ListTableFilter(new int[] { 0, 1, 3 })) });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(filter);
		TableFilter copy = (TableFilter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("123", rowsByIndex(copy));
	}
}
