/*
 * Checks that a filtering model over a list model shows only the master rows that pass a column
 * filter. It also checks that row indexes, removals and master insertions are translated between
 * the two models. The first test drives the filter model alone. The second stacks a sort model on
 * it and shows that ties keep model order after the filter changes.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.obsator.filter.StringFilter;
import com.obsator.filter.TableFilter;

public class FilterListModelTest
{
	/**
	 * Pairs each row's value at column 0 with the same value read from the row object at that
	 * index of getRows, so a wrong index translation shows up as a mismatched pair.
	 */
	private static String names(ListTableModel model)
	{
		String names = "";
		for (int row = 0; row < model.getRowCount(); row++)
			names += model.getValueAt(row, 0) + ";" + model.getCellValue(model.getRows().get(row), 0) + " ";
		return names.trim();
	}

	@Test
	public void rowsOfTheFilteredModelAreTranslatedToTheMastersRows()
	{
		ListTableModel master = new ListTableModel(new ArrayList(Arrays.asList(new Object[][] {
			{ "Ann", "Paris" }, { "Bob", "Rome" }, { "Cid", "Paris" }, { "Dan", "Paris" } })), new String[] { "Name", "City" });
		FilterListModel model = new FilterListModel(master);
		StringFilter paris = new StringFilter();
		paris.setFilterPattern("Paris");
		model.setTableFilter(new TableFilter(paris, 1));
		assertEquals("Ann;Ann Cid;Cid Dan;Dan", names(model));

		// removing a row of the filtered model removes it from the master, and the filter runs again
		model.removeRows(new int[] { 1 });
		// Filtered row 1 is Cid, which is master row 2, so Bob stays in the master.
		assertEquals("Ann;Ann Bob;Bob Dan;Dan", names(master));
		assertEquals("Ann;Ann Dan;Dan", names(model));
		master.getRows().add(new Object[] { "Eve", "Paris" });
		// Eve is master row 3 once Cid is gone; firing the insert is what lets the filter model
		// see and test the new row.
		master.fireTableRowsInserted(3, 3);
		assertEquals("Ann;Ann Dan;Dan Eve;Eve", names(model));

		// With no filter every master row shows, in master order.
		model.setTableFilter(null);
		assertEquals(names(master), names(model));
	}

	@Test
	public void aSortOnTopKeepsEqualRowsInModelOrderWhenTheFilterChanges()
	{
		ListTableModel master = new ListTableModel(new ArrayList(Arrays.asList(new Object[][] {
			{ "Ann", "Paris" }, { "Bob", "Rome" }, { "Cid", "Paris" }, { "Dan", "Oslo" }, { "Eve", "Paris" } })),
			new String[] { "Name", "City" });
		FilterListModel model = new FilterListModel(master);
		SortTableModel sorted = new SortTableModel(model);
		sorted.sort(1, SortTableModel.ADD_SORT);
		StringFilter paris = new StringFilter();
		paris.setFilterPattern("Paris");
		model.setTableFilter(new TableFilter(paris, 1));
		assertEquals("Ann;Ann Cid;Cid Eve;Eve", names(sorted));
		model.setTableFilter(null);
		// City ascending puts Oslo, then Paris, then Rome; the three Paris rows keep their model
		// order Ann, Cid, Eve.
		assertEquals("Dan;Dan Ann;Ann Cid;Cid Eve;Eve Bob;Bob", names(sorted));
	}
}
