package com.obsator.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * The SortTableModel's default sort renderer: a header cell of the look and
 * feel with an arrow drawn after the text, up for an ascending and down for a
 * descending column. The arrow is smaller for each later sort position, and
 * drawn pressed while the mouse presses the column.
 */
public class SortTableButtonRenderer extends SortTableRenderer {

    /** The look and feel's header renderer, this renderer's own instance */
    private transient TableCellRenderer headerRenderer;

    public SortTableButtonRenderer() {
        updateUI();
    }

    public Component prepareRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column, int index, boolean ascending, int count, boolean isHoverHeader,
            boolean isSortingColumn) {
        Component component = headerRenderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        if (component instanceof JLabel) {
            ((JLabel) component).setIcon(index == -1 ? null
                    : new ArrowIcon(ascending, isSortingColumn, -1, index));
        }
        return component;
    }

    /**
     * Draws a column without a table, as for group header cells.
     */
    public Component prepareRenderer(int index, boolean ascending, int count, boolean isHoverHeader,
            Object value, int column) {
        return prepareRenderer(null, value, false, false, -1, column, index, ascending, count,
                isHoverHeader, false);
    }

    /**
     * Takes a header renderer of the new look and feel.
     */
    public void updateUI() {
        headerRenderer = new JTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof JLabel) {
            ((JLabel) headerRenderer).setHorizontalTextPosition(SwingConstants.LEADING);
        }
    }
}
