package com.telvalia.entity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the platform's entity service, which hands this object to the plug-ins. It saves
 * rows through JDBC on the database given by its URL (H2 here), the same one SqlServer reads.
 */
public class EntityServer {

	private final String url;

	public EntityServer(String url) {
		this.url = url;
	}

	/**
	 * With an id in the row, updates only the given columns of that row; without one, inserts a
	 * new row. Returns the JSON text of an object whose id is the row's id as a string.
	 */
	public String partialSave(String entityName, JSONObject row) throws Exception {
		List<String> columns = new ArrayList<String>(row.keySet());
		columns.remove("id");
		boolean update = row.has("id");
		String sql;
		if (update) {
			sql = "update " + entityName + " set " + String.join("=?, ", columns) + "=? where id=?";
		} else {
			String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
			sql = "insert into " + entityName + " (" + String.join(", ", columns) + ") values (" + marks + ")";
		}
		try (Connection conn = DriverManager.getConnection(url);
				PreparedStatement st = conn.prepareStatement(sql, new String[] { "ID" })) {
			for (int i = 0; i < columns.size(); i++) {
				st.setObject(i + 1, row.get(columns.get(i)));
			}
			if (update)
				st.setObject(columns.size() + 1, row.get("id"));
			st.executeUpdate();
			if (update)
				return new JSONObject().put("id", row.get("id").toString()).toString();
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return new JSONObject().put("id", keys.getString(1)).toString();
			}
		}
	}
}
