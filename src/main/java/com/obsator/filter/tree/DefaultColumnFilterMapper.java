package com.obsator.filter.tree;

import com.obsator.component.CheckBoxTree;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.filter.AndTableFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.TableFilter;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.UniqueTreeTableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The DefaultColumnFilterMapper shows the distinct values of a column as a
 * check-box tree that follows the tree of the nodes (see
 * {@link UniqueTreeTableModel}). OK makes the column's filter a
 * NodeTableFilter of the nodes whose values are checked, or partly checked
 * through the values under them; the filters of all columns together decide
 * at every level which nodes show.
 */
public class DefaultColumnFilterMapper implements ColumnFilterMapper, Serializable {

	/** Integer column -> NodeTableFilter */
	private Map filters = new HashMap();

	private transient CheckBoxTree tree;

	private transient UniqueTreeTableModel values;

	public void filterVisible(int column, CheckBoxTree tree, TreeTableModel model, TreeTable table) {
		this.tree = tree;
		values = new UniqueTreeTableModel(model, column);
		tree.setPartialSelection(true);
		table.setTreeTableModel(values);
		CheckBoxTreeSelectionModel checks = tree.getCheckBoxSelectionModel();
		TreePath root = new TreePath(values.getRoot());
		NodeTableFilter filter = (NodeTableFilter) filters.get(new Integer(column));
		if (filter == null) {
			checks.addSelectionPath(root);
		} else {
			checkAccepted(root, Arrays.asList(filter.getNodes()));
		}
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	// checks the values under path whose nodes are all accepted and that have no values under them
	private void checkAccepted(TreePath path, List accepted) {
		Object node = path.getLastPathComponent();
		for (int i = 0; i < values.getChildCount(node); i++) {
			checkAccepted(path.pathByAddingChild(values.getChild(node, i)), accepted);
		}
		if (values.isLeaf(node) && accepted.containsAll(values.getNodes(node))) {
			tree.getCheckBoxSelectionModel().addSelectionPath(path);
		}
	}

	// adds the nodes of the values under path that are checked or partly checked
	private void addAccepted(TreePath path, List accepted) {
		Object node = path.getLastPathComponent();
		for (int i = 0; i < values.getChildCount(node); i++) {
			TreePath child = path.pathByAddingChild(values.getChild(node, i));
			if (tree.getCheckBoxSelectionModel().getPathSelectionState(child) != 1) {
				accepted.addAll(values.getNodes(child.getLastPathComponent()));
				addAccepted(child, accepted);
			}
		}
	}

	public void commitFilters(FilterTreeTableModel model, Filter filter, int column) {
		TreePath root = new TreePath(values.getRoot());
		if (tree.getCheckBoxSelectionModel().getPathSelectionState(root) == 0) {
			filters.remove(new Integer(column));
		} else {
			List accepted = new ArrayList();
			addAccepted(root, accepted);
			NodeTableFilter nodeFilter = new NodeTableFilter(accepted.toArray());
			nodeFilter.setColumn(column);
			filters.put(new Integer(column), nodeFilter);
		}
		applyFilters(model, null);
	}

	public void filterCancelled() {
	}

	/**
	 * Each level gets the filters of the columns, all of which a node must
	 * pass.
	 */
	public void applyFilters(FilterTreeTableModel model, int[] columns) {
		List applied = new ArrayList();
		for (Iterator i = filters.values().iterator(); i.hasNext();) {
			TableFilter filter = (TableFilter) i.next();
			if (columns == null || Arrays.binarySearch(columns, filter.getColumn()) < 0) {
				applied.add(filter);
			}
		}
		TableFilter filter = applied.isEmpty() ? null : applied.size() == 1 ? (TableFilter) applied.get(0)
				: new AndTableFilter((TableFilter[]) applied.toArray(new TableFilter[applied.size()]));
		TreeModel nodes = model.getUnfilteredTreeTableModel();
		for (int level = depth(nodes, nodes.getRoot()) - 1; level >= 0; level--) {
			model.setFilterAtLevel(filter, level);
		}
	}

	private static int depth(TreeModel model, Object node) {
		int depth = 0;
		for (int i = 0; i < model.getChildCount(node); i++) {
			depth = Math.max(depth, 1 + depth(model, model.getChild(node, i)));
		}
		return depth;
	}

	public boolean hasFilter(int column) {
		return filters.containsKey(new Integer(column));
	}
}
