/*
 * Checks the number, date and generic visual filters against a four-row model of age, birth date
 * and name. Each test picks an operator in the options box and supplies a value by typing, by a
 * setter, through a combo box or through the date dialog. It then asks rows() which row indexes
 * the built TableFilter passes. Most tests also load a TableFilter back and check which operator
 * the panel selects. show() puts the panel in a frame and counts the filter's action events in
 * `fired`, and the frame is disposed after each test.
 */
package com.obsator.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.obsator.component.CheckComboBox;
import com.obsator.editors.JDateChooser;
import com.obsator.table.ListTableModel;

public class VisualFilterTest
{
	private static Date date(int day, int hour)
	{
		// The month argument is zero-based and fixed, so every date falls in one month. Only the
		// day and the hour differ, and minutes are zero.
		return new GregorianCalendar(2024, 1, day, hour, 0).getTime();
	}

	/**
	 * Row 0: 30, day 1 at 9. Row 1: 45, day 2 at 18. Row 2: no age, no date, empty name. Row 3:
	 * 50, day 2 at 8. The expected strings below are built from these row indexes.
	 */
	private final ListTableModel model = new ListTableModel(Arrays.asList(new Object[][] {
		{ new Integer(30), date(1, 9), "Ann" },
		{ new Integer(45), date(2, 18), "bob" },
		{ null, null, "" },
		{ new Integer(50), date(2, 8), "Cy" } }), new String[] { "age", "born", "name" });

	/**
	 * Reset to 0 by a test before it counts a single action.
	 */
	private int fired;
	private final JFrame frame = new JFrame();

	@After
	public void closeFrame()
	{
		frame.dispose();
	}

