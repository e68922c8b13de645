package com.obsator.filter.tree;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A FilterTreeRenderer paints the filter button into a header cell of a
 * tree table, and tells whether a mouse event hit that button.
 *
 * @see DefaultFilterTreeRenderer
 */
public interface FilterTreeRenderer {

	/**
	 * Tell whether a mouse event on the header opens a filter popup.
	 *
	 * @param event mouse event on the header
	 * @param model the filter model
	 * @return true if the event hit a filter button
	 */
	boolean checkForFilter(MouseEvent event, PopupTreeFilterHeaderModel model);

	/**
	 * Return the header cell with its filter button.
	 *
	 * @param table      table
	 * @param value      header value
	 * @param isSelected selected flag
	 * @param hasFocus   focus flag
	 * @param row        header row
	 * @param column     view column
	 * @param model      the filter model
	 * @param delegate   renderer of the header cell without the button, or
	 *                   null for the header's default renderer
	 * @return component
	 */
	Component getFilterableTreeComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column, PopupTreeFilterHeaderModel model, TableCellRenderer delegate);

	/**
	 * Update the components to the current look and feel.
	 */
	void updateUI();
}
