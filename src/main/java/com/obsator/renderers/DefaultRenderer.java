package com.obsator.renderers;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The library's renderer of plain values, shown as text in a label.
 */
public class DefaultRenderer extends DefaultTableCellRenderer
{
}
