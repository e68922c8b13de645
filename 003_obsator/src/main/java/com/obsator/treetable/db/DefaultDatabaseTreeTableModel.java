package com.obsator.treetable.db;

import com.obsator.filter.TableFilter;
import com.obsator.core.startup.AppInitializer;
import com.obsator.table.SortState;
import com.obsator.table.cache.DefaultTreeTableCache;
import com.obsator.table.cache.TreeTableCache;
import com.obsator.table.db.DatabaseTableDefinition;
import com.obsator.table.db.DefaultDatabaseTableDefinition;
import com.obsator.table.db.SQLFilterConverter;
import com.obsator.tree.DataRow;
import com.obsator.tree.TreeTableRow;
import com.obsator.util.IndexList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

public class DefaultDatabaseTreeTableModel extends AbstractDatabaseTreeTableModel {

	protected TreeTableCache groupCache;
	protected SQLFilterConverter converter;

	protected DatabaseTableDefinition definition;
	protected boolean cursors = false;

	private transient DatabaseTableDefinition wrappedDefinition;

	protected Connection c;

	private boolean DEBUG = false;

	private IndexList groupings = new IndexList();

	// The table name
	protected String table;

	// The where SQL
	protected String whereSQL = "";

	// The order SQL
	protected String orderSQL = "";

	// Order SQL for appropriate fields on selects with group by
	private String havingOrder = "";

	// cached SQL statement fragments
	private transient String databaseColumnList;
	private transient String aliasedColumnList;
	private transient boolean noLimit; // if there are no limits and/or offsets allowable in the SQL

	/**
	 * Default constructor assumes a String-based table with default cache
	 * 
	 * @param table
	 *            - the table name
	 * @param columnNames
	 *            - the column names
	 */
	public DefaultDatabaseTreeTableModel(Connection c, String table, String[] columnNames) {
		this(c, // connection
				table, // table
				new DefaultDatabaseTableDefinition(columnNames)); // definition
	}

	/**
	 * Default constructor assumes a String-based table with default cache
	 * 
	 * @param table
	 *            - the table name
	 * @param columnNames
	 *            - the column names
	 * @param columnType
	 *            - the column types
	 */
	public DefaultDatabaseTreeTableModel(Connection c, String table, String[] columnNames, Class[] columnType) {
		this(c, // connection
				table, // table
				new DefaultDatabaseTableDefinition(columnNames, // definition
						columnType));
	}

	/**
	 * Instantiate a table model
	 * 
	 * @param table
	 *            - the table name
	 * @param definition
	 *            - the definition wrapper (describing the columns)
	 */
	public DefaultDatabaseTreeTableModel(Connection c, String table, DatabaseTableDefinition definition) {
		this(c, // connection
				table, // table
				definition, // definition
				new DefaultGroupCache(null)); // caching
	}

	/**
	 * Instantiate a table model
	 * 
	 * @param table
	 *            - the table name
	 * @param definition
	 *            - the definition wrapper (describing the columns)
	 * @param groupCache
	 *            - the cache of columns
	 */
	public DefaultDatabaseTreeTableModel(Connection c, String table, DatabaseTableDefinition definition,
			TreeTableCache groupCache) {
		super(new DatabaseHeaderRow(null, -1), new DefaultTreeTableCache(null));
		AppInitializer.initialize();

		this.c = c;
		this.table = table;

		this.definition = definition;
		this.cursors = false;

		this.converter = new SQLFilterConverter();

		this.setGroupCache(groupCache);

		// the adapter
		wrappedDefinition = new DefinitionAdapter();
	}

	/**
	 * Instantiate a table model whose columns are described by a table model
	 * 
	 * @param type
	 *            - the model describing the columns
	 */
	public DefaultDatabaseTreeTableModel(Connection c, String table, TableModel type) {
		this(c, // connection
				table, // table
				new DatabaseTableDefinition() {
					public Class getColumnClass(int is) {
						return type.getColumnClass(is);
					}

					public int getColumnCount() {
						return type.getColumnCount();
					}

					public String getColumnName(int is) {
						return type.getColumnName(is);
					}

					public String getDatabaseColumn(int is) {
						return getColumnName(is);
					}
				});
	}

	/**
	 * Create the default aggregator
	 * 
	 * @return the default aggregator
	 */
	protected DatabaseAggregator createDefaultAggregator() {
		return new DefaultDatabaseAggregator(this);
	}

