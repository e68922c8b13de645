/*
 * Base header renderer that maps a column to its sort state and hands the rank, direction, column
 * count, rollover flag and pressed flag to subclass prepareRenderer methods. Sort state is read
 * from a SortHeaderState created in the constructor. handleEvent is a no-op hook for subclasses.
 */
package com.obsator.table;

import com.obsator.core.startup.AppInitializer;
import com.obsator.common.gui.UIUpdatable;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class SortTableRenderer implements UIUpdatable, Serializable, TableCellRenderer {
	SortHeaderState headerState = null;
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Sort state is keyed by model index, but the rollover, pressed and focus columns are
		// compared as view indexes; without a table, the view index is used directly.
		int modelIndex = (table == null) ? column : table.convertColumnIndexToModel(column);
		SortHeaderState.SortState state = this.headerState.getSortState(modelIndex);
		int index = -1;
		// An unsorted column yields index -1 with ascending true.
		boolean ascending = true;
		if (state != null) {
			index = state.index;
			ascending = state.ascending;
		}
		boolean isSortColumn = this.headerState.getRolloverColumn() == column;
		int count = this.headerState.getSortColumnCount();
		boolean isSortingColumn = this.headerState.getPressedColumn() == column;
		if (hasFocus) {
			this.headerState.setFocusColumn(column);
		}
		return prepareRenderer(table, value, isSelected, hasFocus, row, column, index, ascending, count, isSortColumn, isSortingColumn);
	}
	
	public abstract Component prepareRenderer(int index, boolean ascending, int count, boolean isHoverHeader, Object value, int column);
	
	/**
	 * The default drops the table, selection, focus, row and pressed flag, then calls the abstract
	 * six-argument form.
	 */
	public Component prepareRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column, int index, boolean ascending, int count, boolean isHoverHeader, boolean isSortingColumn) {
		return prepareRenderer(index, ascending, count, isHoverHeader, value, column);
	}
	
	public SortTableRenderer() {
		AppInitializer.initialize();
		this.headerState = new SortHeaderState();
	}
	
	public void handleEvent(MouseEvent event) {
		
	}
	
}
