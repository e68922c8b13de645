package com.obsator.filter;

import com.obsator.table.GroupTableHeader;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * A group table header that hosts a filter model: the model draws filter
 * buttons into the header cells, adds the anchor of its popup to the header,
 * and sees the header's mouse events before the header handles them.
 *
 * @see FilterHeaderModel
 */
public class FilterTableHeader extends GroupTableHeader {

	/**
	 * The part of a filter model that its header calls.
	 */
	public interface FilterModel {

		/**
		 * Handle a mouse event on the header first.
		 *
		 * @param event mouse event
		 * @return true if the header should handle the event too
		 */
		boolean shouldProcessEvent(MouseEvent event);

		/**
		 * Update the model's components to the look and feel of the header.
		 */
		void updateUI();
	}

	/** The filter model hosted, may be null */
	protected transient FilterModel filterModel;

	/**
	 * Construct a <code>FilterTableHeader</code> for a column model.
	 *
	 * @param model column model
	 */
	public FilterTableHeader(TableColumnModel model) {
		super(model);
	}

	/**
	 * Host a filter model; its setTableHeader calls this.
	 *
	 * @param model filter model, or null to host none
	 */
	public void setFilterModel(FilterModel model) {
		filterModel = model;
		// the filter buttons appear or go
		repaint();
	}

	/**
	 * The filter model sees the event first; the event stops when it hit a
	 * filter button.
	 */
	protected boolean handleEvent(MouseEvent e, Component comp) {
		if (filterModel != null && !filterModel.shouldProcessEvent(e)) {
			return true;
		}
		return super.handleEvent(e, comp);
	}

	public void updateUI() {
		super.updateUI();
		if (filterModel != null) {
			filterModel.updateUI();
		}
	}
}
