package com.obsator.filter.tree;

import com.obsator.component.CheckBoxTree;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The popup under a header cell that holds a tree table of values with
 * check boxes. It shows below its anchor, as wide as the anchor and as high
 * as the anchor's maximum row count of rows.
 */
public class FilterPopup extends JPopupMenu {

	private JComboBox anchor;

	private TreeTable treeTable = new TreeTable();

	private JScrollPane content = new JScrollPane(treeTable);

	public FilterPopup(JComboBox anchor) {
		this.anchor = anchor;
		// the tree shows each node by its value in the first column, as the cells of a tree table
		// do; the root, which is hidden, has none
		treeTable.getTreeTableModelAdapter().setTree(new CheckBoxTree() {
			public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
					boolean hasFocus) {
				Object text = getModel() instanceof TreeTableModel && value != getModel().getRoot() ? ((TreeTableModel) getModel()).getValueAt(value, 0) : null;
				return text == null ? "" : text.toString();
			}
		});
		add(content);
	}

	public TreeTable getTreeTable() {
		return treeTable;
	}

	/**
	 * @return the scroll pane of the tree table
	 */
	public JComponent getContentComponent() {
		return content;
	}

	/**
	 * Shows the popup below its anchor.
	 */
	public void show() {
		content.setPreferredSize(new Dimension(anchor.getWidth(), (anchor.getMaximumRowCount() + 1) * treeTable.getRowHeight()));
		show(anchor, 0, anchor.getHeight());
	}

	public void hide() {
		setVisible(false);
	}
}
