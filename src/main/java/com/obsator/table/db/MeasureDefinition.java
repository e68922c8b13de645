package com.obsator.table.db;

/**
 * Describes the measure columns of a pivot table. Each '?' in a measure's SQL
 * expression stands for an aggregate function applied to the parenthesised
 * text after it, e.g. "?(amount)".
 */
public interface MeasureDefinition extends DatabaseTableDefinition {

	/**
	 * @param column
	 *            the measure
	 * @param k
	 *            the index of the '?' in the measure's SQL expression
	 * @return the SQL aggregate function, e.g. "sum"
	 */
	public String getFunction(int column, int k);
}
