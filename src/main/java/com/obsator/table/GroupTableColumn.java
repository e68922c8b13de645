package com.obsator.table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.TableColumn;

/**
 * A group in a multi-level table header: a node whose children are groups or the table's real
 * columns, its leaves. Its header cell spans the columns of its leaves, so its width is theirs.
 * The root of a GroupTableColumnModel is a group too, at level 0; the top-level groups are at
 * level 1.
 */
public class GroupTableColumn extends TableColumn
{
	private final Vector columns = new Vector();
	private GroupTableColumn parent;
	private int height;
	private int columnMargin;
	private boolean showChildren = true;

	/**
	 * The model index is -1 until a caller gives the group one, such as that of its first leaf.
	 */
	public GroupTableColumn(Object headerValue)
	{
		super(-1);
		setHeaderValue(headerValue);
	}

	/**
	 * The parent group, or null for a root or a group not yet added.
	 */
	public GroupTableColumn getParent()
	{
		return parent;
	}

	public int getLevel()
	{
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/**
	 * Appends a group or a leaf column.
	 */
	public void addColumn(TableColumn column)
	{
		columns.add(column);
		if (column instanceof GroupTableColumn)
			((GroupTableColumn) column).parent = this;
	}

	public void removeColumn(TableColumn column)
	{
		columns.remove(column);
		if (column instanceof GroupTableColumn && ((GroupTableColumn) column).parent == this)
			((GroupTableColumn) column).parent = null;
	}

	/**
	 * Removes all children.
	 */
	public void clear()
	{
		while (!columns.isEmpty())
			removeColumn((TableColumn) columns.lastElement());
	}

	/**
	 * Moves the child at index from to index to, the children between shifting by one.
	 */
	public void moveColumn(int from, int to)
	{
		columns.add(to, columns.remove(from));
	}

	public int getTableColumnCount()
	{
		return columns.size();
	}

	public TableColumn getTableColumnAt(int index)
	{
		return (TableColumn) columns.get(index);
	}

	/**
	 * The position of a direct child, or -1.
	 */
	public int indexOfColumn(TableColumn column)
	{
		return columns.indexOf(column);
	}

	/**
	 * The direct children.
	 */
	public Enumeration getTableColumns()
	{
		return columns.elements();
	}

	/**
	 * All leaf columns under this group, left to right.
	 */
	public Enumeration getTrueTableColumns()
	{
		return getTrueTableColumnsArray().elements();
	}

	public Vector getTrueTableColumnsArray()
	{
		Vector leaves = new Vector();
		for (int i = 0; i < columns.size(); i++)
		{
			TableColumn column = (TableColumn) columns.get(i);
			if (column instanceof GroupTableColumn)
				leaves.addAll(((GroupTableColumn) column).getTrueTableColumnsArray());
			else
				leaves.add(column);
		}
		return leaves;
	}

	/**
	 * The width of all children together, with the column margin between them.
	 */
	public int getWidth()
	{
		return columns.isEmpty() ? 0 : getWidth(columns.size()) - columnMargin;
	}

	/**
	 * The x offset of the child at index inside this group: the width of the children before it.
	 */
	public int getWidth(int index)
	{
		int width = 0;
		for (int i = 0; i < index; i++)
			width += ((TableColumn) columns.get(i)).getWidth() + columnMargin;
		return width;
	}

	/**
	 * The height of this group's row in the header, as last laid out.
	 */
	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * The space between the children, for column widths that leave the table's margin out.
	 */
	public void setColumnMargin(int columnMargin)
	{
		this.columnMargin = columnMargin;
	}

	/**
	 * Whether the header shows the rows below this group; a collapsed group covers them.
	 */
	public boolean getShowChildren()
	{
		return showChildren;
	}

	public void setShowChildren(boolean showChildren)
	{
		this.showChildren = showChildren;
	}
}
