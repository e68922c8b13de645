/*
 * Runs each stored style on the rendered component in the order added, so a later style overrides
 * what an earlier one set.
 */
package com.obsator.table.styles;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/**
 * Applies its styles in the order they were added.
 */
public class DefaultStyleModel implements StyleModel
{
	private final List styles = new ArrayList();

	public void addStyle(Style style)
	{
		styles.add(style);
	}

	public void applyStyles(Component component, JTable table, int row, int column)
	{
		for (int i = 0; i < styles.size(); i++)
			((Style) styles.get(i)).apply(component, table, row, column);
	}
}
