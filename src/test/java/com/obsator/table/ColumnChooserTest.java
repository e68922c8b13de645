/*
 * Opens the column chooser dialog of an AdvancedJTable with columns A, B and C through "More..."
 * in the GroupTableHeader's popup. It acts on the chooser's table and buttons, then closes the
 * dialog and checks the columns' names, widths, hidden state and grouping. The dialog is modal, so
 * open() starts it with invokeLater and polls from the test thread. Other steps run through
 * invokeAndWait, which the modal loop still serves. The frame is disposed after each test.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

/**
 * The column chooser of an AdvancedJTable with columns A, B and C 75 wide under a
 * GroupTableHeader, opened from the header's popup.
 */
public class ColumnChooserTest
{
	private JFrame frame;
	private AdvancedJTable table;
	private GroupTableHeader header;
	private TableAssistant assistant;
	private ColumnChooser chooser;

	private void show() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table = new AdvancedJTable(new DefaultTableModel(new Object[][] {{"1", "2", "3"}}, new Object[] {"A", "B", "C"}));
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			header = new GroupTableHeader(table.getColumnModel());
			table.setTableHeader(header);
			assistant = table.getTableAssistant();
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

	/**
	 * Clicks "More..." in the header's popup; the modal dialog runs on the event thread.
	 */
	private void open() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// A right-button press and release at x 20 in the header opens the assistant's column
			// popup.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 20, 5, 1, false, MouseEvent.BUTTON3));
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 5, 1, false, MouseEvent.BUTTON3));
		});
		// invokeLater, because the modal dialog keeps this call from returning until it closes.
		SwingUtilities.invokeLater(() -> {
			for (Component c : assistant.getColumnPopup().getComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("More..."))
					((JMenuItem) c).doClick();
		});
		final boolean[] showing = {false};
		for (int i = 0; i < 100 && !showing[0]; i++)
		{
			Thread.sleep(50);
			// Checked on the event thread, about every 50 ms for up to five seconds.
			SwingUtilities.invokeAndWait(() -> showing[0] = assistant.getMoreDialog().isShowing());
		}
		assertTrue(showing[0]);
		// The chooser is taken only once the dialog shows.
		chooser = assistant.getColumnChooser();
	}

	/**
	 * OK takes the focus first and acts on the next turn of the event queue.
	 */
	private void close(JComponent button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> ((javax.swing.AbstractButton) button).doClick());
		// Waits for the dialog to close, since OK acts a turn later.
		for (int i = 0; i < 100 && assistant.getMoreDialog().isShowing(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> assertFalse(assistant.getMoreDialog().isShowing()));
	}

	private void press(JComponent button, int firstRow, int lastRow)
	{
		chooser.getTable().setRowSelectionInterval(firstRow, lastRow);
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
	}

	private String columns()
	{
		String columns = "";
		for (int i = 0; i < table.getColumnCount(); i++)
			columns += table.getColumnName(i) + ":" + table.getColumnModel().getColumn(i).getWidth() + " ";
		return columns.trim();
	}

	@Test
	public void showHideMoveAndWidthApplyOnOk() throws Exception
	{
		show();
		open();
		SwingUtilities.invokeAndWait(() -> {
			// Hiding row 1 (B) and moving C up twice gives C A B. Row 1 is then A, whose width is
			// set to 120 and confirmed with a typed newline. The table stays unchanged until OK.
			press(chooser.getHideButton(), 1, 1);
			press(chooser.getMoveUpButton(), 2, 2);
			press(chooser.getMoveUpButton(), 1, 1);
			chooser.getTable().setRowSelectionInterval(1, 1);
			chooser.getWidthField().setText("120");
			chooser.getWidthField().dispatchEvent(new KeyEvent(chooser.getWidthField(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			assertEquals("A:75 B:75 C:75", columns());
		});
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("C:75 A:120", columns());
			// Model index 1, B, is hidden.
			assertTrue(assistant.isColumnHidden(1));
		});
		open();
		// Row 2 is the hidden B; showing it puts it back last at 75.
		SwingUtilities.invokeAndWait(() -> press(chooser.getShowButton(), 2, 2));
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> assertEquals("C:75 A:120 B:75", columns()));
		// two rows move up together
		open();
		// Rows 1 and 2 (A, B) move up as a block, ahead of C.
		SwingUtilities.invokeAndWait(() -> press(chooser.getMoveUpButton(), 1, 2));
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> assertEquals("A:120 B:75 C:75", columns()));
	}

	@Test
	public void selectAllCancelAndReset() throws Exception
	{
		show();
		open();
		// every box is checked: a click on "select all" unchecks them all
		SwingUtilities.invokeAndWait(() -> chooser.getSelectCheckBox().doClick());
		close(chooser.getCancelButton());
		SwingUtilities.invokeAndWait(() -> assertEquals("A:75 B:75 C:75", columns()));
		open();
		SwingUtilities.invokeAndWait(() -> {
			// Hiding A and B and then resetting leaves all three columns at 75 after OK.
			press(chooser.getHideButton(), 0, 1);
			chooser.getResetButton().doClick();
		});
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> assertEquals("A:75 B:75 C:75", columns()));
		open();
		SwingUtilities.invokeAndWait(() -> {
			// the box is checked already, so this changes nothing
			chooser.getSelectCheckBox().setSelected(true);
			chooser.getSelectCheckBox().doClick();
		});
		close(chooser.getOkButton());
		// with nothing checked the first column stays
		SwingUtilities.invokeAndWait(() -> assertEquals("A:75", columns()));
	}

	@Test
	public void groupAndUngroupTheHeader() throws Exception
	{
		show();
		open();
		// Started before the group button is pressed, because that button's input dialog blocks
		// the event thread until answered.
		answerGroupName("AB");
		// Rows 0 and 1 are grouped under the name AB.
		SwingUtilities.invokeAndWait(() -> press(chooser.getGroupButton(), 0, 1));
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> assertEquals("[2:AB]:[0,1]", header.getGroupColumnState()));
		open();
		// Ungrouping from row 0 empties the group state and leaves the widths alone.
		SwingUtilities.invokeAndWait(() -> press(chooser.getUnGroupButton(), 0, 0));
		close(chooser.getOkButton());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("", header.getGroupColumnState());
			assertEquals("A:75 B:75 C:75", columns());
		});
	}

	/**
	 * Types the name into the group button's input dialog once it shows.
	 */
	private void answerGroupName(final String name)
	{
		// A separate thread watches for the input dialog, because the event thread stays inside it
		// until it closes. It tries every 50 ms, up to 100 times, and stops if interrupted.
		new Thread(() -> {
			for (int i = 0; i < 100; i++)
			{
				// The dialog is found as a showing JDialog whose first content component is a
				// JOptionPane.
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					{
						final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						// The pane is changed on the event thread. The input is set before the
						// value, and setting the value closes the dialog as OK does.
						SwingUtilities.invokeLater(() -> {
							pane.setInputValue(name);
							pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
						});
						return;
					}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}).start();
	}
}
