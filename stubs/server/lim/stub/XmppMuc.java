package lim.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static lim.stub.XmppServer.error;
import static lim.stub.XmppServer.local;
import static lim.stub.XmppServer.resource;
import static lim.stub.XmppServer.result;

/**
 * Stand-in for the app's XMPP server (Openfire): multi-user chat (XEP-0045) at conference.domain. Rooms, their
 * affiliations (by username), naturalName, description, subject and submitted configuration live in Store.rooms
 * (persistent: a room stays until its owner destroys it); who is present is kept here. Covers: create on first
 * join (status 201, creator is owner), the owner configuration form (get / submit / cancel), join with any nick
 * (also "user@domain" or a full JID) echoed unchanged, no history, leave, groupchat reflection (from=room/nick to
 * each occupant; members not present get a Store.offline entry with room=node), affiliation lists (muc#admin and
 * muc#owner get; any user may ask), affiliation changes with many items in one IQ (also of non-occupants; outcast
 * = ban: presence with status 301, the actor only to the banned one), destroy by owner. Private messages to one
 * occupant and mediated invitations get an error like other unsupported messages.
 * Errors come from the addressed room or occupant JID. Called by XmppServer under the Store lock.
 */
final class XmppMuc {

	static final String MUC = "http://jabber.org/protocol/muc";
	static final String USER = MUC + "#user";
	static final String ADMIN = MUC + "#admin";
	static final String OWNER = MUC + "#owner";
	static final String XDATA = "jabber:x:data";

	private final XmppServer srv;
	private final Store store;
	/** Who is in which room: room node -> nick -> occupant. */
	private final Map<String, Map<String, Occupant>> present = new HashMap<>();

	private static final class Occupant {
		final String nick;
		final XmppSession s;
		/** the occupant's last presence to the room */
		XmppElement presence;

		Occupant(String nick, XmppSession s, XmppElement presence) {
			this.nick = nick;
			this.s = s;
			this.presence = presence;
		}
	}

	XmppMuc(XmppServer srv) {
		this.srv = srv;
		this.store = srv.store;
	}

	private String roomJid(String node) {
		return node + "@" + srv.mucDomain;
	}

	private Map<String, Occupant> occupants(String node) {
		return present.computeIfAbsent(node, k -> new LinkedHashMap<>());
	}

	private static String affiliation(Store.Room r, String user) {
		if (r == null) {
			return "none";
		}
		return r.owners.contains(user) ? "owner" : r.admins.contains(user) ? "admin"
				: r.members.contains(user) ? "member" : r.outcasts.contains(user) ? "outcast" : "none";
	}

	private static String role(String affiliation) {
		return "owner".equals(affiliation) || "admin".equals(affiliation) ? "moderator"
				: "outcast".equals(affiliation) ? "none" : "participant";
	}

	/** The room's presence for an occupant: its own presence children plus the muc#user item. */
	private XmppElement occupantPresence(String node, Occupant o, String type) {
		XmppElement p = XmppElement.stanza("presence").attr("from", roomJid(node) + "/" + o.nick).attr("type", type);
		if (type == null && o.presence != null) {
			for (XmppElement k : o.presence.kids) {
				if (!MUC.equals(k.ns) && !USER.equals(k.ns)) {
					p.add(k.copy());
				}
			}
		}
		String aff = affiliation(store.rooms.get(node), o.s.user);
		p.addNew("x", USER).addNew("item", null).attr("affiliation", aff)
				.attr("role", type == null ? role(aff) : "none").attr("jid", o.s.jid());
		return p;
	}

	/** A room presence to every occupant and to {@code self} (who also gets status 110), if not gone. */
	private void toAll(String node, XmppElement p, Occupant self) {
		List<Occupant> targets = new ArrayList<>(occupants(node).values());
		if (self != null && !targets.contains(self) && !self.s.gone) {
			targets.add(self);
		}
		for (Occupant t : targets) {
			XmppElement c = p.copy().attr("to", t.s.jid());
			if (t == self) {
				c.child("x", USER).addNew("status", null).attr("code", "110");
			}
			t.s.send(c);
		}
	}

	private static XmppElement presenceError(XmppElement p, String type, String condition) {
		XmppElement e = error(p, type, condition);
		e.kids.add(0, new XmppElement("x", MUC));
		return e;
	}

	// ---- presence: join, presence change, leave ----

