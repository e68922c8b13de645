package com.obsator.table;

/**
 * A model that tells its reorder listeners before it moves its rows.
 */
public interface ReorderModel
{
	void addReorderListener(ReorderListener listener);

	void removeReorderListener(ReorderListener listener);
}
