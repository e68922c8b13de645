package com.obsator.treetable;

import com.obsator.event.FilterTreeTableModelEvent;
import com.obsator.event.FilterTreeTableModelListener;
import com.obsator.filter.TableFilter;
import com.obsator.table.ListTableModel;
import com.obsator.table.group.TreeTableColumnModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

/**
 * Shows the nodes of another TreeTableModel that its filters accept. The filter at a level tests
 * the children of the nodes at that depth (level 0 tests the root's children), the filter at a
 * node tests that node's children; a node that a filter rejects is hidden with the nodes under
 * it. A filter tests a node as a ListTableModel row whose cells are the node's values. In a tree
 * of columns (a TreeTableColumnModel) a node's value is its column, and this model is a tree of
 * the columns kept, which a TreeTableHeader can show.
 */
public class FilterTreeTableModel extends TreeTableModelMap implements TreeTableColumnModel {

	/** Integer level -> TableFilter */
	private Map levelFilters = new HashMap();

	/** node -> TableFilter */
	private Map nodeFilters = new HashMap();

	/** node -> List of its children that pass; built when first needed */
	private Map children;

	private ListTableModel cells = new ListTableModel(null, null) {
		public Object getCellValue(Object node, int column) {
			return FilterTreeTableModel.this.getValueAt(node, column);
		}
	};

	public FilterTreeTableModel(TreeTableModel treeTableModel) {
		super(treeTableModel);
	}

	public TreeTableModel getUnfilteredTreeTableModel() {
		return treeTableModel;
	}

	/**
	 * @param filter the filter of the children of the nodes at the level, or null for none
	 */
	public void setFilterAtLevel(TableFilter filter, int level) {
		put(levelFilters, new Integer(level), filter);
		fireTreeStructureChanged();
		FilterTreeTableModelListener[] listeners = getFilterTreeTableModelListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].levelFilterApplied(new FilterTreeTableModelEvent(this, null));
		}
	}

	public TableFilter getFilterAtLevel(int level) {
		return (TableFilter) levelFilters.get(new Integer(level));
	}

	/**
	 * @param filter the filter of the node's children, or null for none
	 */
	public void setFilterAtNode(TableFilter filter, Object node) {
		put(nodeFilters, node, filter);
		fireTreeStructureChanged();
		FilterTreeTableModelListener[] listeners = getFilterTreeTableModelListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].nodeFilterApplied(new FilterTreeTableModelEvent(this, node));
		}
	}

	public TableFilter getFilterAtNode(Object node) {
		return (TableFilter) nodeFilters.get(node);
	}

	/**
	 * Removes the filters of all levels and nodes.
	 */
	public void clearFilters() {
		levelFilters.clear();
		nodeFilters.clear();
		fireTreeStructureChanged();
		FilterTreeTableModelListener[] listeners = getFilterTreeTableModelListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].filtersCleared();
		}
	}

	public void addFilterTreeTableModelListener(FilterTreeTableModelListener l) {
		listenerList.add(FilterTreeTableModelListener.class, l);
	}

	public void removeFilterTreeTableModelListener(FilterTreeTableModelListener l) {
		listenerList.remove(FilterTreeTableModelListener.class, l);
	}

	private FilterTreeTableModelListener[] getFilterTreeTableModelListeners() {
		return listenerList.getListeners(FilterTreeTableModelListener.class);
	}

	private static void put(Map filters, Object key, TableFilter filter) {
		if (filter == null) {
			filters.remove(key);
		} else {
			filters.put(key, filter);
		}
	}

	protected void fireTreeStructureChanged() {
		children = null;
		super.fireTreeStructureChanged();
	}

	private List getVisibleChildren(Object parent) {
		if (children == null) {
			children = new HashMap();
			if (getRoot() != null) {
				addVisibleChildren(getRoot(), 0);
			}
		}
		List list = (List) children.get(parent);
		return list == null ? new ArrayList() : list;
	}

	private void addVisibleChildren(Object parent, int level) {
		TableFilter levelFilter = getFilterAtLevel(level);
		TableFilter nodeFilter = getFilterAtNode(parent);
		List list = new ArrayList();
		for (int i = 0; i < treeTableModel.getChildCount(parent); i++) {
			Object child = treeTableModel.getChild(parent, i);
			if ((levelFilter == null || levelFilter.filter(cells, child)) && (nodeFilter == null || nodeFilter.filter(cells, child))) {
				list.add(child);
				addVisibleChildren(child, level + 1);
			}
		}
		children.put(parent, list);
	}

	public Object getChild(Object parent, int index) {
		return getVisibleChildren(parent).get(index);
	}

	public int getChildCount(Object parent) {
		return getVisibleChildren(parent).size();
	}

	public int getIndexOfChild(Object parent, Object child) {
		return getVisibleChildren(parent).indexOf(child);
	}

	public Class getColumnClass(int column) {
		return treeTableModel instanceof TreeTableColumnModel ? TableColumn.class : treeTableModel.getColumnClass(column);
	}

	public Object getValueAt(Object node, int column) {
		if (treeTableModel instanceof TreeTableColumnModel) {
			return getColumn(node);
		}
		return treeTableModel.getValueAt(node, column);
	}

	/**
	 * @return the node's column in the unfiltered model, which must be a TreeTableColumnModel
	 */
	public TableColumn getColumn(Object node) {
		return ((TreeTableColumnModel) treeTableModel).getColumn(node);
	}
}
