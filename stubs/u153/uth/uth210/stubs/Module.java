package u153.uth.uth210.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the WizFi250 Wi-Fi module on port 50001. It takes "WizFi250AirCmd:" blocks of AT
 * commands, each ended by CR, keeps the settings they give (WSET, WSEC, WNET, SCON) and answers
 * "[OK]" and CR LF to a block it accepts, "[ERROR]" to one it does not. AT+WSCAN lists the
 * routers it sees: a header line, then "NNN/SSID/BSSID/security" lines. AT+MRESET closes the
 * connection as the module restarts; set up as an access point (AT+SCON=S,TSN,,,port) it then
 * serves a controller on that port.
 */
public class Module {
	public final Map<String, String> settings = new LinkedHashMap<>();
	public volatile Controller controller;
	/** {SSID, BSSID} pairs the module sees. */
	public volatile String[][] routers;
	private final ServerSocket server;

	/** routers: {SSID, BSSID} pairs the module sees. */
	public Module(String[]... routers) throws IOException {
		this.routers = routers;
		server = new ServerSocket(50001, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "module");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
		if (controller != null) controller.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				List<String> block = new ArrayList<>();
				StringBuilder line = new StringBuilder();
				int b;
				while ((b = in.read()) != -1) {
					if (b != '\r') {
						line.append((char) b);
						continue;
					}
					block.add(line.toString().replaceFirst("^WizFi250AirCmd:", ""));
					line.setLength(0);
					if (in.available() > 0) continue;
					String reply = run(block);
					block.clear();
					if (reply == null) break;
					s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the app closed its socket, or the stand-in was closed
			}
		}
	}

	/** Runs one block; null after AT+MRESET, when the module restarts. */
	private synchronized String run(List<String> block) throws IOException {
		StringBuilder reply = new StringBuilder();
		boolean ok = true;
		for (String cmd : block) {
			String[] nameArg = cmd.replaceFirst("^AT\\+", "").split("=", 2);
			String arg = nameArg.length > 1 ? nameArg[1] : "";
			switch (cmd.startsWith("AT+") ? nameArg[0] : "") {
				case "WSET": case "WSEC": case "WNET": case "SCON":
					settings.put(nameArg[0], arg);
					break;
				case "MECHO": case "FSOCK": case "MPROF":
					break;
				case "WSCAN":
					reply.append("Index/SSID/BSSID/Security\r\n");
					for (int i = 0; i < routers.length; i++) {
						reply.append(String.format("%03d/%s/%s/WPA2\r\n", i + 1, routers[i][0], routers[i][1]));
					}
					break;
				case "MRESET":
					restart();
					return null;
				default:
					ok = false;
			}
		}
		return reply.append(ok ? "[OK]\r\n" : "[ERROR]\r\n").toString();
	}

	private void restart() throws IOException {
		String[] scon = settings.getOrDefault("SCON", "").split(",");
		if (scon.length > 4 && scon[1].equals("TSN") && controller == null) {
			controller = new Controller(Integer.parseInt(scon[4]));
		}
	}
}
