/*
 * Keeps per-user counts of pending work items in the t_notifier table and mirrors them to a remote
 * message service over HTTP POST. inform groups the given undo items by activity and user, looks
 * up each user's guid in t_user, then for each pair either inserts a t_notifier row and posts an
 * add message or updates the matching row and posts an update message. confirm takes one notifier
 * id, finds every row sharing its actor and activity, and removes each one remotely and from the
 * table. SQL text is built by concatenation, with escape doubling single quotes in text values.
 */
package com.telvalia.plugin;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class InformPlugin {

	private static Logger log = Logger.getLogger(InformPlugin.class);

	/**
	 * Fixed endpoint used by confirm for removals, whereas the add and update endpoints come from
	 * the params passed to inform.
	 */
	public static String removeInformUrl = "http://192.168.2.54/WebSiteWarm/API/Del/DropMessage";

	/**
	 * 每个用户待办的统计信息
	 */
	private class Stat {
		/**
		 * Guid the remote service addresses, the number of counted undos, and the actor group id
		 * taken from the first undo counted for this user and activity.
		 */
		public String guid;
		public int cnt;
		public String actor;
	}

	/**
	 * 删除 app 端推送的通知
	 * 
	 * @param params
	 *            包含通知的id: notifId
	 * @param sql
	 */
	public void confirm(JSONObject params, SqlServer sql) throws Exception {

		// 获取和该待办相关的所有待办数据
		JSONArray rows = getAllNotifierRelated(params.getString("notifId"), sql);

		// 对所有相关待办进行删除
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			String id = row.getInt("id") + "";
			// Each related row is removed remotely before its table row is deleted; a non-200
			// reply throws out of confirm and leaves that row and all later rows in the table.
			removeNotifier(removeInformUrl, id);
			// 直接删除数据库中数据
			String sql2 = "delete from t_notifier where id=" + id;
			sql.runSQL(sql2);

		}
	}

	/**
	 * 通知
	 * 
	 * @param params
	 * @param undos
	 * @param sql
	 * @param entity
	 * @return 最大的待办 id
	 */
	public String inform(JSONObject params, JSONArray undos, SqlServer sql, EntityServer entity) {

		// Any exception is printed and becomes null, the same result as an empty undos array;
		// messages already sent before the failure are not undone.
		try {
			if (undos.length() == 0)
				return null;

			String addNotifierUrl = params.getString("addNotifierUrl");
			String updateNotifierUrl = params.getString("updateNotifierUrl");

			// activity 对应的信息
			JSONObject activities = params.getJSONObject("activities");

			// activity 对应的跳转地址
			JSONObject urls = params.getJSONObject("urls");

			// activity 对应的来去牌地址
			JSONObject corUrls = params.getJSONObject("corUrls");

			// activity 对应的窗口桌面
			JSONObject modules = params.getJSONObject("modules");

			// 用户名对应的 guid
			HashMap<String, String> guids = new HashMap<String, String>();

			// 统计每个人的工单数目
			HashMap<String, HashMap<String, Stat>> activityUserStatMap = new HashMap<String, HashMap<String, Stat>>();
			// Maps each activity name to its message text from params.activities; that text
			// becomes the title, part of the row lookup key and the prefix of the content.
			HashMap<String, String> hints = new HashMap<String, String>();
			String strids = "";

			// 记录最大的id
			int maxId = 0;

			// activity对应的提示
			Iterator<String> itr = activities.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = activities.getString(key);
				hints.put(key, value);
			}

			// 初始化activityUserMap
			itr = activities.keys();
			// One empty map per listed activity lets the counting loop use get without a null
			// check; undos whose defname is not a key of activities are never counted.
			while (itr.hasNext()) {
				String key = itr.next();
				activityUserStatMap.put(key, new HashMap<String, Stat>());
			}

			// 统计待办数目准备
			for (int i = 0; i < undos.length(); i++) {
				JSONObject undo = undos.getJSONObject(i);
				int id = undo.getInt("id");
				// maxId covers every undo, including those skipped for an unknown activity or
				// missing actor; ids 5, 9, 7 give 9.
				maxId = maxId < id ? id : maxId;
				String activity = undo.getString("defname");
				if (hints.containsKey(activity) && undo.has("actor")) {
					JSONObject group = undo.getJSONObject("actor");
					if (group.has("f_person")) {
						JSONArray executors = group.getJSONArray("f_person");
						for (int j = 0; j < executors.length(); j++) {
							JSONObject operator = executors.getJSONObject(j);
							String userid = operator.getString("userid");
							// 后去所有用户名字准备好guid
							if (!guids.containsKey(userid)) {
								guids.put(userid, null);
								// Each new user id is added once, so users a and b build "'a' ,'b'
								// ," and the later substring leaves "'a' ,'b' ".
								strids += "'" + escape(userid) + "' ,";
							}
						}
					}
				}
			}
			// The trailing comma is cut off. If no undo contributed a user, there is no one to look
			// up or notify, and maxId is still returned.
			if (strids.length() > 0)
				findAndFillGuids(guids, strids.substring(0, strids.length() - 1), sql);

			// 对每个工单维护guid 的待办数字
			for (int i = 0; i < undos.length(); i++) {
				JSONObject undo = undos.getJSONObject(i);
				String activity = undo.getString("defname");
				if (hints.containsKey(activity) && undo.has("actor")) {
					JSONObject group = undo.getJSONObject("actor");
					if (group.has("f_person")) {
						JSONArray executors = group.getJSONArray("f_person");
						for (int j = 0; j < executors.length(); j++) {
							JSONObject operator = executors.getJSONObject(j);
							String userid = operator.getString("userid");
							// Users with no t_user row still map to null and are skipped; a user
							// listed in two undos of the same activity ends with cnt 2.
							String guid = guids.get(userid);
							if (guid != null) {
								HashMap<String, Stat> aus = activityUserStatMap.get(activity);
								if (!aus.containsKey(userid)) {
									Stat stat = new Stat();
									stat.guid = guid;
									stat.cnt = 1;
									// Later undos for this user and activity only raise cnt, so a
									// different actor id on them is counted under this first
									// actor.
									stat.actor = group.getString("id");
									aus.put(userid, stat);
								} else {
									Stat stat = aus.get(userid);
									stat.cnt++;
									aus.put(userid, stat);
								}
							}
						}
					}
				}
			}

			// 开始组装
			Set<String> activityNames = activityUserStatMap.keySet();
			// Each activity and user pair gets exactly one message carrying the total count for
			// that pair.
			for (String activity : activityNames) {
				HashMap<String, Stat> userStatMap = activityUserStatMap.get(activity);
				Set<String> users = userStatMap.keySet();
				for (String user : users) {
					// 维护结构
					Stat stat = userStatMap.get(user);
					String guid = stat.guid;
					int cnt = stat.cnt;
					String actor = stat.actor;
					// 消息类型
					String hint = hints.get(activity);
					String id = getNotifierId(actor, hint, user, guid, sql);
					// Fallback links get type=station and actor-specific ones type=monitor; with
					// corUrls holding only fallback "/c", the link is "/c?type=station".
					String corUrl = corUrls.getString("fallback") + "?type=station";
					String url = urls.getString("fallback") + "?type=station";
					String module = modules.getString("fallback");
					if (corUrls.has(actor))
						corUrl = corUrls.getString(actor) + "?type=monitor";
					if (urls.has(actor))
						url = urls.getString(actor) + "?type=monitor";
					if (modules.has(actor))
						module = modules.getString(actor);

					// An existing row with the same user, title, actor, activity and guid is
					// updated, so repeated calls refresh one message instead of adding another.
					if (id == null) {
						addBothNotifier(addNotifierUrl, hint, actor, user, guid, cnt, url, corUrl, module,
								sql, entity);
					} else {
						updateBothNotifier(updateNotifierUrl, id, hint, actor, user, guid, cnt, url, corUrl,
								module, sql, entity);
					}
				}
			}
			// Returned as a string even when no user was notified.
			return maxId + "";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 更新待办
	 * 
	 * @param updateNotifierUrl
	 * @param id
	 * @param activity
	 * @param actor
	 * @param user
	 * @param guid
	 * @param cnt
	 * @param redirectUrl
	 * @param corUrl
	 * @param module
	 * @param sql
	 * @param entity
	 * @throws Exception
	 */
	private void updateBothNotifier(String updateNotifierUrl, String id, String activity, String actor,
			String user, String guid, int cnt, String redirectUrl, String corUrl, String module, SqlServer sql,
			EntityServer entity) throws Exception {

		// Rewrites the found row's count, content and link, then posts to the update URL; for id
		// 12 and three items of hint 抄表, content is "抄表个数: 3" and the link ends "&notifId=12".
		JSONObject jo = new JSONObject();
		String content = activity + "个数: " + cnt;
		jo.put("id", Integer.parseInt(id));
		jo.put("activity", activity);
		jo.put("actor", actor);
		jo.put("f_user_guid", guid);
		jo.put("f_user_id", user);
		jo.put("f_msg_cnt", cnt);
		jo.put("f_title", activity);
		jo.put("f_content", content);
		jo.put("f_redirect_url", redirectUrl);
		String status = "placeholder";
		jo.put("f_status", status);
		entity.partialSave("t_notifier", jo);
		corUrl = corUrl + "&notifId=" + id;
		redirectUrl = redirectUrl + "&notifId=" + id;
		updateNotifier(updateNotifierUrl, guid, id, activity, content, redirectUrl, corUrl, status, module);
	}

	/**
	 * 添加一个 notifier
	 * 
	 * @param addNotifierUrl
	 * @param activity
	 * @param actor
	 * @param user
	 * @param guid
	 * @param cnt
	 * @param redirectUrl
	 * @param corUrl
	 * @param module
	 * @param sql
	 * @param entity
	 * @throws Exception
	 */
	private void addBothNotifier(String addNotifierUrl, String activity, String actor, String user,
			String guid, int cnt, String redirectUrl, String corUrl, String module, SqlServer sql, EntityServer entity)
					throws Exception {
		JSONObject jo = new JSONObject();
		String content = activity + "个数: " + cnt;
		jo.put("activity", activity);
		jo.put("actor", actor);
		jo.put("f_user_guid", guid);
		jo.put("f_user_id", user);
		jo.put("f_msg_cnt", cnt);
		jo.put("f_title", activity);
		jo.put("f_content", content);
		jo.put("f_redirect_url", redirectUrl);
		String status = "placeholder";
		jo.put("f_status", status);
		// The row is saved before the HTTP call because the remote message needs its generated id,
		// read from the id field of the save result.
		String r = entity.partialSave("t_notifier", jo);
		String id = new JSONObject(r).getString("id");

		corUrl = corUrl + "&notifId=" + id;
		redirectUrl = redirectUrl + "&notifId=" + id;

		addNotifier(addNotifierUrl, guid, id, activity, content, redirectUrl, corUrl, status, module);
	}

	/**
	 * 根据条件获取 notifier
	 * 
	 * @param actor
	 * @param activity
	 * @param user
	 * @param guid
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	private String getNotifierId(String actor, String activity, String user, String guid, SqlServer sql)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("items", "id");
		jo.put("tablename", "t_notifier");
		// Both f_title and activity are matched against the same activity text, which is how add
		// and update store it.
		jo.put("condition", "f_user_id='" + escape(user) + "' and f_title = '" + escape(activity) + "' and actor = '"
				+ escape(actor) + "' and activity = '" + escape(activity) + "' and f_user_guid='" + escape(guid) + "'");
		JSONArray rows = sql.query("querySingleTable", jo);

		if (rows.length() == 0) {
			return null;
		}

		// Only the first matching row is used; null tells inform to add instead of update.
		String id = rows.getJSONObject(0).getInt("id") + "";
		return id;
	}

	/**
	 * 根据 id 获取所有相关 notifier
	 * 
	 * @param id
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	private JSONArray getAllNotifierRelated(String id, SqlServer sql) throws Exception {
		// id 只允许是数字，防止拼接进 SQL
		String safeId = id != null && id.matches("-?\\d+") ? id : "null";
		JSONObject jo = new JSONObject();
		jo.put("items", "a.id");
		// Self-join on actor and activity returns the given row and all its siblings.
		jo.put("tablename", "t_notifier a, (select * from t_notifier where id=" + safeId + ") b");
		jo.put("condition", "a.actor = b.actor and a.activity = b.activity");
		return sql.query("querySingleTable", jo);
	}

	/**
	 * 根据员工名字填充用户的 guid
	 * 
	 * @param guids
	 * @param strids
	 * @param sql
	 * @throws Exception
	 */
	private void findAndFillGuids(HashMap<String, String> guids, String strids, SqlServer sql) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("items", "name, f_name");
		jo.put("tablename", "t_user");
		// Rows returned for names not already keys of guids are ignored below.
		jo.put("condition", "name in (" + strids + ")");
		JSONArray users = sql.query("querySingleTable", jo);

		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			String name = user.getString("name");
			if (guids.containsKey(name)) {
				if (user.isNull("f_name")) {
					// A user row whose f_name is null still gets this fixed guid, so that user is
					// notified instead of skipped.
					guids.put(name, "282d0196-108a-4c6b-99fa-5ce91e4999cb");
					continue;
				} else
					guids.put(name, user.getString("f_name"));
			}
		}
	}

	/**
	 * 转义 SQL 字符串中的单引号
	 */
	private static String escape(String value) {
		// "a'b" becomes "a''b"; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 向待办中心添加待办：
	 * 
	 * @param addNotifierUrl
	 *            添加待办的接口地址
	 * @param userGuid
	 *            被通知人 ID
	 * @param notifierId
	 *            该待办记录在表中 id
	 * @param title
	 *            待办主要内容: 抄表，开栓让气
	 * @param content
	 *            附加内容： 任务个数: 30
	 * @param redirectUrl
	 *            跳转到相应工单一系列工单的地址
	 * @param corUrl
	 *            前台后台跳转地址
	 * @param status
	 *            表示添加操作：可固化下来
	 * @param module
	 *            窗口桌面
	 * @return result
	 * @throws Exception
	 */
	public boolean addNotifier(String addNotifierUrl, String userGuid, String notifierId, String title, String content,
			String redirectUrl, String corUrl, String status, String module) throws Exception {
		// The payload is a JSON object whose str field holds a second, single-quoted object;
		// String.format inserts the values as given, and msgtype is always 2.
		String body = "{str:\"{'userguid':'%s','msgtype':'%s','status':'%s','httpurl':'%s', 'cosurl':'%s', "
				+ "'title':'%s','contentstr':'%s','bussinesid': '%s', 'wintitle':'%s'}\"}";
		HttpPost httpPost = new HttpPost(addNotifierUrl);
		body = String.format(body, userGuid, "2", status, redirectUrl, corUrl, title, content, notifierId, module);
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(new StringEntity(body, "UTF-8"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpPost);

			// A non-200 status throws an IOException without a message, so callers cannot get a
			// false result for it.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException();
			}

			// 返回结果
			HttpEntity entity = response.getEntity();
			String s = EntityUtils.toString(entity, "UTF8");
			// True only when the reply body is exactly "1" in double quotes, quotes included.
			return s.equals("\"1\"");
		} finally {
			// A new client is created per call and its connections are closed here on success and
			// on failure alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 更新待办中心待办
	 * 
	 * @param updateNotifierUrl
	 *            更新待办的接口地址
	 * @param userGuid
	 *            被通知人 ID
	 * @param notifierId
	 *            该待办记录在表中 id
	 * @param title
	 *            待办主要内容: 抄表，开栓让气
	 * @param content
	 *            附加内容： 任务个数: 30
	 * @param redirectUrl
	 *            跳转到相应工单一系列工单的地址
	 * @param corUrl
	 *            前台后台跳转地址
	 * @param status
	 *            表示更新操作
	 * @param module
	 *            窗口桌面
	 * @return result
	 * @throws Exception
	 */
	public boolean updateNotifier(String updateNotifierUrl, String userGuid, String notifierId, String title,
			String content, String redirectUrl, String corUrl, String status, String module) throws Exception {
		// 直接调用添加函数
		return addNotifier(updateNotifierUrl, userGuid, notifierId, title, content, redirectUrl, corUrl, status,
				module);
	}

	/**
	 * 移除一个 notifier
	 * 
	 * @param removeNotifierUrl
	 *            移除待办的接口地址
	 * @param id
	 *            该待办记录在表中 id
	 * @return result
	 * @throws Exception
	 */
	public boolean removeNotifier(String removeNotifierUrl, String id) throws Exception {
		// Same envelope as addNotifier, carrying only the message type and the row id so the
		// service can find the message to drop.
		String body = "{str:\"{'msgtype':'%s','bussinesid': '%s'}\"}";
		HttpPost httpPost = new HttpPost(removeNotifierUrl);
		body = String.format(body, "2", id);
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(new StringEntity(body, "UTF-8"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException();
			}

			// 返回结果
			HttpEntity entity = response.getEntity();
			String s = EntityUtils.toString(entity, "UTF8");
			return s.equals("\"1\"");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
