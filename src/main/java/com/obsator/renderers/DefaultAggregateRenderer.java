/*
 * Wraps another cell renderer and returns its component with the table's font made bold, so header
 * and footer rows stand apart from data rows.
 */
package com.obsator.renderers;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of header and footer rows: the given renderer's component, in bold.
 */
public class DefaultAggregateRenderer implements TableCellRenderer
{
	private final TableCellRenderer renderer;

	public DefaultAggregateRenderer(TableCellRenderer renderer)
	{
		this.renderer = renderer;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The bold font is derived from the table's font rather than the component's, so the
		// family and size follow the table.
		component.setFont(table.getFont().deriveFont(Font.BOLD));
		return component;
	}
}
