package com.obsator.filter;

import com.obsator.core.startup.AppInitializer;
import com.obsator.util.IndexList;
import com.obsator.table.ListTableModel;

import javax.swing.table.TableModel;

/**
 * The ListTableFilter accepts the rows whose indexes are contained in
 * a list of indexes.
 */
public class ListTableFilter
	extends TableFilter {

	private IndexList indexSet;

	/**
	 * Create a ListTableFilter
	 */
	public ListTableFilter() {
		this(null);
	}
	/**
	 * Create a ListTableFilter with specified indexes.
	 * @param indexes The indexes that should be accepted by the filter
	 */
	public ListTableFilter(int[] indexes) {
		super(null) ;
		AppInitializer.initialize();
		// The list is sized from the array length, or 5 when no array is given.
		int i = indexes == null ? 5 : indexes.length ;
		indexSet = new IndexList(i) ;
		// A null array leaves the list empty, so no row is accepted.
		if (indexes != null) indexSet.addAll(indexes);
	}
	/**
	 * Add an index to the list of accepted indexes.
	 * @param index The index to add.
	 */
	public void addIndex(int index) {
		indexSet.add(index) ;
	}
	/**
	 * Clear the list of indexes that are accepted by this filter.
	 */
	public void clear() {
		indexSet.clear() ;
	}
	/**
	 * Not supported by this filter.
	 *
	 * @param tableModel The ListTableModel model of the table.
	 * @param value The Object from the table model to check for inclusion.
	 * @return Never returns.
	 * @throws UnsupportedOperationException always
	 */
	public boolean filter(ListTableModel tableModel, Object value) {
		// Always throws, because acceptance depends on the row index and not the cell value.
		throw new java.lang.UnsupportedOperationException("Method not supported by " +
			"ListTableFilter. Use " +
			"filter(TableModel, int) instead") ;
	}
	/**
	 * Accept the row if its index is in the list of accepted indexes.
	 * @param tableModel The TableModel model of the table.
	 * @param row The Row being processed.
	 * @return True if the row index is in the list
	 */
	public boolean filter(TableModel tableModel, int row) {
		// A row passes only if its index is in the list; the table model's contents are not
		// consulted.
		return indexSet.indexOf(row) >= 0 ;
	}
	/**
	 * Get the indexes which are accepted.
	 * @return The indexes which are accepted
	 */
	public int[] getAcceptedIndexes() {
		return indexSet.toArray() ;
	}
	/**
	 * Remove an index from the list of accepted indexes.
	 * @param index The index to remove.
	 */
	public void removeIndex(int index) {
		indexSet.remove(index) ;
	}
	/**
	 * Set the list of int indexes that should pass through the filter.
	 * @param indexes The list of int indexes that should pass
	 * though the filter
	 */
	public void setAcceptedIndexes(int[] indexes) {
		// Replaces the accepted indexes rather than merging with them.
		indexSet.clear() ;
		indexSet.addAll(indexes) ;
	}
}
