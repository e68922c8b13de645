package com.obsator.filter;

import com.obsator.table.GroupTableColumn;
import com.obsator.table.WrapperCellRendererPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellRenderer;

/**
 * The default filter renderer draws a drop-down button at the right edge of
 * the header cell. The arrow turns blue while the column is filtered; the
 * button shows pressed while the column's popup is showing, and lights up
 * while the mouse is over the column.
 */
public class DefaultFilterRenderer implements FilterRenderer {

	/** Width of the drop-down button */
	protected static final int BUTTON_WIDTH = 16;

	/** Header cell and button */
	private transient FilterPane pane;

	/** Button of a column without a filter */
	private transient BasicArrowButton button;

	/** Button of a filtered column */
	private transient BasicArrowButton filteredButton;

	/**
	 * Construct a <code>DefaultFilterRenderer</code>.
	 */
	public DefaultFilterRenderer() {
		updateUI();
	}

	/**
	 * A left press on the button of a column with a filter, unless the press
	 * starts a resize.
	 */
	public boolean checkForFilter(MouseEvent event, PopupFilterHeaderModel model) {
		FilterTableHeader header = model.getTableHeader();
		if (header == null || event.getID() != MouseEvent.MOUSE_PRESSED || !SwingUtilities.isLeftMouseButton(event)) {
			return false;
		}
		int column = header.columnAtPoint(event.getPoint());
		Cursor cursor = model.getDefaultHeaderCursor();
		// group cells above the column have no button
		if (column == -1 || !model.hasFilter(column)
				|| header.groupColumnAtPoint(event.getPoint()) instanceof GroupTableColumn
				|| header.getCursor() != (cursor == null ? Cursor.getDefaultCursor() : cursor)) {
			return false;
		}
		Rectangle rect = header.getHeaderRect(column);
		return event.getX() >= rect.x + rect.width - BUTTON_WIDTH;
	}

	public Component getFilterableComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column, int rolloverColumn, PopupFilterHeaderModel model, TableCellRenderer delegate) {
		BasicArrowButton arrow = model.getTableFilter(column) == null ? button : filteredButton;
		boolean showing = model.getColumnShowing() == column;
		arrow.getModel().setArmed(showing);
		arrow.getModel().setPressed(showing);
		arrow.setBackground(UIManager.getColor(column == rolloverColumn ? "controlHighlight" : "control"));
		pane.setContent(delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), arrow,
				false);
		return pane;
	}

	public void updateUI() {
		pane = new FilterPane();
		button = new BasicArrowButton(SwingConstants.SOUTH);
		filteredButton = new BasicArrowButton(SwingConstants.SOUTH, UIManager.getColor("control"),
				UIManager.getColor("controlShadow"), Color.blue, UIManager.getColor("controlLtHighlight"));
	}

	/**
	 * The header cell, with the button over its right or left edge inside its border. The filter
	 * renderers of tree tables draw their cells with it too.
	 */
	public static class FilterPane extends WrapperCellRendererPane {

		private Component cell;

		private Component arrow;

		private boolean left;

		public void setContent(Component cell, Component arrow, boolean left) {
			removeAll();
			this.cell = cell;
			this.arrow = arrow;
			this.left = left;
			add(cell);
			add(arrow);
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			cell.setBounds(0, 0, width, height);
			Insets insets = cell instanceof JComponent ? ((JComponent) cell).getInsets() : new Insets(0, 0, 0, 0);
			int w = Math.min(BUTTON_WIDTH, width - insets.left - insets.right);
			arrow.setBounds(left ? insets.left : width - insets.right - w, insets.top, w, height - insets.top - insets.bottom);
		}

		public Dimension getPreferredSize() {
			Dimension size = cell.getPreferredSize();
			size.width += BUTTON_WIDTH;
			return size;
		}
	}
}
