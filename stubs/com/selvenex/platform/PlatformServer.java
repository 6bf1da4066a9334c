/*
 * Stand-in for the platform server (account, alarm and DDNS services; the app names its host
 * selvenex.cn) and for the cameras' own web pages. One HTTP server on loopback answers by path,
 * whatever host the request names, from the sample data it reads at start (stubs/data/platform.json).
 * Unknown serials, users and cameras answer status 0 / result 0.
 */
package com.selvenex.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PlatformServer {
	private final HttpServer http;
	private final JSONObject data;

	private PlatformServer(File sample) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(sample.toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/**
	 * Starts the server on a free loopback port and points the JVM's http proxy at it, so that
	 * requests to the platform's host reach it.
	 */
	public static PlatformServer start(File sample) throws IOException, JSONException {
		PlatformServer server = new PlatformServer(sample);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * A camera's record of the sample data (its device entry, "warn", "alarms" and the "page"
	 * settings its web page was given), or null.
	 */
	public synchronized JSONObject device(String ddns) {
		JSONArray devices = data.optJSONArray("devices");
		for (int i = 0; ddns != null && i < devices.length(); i++) {
			if (ddns.equals(devices.optJSONObject(i).optString("ddnsname"))) {
				return devices.optJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject user(String key, String value) {
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; value != null && i < users.length(); i++) {
			if (value.equals(users.optJSONObject(i).optString(key))) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	private boolean owns(JSONObject user, String ddns) {
		JSONArray list = user == null ? null : user.optJSONArray("cameras");
		for (int i = 0; list != null && i < list.length(); i++) {
			if (list.optString(i).equals(ddns)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The camera of that family whose user and password these are, or null.
	 */
	private JSONObject camera(int factory, String user, String pwd) {
		JSONArray devices = data.optJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			JSONObject d = devices.optJSONObject(i);
			if (d.optInt("factoryTypeId") == factory && d.optString("username").equals(user)
					&& d.optString("password").equals(pwd)) {
				return d;
			}
		}
		return null;
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			synchronized (this) {
				body = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			}
			if (body == null) {
				code = 401;
				body = "error: user or password";
			}
		} catch (Exception e) {
			code = 500;
			body = "error: " + e;
		}
		System.out.println("[platform] " + ex.getRequestURI().getPath() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The body for a path; null refuses a camera page's user or password.
	 */
	private String answer(String path, Map<String, String> q) throws JSONException {
		JSONObject r = new JSONObject().put("status", 0);
		JSONObject user = user("serial", q.get("serial"));
		if (path.endsWith("/UserLoginServlet")) {
			return r.put("status", user == null ? 0 : 1).toString();
		} else if (path.endsWith("/UserLoginSerialServlet")) {
			JSONObject u = user("userName", q.get("userName"));
			if (u != null && u.optString("pwd").equals(q.get("pwd"))) {
				r.put("status", 1).put("serial", u.getString("serial"));
			}
			return r.toString();
		} else if (path.endsWith("/UserCameraServletNew")) {
			if (user != null) {
				JSONArray list = new JSONArray();
				JSONArray ids = user.getJSONArray("cameras");
				for (int i = 0; i < ids.length(); i++) {
					JSONObject d = device(ids.getString(i));
					list.put(new JSONObject().put("title", d.optString("title")).put("ddnsname", ids.getString(i))
							.put("ddnsServerUrl", "selvenex.cn"));
				}
				r.put("status", 1).put("list", list);
			}
			return r.toString();
		} else if (path.endsWith("/WarnQueryServlet") || path.endsWith("/WarnUpdateServlet")) {
			if (!owns(user, q.get("domain"))) {
				return r.toString();
			}
			JSONObject d = device(q.get("domain"));
			if (path.endsWith("/WarnUpdateServlet")) {
				d.put("warn", new JSONObject().put("status", Integer.parseInt(q.get("status"))).put("content", q.get("content")));
				return r.put("status", 1).toString();
			}
			JSONObject warn = d.optJSONObject("warn");
			return new JSONObject().put("status", warn == null ? -1 : warn.getInt("status"))
					.put("content", warn == null ? "" : warn.getString("content")).toString();
		} else if (path.endsWith("/WarnDelServlet")) {
			JSONObject d = device(q.get("domain"));
			if (d != null) {
				d.put("alarms", new JSONArray());
				r.put("status", 1);
			}
			return r.toString();
		} else if (path.endsWith("/SmsListServlet")) {
			JSONObject d = device(q.get("ddns"));
			if (d != null) {
				JSONArray alarms = d.optJSONArray("alarms");
				alarms = alarms == null ? new JSONArray() : alarms;
				int size = Integer.parseInt(q.get("pageSize"));
				int from = (Integer.parseInt(q.get("curPage")) - 1) * size;
				JSONArray list = new JSONArray();
				for (int i = Math.max(0, from); i < alarms.length() && i < from + size; i++) {
					list.put(alarms.get(i));
				}
				r.put("status", 1).put("total", alarms.length()).put("list", list);
			}
			return r.toString();
		} else if (path.endsWith("/Device!toGetDevice.action")) {
			JSONObject d = device(q.get("bean.ddns"));
			if (d == null) {
				return new JSONObject().put("result", 0).toString();
			}
			JSONObject dev = new JSONObject();
			for (String key : new String[] { "username", "password", "status", "deviceTypeId", "factoryTypeId", "linkTypeId" }) {
				dev.put(key, d.opt(key));
			}
			// 摄像头的地址: 本服务器 (其网页)
			dev.put("ip", d.has("ip") ? d.get("ip") : "127.0.0.1").put("port", getPort()).put("webPort", getPort()).put("rtmpPort", 1935);
			return new JSONObject().put("result", 1).put("device", dev).toString();
		} else if (path.endsWith("/Device!toGetServer.action")) {
			if (device(q.get("ddns")) == null) {
				return new JSONObject().put("result", 0).toString();
			}
			return new JSONObject().put("result", 1).put("server", data.getJSONObject("server")).toString();
		} else if (path.endsWith("/Device!toGetStatus.action")) {
			StringBuilder sb = new StringBuilder();
			for (String id : q.get("ids").split(",")) {
				JSONObject d = device(id);
				sb.append(d == null ? 0 : d.optInt("status")).append(',');
			}
			return sb.toString();
		} else if (path.endsWith("/sh_tykd/CGI")) {
			JSONObject d = device(q.get("uid"));
			if (d == null || !d.optString("username").equals(q.get("user"))) {
				return new JSONObject().put("result", 1).toString();
			}
			d.put("page", new JSONObject(q));
			return new JSONObject().put("result", 0).toString();
		}
		JSONObject camera = path.endsWith("/cgi-bin/set_alarm.cgi") ? camera(3, q.get("loginuse"), q.get("loginpas"))
				: path.endsWith("/cgi-bin/sk.cgi") ? camera(2, q.get("login_user"), q.get("login_passwd"))
				: path.endsWith("/set_alarm.cgi") ? camera(1, q.get("user"), q.get("pwd")) : null;
		if (camera == null) {
			return null;
		}
		camera.put("page", new JSONObject(q));
		return "ok";
	}
}
