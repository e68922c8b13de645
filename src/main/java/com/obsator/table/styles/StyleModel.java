package com.obsator.table.styles;

import java.awt.Component;

import javax.swing.JTable;

/**
 * The styles of a table, applied to each cell after its renderer has prepared it.
 */
public interface StyleModel
{
	void addStyle(Style style);

	void applyStyles(Component component, JTable table, int row, int column);
}
