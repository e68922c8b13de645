package com.obsator.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Puts the groups of a GroupTableHeader in the view order of their columns when the header gets
 * its table: groups built before that could not be ordered. It registers itself.
 */
class HeaderObserver implements PropertyChangeListener
{
	private final GroupTableHeader header;

	HeaderObserver(GroupTableHeader header)
	{
		this.header = header;
		header.addPropertyChangeListener("table", this);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		if (header.getTable() != null)
			header.reorderRootGroup();
	}
}
