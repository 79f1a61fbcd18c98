/*
 * Checks the Public helpers: the timestamp, the token header that httpGet sends (against a
 * throwaway JDK HttpServer), the lenient parsing of stringToJsonArray, and getFireData.
 * getFireData maps repair details, by project name, into userfiles and userfire updates that
 * depend on the user type.
 */
package com.telvalia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class PublicTest {

	@Test
	public void nowTimeStampIsTheCurrentMillis() {
		long before = System.currentTimeMillis();
		long stamp = Long.parseLong(Public.getNowTimeStamp());
		// The stamp falls between two clock reads, which shows it is in milliseconds, not seconds.
		assertTrue(before <= stamp && stamp <= System.currentTimeMillis());
	}

	@Test
	public void httpGetSendsTheToken() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 picks a free port. The handler echoes the x-access-token header back, so the body
		// shows what httpGet sent.
		server.createContext("/", exchange -> {
			byte[] body = ("token=" + exchange.getRequestHeaders().getFirst("x-access-token"))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String path = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
			assertEquals("token=abc", Public.httpGet(path, "abc"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stringToJsonArray() {
		// Empty text gives [], array text is parsed with single quotes allowed, other text is
		// split on commas, and malformed array text gives [] instead of an exception.
		assertEquals("[]", Public.stringToJsonArray("").toString());
		assertEquals("[1,\"a\"]", Public.stringToJsonArray("[1,'a']").toString());
		assertEquals("[\"a\",\"b\"]", Public.stringToJsonArray("a,b").toString());
		assertEquals("[]", Public.stringToJsonArray("[1,}]").toString());
	}

	private static JSONObject msg(String userType, String details) {
		return new JSONObject("{f_operator: 'op', f_operatorid: 7, f_created_date: '2026-12-01', serviceacitivity: [{"
				+ "baseuserinfo: {f_user_type: '" + userType + "'}, servicerepair: [{details: " + details + "}]}]}");
	}

	@Test
	public void fireDataForCivilUsers() {
		// For 民用 users, 表前阀 goes to userfiles.f_bqf_type and 镀锌管 goes to
		// userfire.f_galvanize_pipe. 三通 without content and 流量计品牌 add nothing.
		JSONObject msg = msg("民用", "[{f_project: '表前阀', f_content: 'ball'}, {f_project: '镀锌管', f_content: '2m'},"
				+ "{f_project: '三通'}, {f_project: '流量计品牌', f_content: 'x'}]");
		JSONObject data = new Public().getFireData(msg, new JSONObject("{f_userfiles_id: 3, version: 4}"),
				new JSONObject("{id: 5}"));
		assertEquals(new JSONObject("{f_bqf_type: 'ball', f_userfiles_id: 3, version: 4}").toMap(),
				data.getJSONObject("userfiles").toMap());
		// userfire takes its id from the third argument, f_operator as both f_lgniter and
		// f_operator, and f_created_date as f_operate_date.
		assertEquals(new JSONObject("{f_galvanize_pipe: '2m', id: 5, f_lgniter: 'op', f_operator: 'op',"
				+ "f_operatorid: 7, f_operate_date: '2026-12-01'}").toMap(), data.getJSONObject("userfire").toMap());
		// Without f_operator, the whole result is empty.
		msg.remove("f_operator");
		assertTrue(new Public().getFireData(msg, new JSONObject("{f_userfiles_id: 3, version: 4}"),
				new JSONObject("{id: 5}")).isEmpty());
	}

	@Test
	public void fireDataForOtherUsers() {
		JSONObject msg = msg("非民用", "[{f_project: '流量计品牌', f_content: 'brand'}, {f_project: '镀锌管', f_content: '2m'}]");
		JSONObject data = new Public().getFireData(msg, new JSONObject("{f_userfiles_id: 3, version: 4}"),
				new JSONObject("{id: 5}"));
		// Other user types put the flowmeter brand into userfiles and get no userfire. An empty
		// message with null records gives an empty object.
		assertEquals("brand", data.getJSONObject("userfiles").getString("f_flowmeter_brand"));
		assertFalse(data.has("userfire"));
		assertTrue(new Public().getFireData(new JSONObject(), null, null).isEmpty());
	}
}
