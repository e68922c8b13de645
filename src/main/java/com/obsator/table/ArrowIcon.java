package com.obsator.table;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small filled triangle pointing up or down, in the component's foreground colour.
 */
public class ArrowIcon implements Icon
{
	private final boolean up;
	private final boolean pressed;
	private final int size;

	/**
	 * @param up whether the arrow points up
	 * @param pressed whether it is drawn one pixel lower and further right, as on a pressed button
	 * @param size the width of the arrow, or a negative value for 8 pixels
	 * @param priority 1 for a full-size arrow; each step above 1 makes it 2 pixels narrower
	 */
	public ArrowIcon(boolean up, boolean pressed, int size, int priority)
	{
		this.up = up;
		this.pressed = pressed;
		this.size = Math.max(2, (size < 0 ? 8 : size) - 2 * Math.max(0, priority - 1));
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int shift = pressed ? 1 : 0;
		int half = size / 2;
		int top = y + shift + (size - half) / 2;
		int[] xs = {x + shift, x + shift + size, x + shift + half};
		int[] ys = up ? new int[] {top + half, top + half, top} : new int[] {top, top, top + half};
		g.setColor(c.getForeground());
		g.fillPolygon(xs, ys, 3);
	}

	public int getIconWidth()
	{
		return size + 1;
	}

	public int getIconHeight()
	{
		return size + 1;
	}
}
