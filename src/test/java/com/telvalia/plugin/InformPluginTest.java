package com.telvalia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.stub.TodoCenter;

public class InformPluginTest {

	/**
	 * Five items: g1 'meter' counts twice for zhang (ids 5 and 7) and once each for li and wang,
	 * g3 'meter' counts once for zhao, g2 'open' counts once for li, and 'other' has no label in
	 * params.activities.
	 */
	private static final String UNDOS = "[{id: 5, defname: 'meter', actor: {id: 'g1', f_person: [{userid: 'zhang'}, {userid: 'li'}, {userid: 'wang'}]}},"
			+ "{id: 7, defname: 'meter', actor: {id: 'g1', f_person: [{userid: 'zhang'}]}},"
			+ "{id: 8, defname: 'meter', actor: {id: 'g3', f_person: [{userid: 'zhao'}]}},"
			+ "{id: 6, defname: 'open', actor: {id: 'g2', f_person: [{userid: 'li'}]}},"
			+ "{id: 9, defname: 'other', actor: {id: 'g1', f_person: [{userid: 'zhang'}]}}]";

	private SqlServer sql;
	private EntityServer entity;
	private TodoCenter center;
	private JSONObject params;

	@BeforeEach
	public void setUp() throws Exception {
		// A random database name keeps the tests apart, DB_CLOSE_DELAY=-1 keeps the in-memory data
		// while SqlServer and EntityServer open and close their own connections, and INIT runs
		// schema.sql on each connection.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		sql = new SqlServer(url);
		entity = new EntityServer(url);
		// li has a null f_name and wang has no row, which the later checks rely on: li gets the
		// default GUID and wang gets no notifier.
		sql.runSQL("insert into t_user (name, f_name) values ('zhang', 'guid-zhang'), ('li', null), ('zhao', 'guid-zhao')");
		center = new TodoCenter();
		InformPlugin.removeInformUrl = center.url() + "/API/Del/DropMessage";
		params = new JSONObject("{activities: {meter: '抄表', open: '开栓让气'},"
				+ "urls: {fallback: 'http://p/station', g1: 'http://p/g1'}, corUrls: {fallback: 'http://c/station', g1: 'http://c/g1'},"
				+ "modules: {fallback: 'desk', g1: 'desk1'}}")
				.put("addNotifierUrl", center.url() + "/API/Add/AddMessage")
				.put("updateNotifierUrl", center.url() + "/API/Update/UpdateMessage");
	}

	@AfterEach
	public void tearDown() {
		center.stop();
	}

