package com.obsator.filter.tree;

import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.filter.DefaultFilterRenderer;
import com.obsator.filter.FilterTableHeader;
import com.obsator.table.GroupTableColumn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The default filter tree renderer draws a drop-down button at the right or
 * left edge of the header cell, as the model's arrow mode says. The arrow
 * takes the model's filtered colour while the column has a filter and its
 * unfiltered colour otherwise; the button shows pressed while the column's
 * popup is showing. A group cell's button is at the edge of the whole group.
 */
public class DefaultFilterTreeRenderer implements FilterTreeRenderer {

	/** Width of the drop-down button */
	protected static final int BUTTON_WIDTH = 16;

	/** Header cell and button */
	private transient DefaultFilterRenderer.FilterPane pane;

	/** Color -> the button whose arrow has that colour */
	private transient Map buttons;

	/** Whether cells are drawn by the header's default renderer */
	private boolean useDefaultRenderer;

	/**
	 * Construct a <code>DefaultFilterTreeRenderer</code>.
	 */
	public DefaultFilterTreeRenderer() {
		updateUI();
	}

	public void setUseDefaultRenderer(boolean useDefaultRenderer) {
		this.useDefaultRenderer = useDefaultRenderer;
	}

	/**
	 * A left press on the button of a cell that shows one, unless the press
	 * starts a resize.
	 */
	public boolean checkForFilter(MouseEvent event, PopupTreeFilterHeaderModel model) {
		FilterTableHeader header = model.getTableHeader();
		if (header == null || event.getID() != MouseEvent.MOUSE_PRESSED || !SwingUtilities.isLeftMouseButton(event)) {
			return false;
		}
		Point point = event.getPoint();
		int column = header.columnAtPoint(point);
		Cursor cursor = model.getDefaultHeaderCursor();
		if (column == -1 || !model.shouldShowFilter(header.getTable(), header.groupLevelAtPoint(point), column)
				|| header.getCursor() != (cursor == null ? Cursor.getDefaultCursor() : cursor)) {
			return false;
		}
		Rectangle cell = header.getHeaderRect(column);
		TableColumn group = header.groupColumnAtPoint(point);
		for (int i = 0; group instanceof GroupTableColumn && i < header.getColumnModel().getColumnCount(); i++) {
			GroupTableColumn[] path = header.getPathToRoot(header.getColumnModel().getColumn(i));
			if (path != null && Arrays.asList(path).contains(group)) {
				cell = cell.union(header.getHeaderRect(i));
			}
		}
		if (model.getArrowMode() == PopupTreeFilterHeaderModel.ARROW_LEFT) {
			return point.x < cell.x + BUTTON_WIDTH;
		}
		return point.x >= cell.x + cell.width - BUTTON_WIDTH;
	}

	public Component getFilterableTreeComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column, PopupTreeFilterHeaderModel model, TableCellRenderer delegate) {
		if (delegate == null || useDefaultRenderer) {
			delegate = DefaultRendererProvider.getDefaultRenderer(model.getTableHeader());
		}
		int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
		BasicArrowButton arrow = getButton(model.hasFilter(modelColumn) ? model.getFilteredColor() : model.getUnfilteredColor());
		boolean showing = model.columnShowing == modelColumn;
		arrow.getModel().setArmed(showing);
		arrow.getModel().setPressed(showing);
		pane.setContent(delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), arrow,
				model.getArrowMode() == PopupTreeFilterHeaderModel.ARROW_LEFT);
		return pane;
	}

	/**
	 * @param color colour of the arrow, null for the look and feel's
	 */
	private BasicArrowButton getButton(Color color) {
		if (color == null) {
			color = UIManager.getColor("controlDkShadow");
		}
		BasicArrowButton button = (BasicArrowButton) buttons.get(color);
		if (button == null) {
			button = new BasicArrowButton(SwingConstants.SOUTH, UIManager.getColor("control"),
					UIManager.getColor("controlShadow"), color, UIManager.getColor("controlLtHighlight"));
			buttons.put(color, button);
		}
		return button;
	}

	public void updateUI() {
		pane = new DefaultFilterRenderer.FilterPane();
		buttons = new HashMap();
	}
}
