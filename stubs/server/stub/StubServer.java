/*
 * Stand-in for the ministry's server, which cannot be had here. JDK only, one file:
 *     java stubs/server/stub/StubServer.java [port]     (port 8080 by default, as @string/default_url)
 * It keeps in memory what the app sends (people, attendance, photos) and answers from that, with
 * {"status":1}, or {"status":0} when the request carries no token. One line is printed per request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
	public static final String UPDATE_ATTENDANCE = "/api/attendance/update";
	public static final String DELETE_MINISTRY_DATE = "/api/attendance/deletedate";

	/** People by _id, as the app's Person.getJSONObj sent them. */
	public final Map<String, Map<String, Object>> people = new ConcurrentHashMap<>();
	/** Attendance records, each with the mname of the request that sent it. */
	public final List<Map<String, Object>> attendance = new CopyOnWriteArrayList<>();
	/** Uploaded photo bytes by person id. */
	public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
	/** The lines printed, one per request. */
	public final List<String> log = new CopyOnWriteArrayList<>();

	private final HttpServer server;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/people", this::person);
		server.createContext("/api/people/addphoto", this::addPhoto);
		server.createContext(UPDATE_ATTENDANCE, this::updateAttendance);
		server.createContext(DELETE_MINISTRY_DATE, this::deleteMinistryDate);
		server.createContext("/photos/", this::photo);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new StubServer(port).start();
		System.out.println("Server stand-in listening on http://localhost:" + port);
	}

	private void person(HttpExchange ex) throws IOException {
		if (refused(ex)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> p = (Map<String, Object>) new Json(body(ex)).value();
		people.put(String.valueOf(p.get("_id")), p);
		reply(ex, 200, "{\"status\":1}", "stored person " + p.get("_id") + " (" + p.get("name") + ")");
	}

	@SuppressWarnings("unchecked")
	private void updateAttendance(HttpExchange ex) throws IOException {
		if (refused(ex)) {
			return;
		}
		Map<String, Object> req = (Map<String, Object>) new Json(body(ex)).value();
		int added = 0, removed = 0;
		for (Object o : (List<Object>) req.get("attendance")) {
			Map<String, Object> rec = (Map<String, Object>) o;
			rec.put("mname", req.get("mname"));
			attendance.removeIf(a -> a.get("_id").equals(rec.get("_id")) && a.get("date").equals(rec.get("date"))
					&& String.valueOf(a.get("ministries_id")).equals(String.valueOf(rec.get("ministries_id"))));
			if (((Number) rec.get("sync")).intValue() == -1) {
				removed++;
			} else {
				attendance.add(rec);
				added++;
			}
		}
		reply(ex, 200, "{\"status\":1}", "attendance: " + added + " added, " + removed + " removed");
	}

	@SuppressWarnings("unchecked")
	private void deleteMinistryDate(HttpExchange ex) throws IOException {
		if (refused(ex)) {
			return;
		}
		Map<String, Object> req = (Map<String, Object>) new Json(body(ex)).value();
		int before = attendance.size();
		List<String> dates = new ArrayList<>();
		for (Object o : (List<Object>) req.get("dateList")) {
			Map<String, Object> d = (Map<String, Object>) o;
			dates.add(String.valueOf(d.get("date")));
			attendance.removeIf(a -> a.get("date").equals(d.get("date")) && d.get("ministry").equals(a.get("mname")));
		}
		reply(ex, 200, "{\"status\":1}", "dates " + dates + " deleted, " + (before - attendance.size())
				+ " attendance removed");
	}

	private void addPhoto(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 maps each byte to one char and back, so the file's bytes survive.
		String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<>();
		for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			form.put(name, part.substring(headEnd + 4, part.lastIndexOf("\r\n")));
		}
		String token = form.get("token");
		if (token == null || token.isEmpty() || form.get("id") == null || form.get("files") == null) {
			reply(ex, 200, "{\"status\":0}", "photo refused, no token, id or file");
			return;
		}
		String id = form.get("id");
		photos.put(id, form.get("files").getBytes(StandardCharsets.ISO_8859_1));
		reply(ex, 200, "{\"status\":1,\"data\":{\"server_th_path\":\"/photos/" + id + ".jpg\"}}",
				"stored photo of " + id + " (" + photos.get(id).length + " bytes)");
	}

	private void photo(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = photos.get(path.substring("/photos/".length(), path.length() - ".jpg".length()));
		if (data == null) {
			reply(ex, 404, "{\"status\":0}", "no such photo");
			return;
		}
		log(ex, "served " + data.length + " bytes");
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private boolean refused(HttpExchange ex) throws IOException {
		String token = ex.getRequestHeaders().getFirst("token");
		if (token == null || token.isEmpty()) {
			reply(ex, 200, "{\"status\":0}", "refused, no token");
			return true;
		}
		return false;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void reply(HttpExchange ex, int code, String json, String change) throws IOException {
		log(ex, change);
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private void log(HttpExchange ex, String change) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + change;
		log.add(line);
		System.out.println(line);
	}

	/** Reads JSON text: objects as maps, arrays as lists, numbers as Long or Double. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					skip();
					String key = string();
					skip();
					i++; // ':'
					map.put(key, value());
					skip();
				} while (s.charAt(i++) == ',');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String string() {
			StringBuilder out = new StringBuilder();
			i++; // opening quote
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
					default: break; // '"', '\\' and '/' stand for themselves
					}
				}
				out.append(c);
			}
			return out.toString();
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
