package com.obsator.tree;

/**
 * A row after the rows of a group; a group has as many as its {@link Footer} gives it.
 */
public class FooterRow extends AggregateRow {

    private int footerIndex;

    /**
     * @param footerIndex the position of this footer among its group's footers
     */
    public FooterRow(Object userObject, int modelIndex, int footerIndex) {
        super(userObject, modelIndex);
        this.footerIndex = footerIndex;
    }

    public int getFooterIndex() {
        return footerIndex;
    }

    public boolean isFooter() {
        return true;
    }
}
