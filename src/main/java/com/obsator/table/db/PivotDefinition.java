package com.obsator.table.db;

/**
 * Describes the pivot column of a pivot table: its distinct values become
 * column groups.
 */
public interface PivotDefinition {

	/**
	 * @return the SQL expression of the pivot column
	 */
	public String getPivotColumn();

	public Class getPivotColumnClass();

	/**
	 * @return the label of a pivot value read from the database
	 */
	public String getColumnValue(Object value);
}
