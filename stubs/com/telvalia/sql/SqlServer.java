package com.telvalia.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's SQL service, which hands this object to the plug-ins. It runs on
 * the JDBC database given by its URL (H2 here) and knows only the named query the plug-ins call.
 */
public class SqlServer {

	private final String url;

	public SqlServer(String url) {
		this.url = url;
	}

	/**
	 * querySingleTable: select items from tablename where condition, the fragments as given.
	 * Rows come back keyed by lower-case column labels, SQL NULL as JSONObject.NULL.
	 */
	public JSONArray query(String name, JSONObject params) throws Exception {
		if (!"querySingleTable".equals(name))
			throw new IllegalArgumentException("unknown query: " + name);
		String sql = "select " + params.getString("items") + " from " + params.getString("tablename") + " where "
				+ params.getString("condition");
		JSONArray rows = new JSONArray();
		try (Connection conn = DriverManager.getConnection(url);
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.put(meta.getColumnLabel(i).toLowerCase(), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
		}
		return rows;
	}

	/**
	 * Runs one statement.
	 */
	public void runSQL(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}
}
