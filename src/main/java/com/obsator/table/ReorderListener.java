package com.obsator.table;

import java.util.EventListener;

import com.obsator.event.ReorderEvent;

/**
 * Listens to a model that moves its rows.
 */
public interface ReorderListener extends EventListener
{
	void rowsReordered(ReorderEvent event);
}
