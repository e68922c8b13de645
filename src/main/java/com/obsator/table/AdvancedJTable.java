package com.obsator.table;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.obsator.table.span.SpanDrawer;
import com.obsator.table.styles.DefaultStyleModel;
import com.obsator.table.styles.StyleModel;

/**
 * The library's table. It owns a TableAssistant (the header's column popup), a SpanDrawer and a
 * StyleModel whose styles are applied to every rendered cell, keeps the selection on its rows
 * through a TableReorder while a ReorderModel moves them, can pin its first column, and, inside an
 * AdvancedJScrollPane, ends with a filler column (AdvancedJScrollPane.DummyColumn). Its column
 * model is vetoable, so that an AdvancedTableHeader can refuse column moves.
 */
public class AdvancedJTable extends JTable
{
	private TableAssistant tableAssistant;
	private SpanDrawer spanDrawer;
	private StyleModel styleModel;
	private TableReorder tableReorder;
	private boolean firstColumnFixed;
	private boolean showDummyColumn;
	private boolean repaintingCell;

	public AdvancedJTable()
	{
		this(null);
	}

	/**
	 * The factory hooks run here, after JTable's constructor; a subclass's override may find its
	 * own fields not yet set.
	 */
	public AdvancedJTable(TableModel model)
	{
		super(model);
		showDummyColumn = true;
		setTableReorder(createReorder());
		spanDrawer = createSpanDrawer();
		styleModel = createDefaultStyleModel();
		tableAssistant = new TableAssistant(this);
	}

	protected TableColumnModel createDefaultColumnModel()
	{
		return new DefaultVetoableColumnModel();
	}

	/**
	 * The default keeps no selection across reorders: null.
	 */
	protected TableReorder createReorder()
	{
		return null;
	}

	protected SpanDrawer createSpanDrawer()
	{
		return new SpanDrawer(this);
	}

	protected StyleModel createDefaultStyleModel()
	{
		return new DefaultStyleModel();
	}

	/**
	 * Applies the style model to the prepared component.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component component = super.prepareRenderer(renderer, row, column);
		if (styleModel != null)
			styleModel.applyStyles(component, this, row, column);
		return component;
	}

	/**
	 * Moves the table reorder from the old model to the new one when they are ReorderModels.
	 */
	public void setModel(TableModel model)
	{
		TableModel oldModel = getModel();
		if (tableReorder != null && oldModel instanceof ReorderModel)
			((ReorderModel) oldModel).removeReorderListener(tableReorder);
		super.setModel(model);
		if (tableReorder != null && model instanceof ReorderModel)
			((ReorderModel) model).addReorderListener(tableReorder);
	}

	/**
	 * The reorder listens to the model when the model is a ReorderModel; null removes it.
	 */
	public void setTableReorder(TableReorder reorder)
	{
		TableModel model = getModel();
		if (model instanceof ReorderModel)
		{
			if (tableReorder != null)
				((ReorderModel) model).removeReorderListener(tableReorder);
			if (reorder != null)
				((ReorderModel) model).addReorderListener(reorder);
		}
		tableReorder = reorder;
	}

	public TableAssistant getTableAssistant()
	{
		return tableAssistant;
	}

	public SpanDrawer getSpanDrawer()
	{
		return spanDrawer;
	}

	public StyleModel getStyleModel()
	{
		return styleModel;
	}

	/**
	 * The row being edited, read from JTable's field: subclasses may report another row from
	 * getEditingRow.
	 */
	public int getRealEditingRow()
	{
		return editingRow;
	}

	/**
	 * Whether view column 0 stays first: no column can be dragged to or from it.
	 */
	public boolean isFirstColumnFixed()
	{
		return firstColumnFixed;
	}

	public void setFirstColumnFixed(boolean fixed)
	{
		firstColumnFixed = fixed;
	}

	/**
	 * Whether an AdvancedJScrollPane shows this table with the filler column; true by default.
	 */
	public boolean getShowDummyColumn()
	{
		return showDummyColumn;
	}

	public void setShowDummyColumn(boolean show)
	{
		showDummyColumn = show;
		configureDummyColumn();
	}

	public boolean isDummyColumn(int viewColumn)
	{
		return isDummyColumn(getColumnModel().getColumn(viewColumn));
	}

	/**
	 * Whether the column is the filler column that an AdvancedJScrollPane adds.
	 */
	public static boolean isDummyColumn(TableColumn column)
	{
		return column instanceof AdvancedJScrollPane.DummyColumn;
	}

	/**
	 * The AdvancedJScrollPane whose viewport shows this table, or null.
	 */
	private AdvancedJScrollPane getAdvancedScrollPane()
	{
		Container parent = getParent();
		if (parent instanceof JViewport && parent.getParent() instanceof AdvancedJScrollPane && ((JViewport) parent).getView() == this)
			return (AdvancedJScrollPane) parent.getParent();
		return null;
	}

