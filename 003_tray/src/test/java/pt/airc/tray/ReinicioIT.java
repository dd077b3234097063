package pt.airc.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.SocketUtil;

/**
 * "Reiniciar AIRCtray" and "Apagar cache" on the program laid out as installed (airctray.sh): each
 * ends the program, which comes back up by itself through target/AIRCtray/AIRCtray.exe (beside
 * java/, its java.home) and, for "Apagar cache", through the .bat run by stubs/bin/cmd.exe. Uses the
 * tray's fixed ports and ArranqueIT's work folder (TEMP) and helpers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReinicioIT {

	private static final Path PROJETO = Path.of("..").toAbsolutePath().normalize();
	private static final Path PASTA = PROJETO.resolve("target/AIRCtray");
	private static final File TEMP = new File("target/it-tmp").getAbsoluteFile();
	private static final File TRABALHO = new File(TEMP, "AIRC/AIRCtray");

	@BeforeEach
	void semOutroAIRCtray() throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "sem DISPLAY");
		for (int p = 43122; p <= 43125; p++) {
			assertTrue(SocketUtil.isPortAvailable(p), "porta " + p + " ocupada: está outro AIRCtray a correr?");
		}
		FileUtils.deleteDirectory(TEMP);
		TRABALHO.mkdirs();
	}

	/** A tray of this work folder left running by a failed test is ended by its id. */
	@AfterEach
	void terminarOQueFicou() {
		ProcessHandle.allProcesses().filter(ReinicioIT::desteTeste).forEach(ProcessHandle::destroy);
	}

	@Test
	@Order(1)
	void reiniciarTerminaGuardandoAListaEVoltaAArrancar() throws Exception {
		AIRCFile f = new AIRCFile();
		f.setSgdid("4711");
		ArranqueIT.dump(new Vector<>(List.of(f)));
		Process tray = ArranqueIT.iniciar(PROJETO.resolve("airctray.sh"));
		ArranqueIT.esperarPorta(tray, 43125);
		ArranqueIT.esperarPorta(tray, 43122);
		new File(TRABALHO, "aircfiles.dump").delete();

		ArranqueIT.menu("Up", "Up", "Up");   // Fechar, Apagar cache, Reiniciar
		assertTrue(tray.waitFor(20, TimeUnit.SECONDS), "Reiniciar não terminou o programa");
		assertEquals("4711", ArranqueIT.lerDump().get(0).getSgdid());
		fechar(voltouAArrancar(tray.pid()));
	}

	@Test
	@Order(2)
	void apagarCacheApagaAPastaDeTrabalhoEVoltaAArrancar() throws Exception {
		assertTrue(Files.isExecutable(PASTA.resolve("java/bin/java")), "sem a disposição instalada: corra ./airctray.sh");
		File doc = new File(TRABALHO, "DOCCORRENTE_ABCD11/1/Relatorio.docx");
		doc.getParentFile().mkdirs();
		Files.writeString(doc.toPath(), "rascunho");

		// the installed tray, with UtilizadorDoTray's hand on "Apagar cache" and on the dialog
		ProcessBuilder pb = new ProcessBuilder(PASTA.resolve("java/bin/java").toString(),
				"--module-path", PASTA.resolve("javafx").toString(), "--add-modules", "javafx.controls",
				"--add-opens", "java.base/java.io=ALL-UNNAMED", "-Djava.io.tmpdir=" + TEMP + "/",
				"-Djna.library.path=" + PASTA.resolve("w32"),
				"-cp", PASTA.resolve("lib") + "/*:" + Path.of("target/test-classes").toAbsolutePath(),
				UtilizadorDoTray.class.getName(), "Apagar cache", "Compreendo e aceito", "Apagar diretoria de trabalho do AIRCtray")
				.directory(PASTA.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/it-reinicio.log")));
		pb.environment().put("TEMP", TEMP.getPath());
		pb.environment().put("PATH", PROJETO.resolve("stubs/bin") + ":" + System.getenv("PATH"));
		Process tray = pb.start();
		assertTrue(tray.waitFor(90, TimeUnit.SECONDS), "Apagar cache não terminou o programa");
		assertEquals(0, tray.exitValue(), "ver target/it-reinicio.log");

		ProcessHandle novo = voltouAArrancar(tray.pid());
		assertFalse(doc.exists());
		assertFalse(new File(TRABALHO, "DOCCORRENTE_ABCD11").exists());
		fechar(novo);
	}

	private static boolean desteTeste(ProcessHandle p) {
		return p.info().commandLine().orElse("").contains("-Djava.io.tmpdir=" + TEMP + "/");
	}

	/** The tray started anew by itself (another process of this work folder) with its WS server up. */
	private static ProcessHandle voltouAArrancar(long anterior) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Optional<ProcessHandle> novo = ProcessHandle.allProcesses()
					.filter(p -> p.pid() != anterior && p.isAlive() && desteTeste(p)).findFirst();
			if (novo.isPresent() && !SocketUtil.isPortAvailable(43125) && !SocketUtil.isPortAvailable(43122)) {
				return novo.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("o AIRCtray não voltou a arrancar em 60 s: ver " + PASTA + "/AIRCtray.log");
	}

	/** "Fechar" in its menu ends it. */
	private static void fechar(ProcessHandle tray) throws Exception {
		ArranqueIT.menu("Up");
		tray.onExit().get(20, TimeUnit.SECONDS);
	}
}
