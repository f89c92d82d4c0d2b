package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend: follows and fans, organisations and their advisers, friends, friend requests
 * (incl. room invitations / join requests), friend groups and per-contact receive switches (1401, 1700, 1701, 1750,
 * 1751, 1755, 1770, 1800, 2010, 2011, 2201, 4001-4004, 4101-4103, 7010, 7012, 7020, 7022, 7033, 7040, 11001, 11002).
 */
final class SocialHandlers {

	private SocialHandlers() {
	}

	static void register(HttpBackend b) {
		Store s = b.store;

		// ---------------------------------------------------------------- follows, fans, organisations

		// 1700 follow / 1701 unfollow: result 1 = now following, 2 = now not following
		b.on(1700, req -> {
			String target = str(req, "username");
			String me = str(req, "myname");
			if (b.profile(me) == null || b.profile(target) == null) return HttpBackend.fail("用户不存在");
			if (me.equals(target)) return HttpBackend.fail("不能关注自己");
			s.follows.computeIfAbsent(me, k -> new LinkedHashMap<>()).putIfAbsent(target, s.newId());
			JSONObject r = HttpBackend.ok();
			r.put("reason", "关注成功");
			return r;
		});
		b.on(1701, req -> {
			String target = str(req, "username");
			String me = str(req, "myname");
			Map<String, Long> m = s.follows.get(me);
			if (m != null) m.remove(target);
			JSONObject r = HttpBackend.ok();
			r.put("result", 2);
			r.put("reason", "已取消关注");
			return r;
		});

		// 1750: whom the user follows
		b.on(1750, req -> {
			String me = str(req, "username");
			JSONArray list = new JSONArray();
			for (String f : new ArrayList<>(s.follows.getOrDefault(me, new LinkedHashMap<>()).keySet())) {
				JSONObject u = b.userInfo(f, me);
				if (u != null) list.add(u);
			}
			JSONObject r = HttpBackend.ok();
			r.put("followList", list);
			return r;
		});

		// 1751: fans of a user / organisation (isIA=1: of the adviser's organisation); followeach = it follows the fan
		b.on(1751, req -> {
			String who = str(req, "username");
			if (who.isEmpty()) return HttpBackend.fail("缺少用户名");
			if (req.getIntValue("isIA") == 1) {
				JSONObject p = b.profile(who);
				if (p != null && p.getIntValue("isIA") == 1 && !p.getString("departmentId").isEmpty()) {
					who = p.getString("departmentId");
				}
			}
			JSONArray list = new JSONArray();
			for (String f : b.fans(who)) {
				JSONObject u = b.userInfo(f, who);
				if (u != null) list.add(u);
			}
			JSONObject r = HttpBackend.ok();
			r.put("fansList", list);
			return r;
		});

		// 1755: follow / fan counts
		b.on(1755, req -> {
			String me = str(req, "username");
			JSONObject r = HttpBackend.ok();
			r.put("followNum", s.follows.getOrDefault(me, new LinkedHashMap<>()).size());
			r.put("fansNum", b.fans(me).size());
			return r;
		});

		// 1770: organisations I manage (isMyOrg 1) and organisations I follow (isMyOrg 0)
		b.on(1770, req -> {
			String me = str(req, "username");
			Set<String> orgs = new LinkedHashSet<>();
			for (Map.Entry<String, Set<String>> e : s.orgManagers.entrySet()) {
				if (e.getValue().contains(me)) orgs.add(e.getKey());
			}
			for (String f : s.follows.getOrDefault(me, new LinkedHashMap<>()).keySet()) {
				JSONObject p = b.profile(f);
				if (p != null && p.getIntValue("isDepartment") == 1) orgs.add(f);
			}
			JSONArray list = new JSONArray();
			for (String o : orgs) {
				JSONObject u = b.userInfo(o, me);
				if (u != null) list.add(u);
			}
			JSONObject r = HttpBackend.ok();
			r.put("myOrgList", list);
			return r;
		});

		// 1401: an organisation's advisers
		b.on(1401, req -> {
			String org = str(req, "username");
			JSONArray list = new JSONArray();
			for (JSONObject p : new ArrayList<>(s.users.values())) {
				if (p.getIntValue("isIA") == 1 && org.equals(p.getString("departmentId"))) {
					list.add(b.userInfo(p.getString("username"), org));
				}
			}
			JSONObject r = HttpBackend.ok();
			r.put("iaList", list);
			return r;
		});

		// 1800: an organisation invites users to become its advisers (accepted by 1006 roleType 2, declined by 2201)
		b.on(1800, req -> {
			String org = str(req, "username");
			JSONObject op = b.profile(org);
			if (op == null || op.getIntValue("isDepartment") != 1) return HttpBackend.fail("只有机构可以邀请客户经理");
			JSONArray add = req.getJSONArray("addAdviserList");
			if (add == null || add.isEmpty()) return HttpBackend.fail("请选择要邀请的用户");
			List<String> invited = new ArrayList<>();
			for (Object o : add) {
				String u = String.valueOf(o);
				JSONObject p = b.profile(u);
				if (p == null || p.getIntValue("isDepartment") == 1 || u.equals(org)) continue;
				if (s.adviserInvites.computeIfAbsent(org, k -> new LinkedHashSet<>()).add(u)) {
					b.notice(org, u, op.getString("nickname") + " 邀请您成为其客户经理");
				}
				invited.add(u);
			}
			if (invited.isEmpty()) return HttpBackend.fail("没有可邀请的用户");
			return HttpBackend.ok();
		});

		// 2201: decline an adviser invitation
		b.on(2201, req -> {
			String org = str(req, "orgUsername");
			String me = str(req, "myUsername");
			Set<String> inv = s.adviserInvites.get(org);
			if (inv == null || !inv.remove(me)) return HttpBackend.fail("没有该机构的客户经理邀请");
			JSONObject p = b.profile(me);
			b.notice(me, org, (p == null ? me : p.getString("nickname")) + " 拒绝了您的客户经理邀请");
			JSONObject r = HttpBackend.ok();
			r.put("reason", "已拒绝该邀请");
			return r;
		});

		// 11001 / 11002: organisation description
		b.on(11001, req -> {
			String d = s.orgDescs.get(str(req, "username"));
			JSONObject r = HttpBackend.ok();
			r.put("desc", d == null ? "" : d);
			r.put("hasDesc", d == null || d.isEmpty() ? 0 : 1);
			return r;
		});
		b.on(11002, req -> {
			String org = str(req, "departmentId");
			JSONObject p = b.profile(org);
			if (p == null) return HttpBackend.fail("机构不存在");
			if (p.getIntValue("isDepartment") != 1) return HttpBackend.fail("只有机构可以设置简介");
			s.orgDescs.put(org, str(req, "newDesc"));
			return HttpBackend.ok();
		});

		// 2010 / 2011: per-contact receive switches of myName for username ("1" = receive, the default; "0" = blocked)
		b.on(2010, req -> {
			String key = str(req, "myName") + "|" + str(req, "username");
			JSONObject set = receive(s, key);
			for (String k : RECEIVE) {
				if (req.containsKey(k)) set.put(k, req.getIntValue(k) == 0 ? "0" : "1");
			}
			s.receiveSettings.put(key, set);
			return HttpBackend.ok();
		});
		b.on(2011, req -> {
			JSONObject r = HttpBackend.ok();
			r.putAll(receive(s, str(req, "myName") + "|" + str(req, "username")));
			return r;
		});

		// ---------------------------------------------------------------- friends and requests

		b.on(4101, req -> {
			String me = str(req, "username");
			JSONArray list = new JSONArray();
			for (String f : new ArrayList<>(s.friends.getOrDefault(me, new LinkedHashSet<>()))) {
				JSONObject u = b.userInfo(f, me);
				if (u != null) list.add(u);
			}
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});
		b.on(4102, req -> {
			String me = str(req, "username");
			String other = str(req, "friendname");
			if (b.profile(me) == null || b.profile(other) == null) return HttpBackend.fail("用户不存在");
			if (me.equals(other)) return HttpBackend.fail("不能添加自己为好友");
			s.friends.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(other);
			s.friends.computeIfAbsent(other, k -> new LinkedHashSet<>()).add(me);
			JSONObject r = HttpBackend.ok();
			r.put("reason", "已成为好友");
			return r;
		});
		b.on(4103, req -> {
			String me = str(req, "username");
			String other = str(req, "friendname");
			Set<String> mine = s.friends.get(me);
			if (mine == null || !mine.contains(other)) return HttpBackend.fail("对方不是您的好友");
			mine.remove(other);
			Set<String> theirs = s.friends.get(other);
			if (theirs != null) theirs.remove(me);
			for (JSONObject g : s.friendGroups.values()) {
				if (me.equals(g.getString("owner"))) g.getJSONArray("members").remove(other);
				if (other.equals(g.getString("owner"))) g.getJSONArray("members").remove(me);
			}
			JSONObject r = HttpBackend.ok();
			r.put("reason", "好友已删除");
			return r;
		});

		// 4001: friend request, room invitation ("a#BEINVITEDJOINROOM#room" to "u1;u2;") or join request
		b.on(4001, req -> {
			String from = str(req, "fromId");
			String sender = from.split("#", 2)[0];
			if (b.profile(sender) == null) return HttpBackend.fail("用户不存在");
			for (String to : str(req, "toId").split(";")) {
				to = to.trim();
				if (to.isEmpty()) continue;
				if (b.profile(to) == null) return HttpBackend.fail("用户不存在：" + to);
				if (to.equals(from)) return HttpBackend.fail("不能添加自己为好友");
			}
			for (String to : str(req, "toId").split(";")) {
				to = to.trim();
				if (to.isEmpty()) continue;
				JSONObject fr = request(s, from, to);
				if (fr == null) {
					fr = new JSONObject();
					fr.put("id", String.valueOf(s.newId()));
					fr.put("fromId", from);
					fr.put("toId", to);
					s.friendRequests.add(fr);
				}
				fr.put("message", str(req, "message"));
				fr.put("status", 0);
				fr.put("createTime", System.currentTimeMillis());
			}
			return HttpBackend.ok();
		});
		b.on(4002, req -> {
			String me = str(req, "username");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject fr : s.friendRequests) {
				if (me.equals(fr.getString("toId"))) mine.add(fr);
			}
			mine.sort((x, y) -> Long.compare(y.getLongValue("createTime"), x.getLongValue("createTime")));
			JSONArray list = new JSONArray();
			for (JSONObject fr : mine) {
				JSONObject o = new JSONObject();
				o.put("id", fr.getString("id"));
				o.put("fromId", fr.getString("fromId"));
				o.put("toId", fr.getString("toId"));
				o.put("message", fr.getString("message"));
				o.put("status", fr.getIntValue("status"));
				o.put("createTime", HttpBackend.date(fr.getLongValue("createTime")));
				list.add(o);
			}
			JSONObject r = HttpBackend.ok();
			r.put("dataList", list);
			return r;
		});
		b.on(4003, req -> {
			JSONObject fr = request(s, str(req, "fromId"), str(req, "toId"));
			if (fr == null) return HttpBackend.fail("请求不存在");
			s.friendRequests.remove(fr);
			return HttpBackend.ok();
		});
		b.on(4004, req -> {
			JSONObject fr = request(s, str(req, "fromId"), str(req, "toId"));
			if (fr == null) return HttpBackend.fail("请求不存在");
			int st = req.getIntValue("status");
			if (st < 0 || st > 2) return HttpBackend.fail("状态不正确");
			fr.put("status", st);
			return HttpBackend.ok();
		});