	/**
	 * Inside an AdvancedJScrollPane and while showDummyColumn is set, the filler column ends the
	 * column model; otherwise it is taken out. The pane is told, so that its scroll range leaves
	 * the filler out.
	 */
	private void configureDummyColumn()
	{
		AdvancedJScrollPane pane = getAdvancedScrollPane();
		boolean show = showDummyColumn && pane != null;
		TableColumnModel columns = getColumnModel();
		int last = columns.getColumnCount() - 1;
		boolean shown = last >= 0 && isDummyColumn(last);
		if (show && !shown)
			columns.addColumn(new AdvancedJScrollPane.DummyColumn());
		else if (!show && shown)
			columns.removeColumn(columns.getColumn(last));
		if (pane != null)
			pane.setDummyColumnVisible(show);
	}

	protected void configureEnclosingScrollPane()
	{
		super.configureEnclosingScrollPane();
		configureDummyColumn();
	}

	/**
	 * The model's new columns drop the filler column; it is put back at the end.
	 */
	public void createDefaultColumnsFromModel()
	{
		super.createDefaultColumnsFromModel();
		configureDummyColumn();
	}

	/**
	 * With the filler column the table keeps its full width, so the filler fills the viewport
	 * right of the last column.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		int last = getColumnCount() - 1;
		return (last < 0 || !isDummyColumn(last)) && super.getScrollableTracksViewportWidth();
	}

	/**
	 * The filler column has no model column: it shows nothing and cannot be edited.
	 */
	public Object getValueAt(int row, int column)
	{
		return isDummyColumn(column) ? null : super.getValueAt(row, column);
	}

	public String getColumnName(int column)
	{
		return isDummyColumn(column) ? "" : super.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return isDummyColumn(column) ? Object.class : super.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column)
	{
		return !isDummyColumn(column) && super.isCellEditable(row, column);
	}

	/**
	 * The filler column is never selected, so the view does not scroll to it.
	 */
	public void changeSelection(int row, int column, boolean toggle, boolean extend)
	{
		if (column < 0 || column >= getColumnCount() || !isDummyColumn(column))
			super.changeSelection(row, column, toggle, extend);
	}

	/**
	 * In an AdvancedJScrollPane the editor goes through prepareEditorComponent, so that it can be
	 * edited where a locked band shows its cell.
	 */
	public Component prepareEditor(TableCellEditor editor, int row, int column)
	{
		Component component = super.prepareEditor(editor, row, column);
		AdvancedJScrollPane pane = getAdvancedScrollPane();
		return pane == null ? component : pane.prepareEditorComponent(editor, component, row, column);
	}

	/**
	 * While an AdvancedJScrollPane locks a band, a cell is repainted through the pane's
	 * repaintCellRect, where a band shows it; a region of several cells repaints all that shows.
	 */
	public void repaint(long time, int x, int y, int width, int height)
	{
		AdvancedJScrollPane pane = getAdvancedScrollPane();
		CellMetrics metrics = pane == null ? null : pane.getCellMetrics();
		if (repaintingCell || metrics == null || metrics.getLeftWidth() + metrics.getRightWidth() + metrics.getTopHeight() + metrics.getBottomHeight() == 0)
			super.repaint(time, x, y, width, height);
		else if (rowAtPoint(new Point(x, y)) != rowAtPoint(new Point(x, y + height - 1)) || columnAtPoint(new Point(x, y)) != columnAtPoint(new Point(x + width - 1, y)))
		{
			Rectangle visible = getVisibleRect();
			super.repaint(time, visible.x, visible.y, visible.width, visible.height);
		}
		else
		{
			// repaintCellRect repaints a cell outside the bands on this table: that call ends above.
			repaintingCell = true;
			try
			{
				pane.repaintCellRect(new Rectangle(x, y, width, height));
			}
			finally
			{
				repaintingCell = false;
			}
		}
	}

	protected void processMouseEvent(MouseEvent event)
	{
		super.processMouseEvent(translateToLockedBands(event));
	}

	protected void processMouseMotionEvent(MouseEvent event)
	{
		super.processMouseMotionEvent(translateToLockedBands(event));
	}

	/**
	 * Moves the event's point onto the cell that the AdvancedJScrollPane's locked bands show
	 * under it.
	 */
	private MouseEvent translateToLockedBands(MouseEvent event)
	{
		AdvancedJScrollPane pane = getAdvancedScrollPane();
		if (pane != null)
			event.translatePoint(pane.convertX(event.getX()) - event.getX(), pane.convertY(event.getY()) - event.getY());
		return event;
	}
}
