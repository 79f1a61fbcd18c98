package com.af.plugins;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Stand-in for the REST helper of the platform's library: only the GET that Public calls.
 */
public class RestTools {

	/**
	 * GET path with each entry of the headers JSON text sent as a request header; returns the
	 * response body.
	 */
	public static String get(String path, String headers) {
		HttpGet get = new HttpGet(path);
		JSONObject json = new JSONObject(headers);
		for (String name : json.keySet()) {
			get.setHeader(name, json.getString(name));
		}
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(get);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
