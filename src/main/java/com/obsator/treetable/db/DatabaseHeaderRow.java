package com.obsator.treetable.db;

import com.obsator.tree.TreeTableRow;

/**
 * A row of a database tree table that heads a group of rows.
 */
public class DatabaseHeaderRow extends TreeTableRow {

	public DatabaseHeaderRow(Object userObject, int modelIndex) {
		super(userObject, modelIndex);
	}

	public boolean isAggregate() {
		return true;
	}

	public boolean isHeader() {
		return true;
	}
}
