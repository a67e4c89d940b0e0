package u153.uth.uth210.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a heating controller as the app reaches it: behind the relay server on the port
 * the web service assigned its MAC, or behind the WizFi250 module in access-point mode. It takes
 * the app's login frame (171, 12, the MAC …, 255) and data frames (175 …, checksum in byte 12),
 * applies setpoint, lock and power as a data frame's flag bits say, and answers each with its
 * status frame (191 …, checksum in byte 13).
 */
public class Controller {
	/** The state as the status frame carries it; setpoint and the like as unsigned bytes. */
	public volatile int power = 1, modeType = 0, lock = 0, setpoint = 22, temperature = 20, timeP = 2;
	public volatile int tl = 0, th = 80, dif = 2, dly = 20, oht = 60, res = 0, errors = 0;
	/** While set, frames are taken but not answered, as when the controller does not reply. */
	public volatile boolean mute = false;
	private final ServerSocket server;
	private volatile Socket client;

	public Controller(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "controller-" + port);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		if (client != null) client.close();
	}

	/** The status frame the app's A03.showUpdate reads. */
	public byte[] status() {
		int mode = power << 7 | modeType << 6 | lock << 3 | errors & 7;
		int[] f = {191, 0, 0, mode, setpoint & 0xFF, temperature & 0xFF, timeP, tl & 0xFF, th & 0xFF, dif, dly, oht, res & 0xFF, 0};
		byte[] b = new byte[f.length];
		for (int i = 0; i < 13; i++) {
			b[i] = (byte) f[i];
			f[13] += f[i];
		}
		b[13] = (byte) f[13];
		return b;
	}

	/** Writes raw bytes to the connected app, e.g. 187, 171, 1 to end its session. */
	public void send(int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		write(client.getOutputStream(), b);
	}

	private synchronized void write(OutputStream out, byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	private void accept() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				client = s;
				InputStream in = s.getInputStream();
				int first;
				while ((first = in.read()) != -1) {
					byte[] frame = new byte[13];
					frame[0] = (byte) first;
					if (first == 171) {
						int b;
						while ((b = in.read()) != -1 && b != 255) {
						}
					} else if (first == 175) {
						for (int i = 1; i < 13; i++) frame[i] = (byte) in.read();
						int sum = 0;
						for (int i = 0; i < 12; i++) sum += frame[i];
						if ((byte) sum != frame[12]) continue;
						apply(frame);
					} else {
						continue;
					}
					if (!mute) write(s.getOutputStream(), status());
				}
			} catch (IOException e) {
				// the app closed its socket, or the stand-in was closed
			}
		}
	}

	private void apply(byte[] f) {
		int flags = f[3] & 0xFF;
		if ((flags & 1) != 0) setpoint = f[4] & 0xFF;
		if ((flags & 2) != 0) lock = (flags >> 4) & 1;
		if ((flags & 4) != 0) power = (flags >> 7) & 1;
	}
}
