/*
 * Event from a SortListModel that carries a type code and an optional list of sort states.
 */
package com.obsator.table;

import com.obsator.core.startup.AppInitializer;

import java.util.EventObject;
import java.util.List;

public class SorterEvent extends EventObject {
	private int type;
	private List sortStates;
	
	public static final int SORT_ORDER_CHANGED = 0;
	public static final int SORTING = 1;
	public static final int SORTED = 2;
	
	public SorterEvent(SortListModel model) {
		// Type 0 is SORT_ORDER_CHANGED, and no sort states are given.
		this(model, 0, null);
	}
	
	public SorterEvent(SortListModel model, int type, List sortStates) {
		super(model);
		AppInitializer.initialize();
		this.type = type;
		this.sortStates = sortStates;
	}
	
	public List getSortStates() {
		return sortStates;
	}
	
	public int getType() {
		return type;
	}
	
}
