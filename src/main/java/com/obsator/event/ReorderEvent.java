package com.obsator.event;

import java.util.EventObject;

/**
 * Tells that a model is about to move its rows.
 */
public class ReorderEvent extends EventObject
{
	private final int[] rowMap;

	/**
	 * @param rowMap for each old model row its new model row, -1 for a row that goes; null when
	 *            the model does not know the new order in advance
	 */
	public ReorderEvent(Object source, int[] rowMap)
	{
		super(source);
		this.rowMap = rowMap;
	}

	public int[] getRowMap()
	{
		return rowMap;
	}
}
