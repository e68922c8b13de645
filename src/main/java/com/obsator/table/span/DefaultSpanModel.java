package com.obsator.table.span;

/**
 * A span model without spans; subclasses override getCellSpanAt.
 */
public class DefaultSpanModel implements SpanModel
{
	public CellSpan getCellSpanAt(int row, int column)
	{
		return null;
	}
}