	/**
	 * Create a table row, either for a cell or for a header
	 * 
	 * @param parent
	 *            - the parent row
	 * @param row
	 *            - the row number
	 * @return the row
	 */
	protected TreeTableRow createTableRow(TreeTableRow parent, int row) {
		if (parent.getLevel() < getTotalGroupCount()) {
			return new DatabaseHeaderRow(null, row);
		} else {
			return new DataRow(null, row);
		}
	}

	/**
	 * Fetch the whole lot of children from database as a list of object arrays (one object per column)
	 * 
	 * @param row
	 *            - the parent row
	 * @param fromRow
	 *            - the from row
	 * @param toRow
	 *            - the to row
	 * @return a list of object arrays, one per row, the object array being a value per column
	 */
	public List fetchChildren(Object row, int fromRow, int toRow) {

		String sql = fetchChildrenStatement(row, fromRow, toRow);

		List result = new ArrayList();
		int count = toRow - fromRow;

		Statement s = null;
		try {
			ResultSet rs;
			if (cursors) {
				s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

				// If the first line we want to ask for is the first row, we
				// simply don't move the cursor
				rs = s.executeQuery(sql);
				if (fromRow != 0) {
					rs.absolute(fromRow);
				}
			} else {
				s = c.createStatement();
				rs = s.executeQuery(sql);
			}

			// Iterate through the table
			for (int filler = 0; (rs.next()) && (filler < count); ++filler) {
				Object[] obj = new Object[getColumnCount()];
				for (int jj = 0; jj < obj.length; ++jj) {
					obj[jj] = retrieveFromDB(rs, jj);
				}
				result.add(obj);
			}

			if (DEBUG) {
				System.out.println("fetched " + result.size());
			}

			s.close();
			s = null;

		} catch (SQLException e) {
			System.out.println("failed:" + sql);
			System.out.println(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
					// Don't care
				}

			}
		}

