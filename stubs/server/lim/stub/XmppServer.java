package lim.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's XMPP server (Openfire), for Smack 4.1.9 clients on plain TCP. Covers: the accept loop and
 * session registry (a second login on the same resource ends the older stream with a conflict stream error),
 * stanza routing, in-band registration (XEP-0077: account creation also from a logged-in stream, e.g. the "adduser"
 * admin, and self password change), one-to-one messages (to offline users they go to Store.offline; receipts
 * "!>RECEIPT<id" to admin_callback drop that id), server pings/session and service-unavailable for any other IQ.
 * Roster and presence are in XmppRoster, multi-user chat (conference.domain) in XmppMuc. All shared state is
 * guarded by the Store lock.
 */
public class XmppServer {

	static final boolean DEBUG = Boolean.getBoolean("lim.xmpp.debug");
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String ADMIN_USER = "adduser";
	static final String ADMIN_PASSWORD = "<ADMIN_PASSWORD>";
	static final String CALLBACK_USER = "admin_callback";
	static final String RECEIPT = "!>RECEIPT<";

	final Store store;
	final String domain;
	final String mucDomain;
	final XmppRoster roster;
	final XmppMuc muc;
	/** Bound sessions: username -> resource -> session. */
	private final Map<String, Map<String, XmppSession>> sessions = new LinkedHashMap<>();
	private final List<XmppSession> all = new ArrayList<>();
	private ServerSocket listener;

	public XmppServer(Store store, String domain) {
		this.store = store;
		this.domain = domain;
		this.mucDomain = "conference." + domain;
		this.roster = new XmppRoster(this);
		this.muc = new XmppMuc(this);
		synchronized (store) {
			store.passwords.putIfAbsent(ADMIN_USER, ADMIN_PASSWORD);
		}
	}

