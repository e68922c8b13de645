/*
 * Reads a filter state written through an older jar's "saveTree" call, runs it through
 * FilterStateConverter, and checks that the result deserializes into the current filter classes.
 * The stream holds three objects that must be read in this order: an AndTableFilter, then a map
 * keyed by node value, then a map keyed by column index.
 */
package com.obsator.treetable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.Test;

import com.obsator.filter.AndTableFilter;
import com.obsator.filter.IntegerFilter;
import com.obsator.filter.OldFilterState;
import com.obsator.filter.tree.NodeTableFilter;
import com.obsator.table.group.TableColumnFilter;

/**
 * A tree table's filter state saved by an older jar of the library, converted
 * into the current filter classes.
 */
public class FilterStateConverterTest
{
	@Test
	public void treeFiltersAreConverted() throws Exception
	{
		String jar = OldFilterState.jar(true);
		// The same jar value serves both to load the saved bytes and to tell the converter which
		// jar wrote them.
		ObjectInputStream in = new ObjectInputStream(new FilterStateConverter().convertFilterState(OldFilterState
			.saved(jar, "saveTree"), jar, null));
		AndTableFilter filter = (AndTableFilter) in.readObject();
		// The first sub-filter of the AND keeps the selected nodes as they were saved, in the same
		// order.
		assertArrayEquals(new Object[] { "Paris", "Rome" }, ((NodeTableFilter) filter.getTableFilters()[0]).getNodes());
		IntegerFilter age = (IntegerFilter) filter.getTableFilters()[1].getFilter();
		assertEquals(3, age.getComparison());
		assertEquals(20, age.getFilterPattern());
		assertArrayEquals(new Object[] { "Cid" }, ((NodeTableFilter) ((Map) in.readObject()).get("Oslo")).getNodes());
		TableColumnFilter columns = (TableColumnFilter) ((Map) in.readObject()).get(1);
		assertArrayEquals(new Object[] { 0, 2 }, columns.getValues());
		assertEquals(1, columns.getColumn());
	}
}
