package com.obsator.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Creates the plain components that the library's panels, dialogs and editors are built from.
 */
public final class ComboBoxFactory
{
	private ComboBoxFactory()
	{
	}

	/**
	 * Creates a text field of the given width in columns; an integer-only field takes digits alone.
	 */
	public static JTextField createTextField(int columns, boolean integerOnly)
	{
		JTextField field = new JTextField(columns);
		if (integerOnly)
			field.setDocument(new PlainDocument()
			{
				public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
				{
					if (str != null && str.matches("[0-9]*"))
						super.insertString(offs, str, a);
				}
			});
		return field;
	}

	/**
	 * Creates a text field holding the text; the key listener, if any, is added to it.
	 */
	public static JTextField createTextField(int columns, String text, boolean integerOnly, KeyListener listener)
	{
		JTextField field = createTextField(columns, integerOnly);
		field.setText(text);
		if (listener != null)
			field.addKeyListener(listener);
		return field;
	}

	/**
	 * Creates an empty combo box, not editable.
	 */
	public static JComboBox createComboBox()
	{
		return new JComboBox();
	}

	public static JComboBox createComboBox(Object[] items)
	{
		return new JComboBox(items);
	}

	/**
	 * Hides the window the component is in. The window is kept, so it can be shown again.
	 */
	public static void closeWindow(Component component)
	{
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window != null)
			window.setVisible(false);
	}

	/**
	 * Returns the scroll pane a component lies in, or null.
	 */
	public static JScrollPane getEnclosingScrollPane(Component component)
	{
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, component);
	}

	public static JLabel createLabel(String text)
	{
		return new JLabel(text);
	}

	/**
	 * Creates a label in the styled look: bold.
	 */
	public static JLabel createStyledLabel(String text)
	{
		JLabel label = createLabel(text);
		styleLabel(label);
		return label;
	}

	public static void styleLabel(JLabel label)
	{
		label.setFont(label.getFont().deriveFont(Font.BOLD));
	}

	/**
	 * Centres the window on the screen.
	 */
	public static void positionWindow(Window window)
	{
		window.setLocationRelativeTo(null);
	}

	public static DemoFrame createFrame()
	{
		return new DemoFrame();
	}

	/**
	 * The window of a demo: closing it ends the program.
	 */
	public static class DemoFrame extends JFrame
	{
		public DemoFrame()
		{
			setDefaultCloseOperation(EXIT_ON_CLOSE);
		}

		/**
		 * Shows the content in the middle of the screen, at its preferred size.
		 */
		public void setContent(Component content)
		{
			getContentPane().add(content);
			pack();
			setLocationRelativeTo(null);
		}
	}
}
