/*
 * An end-to-end start-up test that drives the packaged tray program as outside processes. It waits
 * for the servers by polling their fixed ports, checks that a second start exits early, talks to
 * the HTTP, HTTPS, WebSocket and secure WebSocket servers, and closes the program through the tray
 * menu with xdotool. The helpers share the TEMP folder, which each start receives as its TEMP
 * variable; a one-entry file list is dumped there beforehand and must be written back on close. A
 * second start with debug.enabled switched on checks the Debug menu item, and the configuration
 * file is then restored.
 */
package pt.airc.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.SocketUtil;
import pt.airc.tray.util.VectorUtil;

/**
 * The real start, as the README gives it: airctray.sh lays the program out in target/AIRCtray and
 * starts it on this DISPLAY (which needs trayer and xdotool). It uses the tray's fixed ports, so it
 * fails at once when another AIRCtray holds them. Its work folder is target/it-tmp (TEMP).
 */
class ArranqueIT {

	/**
	 * The module runs from its own folder, so the project root is that folder's parent.
	 */
	private static final Path PROJETO = Path.of("..").toAbsolutePath().normalize();
	private static final Path PASTA = PROJETO.resolve("target/AIRCtray");
	private static final File TEMP = new File("target/it-tmp").getAbsoluteFile();

	@Test
	void arranqueServidoresMenuEFechar() throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "sem DISPLAY");
		// All seven ports the test uses must be free before anything starts.
		for (int p = 43122; p <= 43128; p++) {
			assertTrue(SocketUtil.isPortAvailable(p), "porta " + p + " ocupada: está outro AIRCtray a correr?");
		}
		// A one-entry list with sgdid 4711 is dumped into a fresh TEMP, so fechar can tell that
		// the list was read at start and written back on exit.
		FileUtils.deleteDirectory(TEMP);
		new File(TEMP, "AIRC/AIRCtray").mkdirs();
		AIRCFile f = new AIRCFile();
		f.setSgdid("4711");
		Vector<AIRCFile> lista = new Vector<>();
		lista.add(f);
		dump(lista);

		// 43125 e 43126 ocupadas: o WS fica na primeira livre, 43127
		try (ServerSocket a = new ServerSocket(43125); ServerSocket b = new ServerSocket(43126)) {
			Process tray = iniciar(PROJETO.resolve("airctray.sh"));
			try {
				// The WebSocket server first, then the others; 43128 staying free shows that the
				// WebSocket search stopped at the first free port.
				for (int p : new int[] { 43127, 43124, 43123, 43122 }) {
					esperarPorta(tray, p);
				}
				assertTrue(SocketUtil.isPortAvailable(43128));

				// O segundo arranque sai no trinco, antes de tentar qualquer servidor, também depois de
				// uma recolha de lixo no primeiro
				assertEquals(0, new ProcessBuilder("jcmd", "" + tray.pid(), "GC.run").start().waitFor());
				// The number of WebSocket start attempts logged so far; the second start must not
				// add any.
				long tentativas = tentativasWS();
				// Started through the packaged executable rather than the script; it must exit
				// within 30 s while the first process keeps running.
				Process segundo = iniciar(PASTA.resolve("AIRCtray.exe"));
				assertTrue(segundo.waitFor(30, TimeUnit.SECONDS), "o segundo arranque não saiu logo");
				assertEquals(tentativas, tentativasWS());
				assertTrue(tray.isAlive());

				Properties cfg = new Properties();
				try (InputStream in = new FileInputStream(PASTA.resolve("AIRCtray.cfg").toFile())) {
					cfg.load(in);
				}
				String resposta = "AIRCtray " + cfg.getProperty("app.version") + "\n";
				Certificate crt = CertificateFactory.getInstance("X.509")
						.generateCertificate(Files.newInputStream(PASTA.resolve("certificates\\airctray.crt")));
				// An empty in-memory PKCS12 store (loading with nulls initialises it) that trusts
				// only the shipped certificate, so any other server certificate fails the
				// handshake.
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				ks.setCertificateEntry("airctray", crt);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, tmf.getTrustManagers(), null);
				HttpClient http = HttpClient.newBuilder().sslContext(ssl).build();
				// The reply does not depend on the path, and both HTTP and HTTPS must return the
				// version line from the shipped configuration.
				for (String url : new String[] { "http://localhost:43123/", "https://localhost:43122/x" }) {
					assertEquals(resposta, http.send(HttpRequest.newBuilder(URI.create(url)).build(),
							HttpResponse.BodyHandlers.ofString()).body());
				}
				for (int p : new int[] { 43122, 43124 }) {
					// Both TLS ports must present exactly the shipped certificate.
					try (SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket("localhost", p)) {
						assertEquals(crt, s.getSession().getPeerCertificates()[0]);
					}
				}
				for (String url : new String[] { "ws://localhost:43127/", "wss://localhost:43124/" }) {
					try (TrayClient c = new TrayClient(http, url)) {
						c.send("teste");
						assertEquals("Eu recebi o texto:teste", c.next(10));
					}
				}
				// Os certificados dos servidores são verificados: o do próprio AIRCtray, autoassinado, é recusado
				try (TrayClient c = new TrayClient(http, "ws://localhost:43127/")) {
					c.send("{\"type\":\"PREFLIGHT\",\"host\":\"https://localhost:43122\",\"contextPath\":\"airc\","
							+ "\"isIntranet\":false,\"login\":\"ana\",\"ecmsi\":\"E\"}");
					String fecho = c.next(20);
					assertTrue(fecho.startsWith("CLOSE 1011 Falha na autenticação (IOException)"), fecho);
				}

				fechar(tray);
			} finally {
				// Makes sure the process is gone even when an assertion fails before fechar runs.
				tray.destroy();
			}
		}

		// Com debug.enabled=true o item "Debug" (o terceiro) já está no menu e abre a DebugWindow
		Path cfg = PASTA.resolve("AIRCtray.cfg");
		String original = Files.readString(cfg);
		// Only the debug flag is changed; the original text is written back in finally.
		Files.writeString(cfg, original.replace("debug.enabled=false", "debug.enabled=true"));
		// No ports are held this time, so the WebSocket server takes 43125.
		Process tray = iniciar(PASTA.resolve("AIRCtray.exe"));
		try {
			esperarPorta(tray, 43125);
			esperarPorta(tray, 43123);
			menu("Down", "Down", "Down");
			// Polls for the Debug window for up to 10 s, with 100 tries 100 ms apart.
			for (int i = 0; i < 100 && janela("AIRCtray - Debug").isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertFalse(janela("AIRCtray - Debug").isEmpty(), "a DebugWindow não abriu");
			fechar(tray);
		} finally {
			tray.destroy();
			Files.writeString(cfg, original);
		}
	}

	/** "Fechar": o programa termina e a lista lida no arranque volta ao dump, que se apaga antes. */
	static void fechar(Process tray) throws Exception {
		// The dump is deleted first, so any file read afterwards can only have been written by the
		// exiting program.
		new File(TEMP, "AIRC/AIRCtray/aircfiles.dump").delete();
		// A single Up from the opened menu selects the item that closes the program.
		menu("Up");
		assertTrue(tray.waitFor(20, TimeUnit.SECONDS), "Fechar não terminou o programa");
		assertEquals("4711", lerDump().get(0).getSgdid());
	}

	/**
	 * Counts the log lines announcing a WebSocket start attempt in the packaged program's log.
	 */
	static long tentativasWS() throws Exception {
		return Files.readAllLines(PASTA.resolve("AIRCtray.log")).stream()
				.filter(l -> l.contains("Attempting to start websocket server")).count();
	}

	/**
	 * Returns the IDs of windows whose name matches, one per line, or empty text when none match.
	 */
	static String janela(String nome) throws Exception {
		return new String(new ProcessBuilder("xdotool", "search", "--name", nome).start().getInputStream()
				.readAllBytes()).trim();
	}

	/** Abre o menu do ícone (clique direito) e escolhe o item com as teclas dadas e Enter. */
	static void menu(String... teclas) throws Exception {
		// The tray icon is taken to be the first embedded frame window, and the right click lands
		// 5 px inside it.
		String icone = janela("JavaEmbeddedFrame").split("\\s+")[0];
		assertFalse(icone.isEmpty(), "ícone do AIRCtray não encontrado na área de notificação");
		xdotool("mousemove", "--window", icone, "5", "5", "click", "3");
		// Waits one second for the menu to appear, then allows 300 ms after each key.
		Thread.sleep(1000);
		for (String t : teclas) {
			xdotool("key", t);
			Thread.sleep(300);
		}
		xdotool("key", "Return");
	}

	static void xdotool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "xdotool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Output goes to the test's console, and a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	static Process iniciar(Path comando) throws Exception {
		// Standard error is merged into the output and appended to one log file, which keeps the
		// output of every start.
		ProcessBuilder pb = new ProcessBuilder(comando.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/it-arranque.log")));
		// The program receives its temp folder through the TEMP environment variable, set to the
		// test's work folder.
		pb.environment().put("TEMP", TEMP.getPath());
		return pb.start();
	}

	static void esperarPorta(Process tray, int porta) throws Exception {
		// Up to 1200 checks 100 ms apart (120 s), ending early once the port is taken; a process
		// that has died fails at once.
		for (int i = 0; i < 1200 && SocketUtil.isPortAvailable(porta); i++) {
			assertTrue(tray.isAlive(), "o AIRCtray terminou: ver target/it-arranque.log e " + PASTA + "/AIRCtray.log");
			Thread.sleep(100);
		}
		assertFalse(SocketUtil.isPortAvailable(porta), "porta " + porta + " não abriu em 120 s");
	}

	static void dump(Vector<AIRCFile> lista) {
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir points at TEMP, with a trailing slash, only for the duration of the call
		// and is restored afterwards.
		System.setProperty("java.io.tmpdir", TEMP.getPath() + "/");
		VectorUtil.dumpVectorToFile(lista);
		System.setProperty("java.io.tmpdir", tmp);
	}

	static Vector<AIRCFile> lerDump() {
		String tmp = System.getProperty("java.io.tmpdir");
		// The same swap as in dump, with the restore in finally so it also happens when the read
		// throws.
		System.setProperty("java.io.tmpdir", TEMP.getPath() + "/");
		try {
			return VectorUtil.loadVectorFromFile();
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}
}
