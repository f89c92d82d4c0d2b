package lim.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's HTTP backend: POST requestData.do (form fields paramvalues + digest, dispatched by
 * "transcode" to the handlers registered by the *Handlers groups), POST upload.do (multipart), GET of uploaded files
 * under /files/, and the version JSON at URL_VERSION_UPDATE. Every reply is HTTP 200 "OK" with a JSON object body.
 * Handlers run while holding the Store's lock.
 */
public class HttpBackend {

	public interface Handler {
		JSONObject handle(JSONObject req) throws Exception;
	}

	public final Store store;
	private final String key;
	private final Map<Integer, Handler> handlers = new HashMap<>();
	private final Path fileDir;
	private HttpServer server;
	private ExecutorService pool;
	/** Absolute base of file URLs, ending in "/" (the app's URL_HOST); set by start() unless given. */
	private String baseUrl;
	/** Path the version JSON is served at (path of URL_VERSION_UPDATE). */
	private String versionPath = "/version.json";

	public HttpBackend(Store store, String key) {
		this.store = store;
		this.key = key == null ? "" : key;
		try {
			this.fileDir = Files.createTempDirectory("lim-http-files");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		synchronized (store) {
			// the release the app itself carries (AndroidManifest versionCode 1, versionName 1.0)
			store.release.putIfAbsent("versionCode", 1);
			store.release.putIfAbsent("versionName", "1.0");
			store.release.putIfAbsent("url", "");
		}
		AccountHandlers.register(this);
		SocialHandlers.register(this);
		MessageHandlers.register(this);
		HomeHandlers.register(this);
		MeetingHandlers.register(this);
		MeetingHandlers.register(this);
	}

	public void on(int transcode, Handler h) {
		handlers.put(transcode, h);
	}

	public static JSONObject ok() {
		JSONObject o = new JSONObject();
		o.put("result", 1);
		o.put("reason", "成功");
		return o;
	}

	public static JSONObject fail(String reason) {
		JSONObject o = new JSONObject();
		o.put("result", 0);
		o.put("reason", reason);
		return o;
	}

	/** A date as the client reads it: {"time": ms}. */
	public static JSONObject date(long ms) {
		JSONObject o = new JSONObject();
		o.put("time", ms);
		return o;
	}

	/** Sets the absolute base of file URLs (e.g. the app's URL_HOST); a missing final "/" is added. */
	public void setBaseUrl(String url) {
		this.baseUrl = url.endsWith("/") ? url : url + "/";
	}

	/** Serves the version JSON at this path (e.g. the path of URL_VERSION_UPDATE). */
	public void setVersionPath(String path) {
		this.versionPath = normalize(path);
	}

	/** Absolute URL of an uploaded file (stored name = key of Store.files). */
	public String fileUrl(String storedName) {
		try {
			return baseUrl + "files/" + URLEncoder.encode(storedName, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ profiles (shared by the handler groups)

	/** True if the username is a known account (profile or XMPP password). Caller holds the store lock. */
	public boolean userExists(String username) {
		return username != null && (store.users.containsKey(username) || store.passwords.containsKey(username));
	}

	/**
	 * The stored profile record of a user, created with defaults when the account exists but has no profile yet;
	 * null for unknown names. Caller holds the store lock.
	 */
	public JSONObject profile(String username) {
		if (username == null) return null;
		JSONObject p = store.users.get(username);
		if (p == null) {
			if (!store.passwords.containsKey(username)) return null;
			p = newProfile(username, username);
			store.users.put(username, p);
		}
		return p;
	}

	/** A fresh profile record with every numeric field set. */
	public static JSONObject newProfile(String username, String nickname) {
		JSONObject p = new JSONObject();
		p.put("username", username);
		p.put("nickname", nickname == null ? username : nickname);
		p.put("httpico", "");
		p.put("ico", "");
		p.put("account", "");
		p.put("sex", 0);
		p.put("country", "");
		p.put("province", "");
		p.put("city", "");
		p.put("area", "");
		p.put("autograph", "");
		p.put("isDepartment", 0);
		p.put("isIA", 0);
		p.put("isKol", 0);
		p.put("departmentId", "");
		p.put("departmentName", "");
		p.put("departmentAvatar", "");
		p.put("isneedagreeFriend", 1);
		p.put("isneedagreeTeamchat", 0);
		p.put("isneedagreeTempchat", 0);
		p.put("createTime", System.currentTimeMillis());
		return p;
	}

	/**
	 * UserInfo as the client maps it (bean UserInfoBean), seen by viewer (may be null): fid (follow id, "" if none) and
	 * followeach ("1"/"0") tell whether viewer follows username, fansnum counts username's followers, isMyOrg is 1 iff
	 * viewer manages this organisation. Null for unknown users. Caller holds the store lock.
	 */
	public JSONObject userInfo(String username, String viewer) {
		JSONObject p = profile(username);
		if (p == null) return null;
		JSONObject u = new JSONObject(new LinkedHashMap<String, Object>());
		for (Map.Entry<String, Object> e : p.entrySet()) {
			if (!"createTime".equals(e.getKey())) u.put(e.getKey(), e.getValue());
		}
		Long fid = viewer == null ? null : followId(viewer, username);
		u.put("fid", fid == null ? "" : String.valueOf(fid));
		u.put("fansnum", String.valueOf(fans(username).size()));
		u.put("followeach", fid != null ? "1" : "0");
		u.put("isMyOrg", viewer != null && store.orgManagers.getOrDefault(username, java.util.Collections.<String>emptySet())
				.contains(viewer) ? 1 : 0);
		return u;
	}

	/** Follow id if follower follows followee, else null. */
	public Long followId(String follower, String followee) {
		Map<String, Long> m = store.follows.get(follower);
		return m == null ? null : m.get(followee);
	}

	/** Usernames following this user, in follow order. */
	public List<String> fans(String username) {
		List<Map.Entry<String, Long>> l = new ArrayList<>();
		for (Map.Entry<String, Map<String, Long>> e : store.follows.entrySet()) {
			Long id = e.getValue().get(username);
			if (id != null) l.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), id));
		}
		l.sort(Map.Entry.comparingByValue());
		List<String> r = new ArrayList<>();
		for (Map.Entry<String, Long> e : l) r.add(e.getKey());
		return r;
	}

	/** Adds a system notice (5000) for toName; fromName "QISHI" means the system itself. */
	public void notice(String fromName, String toName, String message) {
		JSONObject n = new JSONObject();
		n.put("id", String.valueOf(store.newId()));
		n.put("fromName", fromName);
		n.put("toName", toName);
		n.put("message", message);
		n.put("createTime", System.currentTimeMillis());
		n.put("alreadyRead", "");
		store.notices.add(n);
	}

	// ------------------------------------------------------------------ server

	public void start(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::exchange);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		if (baseUrl == null) setBaseUrl("http://" + host + ":" + server.getAddress().getPort() + "/");
		System.out.println("[http] listening on " + host + ":" + server.getAddress().getPort());
	}

