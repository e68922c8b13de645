package com.obsator.table.group;

import com.obsator.filter.ValuesTableFilter;

import javax.swing.table.TableColumn;

/**
 * Keeps the columns whose model indexes it lists: the level filter of a tree of columns, whose
 * nodes' value is their column.
 */
public class TableColumnFilter extends ValuesTableFilter
{
    /**
     * @param values the Integer model indexes of the columns kept
     * @param column the level or column the filter was made for
     */
    public TableColumnFilter(Object[] values, int column)
    {
        super(values, null, column);
    }

    protected boolean accept(Object value)
    {
        return value instanceof TableColumn && super.accept(new Integer(((TableColumn) value).getModelIndex()));
    }
}
