package com.obsator.defaults;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * The few Swing calls that the library's components make through one place: the default
 * header renderer, a combo box's popup listener, a viewport's scroll mode and a row's height.
 */
public final class DefaultRendererProvider
{
	private DefaultRendererProvider()
	{
	}

	/**
	 * The renderer that the header draws a column with when the column has none of its own;
	 * never null.
	 */
	public static TableCellRenderer getDefaultRenderer(JTableHeader header)
	{
		TableCellRenderer renderer = header == null ? null : header.getDefaultRenderer();
		return renderer != null ? renderer : new JTableHeader().getDefaultRenderer();
	}

	public static void addPopupMenuListener(JComboBox comboBox, PopupMenuListener listener)
	{
		comboBox.addPopupMenuListener(listener);
	}

	/**
	 * @param mode one of JViewport's scroll modes: 1 blit, 2 backing store
	 */
	public static void setScrollMode(JViewport viewport, int mode)
	{
		viewport.setScrollMode(mode);
	}

	public static int getRowHeight(JTable table, int row)
	{
		return table.getRowHeight(row);
	}
}
