/*
 * Lays out GridFormPanel and BoxFormPanel forms without a window and checks where labels and
 * fields sit, using positions converted into the form's coordinates. UIManager is global, so the
 * label font is replaced before each test and restored after it.
 */
package com.obsator.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextField;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormPanelTest
{
	private Object labelFont;

	// Some looks draw every label bold; a plain label font makes the styled look visible.
	@Before
	public void usePlainLabels()
	{
		labelFont = UIManager.get("Label.font");
		UIManager.put("Label.font", new FontUIResource("Dialog", Font.PLAIN, 12));
	}

	@After
	public void restoreLabels()
	{
		UIManager.put("Label.font", labelFont);
	}

	private static JLabel labelOf(FormPanel panel, String text)
	{
		// Walks the whole component tree and fails the test when no label has exactly this text,
		// so the null return below is never reached.
		for (Component c : allComponents(panel))
			if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
				return (JLabel) c;
		fail("no label " + text);
		return null;
	}

	private static java.util.List<Component> allComponents(java.awt.Container c)
	{
		java.util.List<Component> list = new java.util.ArrayList<Component>();
		for (Component child : c.getComponents())
		{
			list.add(child);
			if (child instanceof java.awt.Container)
				list.addAll(allComponents((java.awt.Container) child));
		}
		return list;
	}

	/**
	 * Gives each container its preferred size and lays it out, then does the same for each child
	 * container, recursively.
	 */
	private static void layOut(java.awt.Container c)
	{
		c.setSize(c.getPreferredSize());
		c.doLayout();
		for (Component child : c.getComponents())
			if (child instanceof java.awt.Container)
				layOut((java.awt.Container) child);
	}

	private static java.awt.Point at(Component c, FormPanel root)
	{
		// The origin of c in root's coordinates, found by adding the offsets of c and its
		// ancestors below root, as PointUtilTest checks.
		return PointUtil.convertPointToAncestorExcluding(null, c, root);
	}

	@Test
	public void gridFormStacksLabelsAboveFieldsAndPutsInlineRowsBeside()
	{
		GridFormPanel form = new GridFormPanel();
		JTextField name = form.addTextField("Name");
		// ROW_START begins a new row; INLINE puts zip on that same row, to the right of city.
		JTextField city = form.addTextFieldAligned("City", FormPanel.ROW_START);
		JTextField zip = form.addTextFieldAligned("Zip", FormPanel.INLINE);
		layOut(form);

		JLabel nameLabel = labelOf(form, "Name");
		assertTrue(at(nameLabel, form).y < at(name, form).y);
		assertEquals(at(nameLabel, form).x, at(name, form).x);
		assertTrue(at(name, form).y < at(city, form).y);
		assertEquals(at(city, form).y, at(zip, form).y);
		assertTrue(at(city, form).x < at(zip, form).x);
		// The label font was set plain, so the bold City label comes from the grid form's own
		// styling.
		assertTrue(labelOf(form, "City").getFont().isBold());
	}

	@Test
	public void boxFormPutsLabelsBesideFieldsAndHonoursStyleLabels()
	{
		BoxFormPanel form = new BoxFormPanel();
		// With styling off, the First label keeps the plain font set in usePlainLabels.
		form.setStyleLabels(false);
		form.setRowHeight(30);
		JTextField first = form.addTextField("First");
		JTextField second = form.addTextField("Second");
		JTextField indented = new JTextField(5);
		form.addIndentedRow("Third", 12, indented, FormPanel.ROW_START);
		layOut(form);

		JLabel firstLabel = labelOf(form, "First");
		assertFalse(firstLabel.getFont().isBold());
		assertTrue(firstLabel.getWidth() > 0);
		assertTrue(at(firstLabel, form).x + firstLabel.getWidth() <= at(first, form).x);
		// A row height of 30 puts both the fields and their labels 30 pixels apart.
		assertEquals(30, at(second, form).y - at(first, form).y);
		assertEquals(at(labelOf(form, "Second"), form).y - at(firstLabel, form).y, 30);
		// The indent of 12 places the Third field 12 pixels right of the Second field.
		assertEquals(at(second, form).x + 12, at(indented, form).x);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownRowStyleIsRefused()
	{
		// 7 is neither ROW_START nor INLINE, and addRow refuses it with IllegalArgumentException.
		new GridFormPanel().addRow("x", new JTextField(), 7);
	}
}