	/** Bound port (useful when started on port 0). */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	private static String normalize(String path) {
		String p = path.replaceAll("/{2,}", "/");
		return p.startsWith("/") ? p : "/" + p;
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = normalize(ex.getRequestURI().getRawPath());
			String method = ex.getRequestMethod();
			if (path.equals("/requestData.do")) {
				Map<String, String> form = new HashMap<>();
				parseForm(ex.getRequestURI().getRawQuery(), form);
				if ("POST".equalsIgnoreCase(method)) {
					parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), form);
				}
				sendJson(ex, 200, requestData(form.get("paramvalues"), form.get("digest")));
			} else if (path.equals("/upload.do") || path.equals("/uploadsmallandbig.do")) {
				sendJson(ex, 200, upload(ex));
			} else if (path.startsWith("/files/") && "GET".equalsIgnoreCase(method)) {
				serveFile(ex, path.substring("/files/".length()));
			} else if (path.equals(versionPath) && "GET".equalsIgnoreCase(method)) {
				JSONObject v;
				synchronized (store) {
					v = store.release.clone();
				}
				sendJson(ex, 200, v);
			} else {
				sendJson(ex, 404, fail("no such path: " + path));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			sendJson(ex, 500, fail(String.valueOf(t)));
		} finally {
			ex.close();
		}
	}

	/** Checks the digest, parses paramvalues and runs the handler of its transcode. */
	public JSONObject requestData(String paramvalues, String digest) {
		JSONObject resp;
		Object code = null;
		if (paramvalues == null) {
			resp = fail("缺少参数 paramvalues");
		} else if (digest == null || !digest.equalsIgnoreCase(md5Hex(paramvalues + key))) {
			resp = fail("签名校验失败");
		} else {
			JSONObject req;
			try {
				req = JSON.parseObject(paramvalues);
			} catch (Exception e) {
				req = null;
			}
			code = req == null ? null : req.get("transcode");
			Integer transcode = req == null ? null : req.getInteger("transcode");
			Handler h = transcode == null ? null : handlers.get(transcode);
			if (req == null) {
				resp = fail("参数不是 JSON 对象");
			} else if (h == null) {
				resp = fail("不支持的交易码 " + code);
			} else {
				try {
					synchronized (store) {
						resp = h.handle(req);
					}
					if (resp == null) resp = fail("无数据");
				} catch (Exception e) {
					e.printStackTrace();
					resp = fail("服务端处理失败：" + e);
				}
			}
		}
		if (!resp.containsKey("result")) resp.put("result", 1);
		if (!resp.containsKey("reason")) resp.put("reason", "1".equals(resp.getString("result")) ? "成功" : "失败");
		log("[http] " + code + " " + paramvalues + " -> " + toJson(resp));
		return resp;
	}

	// ------------------------------------------------------------------ files

	private JSONObject upload(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		String boundary = ct == null ? null : param(ct, "boundary");
		if (boundary == null) return fail("不是 multipart 请求");
		Map<String, String> fields = new HashMap<>();
		List<String> fileNames = new ArrayList<>();
		List<byte[]> fileData = new ArrayList<>();
		for (Part part : multipart(body, boundary)) {
			if (part.filename != null) {
				fileNames.add(part.filename);
				fileData.add(part.data);
			} else if (part.name != null) {
				fields.put(part.name, textValue(new String(part.data, StandardCharsets.UTF_8)));
			}
		}
		String username = fields.get("username");
		String ishead = fields.get("ishead");
		String digest = fields.get("digest");
		JSONObject resp;
		if (username == null || ishead == null) {
			resp = fail("缺少 username 或 ishead");
		} else if (digest == null || !digest.equalsIgnoreCase(md5Hex(username + "$" + ishead + key))) {
			resp = fail("签名校验失败");
		} else if (fileData.isEmpty()) {
			resp = fail("没有上传文件");
		} else {
			JSONArray list = new JSONArray();
			for (int i = 0; i < fileData.size(); i++) {
				String name = baseName(fileNames.get(i));
				String stored;
				synchronized (store) {
					stored = store.newId() + "_" + name;
				}
				Path p = fileDir.resolve(stored.replaceAll("[/\\\\:]", "_"));
				Files.write(p, fileData.get(i));
				JSONObject rec = new JSONObject();
				rec.put("name", name);
				rec.put("owner", username);
				rec.put("ishead", ishead);
				rec.put("path", p.toString());
				rec.put("size", fileData.get(i).length);
				rec.put("time", System.currentTimeMillis());
				if (fields.containsKey("idcardNo")) rec.put("idcardNo", fields.get("idcardNo"));
				synchronized (store) {
					store.files.put(stored, rec);
				}
				JSONObject item = new JSONObject();
				item.put("httpico", fileUrl(stored));
				item.put("orgurl", name);
				list.add(item);
			}
			resp = ok();
			resp.put("list", list);
		}
		log("[http] upload " + fields + " files=" + fileNames.size() + " -> " + toJson(resp));
		return resp;
	}

	private void serveFile(HttpExchange ex, String rawName) throws IOException {
		String name = URLDecoder.decode(rawName, "UTF-8");
		JSONObject rec;
		synchronized (store) {
			rec = store.files.get(name);
		}
		if (rec == null) {
			sendJson(ex, 404, fail("文件不存在"));
			return;
		}
		byte[] data = Files.readAllBytes(Path.of(rec.getString("path")));
		String type = URLConnection.guessContentTypeFromName(rec.getString("name"));
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** A multipart text value: Retrofit's Gson converter sends JSON ("alice" with quotes); plain text is kept. */
	static String textValue(String s) {
		String t = s.trim();
		if (t.startsWith("\"") && t.endsWith("\"") && t.length() >= 2) {
			try {
				Object v = JSON.parse(t);
				if (v instanceof String) return (String) v;
			} catch (Exception ignored) {
				// not JSON after all
			}
		}
		return s;
	}

	private static String baseName(String f) {
		int i = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
		String n = i >= 0 ? f.substring(i + 1) : f;
		return n.isEmpty() ? "file" : n;
	}

	static final class Part {
		String name;
		String filename;
		byte[] data;
	}

	static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd >= 0 && hdrEnd <= end) {
				String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
				Part p = new Part();
				for (String h : headers.split("\r\n")) {
					int c = h.indexOf(':');
					if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Disposition")) {
						p.name = param(h, "name");
						p.filename = param(h, "filename");
					}
				}
				int dataStart = hdrEnd + 4;
				p.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
				parts.add(p);
			}
			pos = next;
		}
		return parts;
	}

	/** Value of a header parameter like name="x" or boundary=abc. */
	static String param(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?:^|[;\\s])" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)",
						java.util.regex.Pattern.CASE_INSENSITIVE)
				.matcher(header);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ plumbing

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static String toJson(JSONObject o) {
		return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
	}

	private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] b = toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String s) {
		System.out.println(s.length() > 600 ? s.substring(0, 600) + "…" : s);
	}
}
