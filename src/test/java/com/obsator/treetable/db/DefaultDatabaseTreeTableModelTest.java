/*
 * Tests a database-backed tree table model over a sales table, grouped by region and then by
 * product, with sales rows as leaves. Ranges passed to fetchGroups and fetchChildren include the
 * start index and exclude the end index. Group keys containing quotes and a backslash are used to
 * check that such values survive the queries. The model is then shown in a TreeTable, filtered,
 * re-sorted, and read again after the data is changed directly.
 */
package com.obsator.treetable.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

import com.obsator.filter.NotTableFilter;
import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;
import com.obsator.table.SortState;
import com.obsator.table.db.SalesDatabase;
import com.obsator.treetable.TreeTable;

public class DefaultDatabaseTreeTableModelTest
{
	/**
	 * Joins every value of every fetched row with spaces, so a group yields its key and a leaf
	 * yields all five fields.
	 */
	private static String values(List rows)
	{
		String text = "";
		for (Object row : rows)
			for (Object value : (Object[]) row)
				text += (text.isEmpty() ? "" : " ") + value;
		return text;
	}

	/**
	 * Reads the column for each visible row; a row holding no value there contributes "null".
	 */
	private static String column(TreeTable table, int column)
	{
		String text = "";
		for (int row = 0; row < table.getRowCount(); row++)
			text += (text.isEmpty() ? "" : " ") + table.getValueAt(row, column);
		return text;
	}

	@Test
	public void salesGroupedByRegionThenProduct() throws SQLException
	{
		Connection connection = SalesDatabase.createSales();
		DefaultDatabaseTreeTableModel model = new DefaultDatabaseTreeTableModel(connection, "sales",
			new String[] { "id", "region", "product", "quarter", "amount" },
			new Class[] { Integer.class, String.class, String.class, String.class, Integer.class });
		model.setGroupingColumns(new int[] { 1, 2 });
		model.setSortStates(new SortState[] { new SortState(1, true), new SortState(2, true), new SortState(0, true) });
		Object root = model.getRoot();
		// The four regions sort as Back\slash, North, O'Hara, South.
		assertEquals(4, model.fetchGroupCount(root));
		// Range 1 to 3 covers indices 1 and 2 only, hence two groups.
		assertEquals("North O'Hara", values(model.fetchGroups(root, 1, 3)));
		Object ohara = model.getChild(root, 2), plum = model.getChild(ohara, 0);
		assertEquals("Plum \"x\"", values(model.fetchGroups(ohara, 0, 1)));
		assertEquals(1, model.fetchGroupCount(plum));
		assertEquals("7 O'Hara Plum \"x\" Q1 7", values(model.fetchChildren(plum, 0, 1)));
		Object slashApple = model.getChild(model.getChild(root, 0), 0);
		assertEquals("8 Back\\slash apple Q3 9", values(model.fetchChildren(slashApple, 0, 1)));
		Object northApple = model.getChild(model.getChild(root, 1), 0);
		assertEquals("3 North Apple Q2 15", values(model.fetchChildren(northApple, 1, 2)));
		model.setCursors(true);
		// With cursors on, the same range must return the same row; cursors are turned off again
		// before the table uses the model.
		assertEquals("3 North Apple Q2 15", values(model.fetchChildren(northApple, 1, 2)));
		assertEquals("O'Hara South", values(model.fetchGroups(root, 2, 4)));
		model.setCursors(false);

		// expanded in the node tree table: a region shows its products, a product its sales
		TreeTable table = new TreeTable();
		table.setTreeTableModel(model);
		table.getTree().expandRow(1);
		table.getTree().expandRow(2);
		// Expanding North (row 1) and then its Apple product (row 2) gives Back\slash, North,
		// Apple, two Apple sales, Pear, O'Hara, South; a group row shows only its own grouping
		// column, and a leaf shows every column.
		assertEquals("Back\\slash North null North North null O'Hara South", column(table, 1));
		assertEquals("null null Apple Apple Apple Pear null null", column(table, 2));
		assertEquals("null null null 1 3 null null null", column(table, 0));
		// the tree column is labelled with the node's value in column 0
		assertEquals("1", table.getTree().convertValueToText(table.getTreeTableModelAdapter().nodeForRow(3), false,
			false, true, 3, false));

		// not South, and by amount descending
		StringFilter south = new StringFilter();
		south.setFilterPattern("South");
		// The negated filter drops the rows whose column 1 matches South, leaving three regions.
		model.setTableFilter(new NotTableFilter(new TableFilter(south, 1)));
		model.setSortStates(new SortState[] { new SortState(4, false) });
		assertEquals(3, model.fetchGroupCount(root));
		assertEquals("North Back\\slash O'Hara", values(model.fetchGroups(root, 0, 3)));
		// Under descending amount order, North comes first and Apple becomes its second product.
		northApple = model.getChild(model.getChild(root, 0), 1);
		assertEquals(2, model.getChildCount(northApple));
		// North's Apple sales now come in descending amount order, 15 before 10.
		assertEquals("3 North Apple Q2 15 1 North Apple Q1 10", values(model.fetchChildren(northApple, 0, 2)));

		// groups follow the least amount of their rows, South's being its last
		connection.createStatement().execute("update sales set amount = 8 where id = 4");
		model.setTableFilter(null);
		model.setSortStates(new SortState[] { new SortState(4, true) });
		assertEquals("South O'Hara Back\\slash North", values(model.fetchGroups(root, 0, 4)));
	}
}
