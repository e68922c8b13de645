package com.obsator.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;

import com.obsator.swingutil.SwingReflectionUtil;

/**
 * A renderer component made of other renderer components. Its subclasses place the children by
 * hand in setBounds (there is no layout manager), and it paints them itself, which a plain
 * CellRendererPane does not.
 */
public class WrapperCellRendererPane extends CellRendererPane
{
	public WrapperCellRendererPane()
	{
		setLayout(null);
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component c = getComponent(i);
			Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
			try
			{
				c.paint(cg);
			}
			finally
			{
				cg.dispose();
			}
		}
	}

	/**
	 * The tool tip of the child under the event's point.
	 */
	public String getToolTipText(MouseEvent event)
	{
		Point p = event.getPoint();
		Component c = getComponentAt(p);
		if (!(c instanceof JComponent))
			return null;
		return ((JComponent) c).getToolTipText(
				SwingReflectionUtil.retargetMouseEvent(event, c, p.x - c.getX(), p.y - c.getY()));
	}
}
