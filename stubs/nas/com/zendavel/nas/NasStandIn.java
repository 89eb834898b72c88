// Stands in for the NAS's notes server (HTTP JSON API under /qnote/api/v1/, in memory, on loopback) and its LAN discovery answer, for tests and the start example.
package com.zendavel.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.zendavel.nas.NasData.Blob;
import com.zendavel.nas.NasData.Book;
import com.zendavel.nas.NasData.Event;
import com.zendavel.nas.NasData.Note;
import com.zendavel.nas.NasData.Page;
import com.zendavel.nas.NasData.Tag;
import com.zendavel.nas.NasData.Task;
import com.zendavel.nas.NasData.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small notes server for tests: {@code NasStandIn nas = NasStandIn.start();} listens on a free
 * loopback port, {@code nas.addUser(name, password)} makes an account, {@code nas.getBaseUrl()}
 * is the app's host setting ({@code http://127.0.0.1:port/qnote/}), {@code nas.getData()} shows
 * what is stored, {@code nas.stop()} ends it. Every reply is worked out from the stored data: ids
 * count up, versions go up on each change, times are the server clock.
 */
public class NasStandIn {
	/** The notes server version sys/info reports (2.0.0 and later address attachments by file id). */
	public static final String VERSION = "2.0.0";

	private final NasData data = new NasData();
	private final HttpServer server;
	private final ExecutorService executor;
	private NasDiscovery discovery;
	private String serverName = "NAS-StandIn";
	private String modelName = "StandIn";
	private final AtomicInteger drops = new AtomicInteger();

	private NasStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "nas-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts the HTTP server on a free loopback port, and the discovery answer. */
	public static NasStandIn start() throws IOException {
		NasStandIn nas = new NasStandIn();
		nas.server.start();
		nas.discovery = NasDiscovery.start(nas);
		return nas;
	}

