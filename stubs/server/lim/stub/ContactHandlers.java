package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's HTTP backend: search of people, institutions and cards (2009 by category, also groups; 2022
 * combined).
 * People are accounts that are not institutions, institutions are accounts with isDepartment 1; either matches on
 * nickname, username or account ("智联信号"). Cards match on title or summary, groups on display name.
 */
final class ContactHandlers {

	private ContactHandlers() {
	}

	static void register(HttpBackend b) {
		// 2022: combined search, all three lists
		b.on(2022, req -> {
			String q = str(req, "searchInfo").trim();
			if (q.isEmpty()) return HttpBackend.fail("请输入查找内容");
			JSONObject r = HttpBackend.ok();
			r.put("userList", users(b, q, false));
			r.put("roleList", users(b, q, true));
			r.put("cardList", cards(b, q));
			return r;
		});

		// 2009: one category, searchType 1 people, 2 institutions (dataList), 3 cards (cardList), 4 groups (roomList)
		b.on(2009, req -> {
			String q = str(req, "searchInfo").trim();
			if (q.isEmpty()) return HttpBackend.fail("请输入查找内容");
			int type = req.getIntValue("searchType");
			JSONObject r = HttpBackend.ok();
			if (type == 1 || type == 2) {
				r.put("dataList", users(b, q, type == 2));
			} else if (type == 3) {
				r.put("cardList", cards(b, q));
			} else if (type == 4) {
				r.put("roomList", rooms(b, q));
			} else {
				return HttpBackend.fail("不支持的查找类型");
			}
			r.put("reason", "查找成功");
			return r;
		});
	}

	private static JSONArray users(HttpBackend b, String q, boolean institutions) {
		JSONArray list = new JSONArray();
		for (JSONObject p : new ArrayList<>(b.store.users.values())) {
			if ((p.getIntValue("isDepartment") == 1) != institutions) continue;
			if (contains(p, q, "nickname", "username", "account", "departmentName")) {
				list.add(b.userInfo(p.getString("username"), null));
			}
		}
		return list;
	}

	private static JSONArray cards(HttpBackend b, String q) {
		JSONArray list = new JSONArray();
		for (JSONObject c : b.store.cards.values()) {
			if (!contains(c, q, "title", "smallText")) continue;
			JSONObject o = new JSONObject();
			o.put("cardId", c.getLongValue("cardId"));
			o.put("cardTitle", nz(c.getString("title")));
			o.put("cardImg", nz(c.getString("headImg")));
			o.put("smallText", nz(c.getString("smallText")));
			o.put("createTime", HttpBackend.date(c.getLongValue("createTime")));
			list.add(o);
		}
		return list;
	}

	/** Rooms whose display name holds q, as the client's Room: avatars and members ";"-separated. */
	private static JSONArray rooms(HttpBackend b, String q) {
		JSONArray list = new JSONArray();
		for (Store.Room r : b.store.rooms.values()) {
			if (r.naturalName == null || !r.naturalName.contains(q)) continue;
			List<String> icons = new ArrayList<>();
			StringBuilder usernames = new StringBuilder();
			for (String u : r.affiliated()) {
				JSONObject p = b.profile(u);
				if (p != null && icons.size() < 5) icons.add(p.getString("httpico"));
				usernames.append(u).append(';');
			}
			JSONObject o = new JSONObject();
			o.put("roomid", r.name);
			o.put("name", r.name);
			o.put("roomname", r.naturalName);
			o.put("avatar", String.join(";", icons));
			o.put("usernames", usernames.toString());
			list.add(o);
		}
		return list;
	}

	private static boolean contains(JSONObject o, String q, String... keys) {
		for (String k : keys) {
			String v = o.getString(k);
			if (v != null && v.contains(q)) return true;
		}
		return false;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
