/*
 * Tests a helper that hides and shows columns through a header popup, on both a plain header and a
 * group header. It also checks popup limits and order, and columns removed without its notice.
 * Other tests cover fitting widths to contents or headers, a border double-click, and saving and
 * restoring order, width and visibility as text. Each test builds the table through show on the
 * event thread; dispose closes the frame. Columns start at JTable's default width of 75.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Test;

/**
 * A plain JTable with columns A, B and "A long header", and a TableAssistant on it.
 */
public class TableAssistantTest
{
	private JFrame frame;
	private JTable table;
	private JTableHeader header;
	private TableAssistant assistant;

	private void show() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table = new JTable(new DefaultTableModel(new Object[][] {{"a", "a much longer value", "b"}}, new Object[] {"A", "B", "A long header"}));
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			header = table.getTableHeader();
			assistant = new TableAssistant(table);
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(400, 200);
			frame.setVisible(true);
		});
	}

	@After
	public void dispose() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private void mouse(int id, int x, int modifiers, int button, int clicks)
	{
		// Every event is at y 5 on the header; only x, button, modifiers and click count vary.
		header.dispatchEvent(new MouseEvent(header, id, 0, modifiers, x, 5, clicks, false, button));
	}

	/**
	 * Right-clicks the header and returns the popup's items, + checked, - unchecked, ! disabled.
	 */
	private String popup()
	{
		// x 30 lies over column A, whichever columns are visible.
		mouse(MouseEvent.MOUSE_PRESSED, 30, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, 1);
		mouse(MouseEvent.MOUSE_RELEASED, 30, 0, MouseEvent.BUTTON3, 1);
		assertTrue(assistant.getColumnPopup().isVisible());
		String items = "";
		for (Component c : assistant.getColumnPopup().getComponents())
			if (c instanceof JCheckBoxMenuItem)
				items += ((JMenuItem) c).getText() + (((JMenuItem) c).isSelected() ? "+" : "-") + (c.isEnabled() ? "" : "!") + " ";
			else if (c instanceof JMenuItem)
				items += ((JMenuItem) c).getText();
		assistant.getColumnPopup().setVisible(false);
		return items;
	}

	private void click(String item)
	{
		for (Component c : assistant.getColumnPopup().getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
				((JMenuItem) c).doClick();
	}

	private String columns()
	{
		String columns = "";
		for (int i = 0; i < table.getColumnCount(); i++)
			columns += table.getColumnName(i) + ":" + table.getColumnModel().getColumn(i).getWidth() + " ";
		return columns.trim();
	}

	@Test
	public void popupHidesAndShowsColumns() throws Exception
	{
		show();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("A+ B+ A long header+ More...", popup());
			click("B");
			// B is hidden, not removed: its model index 1 is reported as hidden.
			assertEquals("A:75 A long header:75", columns());
			assertTrue(assistant.isColumnHidden(1));
			click("A");
			// the last visible column cannot be hidden
			assertEquals("A- B- A long header+! More...", popup());
			click("B");
			// B comes back ahead of A long header, its model position.
			assertEquals("B:75 A long header:75", columns());
			assistant.select(0);
			assertFalse(assistant.isColumnHidden(0));
			assertEquals("A:75 B:75 A long header:75", columns());
		});
	}

	@Test
	public void aHeaderGroupHasOneItem() throws Exception
	{
		show();
		SwingUtilities.invokeAndWait(() -> {
			GroupTableHeader groupHeader = new GroupTableHeader(table.getColumnModel());
			table.setTableHeader(groupHeader);
			((JScrollPane) frame.getContentPane().getComponent(0)).setColumnHeaderView(groupHeader);
			frame.validate();
			header = groupHeader;
			GroupTableColumn group = new GroupTableColumn("AB");
			group.addColumn(table.getColumnModel().getColumn(0));
			group.addColumn(table.getColumnModel().getColumn(1));
			groupHeader.addGroupColumn(group);
			// The two grouped columns share one item named after the group, and clicking it hides
			// both.
			assertEquals("AB+ A long header+ More...", popup());
			click("AB");
			assertEquals("A long header:75", columns());
		});
	}

	@Test
	public void popupRules() throws Exception
	{
		show();
		SwingUtilities.invokeAndWait(() -> {
			assistant.setMaxColumns(2);
			// Only two column items are listed; More... stays.
			assertEquals("A+ B+ More...", popup());
			assistant.setMaxColumns(TableAssistant.UNLIMITED_COLUMNS);
			assistant.deselect(0);
			assistant.setColumnPopupOrder(TableAssistant.MODEL_ORDER | TableAssistant.PUSH_INVISIBLE_TO_END);
			// Model order with hidden columns pushed to the end puts A last, unchecked.
			assertEquals("B+ A long header+ A- More...", popup());
			// columns taken away behind the assistant's back
			assistant.unregister(table.getColumnModel());
			// With the assistant unregistered it misses this removal of B, view column 0.
			table.removeColumn(table.getColumnModel().getColumn(0));
			assistant.resetColumns();
			assertTrue(assistant.isColumnHidden(1));
			assistant.refreshColumns();
			// After the refresh only the remaining column is listed, disabled as the last visible
			// one.
			assertEquals("A long header+! More...", popup());
		});
	}

	@Test
	public void columnWidthsFitContentsOrHeader() throws Exception
	{
		show();
		SwingUtilities.invokeAndWait(() -> {
			assistant.resizeColumnsToContents();
			int content = table.getColumnModel().getColumn(1).getWidth();
			assertTrue(content > 75);
			// Both A and its header are narrow, and 15 is TableColumn's default minimum width.
			assertEquals(15, table.getColumnModel().getColumn(0).getWidth());
			assistant.resizeColumnToHeader(2);
			int headerWidth = table.getColumnModel().getColumn(2).getWidth();
			assertTrue(headerWidth > 75);
			// Fitting to the header only if larger keeps B at its content width.
			assistant.resizeColumns(TableAssistant.HEADER_RESIZE | TableAssistant.IF_LARGER_RESIZE);
			assertEquals(content, table.getColumnModel().getColumn(1).getWidth());
			// The minimum must drop to 0 first, or the width stays at 15.
			table.getColumnModel().getColumn(0).setMinWidth(0);
			assistant.setColumnWidth(0, 0);
			// IF_NOTZERO leaves a zero-width column as it is.
			assistant.resizeColumn(0, TableAssistant.HEADER_RESIZE | TableAssistant.IF_NOTZERO_RESIZE);
			assertEquals(0, table.getColumnModel().getColumn(0).getWidth());
			assistant.setColumnWidth(1, 200);
		});
		// a double-click on the right border of B fits B
		SwingUtilities.invokeAndWait(() -> mouse(MouseEvent.MOUSE_MOVED, 199, 0, 0, 0));
		SwingUtilities.invokeAndWait(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 199, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1);
			mouse(MouseEvent.MOUSE_RELEASED, 199, 0, MouseEvent.BUTTON1, 1);
			mouse(MouseEvent.MOUSE_PRESSED, 199, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 2);
			mouse(MouseEvent.MOUSE_RELEASED, 199, 0, MouseEvent.BUTTON1, 2);
		});
		// The double-click fits B back to its contents, narrower than 200.
		SwingUtilities.invokeAndWait(() -> assertTrue(table.getColumnModel().getColumn(1).getWidth() < 200));
	}

	@Test
	public void tableStateRoundTrip() throws Exception
	{
		show();
		SwingUtilities.invokeAndWait(() -> {
			// Each entry is model index, width and 1 for shown or 0 for hidden, in view order.
			assertEquals("0:75:1,1:75:1,2:75:1", assistant.getTableState());
			// duplicates count once, and a column left out is hidden
			assistant.setTableState("2:90:1,0:60:1,2:40:1");
			assertEquals("A long header:90 A:60", columns());
			assertEquals("2:90:1,0:60:1,1:75:0", assistant.getTableState());
			assistant.setTableState("1:50:1,2:70:0,0:80:1");
			assertEquals("B:50 A:80", columns());
			// A hidden column keeps its place and width in the saved text.
			assertEquals("1:50:1,2:70:0,0:80:1", assistant.getTableState());
		});
	}
}
