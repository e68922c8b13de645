package com.obsator.table.db;

/**
 * Describes the columns of a database table model: for each column its name,
 * its class and the SQL expression it is read from.
 */
public interface DatabaseTableDefinition {

	public Class getColumnClass(int column);

	public int getColumnCount();

	public String getColumnName(int column);

	/**
	 * @return the SQL expression of the column, e.g. a column name or
	 *         "price*quantity"
	 */
	public String getDatabaseColumn(int column);
}
