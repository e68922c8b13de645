/*
 * Opens the test database connection and rebuilds the sales table from ROWS, which
 * SQLFilterConverterTest also loads into a ListTableModel so that both sides see the same data.
 * COLUMNS, the create statement and each ROWS entry share one column order.
 */
package com.obsator.table.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The test database (started by .ci/start-db) and its table of sales.
 */
public class SalesDatabase
{
	public static final String[] COLUMNS = { "id", "region", "product", "quarter", "amount", "sold" };

	/**
	 * Ids run from 1 to 8 in order, one digit each. Row 5 has an empty product and row 6 a null
	 * one. Rows 7 and 8 carry a single quote, double quotes and a backslash.
	 */
	public static final Object[][] ROWS = {
		{ 1, "North", "Apple", "Q1", 10, time("2012-01-15 10:30:00") },
		{ 2, "North", "Pear", "Q2", 20, time("2012-04-02 00:00:00") },
		{ 3, "North", "Apple", "Q2", 15, time("2012-04-20 16:00:00") },
		{ 4, "South", "Apple", "Q1", 5, time("2012-01-15 23:00:00") },
		{ 5, "South", "", "Q3", 12, time("2012-07-01 00:00:00") },
		{ 6, "South", null, "Q4", 3, time("2012-10-01 08:00:00") },
		{ 7, "O'Hara", "Plum \"x\"", "Q1", 7, time("2012-02-10 12:00:00") },
		{ 8, "Back\\slash", "apple", "Q3", 9, time("2012-08-08 08:08:00") } };

	private static Timestamp time(String text)
	{
		return Timestamp.valueOf(text);
	}

	/** Connects to the URL in the property obsator.test.db.url, else in the variable OBSATOR_TEST_DB_URL, else localhost. */
	public static Connection connect() throws SQLException
	{
		// The system property wins. The environment variable serves only as its default, and if
		// neither is set, the localhost URL below is used.
		String url = System.getProperty("obsator.test.db.url", System.getenv("OBSATOR_TEST_DB_URL"));
		return DriverManager.getConnection(url != null ? url
			: "jdbc:mariadb://localhost:3307/obsator_test?user=obsator&password=obsator");
	}

	/** Connects and makes the table sales anew with ROWS. */
	public static Connection createSales() throws SQLException
	{
		Connection c = connect();
		// Dropping the table first means each call starts from exactly ROWS, whatever earlier runs
		// left behind.
		c.createStatement().execute("drop table if exists sales");
		c.createStatement().execute("create table sales (id int primary key, region varchar(20), product varchar(20),"
			+ " quarter varchar(2), amount int, sold datetime)");
		PreparedStatement insert = c.prepareStatement("insert into sales values (?, ?, ?, ?, ?, ?)");
		for (Object[] row : ROWS) {
			// JDBC parameters count from 1, hence i + 1.
			for (int i = 0; i < row.length; i++)
				insert.setObject(i + 1, row[i]);
			insert.executeUpdate();
		}
		// The connection the table was made on stays open and is handed to the caller.
		return c;
	}
}