	public void stop() {
		if (discovery != null) {
			discovery.stop();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The loopback address the server listens on, as text. */
	public String getHost() {
		return server.getAddress().getAddress().getHostAddress();
	}

	/** The app's base URL for this server: http://host:port/qnote/ */
	public String getBaseUrl() {
		return "http://" + getHost() + ":" + getPort() + "/qnote/";
	}

	public NasData getData() {
		return data;
	}

	public NasDiscovery getDiscovery() {
		return discovery;
	}

	public User addUser(String name, String password) {
		return data.addUser(name, password);
	}

	/**
	 * The next n requests lose their connection once sent, before any answer and without being
	 * carried out, as when the network between the device and the NAS drops for a moment.
	 */
	public void dropConnections(int n) {
		drops.set(n);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	// ---- HTTP ----

	static class Part {
		String filename, contentType;
		byte[] data;
	}

	static class Req {
		String method, path, base, cookieSid;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Part> files = new LinkedHashMap<String, Part>();

		String p(String k) {
			return params.get(k);
		}

		boolean has(String k) {
			return params.containsKey(k);
		}

		long l(String k, long def) {
			try {
				return Long.parseLong(params.get(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		int i(String k, int def) {
			return (int) l(k, def);
		}
	}

	static class Resp {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String cookie;
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req req = parse(ex);
			if (drops.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				ex.close();
				return;
			}
			synchronized (data) {
				resp = route(req);
			}
		} catch (Exception e) {
			resp = status(-1, e.toString());
			resp.code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		if (resp.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", resp.cookie);
		}
		ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(resp.body);
		os.close();
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		int q = path.indexOf("/qnote/");
		r.path = q >= 0 ? path.substring(q + 7) : path.substring(1);
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort()) + "/qnote/";
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			Matcher m = Pattern.compile("(?:^|;\\s*)QNSID=([^;]*)").matcher(cookies);
			if (m.find()) {
				r.cookieSid = m.group(1);
			}
		}
		form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find()) {
				multipart(body, m.group(1), r);
			}
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.ISO_8859_1), charset(type), r);
		}
		return r;
	}

	private static Charset charset(String contentType) {
		if (contentType != null) {
			Matcher m = Pattern.compile("charset=\"?([^\";]+)").matcher(contentType);
			if (m.find()) {
				try {
					return Charset.forName(m.group(1).trim());
				} catch (RuntimeException e) {
					// unknown charset: UTF-8 below
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static void form(String s, Charset cs, Req r) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) {
				continue;
			}
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			r.params.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	private static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, crlf2, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
			String contentType = ct.find() ? ct.group(1).trim() : null;
			if (name.find()) {
				if (file.find()) {
					Part p = new Part();
					p.filename = file.group(1);
					p.contentType = contentType;
					p.data = content;
					if (!r.files.containsKey(name.group(1))) {
						r.files.put(name.group(1), p);
					}
				} else {
					r.params.put(name.group(1), new String(content, charset(contentType)));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	// ---- replies ----

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Resp json(Map<String, Object> m) {
		StringBuilder sb = new StringBuilder();
		write(sb, m);
		return raw(200, sb.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	static Resp ok(Object... kv) {
		Map<String, Object> m = o("status", 0, "message", "");
		m.putAll(o(kv));
		return json(m);
	}

	static Resp status(int status, String message, Object... kv) {
		Map<String, Object> m = o("status", status, "message", message);
		m.putAll(o(kv));
		return json(m);
	}

	static Resp raw(int code, byte[] body, String type) {
		Resp r = new Resp();
		r.code = code;
		r.body = body;
		r.type = type;
		return r;
	}

	static Resp notFound() {
		return raw(404, "{\"status\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String decodePath(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String ext(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	private static String mime(String ext, String given) {
		String m = java.net.URLConnection.getFileNameMap().getContentTypeFor("x." + ext);
		if (m == null) {
			m = given;
		}
		return m == null ? "application/octet-stream" : m;
	}

	private String userName(int uid) {
		User u = data.user(uid);
		return u == null ? "" : u.name;
	}

	// ---- routing ----

	private static final Pattern ITEM = Pattern.compile("(book|note|page|tag|task)/item-([^/]+)/(.+)");

	private Resp route(Req r) {
		String p = r.path;
		Matcher m;
		if (p.startsWith("api/v1/")) {
			return api(r, p.substring(7));
		} else if ((m = Pattern.compile("data/page/(\\d+)/([^/]+)").matcher(p)).matches()) {
			User u = data.sessions.get(sid(r));
			Page page = u == null ? null : data.visiblePage(u, Integer.parseInt(m.group(1)));
			Blob img = page == null ? null : page.images.get(decodePath(m.group(2)));
			return img == null ? notFound() : raw(200, img.data, img.mime);
		} else if ((m = Pattern.compile("public/page/([^/]+)").matcher(p)).matches()) {
			for (Page page : data.pages.values()) {
				if (page.enabled && !page.publicLink.isEmpty() && page.publicLink.equals(m.group(1))
						&& (page.passCode.isEmpty() || page.passCode.equals(r.p("pass_code")))) {
					return raw(200, page.content.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
				}
			}
		}
		return notFound();
	}

	private static String sid(Req r) {
		return r.p("sid") != null ? r.p("sid") : r.cookieSid;
	}

	private Resp api(Req r, String a) {
		if (a.equals("user/login")) {
			return login(r);
		}
		if (a.equals("sys/initdb")) {
			data.dbInitialized = true;
			return ok();
		}
		User u = data.sessions.get(sid(r));
		if (u == null) {
			return status(502, "not logged in");
		}
		Matcher m = ITEM.matcher(a);
		if (m.matches()) {
			String kind = m.group(1), id = m.group(2), op = m.group(3);
			if (kind.equals("task")) {
				return task(r, u, id, op);
			}
			int n;
			try {
				n = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				return notFound();
			}
			switch (kind) {
			case "book":
				return book(r, u, n, op);
			case "note":
				return note(r, u, n, op);
			case "page":
				return page(r, u, n, op);
			default:
				return op.equals("page") ? tagPages(r, u, n) : notFound();
			}
		}
		switch (a) {
		case "user/logout":
			data.sessions.remove(sid(r));
			return ok();
		case "user/who":
			return ok("uid", u.uid, "user_name", u.name, "photo", u.photo, "sid", sid(r));
		case "user/list": {
			List<Object> list = new ArrayList<Object>();
			for (User x : data.users.values()) {
				list.add(o("uid", x.uid, "user_name", x.name));
			}
			return ok("user_list", list);
		}
		case "user/lang":
			u.lang = r.p("lang") == null ? "" : r.p("lang");
			return ok();
		case "sys/info":
			return ok("sys_info", o("sys_book_id", u.sysBookId, "trash_note_id", u.trashNoteId, "collision_note_id", u.collisionNoteId, "version", VERSION));
		case "sys/network":
			// its one address, the one the app reaches it at, is its public address too (the app shares a link only with both)
			return ok("server_name", serverName, "model_name", modelName, "display_model_name", modelName, "public_ip_list", new ArrayList<Object>(Arrays.asList(getHost())),
					"private_ip_list", new ArrayList<Object>(Arrays.asList(getHost())), "dns_list", new ArrayList<Object>(),
					"default_port", String.valueOf(getPort()), "external_port", String.valueOf(getPort()));
		case "dump/meta":
			return dumpMeta(r, u);
		case "sync":
			return sync(r, u);
		case "sync/upload":
			return syncUpload(r, u);
		case "book/mk":
		case "book/mk/book_only":
			return bookMk(r, u, a.endsWith("book_only"));
		case "book/list": {
			List<Object> list = new ArrayList<Object>();
			for (Book b : sorted(data.books.values())) {
				if (b.enabled && data.sees(u, b)) {
					list.add(bookJson(u, b, true));
				}
			}
			return ok("book_list", list);
		}
		case "book/sort":
		case "note/sort":
		case "page/sort":
			return sort(r, u, a);
		case "note/mk":
		case "note/mk/note_only":
			return noteMk(r, u, a.endsWith("note_only"));
		case "note/trash/clear": {
			long now = System.currentTimeMillis();
			for (Page p : data.pages.values()) {
				if (p.enabled && p.noteId == u.trashNoteId) {
					data.trash(u, p, now);
				}
			}
			return ok();
		}
		case "page/mk":
			return pageMk(r, u, false);
		case "page/restore": {
			long now = System.currentTimeMillis();
			if (r.has("page_id")) {
				Page p = data.visiblePage(u, r.i("page_id", -1));
				if (p == null || p.noteId != u.trashNoteId) {
					return status(211, "page not in the trash");
				}
				data.restore(u, p, now);
			} else {
				for (Page p : data.pages.values()) {
					if (p.enabled && p.noteId == u.trashNoteId) {
						data.restore(u, p, now);
					}
				}
			}
			return ok();
		}
		case "tag/list": {
			List<Object> list = new ArrayList<Object>();
			for (Tag t : data.tags.values()) {
				int count = data.tagPageCount(t.id);
				if (t.uid == u.uid && count > 0) {
					list.add(o("tag_id", t.id, "tag_name", t.name, "uid", t.uid, "page_number", count));
				}
			}
			return ok("tag_list", list);
		}
		case "tag/edit":
			return tagEdit(r, u);
		case "task/mk":
			return taskMk(r, u);
		case "task/list":
			return taskList(u);
		case "calendar/list":
			return calendarList(r, u);
		case "calendar/mk":
		case "calendar/edit":
			return calendarSet(r, u, a.endsWith("mk"));
		default:
			return notFound();
		}
	}

	// ---- user ----

	private Resp login(Req r) {
		if (!data.dbInitialized) {
			return status(504, "database not initialized");
		}
		User u = data.findUser(r.p("user_name") == null ? "" : r.p("user_name"));
		String password = r.p("password") == null ? null : decodePassword(r.p("password"));
		if (u == null || password == null || !password.equals(u.password)) {
			return status(103, "wrong user name or password");
		}
		String sid = data.newSession(u);
		Resp resp = ok("uid", u.uid, "user_name", u.name, "photo", u.photo, "sid", sid);
		resp.cookie = "QNSID=" + sid + "; Path=/";
		return resp;
	}

	/**
	 * Reverses the app's login password encoding (PasswordEncode.ezEncode): Base64 of the UTF-8
	 * bytes, "" for the empty password. null when the field is not such an encoding.
	 */
	static String decodePassword(String encoded) {
		try {
			return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// ---- JSON of the data ----

	private static <T> List<T> sorted(java.util.Collection<T> items) {
		List<T> list = new ArrayList<T>(items);
		list.sort((x, y) -> Integer.compare(sortOf(x), sortOf(y)));
		return list;
	}

	private static int sortOf(Object o) {
		return o instanceof Book ? ((Book) o).sort : o instanceof Note ? ((Note) o).sort : ((Page) o).sort;
	}

	private Map<String, Object> bookJson(User u, Book b, boolean withNotes) {
		List<Object> coauthors = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : b.coauthors.entrySet()) {
			coauthors.add(o("login_id", e.getKey(), "share_type", e.getValue()));
		}
		Map<String, Object> j = o("book_id", b.id, "book_name", b.name, "authority", data.authority(u, b), "color", b.color,
				"create_time", time(b.created), "update_time", time(b.updated), "creator", userName(b.uid), "is_default", b.isDefault ? 1 : 0,
				"sort", b.sort, "book_type", b.type, "ver", b.ver, "coauthor_count", b.coauthors.size(), "coauthor_list", coauthors,
				"enabled", b.enabled ? 1 : 0);
		if (withNotes) {
			List<Object> notes = new ArrayList<Object>();
			for (Note n : sorted(data.notes.values())) {
				if (n.enabled && n.bookId == b.id) {
					notes.add(noteJson(u, n));
				}
			}
			j.put("note_list", notes);
		}
		return j;
	}

	private Map<String, Object> noteJson(User u, Note n) {
		Book b = data.bookOf(n);
		return o("note_id", n.id, "note_name", n.name, "creator", userName(n.uid), "share_type", Math.max(0, data.shareType(u, b)),
				"note_type", n.type, "default_page_type", 0, "is_default", n.isDefault ? 1 : 0, "create_time", time(n.created),
				"update_time", time(n.updated), "page_number", data.pageCount(n), "color", n.color, "book_id", b.id, "book_name", b.name,
				"sort", n.sort, "ver", n.ver, "enabled", n.enabled ? 1 : 0);
	}

	private Map<String, Object> pageJson(User u, Page p, boolean full, boolean unlocked) {
		Note n = data.noteOf(p);
		Book b = data.bookOf(n);
		List<Object> tags = new ArrayList<Object>();
		for (int id : p.tagIds) {
			Tag t = data.tags.get(id);
			tags.add(o("tag_id", t.id, "tag_name", t.name, "page_number", data.tagPageCount(t.id)));
		}
		Map<String, Object> j = o("page_id", p.id, "page_name", p.name, "creator", userName(p.uid), "page_type", p.pageType,
				"source_url", p.sourceUrl, "cover_url", NasData.cover(p), "encrypt", p.encryptCode != null ? 1 : 0,
				"create_time", time(p.created), "update_time", time(p.updated), "book_id", b.id, "note_id", n.id, "sort", p.sort,
				"authority", data.authority(u, b), "ver", p.ver, "app_type", p.appType, "summary", NasData.summary(p), "tag_list", tags,
				"enabled", p.enabled ? 1 : 0);
		if (full) {
			List<Object> files = new ArrayList<Object>();
			for (Blob f : p.attachments) {
				files.add(o("file_id", f.id, "file_name", f.name, "file_size", f.data.length, "file_time", f.time / 1000, "ext", f.ext, "mime", f.mime));
			}
			j.put("content", p.encryptCode == null || unlocked ? p.content : "");
			j.put("public_link", p.publicLink);
			j.put("pass_code", p.passCode);
			j.put("public_type", p.publicType);
			j.put("last_editor", p.lastEditor);
			j.put("encrypt_code", p.encryptCode == null ? "" : md5(p.encryptCode));
			j.put("attachement", files);
		}
		return j;
	}

	// ---- books ----

	private Resp bookMk(Req r, User u, boolean only) {
		Book b = data.newBook(u, r.p("book_name") == null ? "Untitled" : r.p("book_name"));
		if (only) {
			return ok("book_id", b.id, "book_name", b.name);
		}
		Note n = data.newNote(u, b, "Untitled");
		Page p = data.newPage(u, n, "Untitled");
		return ok("book_id", b.id, "book_name", b.name, "note_id", n.id, "note_name", n.name, "page_id", p.id, "page_name", p.name);
	}

	private Resp book(Req r, User u, int id, String op) {
		Book b = data.visibleBook(u, id);
		if (b == null) {
			return op.equals("read") ? notFound() : status(209, "book removed");
		}
		long now = System.currentTimeMillis();
		switch (op) {
		case "read":
			return ok("book", bookJson(u, b, false));
		case "note": {
			List<Object> notes = new ArrayList<Object>();
			for (Note n : sorted(data.notes.values())) {
				if (n.enabled && n.bookId == b.id) {
					notes.add(noteJson(u, n));
				}
			}
			return ok("note_list", notes);
		}
		case "edit": {
			boolean share = r.has("coauthor_list") || r.has("coauthor_list[0][login_id]");
			if (share ? data.shareType(u, b) != 0 && data.shareType(u, b) != NasData.SHARE_ALL : !data.edits(u, b)) {
				return status(102, "no permission");
			}
			if (r.p("book_name") != null) {
				b.name = r.p("book_name");
			}
			if (share) {
				b.coauthors.clear();
				for (int i = 0; r.has("coauthor_list[" + i + "][login_id]"); i++) {
					b.coauthors.put(r.p("coauthor_list[" + i + "][login_id]"), r.i("coauthor_list[" + i + "][share_type]", NasData.SHARE_READ));
				}
			}
			b.ver++;
			b.updated = now;
			return ok("ver", b.ver);
		}
		case "rm":
			if (data.shareType(u, b) != 0 || b.type == NasData.BOOK_TYPE_SYSTEM || b.isDefault) {
				return status(102, "no permission");
			}
			for (Note n : data.notes.values()) {
				if (n.enabled && n.bookId == b.id) {
					removeNote(u, n, now);
				}
			}
			b.enabled = false;
			b.updated = now;
			return ok();
		default:
			return notFound();
		}
	}

	private void removeNote(User u, Note n, long now) {
		for (Page p : data.pages.values()) {
			if (p.enabled && p.noteId == n.id) {
				data.trash(u, p, now);
			}
		}
		n.enabled = false;
		n.updated = now;
	}

	private Resp sort(Req r, User u, String a) {
		String list = a.startsWith("book") ? "book_sort" : a.startsWith("note") ? "note_sort" : "page_sorted_list";
		String key = a.startsWith("book") ? "book_id" : a.startsWith("note") ? "note_id" : "page_id";
		long now = System.currentTimeMillis();
		for (int i = 0; r.has(list + "[" + i + "][" + key + "]"); i++) {
			int id = r.i(list + "[" + i + "][" + key + "]", -1);
			int sort = r.i(list + "[" + i + "][sort]", 0);
			if (key.equals("book_id") && data.visibleBook(u, id) != null) {
				data.books.get(id).sort = sort;
				data.books.get(id).updated = now;
			} else if (key.equals("note_id") && data.visibleNote(u, id) != null) {
				data.notes.get(id).sort = sort;
				data.notes.get(id).updated = now;
			} else if (key.equals("page_id") && data.visiblePage(u, id) != null) {
				data.pages.get(id).sort = sort;
				data.pages.get(id).updated = now;
			}
		}
		return ok();
	}

	// ---- notes ----

	private Resp noteMk(Req r, User u, boolean only) {
		Book b = data.visibleBook(u, r.i("book_id", -1));
		if (b == null) {
			return status(209, "book removed");
		}
		if (!data.edits(u, b)) {
			return status(102, "no permission");
		}
		Note n = data.newNote(u, b, r.p("note_name") == null ? "Untitled" : r.p("note_name"));
		n.color = r.p("color") == null ? n.color : r.p("color");
		if (only) {
			return ok("note_id", n.id);
		}
		Page p = data.newPage(u, n, "Untitled");
		return ok("note_id", n.id, "page_id", p.id);
	}

	private Resp note(Req r, User u, int id, String op) {
		Note n = data.visibleNote(u, id);
		if (n == null) {
			return op.equals("read") ? notFound() : status(209, "note removed");
		}
		Book b = data.bookOf(n);
		long now = System.currentTimeMillis();
		switch (op) {
		case "read":
			return ok("note", noteJson(u, n));
		case "page": {
			List<Object> list = new ArrayList<Object>();
			for (Page p : sorted(data.pages.values())) {
				if (p.enabled && p.noteId == n.id) {
					list.add(pageJson(u, p, false, false));
				}
			}
			return ok("page_list", list);
		}
		case "edit":
			if (!data.edits(u, b)) {
				return status(102, "no permission");
			}
			if (r.p("note_name") != null) {
				n.name = r.p("note_name");
			}
			if (r.p("color") != null) {
				n.color = r.p("color");
			}
			n.ver++;
			n.updated = now;
			return ok("ver", n.ver);
		case "rm":
			if (!data.edits(u, b) || n.type != NasData.NOTE_TYPE_NORMAL || n.isDefault) {
				return status(102, "no permission");
			}
			removeNote(u, n, now);
			return ok();
		case "move": {
			Book to = data.visibleBook(u, r.i("book_id", -1));
			if (to == null) {
				return status(209, "book removed");
			}
			if (!data.edits(u, b) || !data.edits(u, to) || n.type != NasData.NOTE_TYPE_NORMAL) {
				return status(102, "no permission");
			}
			n.bookId = to.id;
			n.updated = now;
			for (Page p : data.pages.values()) {
				if (p.noteId == n.id) {
					p.updated = now;
				}
			}
			return ok();
		}
		default:
			return notFound();
		}
	}

	// ---- pages ----

	/** page[tag_list][i] names, or null when the request says nothing about tags. */
	private static List<String> tagNames(Req r) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; r.has("page[tag_list][" + i + "]"); i++) {
			names.add(r.p("page[tag_list][" + i + "]"));
		}
		return names.isEmpty() && !r.has("page[tag_list]") ? null : names;
	}

	private void setTags(User u, Page p, List<String> names) {
		p.tagIds.clear();
		for (String name : names) {
			if (!name.trim().isEmpty()) {
				p.tagIds.add(data.tag(u, NasData.escape(name)).id);
			}
		}
	}

	private Resp pageMk(Req r, User u, boolean upload) {
		Note n = data.visibleNote(u, r.i("page[note_id]", u.defaultNoteId));
		if (n == null) {
			return status(209, "note removed");
		}
		Book b = data.bookOf(n);
		if (!data.edits(u, b)) {
			return status(102, "no permission");
		}
		Page p = data.newPage(u, n, r.p("page[page_name]") == null ? "Untitled" : r.p("page[page_name]"));
		if (r.p("page[source_url]") != null) {
			p.sourceUrl = r.p("page[source_url]");
		}
		p.sort = r.i("page[sort]", p.sort);
		p.pageType = r.i("page[page_type]", p.pageType);
		if (r.p("page[content]") != null) {
			p.content = r.p("page[content]");
		}
		if (r.p("page[memo]") != null) {
			p.memo = r.p("page[memo]");
		}
		if (r.p("page[encrypt_code]") != null && !r.p("page[encrypt_code]").isEmpty()) {
			p.encryptCode = r.p("page[encrypt_code]");
		}
		List<String> names = tagNames(r);
		if (names != null) {
			setTags(u, p, names);
		}
		return upload ? ok("server_id", p.id) : ok("book_id", b.id, "note_id", n.id, "page_id", p.id, "ver", p.ver);
	}

	private Resp page(Req r, User u, int id, String op) {
		Page p = data.visiblePage(u, id);
		if (p == null) {
			return op.equals("read") || op.equals("file") || op.startsWith("attachement/read/") ? notFound() : status(211, "page removed");
		}
		Note n = data.noteOf(p);
		Book b = data.bookOf(n);
		long now = System.currentTimeMillis();
		if (op.equals("read")) {
			String code = r.p("encrypt_code");
			boolean unlocked = p.encryptCode != null && p.encryptCode.equals(code);
			if (p.encryptCode != null && r.method.equals("POST") && !unlocked) {
				return status(103, "wrong password");
			}
			return ok("page", pageJson(u, p, true, unlocked));
		}
		if (op.equals("file")) {
			return raw(200, (p.encryptCode == null ? p.content : "").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}
		if (op.startsWith("attachement/read/")) {
			Blob f = attachment(p, decodePath(op.substring("attachement/read/".length())));
			return f == null ? notFound() : raw(200, f.data, f.mime);
		}
		if (!data.edits(u, b)) {
			return status(102, "no permission");
		}
		switch (op) {
		case "edit":
			return pageEdit(r, u, p, now);
		case "rm":
			data.trash(u, p, now);
			return ok();
		case "move": {
			Note to = data.visibleNote(u, r.i("note_id", -1));
			if (to == null) {
				return status(209, "note removed");
			}
			if (!data.edits(u, data.bookOf(to))) {
				return status(102, "no permission");
			}
			p.noteId = to.id;
			p.updated = now;
			return ok();
		}
		case "encrypt": {
			String code = r.p("encrypt_code") == null ? "" : r.p("encrypt_code");
			if (r.has("decrypt")) {
				if (p.encryptCode == null || !p.encryptCode.equals(code)) {
					return status(103, "wrong password");
				}
				p.encryptCode = null;
			} else {
				if (p.encryptCode != null || code.isEmpty()) {
					return status(103, "page already encrypted");
				}
				p.encryptCode = code;
			}
			p.ver++;
			p.updated = now;
			return ok("ver", p.ver);
		}
		case "set_password":
			if (p.encryptCode == null || !p.encryptCode.equals(r.p("password")) || r.p("new_password") == null || r.p("new_password").isEmpty()) {
				return status(103, "wrong password");
			}
			p.encryptCode = r.p("new_password");
			p.ver++;
			p.updated = now;
			return ok("ver", p.ver);
		case "public":
			if (p.publicLink.isEmpty()) {
				p.publicLink = data.newCode();
			}
			p.passCode = r.p("pass_code") == null ? "" : r.p("pass_code");
			p.publicType = p.passCode.isEmpty() ? 1 : 2;
			p.updated = now;
			return ok("public_link", p.publicLink);
		case "private":
			p.publicLink = "";
			p.passCode = "";
			p.publicType = 0;
			p.updated = now;
			return ok();
		case "image/add": {
			Part f = r.files.get("imgfile");
			if (f == null) {
				return status(-1, "no image");
			}
			Blob img = blob(f.filename, f.contentType, f.data);
			img.name = "img_" + img.id + "." + img.ext;
			p.images.put(img.name, img);
			String path = r.p("uploadpath") != null ? r.p("uploadpath") : r.base + "data/page/" + p.id;
			return raw(200, ("<img src=\"" + NasData.escape(path + "/" + img.name) + "\" />").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}
		case "add_image/base64": {
			if (r.p("file_base64") == null) {
				return status(-1, "no image");
			}
			String name = (r.p("file_name") == null ? "image" : r.p("file_name")) + "." + (r.p("file_ext") == null ? "" : r.p("file_ext"));
			Blob img = blob(name, null, Base64.getMimeDecoder().decode(r.p("file_base64")));
			img.name = "img_" + img.id + "." + img.ext;
			p.images.put(img.name, img);
			return ok("image_url", r.base + "data/page/" + p.id + "/" + img.name);
		}
		case "attachement/add": {
			Part f = r.files.get("files[]");
			if (f == null) {
				return status(-1, "no file", "files", new ArrayList<Object>());
			}
			Blob a = blob(f.filename, f.contentType, f.data);
			p.attachments.add(a);
			p.updated = now;
			String url = r.base + "api/v1/page/item-" + p.id + "/attachement/read/" + a.id;
			return ok("files", new ArrayList<Object>(Arrays.asList(o("name", a.name, "size", a.data.length, "url", url, "new_name", a.id + "." + a.ext))));
		}
		default:
			if (op.startsWith("attachement/rm/")) {
				Blob f = attachment(p, decodePath(op.substring("attachement/rm/".length())));
				if (f == null) {
					return status(209, "attachment removed");
				}
				p.attachments.remove(f);
				p.updated = now;
				return ok();
			}
			return notFound();
		}
	}

	private Blob blob(String fileName, String contentType, byte[] bytes) {
		Blob b = new Blob();
		b.id = data.newFileId();
		b.name = fileName == null ? "" : fileName;
		b.ext = ext(b.name);
		b.mime = mime(b.ext, contentType);
		b.data = bytes;
		b.time = System.currentTimeMillis();
		return b;
	}

	/** The attachment named by file id or by file name. */
	private static Blob attachment(Page p, String key) {
		for (Blob f : p.attachments) {
			if (f.id.equals(key) || f.name.equals(key)) {
				return f;
			}
		}
		return null;
	}

	private Resp pageEdit(Req r, User u, Page p, long now) {
		if (r.has("page[ver]") && r.i("page[ver]", -1) != p.ver) {
			// the edit was made on an older version: it is kept as a copy in the conflict note
			Note conflicts = data.notes.get(u.collisionNoteId);
			Page copy = data.newPage(u, conflicts, r.p("page[page_name]") == null ? p.name : r.p("page[page_name]"));
			copy.content = r.p("page[content]") == null ? p.content : r.p("page[content]");
			copy.sourceUrl = p.sourceUrl;
			copy.pageType = p.pageType;
			return status(208, "version collision", "collision_ver", p.ver);
		}
		if (r.has("page[note_id]")) {
			Note to = data.visibleNote(u, r.i("page[note_id]", -1));
			if (to == null) {
				return status(209, "note removed");
			}
			p.noteId = to.id;
		}
		if (r.p("page[page_name]") != null) {
			p.name = r.p("page[page_name]");
		}
		if (r.p("page[source_url]") != null) {
			p.sourceUrl = r.p("page[source_url]");
		}
		p.pageType = r.i("page[page_type]", p.pageType);
		if (r.p("page[content]") != null) {
			p.content = r.p("page[content]");
		}
		p.publicType = r.i("page[public_type]", p.publicType);
		List<String> names = tagNames(r);
		if (names != null) {
			setTags(u, p, names);
		}
		p.lastEditor = u.name;
		p.ver++;
		p.updated = now;
		Note n = data.noteOf(p);
		return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "ver", p.ver);
	}

	// ---- tags ----

	private Resp tagPages(Req r, User u, int tagId) {
		Tag t = data.tags.get(tagId);
		if (t == null) {
			return status(209, "tag removed", "page_list", new ArrayList<Object>());
		}
		List<Object> list = new ArrayList<Object>();
		for (Page p : data.pages.values()) {
			if (p.tagIds.contains(t.id) && data.visiblePage(u, p.id) != null) {
				list.add(pageJson(u, p, false, false));
			}
		}
		return ok("page_list", list);
	}

	private Resp tagEdit(Req r, User u) {
		Tag t = null;
		for (Tag x : data.tags.values()) {
			if (x.uid == u.uid && x.name.equals(r.p("tag_name"))) {
				t = x;
			}
		}
		String newName = r.p("new_tag_name") == null ? "" : NasData.escape(r.p("new_tag_name"));
		if (t == null || newName.trim().isEmpty()) {
			return status(209, "tag removed", "new_tag_id", "");
		}
		long now = System.currentTimeMillis();
		Tag same = data.tag(u, newName);
		for (Page p : data.pages.values()) {
			if (p.tagIds.contains(t.id)) {
				if (same != t) {
					p.tagIds.remove(t.id);
					p.tagIds.add(same.id);
				}
				p.updated = now;
			}
		}
		if (same != t) {
			data.tags.remove(t.id);
		}
		return ok("new_tag_id", String.valueOf(same.id));
	}

	// ---- tasks ----

	/** A page the user sees outside the system book (trash and conflict copies hold no live tasks or events). */
	private boolean live(User u, Page p) {
		return data.visiblePage(u, p.id) != null && data.bookOf(p).type != NasData.BOOK_TYPE_SYSTEM;
	}

	private Resp taskMk(Req r, User u) {
		Page p = data.pages.get(u.taskPageId);
		String taskId = r.p("task_id") == null || r.p("task_id").isEmpty() ? data.newCode() : r.p("task_id");
		String desc = r.p("description") == null ? "" : r.p("description");
		p.content = NasData.append(p.content, NasData.taskLi(taskId, "TRUE".equalsIgnoreCase(r.p("is_done")), NasData.escape(desc)));
		return taskDone(u, p, taskId);
	}

	private Resp taskDone(User u, Page p, String taskId) {
		p.ver++;
		p.updated = System.currentTimeMillis();
		p.lastEditor = u.name;
		Note n = data.noteOf(p);
		return ok("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "task_id", taskId, "ver", p.ver);
	}

	private Resp task(Req r, User u, String taskId, String op) {
		boolean edit = op.equals("edit");
		if (!edit && !op.equals("done") && !op.equals("notdone")) {
			return notFound();
		}
		boolean done = edit ? "TRUE".equalsIgnoreCase(r.p("is_done")) : op.equals("done");
		for (Page p : data.pages.values()) {
			if (!live(u, p)) {
				continue;
			}
			String content = NasData.setTask(p.content, taskId, done, edit ? (r.p("description") == null ? "" : r.p("description")) : null);
			if (content != null) {
				if (!data.edits(u, data.bookOf(p))) {
					return status(102, "no permission");
				}
				p.content = content;
				return taskDone(u, p, taskId);
			}
		}
		return status(209, "task removed");
	}

	private Resp taskList(User u) {
		List<Object> list = new ArrayList<Object>();
		for (Page p : data.pages.values()) {
			if (!live(u, p) || p.encryptCode != null) {
				continue;
			}
			List<Object> tasks = new ArrayList<Object>();
			for (Task t : NasData.tasks(p.content)) {
				tasks.add(o("is_done", t.done ? 1 : 0, "description", t.description, "task_id", t.taskId));
			}
			if (!tasks.isEmpty()) {
				Note n = data.noteOf(p);
				list.add(o("book_id", n.bookId, "note_id", n.id, "page_id", p.id, "page_name", p.name, "task_list", tasks));
			}
		}
		return ok("task_by_page", list);
	}

	// ---- calendar ----

	private static long parseTime(String s) throws ParseException {
		return new SimpleDateFormat(s.trim().length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm").parse(s.trim()).getTime();
	}

	private Resp calendarList(Req r, User u) {
		long from, to;
		try {
			Calendar c = Calendar.getInstance();
			if (r.has("start_date") && r.has("end_date")) {
				from = parseTime(r.p("start_date").substring(0, 10));
				c.setTimeInMillis(parseTime(r.p("end_date").substring(0, 10)));
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				c.clear();
				c.set(r.i("year", 0), r.i("month", 1) - 1, 1);
				from = c.getTimeInMillis();
				c.add(Calendar.MONTH, 1);
			}
			to = c.getTimeInMillis();
		} catch (ParseException | RuntimeException e) {
			return status(-1, "bad date");
		}
		List<Object> list = new ArrayList<Object>();
		for (Page p : data.pages.values()) {
			if (!live(u, p) || p.encryptCode != null) {
				continue;
			}
			for (Event e : NasData.events(p.content)) {
				try {
					long start = parseTime(e.start), end = parseTime(e.end);
					if (start < to && end >= from) {
						list.add(o("page_id", p.id, "start_time", start, "end_time", end, "description", e.description,
								"calendar_id", e.calendarId == null ? "" : e.calendarId, "all_day", e.allDay));
					}
				} catch (ParseException ex) {
					// an event the app could not read either: left out
				}
			}
		}
		return ok("calendar_list", list);
	}

	private Resp calendarSet(Req r, User u, boolean mk) {
		Event e = new Event();
		e.allDay = "TRUE".equalsIgnoreCase(r.p("all_day"));
		e.start = r.p("start_date") == null ? "" : r.p("start_date").trim();
		e.end = r.p("end_date") == null ? e.start : r.p("end_date").trim();
		if (e.allDay) {
			e.start = e.start.substring(0, Math.min(10, e.start.length()));
			e.end = e.start;
		}
		e.description = r.p("description") == null ? "" : r.p("description");
		e.calendarId = r.p("calendar_id") == null || r.p("calendar_id").isEmpty() ? data.newCode() : r.p("calendar_id");
		try {
			parseTime(e.start);
			parseTime(e.end);
		} catch (ParseException | RuntimeException ex) {
			return status(-1, "bad date");
		}
		Page target = null;
		if (mk) {
			target = data.pages.get(u.calendarPageId);
			target.content = NasData.append(target.content, NasData.eventDiv(e));
		} else {
			for (Page p : data.pages.values()) {
				if (live(u, p) && data.edits(u, data.bookOf(p))) {
					String content = NasData.setEvent(p.content, e);
					if (content != null) {
						p.content = content;
						target = p;
						break;
					}
				}
			}
			if (target == null) {
				return status(209, "event removed");
			}
		}
		target.ver++;
		target.updated = System.currentTimeMillis();
		target.lastEditor = u.name;
		return ok("page_id", target.id, "ver", target.ver, "calendar_id", e.calendarId);
	}

	// ---- dump and sync ----

	private Resp dumpMeta(Req r, User u) {
		long since = r.l("last_dump_time", 0) * 1000;
		List<Object> books = new ArrayList<Object>(), notes = new ArrayList<Object>(), pages = new ArrayList<Object>();
		for (Book b : data.books.values()) {
			if (data.sees(u, b) && changed(b.enabled, b.updated, since)) {
				books.add(bookJson(u, b, false));
			}
		}
		for (Note n : data.notes.values()) {
			if (data.sees(u, data.bookOf(n)) && changed(n.enabled, n.updated, since)) {
				notes.add(noteJson(u, n));
			}
		}
		for (Page p : data.pages.values()) {
			if (data.sees(u, data.bookOf(p)) && changed(p.enabled, p.updated, since)) {
				pages.add(pageJson(u, p, false, false));
			}
		}
		return ok("book_list", books, "note_list", notes, "page_list", pages);
	}

	/** A first dump (since 0) lists what exists; a later one what changed since, removals included. */
	private static boolean changed(boolean enabled, long updated, long since) {
		return since <= 0 ? enabled : updated >= since;
	}

	/**
	 * Compares the client's metas (update_time in seconds) with the server's books, notes and
	 * pages. last_sync_time is taken as the app's SyncApi sends it: in milliseconds. Actions:
	 * download (the server's is newer or new to the client), upload (the client's is newer),
	 * delete (removed on the server, or never on it).
	 */
	private Resp sync(Req r, User u) {
		long last = r.l("last_sync_time", 0);
		Map<String, Map<String, Object>> client = new LinkedHashMap<String, Map<String, Object>>();
		for (int i = 0; r.has("sync_meta[" + i + "][data_type]"); i++) {
			String pre = "sync_meta[" + i + "]";
			Map<String, Object> m = o("data_type", r.p(pre + "[data_type]"), "server_id", r.i(pre + "[server_id]", -1),
					"enabled", r.i(pre + "[enabled]", 1), "update_time", r.l(pre + "[update_time]", 0),
					"file_feature", r.p(pre + "[file_feature]") == null ? "" : r.p(pre + "[file_feature]"));
			client.put(m.get("data_type") + ":" + m.get("server_id"), m);
		}
		List<Object> out = new ArrayList<Object>();
		for (Book b : data.books.values()) {
			if (data.sees(u, b)) {
				syncItem(out, client, last, "book", b.id, b.enabled, b.updated, "");
			}
		}
		for (Note n : data.notes.values()) {
			if (data.sees(u, data.bookOf(n))) {
				syncItem(out, client, last, "note", n.id, n.enabled, n.updated, "");
			}
		}
		for (Page p : data.pages.values()) {
			if (data.sees(u, data.bookOf(p))) {
				syncItem(out, client, last, "page", p.id, p.enabled, p.updated, md5(p.content));
			}
		}
		for (Map<String, Object> c : client.values()) {
			c.put("enabled", 0);
			c.put("action", "delete");
			out.add(c);
		}
		return ok("modified_data", out);
	}

	private static void syncItem(List<Object> out, Map<String, Map<String, Object>> client, long last, String type, int id, boolean enabled, long updated,
			String feature) {
		Map<String, Object> c = client.remove(type + ":" + id);
		long seconds = updated / 1000;
		String action = null;
		if (c != null) {
			long theirs = (Long) c.get("update_time");
			if (!enabled) {
				action = ((Integer) c.get("enabled")) != 0 ? "delete" : null;
			} else if (seconds > theirs) {
				action = "download";
			} else if (seconds < theirs) {
				action = "upload";
			}
		} else if (changed(enabled, updated, last)) {
			action = enabled ? "download" : "delete";
		}
		if (action != null) {
			out.add(o("data_type", type, "server_id", id, "enabled", enabled ? 1 : 0, "update_time", seconds, "file_feature", feature, "action", action));
		}
	}

	/** One item sent by sync/upload; the app sends pages, with the page[...] fields of page/mk. */
	private Resp syncUpload(Req r, User u) {
		if (r.p("data_type") != null && !r.p("data_type").equals("page")) {
			return status(-1, "unknown data type");
		}
		return pageMk(r, u, true);
	}
}
