package com.obsator.event;

import java.util.EventListener;

/**
 * Listens to a GroupTableColumnModel. Only inserts and removals are fired; the other two
 * methods are hooks that do nothing unless implemented.
 */
public interface GroupTableColumnModelListener extends EventListener
{
	void groupColumnsInserted(GroupTableColumnModelEvent e);

	void groupColumnsRemoved(GroupTableColumnModelEvent e);

	default void groupColumnsChanged(GroupTableColumnModelEvent e)
	{
	}

	default void groupStructureChanged(GroupTableColumnModelEvent e)
	{
	}
}
