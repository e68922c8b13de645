package com.obsator.table;

import java.awt.Component;

import javax.swing.JTable;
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
}
