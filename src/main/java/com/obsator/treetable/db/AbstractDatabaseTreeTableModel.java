package com.obsator.treetable.db;

import com.obsator.filter.TableFilter;
import com.obsator.table.SortListModel;
import com.obsator.table.SortState;
import com.obsator.table.cache.TreeTableCache;
import com.obsator.tree.TreeTableRow;
import com.obsator.treetable.TreeTableModel;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A read-only TreeTableModel over a database table grouped into header rows.
 * The children of a header row are made when they are first asked for, from
 * their count; the values of data rows are read through the row cache and
 * those of header rows through the aggregator.
 */
public abstract class AbstractDatabaseTreeTableModel extends DefaultTreeModel
		implements TreeTableModel, SortListModel {

	protected TreeTableCache rowCache;

	// the model's own filter and sort states, which make the where and order
	// by clauses
	protected final AbstractDatabaseTreeTableModel dbFilter = this;
	protected final SortListModel dbSorter = this;

	private TableFilter tableFilter;
	private SortState[] sortStates;

	private DatabaseAggregator aggregator;

	public AbstractDatabaseTreeTableModel(TreeTableRow root,
			TreeTableCache rowCache) {
		super(root);
		this.rowCache = rowCache;
		rowCache.setCacheTreeTableModel(this);
	}

	protected abstract DatabaseAggregator createDefaultAggregator();

	/**
	 * @return a new child row of parent at index row
	 */
	protected abstract TreeTableRow createTableRow(TreeTableRow parent, int row);

	/**
	 * @return the values of the data rows under row from fromRow up to
	 *         toRow, each an Object array
	 */
	public abstract List fetchChildren(Object row, int fromRow, int toRow);

	/**
	 * @return the number of children of a header row
	 */
	public abstract int fetchGroupCount(Object row);

	/**
	 * @return the group values of the children of row from fromRow up to
	 *         toRow, each in an Object array
	 */
	public abstract List fetchGroups(Object row, int fromRow, int toRow);

	public Object getChild(Object parent, int index) {
		getChildCount(parent);
		return ((TreeNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent) {
		TreeTableRow row = (TreeTableRow) parent;
		if (row.isHeader() && row.getChildCount() == 0) {
			int count = fetchGroupCount(row);
			for (int i = 0; i < count; i++) {
				row.add(createTableRow(row, i));
			}
		}
		return row.getChildCount();
	}

	public SortState[] getSortStates() {
		return sortStates;
	}

	public TableFilter getTableFilter() {
		return tableFilter;
	}

	public Object getValueAt(Object node, int column) {
		TreeTableRow row = (TreeTableRow) node;
		if (row.isHeader()) {
			if (aggregator == null) {
				aggregator = createDefaultAggregator();
			}
			return aggregator.getValueAt(row, column);
		}
		Object[] values = (Object[]) rowCache.get(row);
		return values == null ? null : values[column];
	}

	public boolean isCellEditable(Object node, int column) {
		return false;
	}

	public boolean isLeaf(Object node) {
		return !((TreeTableRow) node).isHeader();
	}

	/**
	 * Builds the order by clause from the sort states.
	 */
	public abstract void orderByClause();

	/**
	 * @return the value of column i+1 of the current row
	 */
	protected Object retrieveFromDB(java.sql.ResultSet rs, int i)
			throws java.sql.SQLException {
		return rs.getObject(i + 1);
	}

	/**
	 * Sorts the rows by the sort states in the order by clause, then reads
	 * them again.
	 */
	public void setSortStates(SortState[] sortStates) {
		this.sortStates = sortStates;
		orderByClause();
		((TreeTableRow) root).removeAllChildren();
		reload();
	}

	/**
	 * Filters the rows by the table filter in the where clause, then reads
	 * them again.
	 */
	public void setTableFilter(TableFilter tableFilter) {
		this.tableFilter = tableFilter;
		whereClause();
		((TreeTableRow) root).removeAllChildren();
		reload();
	}

	public void setValueAt(Object value, Object node, int column) {
	}

	/**
	 * Builds the where clause from the table filter.
	 */
	public abstract void whereClause();
}
