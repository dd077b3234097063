/*
 * Exercises the tray's handling of PREFLIGHT messages sent over its websocket through TrayClient,
 * against one substitute document server that is started once for the class and shared by every
 * test. Each test builds a PREFLIGHT JSON pointing at that server, with a login and a session from
 * novaSessao. It then checks either the JSON reply (version, renewed ecmsi) or the close text that
 * next returns, which has the form "CLOSE code reason". Global switches (app.multiuser,
 * recusarRenovacao) are set per test and restored in finally, so later tests start from the
 * defaults.
 */
package pt.airc.tray.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.tray.Application;
import pt.airc.tray.TrayClient;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;

/** PREFLIGHT contra o servidor de documentos substituto. */
class PreflightTest {

	static ServidorDocumentos servidor;

	@BeforeAll
	static void iniciar() throws Exception {
		// The temporary folder is created inside "target" relative to the working directory, so
		// that folder must already exist when the tests run.
		servidor = new ServidorDocumentos(Files.createTempDirectory(Path.of("target"), "servidor"));
		servidor.iniciar(0);
	}

	@AfterAll
	static void parar() {
		servidor.parar();
	}

	/**
	 * login and ecmsi are pasted into the JSON without escaping, so they must not contain quotes
	 * or backslashes; isIntranet is always false here.
	 */
	private String preflight(String login, String ecmsi) {
		return "{\"type\":\"PREFLIGHT\",\"host\":\"" + servidor.getHost() + "\",\"contextPath\":\""
				+ servidor.getContextPath() + "\",\"isIntranet\":false,\"login\":\"" + login + "\",\"ecmsi\":\"" + ecmsi + "\"}";
	}

	@Test
	void versaoEAutorizacaoDoUtilizadorLocal() throws Exception {
		// The local user name is the login that the multi-user check accepts; any other login,
		// such as "outro", is expected to be closed with 1008 Unauthorized.
		String eu = System.getProperty("user.name");
		TrayClient.startServer();
		Application.appProps.setProperty("app.multiuser", "1");
		try (TrayClient c = new TrayClient(); TrayClient outro = new TrayClient()) {
			JsonObject r = c.request(preflight(eu, servidor.novaSessao(eu)), 20);
			assertEquals("25.1.0", r.get("version").getAsString());
			outro.send(preflight("outro", servidor.novaSessao("outro")));
			assertEquals("CLOSE 1008 Unauthorized", outro.next(20));
		} finally {
			// Restored even when an assertion fails, because the property is global and other
			// tests expect single-user mode.
			Application.appProps.setProperty("app.multiuser", "0");
		}
	}

	@Test
	void sessaoExpiradaRenovadaEVerificacaoRepetida() throws Exception {
		String ecmsi = servidor.novaSessao("ana");
		// With the session already expired, the reply must still carry the version plus a new
		// ecmsi different from the old one.
		servidor.expirarSessao(ecmsi);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(preflight("ana", ecmsi), 20);
			assertEquals("25.1.0", r.get("version").getAsString());
			assertNotEquals(ecmsi, r.get("ecmsi").getAsString());
			// The recorded requests must include the session check for the expired token, with the
			// login and the old ecmsi as query parameters.
			assertTrue(servidor.pedidos().contains("GET MyDocFileServer?acc=4&airctray_login=ana&ecmsi=" + ecmsi));
		}
	}

	@Test
	void versaoDesatualizadaSemUpdateUrlFechaLigacao() throws Exception {
		// A throwaway HTTP server on a free port answers every path with 426 and an empty JSON
		// object, so no update URL is given and the tray must close the connection with 1011.
		HttpServer semUrl = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		semUrl.createContext("/", ex -> {
			byte[] corpo = "{}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(426, corpo.length);
			ex.getResponseBody().write(corpo);
			ex.close();
		});
		semUrl.start();
		try (TrayClient c = new TrayClient()) {
			c.send("{\"type\":\"PREFLIGHT\",\"host\":\"http://localhost:" + semUrl.getAddress().getPort()
					+ "\",\"contextPath\":\"airc\",\"isIntranet\":false,\"login\":\"ana\",\"ecmsi\":\"E\"}");
			assertEquals("CLOSE 1011 Versão do AIRCtray desatualizada e o servidor não indicou a atualização.", c.next(20));
		} finally {
			semUrl.stop(0);
		}
	}

	@Test
	void renovacaoRecusadaFechaLigacao() throws Exception {
		String ecmsi = servidor.novaSessao("rui");
		servidor.expirarSessao(ecmsi);
		servidor.recusarRenovacao(true);
		try (TrayClient c = new TrayClient()) {
			c.send(preflight("rui", ecmsi));
			assertEquals("CLOSE 1011 Sessão expirada. Não foi possível renovar a sessão.<br/>Por favor autentique-se novamente no portal.", c.next(20));
		} finally {
			// Both the refusal flag and any toast opened for this login and host are cleared, so
			// the shared server and UI do not affect later tests.
			servidor.recusarRenovacao(false);
			CtrlWindowsInterfaceToast.fecharSeAberto("rui", servidor.getHost());
		}
	}
}
