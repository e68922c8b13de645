/*
 * Renders a tree-header cell by stacking the inner renderer's component and, for a non-leaf node,
 * an expand or collapse icon label inside one reused pane. Each render call records the node's
 * path, and handleEvent later toggles that path in the header's JTree, so events act on the cell
 * rendered last. HandlePane lays the cell over the whole pane and places the icon 2 pixels from
 * the left, centred vertically.
 */
package com.obsator.table.group;

import com.obsator.table.WrapperCellRendererPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Draws the inner renderer's cell with the tree's expand or collapse handle at its left edge; a
 * press on the handle expands or collapses the node.
 */
public class DefaultTreeTableHeaderRenderer implements TreeTableHeaderRenderer
{
    /**
     * One pane and one label serve every cell, so a returned component stays valid only until the
     * next render call.
     */
    private HandlePane pane = new HandlePane();
    private JLabel handle = new JLabel();
    private TreePath path;

    public Component getTreeTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column, boolean leaf, boolean expanded,
        TreeTableColumnModelAdapter model, TreePath path, TableCellRenderer inner, int level)
    {
        this.path = path;
        // Clearing first keeps index 0 as the inner component and index 1, when present, as the
        // handle, which HandlePane relies on.
        pane.removeAll();
        // Painted in the order added, so the handle lies on top of the cell.
        pane.add(inner.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column));

        if (!leaf)
        {
            handle.setIcon(UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
            pane.add(handle);
        }

        return pane;
    }

    public boolean handleEvent(MouseEvent e, TreeTableHeader header)
    {
        // The handle takes the presses on it, and the clicks and releases that follow.
        if (handle.getParent() != pane || !handle.getBounds().contains(e.getPoint()))
        {
            // The handle is missing for a leaf cell, or the point lies outside it, so the header
            // handles the event.
            return false;
        }

        // Only a left press toggles. A release or click over the handle is still reported as used,
        // so the header does not act on it too.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e))
        {
            JTree tree = header.getTree();

            if (tree.isExpanded(path))
            {
                tree.collapsePath(path);
            }
            else
            {
                tree.expandPath(path);
            }
        }

        return e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED
            || e.getID() == MouseEvent.MOUSE_CLICKED;
    }

    public void updateUI()
    {
        handle.updateUI();
    }

    private class HandlePane extends WrapperCellRendererPane
    {
        public void setBounds(int x, int y, int width, int height)
        {
            super.setBounds(x, y, width, height);

            if (getComponentCount() > 0)
            {
                getComponent(0).setBounds(0, 0, width, height);
            }

            if (getComponentCount() > 1)
            {
                Icon icon = handle.getIcon();
                int w = icon == null ? 0 : icon.getIconWidth();
                int h = icon == null ? 0 : icon.getIconHeight();
                // For example, a 24-pixel-high cell with a 9-pixel icon puts the icon at y = 7.
                handle.setBounds(2, (height - h) / 2, w, h);
            }
        }

        public Dimension getPreferredSize()
        {
            // Sizes to the inner cell alone, because the handle draws over it and adds no width.
            return getComponentCount() == 0 ? new Dimension() : getComponent(0).getPreferredSize();
        }
    }
}
