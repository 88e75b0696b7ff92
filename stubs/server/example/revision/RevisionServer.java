// Stand-in for the revision website's server (www.revision.example), which can't be had here:
// a small HTTP server on 127.0.0.1 that answers from stubs/revision/site.json and the
// placeholder images in stubs/revision/images. An unknown path or image gets 404;
// an unknown user, subject or device an empty answer.
// See README.md, Stand-ins.
package example.revision;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisionServer {
	private static final File DATA = new File("stubs/revision");

	private final JSONObject site;
	private final HttpServer http;

	/** Path and query of every request, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public RevisionServer() throws IOException, JSONException {
		site = new JSONObject(new String(Files.readAllBytes(new File(DATA, "site.json").toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = parameters(query);
		int status = 200;
		byte[] body;
		try {
			if (path.startsWith("/images/")) {
				File image = new File(DATA, "images/" + new File(path).getName());
				body = image.isFile() ? Files.readAllBytes(image.toPath()) : null;
			} else {
				String answer = answer(path, params);
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			body = null;
		}
		if (body == null) {
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> params) throws JSONException {
		JSONObject subject = site.getJSONObject("subjects").optJSONObject(String.valueOf(params.get("subjectid_sent")));
		switch (path) {
			case "/a/api_revisionpathway.php":
				String ref = params.containsKey("path_sent") ? params.get("path_sent") : userPathway(params);
				return subject == null ? "" : find(subject.getJSONArray("pathways"), "ref", ref);
			case "/a/api_paths.php":
				JSONArray list = new JSONArray();
				JSONArray pathways = subject == null ? new JSONArray() : subject.getJSONArray("pathways");
				for (int i = 0; i < pathways.length(); i++) {
					JSONObject pathway = pathways.getJSONObject(i);
					list.put(new JSONObject().put("ref", pathway.get("ref")).put("name", pathway.get("name")));
				}
				return list.toString();
			case "/a/api_tests.php":
				return subject == null ? "" : subject.getJSONObject("tests").toString();
			case "/a/api_androidcollege.php":
				JSONObject device = site.getJSONObject("devices").optJSONObject(String.valueOf(params.get("appid")));
				return device == null ? "" : device.toString();
			case "/mobi/index.php":
				if ("logout".equals(params.get("action")))
					return "<html><body>You are logged out.</body></html>";
				if ("login".equals(params.get("action")) && studyRoomUser(params.get("username"), params.get("password")))
					return "<html><body>Welcome to the StudyRoom, " + params.get("username") + ".</body></html>";
				return "<html><body>Login failed.</body></html>";
			default:
				return null;
		}
	}

	/** The pathway ref of the user whose name and password the request gives, else null. */
	private String userPathway(Map<String, String> params) throws JSONException {
		JSONArray users = site.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("username").equals(params.get("username_sent")) && user.getString("password").equals(params.get("password_sent"))
					&& user.getString("subject").equals(params.get("subjectid_sent")))
				return user.getString("pathway");
		}
		return null;
	}

	private boolean studyRoomUser(String username, String password) throws JSONException {
		JSONObject devices = site.getJSONObject("devices");
		for (Iterator<String> ids = devices.keys(); ids.hasNext(); ) {
			JSONObject device = devices.getJSONObject(ids.next());
			if (device.getString("username").equals(username) && device.getString("Password").equals(password))
				return true;
		}
		return false;
	}

	private static String find(JSONArray items, String key, String value) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(key).equals(value))
				return items.getJSONObject(i).toString();
		}
		return "";
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
