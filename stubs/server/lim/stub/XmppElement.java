package lim.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the app's XMPP server (Openfire): one XML element of a stanza as a small tree (name, namespace,
 * attributes, text, children), read from a StAX reader positioned on its start tag and written back as XML. Children
 * whose namespace differs from their parent's get an xmlns attribute; a null namespace means "same as the parent".
 */
final class XmppElement {

	static final String CLIENT = "jabber:client";

	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final List<XmppElement> kids = new ArrayList<>();
	String text = "";

	XmppElement(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	static XmppElement stanza(String name) {
		return new XmppElement(name, CLIENT);
	}

	String attr(String key) {
		return attrs.get(key);
	}

	/** Sets (or, for null, removes) an attribute; returns this. */
	XmppElement attr(String key, Object value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	XmppElement text(String t) {
		text = t == null ? "" : t;
		return this;
	}

	XmppElement add(XmppElement kid) {
		kids.add(kid);
		return this;
	}

	/** Appends and returns a new child element (ns null = the parent's namespace). */
	XmppElement addNew(String childName, String childNs) {
		XmppElement kid = new XmppElement(childName, childNs);
		kids.add(kid);
		return kid;
	}

	XmppElement child(String childName) {
		return child(childName, null);
	}

	/** First child with that name (and namespace, unless null). */
	XmppElement child(String childName, String childNs) {
		for (XmppElement k : kids) {
			if (k.name.equals(childName) && (childNs == null || childNs.equals(k.ns))) {
				return k;
			}
		}
		return null;
	}

	List<XmppElement> children(String childName) {
		List<XmppElement> list = new ArrayList<>();
		for (XmppElement k : kids) {
			if (k.name.equals(childName)) {
				list.add(k);
			}
		}
		return list;
	}

	String childText(String childName) {
		XmppElement k = child(childName);
		return k == null ? null : k.text;
	}

	XmppElement copy() {
		XmppElement c = new XmppElement(name, ns);
		c.attrs.putAll(attrs);
		c.text = text;
		for (XmppElement k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** Serializes as a stanza of the jabber:client stream. */
	String toXml() {
		StringBuilder sb = new StringBuilder();
		write(sb, CLIENT);
		return sb.toString();
	}

	private void write(StringBuilder sb, String parentNs) {
		sb.append('<').append(name);
		String own = ns == null ? parentNs : ns;
		if (!own.equals(parentNs)) {
			sb.append(" xmlns='").append(esc(own)).append('\'');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
		}
		boolean hasText = !text.isEmpty() && !(kids.size() > 0 && text.trim().isEmpty());
		if (!hasText && kids.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (hasText) {
			sb.append(esc(text));
		}
		for (XmppElement k : kids) {
			k.write(sb, own);
		}
		sb.append("</").append(name).append('>');
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the element whose START_ELEMENT the reader is on, up to and including its END_ELEMENT. */
	static XmppElement read(XMLStreamReader x) throws XMLStreamException {
		String uri = x.getNamespaceURI();
		XmppElement e = new XmppElement(x.getLocalName(), uri == null ? "" : uri);
		for (int i = 0; i < x.getAttributeCount(); i++) {
			String prefix = x.getAttributePrefix(i);
			String key = prefix == null || prefix.isEmpty() ? x.getAttributeLocalName(i)
					: prefix + ":" + x.getAttributeLocalName(i);
			e.attrs.put(key, x.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int ev = x.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				e.kids.add(read(x));
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
					|| ev == XMLStreamConstants.SPACE) {
				text.append(x.getText());
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				e.text = text.toString();
				return e;
			} else if (ev == XMLStreamConstants.END_DOCUMENT) {
				throw new XMLStreamException("stream ended inside <" + e.name + ">");
			}
		}
	}
}
