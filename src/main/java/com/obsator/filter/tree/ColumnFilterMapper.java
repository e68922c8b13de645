package com.obsator.filter.tree;

import com.obsator.component.CheckBoxTree;
import com.obsator.filter.Filter;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;

/**
 * A ColumnFilterMapper shows the values of a column of a tree table as a
 * check-box tree in a filter popup, and turns the checked values into the
 * filters of a FilterTreeTableModel.
 *
 * @see DefaultColumnFilterMapper
 */
public interface ColumnFilterMapper {

	/**
	 * Show the values of a column in the popup's tree table, checked as the
	 * column's filter keeps them.
	 *
	 * @param column the column
	 * @param tree   the check-box tree of the popup's tree table
	 * @param model  the model whose values are shown
	 * @param table  the popup's tree table
	 */
	void filterVisible(int column, CheckBoxTree tree, TreeTableModel model, TreeTable table);

	/**
	 * Make the checked values the filter of the column shown, and apply the
	 * filters to a model.
	 *
	 * @param model  the model filtered
	 * @param filter the filter the values are compared with, null for equality
	 * @param column the column shown
	 */
	void commitFilters(FilterTreeTableModel model, Filter filter, int column);

	/**
	 * The popup closed without OK: the filters stay as they were.
	 */
	void filterCancelled();

	/**
	 * Apply the filters of the columns to a model.
	 *
	 * @param model   the model filtered
	 * @param columns the columns whose filters are left out, or null
	 */
	void applyFilters(FilterTreeTableModel model, int[] columns);

	/**
	 * @param column the column
	 * @return true if the column has a filter
	 */
	boolean hasFilter(int column);
}
