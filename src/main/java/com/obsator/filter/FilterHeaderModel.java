package com.obsator.filter;

import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.FilterListModel;
import com.obsator.table.ListTableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * FilterHeaderModel keeps the filters of the columns of a FilterTableHeader:
 * it draws a filter button into the header cell of each column, keeps the
 * TableFilter installed on a column with the value its list shows, and lets the
 * table show only the rows that pass all of them. The table's model must be, or
 * map, a FilterListModel.
 *
 * @see PopupFilterHeaderModel
 * @see FilterListModel
 */
public abstract class FilterHeaderModel implements FilterTableHeader.FilterModel, Serializable {

	/** The header whose columns are filtered */
	protected FilterTableHeader filterHeader;

	/** View column whose popup is showing, -1 if none */
	protected int columnShowing = -1;

	/** One entry per filtered column, in the order installed */
	private List entries = new ArrayList();

	/** Puts the filter wrapper into the header renderers */
	private transient TableCellRendererWrapperFactory wrapperFactory = new TableCellRendererWrapperFactory() {
		public TableCellRendererWrapper createRendererWrapper() {
			return createFilterWrapper();
		}
	};

	/** Tells handleColumnMoved of the header's column moves */
	private transient TableColumnModelListener columnListener = new TableColumnModelListener() {
		public void columnMoved(TableColumnModelEvent e) {
			handleColumnMoved(e);
		}

		public void columnAdded(TableColumnModelEvent e) {
		}

		public void columnRemoved(TableColumnModelEvent e) {
		}

		public void columnMarginChanged(ChangeEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	};

	/**
	 * Create filter decorator for renderers; it paints the filter buttons.
	 *
	 * @return renderer wrapper
	 */
	protected abstract TableCellRendererWrapper createFilterWrapper();

	/**
	 * Handle a column moved event of the header's column model.
	 *
	 * @param e column model event
	 */
	void handleColumnMoved(TableColumnModelEvent e) {
	}

	/**
	 * Filter the columns of a header. The table this model leaves shows all
	 * its rows again.
	 *
	 * @param header header, or null
	 */
	public void setTableHeader(FilterTableHeader header) {
		FilterTableHeader previous = filterHeader;
		if (previous == header) {
			return;
		}
		if (previous != null) {
			FilterListModel model = getFilterListModel();
			if (model != null) {
				model.setTableFilter(null);
			}
			previous.setFilterModel(null);
			previous.removeWrapperFactory(wrapperFactory);
			previous.getColumnModel().removeColumnModelListener(columnListener);
		}
		filterHeader = header;
		if (header != null) {
			header.addWrapperFactory(wrapperFactory);
			header.getColumnModel().addColumnModelListener(columnListener);
			header.setFilterModel(this);
			applyFilters();
		}
	}

	public FilterTableHeader getTableHeader() {
		return filterHeader;
	}

	/**
	 * Detach from the header and its table.
	 */
	public void removeFromTable() {
		setTableHeader(null);
	}

	public void setColumnShowing(int column) {
		columnShowing = column;
	}

	public int getColumnShowing() {
		return columnShowing;
	}

	/**
	 * @param column view column
	 * @return model column, or -1 if there is no such view column
	 */
	public int convertColumnIndexToModel(int column) {
		if (filterHeader == null || column < 0 || column >= filterHeader.getColumnModel().getColumnCount()) {
			return -1;
		}
		return filterHeader.getColumnModel().getColumn(column).getModelIndex();
	}

	/**
	 * @param modelColumn model column
	 * @return view column, or -1 if the column is not shown
	 */
	public int convertColumnIndexToView(int modelColumn) {
		if (filterHeader != null) {
			TableColumnModel columnModel = filterHeader.getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				if (columnModel.getColumn(i).getModelIndex() == modelColumn) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Tell whether a column has a filter button: every column of the table
	 * has one.
	 *
	 * @param column view column
	 * @return flag
	 */
	public boolean hasFilter(int column) {
		return convertColumnIndexToModel(column) != -1
				&& !AdvancedJTable.isDummyColumn(filterHeader.getColumnModel().getColumn(column));
	}

	/**
	 * Install a filter on a column.
	 *
	 * @param filter      the filter; it and the filters it combines test the
	 *                    model column
	 * @param listValue   the value the popup list shows as chosen
	 * @param filterValue the value the filter was made from
	 * @param column      view column
	 */
	public void installFilter(TableFilter filter, Object listValue, Object filterValue, int column) {
		int modelColumn = convertColumnIndexToModel(column);
		setColumn(filter, modelColumn);
		HeaderEntry entry = getEntry(modelColumn);
		if (entry == null) {
			entry = new HeaderEntry(modelColumn);
			entries.add(entry);
		}
		entry.setTableFilter(filter);
		entry.setFirstColumnState(listValue);
		entry.setLastColumnState(filterValue);
		applyFilters();
	}

	/**
	 * Remove the filter of a column.
	 *
	 * @param modelColumn model column
	 */
	public void removeFilterFromModel(int modelColumn) {
		entries.remove(getEntry(modelColumn));
		applyFilters();
	}

	/**
	 * @param modelColumn model column
	 * @return the filter installed on the column, or null
	 */
	public TableFilter getTableFilterForModel(int modelColumn) {
		HeaderEntry entry = getEntry(modelColumn);
		return entry == null ? null : entry.tableFilter;
	}

	/**
	 * @param column view column
	 * @return the filter installed on the column, or null
	 */
	public TableFilter getTableFilter(int column) {
		return getTableFilterForModel(convertColumnIndexToModel(column));
	}

	/**
	 * @param column view column
	 * @return the value the column's list shows as chosen, or null
	 */
	public Object getListValue(int column) {
		HeaderEntry entry = getEntry(convertColumnIndexToModel(column));
		return entry == null ? null : entry.firstColumnState;
	}

	/**
	 * Make a filter that accepts the rows whose value in the column equals a
	 * value: dates, booleans and numbers are compared as such, other values by
	 * their text.
	 *
	 * @param value  the value, or null to leave the pattern unset
	 * @param column view column
	 * @return filter on the model column
	 */
	public TableFilter getTableFilterForObject(Object value, int column) {
		int modelColumn = convertColumnIndexToModel(column);
		Class cls = inferColumnClassModel(modelColumn);
		Filter filter;
		if (Date.class.isAssignableFrom(cls)) {
			DateFilter dateFilter = new DateFilter();
			dateFilter.setComparison(2);
			filter = dateFilter;
		} else if (cls == Boolean.class) {
			filter = new BooleanFilter();
		} else if (cls == Integer.class || cls == Long.class || cls == Double.class || cls == Float.class) {
			NumberFilter numberFilter = cls == Integer.class ? new IntegerFilter() : cls == Long.class ? new LongFilter()
					: cls == Double.class ? (NumberFilter) new DoubleFilter() : new FloatFilter();
			numberFilter.setComparison(2);
			filter = numberFilter;
		} else {
			filter = new StringFilter();
		}
		if (value != null) {
			filter.setFilterPattern(value);
		}
		return new TableFilter(filter, modelColumn);
	}

	/**
	 * @param column view column
	 * @return class of the column's values
	 */
	public Class inferColumnClass(int column) {
		return inferColumnClassModel(convertColumnIndexToModel(column));
	}

	/**
	 * Return the model's column class, or when that is Object the class of the
	 * column's first value that is not null.
	 *
	 * @param modelColumn model column
	 * @return class of the column's values
	 */
	public Class inferColumnClassModel(int modelColumn) {
		TableModel model = getDataModel();
		Class cls = Object.class;
		if (model != null && modelColumn >= 0 && modelColumn < model.getColumnCount()) {
			cls = model.getColumnClass(modelColumn);
			for (int row = 0; cls == Object.class && row < model.getRowCount(); row++) {
				Object value = model.getValueAt(row, modelColumn);
				if (value != null) {
					cls = value.getClass();
				}
			}
		}
		return cls;
	}

	/**
	 * Add the column's values that are not null, from all rows before
	 * filtering, to a collection.
	 *
	 * @param column view column
	 * @param values collection to fill
	 * @return the collection
	 */
	public Collection getFilterValues(int column, Collection values) {
		TableModel model = getDataModel();
		int modelColumn = convertColumnIndexToModel(column);
		if (model != null && modelColumn >= 0 && modelColumn < model.getColumnCount()) {
			for (int row = 0; row < model.getRowCount(); row++) {
				Object value = model.getValueAt(row, modelColumn);
				if (value != null) {
					values.add(value);
				}
			}
		}
		return values;
	}

	/**
	 * @return iterator over the installed TableFilters
	 */
	public Iterator filterIterator() {
		return Arrays.asList(getTableFilters()).iterator();
	}

	/**
	 * Save the installed filters: a List of HeaderEntry, one per filtered
	 * column.
	 *
	 * @param out stream
	 * @throws IOException if writing fails
	 */
	public void saveFilterState(ObjectOutputStream out) throws IOException {
		out.writeObject(new ArrayList(entries));
	}

	/**
	 * Replace the installed filters by those saved with saveFilterState.
	 *
	 * @param in stream
	 * @throws IOException if reading fails
	 * @throws ClassNotFoundException if a saved class is missing
	 */
	public void loadFilterState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		entries = new ArrayList((List) in.readObject());
		applyFilters();
	}

	private static void setColumn(TableFilter filter, int column) {
		filter.setColumn(column);
		if (filter instanceof CompositeFilter) {
			TableFilter[] filters = ((CompositeFilter) filter).getTableFilters();
			for (int i = 0; i < filters.length; i++) {
				setColumn(filters[i], column);
			}
		}
	}

	private HeaderEntry getEntry(int modelColumn) {
		for (int i = 0; i < entries.size(); i++) {
			HeaderEntry entry = (HeaderEntry) entries.get(i);
			if (entry.modelIndex == modelColumn) {
				return entry;
			}
		}
		return null;
	}

	private TableFilter[] getTableFilters() {
		TableFilter[] filters = new TableFilter[entries.size()];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = ((HeaderEntry) entries.get(i)).tableFilter;
		}
		return filters;
	}

	/**
	 * The table shows the rows that pass every installed filter.
	 */
	private void applyFilters() {
		FilterListModel model = getFilterListModel();
		if (model != null) {
			TableFilter[] filters = getTableFilters();
			model.setTableFilter(filters.length == 0 ? null : filters.length == 1 ? filters[0]
					: new AndTableFilter(filters));
		}
		if (filterHeader != null) {
			filterHeader.repaint();
		}
	}

	/**
	 * The FilterListModel of the table: its model, or the one its model maps.
	 */
	private FilterListModel getFilterListModel() {
		TableModel model = filterHeader == null || filterHeader.getTable() == null ? null : filterHeader
				.getTable().getModel();
		while (model instanceof ListTableMap && !(model instanceof FilterListModel)) {
			model = ((ListTableMap) model).getModel();
		}
		return model instanceof FilterListModel ? (FilterListModel) model : null;
	}

	/**
	 * The model the column values are read from: the rows before filtering.
	 */
	private TableModel getDataModel() {
		FilterListModel model = getFilterListModel();
		if (model != null) {
			return model.getModel();
		}
		return filterHeader == null || filterHeader.getTable() == null ? null : filterHeader.getTable().getModel();
	}

	/**
	 * The saved record of one filtered column.
	 */
	public static class HeaderEntry implements Serializable {

		/** Model index of the column */
		private int modelIndex;

		/** The value the column's list shows as chosen */
		private Object firstColumnState;

		/** The value the filter was made from */
		private Object lastColumnState;

		/** A flag that saved states carry; kept as read */
		private boolean lastOrdered;

		/** The column's filter */
		private TableFilter tableFilter;

		public HeaderEntry(int modelIndex) {
			this.modelIndex = modelIndex;
		}

		public void setFirstColumnState(Object firstColumnState) {
			this.firstColumnState = firstColumnState;
		}

		public void setLastColumnState(Object lastColumnState) {
			this.lastColumnState = lastColumnState;
		}

		public void setLastOrdered(boolean lastOrdered) {
			this.lastOrdered = lastOrdered;
		}

		public void setTableFilter(TableFilter tableFilter) {
			this.tableFilter = tableFilter;
		}
	}
}
