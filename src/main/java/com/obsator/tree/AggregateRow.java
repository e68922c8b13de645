package com.obsator.tree;

/**
 * A row whose values an {@link Aggregator} prepares: a header or a footer.
 */
public abstract class AggregateRow extends TreeTableRow {

    public AggregateRow(Object userObject, int modelIndex) {
        super(userObject, modelIndex);
    }

    public boolean isAggregate() {
        return true;
    }
}
