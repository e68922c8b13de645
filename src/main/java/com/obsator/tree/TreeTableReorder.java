package com.obsator.tree;

import com.obsator.event.ReorderEvent;
import com.obsator.table.TableReorder;
import com.obsator.util.IndexList;

import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Keeps a tree table's selection on the same rows while its model regroups them: the selected rows
 * are noted when the regrouping begins, and their new rows are selected once the model has told
 * the table of the change.
 */
public class TreeTableReorder implements TableReorder {

    private TreeTable table;
    private int[] selectedRows = new int[0];

    public TreeTableReorder(TreeTable table) {
        this.table = table;
    }

    public void rowsReordered(ReorderEvent event) {
        selectedRows = table.getSelectedRows();
    }

    public void reselectTableRows(int[] oldRows, int[] newRows) {
        IndexList rows = new IndexList();
        for (int i = 0; i < oldRows.length; i++) {
            if (Arrays.binarySearch(selectedRows, oldRows[i]) >= 0)
                rows.add(newRows[i]);
        }
        selectedRows = rows.toArray();
        reselectTableRows();
    }

    /**
     * The rows are selected on a later turn of the event queue: the model's data-changed event,
     * which clears the table's selection, comes after the reorder.
     */
    public void reselectTableRows() {
        final int[] rows = selectedRows;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                table.clearSelection();
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] < table.getRowCount())
                        table.addRowSelectionInterval(rows[i], rows[i]);
                }
            }
        });
    }
}
