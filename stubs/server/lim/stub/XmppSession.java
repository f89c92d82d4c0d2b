package lim.stub;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the app's XMPP server (Openfire): one client connection. Covers the stream itself (header and
 * features, no TLS), SASL PLAIN against Store.passwords, the stream restart, resource binding (the requested
 * resource is kept; XmppServer kicks an older stream holding it) and a queue-fed writer thread. Every stanza
 * after that goes to XmppServer.
 */
final class XmppSession implements Runnable {

	private static final String STREAMS = "http://etherx.jabber.org/streams";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String CLOSE = new String("close");

	final XmppServer server;
	final Socket socket;
	private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
	private final String id;

	/** Set after SASL: the account (JID local part). */
	volatile String user;
	/** Set after bind. */
	volatile String resource;
	/** Initial presence sent and not yet unavailable; guarded by the store lock like the fields below. */
	boolean available;
	/** Last broadcast presence (from set to the full JID). */
	XmppElement presence;
	/** Session already removed from the server (closed or kicked). */
	boolean gone;

	XmppSession(XmppServer server, Socket socket, String id) {
		this.server = server;
		this.socket = socket;
		this.id = id;
	}

	String bare() {
		return user + "@" + server.domain;
	}

	String jid() {
		return bare() + "/" + resource;
	}

	boolean bound() {
		return resource != null;
	}

	void send(XmppElement e) {
		send(e.toXml());
	}

	void send(String xml) {
		if (XmppServer.DEBUG) {
			System.out.println("XMPP >> " + (user == null ? "?" : user) + ": " + xml);
		}
		out.add(xml);
	}

	/** Ends the stream with a stream error condition (no text) and closes the socket once written. */
	void kick(String condition) {
		send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
		out.add(CLOSE);
	}

	void close() {
		out.add(CLOSE);
	}

	@Override
	public void run() {
		Thread writer = new Thread(this::writeLoop, "xmpp-write-" + id);
		writer.setDaemon(true);
		writer.start();
		try {
			// One reader for the socket; a new StAX parser on it for each stream (re)start.
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			boolean open = true;
			while (open) {
				XMLStreamReader x = factory.createXMLStreamReader(in);
				if (!awaitStreamStart(x)) {
					break;
				}
				openStream();
				open = readStanzas(x);
			}
		} catch (Exception e) {
			if (XmppServer.DEBUG) {
				System.out.println("XMPP session " + id + " ended: " + e);
			}
		} finally {
			server.closed(this);
			close();
		}
	}

	private boolean awaitStreamStart(XMLStreamReader x) throws Exception {
		while (x.hasNext()) {
			if (x.next() == XMLStreamConstants.START_ELEMENT) {
				return "stream".equals(x.getLocalName()) && STREAMS.equals(x.getNamespaceURI());
			}
		}
		return false;
	}

	private void openStream() {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' from='" + XmppElement.esc(server.domain)
				+ "' id='" + id + "' xml:lang='en' version='1.0'><stream:features>");
		if (user == null) {
			sb.append("<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
					+ "<register xmlns='http://jabber.org/features/iq-register'/>");
		} else {
			sb.append("<bind xmlns='" + BIND + "'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
		}
		send(sb.append("</stream:features>").toString());
	}

	/** Reads stanzas until the stream ends (false) or must restart after SASL success (true). */
	private boolean readStanzas(XMLStreamReader x) throws Exception {
		while (x.hasNext()) {
			int ev = x.next();
			if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) {
				send("</stream:stream>");
				return false;
			}
			if (ev != XMLStreamConstants.START_ELEMENT) {
				continue; // whitespace keep-alives
			}
			XmppElement e = XmppElement.read(x);
			if (XmppServer.DEBUG) {
				System.out.println("XMPP << " + (user == null ? "?" : user) + ": " + e.toXml());
			}
			if (user == null) {
				if ("auth".equals(e.name) && SASL.equals(e.ns)) {
					if (auth(e)) {
						return true;
					}
				} else if ("iq".equals(e.name)) {
					server.preAuthIq(this, e);
				}
			} else if (resource == null) {
				XmppElement b = e.child("bind", BIND);
				if ("iq".equals(e.name) && b != null) {
					server.bind(this, b.childText("resource"));
					XmppElement r = XmppElement.stanza("iq").attr("type", "result").attr("id", e.attr("id"));
					r.addNew("bind", BIND).addNew("jid", null).text(jid());
					send(r);
				} else if ("iq".equals(e.name)) {
					server.route(this, e);
				}
			} else {
				server.route(this, e);
			}
		}
		return false;
	}

	/** SASL PLAIN: [authzid] NUL authcid NUL password, checked against Store.passwords. */
	private boolean auth(XmppElement e) {
		String[] parts = {};
		if ("PLAIN".equals(e.attr("mechanism"))) {
			try {
				parts = new String(Base64.getDecoder().decode(e.text.trim()), StandardCharsets.UTF_8).split("\u0000", -1);
			} catch (IllegalArgumentException bad) {
				// stays empty: failure below
			}
		}
		if (parts.length == 3 && !parts[1].isEmpty() && server.checkPassword(parts[1], parts[2])) {
			user = parts[1];
			send("<success xmlns='" + SASL + "'/>");
			return true;
		}
		send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
		return false;
	}

	private void writeLoop() {
		try (Writer w = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
			while (true) {
				String s = out.take();
				if (s == CLOSE) {
					break;
				}
				w.write(s);
				if (out.isEmpty()) {
					w.flush();
				}
			}
			w.flush();
		} catch (IOException | InterruptedException e) {
			// connection gone
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
				// already closed
			}
		}
	}
}
