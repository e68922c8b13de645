package com.obsator.table.span;

/**
 * A block of cells drawn as one, anchored at the cell (spannedRow, spannedColumn). Every cell the
 * block covers reports this span, so a cell belongs to the column of the span's anchor.
 */
public class CellSpan
{
	private int spannedRow;
	private int spannedColumn;
	private int rowCount;
	private int columnCount;

	/**
	 * @param rowCount the extent of the block in rows, as its span model defines it
	 * @param columnCount the extent of the block in columns, as its span model defines it
	 */
	public CellSpan(int spannedRow, int spannedColumn, int rowCount, int columnCount)
	{
		this.spannedRow = spannedRow;
		this.spannedColumn = spannedColumn;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
	}

	public int getSpannedColumn()
	{
		return spannedColumn;
	}

	public void setSpannedRow(int row)
	{
		spannedRow = row;
	}
}
