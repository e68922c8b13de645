package com.obsator.table.styles;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A rule that changes the look of a rendered cell, such as its colours.
 */
public interface Style
{
	void apply(Component component, JTable table, int row, int column);
}
