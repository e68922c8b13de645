package com.obsator.renderers;

import javax.swing.table.TableCellRenderer;

/**
 * Creates renderers, such as the group header renderer of each level.
 */
public interface TableCellRendererFactory
{
	TableCellRenderer createRenderer();
}
