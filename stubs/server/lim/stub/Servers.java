package lim.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Stand-in for the app's backend as a whole: reads the app's own settings (assets/config/sysconfig.properties:
 * URL_HOST, KEY, URL_VERSION_UPDATE; assets/config/smack.properties: XMPP_HOST, XMPP_PORT, domain) through the class
 * loader, creates one Store and starts the HTTP backend and the XMPP server on loopback at the configured ports.
 */
public class Servers {

	public final Store store = new Store();
	public final HttpBackend http;
	public final XmppServer xmpp;

	private Servers(Properties sys, Properties smack) {
		http = new HttpBackend(store, sys.getProperty("KEY"));
		xmpp = new XmppServer(store, smack.getProperty("domain"));
	}

	public static Servers start() throws IOException {
		Properties sys = load("assets/config/sysconfig.properties");
		Properties smack = load("assets/config/smack.properties");
		Servers s = new Servers(sys, smack);
		String loopback = "127.0.0.1";
		URI host = URI.create(sys.getProperty("URL_HOST").trim());
		s.http.setBaseUrl(host.toString());
		String version = sys.getProperty("URL_VERSION_UPDATE");
		if (version != null && !version.trim().isEmpty()) s.http.setVersionPath(URI.create(version.trim()).getPath());
		s.http.start(loopback, host.getPort() > 0 ? host.getPort() : 80);
		try {
			s.xmpp.start(loopback, Integer.parseInt(smack.getProperty("XMPP_PORT").trim()));
		} catch (IOException | RuntimeException e) {
			s.http.stop();
			throw e;
		}
		return s;
	}

	public void stop() {
		xmpp.stop();
		http.stop();
	}

	private static Properties load(String resource) throws IOException {
		ClassLoader cl = Servers.class.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(resource)) {
			if (in == null) throw new IOException(resource + " is not on the class path");
			Properties p = new Properties();
			p.load(in);
			return p;
		}
	}

	public static void main(String[] a) throws Exception {
		Servers s = start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("[servers] HTTP and XMPP stand-ins running; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
