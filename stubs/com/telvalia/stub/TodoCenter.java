package com.telvalia.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the to-do center that InformPlugin pushes to: a small HTTP service on 127.0.0.1,
 * on a port chosen when it starts. A POST to a path ending in /DropMessage removes the message
 * with its bussinesid; any other POST stores the message under its bussinesid.
 */
public class TodoCenter {

	/** The messages held, by bussinesid. */
	public final Map<String, JSONObject> messages = new ConcurrentHashMap<String, JSONObject>();

	private final HttpServer server;

	public TodoCenter() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, such as http://127.0.0.1:12345 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8")) {
			String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			// the body is {str:"..."}, the message a single-quoted object text inside it
			JSONObject message = new JSONObject(new JSONObject(body).getString("str"));
			String id = message.getString("bussinesid");
			if (exchange.getRequestURI().getPath().endsWith("/DropMessage")) {
				answer = messages.remove(id) != null ? "\"1\"" : "\"0\"";
			} else {
				messages.put(id, message);
				answer = "\"1\"";
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = String.valueOf(e.getMessage());
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
