/*
 * Draws a table cell as a centred check box, checked only when the value equals Boolean.TRUE,
 * using the table's selection colours when the cell is selected.
 */
package com.obsator.renderers;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows booleans as a check box in the middle of the cell.
 */
public class BooleanRenderer extends JCheckBox implements TableCellRenderer
{
	public BooleanRenderer()
	{
		setHorizontalAlignment(CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// Null, the String "true" and any other non-Boolean value all show unchecked.
		setSelected(Boolean.TRUE.equals(value));
		return this;
	}
}
