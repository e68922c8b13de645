/*
 * Presents a database query as a pivot table: the distinct values of one pivot column become
 * column groups, each holding one copy of every measure, and rows are grouped by the non-pivot
 * columns. On construction the distinct pivot values are queried, and initColumns lays out the
 * non-pivot columns, then the measures repeated per pivot value; optional extra columns follow.
 * Each measure's '?' placeholder is expanded into its aggregate function applied to a case when on
 * the pivot value. whereClause splits the table filter into a where part for non-pivot columns and
 * a having part for aggregates. Optional total rows, one per measure set of the pivot measure
 * source, follow the data rows in a separate cache that is emptied on each fireTableChanged.
 */
package com.obsator.table.db;

import com.obsator.filter.BlockFilter;
import com.obsator.filter.CompositeFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.PassFilter;
import com.obsator.filter.TableFilter;
import com.obsator.core.startup.AppInitializer;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.GroupTableHeader;
import com.obsator.table.SortState;
import com.obsator.table.cache.CacheableTableModel;
import com.obsator.table.cache.DefaultTableCache;
import com.obsator.table.cache.TableCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class DefaultPivotTableModel extends AbstractDatabaseTableModel implements
		PivotTableModel {
	// pivot column values
	protected Object[] pivotValues;
	/**
	 * Display strings of the pivot values, index-aligned with pivotValues; both are filled
	 * together by retrievePivotColumns and stay null until the first getPivotColumns call.
	 */
	protected String[] pivotColumns;

	// filter to sql converter
	protected SQLFilterConverter converter;

	// a database table definition without pivot column
	protected DatabaseTableDefinition nonPivotDefinition;

	// pivot column definition
	protected PivotDefinition pivotDefinition;

	// a database table definition with aggregate columns definitions
	protected DatabaseTableDefinition aggregateDefinition;

	// aggregate definitions
	protected MeasureDefinition functionDefinition;

	// definition for pivot row measures
	private PivotMeasureSource pivotMeasureSource;
	// filter definition used for mapping filter to columns
	private transient DatabaseTableDefinition filterDefinition;

	// contains extra columns besides the measures
	DatabaseTableDefinition extraDefinition;
	/**
	 * When true, the columns of extraDefinition follow the pivoted measure columns in the column
	 * count, names, classes and the generated select list.
	 */
	boolean hasExtraColumns;

	// flag to indicate whether it is within a where clause of the sql
	private transient boolean inWhereClause;

	/**
	 * When true, getRowCount adds one total row per measure set of pivotMeasureSource, served from
	 * pivotCache.
	 */
	private boolean hasPivotRows;

	/**
	 * Chooses how a ranged model pages: true scrolls a scrollable result set to the start row,
	 * false appends a limit clause to the query.
	 */
	protected boolean cursors = false;

	/**
	 * Connection used by every query this model runs; it must be assigned before initColumns,
	 * which already queries the pivot values.
	 */
	protected transient Connection c;

	// describes the pivot select from clause
	protected String pivotStatement;

	/**
	 * Source of the row, row-count and total-row queries; pivotStatement is used only for listing
	 * the distinct pivot values.
	 */
	protected String joinStatement;

	// custom select where clause
	protected String whereSQL = "";

	/**
	 * When true, each generated statement and fetch count is printed to standard output.
	 */
	transient boolean DEBUG = false;

	// custom order by clause
	protected String orderSQL = "";

	// custom having clause
	protected String havingSQL = "";

	/**
	 * Cached group by list, built on first use from the non-pivot database columns.
	 */
	private transient String groupByColumns;

	/**
	 * Cached select list of the non-pivot columns with their letter aliases.
	 */
	private transient String selectColumns;

	/**
	 * Holds the total rows; its row indices count from the first row after the data rows.
	 */
	private TableCache pivotCache;

	/**
	 * Uses the same statement for the join clause and for the distinct pivot value query, and
	 * turns every column of the aggregate definition into a measure.
	 */
	public DefaultPivotTableModel(Connection conn,
			DatabaseTableDefinition nonPivotDefs,
			DatabaseTableDefinition uniformAggregateDefs,
			String dbPivotColumn, String statement) {
		this(conn, nonPivotDefs,
				new MeasureColumnCopy(uniformAggregateDefs),
				new DefaultPivotDefinition(dbPivotColumn),
				statement, statement);
	}

	/**
	 * Wraps the single measure definition as the only entry of a composite pivot measure source.
	 */
	private DefaultPivotTableModel(Connection conn,
			DatabaseTableDefinition nonPivotDefs,
			MeasureDefinition aggregateDefs, PivotDefinition pivotDefs,
			DatabaseTableDefinition extraColumnDefs,
			MeasureDefinition pivotRowMeasureDefs, String joinClause,
			String pivotStatement) {
		this(
				conn,
				nonPivotDefs,
				aggregateDefs,
				pivotDefs,
				extraColumnDefs,
				new CompositeMeasureDefinition(
						new MeasureDefinition[] { pivotRowMeasureDefs }),
				joinClause, pivotStatement);
	}

	/**
	 * Order matters here: the connection and definitions must be assigned before initColumns,
	 * which runs the distinct pivot value query and sizes the columns from the measure count;
	 * filterDefinition reads aggregateDefinition on each call, and initColumns is what creates
	 * that definition.
	 */
	private DefaultPivotTableModel(Connection conn,
			DatabaseTableDefinition nonPivotDefs,
			MeasureDefinition aggregateDefs,
			PivotDefinition pivotDefs,
			DatabaseTableDefinition extraColumnDefs,
			PivotMeasureSource pivotRowMeasureSource,
			String joinClause, String pivotStatement) {
		super(new DefaultTableCache(null));
		AppInitializer.initialize();
		this.c = conn;
		this.nonPivotDefinition = nonPivotDefs;
		this.functionDefinition = aggregateDefs;
		this.pivotDefinition = pivotDefs;
		this.extraDefinition = extraColumnDefs;
		this.pivotMeasureSource = pivotRowMeasureSource;
		this.joinStatement = joinClause;
		this.pivotStatement = pivotStatement;
		this.converter = new SQLFilterPivotConverter();
		this.pivotColumns = null;
		this.pivotValues = null;
		this.cursors = false;
		this.pivotCache = new DefaultTableCache(new PivotRowCacheModel());
		initColumns();
		this.filterDefinition = new AggregateColumnsDefinition();
	}

	/**
	 * Passes the aggregate measures again as the measure set for the total rows.
	 */
	DefaultPivotTableModel(Connection conn,
			DatabaseTableDefinition nonPivotDefs,
			MeasureDefinition aggregateDefs,
			PivotDefinition pivotDefs,
			DatabaseTableDefinition extraColumnDefs,
			String joinClause,
			String pivotStatement) {
		this(conn, nonPivotDefs, aggregateDefs, pivotDefs, extraColumnDefs,
				aggregateDefs, joinClause, pivotStatement);
	}

	/**
	 * The default extra columns are the measures without case when wrapping, so they aggregate
	 * over all pivot values of a group.
	 */
	public DefaultPivotTableModel(Connection conn,
			DatabaseTableDefinition nonPivotDefs,
			MeasureDefinition aggregateDefs, PivotDefinition pivotDefs,
			String joinClause, String pivotStatement) {
		this(conn, nonPivotDefs, aggregateDefs, pivotDefs,
				new PivotAggregateDefinition(aggregateDefs), joinClause,
				pivotStatement);
	}

	/**
	 * Cached total rows depend on the current where clause and pivot values, so they are discarded
	 * before listeners react to the change.
	 */
	@Override
	public void fireTableChanged(TableModelEvent e) {
		pivotCache.removeAll();
		super.fireTableChanged(e);
	}

	// counts the '(' found between startPos and pos
	private static int countOpenParens(final String sql, final int startPos,
			final int pos) {
		// Counts each '(' from startPos up to pos and stops at the first one past pos or when none
		// is left; findClosingParen uses it to catch nested opens before a ')'.
		int ropen = 0;
		for (int i = startPos; i < pos;) {
			int idx = sql.indexOf('(', i);
			if (idx == -1 || idx > pos) {
				break;
			}
			i = idx + 1;
			ropen++;
		}
		return ropen;
	}

	/**
	 * Indices below the aggregate count map to aggregateDefinition, which holds the non-pivot and
	 * pivoted measure columns; higher ones go to extraDefinition only when extra columns are on.
	 */
	public Class getColumnClass(int column) {
		int aggregateCount = aggregateDefinition.getColumnCount();
		if (hasExtraColumns && column >= aggregateCount) {
			return extraDefinition.getColumnClass(column - aggregateCount);
		} else {
			return aggregateDefinition.getColumnClass(column);
		}
	}

	/**
	 * Equals non-pivot columns plus pivot values times measures, plus extras when enabled; for
	 * example 2 + 3 * 2 + 2 = 10.
	 */
	public int getColumnCount() {
		int count = aggregateDefinition.getColumnCount();
		if (hasExtraColumns) {
			count += extraDefinition.getColumnCount();
		}
		return count;
	}

	public String getColumnName(int column) {
		int aggregateCount = aggregateDefinition.getColumnCount();
		if (hasExtraColumns && column >= aggregateCount) {
			return extraDefinition.getColumnName(column - aggregateCount);
		} else {
			return aggregateDefinition.getColumnName(column);
		}
	}

	/**
	 * 
	 * @return a list of columns in non-pivot table that is used for group by
	 *         clause
	 */
	String groupByList() {
		// Reads column 0 unconditionally, so the non-pivot definition needs at least one column;
		// once built, the cached string is not rebuilt.
		if (groupByColumns == null) {
			groupByColumns = nonPivotDefinition.getDatabaseColumn(0);
			for (int i = 1; i < nonPivotDefinition.getColumnCount(); i++) {
				groupByColumns += ","
						+ nonPivotDefinition.getDatabaseColumn(i);
			}
		}
		return groupByColumns;
	}

	String selectList() {
		// The first non-pivot column is selected as A, the second as B, and so on; aggregates and
		// extras follow, so select positions equal model column indices plus one.
		if (selectColumns == null) {
			selectColumns = nonPivotDefinition.getDatabaseColumn(0) + " as "
					+ columnAlias(0);
			for (int i = 1; i < nonPivotDefinition.getColumnCount(); i++) {
				selectColumns += ","
						+ nonPivotDefinition.getDatabaseColumn(i) + " as "
						+ columnAlias(i);
			}
		}
		return selectColumns;
	}

	/**
	 * 
	 * @param sql
	 * @param start
	 * @return the position of closing parenthesis for sql substring starting
	 *         with parameter start, the start position if there is no closing
	 *         parenthesis and the parentheses are balanced, -1 otherwise
	 */
	static int findClosingParen(String sql, int start) {
		// Walks from ')' to ')': each step counts the next '(' if it comes before the next ')',
		// adds any further '(' up to that ')', and stops once opens equal closes. Example
		// "?(coalesce(x,0))" from 0: the ')' at 14 sees '(' at 1 and 10, so 2 opens against 1
		// close; the ')' at 15 balances them and 15 is returned.
		int pos = start;
		int end = 0;
		int ropen = 0, rclose = 0;
		int nextrclose, nextropen;
		while (true) {
			nextrclose = sql.indexOf(')', pos);
			nextropen = sql.indexOf('(', pos);
			// Only count the '(' if it occurs before the next ')'
			if (nextropen >= 0 && (nextrclose < 0 || nextropen < nextrclose)) {
				ropen++;
				// check for additional open parens
			} else {
				nextropen = -1;
			}

			// done when no more parens
			if (nextrclose < 0) {
				// At the end of the string, unmatched opens mean no closing paren exists.
				if (ropen - rclose != 0) {
					return -1;// at the end but does not meet quantity
				}
				return pos;
			}

			rclose++;

			if (nextropen >= 0) {
				ropen += countOpenParens(sql, nextropen + 1, nextrclose);
			}

			int diff = ropen - rclose;
			if (diff == 0) {
				end = nextrclose;
				break;
			} else {
				pos = nextrclose + 1;
			}
			// A negative difference means a ')' came before any matching '('.
			if (diff < 0) {
				return -1;
			}
		}
		return end;
	}

	String pivotAggregateSql(int i, MeasureDefinition aggregate, Object value) {
		// Each '?' is replaced by the measure's idx-th aggregate function, and the text inside the
		// parentheses after it becomes the then branch of a case when on the pivot value. Example
		// "?(price*qty)" with function sum and value East gives sum(case when <pivot
		// column>='East' then price*qty else NULL end); all other characters are copied unchanged.
		String sql = aggregate.getDatabaseColumn(i);
		StringBuffer result = new StringBuffer();
		int idx = 0;
		for (int j = 0, m = sql.length(); j < m; j++) {
			char ch = sql.charAt(j);
			// aggregate count should be the same as ? count
			if (ch == '?') {
				result.append(aggregate.getFunction(i, idx));
				int start = j;
				int end = findClosingParen(sql, start);
				String util = sql.substring(sql.indexOf('(', start) + 1, end);
				// use case when syntax to generate aggregate functions by
				// pivot value
				result.append('(').append(caseWhenSql(value, util)).append(')');
				// Jumping to the closing paren makes the loop resume after it, so the wrapped
				// argument is not copied a second time.
				j = end;
				++idx;
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	public String[] getPivotColumns() {
		// Queries the database only on the first call; that call also fills pivotValues as a side
		// effect.
		if (pivotColumns == null) {
			pivotColumns = retrievePivotColumns(pivotDefinition
					.getPivotColumn());
		}
		return pivotColumns;
	}

	// alias used for the columns in the sql select phrase
	// indices start with 0 and map to A..Z, AA, AB, ...
	private String columnAlias(int number) {
		// Works as bijective base 26: each step takes the lowest letter, then divides and
		// subtracts one, so 0 gives A, 25 gives Z, 26 gives AA and 27 gives AB.
		String result = "";
		int quo = number;
		while (quo >= 0) {
			result = (char) ((quo % 26) + 65) + result;
			quo = quo / 26;
			quo = quo - 1;
		}
		return result;
	}

	public int getRowCount() {
		// Total rows are added only when enabled and at least one data row exists, so an empty
		// result shows no totals.
		int rows = super.getRowCount();
		// only add total rows if enabled and parent row count is not zero
		if (isPivotRowsEnabled() && !(rows == 0)) {
			rows = rows + pivotMeasureSource.getMeasureCount();
		}
		return rows;
	}

	private boolean isExtraColumns() {
		return hasExtraColumns;
	}

	private boolean isPivotRowsEnabled() {
		return hasPivotRows;
	}

	public Object getValueAt(int row, int column) {
		// Rows past the data rows are total rows; with 10 data rows, row 11 reads total row 1 from
		// pivotCache.
		int pivotIndex = row - super.getRowCount();
		if (pivotIndex >= 0) {
			return pivotCache.getValueAt(pivotIndex, column);
		} else {
			return super.getValueAt(row, column);
		}
	}

	// for internal use to set columns
	protected void initColumns() {
		// Lays out the non-pivot columns first, then one copy of every measure for each pivot
		// value in pivot value order; an empty pivot result leaves only the non-pivot columns.
		String[] pivotColumns = getPivotColumns();
		String[] fields = new String[nonPivotDefinition.getColumnCount()
				+ pivotColumns.length * functionDefinition.getColumnCount()];
		Class[] classes = new Class[fields.length];
		String[] sqls = new String[fields.length];

		int i = 0;
		int jumper = 0;
		for (; i < nonPivotDefinition.getColumnCount(); i++) {
			fields[i] = nonPivotDefinition.getColumnName(i);
			classes[i] = nonPivotDefinition.getColumnClass(i);
			sqls[i] = nonPivotDefinition.getDatabaseColumn(i);
		}

		for (; i < fields.length; i++) {
			// jumper cycles through the measures: 2 non-pivot columns, 3 pivot values and 2
			// measures give 8 columns, with columns 2 to 7 taking measures 0, 1, 0, 1, 0, 1.
			int idx = jumper % functionDefinition.getColumnCount();
			fields[i] = functionDefinition.getColumnName(idx);
			classes[i] = functionDefinition.getColumnClass(idx);
			sqls[i] = functionDefinition.getDatabaseColumn(idx);
			jumper++;
		}

		aggregateDefinition = new DefaultDatabaseTableDefinition(fields,
				classes, sqls);
	}

	public boolean isValueCached(int row, int column) {
		// Same split as getValueAt: rows past the data rows are answered by the total row cache.
		int pivotIndex = row - super.getRowCount();
		if (pivotIndex >= 0) {
			return pivotCache.isValueCached(pivotIndex, column);
		} else {
			return super.isValueCached(row, column);
		}
	}

	public void orderByClause() {
		// Builds positional order by terms, adding one because SQL positions start at 1 while sort
		// fields start at 0; field 0 ascending and field 3 descending give "1 ASC , 4 DESC".
		orderSQL = "";
		SortState[] sorts = dbSorter.getSortStates();
		if (sorts != null) {
			for (int i = 0; i < sorts.length; i++) {
				if (i != 0) {
					orderSQL = orderSQL + " , ";
				}
				orderSQL = orderSQL + (sorts[i].getField() + 1);
				orderSQL = orderSQL + " "
						+ (sorts[i].isAscending() ? "ASC" : "DESC");
			}
		}
	}

	public void prepareGroupTableHeader(GroupTableHeader theHeader) {
		// Needs pivotValues and pivotColumns already loaded and the column model in model order;
		// each pivot value's group takes the next measurecount columns after the non-pivot ones,
		// so with 2 non-pivot columns and 3 measures the first group covers columns 2, 3 and 4.
		TableColumnModel cm = theHeader.getColumnModel();
		int measurecount = functionDefinition.getColumnCount();
		int nonPivotColumns = nonPivotDefinition.getColumnCount();
		for (int i = 0; i < pivotValues.length; i++) {
			GroupTableColumn col = new GroupTableColumn(pivotColumns[i]);
			for (int j = 0; j < measurecount; j++) {
				col.addColumn(cm.getColumn(nonPivotColumns++));
			}
			theHeader.addGroupColumn(col);
		}
	}

	public int readRowCount() {
		// The count is the number of result rows, one per group, not the count(*) value; a failed
		// query is logged and yields 0.
		String sql = readRowCountStatement();
		Statement statement = null;
		int rows = 0;
		try {
			statement = c.createStatement();
			ResultSet result = statement.executeQuery(sql);
			while (result.next()) {
				rows++;
			}
			statement.close();
			if (DEBUG)
				System.out.println("fetched:" + rows);
		} catch (SQLException ex) {
			System.out.println("failed.sql:" + sql);
			System.out.println(ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					// ignored
				}
			}
		}
		return rows;
	}

	protected String readRowCountStatement() {
		if (DEBUG)
			System.out.println("retrieving pivot row count");

		// Uses the same from, where, group by and having parts as the row query, so the count
		// matches the rows that query can return.
		String sql = "select count(*)," + selectList() + " from "
				+ joinStatement;
		if (!whereSQL.equals("")) {
			sql = sql + " where " + whereSQL;
		}
		// add group by clause
		sql += " group by " + groupByList();
		// add having clause
		if (!havingSQL.equals("")) {
			sql += " having " + havingSQL;
		}

		if (DEBUG)
			System.out.println("sql is:" + sql);
		return sql;
	}

	/**
	 * The pivot column is compared with the value as a string literal; for a value a'b the
	 * condition reads ='a''b'.
	 */
	private String caseWhenSql(Object value, String clause) {
		// quotes inside the value are doubled to keep the sql literal intact
		return "case when " + pivotDefinition.getPivotColumn() + "='"
				+ String.valueOf(value).replace("'", "''")
				+ "' then " + clause + " else NULL end";
	}

	public String[] retrievePivotColumns(String name) {
		// Values are read with the pivot column's class, turned into header strings by the pivot
		// definition, and kept as objects for the case when clauses; a failed query is logged and
		// keeps whatever values were read before it failed.
		String sql = retrievePivotColumnsStatement(name);
		Statement statement = null;
		List result = new ArrayList();
		try {
			statement = c.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				result.add(retrieveFromDB(rs, 0, pivotDefinition
						.getPivotColumnClass()));
			}
			if (DEBUG)
				System.out.println("finished.size=" + result.size());
			statement.close();
		} catch (SQLException ex) {
			System.out.println("failed.sql:" + sql);
			System.out.println(ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					// ignored
				}
			}
		}
		String[] stringValues = new String[result.size()];
		// assign a String array for pivot column values
		for (int i = 0; i < result.size(); i++) {
			stringValues[i] = pivotDefinition.getColumnValue(result.get(i));
		}
		// assign pivot values
		Object[] values = new Object[result.size()];
		result.toArray(values);
		pivotValues = values;
		return stringValues;
	}

	protected String retrievePivotColumnsStatement(String name) {
		if (DEBUG)
			System.out.println("retrieving pivot columns");

		List args = new ArrayList();

		// Sorting by the pivot column fixes the order of the column groups.
		String sql = "select distinct " + name + " from " + pivotStatement;
		sql = sql + " order by " + name;
		if (DEBUG)
			System.out.println("sql is:" + sql);
		return sql;
	}

	public List retrieveRows(int start, int endplusone) {
		// endplusone is exclusive, so a ranged request covers endplusone - start rows; when the
		// model is not ranged every result row is read.
		String sql = retrieveRowsStatement(start, endplusone);
		Statement statement = null;
		int fetch = endplusone - start;
		int fetched = 0;
		List rows = new ArrayList();
		try {
			ResultSet result;

			if (rangedModel && cursors) {
				// A scrollable result lets absolute(start) place the cursor on 1-based row start,
				// so the first next() lands on 0-based row start; at start 0 the cursor already
				// sits before the first row.
				statement = c.createStatement(
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				result = statement.executeQuery(sql);
				if (start != 0)
					result.absolute(start);
			} else {
				statement = c.createStatement();
				result = statement.executeQuery(sql);
			}

			while (result.next() && (!rangedModel || (fetched < fetch))) {
				// Each row has exactly getColumnCount() values, read by column index in select
				// order.
				Object[] row = new Object[getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = retrieveFromDB(result, i);
				}
				rows.add(row);
				fetched++;
			}
			if (DEBUG)
				System.out.println("fetched " + rows.size());
			statement.close();
		} catch (SQLException ex) {
			System.out.println("failed.sql is:" + sql);
			System.out.println(ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					// ignored
				}
			}
		}
		return rows;
	}

	protected String retrieveRowsStatement(int start, int endplusone) {
		// The select order is non-pivot columns, then pivoted measures with pivot values in the
		// outer loop and measures in the inner one, then extras, matching initColumns and so the
		// model column indices.
		if (DEBUG)
			System.out.println("retrieving pivot values from " + start + " to "
					+ endplusone);
		String sql = "";
		boolean shouldAdd = true;

		for (int i = 0; i < pivotValues.length; i++) {
			Object value = pivotValues[i];
			for (int j = 0; j < functionDefinition.getColumnCount(); j++) {
				if (shouldAdd) {
					shouldAdd = false;
				} else {
					sql = sql + ",";
				}
				sql = sql + pivotAggregateSql(j, functionDefinition, value);
			}
		}

		sql = "select " + selectList() + "," + sql;

		if (hasExtraColumns) {
			for (int i = 0; i < extraDefinition.getColumnCount(); i++) {
				sql = sql + "," + extraDefinition.getDatabaseColumn(i);
			}
		}

		sql = sql + " from " + joinStatement;

		if (!whereSQL.equals(""))
			sql += " where " + whereSQL;

		// add group by clause
		sql += " group by " + groupByList();

		// add having clause
		if (!havingSQL.equals("")) {
			sql += " having " + havingSQL;
		}

		// add order by clause
		if (!orderSQL.equals("")) {
			sql += " order by " + orderSQL;
		}

		int fetch = endplusone - start;
		if (rangedModel && !cursors) {
			// Without cursors the range goes into the query as an offset then a row count; start
			// 100 and endplusone 150 give limit 100,50.
			sql += " limit " + start + "," + fetch;
		}

		if (DEBUG)
			System.out.println("sql is:" + sql);
		return sql;
	}

	private Object retrieveTotalRow(int i) {
		// total rows will follow aggregate rows
		String sql = totalRowStatement(i);
		// The row holds the measures for each pivot value followed by one grand total per measure,
		// sized from measure set 0; 3 pivot values and 2 measures give 2 * 3 + 2 = 8 values. The
		// total query applies no having clause, so when one is set an all-null row of the same
		// width is returned instead.
		int totalValuesColumns = pivotMeasureSource.getMeasure(0).getColumnCount()
				* pivotValues.length
				+ pivotMeasureSource.getMeasure(0).getColumnCount();
		// if having clause is specified, then do not display total rows
		if (!havingSQL.equals("")) {
			return new Object[totalValuesColumns];
		}
		Statement statement = null;
		Object[] row = null;
		try {
			statement = c.createStatement();
			ResultSet result = statement.executeQuery(sql);

			int fetched = 0;
			if (result.next()) {
				row = new Object[totalValuesColumns];
				for (int j = 0; j < row.length; j++) {
					row[j] = retrieveFromDB(result, j);
				}
				fetched++;
			}
			if (DEBUG)
				System.out.println("fetched " + (row == null ? 0 : 1));
			statement.close();
		} catch (SQLException ex) {
			System.out.println("failed.sql is:" + sql);
			System.out.println(ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					// ignored
				}
			}
		}
		return row;
	}

	private String totalRowStatement(int i) {
		if (DEBUG)
			System.out.println("retrieving total row values for " + i);
		String sql = "";
		boolean shouldAdd = true;

		// Measure set i supplies both the per-pivot-value totals and the grand totals.
		MeasureDefinition measures = pivotMeasureSource.getMeasure(i);
		// first add pivot row aggregates
		// values from pivot measure values function definition
		for (int j = 0; j < pivotValues.length; j++) {
			Object value = pivotValues[j];
			for (int k = 0; k < measures.getColumnCount(); k++) {
				if (shouldAdd) {
					shouldAdd = false;
				} else {
					sql += ",";
				}
				sql += pivotAggregateSql(k, measures, value);
			}
		}
		// then add total row aggregates
		// values are not wrapped in case when clauses
		// as the grand total is not by pivot column dimension
		for (int j = 0; j < measures.getColumnCount(); j++) {
			// Grand totals expand '?' like pivotAggregateSql but without the case when, so they
			// aggregate across all pivot values.
			sql += ",";

			String sql0 = measures.getDatabaseColumn(j);
			// mapping between index and function
			int idx = 0;

			for (int m = 0, n = sql0.length(); m < n; m++) {
				char ch = sql0.charAt(m);
				// total count should be the same as ? count
				if (ch == '?') {
					sql += measures.getFunction(j, idx);

					int start = m;
					int end = findClosingParen(sql0, start);
					String clause = sql0.substring(sql0.indexOf('(', start) + 1,
							end);
					sql += "(" + clause + ")";
					m = end;
					++idx;
				} else {
					sql += ch;
				}
			}

		}

		sql = "select " + sql;
		// With only aggregates and no group by, the query collapses every matching row into one.
		sql = sql + " from " + joinStatement;

		if (!whereSQL.equals(""))
			sql += " where " + whereSQL;

		if (DEBUG)
			System.out.println("sql is:" + sql);
		return sql;
	}

	public void setCursors(boolean b) {
		cursors = b;
	}

	private void setExtraColumns(boolean b) {
		hasExtraColumns = b;
	}

	private void setPivotRows(boolean b) {
		hasPivotRows = b;
	}

	/**
	 * builds the where clause from the non-pivot column filters and the
	 * having clause from the pivoted aggregate column filters
	 */
	public void whereClause() {
		// The converter runs twice over the same filter: with inWhereClause true it emits only
		// non-pivot conditions, with it false only aggregate conditions. Resetting the flag
		// between the calls keeps the where conditions out of the having clause; both parts take
		// effect on the next query built.
		whereSQL = "";
		havingSQL = "";
		TableFilter filter = dbFilter.getTableFilter();
		if (filter != null) {
			inWhereClause = true;
			whereSQL += converter.convert(filter, filterDefinition);
			inWhereClause = false;
			havingSQL += converter.convert(filter, filterDefinition);
		}

	}

	/**
	 * this is for redefining sql filter converter with aggregated columns
	 * definition
	 */
	private class AggregateColumnsDefinition implements
			DatabaseTableDefinition {

		/**
		 * Forwards to aggregateDefinition at call time, so filters see the current pivoted column
		 * layout.
		 */
		public Class getColumnClass(int column) {
			return aggregateDefinition.getColumnClass(column);
		}

		public int getColumnCount() {
			return aggregateDefinition.getColumnCount();
		}

		public String getColumnName(int column) {
			return aggregateDefinition.getColumnName(column);
		}

		public String getDatabaseColumn(int column) {
			return column < (nonPivotDefinition.getColumnCount()) ? aggregateDefinition
					.getDatabaseColumn(column)
					: aggregateDefinition.getDatabaseColumn(column);
		}

	}

	/*
	 * this filter converter is used for sql generation; filters on pivoted
	 * aggregate columns are converted to case when aggregates for the
	 * matching pivot value
	 */
	public class SQLFilterPivotConverter extends SQLFilterConverter {
		/**
		 * Composite filters go to the base converter; leaf filters holding pass or block
		 * conditions add nothing, and other leaves are routed by column: non-pivot columns only in
		 * the where pass, all others only in the having pass, as read from inWhereClause.
		 */
		public String convert(TableFilter ft, DatabaseTableDefinition def,
				boolean not) {
			String sql = "";
			if (ft instanceof CompositeFilter) {
				sql += super.convert(ft, def, not);
			} else {
				// intent to ignore pass and block filters
				Filter f = ft.getFilter();
				if (f instanceof PassFilter || f instanceof BlockFilter) {
					sql += "";
				} else {
					int column = ft.getColumn();

					int nonPivots = nonPivotDefinition.getColumnCount();
					// non-pivot columns
					if (column < nonPivots) {
						// do not generate where sql if it is not in where
						// clause
						// (in order to use standard function
						// convert(...))
						if (isInWhereClause(DefaultPivotTableModel.this)) {
							sql += super.convert(ft, def, not);
						} else {
							sql += "";
						}
					} else {
						// do not generate having sql if it is in where clause
						// (in order to use
						// standard function convert())

						if (isInWhereClause(DefaultPivotTableModel.this)) {
							sql += "";
						} else {
							// column multiplier generates the pivoted aggregate
							// column index
							int aux = column - nonPivots;

							// Splits the aggregate index into a pivot value index and a measure
							// index: with 2 non-pivot columns and 3 measures, column 9 gives aux
							// 7, pivot value 2 and measure 1, so the filter tests that case when
							// aggregate.
							int colmultiplier = aux
									/ functionDefinition.getColumnCount();

							int rem = aux
									- colmultiplier
									* functionDefinition.getColumnCount();
							// An index past the last pivot value addresses an extra column, and
							// the remainder rem is then used as the extra column index.
							if (colmultiplier < pivotValues.length) {
								Object value = pivotValues[colmultiplier];
								sql += pivotAggregateSql(rem, functionDefinition,
										value);
								sql += convert(ft.getFilter(), not);
							} else {
								// extra column
								sql += extraDefinition.getDatabaseColumn(rem);
								sql += convert(ft.getFilter(), not);
							}
						}
					}
				}
			}
			return sql;
		}
	}

	private static class PivotAggregateDefinition extends
			DefaultDatabaseTableDefinition {
		/**
		 * Builds the plain aggregate sql for each measure: each '?' becomes the measure's function
		 * applied to the text in the following parens, so "?(price*qty)" with sum becomes
		 * sum(price*qty).
		 */
		PivotAggregateDefinition(MeasureDefinition aggDefs) {
			for (int i = 0; i < aggDefs.getColumnCount(); i++) {
				String sql = aggDefs.getDatabaseColumn(i);
				String returnedSQL = "";
				int idx = 0;
				int j = 0;
				char ch;
				for (int m = sql.length(); j < m; j++) {
					ch = sql.charAt(j);

					if (ch == '?') {
						returnedSQL += aggDefs.getFunction(i, idx);

						int start = j;
						int end = findClosingParen(sql, start);
						String clause = sql.substring(sql.indexOf('(', start) + 1,
								end);
						returnedSQL += "(" + clause + ")";
						j = end;
						++idx;
					} else {
						returnedSQL += ch;
					}
				}
				addColumn(aggDefs.getColumnName(i), aggDefs.getColumnClass(i),
						returnedSQL);
			}
		}
	}

	private static class MeasureColumnCopy extends DefaultMeasureDefinition {
		/**
		 * Copies the name, class and database sql of every column into a measure definition,
		 * keeping column order.
		 */
		MeasureColumnCopy(DatabaseTableDefinition theDefinitions) {
			for (int i = 0; i < theDefinitions.getColumnCount(); i++) {
				addColumn(theDefinitions.getColumnName(i),
						theDefinitions.getColumnClass(i),
						theDefinitions.getDatabaseColumn(i));
			}
		}
	}

	/**
	 * These static accessors let the inner classes reach private state of a given model.
	 */
	static boolean isInWhereClause(DefaultPivotTableModel obj) {
		return obj.inWhereClause;
	}

	static PivotMeasureSource getPivotMeasureSource(
			DefaultPivotTableModel theTable) {
		return theTable.pivotMeasureSource;
	}

	static Object retrieveTotalRowOf(DefaultPivotTableModel theTable,
			int totalRow) {
		return theTable.retrieveTotalRow(totalRow);
	}

	private class PivotRowCacheModel extends DefaultTableModel implements
			CacheableTableModel {
		/**
		 * Set in the constructor, so getRowCount reports the measure count from the start.
		 */
		boolean loaded = false;

		PivotRowCacheModel() {
			loaded = true;
		}

		/**
		 * Builds one row for total row start: blank strings in the non-pivot columns, then the
		 * values from retrieveTotalRow; endPlusOne is not read, so each call returns a single row.
		 */
		public List getUncachedRows(int start, int endPlusOne) {
			List curRows = new ArrayList();
			Object[] row = new Object[nonPivotDefinition.getColumnCount()
					+ getPivotMeasureSource(DefaultPivotTableModel.this).getMeasure(0).getColumnCount() * pivotValues.length
					+ getPivotMeasureSource(DefaultPivotTableModel.this)
							.getMeasure(0).getColumnCount()];
			int i = 0;
			for (; i < nonPivotDefinition.getColumnCount(); i++) {
				row[i] = "";
			}
			Object[] values = (Object[]) retrieveTotalRowOf(
					DefaultPivotTableModel.this, start);
			for (int m = 0; i < row.length; i++, m++) {
				row[i] = values[m];
			}
			curRows.add(row);
			return curRows;
		}

		public int getRowCount() {
			// One total row per measure set of the pivot measure source.
			return !loaded ? 0 : getPivotMeasureSource(
					DefaultPivotTableModel.this)
					.getMeasureCount();
		}

		public boolean isRangedModel() {
			return true;
		}

		public boolean isCountCached() {
			return true;
		}

		public boolean isValueCached(int row, int column) {
			return true;
		}

	}

}
