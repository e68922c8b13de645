package com.obsator.table.locked;

import java.util.EventListener;

/**
 * Told when a locked count of a LockedTableModel changes.
 */
public interface LockedTableModelListener extends EventListener
{
	void lockedChanged(LockedTableModelEvent event);
}
