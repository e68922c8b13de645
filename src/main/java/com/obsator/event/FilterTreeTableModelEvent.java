package com.obsator.event;

import java.util.EventObject;

/**
 * Tells that the filters of a FilterTreeTableModel changed; the source is the model.
 */
public class FilterTreeTableModelEvent extends EventObject
{
	private final Object node;

	/**
	 * @param node the node whose filter changed, or null for a level filter
	 */
	public FilterTreeTableModelEvent(Object source, Object node)
	{
		super(source);
		this.node = node;
	}

	public Object getNode()
	{
		return node;
	}
}
