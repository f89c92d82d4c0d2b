package lim.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static lim.stub.XmppServer.bare;
import static lim.stub.XmppServer.host;
import static lim.stub.XmppServer.local;

/**
 * Stand-in for the app's XMPP server (Openfire): rosters (jabber:iq:roster get/set/remove, roster pushes) kept in
 * Store.rosters, presence subscriptions (subscribe / subscribed / unsubscribe / unsubscribed routed to the contact,
 * both rosters updated and pushed; requests to offline users are re-sent at their next login) and presence
 * broadcast to subscribed contacts, directed presence. Called by XmppServer under the Store lock.
 */
final class XmppRoster {

	static final String NS = "jabber:iq:roster";

	private final XmppServer srv;
	private final Store store;

	XmppRoster(XmppServer srv) {
		this.srv = srv;
		this.store = srv.store;
	}

	private Map<String, Store.RosterItem> rosterOf(String user) {
		return store.rosters.computeIfAbsent(user, k -> new LinkedHashMap<>());
	}

	/** Local user of a contact JID, null for other domains. */
	private String userOf(String jid) {
		return host(jid).equals(srv.domain) ? local(jid) : null;
	}

	private static boolean hasTo(Store.RosterItem it) {
		return it != null && ("to".equals(it.subscription) || "both".equals(it.subscription));
	}

	private static boolean hasFrom(Store.RosterItem it) {
		return it != null && ("from".equals(it.subscription) || "both".equals(it.subscription));
	}

	private static void set(Store.RosterItem it, boolean to, boolean from) {
		it.subscription = to ? (from ? "both" : "to") : (from ? "from" : "none");
	}

	private static XmppElement item(String jid, Store.RosterItem it) {
		XmppElement e = new XmppElement("item", null).attr("jid", jid);
		if (it == null) {
			return e.attr("subscription", "remove");
		}
		e.attr("name", it.name).attr("subscription", it.subscription).attr("ask", it.ask ? "subscribe" : null);
		for (String g : it.groups) {
			e.addNew("group", null).text(g);
		}
		return e;
	}

	/** Roster push of one item (null = removed) to every bound resource of the user. */
	private void push(String user, String jid, Store.RosterItem it) {
		for (XmppSession t : srv.sessionsOf(user, false)) {
			XmppElement iq = XmppElement.stanza("iq").attr("type", "set").attr("id", "push" + store.newId())
					.attr("to", t.jid());
			iq.addNew("query", NS).add(item(jid, it));
			t.send(iq);
		}
	}

	void iq(XmppSession s, XmppElement iq, XmppElement q) {
		Map<String, Store.RosterItem> mine = rosterOf(s.user);
		if ("get".equals(iq.attr("type"))) {
			XmppElement r = XmppServer.result(iq);
			XmppElement rq = r.addNew("query", NS);
			for (Map.Entry<String, Store.RosterItem> e : mine.entrySet()) {
				rq.add(item(e.getKey(), e.getValue()));
			}
			s.send(r);
			return;
		}
		XmppElement it = q.child("item");
		if (it == null || it.attr("jid") == null) {
			s.send(XmppServer.error(iq, "modify", "bad-request"));
			return;
		}
		String jid = bare(it.attr("jid"));
		s.send(XmppServer.result(iq));
		if ("remove".equals(it.attr("subscription"))) {
			Store.RosterItem old = mine.get(jid);
			if (old != null) {
				// Only contacts on this domain get the unsubscribe and unsubscribed notices when
				// an item is removed. An XMPP server with federation would also send them to
				// contacts on other domains.
				if (userOf(jid) != null && (hasTo(old) || old.ask)) {
					subscription(s, "unsubscribe", jid);
				}
				if (userOf(jid) != null && hasFrom(old)) {
					subscription(s, "unsubscribed", jid);
				}
				mine.remove(jid);
				push(s.user, jid, null);
			}
			return;
		}
		Store.RosterItem ri = mine.computeIfAbsent(jid, k -> new Store.RosterItem());
		ri.name = it.attr("name");
		ri.groups.clear();
		for (XmppElement g : it.children("group")) {
			ri.groups.add(g.text);
		}
		push(s.user, jid, ri);
	}

