package com.obsator.tree;

/**
 * Shows in a header the value its group shares in the columns that the header's level is grouped
 * by; other cells, and footers, stay empty.
 */
public class DefaultCellAggregator implements Aggregator {

    protected TreeTableModel model;

    public DefaultCellAggregator(TreeTableModel model) {
        this.model = model;
    }

    public Object prepare(AggregateRow row, int viewRow, int column) {
        int level = row.getLevel();
        if (row.isHeader() && level > 0 && level <= model.getRowComparatorSize()
                && model.getRowComparator(level - 1).isGroupedByColumn(column))
            return model.getModel().getValueAt(row.getModelIndex(), column);
        return null;
    }
}
