/*
 * Puts a 40-row AdvancedJTable in an AdvancedJScrollPane, locks bands through the pane's
 * DefaultLockedTableModel, and scrolls the middle. Tests click at viewport points and read the
 * selected cell to see which band and cell lie there. They also check where the scroll bars sit
 * and how convertX/Y and convertBackX/Y map coordinates. show() does all setup on the event
 * thread, and the frame is disposed after each test.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

import com.obsator.table.locked.DefaultLockedTableModel;

/**
 * Frozen columns and rows: 40 rows 16 high and columns 75 wide, two columns locked left, one
 * right, one row top and one bottom, the middle scrolled by 150 and 100.
 */
public class AdvancedJScrollPaneTest
{
	private JFrame frame;
	private AdvancedJTable table;
	private AdvancedJScrollPane pane;
	private DefaultLockedTableModel locked;
	private JViewport viewport;

	private void show(final int columns) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table = new AdvancedJTable(new DefaultTableModel(40, columns));
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setCellSelectionEnabled(true);
			pane = new AdvancedJScrollPane(table);
			viewport = pane.getViewport();
			locked = (DefaultLockedTableModel) pane.getLockedModel();
			// The first argument picks the band: 0 left and 1 right for columns, 2 top and 3
			// bottom for rows.
			locked.setLockedColumns(0, 2);
			locked.setLockedColumns(1, 1);
			locked.setLockedRows(2, 1);
			locked.setLockedRows(3, 1);
			frame = new JFrame();
			frame.add(pane);
			frame.setSize(600, 400);
			frame.setVisible(true);
		});
		SwingUtilities.invokeAndWait(() -> {
			pane.getHorizontalScrollBar().setValue(150);
			pane.getVerticalScrollBar().setValue(100);
		});
		// the horizontal bar gets its height back in a revalidate
		SwingUtilities.invokeAndWait(() -> frame.validate());
	}

	@After
	public void dispose() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/** Clicks the table where the viewport point (x, y) lies. */
	private void click(int x, int y, int clicks) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Table coordinates include the scroll offsets, so a viewport point is converted
			// before dispatch.
			Point p = SwingUtilities.convertPoint(viewport, x, y, table);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
		});
	}

	private void assertCellAt(int x, int y, int row, int column) throws Exception
	{
		click(x, y, 1);
		assertEquals("row at " + x + "," + y, row, table.getSelectedRow());
		assertEquals("column at " + x + "," + y, column, table.getSelectedColumn());
	}

	@Test
	public void lockedBandsStayPutWhileTheMiddleScrolls() throws Exception
	{
		show(12);
		int w = viewport.getWidth(), h = viewport.getHeight();
		// The corners hit locked cells: rows 0 and 39, columns 0 and 11. The middle point 200, 50
		// maps to table 350, 150, that is column 350 / 75 = 4 and row 150 / 16 = 9.
		assertCellAt(20, 5, 0, 0);
		assertCellAt(w - 20, 5, 0, 11);
		assertCellAt(200, 50, 9, 4);
		assertCellAt(20, h - 5, 39, 0);
		assertCellAt(w - 20, h - 5, 39, 11);
		// the bars span the middle only
		assertEquals(new Rectangle(viewport.getX() + 150, viewport.getY() + h, w - 225, pane.getHorizontalScrollBar().getHeight()), pane.getHorizontalScrollBar().getBounds());
		assertEquals(viewport.getY() + 16, pane.getVerticalScrollBar().getY());
		assertEquals(h - 32, pane.getVerticalScrollBar().getHeight());
	}

	@Test
	public void cellOfALockedBandIsEditedWhereTheBandShowsIt() throws Exception
	{
		show(12);
		// A double click in the bottom-left band edits row 39, column 0, and the edit reaches the
		// model there.
		click(20, viewport.getHeight() - 5, 2);
		assertEquals(39, table.getEditingRow());
		assertEquals(0, table.getEditingColumn());
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) table.getEditorComponent()).setText("edited");
			table.getCellEditor().stopCellEditing();
		});
		assertEquals("edited", table.getModel().getValueAt(39, 0));
	}

	/** The table x/y that a band shows, back to the event x/y of the table (scrolled) there. */
	@Test
	public void convertBackMapsFromBandToTableCoordinates() throws Exception
	{
		show(12);
		int w = viewport.getWidth(), h = viewport.getHeight();
		// Each pair is {expected, argument}. Table x 20 in the left band comes back as 170 because
		// the middle is scrolled by 150. Middle x 350 stays 350. The last column ends at 12 * 75 =
		// 900, shown at w - 20, so it comes back as w - 20 + 150.
		int[][] xs = {{20 + 150, 20}, {200 + 150, 350}, {w - 20 + 150, 900 - 20}};
		for (int[] x : xs)
			assertEquals(x[0], pane.convertBackX(x[1]));
		// The same with 16-pixel rows: 40 * 16 = 640 ends the bottom row, and 100 is the vertical
		// scroll.
		int[][] ys = {{5 + 100, 5}, {50 + 100, 150}, {h - 5 + 100, 640 - 5}};
		for (int[] y : ys)
			assertEquals(y[0], pane.convertBackY(y[1]));
	}

	@Test
	public void changedCountsRelayThePane() throws Exception
	{
		show(12);
		SwingUtilities.invokeAndWait(() -> {
			// Three left columns move the bar to 225. With no top row, the vertical bar starts at
			// the viewport's top. Point 160, 5 is then column 160 / 75 = 2 and row (5 + 100) / 16
			// = 6.
			locked.setLockedColumns(0, 3);
			locked.setLockedRows(2, 0);
		});
		assertEquals(viewport.getX() + 225, pane.getHorizontalScrollBar().getX());
		assertEquals(viewport.getY(), pane.getVerticalScrollBar().getY());
		assertCellAt(160, 5, 6, 2);
		SwingUtilities.invokeAndWait(() -> {
			// With no bands left, convertX and convertY return their input.
			locked.setLockedColumns(0, 0);
			locked.setLockedColumns(1, 0);
			locked.setLockedRows(3, 0);
		});
		assertEquals(160, pane.convertX(160));
		assertEquals(viewport.getHeight() - 5 + 100, pane.convertY(viewport.getHeight() - 5 + 100));
	}

	@Test
	public void anotherLockedModelBringsItsOwnBands() throws Exception
	{
		show(12);
		SwingUtilities.invokeAndWait(() -> {
			// The new model replaces every band with a single left column, so nothing is locked on
			// the right, top or bottom.
			DefaultLockedTableModel oneLeft = new DefaultLockedTableModel();
			oneLeft.setLockedColumns(0, 1);
			pane.setLockedModel(oneLeft);
		});
		assertEquals(viewport.getX() + 75, pane.getHorizontalScrollBar().getX());
		assertEquals(viewport.getY(), pane.getVerticalScrollBar().getY());
		// The scroll values are read back and used in the expected row and column.
		int x = pane.getHorizontalScrollBar().getValue(), y = pane.getVerticalScrollBar().getValue();
		assertCellAt(100, 50, (50 + y) / 16, (100 + x) / 75);
		assertCellAt(20, viewport.getHeight() - 5, (viewport.getHeight() - 5 + y) / 16, 0);
	}

	@Test
	public void fillerColumnFillsTheViewport() throws Exception
	{
		// Five columns are 375 wide, less than the viewport. Filler column 5, with an empty name,
		// pads the table, and there is nothing to scroll horizontally.
		show(5);
		assertTrue(table.isDummyColumn(5));
		assertEquals("", table.getColumnName(5));
		assertTrue(table.getWidth() >= viewport.getWidth());
		assertEquals(0, pane.getHorizontalScrollBar().getValue());
		// the right locked column stays next to the middle, the filler after it
		assertCellAt(330, 50, 9, 4);
		// A click in the filler keeps column 4 selected and does not scroll the view.
		click(500, 50, 1);
		assertEquals(4, table.getSelectedColumn());
		assertEquals(0, viewport.getViewPosition().x);
		// Without the filler the table reports its five model columns.
		SwingUtilities.invokeAndWait(() -> table.setShowDummyColumn(false));
		assertEquals(5, table.getColumnCount());
		assertFalse(pane.isDummyColumnShown());
	}
}
