/*
 * UI tests that drive a FilterTableHeader's popup filters with synthetic mouse and key events on a
 * visible frame. setUp builds a five-row name/city/age table over a FilterListModel, attaches a
 * PopupFilterHeaderModel to the header and shows the window; tearDown disposes it. Each Swing call
 * goes through on, which runs the step on the event thread and then flushes the events it queued,
 * so assertions see the state after popups open and filters apply. Results are read back as the
 * space-separated names of the visible rows, and marked reads the painted header for the arrow of
 * a filtered column.
 */
package com.obsator.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obsator.component.CheckComboBox;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.FilterListModel;
import com.obsator.table.ListTableModel;

/**
 * Filtering a table's rows from the popups of its FilterTableHeader.
 */
public class PopupFilterHeaderModelTest
{
	/**
	 * Column indexes of the table built in showTable.
	 */
	private static final int NAME = 0, CITY = 1, AGE = 2;

	private JFrame frame;
	private AdvancedJTable table;
	private FilterTableHeader header;
	private PopupFilterHeaderModel model;

	/**
	 * Like Runnable, but run may throw checked exceptions.
	 */
	private interface Step
	{
		void run() throws Exception;
	}

	/** Runs a step on the event thread, then lets the events it queued run. */
	private static void on(Step step) throws Exception
	{
		// A one-element array carries the exception out of the lambda, since captured locals must
		// be effectively final.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			}
			catch (Exception e) {
				failure[0] = e;
			}
		});
		// Three empty rounds let events queued by the step, and events those queue, run first;
		// chains deeper than three rounds are not awaited.
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
		// Rethrown after the flush so the failure surfaces on the test thread.
		if (failure[0] != null)
			throw failure[0];
	}

	/** A table of people whose header filters from popups, shown in a window. */
	private void showTable() throws Exception
	{
		on(() -> {
			// Cid's city is empty and Eve's is null, so they are the blanks. Ann and Dan share
			// Paris and age 1.
			table = new AdvancedJTable(new FilterListModel(new ListTableModel(new ArrayList(Arrays.asList(new Object[][] {
				{ "Ann", "Paris", 1 }, { "Bob", "Rome", 2 }, { "Cid", "", 3 }, { "Dan", "Paris", 1 }, { "Eve", null, 2 } })),
				new String[] { "Name", "City", "Age" })));
			header = new FilterTableHeader(table.getColumnModel());
			table.setTableHeader(header);
			model = new PopupFilterHeaderModel();
			model.setTableHeader(header);
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(400, 250);
			frame.setVisible(true);
		});
	}

	@Before
	public void setUp() throws Exception
	{
		showTable();
	}

	@After
	public void tearDown() throws Exception
	{
		on(() -> frame.dispose());
	}

	/** Presses the filter button at the right edge of a column's header cell. */
	private void pressButton(int column)
	{
		Rectangle cell = header.getHeaderRect(column);
		// Only a press is sent, 5 pixels inside the cell's right edge and halfway down.
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
			cell.x + cell.width - 5, cell.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	private JComboBox box()
	{
		return model.getComboBox();
	}

	private List items()
	{
		List items = new ArrayList();
		for (int i = 0; i < box().getItemCount(); i++)
			items.add(box().getItemAt(i));
		return items;
	}

	/** Sends the mouse events of a click on a popup item: press and release, after a move if asked. */
	private void click(Object item, boolean move)
	{
		// The popup is the combo box's first accessible child, cast to BasicComboPopup.
		JList list = ((BasicComboPopup) box().getAccessibleContext().getAccessibleChild(0)).getList();
		// The item must be in the list: indexOf returns -1 otherwise, and there is then no cell to
		// click.
		Rectangle cell = list.getCellBounds(items().indexOf(item), items().indexOf(item));
		int[] ids = { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED };
		// move starts at the MOUSE_MOVED event; otherwise the loop starts at the press.
		for (int i = move ? 0 : 1; i < ids.length; i++)
			list.dispatchEvent(new MouseEvent(list, ids[i], 0, InputEvent.BUTTON1_MASK, cell.x + 5, cell.y + 2, 1,
				false, MouseEvent.BUTTON1));
	}

	/** Opens a column's popup and picks an item of its list. */
	private void pick(int column, Object item) throws Exception
	{
		// Two separate on calls, so the popup has finished opening before the click.
		on(() -> pressButton(column));
		on(() -> click(item, true));
	}

	private void key(int id, int code, char c) throws Exception
	{
		on(() -> box().dispatchEvent(new KeyEvent(box(), id, 0, 0, code, c)));
	}

	private CheckComboBox checkBox()
	{
		return (CheckComboBox) box();
	}

	/** The names of the rows the table shows. */
	private String rows() throws Exception
	{
		StringBuilder names = new StringBuilder();
		on(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				names.append(row == 0 ? "" : " ").append(table.getValueAt(row, NAME));
		});
		return names.toString();
	}

	/** Whether the filter button of a column is drawn with the blue arrow of a filtered column. */
	private boolean marked(int column)
	{
		// Paints the header offscreen and scans the 16-pixel strip at the cell's right edge for
		// fully opaque pure blue.
		BufferedImage image = new BufferedImage(header.getWidth(), header.getHeight(), BufferedImage.TYPE_INT_RGB);
		header.paint(image.getGraphics());
		Rectangle cell = header.getHeaderRect(column);
		for (int x = cell.x + cell.width - 16; x < cell.x + cell.width; x++)
			for (int y = 0; y < cell.height; y++)
				if (image.getRGB(x, y) == 0xff0000ff)
					return true;
		return false;
	}

	@Test
	public void pickingAValueInTheHeaderPopupFiltersTheRows() throws Exception
	{
		// Added before the popup opens, so the named filter is listed among the entries.
		model.setTableFilter("No city", new TableFilter(new BlankFilter()));
		on(() -> pressButton(CITY));
		on(() -> {
			assertTrue(box().isPopupVisible());
			// The empty and null cities get no value entries of their own; they are covered by the
			// blanks entries.
			assertEquals(Arrays.asList("(All)", "(Blanks)", "(Non blanks)", "No city", "Paris", "Rome"), items());
			assertFalse(marked(CITY));
			click("Rome", true);
		});
		assertEquals("Bob", rows());
		on(() -> {
			assertFalse(box().isPopupVisible());
			assertTrue(marked(CITY));
			assertFalse(marked(NAME));
		});
		// a named filter tests the column it is picked in
		pick(CITY, "No city");
		// Picking "No city" replaces the Rome filter on the same column and passes the empty and
		// null cities.
		assertEquals("Cid Eve", rows());
		// numbers get no blanks entries
		on(() -> pressButton(AGE));
		assertEquals(Arrays.asList("(All)", "No city", 1, 2, 3), items());
		on(() -> click("(All)", true));
		// (All) on Age leaves the City filter in place.
		assertEquals("Cid Eve", rows());
	}

	@Test
	public void multipleSelectionAppliesTheCheckedValuesOnOkOnly() throws Exception
	{
		model.setMultipleSelection(true);
		on(() -> pressButton(AGE));
		on(() -> {
			assertTrue(checkBox().isPopupVisible() && checkBox().getOkButton().isShowing());
			// Clicks without a move. Unchecking (All) and then checking 1 and 3 changes nothing
			// until OK.
			click("(All)", false);
			click(1, false);
			click(3, false);
			assertTrue(checkBox().isPopupVisible());
		});
		assertEquals("Ann Bob Cid Dan Eve", rows());
		on(() -> checkBox().getOkButton().doClick());
		// Ages 1 and 3 keep Ann, Dan (both 1) and Cid (3).
		assertEquals("Ann Cid Dan", rows());
		// the popup opens with the applied values checked; Cancel leaves them applied
		on(() -> pressButton(AGE));
		on(() -> {
			assertEquals(Arrays.asList(1, 3), checkBox().getSelectedValues());
			click(1, false);
			checkBox().getCancelButton().doClick();
		});
		assertEquals("Ann Cid Dan", rows());
		// a named filter checked with values passes the rows of either, tested on this column
		model.setTableFilter("No age", new TableFilter(new BlankFilter()));
		on(() -> pressButton(AGE));
		on(() -> {
			// Clicking 1 unchecks it, leaving 3 together with "No age". No age is blank, so only
			// Cid (age 3) remains.
			click(1, false);
			click("No age", false);
			checkBox().getOkButton().doClick();
		});
		assertEquals("Cid", rows());
	}

	@Test
	public void filtersOnSeveralColumnsCombine() throws Exception
	{
		pick(NAME, "Dan");
		assertEquals("Dan", rows());
		pick(CITY, "Paris");
		assertEquals("Dan", rows());
		// Clearing the name filter leaves only the Paris filter, which passes Ann and Dan.
		on(() -> model.installAll(NAME));
		assertEquals("Ann Dan", rows());
	}

	@Test
	public void blanksAreNullOrEmptyValues() throws Exception
	{
		on(() -> model.installBlanks(CITY));
		assertEquals("Cid Eve", rows());
		on(() -> model.installNonBlanks(CITY));
		assertEquals("Ann Bob Dan", rows());
		on(() -> model.installAll(CITY));
		assertEquals("Ann Bob Cid Dan Eve", rows());
		// checked alone in free selection, Non blanks shows the rows with a city
		model.setMultipleSelection(true);
		model.setFreeSelection(true);
		on(() -> pressButton(CITY));
		on(() -> {
			click("(All)", false);
			click("(Non blanks)", false);
			checkBox().getOkButton().doClick();
		});
		assertEquals("Ann Bob Dan", rows());
	}

	@Test
	public void keysOpenMoveApplyAndCancel() throws Exception
	{
		// the header paints its focused column, whose popup Down opens
		on(() -> header.requestFocusInWindow());
		// Focus arrives asynchronously, so this polls up to 100 times at 20 ms, about two seconds.
		for (int i = 0; i < 100 && !header.isFocusOwner(); i++)
			Thread.sleep(20);
		on(() -> {
			header.paintImmediately(header.getBounds());
			header.dispatchEvent(new KeyEvent(header, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		});
		assertTrue(box().isPopupVisible());
		assertEquals(NAME, model.getColumnShowing());
		// Right moves the open popup to the next column.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		assertEquals(CITY, model.getColumnShowing());
		on(() -> box().setSelectedItem("Rome"));
		// Enter, sent as a typed character, applies the item selected just before.
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n');
		assertEquals("Bob", rows());
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		assertEquals(NAME, model.getColumnShowing());
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		// Escape is sent both as a key press and as a typed character. The popup closes, no column
		// is showing (-1), and the applied Rome filter stays.
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\u001b');
		assertFalse(box().isPopupVisible());
		assertEquals(-1, model.getColumnShowing());
		assertEquals("Bob", rows());
	}

	@Test
	public void removeFromTableShowsAllRowsAndNoPopup() throws Exception
	{
		pick(CITY, "Paris");
		on(() -> {
			// After removal, the City filter no longer applies and pressing the button opens
			// nothing.
			model.removeFromTable();
			pressButton(CITY);
		});
		assertFalse(box().isPopupVisible());
		assertEquals("Ann Bob Cid Dan Eve", rows());
	}

	@Test
	public void savedStateLoadedIntoAFreshModelFiltersTheSameRows() throws Exception
	{
		// Only the Age column uses check boxes; City still applies on a single pick.
		model.setMultipleSelection(AGE, true);
		pick(CITY, "Paris");
		on(() -> {
			// Every name is non-blank, so this filter drops no row but still goes into the saved
			// state.
			model.installNonBlanks(NAME);
			pressButton(AGE);
		});
		on(() -> {
			// Ages 1 and 2 combined with Paris keep Ann and Dan; Bob is age 2 but lives in Rome.
			click("(All)", false);
			click(1, false);
			click(2, false);
			checkBox().getOkButton().doClick();
		});
		assertEquals("Ann Dan", rows());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		model.saveFilterState(out);
		out.close();
		// Disposes the frame; showTable then replaces table, header and model with fresh ones.
		tearDown();

		showTable();
		assertEquals("Ann Bob Cid Dan Eve", rows());
		load(bytes.toByteArray());
		assertEquals("Ann Dan", rows());
		assertEquals("Paris", model.getListValue(CITY));

		// the state the migration code writes: a list of entries made with the HeaderEntry API
		FilterHeaderModel.HeaderEntry entry = new FilterHeaderModel.HeaderEntry(NAME);
		// Loading this single entry must replace the Paris and age filters loaded just before, or
		// Bob would stay hidden.
		StringFilter bob = new StringFilter();
		bob.setFilterPattern("Bob");
		entry.setTableFilter(new TableFilter(bob, NAME));
		entry.setFirstColumnState("Bob");
		bytes = new ByteArrayOutputStream();
		out = new ObjectOutputStream(bytes);
		out.writeObject(new ArrayList(Arrays.asList(entry)));
		out.close();
		load(bytes.toByteArray());
		assertEquals("Bob", rows());
	}

	/**
	 * Reads the state on the event thread, then flushes the events the load queued.
	 */
	private void load(byte[] state) throws Exception
	{
		on(() -> model.loadFilterState(new ObjectInputStream(new ByteArrayInputStream(state))));
	}
}
