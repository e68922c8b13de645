package com.obsator.table.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A MeasureDefinition kept in lists. A measure added without functions sums.
 */
public class DefaultMeasureDefinition extends DefaultDatabaseTableDefinition
		implements MeasureDefinition {

	// the functions of each measure, one per '?', or null for sum
	protected List functions = new ArrayList();

	public void addColumn(String name, Class columnClass, String databaseColumn) {
		addColumn(name, columnClass, databaseColumn, null);
	}

	/**
	 * @param functions
	 *            the aggregate function of each '?' in databaseColumn
	 */
	public void addColumn(String name, Class columnClass,
			String databaseColumn, String[] functions) {
		super.addColumn(name, columnClass, databaseColumn);
		this.functions.add(functions);
	}

	public String getFunction(int column, int k) {
		String[] f = (String[]) functions.get(column);
		return f == null ? "sum" : f[k];
	}
}
