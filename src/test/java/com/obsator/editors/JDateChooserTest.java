/*
 * Drives a date chooser through its day buttons, month box, year spinner and time field. A single
 * click on a day selects it at the typed time, and a double click confirms it through the dialog's
 * listener. Changing the month or year carries the selected day and time along. The components are
 * found by walking the chooser's tree of children.
 */
package com.obsator.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

public class JDateChooserTest
{
	private static Date date(int month, int day, int hour, int minute)
	{
		// 2024 is a leap year, which the February 29 check below needs; months are Calendar's,
		// counted from 0.
		return new GregorianCalendar(2024, month, day, hour, minute).getTime();
	}

	/** The components of the given class under the container, in layout order. */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found)
	{
		// A match is added and not searched further; other containers are searched in the order
		// getComponents gives.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			else if (c instanceof Container)
				find((Container) c, type, found);
		}
		return found;
	}

	/** The button of the container with the text or action command. */
	private static AbstractButton button(Container container, String text)
	{
		// Day cells are matched by their text; a blank cell matches the empty string, and the
		// first match in tree order wins.
		for (AbstractButton b : find(container, AbstractButton.class, new ArrayList<AbstractButton>()))
			if (b.getText().equals(text) || b.getActionCommand().equals(text))
				return b;
		// Failing here names the missing button instead of returning null.
		throw new AssertionError("no button " + text);
	}

	private static void mouse(Component c, int id, int clicks)
	{
		// The event uses button 1 at 5, 5 inside the component, with no modifiers; clicks sets the
		// event's click count, 2 for the double click.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	public void doubleClickOnDayConfirmsTheDayAtTheTimeTyped()
	{
		final JDateChooser chooser = new JDateChooser();
		final List<String> confirmed = new ArrayList<String>();
		// The listener records the action command and the selected date each time it is called.
		JDialog dialog = JDateChooser.createDialog(null, "Pick", false, chooser, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				confirmed.add(e.getActionCommand() + " " + chooser.getSelectedDate().getTime());
			}
		}, null);
		chooser.loadDate(date(Calendar.FEBRUARY, 1, 0, 0));
		chooser.setDefaultTime("09:05");

		AbstractButton day = button(chooser, "14");
		mouse(day, MouseEvent.MOUSE_PRESSED, 1);
		mouse(day, MouseEvent.MOUSE_RELEASED, 1);
		mouse(day, MouseEvent.MOUSE_CLICKED, 1);
		// A single click selects the 14th at the time given to setDefaultTime, not the loaded
		// midnight, and calls no listener yet.
		assertEquals(date(Calendar.FEBRUARY, 14, 9, 5), chooser.getSelectedDate().getTime());
		assertTrue(confirmed.isEmpty());
		// February 2024 starts on a Thursday: the first cells of the grid are blank and select nothing.
		AbstractButton blank = button(day.getParent(), "");
		mouse(blank, MouseEvent.MOUSE_PRESSED, 1);
		mouse(blank, MouseEvent.MOUSE_RELEASED, 1);
		assertEquals(date(Calendar.FEBRUARY, 14, 9, 5), chooser.getSelectedDate().getTime());
		// Shown only now: a window that opens under the pointer while MouseEvent is first loaded can deadlock the JDK.
		dialog.setVisible(true);
		mouse(day, MouseEvent.MOUSE_PRESSED, 2);
		mouse(day, MouseEvent.MOUSE_RELEASED, 2);
		mouse(day, MouseEvent.MOUSE_CLICKED, 2);

		// The double click calls the listener once, with command OK, and hides the dialog.
		assertEquals("[OK " + date(Calendar.FEBRUARY, 14, 9, 5) + "]", confirmed.toString());
		assertFalse(dialog.isVisible());
		// The dialog is kept: Cancel (with no listener) hides it again.
		dialog.setVisible(true);
		button(dialog.getContentPane(), "Cancel").doClick();
		assertFalse(dialog.isVisible());
		dialog.dispose();
	}

	@Test
	public void monthBoxAndYearSpinnerMoveTheKeptDayIntoTheShownMonth()
	{
		JDateChooser chooser = new JDateChooser();
		// The test expects the selected date to follow the month and year shown, keeping its day
		// and time where it can.
		chooser.setKeepSelectedDate(true);
		chooser.setSelectedDate(date(Calendar.JANUARY, 31, 10, 20));
		chooser.loadDate(date(Calendar.JANUARY, 31, 10, 20));
		// Green marks the selected day's button.
		assertEquals(Color.green, button(chooser, "31").getBackground());

		find(chooser, JComboBox.class, new ArrayList<JComboBox>()).get(0).setSelectedIndex(Calendar.FEBRUARY);
		// January 31 has no match in February, so it becomes the 29th, the last day of February
		// 2024.
		assertEquals(date(Calendar.FEBRUARY, 29, 10, 20), chooser.getSelectedDate().getTime());
		assertEquals(Color.green, button(chooser, "29").getBackground());

		// the up arrow
		((AbstractButton) find(chooser, YearSpinner.class, new ArrayList<YearSpinner>()).get(0).getComponent(0)).doClick();
		assertEquals("2025", chooser.yearField.getText());
		// 2025 is no leap year, so the 29th drops to the 28th, while the time stays 10:20.
		assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 28, 10, 20).getTime(), chooser.getSelectedDate().getTime());
		// a new look and feel keeps the month shown
		chooser.updateUI();
		assertEquals(Calendar.FEBRUARY, find(chooser, JComboBox.class, new ArrayList<JComboBox>()).get(0).getSelectedIndex());
		assertEquals(Color.green, button(chooser, "28").getBackground());
	}

	@Test
	public void aTimeThatIsNoTimeLeavesTheTimeAsItWas()
	{
		JDateChooser chooser = new JDateChooser();
		chooser.loadDate(date(Calendar.MARCH, 3, 10, 20));
		chooser.setSelectedDate(date(Calendar.MARCH, 3, 10, 20));
		TimeField time = find(chooser, TimeField.class, new ArrayList<TimeField>()).get(0);
		// The time field shows the selected time as hours and minutes.
		assertEquals("10:20", time.getText());

		time.setText("25:99");
		// 25:99 is not a valid time, so the selected date keeps 10:20.
		assertEquals(date(Calendar.MARCH, 3, 10, 20), chooser.getSelectedDate().getTime());
		time.setText("");
		// An empty field gives hour 0 in the date read back from the components.
		assertEquals(0, chooser.getDateFromGUI().get(Calendar.HOUR_OF_DAY));

		chooser.clearSelectionDate();
		// Clearing leaves no selected date, so getSelectedDate returns null.
		assertNull(chooser.getSelectedDate());
	}
}
