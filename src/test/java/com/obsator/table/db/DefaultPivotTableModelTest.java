/*
 * Tests a pivot model over a sales database that groups rows by region and spreads measure columns
 * over the quarters. It reads rows whole or by range, with and without cursors. It applies a
 * filter that mixes a region test with a measure test, sorts, and builds group headers over each
 * quarter's columns. The expected strings are every row's values joined by single spaces.
 */
package com.obsator.table.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.junit.Test;

import com.obsator.filter.AndTableFilter;
import com.obsator.filter.IntegerFilter;
import com.obsator.filter.NotTableFilter;
import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;
import com.obsator.table.GroupTableHeader;
import com.obsator.table.SortState;

public class DefaultPivotTableModelTest
{
	/**
	 * Each row is a region, then Sum and Count for Q1 to Q4; a quarter without sales has a null
	 * sum and a 0 count.
	 */
	private static final String BACKSLASH = "Back\\slash null 0 null 0 9 1 null 0", NORTH = "North 10 1 35 2 null 0 null 0",
		OHARA = "O'Hara 7 1 null 0 null 0 null 0", SOUTH = "South 5 1 null 0 12 1 3 1";

	private static String rows(List rows)
	{
		String text = "";
		for (Object row : rows)
			for (Object value : (Object[]) row)
				text += (text.isEmpty() ? "" : " ") + value;
		return text;
	}

	private static String rows(TableModel model)
	{
		String text = "";
		for (int row = 0; row < model.getRowCount(); row++)
			for (int column = 0; column < model.getColumnCount(); column++)
				text += (text.isEmpty() ? "" : " ") + model.getValueAt(row, column);
		return text;
	}

	/** Sales summed and counted per region, with a column pair for each quarter. */
	private static DefaultPivotTableModel salesByQuarter() throws SQLException
	{
		DefaultMeasureDefinition measures = new DefaultMeasureDefinition();
		measures.addColumn("Sum", Integer.class, "?(amount)");
		// Count fills its ? with count; Sum gives no function array.
		measures.addColumn("Count", Long.class, "?(amount)", new String[] { "count" });
		return new DefaultPivotTableModel(SalesDatabase.createSales(),
			new DefaultDatabaseTableDefinition(new String[] { "Region" }, null, new String[] { "region" }), measures,
			new DefaultPivotDefinition("quarter"), "sales", "sales");
	}

	@Test
	public void pivotSalesOnQuarter() throws SQLException
	{
		DefaultPivotTableModel model = salesByQuarter();
		assertArrayEquals(new String[] { "Q1", "Q2", "Q3", "Q4" }, model.getPivotColumns());
		// One region column plus two measures for each of four quarters, 1 + 4 × 2; column 7 is
		// the Q4 Sum.
		assertEquals(9, model.getColumnCount());
		assertEquals("Region Sum Count Sum", model.getColumnName(0) + " " + model.getColumnName(1) + " "
			+ model.getColumnName(2) + " " + model.getColumnName(7));
		// Sorting by region ascending fixes the row order that the expected strings rely on.
		model.setSortStates(new SortState[] { new SortState(0, true) });
		assertEquals(4, model.readRowCount());
		assertEquals(String.join(" ", BACKSLASH, NORTH, OHARA, SOUTH), rows(model));
		// The range excludes its end, so rows 1 and 2; from 3 to 5 only row 3 exists of four.
		assertEquals(NORTH + " " + OHARA, rows(model.retrieveRows(1, 3)));
		model.setCursors(true);
		assertEquals(NORTH + " " + OHARA, rows(model.retrieveRows(1, 3)));
		assertEquals(SOUTH, rows(model.retrieveRows(3, 5)));

		// not South (a where clause), and a Q1 sum of at least 7 (a having clause), by Q1 sum descending
		StringFilter south = new StringFilter();
		south.setFilterPattern("South");
		IntegerFilter from7 = new IntegerFilter();
		from7.setComparison(3);
		from7.setNumber(7);
		model.setTableFilter(new AndTableFilter(new TableFilter[] { new NotTableFilter(new TableFilter(south, 0)),
			new TableFilter(from7, 1) }));
		model.setSortStates(new SortState[] { new SortState(1, false) });
		model.setCursors(false);
		// Back\slash has no Q1 sum, South is excluded, and North's 10 sorts before O'Hara's 7.
		assertEquals(2, model.getRowCount());
		assertEquals(NORTH + " " + OHARA, rows(model));
	}

	@Test
	public void aMeasureMayJoinTwoAggregates() throws SQLException
	{
		DefaultMeasureDefinition measures = new DefaultMeasureDefinition();
		// Each ? takes the next function of the array, so a quarter's spread is its largest amount
		// less its smallest; North's Q2 shows 5.
		measures.addColumn("Spread", Integer.class, "?(amount)-?(amount)", new String[] { "max", "min" });
		DefaultPivotTableModel model = new DefaultPivotTableModel(SalesDatabase.createSales(),
			new DefaultDatabaseTableDefinition(new String[] { "Region" }, null, new String[] { "region" }), measures,
			new DefaultPivotDefinition("quarter"), "sales", "sales");
		model.setSortStates(new SortState[] { new SortState(0, true) });
		assertEquals("Back\\slash null null 0 null North 0 5 null null O'Hara 0 null null null South 0 null 0 0", rows(model));
	}

	@Test
	public void groupHeaderOverEachQuarter() throws SQLException
	{
		DefaultPivotTableModel model = salesByQuarter();
		JTable table = new JTable(model);
		GroupTableHeader header = new GroupTableHeader(table.getColumnModel());
		model.prepareGroupTableHeader(header);
		TableColumnModel columns = table.getColumnModel();
		assertNull(header.getGroupColumn(columns.getColumn(0)));
		for (int column = 1; column < 9; column++)
			assertEquals("Q" + (column + 1) / 2, header.getGroupColumn(columns.getColumn(column)).getHeaderValue());
	}
}
