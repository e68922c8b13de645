package com.obsator.treetable;

import com.obsator.comparators.Comparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Shows the distinct values of one column of another TreeTableModel as a tree of one column: the
 * children of the nodes that a node here stands for are joined by their value, so that a node
 * here stands for all those children with one value. The nodes are sorted by their value, or by
 * the node comparator given, which compares the other model's nodes.
 */
public class UniqueTreeTableModel extends TreeTableModelMap {

	private int column;

	private boolean sorted = true;

	private Comparator nodeComparator;

	/** The tree, built when first needed: each node's user object is the List of nodes it stands for */
	private DefaultMutableTreeNode root;

	public UniqueTreeTableModel(TreeTableModel treeTableModel, int column) {
		super(treeTableModel);
		this.column = column;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
		fireTreeStructureChanged();
	}

	public void setNodeComparator(Comparator nodeComparator) {
		this.nodeComparator = nodeComparator;
		fireTreeStructureChanged();
	}

	/**
	 * @return the nodes of the other model that a node of this model stands for
	 */
	public List getNodes(Object node) {
		return (List) ((DefaultMutableTreeNode) node).getUserObject();
	}

	protected void fireTreeStructureChanged() {
		root = null;
		super.fireTreeStructureChanged();
	}

	private DefaultMutableTreeNode build(List nodes) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodes);
		Map groups = new LinkedHashMap();
		for (int i = 0; i < nodes.size(); i++) {
			for (int j = 0; j < treeTableModel.getChildCount(nodes.get(i)); j++) {
				Object child = treeTableModel.getChild(nodes.get(i), j);
				Object value = treeTableModel.getValueAt(child, column);
				List group = (List) groups.get(value);
				if (group == null) {
					groups.put(value, group = new ArrayList());
				}
				group.add(child);
			}
		}
		List children = new ArrayList(groups.values());
		if (sorted) {
			Collections.sort(children, new Comparator() {
				public int compare(Object o1, Object o2) {
					Object node1 = ((List) o1).get(0);
					Object node2 = ((List) o2).get(0);
					if (nodeComparator != null) {
						return nodeComparator.compare(node1, node2);
					}
					return Comparators.generalComparator().compare(treeTableModel.getValueAt(node1, column),
							treeTableModel.getValueAt(node2, column));
				}
			});
		}
		for (int i = 0; i < children.size(); i++) {
			node.add(build((List) children.get(i)));
		}
		return node;
	}

	public Object getRoot() {
		if (root == null && treeTableModel != null && treeTableModel.getRoot() != null) {
			root = build(Collections.singletonList(treeTableModel.getRoot()));
		}
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	public int getIndexOfChild(Object parent, Object child) {
		return ((TreeNode) parent).getIndex((TreeNode) child);
	}

	public boolean isLeaf(Object node) {
		return ((TreeNode) node).isLeaf();
	}

	public int getColumnCount() {
		return 1;
	}

	public String getColumnName(int column) {
		return treeTableModel.getColumnName(this.column);
	}

	public Class getColumnClass(int column) {
		return treeTableModel.getColumnClass(this.column);
	}

	public Object getValueAt(Object node, int column) {
		return treeTableModel.getValueAt(getNodes(node).get(0), this.column);
	}

	public boolean isCellEditable(Object node, int column) {
		return false;
	}

	public void setValueAt(Object value, Object node, int column) {
	}
}
