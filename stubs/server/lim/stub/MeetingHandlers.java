package lim.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the app's HTTP backend: the requestData.do transcodes of the lmeeting module
 * (cn.galtevio.lmeeting.utils.MyServerUtil), answered from Store.meetings / zoomSources / zoomTokens
 * and Store.users. A meeting record: {id, title, startTime, duration, number, sourceId, sourceToken,
 * userToken (the host's Zoom token: the host starts the meeting, everybody else joins), status};
 * no client screen creates meetings or Zoom resources, so they are put into the Store directly.
 * <ul>
 * <li>16001 {orgId, userPhone} -> {name, zoomToken, username, orgId}: name = the user's nickname
 * (else username); zoomToken = the user's Zoom token, made on first use.</li>
 * <li>16002 {roomId} -> the stored meeting.</li>
 * <li>16003 {type} -> {res: {key, secret, domain}} of the Zoom resource of that type.</li>
 * <li>16004 {meetingId, status} -> sets the status of the meeting with that id (or roomId).</li>
 * </ul>
 */
final class MeetingHandlers {

	static void register(final HttpBackend b) {
		b.on(16001, req -> userInfo(b, req));
		b.on(16002, req -> meetingInfo(b, req));
		b.on(16003, req -> zoomSource(b, req));
		b.on(16004, req -> updateStatus(b, req));
	}

	private static JSONObject userInfo(HttpBackend b, JSONObject req) {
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

	private static JSONObject meetingInfo(HttpBackend b, JSONObject req) {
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

	private static JSONObject zoomSource(HttpBackend b, JSONObject req) {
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

	private static JSONObject updateStatus(HttpBackend b, JSONObject req) {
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