	/** The t_notifier rows by user and activity. */
	private Map<String, JSONObject> rows() throws Exception {
		JSONArray rows = sql.query("querySingleTable",
				new JSONObject().put("items", "*").put("tablename", "t_notifier").put("condition", "1=1"));
		Map<String, JSONObject> byKey = new HashMap<String, JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// The key is the user id plus the activity label, so a second row for the same pair
			// would overwrite the first.
			byKey.put(row.getString("f_user_id") + "/" + row.getString("activity"), row);
		}
		return byKey;
	}

	private void assertNotifier(JSONObject row, String actor, String guid, int cnt, String url, String corUrl,
			String module) {
		String id = row.get("id").toString();
		assertEquals(actor, row.getString("actor"));
		assertEquals(guid, row.getString("f_user_guid"));
		assertEquals(cnt, row.getInt("f_msg_cnt"));
		assertEquals(row.getString("activity") + "个数: " + cnt, row.getString("f_content"));
		assertEquals(url, row.getString("f_redirect_url"));
		JSONObject message = center.messages.get(id);
		assertEquals(guid, message.getString("userguid"));
		assertEquals(row.getString("f_content"), message.getString("contentstr"));
		assertEquals(url + "&notifId=" + id, message.getString("httpurl"));
		assertEquals(corUrl + "&notifId=" + id, message.getString("cosurl"));
		assertEquals(module, message.getString("wintitle"));
	}

	@Test
	public void informAddsThenUpdatesNotifiers() throws Exception {
		// "9" is both the last and the highest id in UNDOS. Four rows are expected: zhang, li and
		// zhao under 抄表, and li under 开栓让气.
		assertEquals("9", new InformPlugin().inform(params, new JSONArray(UNDOS), sql, entity));
		Map<String, JSONObject> rows = rows();
		assertEquals(4, rows.size());
		assertEquals(4, center.messages.size());
		String defaultGuid = "282d0196-108a-4c6b-99fa-5ce91e4999cb";
		assertNotifier(rows.get("zhang/抄表"), "g1", "guid-zhang", 2, "http://p/g1?type=monitor",
				"http://c/g1?type=monitor", "desk1");
		assertNotifier(rows.get("li/抄表"), "g1", defaultGuid, 1, "http://p/g1?type=monitor",
				"http://c/g1?type=monitor", "desk1");
		// g2 has no entry in urls, corUrls or modules, so the fallback entries are expected here,
		// with type=station.
		assertNotifier(rows.get("li/开栓让气"), "g2", defaultGuid, 1, "http://p/station?type=station",
				"http://c/station?type=station", "desk");

		// Item 12 for zhang must update the existing row: it keeps the same id, there are still
		// four rows and four messages, and the count rises from 2 to 3.
		JSONArray more = new JSONArray(UNDOS).put(new JSONObject(
				"{id: 12, defname: 'meter', actor: {id: 'g1', f_person: [{userid: 'zhang'}]}}"));
		assertEquals("12", new InformPlugin().inform(params, more, sql, entity));
		Map<String, JSONObject> updated = rows();
		assertEquals(4, updated.size());
		assertEquals(4, center.messages.size());
		assertEquals(rows.get("zhang/抄表").get("id"), updated.get("zhang/抄表").get("id"));
		assertNotifier(updated.get("zhang/抄表"), "g1", "guid-zhang", 3, "http://p/g1?type=monitor",
				"http://c/g1?type=monitor", "desk1");
	}

	@Test
	public void informWithoutCountedUsers() throws Exception {
		// No items gives null. An item whose defname has no label still answers its id but writes
		// nothing.
		assertNull(new InformPlugin().inform(params, new JSONArray(), sql, entity));
		assertEquals("3", new InformPlugin().inform(params,
				new JSONArray("[{id: 3, defname: 'other', actor: {id: 'g1', f_person: [{userid: 'zhang'}]}}]"), sql,
				entity));
		assertEquals(0, rows().size());
	}

	@Test
	public void addNotifierAnswers() throws Exception {
		InformPlugin plugin = new InformPlugin();
		assertThrows(IOException.class, () -> plugin.addNotifier(center.url() + "/API/Add/AddMessage", "g", "1",
				"it's", "c", "u", "c", "s", "m"));
		// A post to the drop URL while the center holds no messages gets "0" back, which
		// addNotifier is expected to report as false.
		assertFalse(plugin.addNotifier(InformPlugin.removeInformUrl, "g", "1", "t", "c", "u", "c", "s", "m"));
	}

	@Test
	public void confirmClearsTheActorsActivity() throws Exception {
		new InformPlugin().inform(params, new JSONArray(UNDOS), sql, entity);
		Map<String, JSONObject> rows = rows();
		// Confirming zhang's g1 meter notifier also removes li's g1 meter notifier, from both the
		// table and the center. zhao's (actor g3) and li's open notifier stay.
		new InformPlugin().confirm(new JSONObject().put("notifId", rows.get("zhang/抄表").get("id").toString()), sql);
		assertEquals(new HashSet<String>(Arrays.asList("li/开栓让气", "zhao/抄表")), rows().keySet());
		assertEquals(new HashSet<String>(Arrays.asList(rows.get("li/开栓让气").get("id").toString(),
				rows.get("zhao/抄表").get("id").toString())), center.messages.keySet());
	}
}
