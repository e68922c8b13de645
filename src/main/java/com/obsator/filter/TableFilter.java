package com.obsator.filter;

import java.io.Serializable;

import javax.swing.table.TableModel;

import com.obsator.table.ListTableModel;

/**
 * A TableFilter accepts the rows whose value in one model column
 * passes its Filter.
 * @see Filter
 */
public class TableFilter
	implements Serializable {

	/**
	 * The filter the column's values are tested with
	 */
	protected Filter filter;
	/**
	 * The model column tested
	 */
	protected int column;

	/**
	 * Create a TableFilter on column 0
	 * @param filter The filter the column's values are tested with
	 */
	public TableFilter(Filter filter) {
		this.filter = filter ;
	}
	/**
	 * Create a TableFilter
	 * @param filter The filter the column's values are tested with
	 * @param column The model column tested
	 */
	public TableFilter(Filter filter, int column) {
		this.filter = filter ;
		this.column = column ;
	}
	/**
	 * Test the row object's value in the column.
	 * @param tableModel The ListTableModel model of the table.
	 * @param value The row object from the table model to check for inclusion.
	 * @return True if the row passes
	 */
	public boolean filter(ListTableModel tableModel, Object value) {
		return accept(tableModel.getCellValue(value, column)) ;
	}
	/**
	 * Test the row's value in the column.
	 * @param tableModel The TableModel model of the table.
	 * @param row The Row being processed.
	 * @return True if the row passes
	 */
	public boolean filter(TableModel tableModel, int row) {
		return accept(tableModel.getValueAt(row, column)) ;
	}
	/**
	 * Test a value of the column.
	 * @param value The column value
	 * @return True if the value passes the filter
	 */
	protected boolean accept(Object value) {
		return filter.accept(value) ;
	}
	public int getColumn() {
		return column ;
	}
	public void setColumn(int column) {
		this.column = column ;
	}
	public Filter getFilter() {
		return filter ;
	}
	public void setFilter(Filter filter) {
		this.filter = filter ;
	}
}
