/*
 * Static helpers for timestamps, token-bearing GET calls and lenient JSON array parsing, plus
 * getFireData, which turns a work order's repair details into update records for a user file and
 * an ignition record. getFireData takes the user type of the first service activity, asks getMap
 * for the matching project-to-column table, and routes each mapped detail into one of the two
 * records.
 */
package com.telvalia.plugin;

import com.af.plugins.RestTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Public {
	private static Logger log = Logger.getLogger(Public.class);

	public static String getNowTimeStamp() {
		// Milliseconds since the epoch, as decimal text.
		long timeStamp = System.currentTimeMillis();
		return timeStamp + "";
	}

	public static String httpGet(String path, String token) {
		// The token travels inside a JSON object under x-access-token, whose text is what
		// RestTools.get receives.
		JSONObject json = new JSONObject().put("x-access-token", token);
		return RestTools.get(path, json.toString());
	}

	/**
	 * 将传入的字符串组装成可用的json数组
	 * 
	 * @param str
	 * @return
	 */
	public static JSONArray stringToJsonArray(String str) {
		JSONArray returnJson = null;
		try {
			// 字符串为空
			if (StringUtils.isEmpty(str)) {
				return returnJson = new JSONArray();
			}
			// 传进来是一个数组
			if (str.startsWith("[") && str.endsWith("]")) {
				return returnJson = new JSONArray(str);
			}
			// 传进来是逗号分隔的字符串
			return returnJson = new JSONArray(str.split(","));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			// Only reached after an exception, so any parse failure yields an empty array instead
			// of null.
			if (returnJson == null) {
				returnJson = new JSONArray();
			}
		}
		return returnJson;
	}

	/**
	 * 根据工单维修明细组装要更新的用户档案和点火信息
	 * 
	 * @return
	 */
	public JSONObject getFireData(JSONObject msg, JSONObject userfiles, JSONObject userfire) {
		JSONObject fireData = new JSONObject();
		
		try {
			// Only the first service activity is read, both for the user type and for the repair
			// details.
			String f_user_type = msg.getJSONArray("serviceacitivity").getJSONObject(0).getJSONObject("baseuserinfo")
					.getString("f_user_type");
			Map<String,String> map = getMap(f_user_type);
			
			//点火信息要更新的值
			JSONObject updateF_object = new JSONObject();
			//用户档案要更新的值
			JSONObject updateF_bill = new JSONObject();
			// 获取工单维修明细
			JSONArray servicerepair = msg.getJSONArray("serviceacitivity").getJSONObject(0).getJSONArray("servicerepair");
			//属于用户档案的字段
			List<String> not_f_objects = new ArrayList<String>(Arrays.asList("表前阀","报警器","表封号","表向","流量计品牌","流量计型号","流量计类型","流量范围(m³/h)"));
			
			//遍历维修明细，把该更新的值放进去
			for (int i = 0; i < servicerepair.length(); i++) {
				JSONObject repair = servicerepair.getJSONObject(i);
				JSONArray details =  repair.getJSONArray("details");
				for(int j=0;j<details.length();j++) {
					JSONObject detail = details.getJSONObject(j);
					if (!detail.has("f_content"))continue;
					String f_content = detail.getString("f_content");
					String f_field = map.get(detail.getString("f_project"));
					// Details lacking f_content or naming a project absent from the chosen map are
					// skipped, and a later detail for the same column overwrites an earlier one.
					if(f_field == null) continue;
					if(not_f_objects.contains(detail.getString("f_project"))) {
						updateF_bill.put(f_field, f_content);
					}else {
						updateF_object.put(f_field, f_content);
					}
				}
			}
			
			//把用户档案的id放进去
			if(!updateF_bill.isEmpty()) {
				updateF_bill.put("f_userfiles_id", userfiles.get("f_userfiles_id"));
				updateF_bill.put("version", userfiles.get("version"));
				fireData.put("userfiles", updateF_bill);
			}
			
			if(!updateF_object.isEmpty()) {
				updateF_object.put("id", userfire.get("id"));
				// f_lgniter and f_operator both take the order's f_operator.
				updateF_object.put("f_lgniter",msg.get("f_operator"));
				updateF_object.put("f_operator", msg.get("f_operator"));
				updateF_object.put("f_operatorid", msg.get("f_operatorid"));
				updateF_object.put("f_operate_date", msg.get("f_created_date"));
				fireData.put("userfire", updateF_object);
			}
			
		} catch (Exception e) {
			// A half-built fireData would apply only part of the updates, so none is handed back.
			log.error("组装fireData失败：", e);
			fireData = new JSONObject();
		}
		return fireData;
	}
	
	private Map<String,String> getMap(String f_user_type){
		Map<String,String> map = new HashMap<String,String>();
		
		// Only the exact value 民用 picks the residential table; null or any other type picks the
		// other one, and 表向 maps to f_aroundmeter in both.
		if("民用".equals(f_user_type)){
			map.put("镀锌管", "f_galvanize_pipe");
			map.put("三通", "f_tee");
			map.put("对丝", "f_nipple");
			map.put("弯头", "f_elbow");
			map.put("管卡", "f_pipe_strap");
			map.put("灶前阀", "f_zqf");
			map.put("胶管", "f_sebific_duct");
			map.put("自闭阀", "f_zbf");
			map.put("表前阀", "f_bqf_type");
			map.put("报警器", "f_alarm_code");
			map.put("灶具品牌", "f_gas_appliance");
			map.put("壁挂炉品牌", "f_bgl");
			map.put("热水器品牌", "f_geyser");
			map.put("表封号", "f_metertitles");
			map.put("表向", "f_aroundmeter");
		}else{
			map.put("流量计品牌", "f_flowmeter_brand");
			map.put("流量计型号", "f_flowmeter_model");
			map.put("流量计类型", "f_llj_type");
			map.put("流量范围(m³/h)", "f_llj_range");
			map.put("控制器品牌", "f_control_brand");
			map.put("控制器型号", "f_control_model");
			map.put("控制器编号", "f_control_code");
			map.put("灶具品牌", "f_appliance_brand");
			map.put("灶具型号", "f_appliance_model");
			map.put("气表品牌", "f_fire_gasbrand");
			map.put("表向", "f_aroundmeter");
		}
		return map;
	}
}
