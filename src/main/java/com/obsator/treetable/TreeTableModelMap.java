package com.obsator.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A TreeTableModel over another one, to which it passes every call; subclasses change what the
 * other model shows. Any change of the other model is told to this model's listeners as a change
 * of the whole tree.
 */
public class TreeTableModelMap implements TreeTableModel {

	/** The model this one maps */
	protected TreeTableModel treeTableModel;

	protected EventListenerList listenerList = new EventListenerList();

	private TreeModelListener modelListener = new TreeModelListener() {
		public void treeNodesChanged(TreeModelEvent e) {
			fireTreeStructureChanged();
		}

		public void treeNodesInserted(TreeModelEvent e) {
			fireTreeStructureChanged();
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			fireTreeStructureChanged();
		}

		public void treeStructureChanged(TreeModelEvent e) {
			fireTreeStructureChanged();
		}
	};

	public TreeTableModelMap(TreeTableModel treeTableModel) {
		setTreeTableModel(treeTableModel);
	}

	public void setTreeTableModel(TreeTableModel model) {
		if (treeTableModel != null) {
			treeTableModel.removeTreeModelListener(modelListener);
		}
		treeTableModel = model;
		if (model != null) {
			model.addTreeModelListener(modelListener);
		}
		fireTreeStructureChanged();
	}

	/**
	 * Tells the listeners that the tree under the root changed.
	 */
	protected void fireTreeStructureChanged() {
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != TreeModelListener.class) {
				continue;
			}
			if (e == null) {
				Object root = getRoot();
				e = new TreeModelEvent(this, root == null ? null : new TreePath(root));
			}
			((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
		}
	}

	public Object getRoot() {
		return treeTableModel == null ? null : treeTableModel.getRoot();
	}

	public Object getChild(Object parent, int index) {
		return treeTableModel.getChild(parent, index);
	}

	public int getChildCount(Object parent) {
		return treeTableModel.getChildCount(parent);
	}

	public boolean isLeaf(Object node) {
		return treeTableModel.isLeaf(node);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		treeTableModel.valueForPathChanged(path, newValue);
	}

	public int getIndexOfChild(Object parent, Object child) {
		return treeTableModel.getIndexOfChild(parent, child);
	}

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public int getColumnCount() {
		return treeTableModel.getColumnCount();
	}

	public String getColumnName(int column) {
		return treeTableModel.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return treeTableModel.getColumnClass(column);
	}

	public Object getValueAt(Object node, int column) {
		return treeTableModel.getValueAt(node, column);
	}

	public boolean isCellEditable(Object node, int column) {
		return treeTableModel.isCellEditable(node, column);
	}

	public void setValueAt(Object value, Object node, int column) {
		treeTableModel.setValueAt(value, node, column);
	}
}
