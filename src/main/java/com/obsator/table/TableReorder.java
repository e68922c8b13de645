package com.obsator.table;

/**
 * Keeps a table's selection on the same rows while its model moves them.
 */
public interface TableReorder extends ReorderListener
{
	/**
	 * Selects the new rows of the rows that were selected.
	 *
	 * @param oldRows the old view rows
	 * @param newRows for each old view row its new view row
	 */
	void reselectTableRows(int[] oldRows, int[] newRows);

	/**
	 * Selects again the rows that were selected when the last reorder began.
	 */
	void reselectTableRows();
}
