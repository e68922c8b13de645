/*
 * Tests a sorting model over a list model, driven both by header clicks and by code. The clicks
 * use plain, Ctrl and Alt modifiers, and the calls use ADD_SORT, INSERT_SORT and SINGLE_SORT. The
 * tests also check comparators chosen per column or per class, and unsortable columns. They check
 * how inserts, deletes and edits in the master keep the sort and reach listeners as view rows.
 * Sort states are saved as column:direction pairs, where 1 is ascending and 0 descending.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class SortTableModelTest
{
	/**
	 * Four rows with a null name and a tie on Count; declaring String and Integer classes lets
	 * class based comparators apply.
	 */
	private static ListTableModel master()
	{
		List rows = new ArrayList(Arrays.asList(new Object[][] {
			{ "c", Integer.valueOf(1) }, { "a", Integer.valueOf(2) }, { "b", Integer.valueOf(1) }, { null, Integer.valueOf(3) } }));
		return new ListTableModel(rows, new String[] { "Name", "Count" })
		{
			public Class getColumnClass(int column)
			{
				return column == 0 ? String.class : Integer.class;
			}
		};
	}

	/**
	 * Joins name and count per view row; a null name prints as null.
	 */
	private static String rows(ListTableModel model)
	{
		String rows = "";
		for (int row = 0; row < model.getRowCount(); row++)
			rows += " " + model.getValueAt(row, 0) + model.getValueAt(row, 1);
		return rows.trim();
	}

	/**
	 * Sends the full move, press, release and click sequence at the cell's middle, 3 pixels above
	 * its bottom. On a group header that point is the leaf row.
	 */
	private static void click(JTableHeader header, int column, int modifiers)
	{
		Rectangle cell = header.getHeaderRect(column);
		int x = cell.x + cell.width / 2, y = cell.y + cell.height - 3;
		long when = System.currentTimeMillis();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_MOVED, when, modifiers, x, y, 0, false));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, when, modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, when, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, when, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Shows a table on a sorted model and runs the check with it, on the event thread. */
	private static void onTable(final boolean groupHeader, final TableCheck check) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				SortTableModel model = new SortTableModel(master());
				JTable table = new JTable(model);
				if (groupHeader)
					table.setTableHeader(new GroupTableHeader(table.getColumnModel()));
				// The model is told the header only after a group header may have replaced the
				// default one, so it listens on the header the table shows.
				model.setHeader(table.getTableHeader());
				JFrame frame = new JFrame();
				frame.add(new JScrollPane(table));
				frame.setSize(300, 150);
				frame.setVisible(true);
				try
				{
					check.run(model, table);
				}
				finally
				{
					frame.dispose();
				}
			}
		});
	}

	private interface TableCheck
	{
		void run(SortTableModel model, JTable table);
	}

	@Test
	public void clicksOnTheHeaderSortFlipAddAndRemoveColumns() throws Exception
	{
		onTable(false, new TableCheck()
		{
			public void run(SortTableModel model, JTable table)
			{
				JTableHeader header = table.getTableHeader();
				click(header, 0, 0);
				// Ascending puts the null name first; the second click flips to descending.
				assertEquals("null3 a2 b1 c1", rows(model));
				click(header, 0, 0);
				assertEquals("c1 b1 a2 null3", rows(model));
				click(header, 1, InputEvent.CTRL_DOWN_MASK);
				// Ctrl adds Count as a second key; column 0 stays first, now descending.
				assertEquals("0:0,1:1", model.getSortStatesAsString());

				// the default renderer shows the arrow and the sort position of the column
				SortTableDefaultRenderer renderer = new SortTableDefaultRenderer();
				model.setSortTableRenderer(renderer);
				JLabel cell = (JLabel) header.getColumnModel().getColumn(1).getHeaderRenderer()
					.getTableCellRendererComponent(table, "Count", false, false, -1, 1);
				assertEquals(renderer.getIconWrapper(), cell.getIcon());
				// The icon text gives the column's place among the sort keys, so Count shows 2.
				assertEquals("2", renderer.getIconWrapper().getText());

				click(header, 0, InputEvent.ALT_DOWN_MASK);
				assertEquals("1:1", model.getSortStatesAsString());
				// Alt removes Name, leaving Count ascending; the tied c1 and b1 keep model order.
				assertEquals("c1 b1 a2 null3", rows(model));
			}
		});
	}

	@Test
	public void aGroupHeaderSortsByItsColumnsButNotByItsGroups() throws Exception
	{
		onTable(true, new TableCheck()
		{
			public void run(SortTableModel model, JTable table)
			{
				GroupTableHeader header = (GroupTableHeader) table.getTableHeader();
				GroupTableColumn group = new GroupTableColumn("Both");
				group.addColumn(header.getColumnModel().getColumn(0));
				group.addColumn(header.getColumnModel().getColumn(1));
				header.addGroupColumn(group);
				header.revalidate();
				// The header is sized again so the new group row takes space, pushing the leaf row
				// down under click's y.
				header.setSize(header.getPreferredSize());

				click(header, 1, 0);
				assertEquals("1:1", model.getSortStatesAsString());
				Rectangle cell = header.getHeaderRect(0);
				// y 2 falls on the group row over both columns; pressing there must not sort.
				MouseEvent press = new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, 2, 1, false, MouseEvent.BUTTON1);
				header.dispatchEvent(press);
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0L, 0, cell.x + 5, 2, 1, false, MouseEvent.BUTTON1));
				assertEquals("1:1", model.getSortStatesAsString());
			}
		});
	}

	@Test
	public void sortingInCodeOrdersByEachColumnInTurn()
	{
		SortTableModel model = new SortTableModel(master());
		model.sort(1, SortTableModel.ADD_SORT);
		model.sort(0, SortTableModel.INSERT_SORT);
		// INSERT_SORT leaves Count as the first key and breaks its tie by name, giving b before c.
		assertEquals("b1 c1 a2 null3", rows(model));
		// View row 0 holds b, which is model row 2; model row 0, c, is at view row 1.
		assertEquals(2, model.convertRowIndexToModel(0));
		assertEquals(1, model.convertRowIndexToView(0));

		// ADD_SORT makes the column the only one
		model.sort(1, SortTableModel.ADD_SORT);
		assertEquals("1:0", model.getSortStatesAsString());

		model.setSortMode(SortTableModel.SINGLE_SORT);
		model.sort(0, SortTableModel.INSERT_SORT);
		// In SINGLE_SORT mode the insert replaces the key instead of adding one.
		assertEquals("0:1", model.getSortStatesAsString());
	}

	@Test
	public void comparatorsComeFromTheColumnThenItsClassAndUnsortableColumnsStay()
	{
		SortTableModel model = new SortTableModel(master());
		Comparator reverse = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return ((Comparable) o2).compareTo(o1);
			}
		};
		model.setDefaultComparator(String.class, reverse);
		model.sort(0, SortTableModel.ADD_SORT);
		// The reversed String comparator orders c, b, a, but the null name still comes first.
		assertEquals("null3 c1 b1 a2", rows(model));

		model.setComparator(1, reverse);
		model.sort(1, SortTableModel.ADD_SORT);
		// The column comparator wins over the class one; the reversed comparator on an ascending
		// sort gives counts 3, 2, 1, 1.
		assertEquals("null3 a2 c1 b1", rows(model));

		model.setSortableColumn(0, false);
		model.sort(0, SortTableModel.ADD_SORT);
		assertEquals("1:1", model.getSortStatesAsString());
		assertEquals("null3 a2 c1 b1", rows(model));
		// A saved state naming the unsortable column is dropped entirely.
		model.setSortStatesAsString("0:1");
		assertNull(model.getSortStates());
	}

	@Test
	public void editsInsertsAndDeletesInTheModelKeepTheSortAndAreToldAsViewRows()
	{
		ListTableModel master = master();
		SortTableModel model = new SortTableModel(master);
		model.sort(0, SortTableModel.ADD_SORT);
		final List events = new ArrayList();
		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				events.add(e.getType() + ":" + e.getFirstRow() + "-" + e.getLastRow());
			}
		});

		// bb lands between b and c, at view row 3; then aa, added at model row 0, lands at view
		// row 2.
		master.getRows().add(new Object[] { "bb", Integer.valueOf(0) });
		master.fireTableRowsInserted(4, 4);
		master.getRows().add(0, new Object[] { "aa", Integer.valueOf(0) });
		master.fireTableRowsInserted(0, 0);
		assertEquals("null3 a2 aa0 b1 bb0 c1", rows(model));

		// view row 1 is model row 2
		model.removeRows(new int[] { 1 });
		assertEquals("null3 aa0 b1 bb0 c1", rows(model));
		// Event types 1 and -1 are TableModelEvent INSERT and DELETE, with view rows in both.
		assertEquals(Arrays.asList(new Object[] { "1:3-3", "1:2-2", "-1:1-1" }), events);

		((Object[]) master.getRows().get(0))[0] = "d";
		master.fireTableCellUpdated(0, 0);
		// Editing model row 0 from aa to d moves it to the end, and getRows returns rows in view
		// order.
		assertEquals("null3 b1 bb0 c1 d0", rows(model));
		assertEquals("d", ((Object[]) model.getRows().get(4))[0]);
	}

	@Test
	public void sortStatesAreSavedAndRestoredAsText()
	{
		SortTableModel model = new SortTableModel(master());
		model.sort(1, SortTableModel.ADD_SORT);
		model.sort(1, SortTableModel.ADD_SORT);
		model.sort(0, SortTableModel.INSERT_SORT);
		String saved = model.getSortStatesAsString();
		// Count descending first, then name ascending.
		assertEquals("1:0,0:1", saved);

		SortTableModel restored = new SortTableModel(master());
		restored.setSortStatesAsString(saved);
		// Restoring sorts at once: null3 and a2 by count, then b1 before c1 by name.
		assertEquals("null3 a2 b1 c1", rows(restored));
		assertEquals(saved, restored.getSortStatesAsString());

		// an odd count of numbers is no sort
		restored.setSortStatesAsString("1:0,0");
		assertEquals("", restored.getSortStatesAsString());
		assertEquals("c1 a2 b1 null3", rows(restored));
	}
}
