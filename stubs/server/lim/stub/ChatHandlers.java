package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's HTTP backend: chat settings and chat helpers. Per-user settings of a room or a one-to-one
 * peer (1209, 1210, 1212 over Store.roomToggles), room settings (1211 over Store.roomSettings), whether a member is
 * silenced (1122 over Store.roomSilences).
 */
final class ChatHandlers {

	private ChatHandlers() {
	}

	static void register(HttpBackend b) {
		Store s = b.store;

		// 1209: my settings for a room or a peer; defaults when never set
		b.on(1209, req -> {
			String u = str(req, "username");
			String room = str(req, "roomname");
			if (u.isEmpty() || room.isEmpty()) return HttpBackend.fail("缺少用户名或群名");
			JSONObject r = HttpBackend.ok();
			r.put("data", toggle(s, u, room));
			return r;
		});

		// 1210: change one setting: room_top, no_notice, temp_chat ("1"/"0") or change_nickname (flag = nickname)
		b.on(1210, req -> {
			String u = str(req, "username");
			String room = str(req, "roomname");
			String flag = str(req, "flag");
			String type = str(req, "flagType");
			if (!b.userExists(u)) return HttpBackend.fail("用户不存在");
			Store.Room r = s.rooms.get(room);
			if (r == null && !b.userExists(room)) return HttpBackend.fail("群聊或用户不存在");
			if (r != null && !r.affiliated().contains(u)) return HttpBackend.fail("您不是该群成员");
			String field = "room_top".equals(type) ? "stickStatus" : "no_notice".equals(type) ? "disturbedStatus"
					: "temp_chat".equals(type) ? "tempchatStatus" : "change_nickname".equals(type) ? "nickname" : null;
			if (field == null) return HttpBackend.fail("不支持的设置类型");
			if (!"nickname".equals(field) && !flag.matches("[01]")) return HttpBackend.fail("设置值无效");
			if ("nickname".equals(field) && r == null) return HttpBackend.fail("只能设置群昵称");
			JSONObject t = toggle(s, u, room);
			t.put(field, "nickname".equals(field) ? flag : Integer.valueOf(flag));
			s.roomToggles.put(u + "|" + room, t);
			JSONObject res = HttpBackend.ok();
			res.put("data", t.clone());
			return res;
		});

		// 1212: settings for many conversations, in the order of the parallel lists fromNames / toNames ("a;b;")
		b.on(1212, req -> {
			List<String> from = names(str(req, "fromNames"));
			List<String> to = names(str(req, "toNames"));
			if (from.size() != to.size()) return HttpBackend.fail("fromNames 与 toNames 数目不一致");
			JSONArray list = new JSONArray();
			for (int i = 0; i < from.size(); i++) list.add(toggle(s, from.get(i), to.get(i)));
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});

		// 1211: a room's settings
		b.on(1211, req -> {
			String room = str(req, "roomname");
			if (!s.rooms.containsKey(room)) return HttpBackend.fail("群聊不存在");
			JSONObject d = new JSONObject();
			d.put("id", room);
			for (String k : new String[] {"joinChecked", "nomemberSeeShared", "noTalk", "ghgaShareCard", "nogaAddMember"}) {
				JSONObject set = s.roomSettings.get(room);
				d.put(k, set == null ? 0 : set.getIntValue(k));
			}
			JSONObject r = HttpBackend.ok();
			r.put("data", d);
			return r;
		});

		// 1122: is memberName silenced in roomName (roomSilence only when so)
		b.on(1122, req -> {
			String room = str(req, "roomName");
			String member = str(req, "memberName");
			if (!s.rooms.containsKey(room)) return HttpBackend.fail("群聊不存在");
			if (member.isEmpty()) return HttpBackend.fail("缺少成员名");
			JSONObject r = HttpBackend.ok();
			if (s.roomSilences.getOrDefault(room, Collections.<String>emptySet()).contains(member)) {
				JSONObject silence = new JSONObject();
				silence.put("roomName", room);
				silence.put("userId", member);
				r.put("roomSilence", silence);
			}
			return r;
		});
	}

	/** The settings of username for roomname (a copy), with every field present. */
	static JSONObject toggle(Store s, String username, String roomname) {
		JSONObject t = new JSONObject();
		t.put("stickStatus", 0);
		t.put("disturbedStatus", 0);
		t.put("tempchatStatus", 1);
		t.put("nickname", "");
		JSONObject set = s.roomToggles.get(username + "|" + roomname);
		if (set != null) t.putAll(set);
		return t;
	}

	private static List<String> names(String joined) {
		List<String> l = new ArrayList<>();
		for (String n : joined.split(";")) {
			if (!n.isEmpty()) l.add(n);
		}
		return l;
	}

	private static String nz(String v) {
		return v == null ? "" : v;
	}
}
