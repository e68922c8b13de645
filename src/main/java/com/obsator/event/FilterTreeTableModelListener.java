package com.obsator.event;

import java.util.EventListener;

/**
 * Listens to the filters of a FilterTreeTableModel.
 */
public interface FilterTreeTableModelListener extends EventListener
{
	void filtersCleared();

	void levelFilterApplied(FilterTreeTableModelEvent e);

	void nodeFilterApplied(FilterTreeTableModelEvent e);
}
