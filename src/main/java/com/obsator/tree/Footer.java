package com.obsator.tree;

/**
 * Tells how many footer rows end a group; their values come from the model's aggregator.
 */
public interface Footer {

    /**
     * @param parent a row with children: a header, or the root
     */
    int getFooterSize(TreeTableRow parent);
}
