package com.obsator.renderers;

import javax.swing.table.TableCellRenderer;

/**
 * A renderer that wraps another renderer. Wrappers form a chain ordered by priority, the lowest
 * priority outermost.
 */
public interface TableCellRendererWrapper extends TableCellRenderer
{
	TableCellRenderer getRenderer();

	void setRenderer(TableCellRenderer renderer);

	int getPriority();
}