	/** Presence not addressed to a room. */
	void presence(XmppSession s, XmppElement p) {
		String to = p.attr("to");
		String type = p.attr("type");
		if (to == null || to.equals(srv.domain)) {
			if (type == null || "unavailable".equals(type)) {
				broadcast(s, p);
			}
			return;
		}
		// Presence to a JID of another domain, or to a JID with no local part, is dropped in this
		// stub, whereas an XMPP server with federation would route it to that domain.
		if (local(to) == null || !host(to).equals(srv.domain)) {
			return;
		}
		if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed")) {
			subscription(s, type, bare(to));
		} else if (type == null || "unavailable".equals(type)) {
			XmppSession exact = srv.session(to);
			for (XmppSession t : exact != null ? List.of(exact) : srv.sessionsOf(local(to), false)) {
				t.send(p.copy().attr("to", t.jid()));
			}
		}
	}

	private void subscription(XmppSession s, String type, String contact) {
		String me = s.bare();
		String cuser = local(contact);
		Store.RosterItem mine = rosterOf(s.user).get(contact);
		Store.RosterItem theirs = rosterOf(cuser).get(me);
		switch (type) {
		case "subscribe":
			mine = rosterOf(s.user).computeIfAbsent(contact, k -> new Store.RosterItem());
			if (hasFrom(theirs)) { // already approved: answer for the contact
				mine.ask = false;
				set(mine, true, hasFrom(mine));
				push(s.user, contact, mine);
				s.send(XmppElement.stanza("presence").attr("type", "subscribed").attr("from", contact).attr("to", me));
				sendPresences(cuser, s.user);
				return;
			}
			if (!hasTo(mine)) {
				mine.ask = true;
				push(s.user, contact, mine);
			}
			break;
		case "subscribed":
			mine = rosterOf(s.user).computeIfAbsent(contact, k -> new Store.RosterItem());
			set(mine, hasTo(mine), true);
			push(s.user, contact, mine);
			theirs = rosterOf(cuser).computeIfAbsent(me, k -> new Store.RosterItem());
			theirs.ask = false;
			set(theirs, true, hasFrom(theirs));
			push(cuser, me, theirs);
			break;
		case "unsubscribe":
			if (mine != null) {
				mine.ask = false;
				set(mine, false, hasFrom(mine));
				push(s.user, contact, mine);
			}
			if (theirs != null) {
				set(theirs, hasTo(theirs), false);
				push(cuser, me, theirs);
			}
			break;
		default: // unsubscribed
			if (mine != null) {
				set(mine, hasTo(mine), false);
				push(s.user, contact, mine);
			}
			if (theirs != null) {
				theirs.ask = false;
				set(theirs, false, hasFrom(theirs));
				push(cuser, me, theirs);
			}
			break;
		}
		for (XmppSession t : srv.sessionsOf(cuser, true)) {
			t.send(XmppElement.stanza("presence").attr("type", type).attr("from", me).attr("to", t.jid()));
		}
		if ("subscribed".equals(type)) {
			sendPresences(s.user, cuser);
		} else if ("unsubscribed".equals(type)) {
			for (XmppSession mineS : srv.sessionsOf(s.user, true)) {
				for (XmppSession t : srv.sessionsOf(cuser, true)) {
					t.send(XmppElement.stanza("presence").attr("type", "unavailable").attr("from", mineS.jid())
							.attr("to", t.jid()));
				}
			}
		}
	}

	/** Current presence of every available resource of one user to every available resource of another. */
	private void sendPresences(String fromUser, String toUser) {
		for (XmppSession f : srv.sessionsOf(fromUser, true)) {
			for (XmppSession t : srv.sessionsOf(toUser, true)) {
				t.send(f.presence.copy().attr("to", t.jid()));
			}
		}
	}

	/** Own presence (available or unavailable) to subscribed contacts and own resources; at login also theirs. */
	void broadcast(XmppSession s, XmppElement p) {
		boolean available = p.attr("type") == null;
		boolean initial = available && !s.available;
		XmppElement out = p.copy().attr("to", null).attr("from", s.jid());
		s.available = available;
		s.presence = available ? out : null;
		Map<String, Store.RosterItem> mine = rosterOf(s.user);
		for (Map.Entry<String, Store.RosterItem> e : mine.entrySet()) {
			if (hasFrom(e.getValue())) {
				// For a contact on another domain, userOf gives null and sessionsOf returns no
				// sessions. Such contacts therefore get no presence here, unlike on a federating
				// server.
				for (XmppSession t : srv.sessionsOf(userOf(e.getKey()), true)) {
					t.send(out.copy().attr("to", t.jid()));
				}
			}
		}
		for (XmppSession t : srv.sessionsOf(s.user, true)) {
			if (t != s) {
				t.send(out.copy().attr("to", t.jid()));
			}
		}
		if (!initial) {
			return;
		}
		for (Map.Entry<String, Store.RosterItem> e : mine.entrySet()) {
			if (hasTo(e.getValue())) {
				for (XmppSession t : srv.sessionsOf(userOf(e.getKey()), true)) {
					s.send(t.presence.copy().attr("to", s.jid()));
				}
			}
		}
		for (Map.Entry<String, Map<String, Store.RosterItem>> r : store.rosters.entrySet()) {
			Store.RosterItem it = r.getValue().get(s.bare());
			if (it != null && it.ask && !hasFrom(mine.get(r.getKey() + "@" + srv.domain))) {
				s.send(XmppElement.stanza("presence").attr("type", "subscribe").attr("from", r.getKey() + "@" + srv.domain)
						.attr("to", s.bare()));
			}
		}
	}
}
