package com.mivorio.dev295341.app289476.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio stations' servers (stubs/): one instance is one station on one localhost port.
 * It serves the Shoutcast v1 status page /7.html from the station's current values, a stream at /stream,
 * and any file put on it (audio files, .m3u/.pls playlists).
 */
public class StationServer {
	public int currentListeners = 12;
	public int streamStatus = 1;
	public int peakListeners = 40;
	public int maxListeners = 100;
	public int uniqueListeners = 9;
	public int bitrate = 128;
	public String songTitle = "Station Song";
	/** How many times /7.html was asked for. */
	public volatile int statusRequests;

	private final int port;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	private HttpServer server;

	public StationServer(int port) {
		this.port = port;
		// Each station serves /stream as a fixed 16 KiB of zero bytes sent with a Content-Length
		// and then closed. A real Shoutcast stream, unlike this stub, keeps sending audio without
		// a set length.
		put("/stream", "audio/mpeg", new byte[16 * 1024]);
	}

	public static int basePort() {
		return Integer.getInteger("station.port", 8765);
	}

	/** Starts the stations that the app's track arrays name: base port and the two after it. */
	public static StationServer[] startAll() throws IOException {
		int base = basePort();
		StationServer main = new StationServer(base);
		main.put("/files/track1.wav", "audio/wav", silentWav(2000));
		main.put("/files/track2.wav", "audio/wav", silentWav(3000));
		main.put("/lists/more.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,Track One\n" + main.url("/files/track1.wav")
				+ "\n#EXTINF:3,Track Two\n" + main.url("/files/track2.wav") + "\n").getBytes(StandardCharsets.UTF_8));
		main.put("/lists/more.pls", "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + main.url("/files/track2.wav")
				+ "\nTitle1=Track Two\nLength1=3\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
		StationServer second = new StationServer(base + 1);
		second.songTitle = "Second Song, Live";
		second.currentListeners = 3;
		StationServer broken = new StationServer(base + 2);
		broken.put("/7.html", "text/html", "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8));
		StationServer[] all = {main, second, broken};
		for (StationServer s : all)
			s.start();
		return all;
	}

	public int port() {
		return port;
	}

	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	public void put(String path, String contentType, byte[] body) {
		bodies.put(path, body);
		types.put(path, contentType);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/7.html"))
			statusRequests++;
		byte[] body = bodies.get(path);
		String type = types.get(path);
		if (body == null && path.equals("/7.html")) {
			body = ("<html><body>" + currentListeners + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
					+ uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A valid mono 8 kHz 16-bit PCM WAV of silence. */
	public static byte[] silentWav(int millis) {
		int samples = 8000 * millis / 1000;
		int dataSize = samples * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
		writeAscii(out, "RIFF");
		writeInt(out, 36 + dataSize, 4);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, 8000, 4);
		writeInt(out, 16000, 4);
		writeInt(out, 2, 2);
		writeInt(out, 16, 2);
		writeAscii(out, "data");
		writeInt(out, dataSize, 4);
		out.write(new byte[dataSize], 0, dataSize);
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((value >> (8 * i)) & 0xff);
	}

	/** Runs the stations until the process is stopped. */
	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("Stations on localhost:" + basePort() + ".." + (basePort() + 2));
		Thread.currentThread().join();
	}
}
