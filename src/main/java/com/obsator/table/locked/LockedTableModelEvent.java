package com.obsator.table.locked;

import java.util.EventObject;

/**
 * Tells which locked count changed and by how much.
 */
public class LockedTableModelEvent extends EventObject
{
	private final int direction;
	private final int amount;

	/**
	 * @param direction 0 left, 1 right, 2 top or 3 bottom
	 * @param amount the change of the count: the new count minus the old one
	 */
	public LockedTableModelEvent(LockedTableModel source, int direction, int amount)
	{
		super(source);
		this.direction = direction;
		this.amount = amount;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getAmount()
	{
		return amount;
	}
}
