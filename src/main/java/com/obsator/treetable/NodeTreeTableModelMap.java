package com.obsator.treetable;

/**
 * Shows the subtree of another TreeTableModel under one of its nodes, which is the root here.
 */
public class NodeTreeTableModelMap extends TreeTableModelMap {

	/** The model whose subtree is shown */
	protected TreeTableModel treeModel;

	private Object node;

	public NodeTreeTableModelMap(TreeTableModel treeTableModel, Object node) {
		super(treeTableModel);
		this.node = node;
	}

	public void setTreeTableModel(TreeTableModel model) {
		treeModel = model;
		super.setTreeTableModel(model);
	}

	public Object getRoot() {
		return node;
	}
}
