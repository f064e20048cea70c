// Stand-in: this local server takes the place of the remote podcast and radio hosts that the
// app's playlists point at, so that tests and a device on this machine never reach the outside
// network. Run it with `java stubs/media/MediaStubServer.java` (port: -Dmedia.port=N, default 8765).
//
//   /podcast.xml        RSS 2.0 feed; each <item> has <title>, <description> and an
//                       <enclosure url=".../audio/episodeN.wav" type="audio/wav"/>
//   /audio/<name>.wav   a short WAV tone made in code (Content-Type audio/wav)
//   /page.html          an HTML page (Content-Type text/html), for refused types
//   /live               an endless audio/mpeg byte stream
//   /7.html             SHOUTcast status line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE
//   anything else       404
package media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaStubServer {

	public static final int DEFAULT_PORT = 8765;

	/** The song title that /7.html reports. */
	public static final String SONG_TITLE = "Stub Song";

	private final HttpServer server;
	private final ExecutorService executor;

	private MediaStubServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** Starts the server on 127.0.0.1 and the given port (0 = any free port). */
	public static MediaStubServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "media-stub");
			t.setDaemon(true);
			return t;
		});
		MediaStubServer stub = new MediaStubServer(server, executor);
		server.createContext("/", stub::handle);
		server.setExecutor(executor);
		server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/podcast.xml")) {
				send(exchange, "application/rss+xml", podcast().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/audio/") && path.endsWith(".wav") && path.length() > 11) {
				send(exchange, "audio/wav", wav(path));
			} else if (path.equals("/page.html")) {
				send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", ("<html><body>3,1,10,100,2,128," + SONG_TITLE + "</body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/live")) {
				live(exchange);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String podcast() {
		String base = "http://127.0.0.1:" + getPort() + "/audio/";
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>Stub Podcast</title><link>http://127.0.0.1/</link><description>Local stand-in feed</description>\n");
		for (int i = 1; i <= 2; i++) {
			rss.append("<item><title>Episode ").append(i).append("</title><description>Stub episode ").append(i)
					.append("</description><enclosure url=\"").append(base).append("episode").append(i)
					.append(".wav\" length=\"16044\" type=\"audio/wav\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	/** One second of a sine tone, 8 kHz mono 16-bit; the pitch follows the name. */
	private static byte[] wav(String name) {
		int rate = 8000, samples = rate;
		double hz = 300 + Math.abs(name.hashCode() % 500);
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + samples * 2, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate * 2, 4);
		le(out, 2, 2);
		le(out, 16, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, samples * 2, 4);
		for (int i = 0; i < samples; i++) {
			le(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	/** Endless bytes, as a radio stream, until the client goes away or the server stops. */
	private static void live(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		byte[] frame = new byte[1024];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		try (OutputStream out = exchange.getResponseBody()) {
			while (!Thread.currentThread().isInterrupted()) {
				out.write(frame);
				out.flush();
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("media.port", DEFAULT_PORT);
		MediaStubServer stub = start(port);
		System.out.println("MediaStubServer on http://127.0.0.1:" + stub.getPort() + "/");
	}
}
