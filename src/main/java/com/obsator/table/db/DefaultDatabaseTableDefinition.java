/*
 * Holds column descriptions as three parallel lists that only addColumn grows, keeping them in
 * step. The array constructors append one column per name, in order.
 */
package com.obsator.table.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A DatabaseTableDefinition kept in lists. Unless given, a column's class is
 * String and its SQL expression is its name.
 */
public class DefaultDatabaseTableDefinition implements DatabaseTableDefinition {

	/**
	 * Index i of each list describes column i, so all three always have the same length.
	 */
	protected List names = new ArrayList();
	protected List classes = new ArrayList();
	protected List databaseColumns = new ArrayList();

	public DefaultDatabaseTableDefinition() {
	}

	public DefaultDatabaseTableDefinition(String[] names) {
		this(names, null, null);
	}

	public DefaultDatabaseTableDefinition(String[] names, Class[] classes) {
		this(names, classes, null);
	}

	public DefaultDatabaseTableDefinition(String[] names, Class[] classes,
			String[] databaseColumns) {
		// The names array sets the column count. A non-null classes or databaseColumns array
		// shorter than names throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < names.length; i++) {
			addColumn(names[i], classes == null ? String.class : classes[i],
					databaseColumns == null ? names[i] : databaseColumns[i]);
		}
	}

	public void addColumn(String name, Class columnClass, String databaseColumn) {
		names.add(name);
		classes.add(columnClass);
		databaseColumns.add(databaseColumn);
	}

	public Class getColumnClass(int column) {
		return (Class) classes.get(column);
	}

	public int getColumnCount() {
		// Any of the three lists would give the same count, since addColumn appends to all of
		// them.
		return names.size();
	}

	public String getColumnName(int column) {
		return (String) names.get(column);
	}

	public String getDatabaseColumn(int column) {
		return (String) databaseColumns.get(column);
	}
}
