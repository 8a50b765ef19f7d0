/*
 * Part of the stand-in for the video-surveillance server (see StandIn.java), not the real server:
 * its video proxy, a small RTSP server (RFC 2326) on loopback that answers
 * rtsp://<host>:<port>/live?camera=<DeviceId>&user=<name>&pass=<URL-encoded Base64 password>&maxRes=<w>x<h>[&speed=<±n>&seek=<ms*10000>]
 * with a stream made for that camera: the stand-in's JPEG frames (Frames.java) as RTP/JPEG
 * (RFC 2435), sent over the RTSP connection ("interleaved", RTP over TCP only), which FFmpeg
 * decodes. So no video encoder is needed. It runs until the client tears it down or leaves.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The RTSP listener and its sessions. One connection is one session: DESCRIBE checks the user,
 * the password and the camera, SETUP accepts RTP/AVP/TCP interleaved on channels 0-1, PLAY starts
 * the frames, PAUSE stops them, TEARDOWN ends the connection.
 */
final class VideoProxy
{
	/** Frames a second: the app's player draws at most 8. */
	private static final int FPS = 8;
	private static final int RTP_PAYLOAD = 1400;
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final ServerData m_data;
	private final ServerSocket m_socket;
	private final Set<Socket> m_open = ConcurrentHashMap.newKeySet();
	private final ExecutorService m_pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "StandIn video");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean m_stopped = false;

	VideoProxy(ServerData data, InetAddress address, int port) throws IOException
	{
		m_data = data;
		m_socket = new ServerSocket(port, 50, address);
		m_pool.execute(this::accept);
	}

	int port()
	{
		return m_socket.getLocalPort();
	}

	void stop()
	{
		m_stopped = true;
		try
		{
			m_socket.close();
		}
		catch (IOException e)
		{
		}
		for (Socket s : m_open)
		{
			close(s);
		}
		m_pool.shutdownNow();
	}

	private void accept()
	{
		while (!m_stopped)
		{
			try
			{
				Socket s = m_socket.accept();
				m_open.add(s);
				m_pool.execute(() -> serve(s));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/** What DESCRIBE asked for, streamed by PLAY. */
	private static final class Request
	{
		ServerData.Camera camera;
		String user;
		int width = 640;
		int height = 480;
		/** Recorded video from this instant, or null for live. */
		Instant seek;
		int speed = 1;
		volatile boolean playing;
	}

	private void serve(Socket s)
	{
		Request request = null;
		try
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true)
			{
				int first = in.read();
				if (first < 0)
				{
					return;
				}
				if (first == '$')
				{
					// RTCP from the client on its interleaved channel: read and dropped.
					in.read();
					int length = (in.read() << 8) | in.read();
					in.skipNBytes(length);
					continue;
				}
				String[] line = ((char) first + readLine(in)).split(" ");
				Map<String, String> headers = new HashMap<>();
				for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				{
					int colon = h.indexOf(':');
					if (colon > 0)
					{
						headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
					}
				}
				in.skipNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				String method = line[0];
				String cseq = headers.getOrDefault("cseq", "0");
				String extra = "";
				String body = "";
				int status = 200;
				if (method.equals("OPTIONS") || method.equals("GET_PARAMETER") || method.equals("SET_PARAMETER"))
				{
					extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n";
				}
				else if (method.equals("DESCRIBE"))
				{
					Request r = new Request();
					status = describe(line.length > 1 ? line[1] : "", r);
					if (status == 200)
					{
						request = r;
						extra = "Content-Type: application/sdp\r\n";
						body = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=" + r.camera.name + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
							+ "m=video 0 RTP/AVP 26\r\na=rtpmap:26 JPEG/90000\r\na=framerate:" + FPS + "\r\n";
					}
					StandIn.log("rtsp DESCRIBE camera " + (r.camera != null ? r.camera.id : "?") + " by " + r.user
						+ (r.seek != null ? " recorded from " + r.seek + " speed " + r.speed : " live") + " " + r.width + "x" + r.height + " " + status);
				}
				else if (request == null)
				{
					status = 455;
				}
				else if (method.equals("SETUP"))
				{
					if (headers.getOrDefault("transport", "").contains("RTP/AVP/TCP"))
					{
						extra = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + Integer.toHexString(s.getLocalPort() * 65536 + s.getPort()) + "\r\n";
					}
					else
					{
						status = 461;
					}
				}
				else if (method.equals("PLAY"))
				{
					extra = "Range: npt=0.000-\r\n";
					if (!request.playing)
					{
						request.playing = true;
						final Request r = request;
						m_pool.execute(() -> stream(s, out, r));
					}
				}
				else if (method.equals("PAUSE"))
				{
					request.playing = false;
				}
				else if (method.equals("TEARDOWN"))
				{
					request.playing = false;
					respond(out, 200, cseq, "", "");
					return;
				}
				else
				{
					status = 501;
				}
				respond(out, status, cseq, extra, body);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// The client left.
		}
		finally
		{
			if (request != null)
			{
				request.playing = false;
			}
			close(s);
		}
	}

	/**
	 * Checks the address as the app builds it: path /live, a known user whose password is the
	 * Base64 of "pass" once URL-decoded, and a camera's DeviceId. 401 or 404 otherwise.
	 */
	private int describe(String url, Request r)
	{
		URI uri = URI.create(url);
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null)
		{
			for (String pair : uri.getRawQuery().split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		r.user = q.get("user");
		String password;
		try
		{
			password = new String(Base64.getDecoder().decode(q.getOrDefault("pass", "")), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			password = null;
		}
		for (ServerData.Camera c : m_data.cameras.values())
		{
			if (Integer.toString(c.deviceId()).equals(q.get("camera")))
			{
				r.camera = c;
			}
		}
		if (r.user == null || password == null || !password.equals(m_data.users.get(r.user)))
		{
			return 401;
		}
		if (!"/live".equals(uri.getPath()) || r.camera == null)
		{
			return 404;
		}
		String[] size = q.getOrDefault("maxRes", "640x480").split("x");
		// RTP/JPEG gives the size in blocks of 8 pixels, at most 255 of them.
		r.width = Math.max(8, Math.min(2040, Integer.parseInt(size[0]) / 8 * 8));
		r.height = Math.max(8, Math.min(2040, Integer.parseInt(size[1]) / 8 * 8));
		if (q.containsKey("seek"))
		{
			r.seek = Instant.ofEpochMilli(Long.parseLong(q.get("seek")) / 10000);
			r.speed = Integer.parseInt(q.getOrDefault("speed", "20")) < 0 ? -1 : 1;
		}
		return 200;
	}

	private static void respond(OutputStream out, int status, String cseq, String extra, String body) throws IOException
	{
		String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found"
			: status == 455 ? "Method Not Valid in This State" : status == 461 ? "Unsupported Transport" : "Not Implemented";
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		String head = "RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + cseq + "\r\nServer: StandIn\r\n" + extra
			+ (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
		synchronized (out)
		{
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(b);
			out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c < 0)
			{
				throw new IOException("closed");
			}
			if (c != '\r')
			{
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Sends frames at FPS while the session plays: the camera's scene with its name and the shown
	 * time, live (now) or recorded (from the seek time, forwards or backwards at one second a
	 * second).
	 */
	private void stream(Socket s, OutputStream out, Request r)
	{
		long start = System.nanoTime();
		int ssrc = s.getPort();
		int seq = 0;
		try
		{
			for (int n = 0; r.playing && !m_stopped; n++)
			{
				Instant at = r.seek == null ? Instant.now() : r.seek.plusMillis(r.speed * n * 1000L / FPS);
				String shown = (r.seek == null ? "live " : "recorded ") + SHOWN.format(at.atZone(m_data.zone));
				String[] lines = { r.camera.name, shown, "frame " + n };
				boolean live = r.seek == null;
				byte[] jpeg = Frames.jpeg(r.width, r.height, lines, live ? r.camera.pan : 0, live ? r.camera.tilt : 0, live ? r.camera.zoom : 1, n);
				seq = send(out, jpeg, n * 90000L / FPS, seq, ssrc);
				long wait = start + (n + 1) * 1000000000L / FPS - System.nanoTime();
				if (wait > 0)
				{
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			close(s);
		}
	}

	/**
	 * One JPEG frame as RTP/JPEG packets: the frame's quantisation tables go in the first packet
	 * (Q 255), then the entropy-coded scan, cut at RTP_PAYLOAD bytes; the marker bit ends the frame.
	 * The JPEG is baseline with the standard Huffman tables, as ImageIO writes it; its first
	 * component is sampled 2x2 (type 1) or 2x1 (type 0). Returns the next RTP sequence number.
	 */
	private static int send(OutputStream out, byte[] jpeg, long timestamp, int seq, int ssrc) throws IOException
	{
		byte[][] tables = new byte[2][];
		int type = 1;
		int width = 0;
		int height = 0;
		int scan = -1;
		for (int i = 2; i + 4 <= jpeg.length && scan < 0;)
		{
			int marker = jpeg[i + 1] & 0xff;
			int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
			if (marker == 0xDB)
			{
				for (int p = i + 4; p < i + 2 + length; p += 65)
				{
					tables[jpeg[p] & 0x0f] = Arrays.copyOfRange(jpeg, p + 1, p + 65);
				}
			}
			else if (marker == 0xC0)
			{
				height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
				width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
				type = (jpeg[i + 11] & 0xff) == 0x21 ? 0 : 1;
			}
			else if (marker == 0xDA)
			{
				scan = i + 2 + length;
			}
			i += 2 + length;
		}
		int end = jpeg.length - 2;
		for (int offset = 0; scan + offset < end;)
		{
			int size = Math.min(RTP_PAYLOAD, end - scan - offset);
			boolean last = scan + offset + size >= end;
			ByteArrayOutputStream p = new ByteArrayOutputStream(RTP_PAYLOAD + 200);
			p.write(0x80);
			p.write((last ? 0x80 : 0) | 26);
			p.write(seq >> 8);
			p.write(seq);
			for (int k = 24; k >= 0; k -= 8)
			{
				p.write((int) (timestamp >> k));
			}
			for (int k = 24; k >= 0; k -= 8)
			{
				p.write(ssrc >> k);
			}
			p.write(0);
			p.write(offset >> 16);
			p.write(offset >> 8);
			p.write(offset);
			p.write(type);
			p.write(255);
			p.write(width / 8);
			p.write(height / 8);
			if (offset == 0)
			{
				p.write(0);
				p.write(0);
				p.write(0);
				p.write(128);
				p.write(tables[0]);
				p.write(tables[1]);
			}
			p.write(jpeg, scan + offset, size);
			byte[] packet = p.toByteArray();
			synchronized (out)
			{
				out.write(new byte[] { '$', 0, (byte) (packet.length >> 8), (byte) packet.length });
				out.write(packet);
				out.flush();
			}
			offset += size;
			seq = (seq + 1) & 0xffff;
		}
		return seq;
	}

	private void close(Socket s)
	{
		m_open.remove(s);
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}
}
