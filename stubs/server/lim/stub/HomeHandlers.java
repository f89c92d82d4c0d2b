package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend: the home page (10000: advisers and KOLs, newest cards with a home image, most
 * read cards) and the hot-cards page (10001), computed from Store.users, Store.follows and Store.cards.
 */
final class HomeHandlers {

	private HomeHandlers() {
	}

	static final int HOME_CARDS = 3;
	static final int HOT_CARDS = 3;
	static final int KOLS = 10;

	static void register(HttpBackend b) {
		Store s = b.store;

		b.on(10000, req -> {
			String me = str(req, "username");
			// advisers: those I follow, then those I have conversations with
			Set<String> ia = new LinkedHashSet<>(s.follows.getOrDefault(me, new LinkedHashMap<>()).keySet());
			for (String c : str(req, "conversationUsernames").split(";")) {
				if (!c.trim().isEmpty()) ia.add(c.trim());
			}
			JSONArray iaList = new JSONArray();
			for (String u : ia) {
				JSONObject p = b.profile(u);
				if (p != null && p.getIntValue("isIA") == 1) iaList.add(homeUser(p));
			}
			// KOLs, most followed first
			List<JSONObject> kols = new ArrayList<>();
			for (JSONObject p : s.users.values()) {
				if (p.getIntValue("isKol") == 1) kols.add(p);
			}
			kols.sort(Comparator.comparingInt((JSONObject p) -> -b.fans(p.getString("username")).size()));
			JSONArray kolList = new JSONArray();
			for (JSONObject p : kols.subList(0, Math.min(KOLS, kols.size()))) kolList.add(homeUser(p));
			// home cards: newest cards that have a home image
			List<JSONObject> home = new ArrayList<>();
			for (JSONObject c : s.cards.values()) {
				String img = c.getString("homeImg");
				if (img != null && !img.isEmpty()) home.add(c);
			}
			home.sort(Comparator.comparingLong((JSONObject c) -> -c.getLongValue("createTime")));
			JSONArray homeList = new JSONArray();
			for (JSONObject c : home.subList(0, Math.min(HOME_CARDS, home.size()))) homeList.add(card(b, c));
			JSONArray hotList = new JSONArray();
			List<JSONObject> hot = hot(s);
			for (JSONObject c : hot.subList(0, Math.min(HOT_CARDS, hot.size()))) hotList.add(card(b, c));

			JSONObject r = HttpBackend.ok();
			r.put("iaUserList", iaList);
			r.put("kolUserList", kolList);
			r.put("homeCardList", homeList);
			r.put("hotCardList", hotList);
			return r;
		});

		// 10001: all cards, most read first, paged (pageNo from 1)
		b.on(10001, req -> {
			int pageNo = Math.max(1, req.getIntValue("pageNo"));
			int pageSize = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 10;
			List<JSONObject> hot = hot(s);
			JSONArray list = new JSONArray();
			for (int i = (pageNo - 1) * pageSize; i < Math.min(hot.size(), pageNo * pageSize); i++) {
				list.add(card(b, hot.get(i)));
			}
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});
	}

	/** Cards by number of readers, then newest first. */
	static List<JSONObject> hot(Store s) {
		List<JSONObject> l = new ArrayList<>(s.cards.values());
		l.sort(Comparator.comparingInt((JSONObject c) -> -size(c.getJSONArray("readers")))
				.thenComparingLong(c -> -c.getLongValue("createTime")));
		return l;
	}

	private static int size(JSONArray a) {
		return a == null ? 0 : a.size();
	}

	/** HomeUserBean: username, nickName, avatar. */
	static JSONObject homeUser(JSONObject p) {
		JSONObject o = new JSONObject();
		o.put("username", p.getString("username"));
		o.put("nickName", p.getString("nickname"));
		o.put("avatar", p.getString("httpico"));
		return o;
	}

	/** A card as PublisherCardBean (the home lists' bean): publisher name and whether it is an organisation. */
	static JSONObject card(HttpBackend b, JSONObject c) {
		String owner = c.getString("owner");
		JSONObject p = owner == null ? null : b.profile(owner);
		JSONObject o = new JSONObject();
		o.put("cardId", String.valueOf(c.getLongValue("cardId")));
		o.put("title", nz(c.getString("title")));
		o.put("homeImg", nz(c.getString("homeImg")));
		o.put("headImg", nz(c.getString("headImg")));
		o.put("fromName", p == null ? nz(owner) : p.getString("nickname"));
		o.put("fromUsername", nz(owner));
		o.put("smallText", nz(c.getString("smallText")));
		o.put("createTime", HttpBackend.date(c.getLongValue("createTime")));
		o.put("isDepartment", p == null ? 0 : p.getIntValue("isDepartment"));
		return o;
	}

	private static String nz(String v) {
		return v == null ? "" : v;
	}
}