	void presence(XmppSession s, XmppElement p) {
		String to = p.attr("to");
		String node = local(to);
		String nick = resource(to);
		String type = p.attr("type");
		if (node == null) {
			return; // presence to the service itself
		}
		Map<String, Occupant> occ = occupants(node);
		Occupant o = nick == null ? null : occ.get(nick);
		if ("unavailable".equals(type)) {
			if (o != null && o.s == s) {
				leave(node, o);
			}
			return;
		}
		if (type != null) {
			return;
		}
		if (nick == null || nick.isEmpty()) {
			s.send(presenceError(p, "modify", "jid-malformed"));
			return;
		}
		if (o != null && o.s == s) { // presence change of an occupant
			o.presence = p;
			toAll(node, occupantPresence(node, o, null), o);
			return;
		}
		if (o != null && !o.s.user.equals(s.user)) {
			s.send(presenceError(p, "cancel", "conflict"));
			return;
		}
		Store.Room r = store.rooms.get(node);
		boolean created = r == null;
		if (created) {
			r = new Store.Room();
			r.name = node;
			r.naturalName = node;
			r.owners.add(s.user);
			store.rooms.put(node, r);
		} else if (r.outcasts.contains(s.user)) {
			s.send(presenceError(p, "auth", "forbidden"));
			return;
		}
		if (o != null) {
			occ.remove(nick); // the same account from another resource takes the nick over
		}
		Occupant n = new Occupant(nick, s, p);
		for (Occupant e : occ.values()) {
			s.send(occupantPresence(node, e, null).attr("to", s.jid()));
		}
		occ.put(nick, n);
		XmppElement mine = occupantPresence(node, n, null);
		if (created) {
			mine.child("x", USER).addNew("status", null).attr("code", "201");
		}
		toAll(node, mine, n);
		// no history (the client asks for none); the subject closes the join, without a body
		XmppElement subject = XmppElement.stanza("message").attr("type", "groupchat").attr("from", roomJid(node))
				.attr("to", s.jid());
		subject.addNew("subject", null).text(r.subject);
		s.send(subject);
	}

	private void leave(String node, Occupant o) {
		occupants(node).remove(o.nick);
		toAll(node, occupantPresence(node, o, "unavailable"), o);
	}

	/** A session ends: it leaves every room it is in. */
	void leaveAll(XmppSession s) {
		for (String node : new ArrayList<>(present.keySet())) {
			for (Occupant o : new ArrayList<>(present.get(node).values())) {
				if (o.s == s) {
					leave(node, o);
				}
			}
		}
	}

	// ---- messages ----

	void message(XmppSession s, XmppElement m) {
		String to = m.attr("to");
		String node = local(to);
		if ("error".equals(m.attr("type")) || node == null) {
			return;
		}
		Store.Room r = store.rooms.get(node);
		if (r == null) {
			s.send(error(m, "cancel", "item-not-found"));
			return;
		}
		Map<String, Occupant> occ = occupants(node);
		Occupant me = null;
		for (Occupant o : occ.values()) {
			if (o.s == s) {
				me = o;
				break;
			}
		}
		if (me == null) {
			s.send(error(m, "modify", "not-acceptable"));
			return;
		}
		String from = roomJid(node) + "/" + me.nick;
		if (resource(to) != null || !"groupchat".equals(m.attr("type"))) {
			s.send(error(m, "modify", "bad-request"));
			return;
		}
		String body = m.childText("body");
		if (body == null && m.child("subject") != null) {
			r.subject = m.childText("subject");
		}
		Set<String> here = new HashSet<>();
		for (Occupant t : occ.values()) {
			here.add(t.s.user);
			t.s.send(m.copy().attr("from", from).attr("to", t.s.jid()));
		}
		if (body != null && !body.isEmpty()) {
			for (String u : r.affiliated()) {
				if (!here.contains(u) && !u.equals(s.user)) {
					srv.addOffline(u, m.attr("id"), s.user, node, body);
				}
			}
		}
	}

	// ---- IQs to a room ----

