package com.obsator.table.db;

import com.obsator.table.GroupTableHeader;

import javax.swing.table.TableModel;

/**
 * A TableModel whose columns after the row columns repeat the measures once
 * for each value of a pivot column.
 */
public interface PivotTableModel extends TableModel {

	/**
	 * @return the labels of the pivot values, in column order
	 */
	public String[] getPivotColumns();

	/**
	 * Puts a group column for each pivot value over its measure columns.
	 */
	public void prepareGroupTableHeader(GroupTableHeader header);
}
