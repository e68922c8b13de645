package com.obsator.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square icon that fills itself with a colour, or draws nothing when the colour is null; it
 * stands in for icons that must take no visible space.
 */
public class BlankIcon implements Icon
{
	private final Color color;
	private final int size;

	public BlankIcon()
	{
		this(null, 1);
	}

	public BlankIcon(Color color, int size)
	{
		this.color = color;
		this.size = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (color != null)
		{
			g.setColor(color);
			g.fillRect(x, y, size, size);
		}
	}

	public int getIconWidth()
	{
		return size;
	}

	public int getIconHeight()
	{
		return size;
	}
}