	void iq(XmppSession s, XmppElement iq) {
		String type = iq.attr("type");
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		String to = iq.attr("to");
		String node = local(to);
		if (node == null || resource(to) != null) {
			s.send(error(iq, "cancel", "service-unavailable"));
			return;
		}
		Store.Room r = store.rooms.get(node);
		if (r == null) {
			s.send(error(iq, "cancel", "item-not-found"));
			return;
		}
		XmppElement q = iq.kids.isEmpty() ? null : iq.kids.get(0);
		String ns = q == null ? "" : q.ns;
		boolean get = "get".equals(type);
		if (ADMIN.equals(ns) || OWNER.equals(ns) && q.child("item") != null) {
			if (get) {
				list(s, iq, node, r, q);
			} else {
				change(s, iq, node, r, q);
			}
		} else if (OWNER.equals(ns)) {
			XmppElement x = q.child("x", XDATA);
			if (!r.owners.contains(s.user)) {
				s.send(error(iq, "auth", "forbidden"));
			} else if (get) {
				XmppElement res = result(iq);
				res.addNew("query", OWNER).add(form(r));
				s.send(res);
			} else if (q.child("destroy") != null) {
				destroy(s, iq, node, q.child("destroy"));
			} else if (x != null) {
				configure(s, node, r, x);
				s.send(result(iq));
			} else {
				s.send(error(iq, "modify", "bad-request"));
			}
		} else {
			s.send(error(iq, "cancel", "service-unavailable"));
		}
	}

	/** Items by affiliation (owner/admin/member/outcast) or by role of those present. */
	private void list(XmppSession s, XmppElement iq, String node, Store.Room r, XmppElement q) {
		XmppElement want = q.child("item");
		String aff = want == null ? null : want.attr("affiliation");
		String role = want == null ? null : want.attr("role");
		Set<String> users = "owner".equals(aff) ? r.owners : "admin".equals(aff) ? r.admins
				: "member".equals(aff) ? r.members : "outcast".equals(aff) ? r.outcasts : null;
		if (users == null && role == null) {
			s.send(error(iq, "modify", "bad-request"));
			return;
		}
		XmppElement res = result(iq);
		XmppElement rq = res.addNew("query", q.ns);
		if (users != null) {
			for (String u : users) {
				XmppElement it = rq.addNew("item", null).attr("affiliation", aff).attr("jid", u + "@" + srv.domain)
						.attr("role", "none");
				for (Occupant o : occupants(node).values()) {
					if (o.s.user.equals(u)) {
						it.attr("role", role(aff)).attr("nick", o.nick);
						break;
					}
				}
			}
		} else {
			for (Occupant o : occupants(node).values()) {
				String a = affiliation(r, o.s.user);
				if (role.equals(role(a))) {
					rq.addNew("item", null).attr("affiliation", a).attr("role", role).attr("jid", o.s.jid())
							.attr("nick", o.nick);
				}
			}
		}
		s.send(res);
	}

	/** All items of one IQ, each by jid (or nick of an occupant); checked first, then applied. */
	private void change(XmppSession s, XmppElement iq, String node, Store.Room r, XmppElement q) {
		List<String[]> changes = new ArrayList<>();
		for (XmppElement it : q.children("item")) {
			String aff = it.attr("affiliation");
			String user = it.attr("jid") == null ? null : local(it.attr("jid"));
			Occupant byNick = it.attr("nick") == null ? null : occupants(node).get(it.attr("nick"));
			if (user == null && byNick != null) {
				user = byNick.s.user;
			}
			if (aff == null || user == null || !aff.matches("owner|admin|member|outcast|none")) {
				s.send(error(iq, "modify", "bad-request"));
				return;
			}
			changes.add(new String[] {user, aff, it.childText("reason")});
		}
		if (changes.isEmpty()) {
			s.send(error(iq, "modify", "bad-request"));
			return;
		}
		for (String[] c : changes) {
			setAffiliation(node, r, c[0], c[1], s.bare(), c[2]);
		}
		s.send(result(iq));
	}

	private void setAffiliation(String node, Store.Room r, String user, String aff, String actor, String reason) {
		r.owners.remove(user);
		r.admins.remove(user);
		r.members.remove(user);
		r.outcasts.remove(user);
		switch (aff) {
		case "owner": r.owners.add(user); break;
		case "admin": r.admins.add(user); break;
		case "member": r.members.add(user); break;
		case "outcast": r.outcasts.add(user); break;
		default: break;
		}
		for (Occupant o : new ArrayList<>(occupants(node).values())) {
			if (!o.s.user.equals(user)) {
				continue;
			}
			if ("outcast".equals(aff)) { // banned: out of the room with 301; only the banned one is told the actor
				occupants(node).remove(o.nick);
				XmppElement p = occupantPresence(node, o, "unavailable");
				XmppElement x = p.child("x", USER);
				x.addNew("status", null).attr("code", "301");
				toAll(node, p, null);
				XmppElement item = x.child("item");
				item.addNew("actor", null).attr("jid", actor);
				if (reason != null) {
					item.addNew("reason", null).text(reason);
				}
				if (!o.s.gone) {
					XmppElement mine = p.copy().attr("to", o.s.jid());
					mine.child("x", USER).addNew("status", null).attr("code", "110");
					o.s.send(mine);
				}
			} else {
				toAll(node, occupantPresence(node, o, null), o);
			}
		}
	}

