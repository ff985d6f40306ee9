/*
 * Stand-in for the auth server that Background.AuthServer posts to (its fixed https URL can't be had here). It is a
 * plain HTTP server on loopback that answers the login POST (id, passwd, m2mnum) from its own accounts with
 * "1;a;b" (the two numbers the app packs into its login code), or "0" for an unknown account, a wrong password or
 * another M2M number. It installs a URL stream handler that sends the app's fixed auth host to it, in this process
 * only, so AuthServer stays as written; other https hosts keep the built-in handler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthStandIn implements HttpHandler {
	public static final String HOST = "auth.vehicle-portal.example";
	private static final String PORT_PROPERTY = "standin.auth.port";

	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	private final HttpServer server;

	public AuthStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
		installHandler();
	}

	/** An account: its password, its M2M number and the two numbers its login answer carries. */
	public void addAccount(String id, String passwd, String m2mnum, int first, int second) {
		accounts.put(id, new String[] {passwd, digits(m2mnum), first + ";" + second});
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		String[] account = accounts.get(String.valueOf(form.get("id")));
		boolean known = "POST".equals(exchange.getRequestMethod()) && account != null
				&& account[0].equals(form.get("passwd")) && account[1].equals(digits(form.get("m2mnum")));
		byte[] answer = (known ? "1;" + account[2] : "0").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** A number without its leading zeros and separators, as the app pads and cuts it. */
	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
	}

	private static void installHandler() throws IOException {
		final URL builtIn = new URL("https://" + HOST + "/");
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					if (!"https".equals(protocol))
						return null;
					return new URLStreamHandler() {
						protected URLConnection openConnection(URL url) throws IOException {
							if (!HOST.equals(url.getHost()))
								return new URL(builtIn, url.toExternalForm()).openConnection();
							int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
							return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
						}
					};
				}
			});
		} catch (Error alreadyInstalled) {
			// an earlier stand-in in this process installed it; it reads the port of the newest one
		}
	}
}
