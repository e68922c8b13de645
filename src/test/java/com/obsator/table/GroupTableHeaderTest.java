/*
 * Exercises a header that draws nested group cells over table columns, with six columns 100 pixels
 * wide. The tests cover hit testing, paths to the root group, dragging inside groups and resizing
 * only at group edges. They also cover group renderers, a text state that saves the groups, and
 * restoring a hidden grouped column. Each test builds the table through show on the event thread,
 * and dispose closes the frame afterwards.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.junit.After;
import org.junit.Test;

/**
 * Six columns 100 wide under the groups Name [First, Last] and Address [Street, Place [Zip,
 * City]]; Score stands alone.
 */
public class GroupTableHeaderTest
{
	/**
	 * Each bracketed list holds view column indexes or nested groups; Place sits inside Address
	 * over columns 3 and 4.
	 */
	private static final String STATE = "[4:Name]:[0,1],[7:Address]:[2,[5:Place]:[3,4]]";
	private JFrame frame;
	private JTable table;
	private GroupTableHeader header;

	/**
	 * Installs the group header before setting the state, so the state's column indexes resolve
	 * against this table's column model.
	 */
	private void show(final JTable t) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table = t;
			header = new GroupTableHeader(table.getColumnModel());
			table.setTableHeader(header);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// Widths are fixed at 100 only after the groups exist, which gives the x ranges the
			// tests use: Name 0 to 200, Address 200 to 500, Score 500 to 600.
			header.setGroupColumnState(STATE);
			for (int i = 0; i < 6; i++)
				table.getColumnModel().getColumn(i).setPreferredWidth(100);
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(700, 200);
			frame.setVisible(true);
			// the group rows get their heights when the header is painted
			header.paint(new BufferedImage(600, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
		});
	}

	/**
	 * Its column model is vetoable, so the header can refuse drags.
	 */
	private static AdvancedJTable newTable()
	{
		return new AdvancedJTable(new DefaultTableModel(new Object[][] {{"Ann", "Lee", "Main St", "1000", "Bern", "5"}},
				new Object[] {"First", "Last", "Street", "Zip", "City", "Score"}));
	}

	@After
	public void dispose() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private void mouse(int id, int x, int y, int modifiers, int button)
	{
		header.dispatchEvent(new MouseEvent(header, id, 0, modifiers, x, y, 1, false, button));
	}

	/**
	 * Presses near the bottom of the header, on the leaf row, and drags in 5 pixel steps. It
	 * returns the column names after release, so a refused drag returns the old order.
	 */
	private String drag(int from, int to)
	{
		int y = header.getHeight() - 5;
		mouse(MouseEvent.MOUSE_MOVED, from, y, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, from, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		for (int x = from; x != to; x += to > from ? 5 : -5)
			mouse(MouseEvent.MOUSE_DRAGGED, x, y, InputEvent.BUTTON1_DOWN_MASK, 0);
		mouse(MouseEvent.MOUSE_RELEASED, to, y, 0, MouseEvent.BUTTON1);
		return columns();
	}

	private String columns()
	{
		String names = "";
		for (int i = 0; i < table.getColumnCount(); i++)
			names += table.getColumnName(i) + " ";
		return names.trim();
	}

	@Test
	public void groupCellsSpanTheirColumnsAndColumnsDragOnlyInsideTheirGroup() throws Exception
	{
		show(newTable());
		SwingUtilities.invokeAndWait(() -> {
			int leafRow = header.getHeight() - 5;
			// At y 5 the top group row is hit; x 150 lies in Name, and x 450 at y 25 lies in Place
			// one row lower.
			assertEquals("Name", header.groupColumnAtPoint(new Point(150, 5)).getHeaderValue());
			assertEquals(0, header.groupLevelAtPoint(new Point(150, 5)));
			assertEquals("Place", header.groupColumnAtPoint(new Point(450, 25)).getHeaderValue());
			// On the leaf row, City under Address and Place gives level 2, while Score, in no
			// group, gives -1.
			assertEquals(2, header.groupLevelAtPoint(new Point(450, leafRow)));
			assertEquals(-1, header.groupLevelAtPoint(new Point(550, leafRow)));
			GroupTableColumn[] path = header.getPathToRoot(table.getColumnModel().getColumn(4));
			assertEquals("Address", path[0].getHeaderValue());
			assertEquals("Place", path[1].getHeaderValue());
			assertNull(header.getPathToRoot(table.getColumnModel().getColumn(5)));
			// Address spans Street, Zip and City, 3 times 100.
			assertEquals(300, path[0].getWidth());

			// First dragged over Last swaps the two inside Name, and the state now lists 1 before
			// 0.
			assertEquals("Last First Street Zip City Score", drag(50, 160));
			assertEquals("[4:Name]:[1,0],[7:Address]:[2,[5:Place]:[3,4]]", header.getGroupColumnState());
			// Dragging First into Address would leave its group, so the order stays.
			assertEquals("Last First Street Zip City Score", drag(150, 260));
			// Score may not enter Address either, but at x 180 it lands between the groups, after
			// Name.
			assertEquals("Last First Street Zip City Score", drag(550, 430));
			assertEquals("Last First Score Street Zip City", drag(550, 180));
		});
	}

	@Test
	public void groupsResizeOnlyAtTheirOuterEdges() throws Exception
	{
		show(newTable());
		SwingUtilities.invokeAndWait(() -> {
			// On the top row, x 99 is the border between First and Last inside Name, so no resize.
			mouse(MouseEvent.MOUSE_MOVED, 99, 5, 0, 0);
			assertFalse(header.getResizingAllowed());
			// x 199 is Name's outer right edge, where resizing is allowed.
			mouse(MouseEvent.MOUSE_MOVED, 199, 5, 0, 0);
			assertTrue(header.getResizingAllowed());
			// On the leaf row the same inner border is a plain column border.
			mouse(MouseEvent.MOUSE_MOVED, 99, header.getHeight() - 5, 0, 0);
			assertTrue(header.getResizingAllowed());
		});
	}

	@Test
	public void defaultGroupRendererDrawsTheGroupCells() throws Exception
	{
		show(newTable());
		SwingUtilities.invokeAndWait(() -> {
			final JLabel label = new JLabel();
			// Installed with 1, the renderer is given Place when the header of Zip, column 3, is
			// drawn.
			header.setDefaultGroupRenderer((t, value, selected, focus, row, column) -> {
				label.setText("<" + value + ">");
				return label;
			}, 1);
			header.getColumnModel().getColumn(3).getHeaderRenderer().getTableCellRendererComponent(table, "Zip", false, false, -1, 3);
			assertEquals("<Place>", label.getText());
		});
	}

	/**
	 * The state names the groups only; Score, in none, stays where it is. Without a table
	 * assistant the groups take the order of the view, also those built before the header had
	 * its table.
	 */
	@Test
	public void groupStateRoundTrip() throws Exception
	{
		// A plain JTable has no table assistant, so group columns follow the view order.
		show(new JTable(newTable().getModel()));
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(STATE, header.getGroupColumnState());
			// The listed indexes are reported back in view order, and the new state replaces all
			// earlier groups.
			header.setGroupColumnState("[1:G]:[2,1]");
			assertEquals("[1:G]:[1,2]", header.getGroupColumnState());
			assertNull(header.getPathToRoot(table.getColumnModel().getColumn(0)));
			header.setGroupColumnState(STATE);
			assertEquals(STATE, header.getGroupColumnState());
			try
			{
				// The failing state must leave the previous groups untouched.
				header.setGroupColumnState("[9:Name]:[0]");
				assertTrue(false);
			}
			catch (RuntimeException e)
			{
				assertEquals(STATE, header.getGroupColumnState());
			}
			// This group is built on a fresh header before it is installed on the table; it still
			// reports Zip before City.
			GroupTableHeader other = new GroupTableHeader(table.getColumnModel());
			GroupTableColumn group = new GroupTableColumn("H");
			group.addColumn(table.getColumnModel().getColumn(4));
			group.addColumn(table.getColumnModel().getColumn(3));
			other.addGroupColumn(group);
			table.setTableHeader(other);
			((JScrollPane) frame.getContentPane().getComponent(0)).setColumnHeaderView(other);
			assertEquals("[1:H]:[3,4]", other.getGroupColumnState());
		});
	}

	/**
	 * With a table assistant, a hidden column of a group comes back into its group.
	 */
	@Test
	public void hiddenGroupedColumnComesBackIntoItsGroup() throws Exception
	{
		// newTable gives an AdvancedJTable, whose assistant restores hidden columns into their
		// group.
		show(newTable());
		SwingUtilities.invokeAndWait(() -> {
			TableAssistant assistant = ((AdvancedJTable) table).getTableAssistant();
			assistant.deselect(1);
			// Hiding Last leaves Name with First only; selecting it again rebuilds the full state.
			assertEquals("[4:Name]:[0],[7:Address]:[2,[5:Place]:[3,4]]", header.getGroupColumnState());
			assistant.select(1);
			assertEquals(STATE, header.getGroupColumnState());
		});
	}
}
