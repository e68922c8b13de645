package com.obsator.treetable;

import com.obsator.table.AdvancedJTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;

/**
 * A table that shows a {@link TreeTableModel}: model column 0 draws the rows of the adapter's
 * JTree, whose handles expand and collapse the nodes, and the other columns show each visible
 * node's values.
 */
public class TreeTable extends AdvancedJTable {

	private transient TreeCellHost treeCellHost;

	public TreeTable() {
		super(new TreeTableModelAdapter());
	}

	public JTree getTree() {
		return getTreeTableModelAdapter().getTree();
	}

	public TreeTableModelAdapter getTreeTableModelAdapter() {
		return (TreeTableModelAdapter) getModel();
	}

	public void setTreeTableModel(TreeTableModel model) {
		getTreeTableModelAdapter().setTreeTableModel(model);
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		if (convertColumnIndexToModel(column) != 0) {
			return super.getCellRenderer(row, column);
		}
		if (treeCellHost == null) {
			treeCellHost = new TreeCellHost();
		}
		return treeCellHost;
	}

	/**
	 * A press on the tree column also goes to the tree, moved into its coordinates, so that the
	 * tree expands, collapses and selects as if it had been clicked. A press with Shift, Ctrl or
	 * Meta only adds to the table's selection, and the tree does not get it.
	 */
	public boolean editCellAt(int row, int column, EventObject event) {
		MouseEvent e = event instanceof MouseEvent ? (MouseEvent) event : null;
		if (e != null && !e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()
				&& convertColumnIndexToModel(column) == 0) {
			JTree tree = getTree();
			tree.setRowHeight(getRowHeight());
			tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiers(),
					e.getX() - getCellRect(row, column, true).x, e.getY(), e.getClickCount(), e.isPopupTrigger()));
			// The tree is not on screen, so what the press changed shows only when the table paints.
			repaint();
		}
		return super.editCellAt(row, column, event);
	}

	public void updateUI() {
		super.updateUI();
		// The tree is not in the component tree, so it does not get the new look by itself.
		getTree().updateUI();
	}

	/**
	 * Paints one row of the tree: the tree, as wide as the cell and with the table's row height,
	 * is moved up so that the row lies in the cell.
	 */
	private class TreeCellHost extends JComponent implements TableCellRenderer {

		private int row;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			this.row = row;
			getTree().setRowHeight(getRowHeight());
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return this;
		}

		public void setBackground(Color color) {
			super.setBackground(color);
			getTree().setBackground(color);
		}

		public Dimension getPreferredSize() {
			Rectangle bounds = getTree().getRowBounds(row);
			return bounds == null ? new Dimension() : new Dimension(bounds.x + bounds.width, bounds.height);
		}

		public void paint(Graphics g) {
			JTree tree = getTree();
			tree.setSize(getWidth(), tree.getRowCount() * getRowHeight());
			g.translate(0, -row * getRowHeight());
			tree.paint(g);
		}
	}
}
