/*
 * Checks how the background check-in cycle handles closed documents whose session has expired,
 * against a ServidorDocumentos started in this JVM. fechado puts a closed, edited AIRCFile into
 * Application.FILE_VECTOR. passagem starts one CleanupThread and polls for the expected effect.
 * The single test runs three phases in order. First, an expired session is renewed and the
 * check-in succeeds. Next, a refused renewal shows the authentication toast and holds check-ins
 * for that login and host. Last, a PREFLIGHT carrying a new session closes the toast and lets the
 * held check-in through.
 */
package pt.airc.tray.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.tray.Application;
import pt.airc.tray.Janelas;
import pt.airc.tray.TrayClient;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.threads.CleanupThread;

/** Session recovery in the background check-in cycle (CleanupThread), against the document server stand-in. */
class RecuperacaoSessaoTest {

	static ServidorDocumentos servidor;

	@BeforeAll
	static void iniciar() throws Exception {
		// The server keeps its files in a new folder under target. iniciar(0) starts it, and its
		// address is then read through getHost and getContextPath.
		servidor = new ServidorDocumentos(Files.createTempDirectory(Path.of("target"), "servidor"));
		servidor.iniciar(0);
	}

	@AfterAll
	static void parar() {
		servidor.parar();
	}

	/** A document the user "ana" opened and closed, edited to the given text, waiting for its check-in. */
	private AIRCFile fechado(String nome, String texto, String ecmsi) throws Exception {
		// java.io.tmpdir is joined without a separator, so this path is only correct when the
		// property ends in one.
		File local = new File(System.getProperty("java.io.tmpdir") + "AIRC/AIRCtray/sessao/" + nome);
		local.getParentFile().mkdirs();
		// The server copy starts as "original" and the local copy holds other text, so a
		// successful check-in shows up as a change in server content.
		AIRCFile f = new AIRCFile(servidor.getHost(), servidor.getContextPath(), "MDOC", false, "AB|CD|1|1",
				servidor.novoDocumento("ana", nome, "original".getBytes(), "W"), null, "T", false, null);
		Files.writeString(local.toPath(), texto);
		f.setTempFile(local);
		f.setLogin("ana");
		f.setEcmsi(ecmsi);
		f.setAccessType("W");
		// Adding the file to FILE_VECTOR is what lets CleanupThread see it on its next pass.
		f.setWasClosed(true);
		Application.FILE_VECTOR.add(f);
		return f;
	}

	/** Runs one pass of the check-in cycle, as the tray does every 5 s, and waits for its effect. */
	private static void passagem(BooleanSupplier efeito, String falta) throws InterruptedException {
		// Each call starts a new thread. The effect is then polled every 50 ms up to 200 times,
		// about 10 s, and checked once more for the assert.
		new Thread(new CleanupThread(true)).start();
		for (int i = 0; i < 200 && !efeito.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(efeito.getAsBoolean(), falta);
	}

	@BeforeEach
	void semToastsDeOutrosTestes() throws Exception {
		// Toasts left open by other test classes would otherwise be found by Janelas.esperar in
		// place of this test's toast.
		Janelas.fecharToasts();
	}

	@Test
	void sessaoExpiradaRenovadaOuTransferenciasEmEsperaAteAoPreflight() throws Exception {
		// The session is created and expired at once, so the first pass has to renew it before the
		// check-in can succeed.
		String ecmsi = servidor.novaSessao("ana");
		servidor.expirarSessao(ecmsi);
		AIRCFile parecer = fechado("Parecer.txt", "revisto", ecmsi);
		AIRCFile ata = null;
		try {
			// renewed (acc=4) and the check-in retried with the new session
			passagem(() -> !Application.FILE_VECTOR.contains(parecer), "o checkin não terminou");
			assertEquals("revisto", new String(servidor.conteudo(parecer.getAnxid())));
			// The file now holds the renewed session id, which the next phase expires in turn.
			assertNotEquals(ecmsi, parecer.getEcmsi());
			assertTrue(servidor.pedidos().contains("GET MyDocFileServer?acc=4&airctray_login=ana&ecmsi=" + ecmsi));

			// renewal refused: the "authentication needed" toast, and this login's transfers wait
			servidor.expirarSessao(parecer.getEcmsi());
			servidor.recusarRenovacao(true);
			ata = fechado("Ata.txt", "assinada", parecer.getEcmsi());
			// An effectively final copy of ata for the lambda below, since ata itself is
			// reassigned and read again in finally.
			AIRCFile emEspera = ata;
			passagem(() -> CtrlWindowsInterfaceToast.isPendente("ana", servidor.getHost()), "sem pedido de autenticação");
			Window toast = Janelas.esperar("Autenticação necessária", 10);
			Janelas.noCantoInferiorDireito(toast);
			assertNotNull(Janelas.componente(toast, "Ata.txt"));
			Janelas.clicar(toast, "Abrir browser novamente");   // no browser here: the toast stays
			int pedidos = servidor.pedidos().size();
			// While the toast is pending, a direct check-in returns false without contacting the
			// server. The request count and the server content stay the same, and the file stays
			// in the list.
			assertFalse(CtrlFileServer.checkin(ata, true, false));
			assertEquals(pedidos, servidor.pedidos().size());
			assertTrue(Application.FILE_VECTOR.contains(ata));
			assertEquals("original", new String(servidor.conteudo(ata.getAnxid())));

			// the next successful PREFLIGHT closes the toast and gives the files the new session
			String nova = servidor.novaSessao("ana");
			// The reply must carry the version "25.1.0", which TrayClient.startServer puts in
			// appProps.
			try (TrayClient c = new TrayClient()) {
				assertEquals("25.1.0", c.request("{\"type\":\"PREFLIGHT\",\"host\":\"" + servidor.getHost()
						+ "\",\"contextPath\":\"" + servidor.getContextPath() + "\",\"login\":\"ana\",\"ecmsi\":\"" + nova + "\"}", 20)
						.get("version").getAsString());
			}
			Janelas.esperarFechada(toast, 5);
			assertFalse(CtrlWindowsInterfaceToast.isPendente("ana", servidor.getHost()));
			// PREFLIGHT hands the new session to the waiting file, so the next pass can check it
			// in.
			assertEquals(nova, ata.getEcmsi());
			passagem(() -> !Application.FILE_VECTOR.contains(emEspera), "o checkin em espera não continuou");
			assertEquals("assinada", new String(servidor.conteudo(ata.getAnxid())));
		} finally {
			// Runs even on failure. Renewal is allowed again, any toast for ana on this host is
			// closed, and both files leave the shared list. Vector.remove(null) only returns false
			// when ata was never created.
			servidor.recusarRenovacao(false);
			CtrlWindowsInterfaceToast.fecharSeAberto("ana", servidor.getHost());
			Application.FILE_VECTOR.remove(parecer);
			Application.FILE_VECTOR.remove(ata);
		}
	}
}
