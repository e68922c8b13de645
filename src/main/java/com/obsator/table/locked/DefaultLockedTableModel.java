/*
 * Keeps all four locked counts in one array indexed by side, so the row and column setters share
 * one path. The side number alone picks the entry.
 */
package com.obsator.table.locked;

import javax.swing.event.EventListenerList;

/**
 * Locks nothing until told: every count starts at 0. Each setter that changes a count tells the
 * listeners the change.
 */
public class DefaultLockedTableModel implements LockedTableModel
{
	private final int[] counts = new int[4];
	private final EventListenerList listenerList = new EventListenerList();

	public int getLockedColumns(int side)
	{
		// A side outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return counts[side];
	}

	public int getLockedRows(int side)
	{
		return counts[side];
	}

	/**
	 * @param side 0 left, 1 right
	 */
	public void setLockedColumns(int side, int count)
	{
		setCount(side, count);
	}

	/**
	 * @param side 2 top, 3 bottom
	 */
	public void setLockedRows(int side, int count)
	{
		setCount(side, count);
	}

	private void setCount(int side, int count)
	{
		// The event carries the signed difference: going from 3 locked rows to 1 sends amount -2,
		// and an unchanged count sends nothing.
		int amount = count - counts[side];
		if(amount == 0)
			return;
		counts[side] = count;
		LockedTableModelEvent event = new LockedTableModelEvent(this, side, amount);
		// getListeners returns a new array, so a listener may add or remove listeners while being
		// told.
		LockedTableModelListener[] listeners = (LockedTableModelListener[])listenerList.getListeners(LockedTableModelListener.class);
		for(int i = 0; i < listeners.length; i++)
			listeners[i].lockedChanged(event);
	}

	public void addLockedTableModelListener(LockedTableModelListener listener)
	{
		listenerList.add(LockedTableModelListener.class, listener);
	}

	public void removeLockedTableModelListener(LockedTableModelListener listener)
	{
		listenerList.remove(LockedTableModelListener.class, listener);
	}
}
