package lim.stub;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * requestData.do transcodes of the lmeeting module (cn.galtevio.lmeeting.utils.MyServerUtil),
 * answered from Store.meetings / zoomSources / zoomTokens and Store.users:
 * <ul>
 * <li>16001 {orgId, userPhone} -> {name, zoomToken, username, orgId}: name = the user's nickname
 * (else username); zoomToken = the user's Zoom token, made on first use.</li>
 * <li>16002 {roomId} -> the stored meeting {id, roomId, title, startTime, duration, number,
 * sourceType, sourceId, sourceToken, userToken, host, status}.</li>
 * <li>16003 {type} -> {res: {key, secret, domain}} of the Zoom resource of that type.</li>
 * <li>16004 {meetingId, status} -> sets the status of the meeting with that id (or roomId).</li>
 * <li>16005 {host, title, startTime?, duration?, roomId?, number?, sourceType?, sourceId?,
 * sourceToken?} -> creates a meeting (host = username; its userToken is the host's Zoom token,
 * so the host starts it and everybody else joins).</li>
 * <li>16006 {type, key, secret, domain?} -> registers the Zoom resource of that type.</li>
 * </ul>
 * 16005 and 16006 are not sent by the app (no client screen creates meetings); tests and setup
 * code send them over HTTP (HttpBackend.requestData) or call the static methods here.
 */
public class MeetingHandlers {

	public static final int USER_INFO = 16001;
	public static final int MEETING_INFO = 16002;
	public static final int ZOOM_SOURCE = 16003;
	public static final int UPDATE_STATUS = 16004;
	public static final int CREATE_MEETING = 16005;
	public static final int SET_ZOOM_SOURCE = 16006;

	static void register(final HttpBackend b) {
		b.on(USER_INFO, req -> userInfo(b, req));
		b.on(MEETING_INFO, req -> meetingInfo(b, req));
		b.on(ZOOM_SOURCE, req -> zoomSource(b, req));
		b.on(UPDATE_STATUS, req -> updateStatus(b, req));
		b.on(CREATE_MEETING, req -> createMeeting(b, req));
		b.on(SET_ZOOM_SOURCE, req -> setZoomSource(b, req));
	}

	public static JSONObject userInfo(HttpBackend b, JSONObject req) {
		Store store = b.store;
		String phone = req.getString("userPhone");
		synchronized (store) {
			JSONObject user = b.profile(phone);
			if (user == null) {
				return HttpBackend.fail("用户不存在");
			}
			String nickname = user.getString("nickname");
			JSONObject ret = HttpBackend.ok();
			ret.put("username", phone);
			ret.put("name", nickname == null || nickname.isEmpty() ? phone : nickname);
			ret.put("zoomToken", zoomToken(store, phone));
			ret.put("orgId", req.getString("orgId"));
			return ret;
		}
	}

	public static JSONObject meetingInfo(HttpBackend b, JSONObject req) {
		Store store = b.store;
		synchronized (store) {
			JSONObject m = find(store, req.getString("roomId"));
			if (m == null) {
				return HttpBackend.fail("课堂不存在");
			}
			JSONObject ret = HttpBackend.ok();
			ret.putAll(m);
			return ret;
		}
	}

	public static JSONObject zoomSource(HttpBackend b, JSONObject req) {
		Store store = b.store;
		Integer type = req.getInteger("type");
		synchronized (store) {
			JSONObject src = type == null ? null : store.zoomSources.get(type);
			if (src == null) {
				return HttpBackend.fail("没有可用的会议资源");
			}
			JSONObject ret = HttpBackend.ok();
			ret.put("res", new JSONObject(src));
			return ret;
		}
	}

	public static JSONObject updateStatus(HttpBackend b, JSONObject req) {
		Store store = b.store;
		Integer status = req.getInteger("status");
		if (status == null) {
			return HttpBackend.fail("缺少状态");
		}
		synchronized (store) {
			JSONObject m = find(store, req.getString("meetingId"));
			if (m == null) {
				return HttpBackend.fail("课堂不存在");
			}
			m.put("status", status);
			JSONObject ret = HttpBackend.ok();
			ret.putAll(m);
			return ret;
		}
	}

	public static JSONObject createMeeting(HttpBackend b, JSONObject req) {
		Store store = b.store;
		String host = req.getString("host");
		String title = req.getString("title");
		if (title == null || title.isEmpty()) {
			return HttpBackend.fail("缺少课堂标题");
		}
		synchronized (store) {
			if (!b.userExists(host)) {
				return HttpBackend.fail("主持人不存在");
			}
			long id = store.newId();
			String roomId = req.containsKey("roomId") ? req.getString("roomId") : "room" + id;
			if (store.meetings.containsKey(roomId)) {
				return HttpBackend.fail("课堂已存在");
			}
			JSONObject m = new JSONObject(true);
			m.put("id", String.valueOf(id));
			m.put("roomId", roomId);
			m.put("title", title);
			m.put("startTime", req.containsKey("startTime") ? req.getString("startTime")
					: new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			m.put("duration", req.containsKey("duration") ? req.getIntValue("duration") : 60);
			m.put("number", req.containsKey("number") ? req.getString("number")
					: String.valueOf(800000000L + id));
			m.put("sourceType", req.containsKey("sourceType") ? req.getIntValue("sourceType") : 2);
			m.put("sourceId", req.containsKey("sourceId") ? req.getString("sourceId") : host);
			m.put("sourceToken", req.containsKey("sourceToken") ? req.getString("sourceToken") : newToken());
			m.put("host", host);
			m.put("userToken", zoomToken(store, host));
			m.put("status", 0);
			store.meetings.put(roomId, m);
			JSONObject ret = HttpBackend.ok();
			ret.putAll(m);
			return ret;
		}
	}

	public static JSONObject setZoomSource(HttpBackend b, JSONObject req) {
		Store store = b.store;
		Integer type = req.getInteger("type");
		String key = req.getString("key"), secret = req.getString("secret");
		if (type == null || key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
			return HttpBackend.fail("缺少 type/key/secret");
		}
		JSONObject src = new JSONObject(true);
		src.put("key", key);
		src.put("secret", secret);
		src.put("domain", req.containsKey("domain") ? req.getString("domain") : "zoom.us");
		synchronized (store) {
			store.zoomSources.put(type, src);
		}
		JSONObject ret = HttpBackend.ok();
		ret.put("res", new JSONObject(src));
		return ret;
	}

	/** The meeting with this roomId, else the one with this id; null if none. */
	private static JSONObject find(Store store, String idOrRoom) {
		if (idOrRoom == null) {
			return null;
		}
		JSONObject m = store.meetings.get(idOrRoom);
		if (m != null) {
			return m;
		}
		for (JSONObject each : store.meetings.values()) {
			if (idOrRoom.equals(each.getString("id"))) {
				return each;
			}
		}
		return null;
	}

	private static String zoomToken(Store store, String username) {
		String token = store.zoomTokens.get(username);
		if (token == null) {
			token = newToken();
			store.zoomTokens.put(username, token);
		}
		return token;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
