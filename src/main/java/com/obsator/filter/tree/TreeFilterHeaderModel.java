package com.obsator.filter.tree;

import com.obsator.filter.Filter;
import com.obsator.filter.FilterTableHeader;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.table.GroupTableColumn;
import com.obsator.treetable.FilterTreeTableModel;

import java.io.Serializable;

import javax.swing.table.TableColumn;

/**
 * TreeFilterHeaderModel filters a tree table from the cells of its
 * FilterTableHeader: it draws a filter button into the header cells, and its
 * column filter mapper turns the values checked in a column's popup into the
 * filters of the table's FilterTreeTableModel.
 *
 * @see PopupTreeFilterHeaderModel
 * @see FilterTreeTableModel
 */
public abstract class TreeFilterHeaderModel implements FilterTableHeader.FilterModel, Serializable {

	/** The header whose columns are filtered */
	protected FilterTableHeader filterHeader;

	/** Model column whose popup is showing, -1 if none */
	protected int columnShowing = -1;

	/** Turns the checked values into filters */
	protected ColumnFilterMapper mapper;

	/** The model of the table, which the filters are applied to */
	protected FilterTreeTableModel filterTreeTableModel;

	/** The model whose values a popup shows */
	protected FilterTreeTableModel dynamicFilterTreeTableModel;

	/** 1 to show in a popup only the values that the other columns' filters keep, 0 to show all */
	protected int filterMode;

	/** Whether the filter renderer draws cells with the header's default renderer */
	protected boolean useDefaultRenderer;

	/** Puts the filter wrapper into the header renderers */
	private transient TableCellRendererWrapperFactory wrapperFactory = new TableCellRendererWrapperFactory() {
		public TableCellRendererWrapper createRendererWrapper() {
			return createFilterWrapper();
		}
	};

	public TreeFilterHeaderModel() {
		mapper = createFilterMapper();
	}

	/**
	 * @return the mapper of this model's popups
	 */
	protected abstract ColumnFilterMapper createFilterMapper();

	/**
	 * Create filter decorator for renderers; it paints the filter buttons.
	 *
	 * @return renderer wrapper
	 */
	protected abstract TableCellRendererWrapper createFilterWrapper();

	/**
	 * Filter the columns of a header.
	 *
	 * @param header header, or null
	 */
	public void setTableHeader(FilterTableHeader header) {
		FilterTableHeader previous = filterHeader;
		if (previous == header) {
			return;
		}
		if (previous != null) {
			previous.setFilterModel(null);
			previous.removeWrapperFactory(wrapperFactory);
		}
		filterHeader = header;
		if (header != null) {
			header.addWrapperFactory(wrapperFactory);
			header.setFilterModel(this);
		}
	}

	public FilterTableHeader getTableHeader() {
		return filterHeader;
	}

	/**
	 * Detach from the header.
	 */
	public void removeFromTable() {
		setTableHeader(null);
	}

	/**
	 * Filter a model; the popups show the values of the model it filters.
	 */
	public void setModel(FilterTreeTableModel model) {
		filterTreeTableModel = model;
		dynamicFilterTreeTableModel = new FilterTreeTableModel(model.getUnfilteredTreeTableModel());
	}

	public ColumnFilterMapper getFilterMapper() {
		return mapper;
	}

	public void setColumnShowing(int column) {
		columnShowing = column;
	}

	/**
	 * @param column model column
	 * @return the filter the checked values of the column are compared with;
	 *         null, for equality
	 */
	public Filter getFilter(int column) {
		return null;
	}

	/**
	 * @param column model column
	 * @return true if the column has a filter
	 */
	public boolean hasFilter(int column) {
		return mapper.hasFilter(column);
	}

	/**
	 * @param column model column
	 * @return true if the column gets a filter button: it is a column of the
	 *         model
	 */
	public boolean hasFilterControl(int column) {
		return filterTreeTableModel != null && column >= 0 && column < filterTreeTableModel.getColumnCount();
	}

	/**
	 * Give a group column the filter button; the renderer is set with
	 * setRenderer.
	 */
	public void setFilterControlInColumn(GroupTableColumn column) {
		setRenderer(column);
	}

	/**
	 * Hook: set a column's renderer to draw the filter button. The header's
	 * renderer wrapper draws them, so this does nothing.
	 */
	protected void setRenderer(TableColumn column) {
	}

	public boolean getUseDefaultRenderer() {
		return useDefaultRenderer;
	}
}
