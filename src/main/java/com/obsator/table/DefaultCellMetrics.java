package com.obsator.table;

import com.obsator.table.locked.LockedTableModel;

import javax.swing.JTable;

/**
 * Measures the locked bands on the table's cells. The counts of locked columns and rows are
 * those of the locked model that the pane is given, and then follow the deltas of its events.
 * The header bands line up with the table's columns and rows, so they have the body's sizes.
 */
public class DefaultCellMetrics implements CellMetrics
{
	private JTable table;
	private int leftColumns;
	private int rightColumns;
	private int topRows;
	private int bottomRows;

	/**
	 * @param table may be null until setTable
	 */
	public DefaultCellMetrics(JTable table)
	{
		this.table = table;
	}

	public void setTable(JTable table)
	{
		this.table = table;
	}

	/**
	 * Takes the counts of a locked model that the pane is given in place of another.
	 */
	public void setLockedCounts(LockedTableModel model)
	{
		leftColumns = model.getLockedColumns(0);
		rightColumns = model.getLockedColumns(1);
		topRows = model.getLockedRows(2);
		bottomRows = model.getLockedRows(3);
	}

	public void adjustLeftColumns(int delta)
	{
		leftColumns += delta;
	}

	public void adjustRightColumns(int delta)
	{
		rightColumns += delta;
	}

	public void adjustTopRows(int delta)
	{
		topRows += delta;
	}

	public void adjustBottomRows(int delta)
	{
		bottomRows += delta;
	}

	public int getLeftWidth()
	{
		if(table == null || leftColumns == 0)
			return 0;
		return table.getCellRect(0, leftColumns, true).x;
	}

	/**
	 * A trailing AdvancedJScrollPane.DummyColumn stays right of the locked columns.
	 */
	public int getRightWidth()
	{
		if(table == null || rightColumns == 0)
			return 0;
		int first = table.getColumnCount() - rightColumns;
		if(first > 0 && table.getColumnModel().getColumn(table.getColumnCount() - 1) instanceof AdvancedJScrollPane.DummyColumn)
			first--;
		return table.getWidth() - table.getCellRect(0, first, true).x;
	}

	public int getTopHeight()
	{
		if(table == null || topRows == 0)
			return 0;
		return table.getCellRect(topRows, 0, true).y;
	}

	public int getBottomHeight()
	{
		if(table == null || bottomRows == 0)
			return 0;
		return table.getHeight() - table.getCellRect(table.getRowCount() - bottomRows, 0, true).y;
	}

	public int getHeaderLeftWidth()
	{
		return getLeftWidth();
	}

	public int getHeaderRightWidth()
	{
		return getRightWidth();
	}

	public int getHeaderTopHeight()
	{
		return getTopHeight();
	}

	public int getHeaderBottomHeight()
	{
		return getBottomHeight();
	}
}
