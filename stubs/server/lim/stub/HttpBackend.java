package lim.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's HTTP backend: POST requestData.do (form fields paramvalues + digest, dispatched by
 * "transcode" to the handlers registered by the *Handlers groups), POST upload.do (multipart), GET of uploaded files
 * under /files/, and the version JSON at URL_VERSION_UPDATE. Every reply is HTTP 200 "OK" with a JSON object body.
 * Handlers run while holding the Store's lock. Plain HTTP/1.1 on a server socket (keep-alive, Content-Length or
 * chunked bodies), because the app's loopj calls ask for "//requestData.do", which the JDK's HttpServer rejects.
 */
public class HttpBackend {

	public interface Handler {
		JSONObject handle(JSONObject req) throws Exception;
	}

	public final Store store;
	private final String key;
	private final Map<Integer, Handler> handlers = new HashMap<>();
	private final Path fileDir;
	private ServerSocket listener;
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
		TopicHandlers.register(this);
		ContactHandlers.register(this);
		ChatHandlers.register(this);
		RoomHandlers.register(this);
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
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "http-conn");
			t.setDaemon(true);
			return t;
		});
		Thread accept = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket c = listener.accept();
					pool.execute(() -> connection(c));
				} catch (IOException e) {
					if (!listener.isClosed()) e.printStackTrace();
				}
			}
		}, "http-accept-" + port());
		accept.setDaemon(true);
		accept.start();
		if (baseUrl == null) setBaseUrl("http://" + host + ":" + port() + "/");
		System.out.println("[http] listening on " + host + ":" + port());
	}

	/** Bound port (useful when started on port 0). */
	public int port() {
		return listener.getLocalPort();
	}

	public void stop() {
		try {
			if (listener != null) listener.close();
		} catch (IOException ignored) {
			// closing anyway
		}
		if (pool != null) pool.shutdownNow();
	}

	private static String normalize(String path) {
		String p = path.replaceAll("/{2,}", "/");
		return p.startsWith("/") ? p : "/" + p;
	}

	/** One parsed request. */
	private static final class Req {
		String method;
		String path;
		String query;
		final Map<String, String> headers = new HashMap<>();
		byte[] body;
		boolean keepAlive;
	}

	/** One reply. */
	private static final class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp json(int status, JSONObject o) {
			return new Resp(status, "application/json;charset=UTF-8", toJson(o).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void connection(Socket c) {
		try (Socket sock = c) {
			sock.setSoTimeout(120_000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				Req r = read(in, out);
				if (r == null) return;
				Resp resp;
				try {
					resp = route(r);
				} catch (Throwable t) {
					t.printStackTrace();
					resp = Resp.json(500, fail(String.valueOf(t)));
				}
				String reason = resp.status == 200 ? "OK" : resp.status == 404 ? "Not Found" : "Internal Server Error";
				String head = "HTTP/1.1 " + resp.status + " " + reason + "\r\n"
						+ "Content-Type: " + resp.type + "\r\n"
						+ "Content-Length: " + resp.body.length + "\r\n"
						+ "Connection: " + (r.keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.UTF_8));
				if (!"HEAD".equals(r.method)) out.write(resp.body);
				out.flush();
				if (!r.keepAlive) return;
			}
		} catch (IOException e) {
			// peer went away
		}
	}

	/** Reads one request; null at end of stream. */
	private static Req read(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) line = readLine(in);
		if (line == null) return null;
		String[] rl = line.split(" ");
		if (rl.length < 2) throw new IOException("bad request line: " + line);
		Req r = new Req();
		r.method = rl[0].toUpperCase(Locale.ROOT);
		String target = rl[1];
		String version = rl.length > 2 ? rl[2] : "HTTP/1.0";
		for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
			int i = h.indexOf(':');
			if (i > 0) r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
		}
		if (target.matches("(?i)https?://.*")) { // absolute form
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		r.path = normalize(q < 0 ? target : target.substring(0, q));
		r.query = q < 0 ? null : target.substring(q + 1);
		String conn = r.headers.getOrDefault("connection", "").toLowerCase(Locale.ROOT);
		r.keepAlive = version.equals("HTTP/1.1") ? !conn.contains("close") : conn.contains("keep-alive");
		if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				if (size == null) throw new IOException("truncated chunked body");
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
						// trailers ignored
					}
					break;
				}
				body.write(readN(in, n));
				readLine(in);
			}
			r.body = body.toByteArray();
		} else {
			String len = r.headers.get("content-length");
			r.body = len == null ? new byte[0] : readN(in, Integer.parseInt(len.trim()));
		}
		return r;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') break;
			b.write(c);
		}
		if (c < 0 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n) throw new IOException("truncated body");
		return b;
	}

	private Resp route(Req r) throws IOException {
		String path = r.path;
		if (path.equals("/requestData.do")) {
			Map<String, String> form = new HashMap<>();
			parseForm(r.query, form);
			if ("POST".equals(r.method)) parseForm(new String(r.body, StandardCharsets.ISO_8859_1), form);
			return Resp.json(200, requestData(form.get("paramvalues"), form.get("digest")));
		} else if (path.equals("/upload.do") || path.equals("/uploadsmallandbig.do")) {
			return Resp.json(200, upload(r.headers.get("content-type"), r.body));
		} else if (path.startsWith("/files/") && ("GET".equals(r.method) || "HEAD".equals(r.method))) {
			return file(path.substring("/files/".length()));
		} else if (path.equals(versionPath) && ("GET".equals(r.method) || "HEAD".equals(r.method))) {
			JSONObject v;
			synchronized (store) {
				v = store.release.clone();
			}
			return Resp.json(200, v);
		}
		return Resp.json(404, fail("no such path: " + path));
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

	private JSONObject upload(String ct, byte[] body) throws IOException {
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

	private Resp file(String rawName) throws IOException {
		String name = URLDecoder.decode(rawName, "UTF-8");
		JSONObject rec;
		synchronized (store) {
			rec = store.files.get(name);
		}
		if (rec == null) return Resp.json(404, fail("文件不存在"));
		String type = URLConnection.guessContentTypeFromName(rec.getString("name"));
		return new Resp(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(Path.of(rec.getString("path"))));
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

	private static String toJson(JSONObject o) {
		return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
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
