package com.telvalia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import com.telvalia.entity.EntityServer;
import com.telvalia.plugin.InformPlugin;
import com.telvalia.sql.SqlServer;

/**
 * Example that does the platform's part: it opens the H2 database with the schema, starts the
 * to-do center stand-in, and calls InformPlugin's inform and confirm as the platform's logic would.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		SqlServer sql = new SqlServer(url);
		EntityServer entity = new EntityServer(url);
		sql.runSQL("insert into t_user (name, f_name) values ('zhang', 'guid-zhang'), ('li', null)");

		TodoCenter center = new TodoCenter();
		InformPlugin.removeInformUrl = center.url() + "/API/Del/DropMessage";

		JSONObject params = new JSONObject()
				.put("activities", new JSONObject().put("meter", "抄表").put("open", "开栓让气"))
				.put("urls", new JSONObject().put("fallback", "http://localhost/station").put("g1", "http://localhost/g1"))
				.put("corUrls", new JSONObject().put("fallback", "http://localhost/cor").put("g1", "http://localhost/cor/g1"))
				.put("modules", new JSONObject().put("fallback", "desk").put("g1", "desk-g1"))
				.put("addNotifierUrl", center.url() + "/API/Add/AddMessage")
				.put("updateNotifierUrl", center.url() + "/API/Update/UpdateMessage");
		JSONArray undos = new JSONArray("[{id: 11, defname: 'meter', actor: {id: 'g1', f_person: [{userid: 'zhang'}, {userid: 'li'}]}},"
				+ "{id: 12, defname: 'meter', actor: {id: 'g1', f_person: [{userid: 'zhang'}]}},"
				+ "{id: 13, defname: 'open', actor: {id: 'g2', f_person: [{userid: 'li'}]}}]");

		System.out.println("inform returned: " + new InformPlugin().inform(params, undos, sql, entity));
		JSONArray rows = show(sql, center);

		String notifId = rows.getJSONObject(0).get("id").toString();
		System.out.println("\nconfirm notifId=" + notifId);
		new InformPlugin().confirm(new JSONObject().put("notifId", notifId), sql);
		show(sql, center);
		center.stop();
	}

	private static JSONArray show(SqlServer sql, TodoCenter center) throws Exception {
		JSONArray rows = sql.query("querySingleTable",
				new JSONObject().put("items", "*").put("tablename", "t_notifier").put("condition", "1=1 order by id"));
		System.out.println("t_notifier rows:");
		for (int i = 0; i < rows.length(); i++)
			System.out.println("  " + rows.get(i));
		System.out.println("to-do center messages:");
		for (JSONObject message : center.messages.values())
			System.out.println("  " + message);
		return rows;
	}
}
