package com.obsator.table.span;

/**
 * Tells which cells of a table are covered by a span.
 */
public interface SpanModel
{
	/**
	 * The span that covers the cell, or null when the cell stands alone.
	 */
	CellSpan getCellSpanAt(int row, int column);
}
