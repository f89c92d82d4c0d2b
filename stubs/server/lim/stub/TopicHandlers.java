package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend: topics ("themes": publish, relay, feed, a user's or a room's timeline, likes,
 * comments, collects, delete), cards (my cards, add by URL, delete, article, read count, collect). Works on Store.topics,
 * Store.cards and Store.collections.
 *
 * Topic record (Store.topics, by numeric id): utId (String), owner (the author, or the room id for a room topic),
 * room (1 for a room topic), publisher (author's username), text, imgUrls ("u1;u2;"), cardId ("" for none),
 * shareTime (ms), friendType, shareUsers ("u1;u2;"), relayOf (utId or ""), relayCount, likes and collectors (JSONArray of
 * usernames), comments (JSONArray of {fromUser, toUser, content, time}).
 */
final class TopicHandlers {

	private TopicHandlers() {
	}

	static void register(HttpBackend b) {
		Store s = b.store;

		// ---------------------------------------------------------------- topics

		// 3001: publish a topic, relay one (utid), or save a card shared in a room as a room topic
		b.on(3001, req -> {
			JSONObject ut = req.getJSONObject("userTopic");
			JSONObject topic = ut == null ? null : ut.getJSONObject("topic");
			if (topic == null) return HttpBackend.fail("缺少主题内容");
			String owner = str(ut, "username");
			boolean room = s.rooms.containsKey(owner);
			String publisher = room ? str(topic, "publisher") : owner;
			if (!b.userExists(publisher)) return HttpBackend.fail("用户不存在");
			String cid = str(topic, "cid");
			if (!cid.isEmpty() && card(s, cid) == null) return HttpBackend.fail("卡片不存在");
			String relayOf = str(req, "utid");
			JSONObject parent = relayOf.isEmpty() ? null : topic(s, relayOf);
			if (!relayOf.isEmpty() && parent == null) return HttpBackend.fail("被转发的主题不存在");
			String text = str(topic, "text");
			String imgs = str(topic, "imgUrls");
			if (text.trim().isEmpty() && imgs.isEmpty() && cid.isEmpty() && parent == null)
				return HttpBackend.fail("主题内容为空");
			long id = s.newId();
			JSONObject t = new JSONObject();
			t.put("utId", String.valueOf(id));
			t.put("owner", owner);
			t.put("room", room ? 1 : 0);
			t.put("publisher", publisher);
			t.put("text", text);
			t.put("imgUrls", imgs);
			t.put("cardId", cid);
			t.put("shareTime", ut.getLongValue("shareTime") > 0 ? ut.getLongValue("shareTime") : System.currentTimeMillis());
			t.put("friendType", room ? "room" : str(req, "friendType"));
			t.put("shareUsers", str(ut, "shareUsers"));
			t.put("relayOf", relayOf);
			t.put("relayCount", 0);
			t.put("likes", new JSONArray());
			t.put("collectors", new JSONArray());
			t.put("comments", new JSONArray());
			s.topics.put(id, t);
			JSONObject r = HttpBackend.ok();
			if (parent != null) {
				parent.put("relayCount", parent.getIntValue("relayCount") + 1);
				r.put("newRelayCount", parent.getIntValue("relayCount"));
			} else {
				r.put("newRelayCount", 0);
			}
			r.put("utId", String.valueOf(id));
			return r;
		});

		// 3002: my feed: my topics and those of friends, of people I follow and of anyone who shared with me by name
		b.on(3002, req -> {
			String me = str(req, "userName");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject t : s.topics.values()) {
				if (t.getIntValue("room") == 1 || !visible(b, t, me)) continue;
				String a = t.getString("publisher");
				if (a.equals(me) || friends(s, a, me) || b.followId(me, a) != null || listed(t, me)) l.add(t);
			}
			return page(b, l, req, me);
		});

		// 3005: one user's topics as myUsername sees them, or a room's topics (isRoom 1)
		b.on(3005, req -> {
			String owner = str(req, "userName");
			boolean room = req.getIntValue("isRoom") == 1;
			String viewer = str(req, "myUsername");
			if (room ? !s.rooms.containsKey(owner) : !b.userExists(owner)) return HttpBackend.fail(room ? "群不存在" : "用户不存在");
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject t : s.topics.values()) {
				if (!owner.equals(t.getString("owner")) || (t.getIntValue("room") == 1) != room) continue;
				if (room || visible(b, t, viewer.isEmpty() ? owner : viewer)) l.add(t);
			}
			return page(b, l, req, viewer.isEmpty() ? owner : viewer);
		});

		// 3006: image URLs of a user's newest topics, at most pageSize
		b.on(3006, req -> {
			String u = str(req, "userName");
			int max = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 8;
			StringBuilder imgs = new StringBuilder();
			int n = 0;
			for (JSONObject t : newestFirst(s.topics.values())) {
				if (!u.equals(t.getString("owner")) || t.getIntValue("room") == 1) continue;
				for (String url : t.getString("imgUrls").split(";")) {
					if (!url.isEmpty() && n++ < max) imgs.append(url).append(';');
				}
			}
			JSONObject r = HttpBackend.ok();
			r.put("imgs", imgs.toString());
			return r;
		});

		// 3007: like or unlike
		b.on(3007, req -> {
			String me = str(req, "userName");
			JSONObject t = topic(s, str(req, "utId"));
			if (t == null) return HttpBackend.fail("主题不存在");
			if (!b.userExists(me)) return HttpBackend.fail("用户不存在");
			boolean liked = toggle(t.getJSONArray("likes"), me);
			JSONObject r = HttpBackend.ok();
			r.put("reason", liked ? "点赞" : "取消点赞");
			r.put("newAgreeCount", String.valueOf(t.getJSONArray("likes").size()));
			r.put("newAgreeNicknames", nicknames(b, t.getJSONArray("likes")));
			return r;
		});

		// 3009: collect a topic (once)
		b.on(3009, req -> {
			String me = str(req, "userName");
			JSONObject t = topic(s, str(req, "utId"));
			if (t == null) return HttpBackend.fail("主题不存在");
			if (!b.userExists(me)) return HttpBackend.fail("用户不存在");
			JSONArray c = t.getJSONArray("collectors");
			JSONObject r = HttpBackend.ok();
			if (c.contains(me)) {
				r.put("reason", "已收藏");
			} else {
				c.add(me);
				s.collections.add(collection(me, "utId", t.getString("utId")));
				r.put("reason", "收藏");
			}
			r.put("newCollectCount", String.valueOf(c.size()));
			r.put("newCollectUsernames", names(c));
			return r;
		});

		// 3019: uncollect a topic
		b.on(3019, req -> {
			String me = str(req, "userName");
			JSONObject t = topic(s, str(req, "utId"));
			if (t == null) return HttpBackend.fail("主题不存在");
			JSONArray c = t.getJSONArray("collectors");
			if (!c.remove(me)) return HttpBackend.fail("未收藏该主题");
			uncollect(s, me, "utId", t.getString("utId"));
			JSONObject r = HttpBackend.ok();
			r.put("reason", "取消收藏");
			r.put("newCollectCount", String.valueOf(c.size()));
			r.put("newCollectUsernames", names(c));
			return r;
		});

		// 3011: comment on a topic, or reply to a comment's author (toUser)
		b.on(3011, req -> {
			String from = str(req, "fromUser");
			String to = str(req, "toUser");
			String text = str(req, "comment");
			JSONObject t = topic(s, str(req, "utid"));
			if (t == null) return HttpBackend.fail("主题不存在");
			if (!b.userExists(from) || (!to.isEmpty() && !b.userExists(to))) return HttpBackend.fail("用户不存在");
			if (text.trim().isEmpty()) return HttpBackend.fail("评论内容为空");
			JSONObject c = new JSONObject();
			c.put("fromUser", from);
			c.put("toUser", to);
			c.put("content", text);
			c.put("time", System.currentTimeMillis());
			t.getJSONArray("comments").add(c);
			JSONObject r = HttpBackend.ok();
			r.put("newCommentCount", String.valueOf(t.getJSONArray("comments").size()));
			r.put("commentList", comments(b, t));
			return r;
		});

		// 3012: my collections (topics and cards), newest collect first
		b.on(3012, req -> {
			String me = str(req, "userName");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject c : s.collections) {
				if (me.equals(c.getString("userName"))) mine.add(0, c); // newest first, also within one millisecond
			}
			mine.sort(Comparator.comparingLong((JSONObject c) -> -c.getLongValue("collectTime")));
			JSONArray list = new JSONArray();
			int pageNo = Math.max(1, req.getIntValue("pageNo"));
			int size = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 20;
			for (int i = (pageNo - 1) * size; i < Math.min(mine.size(), pageNo * size); i++) {
				JSONObject c = mine.get(i);
				JSONObject item;
				if (c.containsKey("utId")) {
					item = topicBean(b, topic(s, c.getString("utId")), me);
				} else {
					item = new JSONObject();
					putCard(item, card(s, c.getString("cardId")));
					putNumbers(item);
				}
				item.put("collectTime", HttpBackend.date(c.getLongValue("collectTime")));
				list.add(item);
			}
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});

		// 3013: delete a topic, with its collects (relays of it stay)
		b.on(3013, req -> {
			JSONObject t = topic(s, str(req, "utid"));
			if (t == null) return HttpBackend.fail("主题不存在");
			s.topics.remove(Long.valueOf(t.getString("utId")));
			s.collections.removeIf(c -> t.getString("utId").equals(c.getString("utId")));
			JSONObject r = HttpBackend.ok();
			r.put("reason", "删除成功");
			return r;
		});

		// ---------------------------------------------------------------- cards

		// 3003: my cards, newest first
		b.on(3003, req -> {
			String me = str(req, "userName");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject c : s.cards.values()) {
				if (me.equals(c.getString("owner"))) mine.add(c);
			}
			mine.sort(Comparator.comparingLong((JSONObject c) -> -c.getLongValue("createTime")));
			int pageNo = Math.max(1, req.getIntValue("pageNo"));
			int size = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 20;
			JSONArray list = new JSONArray();
			for (int i = (pageNo - 1) * size; i < Math.min(mine.size(), pageNo * size); i++) list.add(userCard(mine.get(i)));
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});

		// 3010: one card
		b.on(3010, req -> {
			JSONObject c = card(s, str(req, "cardId"));
			if (c == null) return HttpBackend.fail("卡片不存在");
			JSONObject r = HttpBackend.ok();
			r.put("card", userCard(c));
			return r;
		});

		// 3014: cards by ids (unknown ids left out)
		b.on(3014, req -> {
			JSONObject map = new JSONObject();
			JSONArray ids = req.getJSONArray("cardIds");
			if (ids != null) {
				for (Object id : ids) {
					JSONObject c = card(s, String.valueOf(id));
					if (c != null) map.put(String.valueOf(id), userCard(c));
				}
			}
			JSONObject r = HttpBackend.ok();
			r.put("cardMap", map);
			return r;
		});

		// 3016: add a card that shows a web page
		b.on(3016, req -> {
			String url = str(req, "cardURL").trim();
			String me = str(req, "username");
			if (!b.userExists(me)) return HttpBackend.fail("用户不存在");
			if (!url.matches("(?i)https?://\\S+")) return HttpBackend.fail("卡片URL格式不正确");
			long id = s.newId();
			JSONObject c = new JSONObject();
			c.put("cardId", id);
			c.put("owner", me);
			c.put("title", url);
			c.put("homeImg", "");
			c.put("headImg", "");
			c.put("smallText", url);
			c.put("cardText", "<urlCard>" + url + "</urlCard>");
			c.put("createTime", System.currentTimeMillis());
			c.put("readers", new JSONArray());
			c.put("collectors", new JSONArray());
			s.cards.put(id, c);
			JSONObject r = HttpBackend.ok();
			r.put("cardId", id);
			return r;
		});

		// 3020: the article of a card
		b.on(3020, req -> {
			JSONObject c = card(s, str(req, "cardId"));
			if (c == null) return HttpBackend.fail("卡片不存在");
			JSONObject bean = HomeHandlers.card(b, c);
			bean.put("cardText", c.getString("cardText") == null ? "" : c.getString("cardText"));
			JSONObject r = HttpBackend.ok();
			r.put("cardBean", bean);
			return r;
		});

		// 3091: delete one of my cards (and the collects of it)
		b.on(3091, req -> {
			JSONObject c = card(s, str(req, "cardId"));
			if (c == null) return HttpBackend.fail("卡片不存在");
			if (!str(req, "username").equals(c.getString("owner"))) return HttpBackend.fail("只能删除自己的卡片");
			s.cards.remove(c.getLong("cardId"));
			s.collections.removeIf(x -> c.getString("cardId").equals(x.getString("cardId")));
			JSONObject r = HttpBackend.ok();
			r.put("reason", "删除成功");
			return r;
		});

		// 3099: collect or uncollect a card
		b.on(3099, req -> {
			String me = str(req, "userName");
			JSONObject c = card(s, str(req, "cardId"));
			if (c == null) return HttpBackend.fail("卡片不存在");
			if (!b.userExists(me)) return HttpBackend.fail("用户不存在");
			JSONArray who = c.getJSONArray("collectors");
			if (who == null) c.put("collectors", who = new JSONArray());
			JSONObject r = HttpBackend.ok();
			if (who.remove(me)) {
				uncollect(s, me, "cardId", c.getString("cardId"));
				r.put("reason", "取消收藏成功");
			} else {
				who.add(me);
				s.collections.add(collection(me, "cardId", c.getString("cardId")));
				r.put("reason", "收藏成功");
			}
			return r;
		});

		// 3100: have I collected this card?
		b.on(3100, req -> {
			JSONObject c = card(s, str(req, "cardId"));
			if (c == null) return HttpBackend.fail("卡片不存在");
			JSONArray who = c.getJSONArray("collectors");
			JSONObject r = HttpBackend.ok();
			r.put("isCollect", who != null && who.contains(str(req, "userName")) ? 1 : 0);
			return r;
		});

		// 6060: a user has read a card (each reader counts once)
		b.on(6060, req -> {
			JSONObject c = card(s, str(req, "cardid"));
			String me = str(req, "username");
			if (c == null) return HttpBackend.fail("卡片不存在");
			JSONArray readers = c.getJSONArray("readers");
			if (readers == null) c.put("readers", readers = new JSONArray());
			if (b.userExists(me) && !readers.contains(me)) readers.add(me);
			return HttpBackend.ok();
		});
	}

	// ------------------------------------------------------------------ rules

	/** Whether viewer may see a (non-room) topic, by its friendType and shareUsers. */
	static boolean visible(HttpBackend b, JSONObject t, String viewer) {
		String a = t.getString("publisher");
		if (a.equals(viewer)) return true;
		boolean friend = friends(b.store, a, viewer);
		boolean fan = b.followId(viewer, a) != null;
		switch (t.getString("friendType")) {
		case "allUser":
			return true;
		case "onlyFriends":
		case "shareFriend":
			return friend && (t.getString("shareUsers").isEmpty() || listed(t, viewer));
		case "onlyFans":
		case "shareFans":
			return fan;
		case "whoCanSee":
			return listed(t, viewer);
		case "whoNoSee":
			return (friend || fan) && !listed(t, viewer);
		default:
			return false;
		}
	}

	private static boolean listed(JSONObject t, String u) {
		for (String x : t.getString("shareUsers").split(";")) {
			if (x.equals(u)) return true;
		}
		return false;
	}

	private static boolean friends(Store s, String a, String b) {
		Set<String> f = s.friends.get(a);
		return f != null && f.contains(b);
	}

	/** Toggles name in the list; true if it is now in. */
	private static boolean toggle(JSONArray list, String name) {
		if (list.remove(name)) return false;
		list.add(name);
		return true;
	}

	private static JSONObject collection(String user, String key, String id) {
		JSONObject c = new JSONObject();
		c.put("userName", user);
		c.put(key, id);
		c.put("collectTime", System.currentTimeMillis());
		return c;
	}

	private static void uncollect(Store s, String user, String key, String id) {
		for (Iterator<JSONObject> it = s.collections.iterator(); it.hasNext();) {
			JSONObject c = it.next();
			if (user.equals(c.getString("userName")) && id.equals(c.getString(key))) it.remove();
		}
	}

	// ------------------------------------------------------------------ look-ups and beans

	static JSONObject topic(Store s, String utId) {
		try {
			return s.topics.get(Long.valueOf(utId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static JSONObject card(Store s, String cardId) {
		try {
			return s.cards.get(Long.valueOf(cardId.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	private static List<JSONObject> newestFirst(java.util.Collection<JSONObject> topics) {
		List<JSONObject> l = new ArrayList<>(topics);
		l.sort(Comparator.comparingLong((JSONObject t) -> -t.getLongValue("shareTime")).thenComparing(
				t -> -Long.parseLong(t.getString("utId"))));
		return l;
	}

	/** A page (pageNo from 1) of topics, newest first, as UserTopicBeans seen by viewer. */
	private static JSONObject page(HttpBackend b, List<JSONObject> topics, JSONObject req, String viewer) {
		List<JSONObject> l = newestFirst(topics);
		int pageNo = Math.max(1, req.getIntValue("pageNo"));
		int size = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 10;
		JSONArray list = new JSONArray();
		for (int i = (pageNo - 1) * size; i < Math.min(l.size(), pageNo * size); i++) list.add(topicBean(b, l.get(i), viewer));
		JSONObject r = HttpBackend.ok();
		r.put("dataList", list);
		return r;
	}

	/** UserTopicBean of a topic, with its card, counts, names and comments. */
	static JSONObject topicBean(HttpBackend b, JSONObject t, String viewer) {
		JSONObject p = b.profile(t.getString("publisher"));
		JSONObject o = new JSONObject();
		o.put("utId", t.getString("utId"));
		o.put("userName", t.getString("publisher"));
		o.put("ownerName", p == null ? t.getString("publisher") : p.getString("nickname"));
		o.put("ownerAvatar", p == null ? "" : p.getString("httpico"));
		o.put("text", t.getString("text"));
		o.put("imgUrls", t.getString("imgUrls"));
		putCard(o, card(b.store, t.getString("cardId")));
		o.put("shareTime", HttpBackend.date(t.getLongValue("shareTime")));
		o.put("relayCount", t.getIntValue("relayCount"));
		o.put("commentCount", t.getJSONArray("comments").size());
		o.put("agreeCount", t.getJSONArray("likes").size());
		o.put("collectCount", t.getJSONArray("collectors").size());
		o.put("agreeUsernames", names(t.getJSONArray("likes")));
		o.put("collectUsernames", names(t.getJSONArray("collectors")));
		o.put("agreeNickNames", nicknames(b, t.getJSONArray("likes")));
		o.put("collectNickNames", nicknames(b, t.getJSONArray("collectors")));
		o.put("isDepartment", p == null ? 0 : p.getIntValue("isDepartment"));
		o.put("isKol", p == null ? 0 : p.getIntValue("isKol"));
		o.put("isIA", p == null ? 0 : p.getIntValue("isIA"));
		o.put("comments", comments(b, t));
		return o;
	}

	/** The card fields of a UserTopicBean (all "" when there is no card). */
	private static void putCard(JSONObject o, JSONObject c) {
		o.put("cardId", c == null ? "" : c.getString("cardId"));
		o.put("cardTitle", c == null ? "" : nz(c.getString("title")));
		o.put("cardImg", c == null ? "" : nz(c.getString("headImg")));
		o.put("cardText", c == null ? "" : nz(c.getString("smallText")));
	}

	private static void putNumbers(JSONObject o) {
		for (String k : new String[] { "relayCount", "commentCount", "agreeCount", "collectCount", "isDepartment", "isKol", "isIA" })
			o.put(k, 0);
	}

	/** UserCardBean. */
	static JSONObject userCard(JSONObject c) {
		JSONObject o = new JSONObject();
		o.put("cardId", c.getLongValue("cardId"));
		o.put("cardTitle", nz(c.getString("title")));
		o.put("cardImg", nz(c.getString("headImg")));
		o.put("smallText", nz(c.getString("smallText")));
		o.put("createTime", HttpBackend.date(c.getLongValue("createTime")));
		return o;
	}

	private static JSONArray comments(HttpBackend b, JSONObject t) {
		JSONArray out = new JSONArray();
		for (Object x : t.getJSONArray("comments")) {
			JSONObject c = (JSONObject) x;
			JSONObject o = new JSONObject();
			o.put("fromUser", c.getString("fromUser"));
			o.put("fromNickname", nickname(b, c.getString("fromUser")));
			o.put("toUser", c.getString("toUser"));
			o.put("toNickname", c.getString("toUser").isEmpty() ? "" : nickname(b, c.getString("toUser")));
			o.put("content", c.getString("content"));
			out.add(o);
		}
		return out;
	}

	private static String names(JSONArray users) {
		StringBuilder sb = new StringBuilder();
		for (Object u : users) sb.append(u).append(';');
		return sb.toString();
	}

	private static String nicknames(HttpBackend b, JSONArray users) {
		List<String> l = new ArrayList<>();
		for (Object u : users) l.add(nickname(b, String.valueOf(u)));
		return String.join(",", l);
	}

	private static String nickname(HttpBackend b, String u) {
		JSONObject p = b.profile(u);
		return p == null ? u : p.getString("nickname");
	}

	private static String nz(String v) {
		return v == null ? "" : v;
	}
}
