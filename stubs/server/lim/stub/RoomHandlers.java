package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend: rooms (groups). The rooms themselves are the ones the XMPP stand-in keeps in
 * Store.rooms (made over MUC: name, naturalName, subject, owners/admins/members/outcasts); these handlers read and
 * change them: my rooms (1203, 1220), a room and its members (1204, 1205), leave (1207), rename / notice (1208), room
 * settings (1213), silencing members (1111, 1123) and an adviser's department (1450).
 */
final class RoomHandlers {

	private RoomHandlers() {
	}

	/** RoomSettingToggle fields by the flagType of 1213. */
	private static final String[] SETTINGS = {null, "nogaAddMember", "ghgaShareCard", "noTalk", "nomemberSeeShared",
			"joinChecked"};

	static void register(HttpBackend b) {
		Store s = b.store;

		// 1203: rooms to join at login (owner, admin or member), jid "user@domain"
		b.on(1203, req -> {
			String me = local(str(req, "jid"));
			JSONArray list = new JSONArray();
			for (Store.Room r : s.rooms.values()) {
				if (r.affiliated().contains(me)) list.add(room(r));
			}
			JSONObject o = HttpBackend.ok();
			o.put("dataList", list);
			return o;
		});

		// 1220: my rooms for the room list, the ones I own or administer first
		b.on(1220, req -> {
			String me = local(str(req, "jid"));
			JSONArray mine = new JSONArray();
			JSONArray joined = new JSONArray();
			for (Store.Room r : s.rooms.values()) {
				if (!r.affiliated().contains(me)) continue;
				boolean admin = r.owners.contains(me) || r.admins.contains(me);
				JSONObject o = new JSONObject();
				o.put("roomid", r.name);
				o.put("name", r.name);
				o.put("naturalname", r.naturalName);
				List<String> icons = new ArrayList<>();
				for (String u : r.affiliated()) {
					JSONObject p = b.profile(u);
					if (p != null && icons.size() < 5) icons.add(p.getString("httpico"));
				}
				o.put("userIco", String.join(";", icons));
				o.put("isAdmin", admin ? 1 : 0);
				(admin ? mine : joined).add(o);
			}
			mine.addAll(joined);
			JSONObject o = HttpBackend.ok();
			o.put("resvalue", mine);
			return o;
		});

		// 1204: the room and its members, owners first, then admins, then members
		b.on(1204, req -> {
			Store.Room r = s.rooms.get(str(req, "roomId"));
			if (r == null) return HttpBackend.fail("群不存在");
			JSONArray users = new JSONArray();
			for (String u : r.affiliated()) {
				JSONObject info = b.userInfo(u, null);
				if (info == null) continue;
				info.put("isOwner", r.owners.contains(u));
				info.put("isAdmin", r.admins.contains(u));
				users.add(info);
			}
			JSONObject data = new JSONObject();
			data.put("room", room(r));
			data.put("userList", users);
			JSONObject o = HttpBackend.ok();
			o.put("data", data);
			return o;
		});

		// 1205: the room alone
		b.on(1205, req -> {
			Store.Room r = s.rooms.get(str(req, "roomName"));
			if (r == null) return HttpBackend.fail("群不存在");
			JSONObject o = HttpBackend.ok();
			o.put("data", room(r));
			return o;
		});

		// 1207: a member has left the room (after MUC leave): drop the affiliation
		b.on(1207, req -> {
			Store.Room r = s.rooms.get(str(req, "roomName"));
			String u = str(req, "username");
			if (r == null) return HttpBackend.fail("群不存在");
			if (!r.affiliated().contains(u)) return HttpBackend.fail("您不是该群成员");
			r.owners.remove(u);
			r.admins.remove(u);
			r.members.remove(u);
			Set<String> silenced = s.roomSilences.get(r.name);
			if (silenced != null) silenced.remove(u);
			return HttpBackend.ok();
		});

		// 1208: new display name (when given) and notice
		b.on(1208, req -> {
			Store.Room r = s.rooms.get(str(req, "roomName"));
			if (r == null) return HttpBackend.fail("群不存在");
			String name = str(req, "newNaturalRoomName").trim();
			if (!name.isEmpty()) {
				r.naturalName = name;
				r.config.put("muc#roomconfig_roomname", new ArrayList<>(List.of(name)));
			}
			r.subject = str(req, "newRoomSubject");
			return HttpBackend.ok();
		});

		// 1213: one room setting, flag "1"/"0"; flagType 1 nogaAddMember, 2 ghgaShareCard, 3 noTalk,
		// 4 nomemberSeeShared, 5 joinChecked
		b.on(1213, req -> {
			String node = str(req, "roomname");
			if (!s.rooms.containsKey(node)) return HttpBackend.fail("群不存在");
			int type = req.getIntValue("flagType");
			String flag = str(req, "flag");
			if (type < 1 || type >= SETTINGS.length) return HttpBackend.fail("设置项不正确");
			if (!flag.matches("[01]")) return HttpBackend.fail("设置值不正确");
			JSONObject set = settings(s, node);
			set.put(SETTINGS[type], Integer.parseInt(flag));
			s.roomSettings.put(node, set);
			JSONObject o = HttpBackend.ok();
			o.put("data", set);
			return o;
		});

		// 1111: silence (state 1) or let speak again (state 0) one member
		b.on(1111, req -> {
			Store.Room r = s.rooms.get(str(req, "roomName"));
			String member = str(req, "memberName");
			int state = req.getIntValue("state");
			if (r == null) return HttpBackend.fail("群不存在");
			if (!r.affiliated().contains(member)) return HttpBackend.fail("该用户不是群成员");
			if (state != 0 && state != 1) return HttpBackend.fail("状态不正确");
			Set<String> silenced = s.roomSilences.computeIfAbsent(r.name, k -> new LinkedHashSet<>());
			if (state == 1) silenced.add(member);
			else silenced.remove(member);
			return HttpBackend.ok();
		});

		// 1123: silenced members of a room, "u1;u2;"
		b.on(1123, req -> {
			StringBuilder names = new StringBuilder();
			for (String u : s.roomSilences.getOrDefault(str(req, "roomName"), Set.of())) names.append(u).append(';');
			JSONObject o = HttpBackend.ok();
			o.put("silenceName", names.toString());
			return o;
		});

		// 1450: an adviser's department, as the department account's username
		b.on(1450, req -> {
			JSONObject p = b.profile(str(req, "username"));
			if (p == null) return HttpBackend.fail("用户不存在");
			if (p.getIntValue("isIA") != 1 || p.getString("departmentId").isEmpty()) return HttpBackend.fail("您不是客户经理");
			JSONObject o = HttpBackend.ok();
			o.put("departmentName", p.getString("departmentId"));
			return o;
		});

	}

	/** The local part of "user@domain" (or the whole text). */
	private static String local(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	/** OfMucRoom as the client maps it. */
	private static JSONObject room(Store.Room r) {
		JSONObject o = new JSONObject();
		o.put("name", r.name);
		o.put("naturalname", r.naturalName);
		o.put("subject", r.subject);
		o.put("description", r.description);
		o.put("creationDate", HttpBackend.date(r.createTime));
		return o;
	}

	/** A copy of the room's settings, every field present. */
	private static JSONObject settings(Store s, String node) {
		JSONObject set = new JSONObject();
		JSONObject old = s.roomSettings.get(node);
		set.put("id", node);
		for (int i = 1; i < SETTINGS.length; i++) {
			set.put(SETTINGS[i], old == null ? 0 : old.getIntValue(SETTINGS[i]));
		}
		return set;
	}
}