		return result;
	}

	/**
	 * Generate the statement for getting a list of children
	 * 
	 * @param row
	 *            - the parent row
	 * @param fromRow
	 *            - the from row
	 * @param toRow
	 *            - the to row
	 * @return the SQL statement that, when executed, should return the list of children for this row
	 */
	protected String fetchChildrenStatement(Object row, int fromRow, int toRow) {

		TreeTableRow rph = (TreeTableRow) row;
		if (DEBUG) {
			System.out.println("getting mass row value for parent:" + rph + " from " + fromRow + " to " + toRow);
		}

		// the level up
		int level = rph.getLevel() + 1;

		// construct the selection part of the fetch statement
		String select = "select " + databaseColumnList() + " from " + table;

		// construct the WHERE part of the fetch statement
		String where = "";
		--level;

		int kk = level;
		TreeTableRow column = rph;
		while (kk-- > 0) {
			if (kk != level - 1) {
				where += " and ";
			}
			where += getGroupCriteria(column);
			column = (TreeTableRow) column.getParent();

		}

		// Put in the filter clause
		if (!whereSQL.equals("")) {
			select += " where " + whereSQL;
		}

		// Put in the where clause if necessary
		if (!where.equals("")) {
			if (whereSQL.equals("")) {
				select += " where ";
			} else {
				select += " and ";
			}
			select += where;
		}

		// Put in the order by clause if necessary
		if (!orderSQL.equals("")) {
			select += " order by " + orderSQL;
		}

		// Put in the limit clause
		int count = toRow - fromRow;
		if (!noLimit && !cursors) {
			select += " limit " + fromRow + "," + count;
		}

		if (DEBUG) {
			System.out.println("sql is:" + select);
		}

		return select;
	}

	/**
	 * Fetch the group count for a particular group
	 * 
	 * @param row
	 *            - the group
	 */
	public int fetchGroupCount(Object row) {

		String select = fetchGroupCountStatement(row);

		TreeTableRow ro = (TreeTableRow) row;
		int level = ro.getLevel();

		int result = 0;
		Statement s = null;
		try {
			s = c.createStatement();
			ResultSet rs = s.executeQuery(select);

			if (level < getTotalGroupCount()) {
				while (rs.next()) {
					++result;
				}
			} else {
				if (rs.next()) {
					result = rs.getInt(1);
				}
			}
			s.close();
			s = null;
			if (DEBUG) {
				System.out.println("fetched:" + result);
			}

		} catch (SQLException e) {
			System.out.println("failed:" + select);
			System.out.println(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
					// Don't care
				}
			}
		}
		return result;
	}

	/**
	 * Generate a query to get the count for a particular group
	 * 
	 * @param row
	 *            - the group
	 */
	protected String fetchGroupCountStatement(Object row) {

		// the parent
		TreeTableRow parent = (TreeTableRow) row;
		if (DEBUG) {
			System.out.println("getting group count for " + row);
		}

		// Construct the fetch statement
		int level = parent.getLevel();
		String where = "";
		String groupBy = "";
		for (int j = 0; (j <= level) && (j < getTotalGroupCount()); ++j) {
			if (j != 0) {
				groupBy += ",";
			}
			groupBy += getGroupColumns(j);
		}

		int kk = level;
		TreeTableRow column = parent;
		String select = "select count(*)";
		while (kk-- > 0) {
			if (kk != level - 1) {
				where += " and ";
			}
			where += getGroupCriteria(column);
			select += "," + getGroupColumns(kk);
			column = (TreeTableRow) column.getParent();
		}

		String retrieve = select + " from " + table;

		// Put in the filter clause
		if (!whereSQL.equals("")) {
			retrieve += " where " + whereSQL;
		}

		// Put in the group by clause
		if (!groupBy.equals("")) {
			retrieve += " group by " + groupBy;

			// Put in the having clause
			if (!where.equals("")) {
				retrieve += " having " + where;
			}
		}

		if (DEBUG) {
			System.out.println("sql is:" + retrieve);
		}

		return retrieve;
	}

	/**
	 * Fetch a particular column for a range of groups, using a default of using the next level grouping column as list of columns
	 * 
	 * @param row
	 *            - the parent
	 * @param fromRow
	 *            - the from row
	 * @param toRow
	 *            - the to row
	 * @return the groups
	 */
	public List fetchGroups(Object row, int fromRow, int toRow) {
		int level = ((TreeTableRow) row).getLevel();
		return fetchGroups(row, fromRow, toRow, new String[] { getGroupColumns(level) });
	}

	/**
	 * Fetch a particular column for a range of groups
	 * 
	 * @param row
	 *            - the parent
	 * @param fromRow
	 *            - the from row
	 * @param toRow
	 *            - the to row
	 * @param columns
	 *            - the columns to fetch
	 * @return the groups
	 */
	public List fetchGroups(Object row, int fromRow, int toRow, String[] columns) {

		String sql = fetchGroupsStatement(row, fromRow, toRow, columns);

		List result = new ArrayList();
		int count = toRow - fromRow;

		Statement s = null;
		try {
			ResultSet rs;
			if (cursors) {
				s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

				// If the first line we want to ask for is the first row, we
				// simply don't move the cursor
				rs = s.executeQuery(sql);
				if (fromRow != 0) {
					rs.absolute(fromRow);
				}
			} else {
				s = c.createStatement();
				rs = s.executeQuery(sql);
			}

			// Iterate through the table
			for (int filler = 0; (rs.next()) && (filler < count); ++filler) {
				Object[] obj = new Object[columns.length];
				for (int jj = 0; jj < columns.length; ++jj) {
					obj[jj] = retrieveFromDB(rs, jj);
				}
				result.add(obj);
			}

			if (DEBUG) {
				System.out.println("fetched " + result.size());
			}

			s.close();
			s = null;

		} catch (SQLException e) {
			System.out.println("failed:" + sql);
			System.out.println(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
					// Don't care
				}

			}
		}

		return result;
	}

	/**
	 * Generate the statement for getting a range of columns within groups
	 * 
	 * @param row
	 *            - the parent
	 * @param fromRow
	 *            - the from row
	 * @param toRow
	 *            - the to row / end row
	 * @param grpColumns
	 *            - the columns to fetch
	 * @return the SQL statement that fetches the group values
	 */
	protected String fetchGroupsStatement(Object row, int fromRow, int toRow, String[] grpColumns) {

		// the parent
		TreeTableRow parent = (TreeTableRow) row;

		// Construct comma separated list of columns
		String columns = grpColumns[0];
		for (int jj = 1; jj < grpColumns.length; ++jj) {
			columns += "," + grpColumns[jj];
		}

		if (DEBUG) {
			System.out.println("getting mass group value for " + parent + " from " + fromRow + " to " + toRow + " for "
					+ columns);
		}

		// the level up
		int level = parent.getLevel() + 1;

		// Construct group by for each level, plus the final where clause
		String where = "";
		String groupBy = "";
		for (int kk = 0; kk < level; ++kk) {
			if (kk != 0) {
				groupBy += ",";
			}

			groupBy += getGroupColumns(kk);
		}

		--level;
		int kk = level;
		TreeTableRow column = parent;
		String select = "select " + columns;
		while (kk-- > 0) {
			if (kk != level - 1) {
				where += " and ";
			}
			where += getGroupCriteria(column);
			select += "," + getGroupColumns(kk);
			column = (TreeTableRow) column.getParent();
		}
		select += " from " + table;

		// Put in the filter clause.
		if (!whereSQL.equals("")) {
			select += " where " + whereSQL;
		}

		select += " group by " + groupBy;

		// Put in the having clause
		if (!where.equals("")) {
			select += " having " + where;
		}

		// Put in the order by clause if necessary
		if (!havingOrder.equals("")) {
			select += " order by " + havingOrder;
		}

		// Put in the limit clause
		int count = toRow - fromRow;
		if (!noLimit && !cursors) {
			select += " limit " + fromRow + "," + count;
		}

		if (DEBUG) {
			System.out.println("sql is:" + select);
		}

		return select;
	}

	public Class getColumnClass(int column) {
		return definition.getColumnClass(column);
	}

	public int getColumnCount() {
		return definition.getColumnCount();
	}

	public String getColumnName(int column) {
		return definition.getColumnName(column);
	}

	/**
	 * Return list of columns in comma-separated form
	 * 
	 * @return list of columns in comma-separated form
	 */
	private String databaseColumnList() {
		if (databaseColumnList == null) {
			databaseColumnList = definition.getDatabaseColumn(0);
			for (int is = 1; is < getColumnCount(); ++is) {
				databaseColumnList += "," + definition.getDatabaseColumn(is);
			}
		}
		return databaseColumnList;
	}

	/**
	 * Return list of columns with their aliases in comma-separated form
	 * 
	 * @return list of aliased columns in comma-separated form
	 */
	private String aliasedColumnList() {
		if (aliasedColumnList == null) {
			aliasedColumnList = definition.getDatabaseColumn(0);
			aliasedColumnList += " as " + columnAlias(0);
			for (int is = 1; is < getColumnCount(); ++is) {
				aliasedColumnList += "," + definition.getDatabaseColumn(is);
				aliasedColumnList += " as " + columnAlias(is);
			}
		}
		return aliasedColumnList;
	}

	public DatabaseTableDefinition getDatabaseDefinition() {
		return definition;
	}

	/**
	 * For a particular grouping level, the database column name to use
	 * 
	 * @param row
	 *            - the grouping level
	 * @return the column name
	 */
	public String getGroupColumns(int row) {
		return definition.getDatabaseColumn(groupings.get(row));
	}

	/**
	 * Generate the criteria list for a particular level, which is the level down from the current.
	 * 
	 * @param column
	 *            - the column we're generating the criteria for
	 * @return the where that defines the group
	 */
	public String getGroupCriteria(TreeTableRow column) {
		String result;
		// The cached value is the current value of the field grouped by
		Object value = groupCache.get(column);
		String lhs = getGroupColumns(column.getLevel() - 1);

		// Handle generating appropriate predicates for nulls
		if (value == null) {
			result = lhs + " is null ";
		} else {

			// ...and appropriate SQL escaping for strings
			if (value instanceof String || value instanceof java.sql.Date || value instanceof java.sql.Time
					|| value instanceof java.sql.Timestamp) {
				result = lhs + " = " + "'" + escapeSQL(value.toString()) + "'";
			} else {
				result = lhs + " = " + escapeSQL(value.toString());
			}
		}
		return result;
	}

	/**
	 * The columns that the model is grouped by, one per grouping level
	 * 
	 * @return the columns as an array
	 */
	public int[] getGroupingColumns() {
		return groupings.toArray();
	}

	/**
	 * Turn an integer into alphabetical form, e.g. 0 is A, 1 is B etc
	 * 
	 * @param alpha
	 *            - the alpha number
	 * @return the more standard view of an integer
	 */
	private String columnAlias(int alpha) {

		String result = "";

		while (alpha >= 0) {
			int rr = alpha % 26;
			alpha = alpha / 26;
			--alpha;
			result = ((char) (rr + 'A')) + result;
		}

		return result;
	}

	public SQLFilterConverter getSQLFilterConverter() {
		return converter;
	}

	/**
	 * Get the total number of groups
	 * 
	 * @return the number of groups defined
	 */
	public int getTotalGroupCount() {
		return groupings.size();
	}

	/**
	 * Check if a particular column is grouped by
	 * 
	 * @param row
	 *            - the row
	 * @param column
	 *            - the column index
	 * @return true if grouped by
	 */
	public boolean isGroupedBy(TreeTableRow row, int column) {
		int pos = row.getLevel();
		--pos;
		int[] grouped = getGroupingColumns();
		if ((pos < grouped.length) && grouped[pos] == column) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Escape a string for SQL strings
	 * 
	 * @param from
	 *            the un-escaped string
	 * @return the escaped string
	 */
	private String escapeSQL(String from) {
		StringBuffer result = new StringBuffer();
		for (int jj = 0; jj < from.length(); ++jj) {
			char emit = from.charAt(jj);
			if (emit == '"') {
				result.append("\\\"");
			} else if (emit == '\'') {
				result.append("''");
			} else if (emit == '\\') {
				result.append("\\\\");
			} else if (emit == '\n') {
				result.append("\\n");
			} else {
				result.append(emit);
			}
		}
		return result.toString();
	}

	/**
	 * Do an order clause
	 */
	public void orderByClause() {
		orderSQL = "";
		havingOrder = "";
		SortState[] order = dbSorter.getSortStates();
		if (order != null) {
			for (int jj = 0; jj < order.length; ++jj) {

				// Need comma first for second and additional
				if (jj != 0) {
					orderSQL += " , ";
					havingOrder += " , ";
				}
				orderSQL += definition.getDatabaseColumn(order[jj].getField());
				havingOrder += "min(" + definition.getDatabaseColumn(order[jj].getField()) + ")";
				orderSQL += " " + (order[jj].isAscending() ? "ASC" : "DESC");
				havingOrder += " " + (order[jj].isAscending() ? "ASC" : "DESC");
			}
		}
	}

	/**
	 * Whether or not we want to fetch blocks of rows from the result set
	 * 
	 * @param cursors
	 *            true if we want to fetch blocks of rows
	 */
	public void setCursors(boolean cursors) {
		this.cursors = cursors;
	}

	/**
	 * Set the group cache and initialize with this model
	 * 
	 * @param gcache
	 *            - the group cache
	 */
	public void setGroupCache(TreeTableCache gcache) {
		groupCache = gcache;
		groupCache.setCacheTreeTableModel(this);
	}

	/**
	 * Set the grouping columns
	 * 
	 * @param column
	 *            - columns
	 */
	public void setGroupingColumns(int[] column) {
		groupings.clear();
		groupings.addAll(column);
		TreeTableRow root = (TreeTableRow) getRoot();
		root.removeAllChildren();
		nodeStructureChanged(root);
	}

	/**
	 * Set whether the generated SQL must do without LIMIT clauses
	 * 
	 * @param nolimit
	 *            - true if no limits on SQL LIMITs
	 */
	private void setNoLimit(boolean nolimit) {
		this.noLimit = nolimit;
	}

	/**
	 * Set the SQL filter converter for this model
	 * 
	 * @param converter
	 *            - the converter to use for SQL
	 */
	public void setSQLFilterConverter(SQLFilterConverter converter) {
		this.converter = converter;
	}

	/**
	 * Do a where clause
	 */
	public void whereClause() {
		whereSQL = "";
		TableFilter filter = dbFilter.getTableFilter();
		if (filter != null) {
			whereSQL += converter.convert(filter, definition);
		}
	}

	private class DefinitionAdapter implements DatabaseTableDefinition {

		public Class getColumnClass(int columnIndex) {
			return definition.getColumnClass(columnIndex);
		}

		public int getColumnCount() {
			return definition.getColumnCount();
		}

		public String getColumnName(int columnIndex) {
			return definition.getColumnName(columnIndex);
		}

		public String getDatabaseColumn(int columnIndex) {
			return columnAlias(columnIndex);
		}
	}

}
