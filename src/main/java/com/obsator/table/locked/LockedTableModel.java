package com.obsator.table.locked;

/**
 * How many columns and rows of a table stay put while the rest scrolls. A side is one of the
 * directions 0 left, 1 right, 2 top and 3 bottom.
 */
public interface LockedTableModel
{
	/**
	 * @param side 0 for the left columns, 1 for the right ones
	 */
	int getLockedColumns(int side);

	/**
	 * @param side 2 for the top rows, 3 for the bottom ones
	 */
	int getLockedRows(int side);

	void addLockedTableModelListener(LockedTableModelListener listener);

	void removeLockedTableModelListener(LockedTableModelListener listener);
}