	// ---- owner: configuration form, destroy ----

	private static XmppElement field(XmppElement form, String type, String var, String label, String value) {
		XmppElement f = form.addNew("field", null).attr("type", type).attr("var", var).attr("label", label);
		if (value != null) {
			f.addNew("value", null).text(value);
		}
		return f;
	}

	private static String cfg(Store.Room r, String var, String dflt) {
		List<String> v = r.config.get(var);
		return v == null || v.isEmpty() ? dflt : v.get(0);
	}

	/** The muc#roomconfig fields the client fills (see RoomChatService.createChatRoom), with current values. */
	private XmppElement form(Store.Room r) {
		XmppElement x = new XmppElement("x", XDATA).attr("type", "form");
		x.addNew("title", null).text("Configuration for room " + r.name);
		field(x, "hidden", "FORM_TYPE", null, MUC + "#roomconfig");
		field(x, "text-single", "muc#roomconfig_roomname", "Room name", r.naturalName);
		field(x, "text-single", "muc#roomconfig_roomdesc", "Description", r.description);
		field(x, "boolean", "muc#roomconfig_persistentroom", "Make room persistent",
				cfg(r, "muc#roomconfig_persistentroom", "1"));
		field(x, "boolean", "muc#roomconfig_passwordprotectedroom", "Password required to enter",
				cfg(r, "muc#roomconfig_passwordprotectedroom", "0"));
		field(x, "boolean", "muc#roomconfig_allowinvites", "Allow occupants to invite others",
				cfg(r, "muc#roomconfig_allowinvites", "0"));
		XmppElement max = field(x, "list-single", "muc#roomconfig_maxusers", "Maximum number of occupants",
				cfg(r, "muc#roomconfig_maxusers", "30"));
		for (String v : new String[] {"10", "20", "30", "50", "100"}) {
			max.addNew("option", null).attr("label", v).addNew("value", null).text(v);
		}
		XmppElement owners = field(x, "jid-multi", "muc#roomconfig_roomowners", "Room owners", null);
		for (String u : r.owners) {
			owners.addNew("value", null).text(u + "@" + srv.domain);
		}
		return x;
	}

	/** A submitted form: every field kept in Room.config; name, description and owners applied. */
	private void configure(XmppSession s, String node, Store.Room r, XmppElement x) {
		if (!"submit".equals(x.attr("type"))) {
			return; // cancel
		}
		for (XmppElement f : x.children("field")) {
			String var = f.attr("var");
			if (var == null || "FORM_TYPE".equals(var)) {
				continue;
			}
			List<String> values = new ArrayList<>();
			for (XmppElement v : f.children("value")) {
				values.add(v.text);
			}
			r.config.put(var, values);
			String first = values.isEmpty() ? "" : values.get(0);
			if ("muc#roomconfig_roomname".equals(var) && !first.isEmpty()) {
				r.naturalName = first;
			} else if ("muc#roomconfig_roomdesc".equals(var)) {
				r.description = first;
			} else if ("muc#roomconfig_roomowners".equals(var)) {
				for (String jid : values) {
					if (local(jid) != null && !r.owners.contains(local(jid))) {
						setAffiliation(node, r, local(jid), "owner", s.bare(), null);
					}
				}
			}
		}
	}

	private void destroy(XmppSession s, XmppElement iq, String node, XmppElement d) {
		for (Occupant o : occupants(node).values()) {
			XmppElement p = XmppElement.stanza("presence").attr("type", "unavailable")
					.attr("from", roomJid(node) + "/" + o.nick).attr("to", o.s.jid());
			XmppElement x = p.addNew("x", USER);
			x.addNew("item", null).attr("affiliation", "none").attr("role", "none");
			XmppElement nd = x.addNew("destroy", null).attr("jid", d.attr("jid"));
			if (d.child("reason") != null) {
				nd.addNew("reason", null).text(d.childText("reason"));
			}
			o.s.send(p);
		}
		present.remove(node);
		store.rooms.remove(node);
		s.send(result(iq));
	}
}