	public void start(String host, int port) throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread t = new Thread(this::acceptLoop, "xmpp-accept-" + port);
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException ignored) {
			// closing anyway
		}
		synchronized (store) {
			for (XmppSession s : all) {
				s.close();
			}
		}
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				XmppSession s;
				synchronized (store) {
					s = new XmppSession(this, socket, "lim" + store.newId());
					all.add(s);
				}
				Thread t = new Thread(s, "xmpp-read-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// listener closed by stop()
			}
		}
	}

	// ---- JIDs (a resource may itself hold '@' and '/', e.g. room@conference.d/user@d/Smack) ----

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String resource(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	static String local(String jid) {
		String b = bare(jid);
		int at = b.indexOf('@');
		return at < 0 ? null : b.substring(0, at);
	}

	static String host(String jid) {
		String b = bare(jid);
		return b.substring(b.indexOf('@') + 1);
	}

	// ---- sessions ----

	boolean checkPassword(String user, String password) {
		synchronized (store) {
			String stored = store.passwords.get(user);
			return stored != null && stored.equals(password);
		}
	}

	/** Binds the requested resource (or a made-up one); an older stream holding it gets a conflict stream error. */
	void bind(XmppSession s, String requested) {
		synchronized (store) {
			String res = requested == null || requested.trim().isEmpty() ? "lim" + store.newId() : requested.trim();
			XmppSession old = sessionsOf(s.user, false).stream().filter(o -> o.resource.equals(res)).findFirst().orElse(null);
			if (old != null && old != s) {
				old.kick("conflict");
				closed(old);
			}
			s.resource = res;
			sessions.computeIfAbsent(s.user, k -> new LinkedHashMap<>()).put(res, s);
		}
	}

	/** Removes a session: unavailable presence to contacts, leaves its rooms. Safe to call twice. */
	void closed(XmppSession s) {
		synchronized (store) {
			all.remove(s);
			if (s.gone) {
				return;
			}
			s.gone = true;
			if (s.bound()) {
				Map<String, XmppSession> mine = sessions.get(s.user);
				if (mine != null && mine.get(s.resource) == s) {
					mine.remove(s.resource);
					if (mine.isEmpty()) {
						sessions.remove(s.user);
					}
				}
				muc.leaveAll(s);
				if (s.available) {
					roster.broadcast(s, XmppElement.stanza("presence").attr("type", "unavailable"));
				}
			}
		}
	}

	/** Bound sessions of a user, optionally only those that sent available presence. */
	List<XmppSession> sessionsOf(String user, boolean availableOnly) {
		List<XmppSession> list = new ArrayList<>();
		Map<String, XmppSession> mine = user == null ? null : sessions.get(user);
		if (mine != null) {
			for (XmppSession s : mine.values()) {
				if (!availableOnly || s.available) {
					list.add(s);
				}
			}
		}
		return list;
	}

	XmppSession session(String fullJid) {
		Map<String, XmppSession> mine = sessions.get(local(fullJid));
		String res = resource(fullJid);
		return mine == null || res == null || !host(fullJid).equals(domain) ? null : mine.get(res);
	}

	// ---- replies ----

	static XmppElement result(XmppElement iq) {
		return XmppElement.stanza("iq").attr("type", "result").attr("id", iq.attr("id"))
				.attr("from", iq.attr("to")).attr("to", iq.attr("from"));
	}

	/** An error reply from the addressed JID; it carries no body, so clients never take it for a message. */
	static XmppElement error(XmppElement stanza, String type, String condition) {
		XmppElement e = XmppElement.stanza(stanza.name).attr("type", "error").attr("id", stanza.attr("id"))
				.attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
		e.addNew("error", null).attr("type", type).addNew(condition, STANZAS);
		return e;
	}

	// ---- routing ----

	/** Pre-login IQs: only registration (account creation) is served. */
	void preAuthIq(XmppSession s, XmppElement iq) {
		synchronized (store) {
			XmppElement q = iq.child("query", "jabber:iq:register");
			if (q != null) {
				register(s, iq, q);
			} else if ("get".equals(iq.attr("type")) || "set".equals(iq.attr("type"))) {
				s.send(error(iq, "auth", "not-authorized"));
			}
		}
	}

	/** Every stanza of a bound session; "from" is stamped with the session's full JID. */
	void route(XmppSession s, XmppElement st) {
		synchronized (store) {
			if (s.gone) {
				return;
			}
			if (s.bound()) {
				st.attr("from", s.jid());
			}
			String to = st.attr("to");
			boolean toMuc = to != null && host(to).equals(mucDomain);
			switch (st.name) {
			case "iq":
				if (toMuc) {
					muc.iq(s, st);
				} else {
					iq(s, st);
				}
				break;
			case "message":
				if (toMuc) {
					muc.message(s, st);
				} else {
					message(s, st);
				}
				break;
			case "presence":
				if (toMuc) {
					muc.presence(s, st);
				} else {
					roster.presence(s, st);
				}
				break;
			default:
				break;
			}
		}
	}

	private void iq(XmppSession s, XmppElement iq) {
		String type = iq.attr("type");
		boolean request = "get".equals(type) || "set".equals(type);
		String to = iq.attr("to");
		boolean forServer = to == null || to.equals(domain) || to.equals(s.bare());
		if (!forServer) {
			XmppSession target = session(to);
			if (target != null) {
				target.send(iq);
			} else if (request) {
				s.send(error(iq, "cancel", "service-unavailable"));
			}
			return;
		}
		if (!request) {
			return; // acknowledgements of roster pushes etc.
		}
		XmppElement q = iq.kids.isEmpty() ? null : iq.kids.get(0);
		String ns = q == null ? "" : q.ns;
		switch (ns) {
		case "jabber:iq:roster":
			roster.iq(s, iq, q);
			break;
		case "jabber:iq:register":
			register(s, iq, q);
			break;
		case "urn:xmpp:ping":
		case "urn:ietf:params:xml:ns:xmpp-session":
			s.send(result(iq));
			break;
		default:
			s.send(error(iq, "cancel", "service-unavailable"));
		}
	}

	/**
	 * XEP-0077. get: the fields. set: the session's own username (or none) changes its password; another username
	 * is created if free (from a logged-in stream too, as the admin "adduser" and role accounts do), else conflict.
	 */
	private void register(XmppSession s, XmppElement iq, XmppElement q) {
		if ("get".equals(iq.attr("type"))) {
			XmppElement r = result(iq);
			XmppElement rq = r.addNew("query", "jabber:iq:register");
			rq.addNew("instructions", null).text("Choose a username and password.");
			rq.addNew("username", null);
			rq.addNew("password", null);
			rq.addNew("name", null);
			s.send(r);
			return;
		}
		if (!"set".equals(iq.attr("type"))) {
			return;
		}
		if (q.child("remove") != null) {
			s.send(error(iq, "cancel", "feature-not-implemented"));
			return;
		}
		String username = q.childText("username");
		String password = q.childText("password");
		if (username == null || username.isEmpty()) {
			username = s.user;
		}
		if (username == null || password == null || password.isEmpty() || username.contains("@")
				|| username.contains("/")) {
			s.send(error(iq, "modify", "not-acceptable"));
			return;
		}
		if (username.equals(s.user) || !store.passwords.containsKey(username)) {
			store.passwords.put(username, password);
			s.send(result(iq));
		} else {
			s.send(error(iq, "cancel", "conflict"));
		}
	}

	private void message(XmppSession s, XmppElement m) {
		String to = m.attr("to");
		if (to == null || local(to) == null || !host(to).equals(domain)) {
			return; // to the server itself or another domain: nothing to do
		}
		if ("error".equals(m.attr("type"))) {
			XmppSession target = session(to);
			if (target != null) {
				target.send(m);
			}
			return;
		}
		if (CALLBACK_USER.equals(local(to))) {
			receipt(s, m.childText("body"));
			return;
		}
		deliver(m, to, s.user);
	}

	/** "!>RECEIPT<id" from a client: that id is no longer pending for it. */
	private void receipt(XmppSession s, String body) {
		if (body == null || !body.startsWith(RECEIPT)) {
			return;
		}
		String id = body.substring(RECEIPT.length());
		List<Store.Offline> pending = store.offline.get(s.user);
		if (pending != null) {
			pending.removeIf(o -> id.equals(o.id));
			if (pending.isEmpty()) {
				store.offline.remove(s.user);
			}
		}
	}

	/**
	 * A message to a local user: to the addressed resource if bound, else to every available resource; with none,
	 * a message with a body to an existing account goes to Store.offline (room "") for transcode 20001.
	 */
	void deliver(XmppElement m, String to, String fromUser) {
		String user = local(to);
		List<XmppSession> targets = new ArrayList<>();
		XmppSession exact = session(to);
		if (exact != null) {
			targets.add(exact);
		} else {
			targets.addAll(sessionsOf(user, true));
		}
		for (XmppSession t : targets) {
			t.send(m);
		}
		String body = m.childText("body");
		if (targets.isEmpty() && body != null && !body.isEmpty() && store.passwords.containsKey(user)) {
			addOffline(user, m.attr("id"), fromUser, "", body);
		}
	}

	void addOffline(String user, String id, String fromUser, String room, String body) {
		Store.Offline o = new Store.Offline();
		o.id = id == null || id.isEmpty() ? "lim" + store.newId() : id;
		o.from = fromUser;
		o.room = room;
		o.body = body;
		o.time = System.currentTimeMillis();
		store.offline.computeIfAbsent(user, k -> new ArrayList<>()).add(o);
	}
}
