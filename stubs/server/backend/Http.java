// Stand-in for the app's backend, which can't be had: the HTTP plumbing of the replacement server
// (requests with query, url-encoded form, multipart/form-data or JSON bodies; answers).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** An uploaded file part. */
	record Upload(String name, String type, byte[] data) {}

	/** An answer: status, content type (null for no body) and body. */
	record Ans(int code, String type, byte[] body) {}

	/** Ends a request with a status and a {"data":{"description":…}} body. */
	static final class Fail extends RuntimeException {
		final int code;
		Fail(int code, String msg) { super(msg); this.code = code; }
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Ans json(int code, Object o) {
		return new Ans(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	static Ans data(Object o) { return json(200, m("data", o)); }

	static Ans none() { return new Ans(204, null, null); }

	static Ans html(int code, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
		return new Ans(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static void send(HttpExchange ex, Ans a) throws IOException {
		if (a.type() != null) ex.getResponseHeaders().set("Content-Type", a.type());
		ex.sendResponseHeaders(a.code(), a.body() == null ? -1 : a.body().length);
		if (a.body() != null) ex.getResponseBody().write(a.body());
	}

	/** One parsed request. */
	static final class Req {
		final String method, path, token;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, Upload> files = new HashMap<>();
		JsonObject json;
		String[] seg = {};
		List<String> args = new ArrayList<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			token = ex.getRequestHeaders().getFirst("X-Spotlight-Auth");
			if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || body.length == 0) return;
			String lower = type.toLowerCase();
			String charset = attr(type, "charset", null);
			Charset cs = charset == null ? null : Charset.forName(charset);
			if (lower.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.ISO_8859_1), cs);
			else if (lower.startsWith("multipart/form-data")) multipart(body, attr(type, "boundary", ""));
			else if (lower.contains("json")) {
				try {
					JsonElement e = JsonParser.parseString(cs == null ? text(body) : new String(body, cs));
					if (e.isJsonObject()) json = e.getAsJsonObject();
				} catch (JsonParseException e) {
					throw new Fail(400, "Invalid JSON");
				}
			}
		}

		/** Sets seg to the path below a root, e.g. "/post/5/like" gives [post, 5, like]. */
		Req at(String sub) {
			seg = Arrays.stream(sub.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
			return this;
		}

		/**
		 * Whether method and path match a pattern, collecting args: "#" matches a number, "*" any
		 * one segment, a trailing "**" the rest of the path (possibly empty).
		 */
		boolean is(String m, String pattern) {
			if (!method.equals(m)) return false;
			String[] ps = Arrays.stream(pattern.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
			List<String> got = new ArrayList<>();
			for (int i = 0; i < ps.length; i++) {
				if (ps[i].equals("**")) {
					got.add(i < seg.length ? String.join("/", Arrays.copyOfRange(seg, i, seg.length)) : "");
					args = got;
					return true;
				}
				if (i >= seg.length) return false;
				if (ps[i].equals("*") || ps[i].equals("#") && seg[i].matches("\\d{1,9}")) got.add(seg[i]);
				else if (!ps[i].equals(seg[i])) return false;
			}
			args = got;
			return ps.length == seg.length;
		}

		String a(int i) { return args.get(i); }

		int n(int i) { return Integer.parseInt(args.get(i)); }

		boolean has(String k) { return params.containsKey(k); }

		String p(String k, String def) {
			List<String> v = params.get(k);
			return v == null ? def : v.get(0);
		}

		List<String> all(String k) { return params.getOrDefault(k, List.of()); }

		long l(String k, long def) {
			try { return Long.parseLong(p(k, "").trim()); } catch (NumberFormatException e) { return def; }
		}

		int i(String k, int def) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, l(k, def))); }

		private void put(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

		/** Decodes a url-encoded form; without a charset, UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
		private void form(String s, Charset cs) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				put(decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
			}
		}

		private static String decode(String s, Charset cs) {
			return cs != null ? URLDecoder.decode(s, cs) : text(URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
		}

		private void multipart(byte[] b, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = find(b, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length + 2, next = find(b, delim, start), head = find(b, crlf2, start);
				if (next < 0 || head < 0 || head > next) break;
				String h = new String(b, start, head - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(b, head + 4, next - 2);
				String name = group(h, "(?i)(?:^|[;\\s])name=\"([^\"]*)\""), file = group(h, "(?i)filename=\"([^\"]*)\"");
				String type = group(h, "(?im)^content-type:\\s*([^\\r\\n]+)");
				if (name != null && file != null) files.put(name, new Upload(file, type == null ? "application/octet-stream" : type.split(";")[0].trim(), content));
				else if (name != null) put(name, type == null || attr(type, "charset", null) == null ? text(content) : new String(content, Charset.forName(attr(type, "charset", null))));
				pos = next;
			}
		}
	}

	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static String attr(String header, String key, String def) {
		String v = group(header, "(?i);\\s*" + key + "=\"?([^\";]+)\"?");
		return v == null ? def : v.trim();
	}

	static String group(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	static int find(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}
}
