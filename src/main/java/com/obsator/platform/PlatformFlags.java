package com.obsator.platform;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.JTableHeader;

/**
 * Answers whether the running JDK has a feature that some components use where it exists and
 * work around where it does not. Each answer is read from the JDK's own classes.
 */
public final class PlatformFlags
{
	private PlatformFlags()
	{
	}

	/**
	 * Whether a viewport can be switched between blit and backing-store scrolling, as the
	 * scroll panes with frozen areas do.
	 */
	public static boolean isCompatMode()
	{
		return hasMethod(JViewport.class, "setScrollMode", new Class[] {Integer.TYPE});
	}

	/**
	 * Whether a table's rows can each have a height of their own.
	 */
	public static boolean hasVariableRowHeights()
	{
		return hasMethod(JTable.class, "getRowHeight", new Class[] {Integer.TYPE});
	}

	/**
	 * Whether the filler column needs one extra pixel: on JDKs whose viewports have no scroll
	 * modes, column widths leave the margin out.
	 */
	public static boolean useWideDummyOffset()
	{
		return !isCompatMode();
	}

	/**
	 * Whether a table header has a default renderer of its own, which a column without a
	 * header renderer is drawn with.
	 */
	public static boolean isLegacyPlatform()
	{
		return hasMethod(JTableHeader.class, "getDefaultRenderer", new Class[0]);
	}

	/**
	 * Whether group header cells are painted with a clip one pixel wider; so wherever the
	 * header has a default renderer of its own.
	 */
	public static boolean hasDragFix()
	{
		return isLegacyPlatform();
	}

	/**
	 * Whether a column must be given a renderer of its own when a wrapper is taken off: where
	 * the header has no default renderer.
	 */
	public static boolean useDefaultHeaderRenderer()
	{
		return !isLegacyPlatform();
	}

	/**
	 * Whether javax.swing.RowSorter exists.
	 */
	public static boolean isRowSorterAvailable()
	{
		try
		{
			Class.forName("javax.swing.RowSorter");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Whether a combo box tells listeners when its popup opens and closes.
	 */
	public static boolean isEnabled()
	{
		return hasMethod(JComboBox.class, "addPopupMenuListener", new Class[] {PopupMenuListener.class});
	}

	private static boolean hasMethod(Class type, String name, Class[] parameterTypes)
	{
		try
		{
			type.getMethod(name, parameterTypes);
			return true;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}
}
