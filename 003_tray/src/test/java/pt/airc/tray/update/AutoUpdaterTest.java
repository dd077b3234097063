/*
 * Starts the tray as a separate JVM against a document-server stub that requires version 26.0.0,
 * then checks the whole auto-update path. That path covers the PREFLIGHT reply naming the
 * installer URL, the AUTOUPDATE_PROGRESS frames up to "100%", the close frame and a zero exit
 * code. It also covers the installer copied byte for byte into the work folder, the hand-off
 * logged by the stub found on PATH, and the saved file list written again on exit.
 */
package pt.airc.tray.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.tray.TrayClient;
import pt.airc.tray.models.AIRCFile;

/**
 * Auto-update ends the program (System.exit), so the tray's WS server runs here in a JVM of its
 * own (TrayClient.main), with its own work folder (TEMP and java.io.tmpdir) and stubs/bin on its PATH.
 */
class AutoUpdaterTest {

	@Test
	void preflightDeVersaoAntigaDescarregaEntregaOInstaladorETermina() throws Exception {
		// Wiped first, so the work folder, dump and logs seen below all come from this run.
		Path base = Path.of("target/autoupdate").toAbsolutePath();
		FileUtils.deleteDirectory(base.toFile());
		Path trabalho = Files.createDirectories(base.resolve("AIRC/AIRCtray"));
		ServidorDocumentos servidor = new ServidorDocumentos(base.resolve("servidor"));
		servidor.iniciar(0);
		byte[] instalador = new byte[300_000];
		// Seed 1 gives the same 300,000 bytes every run; they are compared byte for byte with the
		// delivered installer.
		new Random(1).nextBytes(instalador);
		servidor.exigirVersao("26.0.0", "AIRCtray_26_0_0.msi", instalador);
		// the file list the program reads at start, and must save again before ending
		AIRCFile ficheiro = new AIRCFile();
		ficheiro.setSgdid("4711");
		Vector<AIRCFile> lista = new Vector<>(List.of(ficheiro));
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(trabalho.resolve("aircfiles.dump")))) {
			out.writeObject(lista);
		}

		// The child reuses this JVM's classpath. java.io.tmpdir is given with a trailing slash and
		// TEMP points to the same base, so base/AIRC/AIRCtray (trabalho) is its work folder.
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.io=ALL-UNNAMED", "-Djava.io.tmpdir=" + base + "/",
				"-cp", System.getProperty("java.class.path"), TrayClient.class.getName())
				.redirectError(base.resolve("tray.log").toFile());
		pb.environment().put("TEMP", base.toString());
		// The ':' separator makes this a Unix-style PATH, with the stub binaries found before the
		// system ones.
		pb.environment().put("PATH", Path.of("../stubs/bin").toAbsolutePath().normalize() + ":" + System.getenv("PATH"));
		Process tray = pb.start();
		try {
			// The child's first stdout line is its WebSocket port. Null means it ended before
			// printing one.
			String porta = new BufferedReader(new InputStreamReader(tray.getInputStream())).readLine();
			assertNotNull(porta, "o AIRCtray não arrancou: ver " + base.resolve("tray.log"));
			// Deleting the dump once the tray has read it proves that the dump checked at the end
			// was written on exit.
			Files.delete(trabalho.resolve("aircfiles.dump"));   // read at start; saved again at the end

			List<String> progresso = new ArrayList<>();
			String fecho;
			try (TrayClient c = new TrayClient(HttpClient.newHttpClient(), "ws://localhost:" + porta + "/")) {
				JsonObject r = c.request("{\"type\":\"PREFLIGHT\",\"host\":\"" + servidor.getHost() + "\",\"contextPath\":\""
						+ servidor.getContextPath() + "\",\"login\":\"ana\",\"ecmsi\":\"" + servidor.novaSessao("ana") + "\"}", 20);
				assertEquals("AIRCTRAY_A_ATUALIZAR", r.get("exception").getAsString());
				assertEquals(servidor.getHost() + "/" + servidor.getContextPath() + "/AIRCtray/AIRCtray_26_0_0.msi",
						r.get("updateUrl").getAsString());
				// Every frame before the first one starting with CLOSE must be a progress message.
				while (!(fecho = c.next(30)).startsWith("CLOSE")) {
					JsonObject p = JsonParser.parseString(fecho).getAsJsonObject();
					assertEquals("AUTOUPDATE_PROGRESS", p.get("type").getAsString());
					progresso.add(p.get("progressMessage").getAsString());
				}
			}
			assertEquals("CLOSE 1000 update", fecho);
			assertTrue(progresso.size() > 10, progresso.toString());
			assertEquals("100%", progresso.get(progresso.size() - 1));
			assertTrue(tray.waitFor(20, TimeUnit.SECONDS), "o AIRCtray não terminou");
			assertEquals(0, tray.exitValue());

			Path update = trabalho.resolve("update");
			assertArrayEquals(instalador, Files.readAllBytes(update.resolve("AIRCtray_update.msi")));
			Path aviso = update.resolve("airctray_update.log");
			// Waits at most 100 × 100 ms = 10 s, since the log may appear only after the tray has
			// exited.
			for (int i = 0; i < 100 && !Files.exists(aviso); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(aviso).contains("não pode correr nesta máquina"), "o instalador não foi entregue ao powershell");
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(trabalho.resolve("aircfiles.dump")))) {
				assertEquals("4711", ((Vector<?>) in.readObject()).stream().map(f -> ((AIRCFile) f).getSgdid()).findFirst().get());
			}
		} finally {
			// Forced kill in finally, so a hung child does not outlive the test.
			tray.destroyForcibly();
			servidor.parar();
		}
	}
}
