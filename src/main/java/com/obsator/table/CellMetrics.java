package com.obsator.table;

/**
 * The pixel sizes of the locked bands of a table in an AdvancedJScrollPane: the left and right
 * column bands and the top and bottom row bands of the body, and the same bands of the column
 * header (left, right) and of the row header (top, bottom). A size of 0 means no band.
 */
public interface CellMetrics
{
	int getLeftWidth();

	/**
	 * From the first right locked column to the table's right edge, so a filler column after the
	 * locked ones counts too.
	 */
	int getRightWidth();

	int getTopHeight();

	int getBottomHeight();

	int getHeaderLeftWidth();

	int getHeaderRightWidth();

	int getHeaderTopHeight();

	int getHeaderBottomHeight();
}