	/** Shows the filter's panel, so that keys typed reach its fields, and counts the filter's firings. */
	private void show(VisualFilter filter)
	{
		frame.add(filter.getPanel());
		frame.pack();
		frame.setVisible(true);
		filter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				fired++;
			}
		});
	}

	/** The rows the filter passes, tested on the column. */
	private String rows(TableFilter filter, int column)
	{
		filter.setColumn(column);
		// The model has four rows, so each index is one digit and "013" reads as rows 0, 1 and 3.
		String rows = "";
		for (int row = 0; row < model.getRowCount(); row++)
			if (filter.filter(model, row))
				rows += row;
		return rows;
	}

	/** Types the text into the field and confirms it. */
	private static void type(JTextField field, String text)
	{
		// Clearing first makes the typed text replace what an earlier pass left.
		field.setText("");
		for (int i = 0; i < text.length(); i++) {
			// After i characters the text is i long, so position i is its end and each character
			// is appended.
			field.setCaretPosition(i);
			// A KEY_TYPED event inserts the character the way the keyboard does, through the
			// field's own key handling, unlike setText.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
		}
		// what Enter does in a text field
		field.postActionEvent();
	}

	@Test
	public void eachNumericalOperatorComparesWithTheTypedNumber()
	{
		// With false the value is typed into the text field returned by getExpression().
		NumericalVisualFilter filter = new NumericalVisualFilter(new IntegerFilter(), false);
		show(filter);
		filter.setUseComparisonText(true);
		// <, <=, =, <>, >=, >, is empty, is not empty
		String[] expected = { "0", "01", "1", "023", "13", "3", "2", "013" };
		// Index 0 is never chosen here; indexes 1 to 8 follow the operator list above.
		for (int option = 1; option <= 8; option++) {
			filter.getFieldBoxOptions().setSelectedIndex(option);
			type(filter.getExpression(), "45");
			assertTrue(filter.shouldApplyFilter());
			assertEquals(filter.getFieldBoxOptions().getSelectedItem().toString(), expected[option - 1], rows(filter.getTableFilter(), 0));
		}
		// Eight passes must give exactly eight firings, one per pass.
		assertEquals(8, fired);

		filter.getFieldBoxOptions().setSelectedIndex(3);
		// "4x5" does not parse as a number, so the filter reports it has nothing to apply.
		type(filter.getExpression(), "4x5");
		assertFalse(filter.shouldApplyFilter());
	}

	@Test
	public void numericalComboBoxTakesATypedOrChosenNumberAndIsInListsLoadBack()
	{
		// With true the value box is a CheckComboBox, cast below.
		NumericalVisualFilter filter = new NumericalVisualFilter(new IntegerFilter(), true);
		filter.setUseComparisonText(true);
		show(filter);
		CheckComboBox box = (CheckComboBox) filter.getExpressionBox();
		box.addItem(new Integer(30));
		box.addItem(new Integer(50));
		// Index 6 is ">". With 30 set, rows 1 (45) and 3 (50) pass.
		filter.getFieldBoxOptions().setSelectedIndex(6);
		filter.setNumber(new Integer(30));
		assertTrue(filter.shouldApplyFilter());
		assertEquals("13", rows(filter.getTableFilter(), 0));
		// A value selected in the box replaces the number set above; only 50 is above 45.
		box.setSelectedItem("45");
		assertEquals("3", rows(filter.getTableFilter(), 0));
		// The box is set back to 30 first, so row 3 alone afterwards shows that the typed 45 took
		// effect.
		box.setSelectedItem("30");
		fired = 0;
		type((JTextField) box.getEditor().getEditorComponent(), "45");
		assertTrue(fired > 0);
		assertEquals("3", rows(filter.getTableFilter(), 0));

		// Indexes 9 and 10 are "is in" and "is not in". With 30 and 50 selected, "is in" passes
		// rows 0 and 3. "Is not in" passes row 1 and the empty row 2.
		filter.getFieldBoxOptions().setSelectedIndex(9);
		box.setMultipleSelection(true);
		box.setSelectedValues(Arrays.asList(new Object[] { new Integer(30), new Integer(50) }));
		TableFilter isIn = filter.getTableFilter();
		assertEquals("03", rows(isIn, 0));
		filter.getFieldBoxOptions().setSelectedIndex(10);
		TableFilter notIn = filter.getTableFilter();
		assertEquals("12", rows(notIn, 0));

		// A second filter that is never shown. Its panel is still built through getPanel() before
		// its boxes are used.
		NumericalVisualFilter loaded = new NumericalVisualFilter(new IntegerFilter(), true);
		loaded.setUseComparisonText(true);
		loaded.getPanel();
		loaded.getExpressionBox().addItem(new Integer(30));
		loaded.getExpressionBox().addItem(new Integer(50));
		// Loading the "is not in" filter selects index 10 and passes the same rows 1 and 2.
		loaded.setTableFilter(notIn);
		assertEquals(10, loaded.getFieldBoxOptions().getSelectedIndex());
		assertEquals("12", rows(loaded.getTableFilter(), 0));
		// A negated blank filter reads back as "is not empty" (index 8).
		loaded.setTableFilter(new NotTableFilter(new TableFilter(new BlankFilter())));
		assertEquals(8, loaded.getFieldBoxOptions().getSelectedIndex());
		assertEquals("013", rows(loaded.getTableFilter(), 0));
		// A bare IntegerFilter with a number acts as "<", as the first test shows. Negated, it
		// reads back as ">=" (index 5), passing 45 and 50.
		IntegerFilter less = new IntegerFilter();
		less.setNumber(new Integer(45));
		loaded.setTableFilter(new NotTableFilter(new TableFilter(less)));
		assertEquals(5, loaded.getFieldBoxOptions().getSelectedIndex());
		assertEquals("13", rows(loaded.getTableFilter(), 0));

		// Comparison text is not switched on here, yet comparison 2 still maps to index 3, "=".
		NumericalVisualFilter symbols = new NumericalVisualFilter(new IntegerFilter(), false);
		symbols.getPanel();
		IntegerFilter equalsNothing = new IntegerFilter();
		equalsNothing.setComparison(2);
		symbols.setTableFilter(new TableFilter(equalsNothing));
		assertEquals(3, symbols.getFieldBoxOptions().getSelectedIndex());
	}

	@Test
	public void eachDateOperatorWithAndWithoutTimeAndTheDateFromTheDialog() throws Exception
	{
		final DateVisualFilter filter = new DateVisualFilter(false);
		filter.setUseComparisonText(true);
		show(filter);
		// <, <=, =, <>, >=, >, is empty, is not empty
		String[] expected = { "0", "03", "3", "012", "13", "1", "2", "013" };
		for (int option = 1; option <= 8; option++) {
			filter.getFieldBoxOptions().setSelectedIndex(option);
			filter.setDate(date(2, 8));
			assertTrue(filter.shouldApplyFilter());
			// Column 1 holds the dates.
			assertEquals(filter.getFieldBoxOptions().getSelectedItem().toString(), expected[option - 1], rows(filter.getTableFilter(), 1));
		}
		filter.getFieldBoxOptions().setSelectedIndex(3);
		assertEquals("3", rows(filter.getTableFilter(), 1));
		// Ignoring the time, "=" compares days only, so rows 1 and 3, both on day 2, pass.
		filter.getIgnoreTime().doClick();
		assertEquals("13", rows(filter.getTableFilter(), 1));
		// With no date the filter has nothing to apply.
		filter.setDate(null);
		assertFalse(filter.shouldApplyFilter());

		// A click on the date opens the modal chooser; a double click on a day confirms it.
		final JDateChooser chooser = filter.getDateChooser();
		// invokeLater returns at once. The modal chooser keeps the event thread inside its own
		// loop until it closes, so invokeAndWait would block the test thread for that whole time.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				JTextField date = filter.getExpression();
				date.dispatchEvent(new MouseEvent(date, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			}
		});
		// Polls every 50 ms, up to about five seconds.
		for (int i = 0; i < 100 && !chooser.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(chooser.isShowing());
		fired = 0;
		// Runs inside the modal dialog's event loop, which still dispatches queued work.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				// Shows day 1's month, then finds the day button labelled "1" among the children
				// of the chooser's second component.
				chooser.loadDate(date(1, 0));
				Component[] days = ((Container) chooser.getComponent(1)).getComponents();
				int first = -1;
				for (int i = 0; i < days.length; i++)
					if (((AbstractButton) days[i]).getText().equals("1"))
						first = i;
				int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
				// Press, release and click twice, with click counts 1 and 2, forming the double
				// click that confirms the day.
				for (int clicks = 1; clicks <= 2; clicks++)
					for (int i = 0; i < ids.length; i++)
						days[first].dispatchEvent(new MouseEvent(days[first], ids[i], 0, 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
			}
		});
		// waits until the dialog has closed and the click on the date has returned
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
			}
		});
		// Only the confirmed date fires. Ignore time is still checked from above, so "=" day 1
		// passes only row 0.
		assertEquals(1, fired);
		assertEquals("0", rows(filter.getTableFilter(), 1));

		// A bare DateFilter with a date reads back as "<" (index 1) with time not ignored.
		// Negated, it reads back as ">=" (index 5).
		DateFilter before = new DateFilter();
		before.setDate(date(2, 8));
		filter.setTableFilter(new TableFilter(before));
		assertEquals(1, filter.getFieldBoxOptions().getSelectedIndex());
		assertFalse(filter.getIgnoreTime().isSelected());
		assertEquals("0", rows(filter.getTableFilter(), 1));
		filter.setTableFilter(new NotTableFilter(new TableFilter(before)));
		assertEquals(5, filter.getFieldBoxOptions().getSelectedIndex());
		assertEquals("13", rows(filter.getTableFilter(), 1));

		// Same mapping as for numbers: comparison 2 selects index 3 without comparison text.
		DateVisualFilter symbols = new DateVisualFilter(false);
		symbols.getPanel();
		DateFilter equalsNothing = new DateFilter();
		equalsNothing.setComparison(2);
		symbols.setTableFilter(new TableFilter(equalsNothing));
		assertEquals(3, symbols.getFieldBoxOptions().getSelectedIndex());
	}

	@Test
	public void genericOperatorsOnAChosenOrTypedValue()
	{
		GenericVisualFilter filter = new GenericVisualFilter();
		show(filter);
		// The boxes are reached as fields because the test shares their package.
		filter.expressionBox.addItem("Ann");
		filter.expressionBox.addItem("bob");
		// <, <=, =, <>, >=, >
		String[] expected = { "023", "0123", "1", "023", "1", "" };
		for (int option = 1; option <= 6; option++) {
			filter.fieldBoxOptions.setSelectedIndex(option);
			filter.expressionBox.setSelectedItem("bob");
			assertTrue(filter.shouldApplyFilter());
			assertEquals(expected[option - 1], rows(filter.getTableFilter(), 2));
		}
		filter.fieldBoxOptions.setSelectedIndex(3);
		// A typed value replaces the chosen one; "=" Cy passes row 3.
		type((JTextField) filter.expressionBox.getEditor().getEditorComponent(), "Cy");
		assertEquals("3", rows(filter.getTableFilter(), 2));

		// Mode 4 with pattern "Ann" reads back as ">" (index 6) with "Ann" in the box. Rows 1 and
		// 3 sort above it, the empty row 2 does not.
		StringFilter after = new StringFilter();
		after.setMode(4);
		after.setFilterPattern("Ann");
		filter.setTableFilter(new TableFilter(after));
		assertEquals(6, filter.fieldBoxOptions.getSelectedIndex());
		assertEquals("Ann", filter.expressionBox.getSelectedItem());
		assertEquals("13", rows(filter.getTableFilter(), 2));
		// A null filter clears the panel, leaving nothing to apply.
		filter.setTableFilter(null);
		assertFalse(filter.shouldApplyFilter());

		// With no items and an integer format, text that is not a number is cleared from the
		// editor when the popup opens.
		filter.expressionBox.removeAllItems();
		filter.setFormat(NumberFormat.getIntegerInstance());
		filter.expressionBox.getEditor().setItem("x");
		filter.expressionBox.showPopup();
		assertEquals("", ((JTextField) filter.expressionBox.getEditor().getEditorComponent()).getText());
	}
}
