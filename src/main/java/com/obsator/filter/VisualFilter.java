package com.obsator.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * A VisualFilter is a small panel in which the user sets up the condition
 * of one column: a comparison and the value compared with. The panel
 * builds a TableFilter from it. Each time the user changes the condition,
 * fireFilter notifies the action listeners, which then ask shouldApplyFilter
 * and getTableFilter.
 * @see TableFilter
 */
public abstract class VisualFilter
	implements Serializable {

	/**
	 * If true, every key typed in the value field fires the filter;
	 * otherwise only Enter does.
	 */
	protected boolean anyKey;
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Return the panel, built on the first call
	 * @return The panel
	 */
	public abstract JPanel getPanel() ;
	/**
	 * Return the TableFilter for the condition set in the panel
	 * @return The TableFilter
	 */
	public abstract TableFilter getTableFilter() ;
	/**
	 * Show a TableFilter's condition in the panel
	 * @param tableFilter The TableFilter, or null to clear the condition
	 */
	public abstract void setTableFilter(TableFilter tableFilter) ;
	/**
	 * Check to see if the condition set in the panel is complete enough to filter by
	 * @return True if the filter should be applied
	 */
	public abstract boolean shouldApplyFilter() ;

	/**
	 * Add a listener notified when the user changes the condition
	 * @param l The listener; the event's source is this VisualFilter
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l) ;
	}
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l) ;
	}
	/**
	 * Notify the listeners that the condition has changed.
	 */
	public void fireFilter() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "filter") ;
		ActionListener[] listeners = listenerList.getListeners(ActionListener.class) ;
		for (int i = 0; i < listeners.length; i++)
			listeners[i].actionPerformed(event) ;
	}
	/**
	 * Create a check box for the panel
	 * @param text The text of the check box
	 * @param selected True if the box starts checked
	 * @return The check box
	 */
	protected JCheckBox createCheckBox(String text, boolean selected) {
		return new JCheckBox(text, selected) ;
	}
}
