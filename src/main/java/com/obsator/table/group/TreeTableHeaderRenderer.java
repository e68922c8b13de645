package com.obsator.table.group;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Draws a header cell of a {@link TreeTableHeader}: the cell of the inner renderer, with a handle
 * that expands or collapses the cell's node.
 */
public interface TreeTableHeaderRenderer
{
    /**
     * @param leaf whether the cell shows no handle
     * @param expanded whether the node is expanded
     * @param path the path of the cell's node in the adapter's tree
     * @param inner the renderer that draws the cell itself
     * @param level the header level of the cell, 0 at the top
     */
    Component getTreeTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column, boolean leaf, boolean expanded,
        TreeTableColumnModelAdapter model, TreePath path, TableCellRenderer inner, int level);

    /**
     * Handles a mouse event on the component last returned, in that component's coordinates.
     *
     * @return true if the event was used and the header should not handle it
     */
    boolean handleEvent(MouseEvent e, TreeTableHeader header);

    void updateUI();
}
