/*
 * Starts WebServer on a free port in a daemon thread. It checks that a GET and a form POST to any
 * path both answer 200 with the program name and app.version.
 */
package pt.airc.tray.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import pt.airc.tray.Application;
import pt.airc.tray.TrayClient;

class HttpServerHandlerTest {

	@Test
	void respondeComNomeEVersao() throws Exception {
		// Set before the server starts, so the body must read "AIRCtray 25.1.0".
		Application.appProps.setProperty("app.version", "25.1.0");
		int port = TrayClient.freePort();
		Thread t = new Thread(new WebServer(port, false)::run);
		// Daemon, so the server thread does not keep the JVM alive after the test.
		t.setDaemon(true);
		t.start();
		TrayClient.waitForPort(port);
		HttpClient http = HttpClient.newHttpClient();
		for (String body : new String[] { null, "a=1&b=2" }) {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/qualquer"));
			HttpResponse<String> r = http.send(body == null ? b.GET().build()
					: b.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());
			assertEquals("AIRCtray 25.1.0\n", r.body());
		}
	}
}
