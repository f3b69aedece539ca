package jp.norletor.pgnishikawa.wfdsinkemu;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the Wi-Fi Display source device (the phone that casts), not a real source. An
 * RTSP server on this machine's loopback address that plays the source's side of M1 to M7 with
 * the sink, takes UIBC input on the port that it names in M4 and, on request, triggers TEARDOWN.
 * It sends no media. It prints each message and touch that it receives and keeps them for callers.
 */
public class WfdSourceStub implements Closeable {
	private static final String URL = "rtsp://127.0.0.1/wfd1.0";
	private static final String SESSION = "6B8B4567";
	private static final String[] TOUCH = { "down", "up", "move" };
	private final ServerSocket rtspServer;
	private final ServerSocket uibcServer;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final CountDownLatch teardown = new CountDownLatch(1);
	private volatile Socket sock;
	private BufferedReader in;
	private Writer out;
	private final String uibcPort;
	private int cseq = 0;

	public WfdSourceStub(int port) throws IOException {
		this(port, null);
	}

	/** uibcPort: the port value that M4 names, or null for the port that takes UIBC input. */
	public WfdSourceStub(int port, String uibcPort) throws IOException {
		this.uibcPort = uibcPort;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		rtspServer = new ServerSocket(port, 1, loopback);
		uibcServer = new ServerSocket(0, 1, loopback);
		new Thread(this::runSession, "wfd-source").start();
		new Thread(this::runUibc, "wfd-source-uibc").start();
	}

	/** The sink's RTSP messages and the decoded UIBC touches, in the order they came. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Sends SET_PARAMETER with wfd_trigger_method: TEARDOWN once the session is playing. */
	public void teardown() {
		teardown.countDown();
	}

	@Override
	public void close() throws IOException {
		teardown.countDown();
		rtspServer.close();
		uibcServer.close();
		if (sock != null) {
			sock.close();
		}
	}

	/**
	 * Accepts one sink only and walks M1 to M7 in a fixed order without reading any reply's status
	 * line. An error or out-of-order reply is still taken as the expected one, unlike a source
	 * that reacts to the sink's answers.
	 */
	private void runSession() {
		try {
			sock = rtspServer.accept();
			in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.US_ASCII));
			out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.US_ASCII);
			request("OPTIONS * RTSP/1.0", "");
			respond(receive(), "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER\r\n");
			String m3 = request("GET_PARAMETER " + URL + " RTSP/1.0",
					"wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\nwfd_uibc_capability\r\n");
			request("SET_PARAMETER " + URL + " RTSP/1.0",
					line(m3, "wfd_video_formats") + line(m3, "wfd_audio_codecs")
					+ line(m3, "wfd_client_rtp_ports")
					+ "wfd_presentation_URL: " + URL + "/streamid=0 none\r\n"
					+ "wfd_uibc_capability: input_category_list=GENERIC;generic_cap_list=SingleTouch;"
					+ "hidc_cap_list=none;port=" + (uibcPort != null ? uibcPort : uibcServer.getLocalPort()) + "\r\n");
			request("SET_PARAMETER " + URL + " RTSP/1.0", "wfd_trigger_method: SETUP\r\n");
			String setup = receive();
			respond(setup, "Session: " + SESSION + ";timeout=30\r\n" + line(setup, "Transport: "));
			respond(receive(), "Session: " + SESSION + "\r\n");
			teardown.await();
			request("SET_PARAMETER " + URL + " RTSP/1.0", "wfd_trigger_method: TEARDOWN\r\n");
			respond(receive(), "");
		} catch (IOException | InterruptedException e) {
			System.out.println("[source] session ended: " + e);
		}
	}

	/** The line of msg that starts with name, ended by CRLF. */
	private static String line(String msg, String name) {
		int start = msg.indexOf(name);
		return msg.substring(start, msg.indexOf('\n', start)).trim() + "\r\n";
	}

	private String request(String line, String body) throws IOException {
		String msg = line + "\r\nCSeq: " + (++cseq) + "\r\n";
		if (!body.isEmpty()) {
			msg += "Content-Type: text/parameters\r\nContent-Length: " + body.length() + "\r\n";
		}
		out.write(msg + "\r\n" + body);
		out.flush();
		return receive();
	}

	private void respond(String request, String headers) throws IOException {
		// Always answers 200 OK, whatever the request, echoing only its CSeq.
		out.write("RTSP/1.0 200 OK\r\n" + line(request, "CSeq: ") + headers + "\r\n");
		out.flush();
	}

	private String receive() throws IOException {
		StringBuilder msg = new StringBuilder();
		int length = 0;
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			msg.append(line).append('\n');
			if (line.startsWith("Content-Length: ")) {
				length = Integer.parseInt(line.substring("Content-Length: ".length()));
			}
		}
		char[] body = new char[length];
		for (int n = 0; n < length; ) {
			int r = in.read(body, n, length - n);
			if (r < 0) {
				throw new EOFException();
			}
			n += r;
		}
		return record(msg.append(body).toString());
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new EOFException();
		}
		return line;
	}

	/** Each UIBC message: a 4-byte header whose last word is the length, then a generic input body. */
	private void runUibc() {
		try (Socket uibc = uibcServer.accept()) {
			DataInputStream data = new DataInputStream(uibc.getInputStream());
			while (true) {
				byte[] head = new byte[4];
				data.readFully(head);
				byte[] body = new byte[(((head[2] & 0xff) << 8) | (head[3] & 0xff)) - 4];
				data.readFully(body);
				int x = ((body[5] & 0xff) << 8) | (body[6] & 0xff);
				int y = ((body[7] & 0xff) << 8) | (body[8] & 0xff);
				record("UIBC touch " + TOUCH[body[0]] + " x=" + x + " y=" + y);
			}
		} catch (IOException e) {
			System.out.println("[source] UIBC closed: " + e);
		}
	}

	private String record(String msg) {
		System.out.println("[source] received: " + msg);
		received.add(msg);
		return msg;
	}
}
