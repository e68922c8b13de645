package com.obsator.table.db;

/**
 * A PivotDefinition whose values are read as Strings and shown as they are.
 */
public class DefaultPivotDefinition implements PivotDefinition {

	protected String pivotColumn;

	public DefaultPivotDefinition(String pivotColumn) {
		this.pivotColumn = pivotColumn;
	}

	public String getPivotColumn() {
		return pivotColumn;
	}

	public Class getPivotColumnClass() {
		return String.class;
	}

	public String getColumnValue(Object value) {
		return String.valueOf(value);
	}
}
