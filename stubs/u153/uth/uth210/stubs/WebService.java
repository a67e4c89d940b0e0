package u153.uth.uth210.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's web service on port 9081, with the relay server behind it.
 * POST /verUth210U.jsp answers "verUth210" and the latest version code it was given, or
 * "verUth210-0" and the notice stamp (yyyyMMdd and two hours) while it has a notice.
 * POST /rChkPtUth.jsp with aID = a module's MAC answers "port:N": a new MAC gets the next free
 * port, on which the relay's controller for that MAC then listens; a known MAC keeps its own.
 */
public class WebService {
	public volatile String latestVersion;
	public volatile String notice = null;
	public final Map<String, Controller> relay = new LinkedHashMap<>();
	private final HttpServer server;
	private int nextPort = 9300;

	public WebService(String latestVersion) throws IOException {
		this.latestVersion = latestVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9081), 0);
		server.createContext("/verUth210U.jsp", ex -> answer(ex, notice != null ? "verUth210-0" + notice : "verUth210" + latestVersion));
		server.createContext("/rChkPtUth.jsp", ex -> answer(ex, "port:" + portOf(form(ex).get("aID"))));
		server.start();
	}

	public void close() throws IOException {
		server.stop(0);
		for (Controller c : relay.values()) c.close();
	}

	/** The relay port of a MAC, assigned on its first request. */
	public synchronized int portOf(String mac) throws IOException {
		if (!relay.containsKey(mac)) {
			while (!free(nextPort)) nextPort++;
			relay.put(mac, new Controller(nextPort++));
		}
		return relay.get(mac).port();
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
