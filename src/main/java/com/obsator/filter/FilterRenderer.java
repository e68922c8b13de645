package com.obsator.filter;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A FilterRenderer paints the filter button into a header cell, and tells
 * whether a mouse event hit that button.
 *
 * @see DefaultFilterRenderer
 */
public interface FilterRenderer {

	/**
	 * Tell whether a mouse event on the header opens a filter popup.
	 *
	 * @param event mouse event on the header
	 * @param model the filter model
	 * @return true if the event hit a filter button
	 */
	boolean checkForFilter(MouseEvent event, PopupFilterHeaderModel model);

	/**
	 * Return the header cell with its filter button.
	 *
	 * @param table          table
	 * @param value          header value
	 * @param isSelected     selected flag
	 * @param hasFocus       focus flag
	 * @param row            header row
	 * @param column         view column
	 * @param rolloverColumn column under the mouse, -1 if none
	 * @param model          the filter model
	 * @param delegate       renderer of the header cell without the button
	 * @return component
	 */
	Component getFilterableComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column, int rolloverColumn, PopupFilterHeaderModel model, TableCellRenderer delegate);

	/**
	 * Update the components to the current look and feel.
	 */
	void updateUI();
}
