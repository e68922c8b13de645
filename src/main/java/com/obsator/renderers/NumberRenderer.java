package com.obsator.renderers;

/**
 * Shows numbers as text at the right of the cell.
 */
public class NumberRenderer extends DefaultRenderer
{
	public NumberRenderer()
	{
		setHorizontalAlignment(RIGHT);
	}
}
