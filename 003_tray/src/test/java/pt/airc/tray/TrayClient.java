package pt.airc.tray;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.airc.tray.websockets.WebSocketServer;

/**
 * Test helper: runs the tray's WebSocket server the way Application does, and talks to it as the
 * browser would. Received text frames, and close frames as "CLOSE <code> <reason>", are queued.
 */
public class TrayClient implements WebSocket.Listener, AutoCloseable {

	private static int port;

	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final StringBuilder partial = new StringBuilder();
	private final WebSocket socket;

	/** Starts the tray's WS server once per JVM (Application's settings given by the test). */
	public static synchronized int startServer() throws Exception {
		if (port == 0) {
			Application.appProps.setProperty("app.version", "25.1.0");
			Application.appProps.setProperty("debug.enabled", "false");
			Application.appProps.setProperty("app.multiuser", "0");
			port = freePort();
			Thread t = new Thread(new WebSocketServer(port, false)::run, "ws-teste");
			t.setDaemon(true);
			t.start();
			waitForPort(port);
		}
		return port;
	}

	/**
	 * Runs the server alone in a JVM of its own, for jobs that end the program: prints its port and
	 * lives two minutes at most.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(startServer());
		Thread.sleep(120_000);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void waitForPort(int p) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", p)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("porta " + p + " não abriu");
	}

	public TrayClient() throws Exception {
		this(HttpClient.newHttpClient(), "ws://localhost:" + startServer() + "/");
	}

	/** Connects to a tray already running at that ws:// or wss:// address, through the given client. */
	public TrayClient(HttpClient http, String uri) throws Exception {
		socket = http.newWebSocketBuilder().buildAsync(URI.create(uri), this).get(10, TimeUnit.SECONDS);
	}

	public void send(String text) {
		socket.sendText(text, true).join();
	}

	/** Next text frame (or CLOSE line), waiting up to the given seconds. */
	public String next(int seconds) throws InterruptedException {
		String m = received.poll(seconds, TimeUnit.SECONDS);
		if (m == null) {
			throw new AssertionError("sem resposta do AIRCtray em " + seconds + " s");
		}
		return m;
	}

	/** Sends a JSON message and returns the next reply as a JSON object. */
	public JsonObject request(String json, int seconds) throws InterruptedException {
		send(json);
		return JsonParser.parseString(next(seconds)).getAsJsonObject();
	}

	@Override
	public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
		partial.append(data);
		if (last) {
			received.add(partial.toString());
			partial.setLength(0);
		}
		ws.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
		received.add("CLOSE " + statusCode + " " + reason);
		return null;
	}

	@Override
	public void onError(WebSocket ws, Throwable error) {
		received.add("ERROR " + error);
	}

	@Override
	public void close() {
		socket.abort();
	}
}
