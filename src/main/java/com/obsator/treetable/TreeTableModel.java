package com.obsator.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes have values in columns, so that a {@link TreeTable} can show the
 * tree in its first column and each node's values in the others.
 */
public interface TreeTableModel extends TreeModel {

	int getColumnCount();

	String getColumnName(int column);

	Class getColumnClass(int column);

	Object getValueAt(Object node, int column);

	boolean isCellEditable(Object node, int column);

	void setValueAt(Object value, Object node, int column);
}
