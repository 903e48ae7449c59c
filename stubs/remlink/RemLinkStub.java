/*
 * RemLinkStub: a STAND-IN for the RemLink relay server and the field device behind it, for tests and
 * trying the app on one machine. It is not RemLink and not a device: one small TCP server that plays
 * both parts.
 *
 * Run:  java stubs/remlink/RemLinkStub.java <port> <user> <password> [datafile]
 *       (datafile defaults to stubs/remlink/device.cfg); point the app's settings at 127.0.0.1 and <port>.
 * Tests: RemLinkStub.start(0, user, password, file) in process, then getPort(), value(id), close().
 *
 * As RemLink, per connection: "LOGIN", reads the user, "PASSWORD", reads the password; a wrong
 * account gets "DISCONNECTED" and is closed, a right one "WAIT" and, once the device is linked
 * (after LINK_DELAY_MS), "CONNECTED". Then it answers as the device, in the app's protocol
 * (RemConfigProtocol, implemented again here): one line "central|group|device|sender|class
 * name|kind|payload...|CRC", CRC = CRC-16/CCITT-FALSE of the UTF-8 bytes before the last '|', four
 * hex digits. App kinds it answers: GpRequest -> Gp (id|serial|boot|configuration|firmware);
 * CnfDownLoadRequest -> CnfDownLoadAck (count) and the first CnfParam
 * (group|id|description|value|max|min|maxlength), each CnfParamReceived -> the next CnfParam;
 * CnfUpLoadStart (count|configuration version) -> CnfUpLoadAck "1" when both equal its own, else
 * "0"; CnfParamSet (id|value) -> stored in its table, CnfParamAck (id), and after the count given
 * at the start a Position (latitude|longitude). Lines with a bad CRC or unknown kind are ignored.
 * Lines go out ending in CR LF.
 *
 * Data file ('|' separated; '#' lines and blank lines are skipped):
 *   DEVICE|sender|class name|central code (6)|group (1)|device code (3)|latitude|longitude
 *     sender A or V: firmware accepted unchecked by the app; H: a RemHD unit, firmware checked
 *   VERSION|configuration version|firmware major.minor.build|boot|identification|serial number
 *   group|paramid|description|value|max|min|maxlength      (one line per parameter)
 * The table lives in memory only; the file is never written.
 */
package remlink;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class RemLinkStub {

	static final long LINK_DELAY_MS = 300;

	private final ServerSocket server;
	private final String user, password;
	private String[] device;	// DEVICE line fields
	private String[] version;	// VERSION line fields
	private final List<String[]> params = new ArrayList<>();
	private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<>());
	private volatile boolean verbose;

	private RemLinkStub(int port, String user, String password, File dataFile) throws IOException {
		this.user = user;
		this.password = password;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\|", -1);
			if (f[0].equals("DEVICE")) device = f;
			else if (f[0].equals("VERSION")) version = f;
			else if (f.length == 7) params.add(f);
			else throw new IOException("bad line in " + dataFile + ": " + line);
		}
		if (device == null || device.length != 8 || version == null || version.length != 6)
			throw new IOException(dataFile + " needs a DEVICE line of 8 fields and a VERSION line of 6");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "RemLinkStub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** port 0 picks a free port; dataFile null means stubs/remlink/device.cfg. */
	public static RemLinkStub start(int port, String user, String password, File dataFile) throws IOException {
		return new RemLinkStub(port, user, password, dataFile != null ? dataFile : new File("stubs/remlink/device.cfg"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
			synchronized (sessions) {
				for (Socket s : sessions) s.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** The device table's value of a parameter, null when it has no such id. */
	public synchronized String value(String paramId) {
		for (String[] p : params) if (p[1].equals(paramId)) return p[3];
		return null;
	}

	/** Appends "|" and the checksum, as every protocol line ends. */
	public static String seal(String body) {
		return body + "|" + crc(body);
	}

	static String crc(String body) {
		int crc = 0xFFFF;
		for (byte b : body.getBytes(StandardCharsets.UTF_8)) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
		}
		return String.format("%04X", crc);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				sessions.add(s);
				Thread t = new Thread(() -> session(s), "RemLinkStub-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	private void session(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			send(out, "LOGIN");
			String u = read(in);
			send(out, "PASSWORD");
			String p = read(in);
			if (!user.equals(u) || !password.equals(p)) {
				send(out, "DISCONNECTED");
				return;
			}
			send(out, "WAIT");
			Thread.sleep(LINK_DELAY_MS);
			send(out, "CONNECTED");
			int next = 0, expected = 0, received = 0;
			for (String line; (line = read(in)) != null; ) {
				int last = line.lastIndexOf('|');
				if (last < 0 || !line.substring(last + 1).equalsIgnoreCase(crc(line.substring(0, last)))) continue;
				String[] f = line.substring(0, last).split("\\|", -1);
				if (f.length < 6) continue;
				switch (f[5]) {
					case "GpRequest":
						send(out, packet("Gp", version[4], version[5], version[3], version[1], version[2]));
						break;
					case "CnfDownLoadRequest":
						next = 0;
						send(out, packet("CnfDownLoadAck", String.valueOf(params.size())));
						// falls through: the first parameter follows the ack at once
					case "CnfParamReceived":
						if (next < params.size()) send(out, packet("CnfParam", param(next++)));
						break;
					case "CnfUpLoadStart":
						boolean fits = f.length > 7 && f[6].equals(String.valueOf(params.size())) && f[7].equalsIgnoreCase(version[1]);
						expected = fits ? params.size() : 0;
						received = 0;
						send(out, packet("CnfUpLoadAck", fits ? "1" : "0"));
						break;
					case "CnfParamSet":
						if (received >= expected || f.length < 8) break;
						store(f[6], f[7]);
						send(out, packet("CnfParamAck", f[6]));
						if (++received == expected) send(out, packet("Position", device[6], device[7]));
						break;
					default:
						break;
				}
			}
		} catch (IOException | InterruptedException e) {
			// connection closed
		} finally {
			sessions.remove(s);
		}
	}

	private synchronized String[] param(int index) {
		return Arrays.copyOfRange(params.get(index), 0, 7);
	}

	private synchronized void store(String paramId, String value) {
		for (String[] p : params) if (p[1].equals(paramId)) p[3] = value;
	}

	/** A device packet: its header from the DEVICE line, then the kind and payload. */
	private String packet(String kind, String... payload) {
		StringBuilder body = new StringBuilder(String.join("|", device[3], device[4], device[5], device[1], device[2], kind));
		for (String field : payload) body.append('|').append(field);
		return seal(body.toString());
	}

	private String read(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (verbose && line != null) System.err.println("<- " + line);
		return line == null ? null : line.strip();
	}

	private void send(Writer out, String line) throws IOException {
		if (verbose) System.err.println("-> " + line);
		out.write(line + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/remlink/RemLinkStub.java <port> <user> <password> [datafile]");
			System.exit(2);
		}
		RemLinkStub stub = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? new File(args[3]) : null);
		stub.verbose = true;
		System.err.println("RemLink stand-in listening on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