		// ---------------------------------------------------------------- friend groups

		b.on(7010, req -> {
			String me = str(req, "username");
			JSONArray list = new JSONArray();
			for (JSONObject g : s.friendGroups.values()) {
				if (!me.equals(g.getString("owner"))) continue;
				JSONObject o = new JSONObject();
				o.put("id", g.getString("id"));
				o.put("groupName", g.getString("groupName"));
				StringBuilder m = new StringBuilder();
				for (Object u : g.getJSONArray("members")) m.append(u).append(';');
				o.put("members", m.toString());
				list.add(o);
			}
			JSONObject r = HttpBackend.ok();
			r.put("friendGroups", list);
			return r;
		});
		b.on(7012, req -> {
			JSONObject g = s.friendGroups.get(str(req, "groupId"));
			if (g == null) return HttpBackend.fail("分组不存在");
			JSONArray list = new JSONArray();
			for (Object u : g.getJSONArray("members")) {
				JSONObject info = b.userInfo(String.valueOf(u), g.getString("owner"));
				if (info != null) list.add(info);
			}
			JSONObject r = HttpBackend.ok();
			r.put("userList", list);
			return r;
		});
		b.on(7020, req -> {
			String me = str(req, "username");
			String name = str(req, "groupName").trim();
			if (b.profile(me) == null) return HttpBackend.fail("用户不存在");
			if (name.isEmpty()) return HttpBackend.fail("分组名不能为空");
			for (JSONObject g : s.friendGroups.values()) {
				if (me.equals(g.getString("owner")) && name.equals(g.getString("groupName"))) {
					return HttpBackend.fail("分组已存在");
				}
			}
			JSONObject g = new JSONObject();
			String id = String.valueOf(s.newId());
			g.put("id", id);
			g.put("owner", me);
			g.put("groupName", name);
			g.put("members", new JSONArray());
			s.friendGroups.put(id, g);
			JSONObject r = HttpBackend.ok();
			r.put("groupId", id);
			return r;
		});
		b.on(7022, req -> {
			JSONObject g = s.friendGroups.get(str(req, "groupId"));
			if (g == null) return HttpBackend.fail("分组不存在");
			JSONArray members = g.getJSONArray("members");
			JSONArray add = req.getJSONArray("addUsernames");
			if (add != null) {
				for (Object o : add) {
					String u = String.valueOf(o);
					if (b.profile(u) != null && !members.contains(u)) members.add(u);
				}
			}
			return HttpBackend.ok();
		});
		// 7033: the friend ends up in exactly the groups of moveList (among the owner's groups)
		b.on(7033, req -> {
			String friend = str(req, "friendUsername");
			JSONArray move = req.getJSONArray("moveList");
			Set<String> targets = new LinkedHashSet<>();
			if (move != null) for (Object o : move) targets.add(String.valueOf(o));
			JSONObject now = s.friendGroups.get(str(req, "nowGroupId"));
			String owner = now != null ? now.getString("owner") : null;
			if (owner == null) {
				for (String id : targets) {
					JSONObject g = s.friendGroups.get(id);
					if (g != null) {
						owner = g.getString("owner");
						break;
					}
				}
			}
			if (owner == null) return HttpBackend.fail("分组不存在");
			if (friend.isEmpty()) return HttpBackend.fail("缺少好友");
			for (JSONObject g : s.friendGroups.values()) {
				if (!owner.equals(g.getString("owner"))) continue;
				JSONArray members = g.getJSONArray("members");
				if (targets.contains(g.getString("id"))) {
					if (!members.contains(friend)) members.add(friend);
				} else {
					members.remove(friend);
				}
			}
			return HttpBackend.ok();
		});
		b.on(7040, req -> {
			if (s.friendGroups.remove(str(req, "groupId")) == null) return HttpBackend.fail("分组不存在");
			return HttpBackend.ok();
		});
	}

	private static final String[] RECEIVE = {"isReceiveTopic", "isReceiveServer", "isReceiveIm"};

	private static JSONObject receive(Store s, String key) {
		JSONObject set = new JSONObject();
		JSONObject old = s.receiveSettings.get(key);
		for (String k : RECEIVE) set.put(k, old != null && old.containsKey(k) ? old.getString(k) : "1");
		return set;
	}

	private static JSONObject request(Store s, String from, String to) {
		for (Iterator<JSONObject> it = s.friendRequests.iterator(); it.hasNext();) {
			JSONObject fr = it.next();
			if (from.equals(fr.getString("fromId")) && to.equals(fr.getString("toId"))) return fr;
		}
		return null;
	}
}
