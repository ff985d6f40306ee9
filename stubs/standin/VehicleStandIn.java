/*
 * Stand-in for the vehicle server that Background connects to (it can't be had here); it listens on loopback only and
 * speaks Background's framing: a 16-byte header (0xA55A, 0x0102, four command letters, time, body length), then the
 * body. HLBQ gets AACK "127.0.0.1:0/<its port>" and the connection is closed, so the app comes back to it for its
 * session; HA+P and HT+CSID get ACK+ 200 for the phone (and M2M number) it knows and 204 otherwise; HMBQ n gets LACK
 * with the times of the clips it holds; HMBS n gets CACK with the bytes of clip n; any other command gets ACK+ 200.
 * It keeps the packets it received, and sends HM+M text, HM+B images, QACK and noise to the latest connection when told to.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VehicleStandIn {
	/** What it received, one entry a packet: the command letters, then the body (HMBQ and HMBS: the number). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Map<Integer, byte[]> clips = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
	private final ServerSocket server;
	private final String phoneId;
	private final String m2mId;
	private volatile Socket session;

	public VehicleStandIn(String phone, String m2m) throws IOException {
		phoneId = id(phone);
		m2mId = id(m2m);
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						new Thread() {
							public void run() {
								serve(socket);
							}
						}.start();
					}
				} catch (IOException closed) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void addClip(int time, byte[] data) {
		clips.put(time, data);
	}

	public int count(String command) {
		int n = 0;
		synchronized (received) {
			for (String packet : received)
				if (packet.startsWith(command))
					n++;
		}
		return n;
	}

	public void sendText(String text) throws IOException {
		send(session, "HM+M", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends an image in HM+B packets of at most 1024 bytes: 4 bytes, image size, packet number, then the data. */
	public void sendImage(byte[] image) throws IOException {
		for (int n = 0, off = 0; off < image.length; n++, off += 1024) {
			int len = Math.min(1024, image.length - off);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeInt(0);
			out.writeShort(image.length);
			out.writeShort(n);
			out.write(image, off, len);
			send(session, "HM+B", body.toByteArray());
		}
	}

	public void sendQack(int size) throws IOException {
		send(session, "QACK", intBytes(size));
	}

	/** Sends bytes that are not a packet, as a line with noise would carry. */
	public void sendNoise(byte[] noise) throws IOException {
		synchronized (session) {
			session.getOutputStream().write(noise);
		}
	}

	/** Drops the app's session connection. */
	public void drop() throws IOException {
		session.close();
	}

	public void stop() throws IOException {
		server.close();
		if (session != null)
			session.close();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] header = new byte[16];
				in.readFully(header);
				DataInputStream h = new DataInputStream(new ByteArrayInputStream(header));
				if (h.readUnsignedShort() != 0xA55A || h.readUnsignedShort() != 0x0102)
					break;
				String command = new String(header, 4, 4, StandardCharsets.US_ASCII);
				h.skipBytes(8);
				byte[] body = new byte[h.readInt()];
				in.readFully(body);
				boolean number = command.equals("HMBQ") || command.equals("HMBS");
				int n = number ? new DataInputStream(new ByteArrayInputStream(body)).readInt() : 0;
				received.add(command + (number ? String.valueOf(n) : new String(body, StandardCharsets.US_ASCII)));
				if (command.equals("HLBQ")) {
					send(socket, "AACK", ("127.0.0.1:0/" + port()).getBytes(StandardCharsets.US_ASCII));
					break;
				}
				session = socket;
				String text = new String(body, StandardCharsets.US_ASCII);
				if (command.equals("HA+P")) {
					send(socket, "ACK+", intBytes(text.equals(phoneId + m2mId) ? 200 : 204));
				} else if (command.equals("HT+C")) {
					send(socket, "ACK+", intBytes(text.startsWith("SID:" + phoneId + ",") ? 200 : 204));
				} else if (command.equals("HMBQ")) {
					ByteArrayOutputStream list = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(list);
					synchronized (clips) {
						out.writeInt(clips.size());
						for (int time : clips.keySet())
							out.writeInt(time);
					}
					send(socket, "LACK", list.toByteArray());
				} else if (command.equals("HMBS")) {
					byte[] clip = clips.get(n);
					send(socket, "CACK", clip == null ? new byte[0] : clip);
				} else {
					send(socket, "ACK+", intBytes(200));
				}
			}
		} catch (IOException closed) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static void send(Socket socket, String command, byte[] body) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packet);
		out.writeShort(0xA55A);
		out.writeShort(0x0102);
		out.writeBytes(command);
		out.writeInt((int) (System.currentTimeMillis() / 1000L));
		out.writeInt(body.length);
		out.write(body);
		synchronized (socket) {
			socket.getOutputStream().write(packet.toByteArray());
		}
	}

	private static byte[] intBytes(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** A number as the app sends it: its digits, padded with zeros to 16. */
	private static String id(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		return "0000000000000000".substring(Math.min(16, digits.length())) + digits;
	}
}
