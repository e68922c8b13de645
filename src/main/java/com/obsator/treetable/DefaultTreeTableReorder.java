package com.obsator.treetable;

import com.obsator.event.ReorderEvent;
import com.obsator.table.TableReorder;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Keeps a tree table's selection on the same nodes while its model moves them: the selected
 * nodes' paths are noted when the move begins, and their rows are selected again once it is done.
 */
public class DefaultTreeTableReorder implements TableReorder {

	private TreeTable table;

	private TreePath[] selectedPaths = new TreePath[0];

	public DefaultTreeTableReorder(TreeTable table) {
		this.table = table;
	}

	/**
	 * The rows are selected again on a later turn of the event queue, after the model has moved
	 * them.
	 */
	public void rowsReordered(ReorderEvent event) {
		int[] rows = table.getSelectedRows();
		selectedPaths = new TreePath[rows.length];
		for (int i = 0; i < rows.length; i++) {
			selectedPaths[i] = table.getTree().getPathForRow(rows[i]);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reselectTableRows();
			}
		});
	}

	public void reselectTableRows(int[] oldRows, int[] newRows) {
		table.clearSelection();
		for (int i = 0; i < oldRows.length; i++) {
			if (newRows[i] >= 0) {
				table.addRowSelectionInterval(newRows[i], newRows[i]);
			}
		}
	}

	public void reselectTableRows() {
		JTree tree = table.getTree();
		table.clearSelection();
		for (int i = 0; i < selectedPaths.length; i++) {
			int row = tree.getRowForPath(selectedPaths[i]);
			if (row >= 0) {
				table.addRowSelectionInterval(row, row);
			}
		}
	}
}
