/*
 * Drives the tray's toast windows through real Swing: the authentication-needed toast, the
 * attention toast raised by failed check-ins, and the toast that asks before a checkout replaces
 * an edited local copy. Each test waits for a toast by its title, then clicks its buttons by label
 * or speeds up its countdown through the Janelas helpers. It then checks the pending state that
 * CtrlWindowsInterfaceToast keeps per login and host. Toasts outlive a test, so every test starts
 * with all of them closed.
 */
package pt.airc.tray.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.airc.stubs.docserver.ServidorDocumentos;

import pt.airc.tray.Janelas;
import pt.airc.tray.TesteManualToast;
import pt.airc.tray.TrayClient;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.models.AIRCFile;

class ToastsTest {

	/**
	 * The first test expects TesteManualToast to register its toast under this same login and host
	 * pair, since it queries isPendente with them.
	 */
	private static final String LOGIN = "utilizador.teste";
	private static final String HOST = "http://www.portal.example";

	/**
	 * Closing leftovers first keeps Janelas.esperar from picking up an earlier test's toast with
	 * the same title, and starts every pending check from a cleared state.
	 */
	@BeforeEach
	void semToastsDeOutrosTestes() throws Exception {
		Janelas.fecharToasts();
	}

	/**
	 * Two rounds: the first closes the toast with "Fechar", and the second lets its accelerated
	 * countdown close it. Both must clear the pending flag.
	 */
	@Test
	void testeManualMostraAutenticacaoNecessariaAteFecharOuAcabarOTempo() throws Exception {
		TesteManualToast.main(new String[0]);
		Window toast = Janelas.esperar("Autenticação necessária", 10);
		Janelas.noCantoInferiorDireito(toast);
		assertTrue(CtrlWindowsInterfaceToast.isPendente(LOGIN, HOST));
		// "Abrir browser novamente": there is no browser here, and the toast stays
		Janelas.clicar(toast, "Abrir browser novamente");
		// A failed browser reopen leaves the toast showing.
		assertTrue(toast.isShowing());
		Janelas.clicar(toast, "Fechar");
		Janelas.esperarFechada(toast, 5);
		assertFalse(CtrlWindowsInterfaceToast.isPendente(LOGIN, HOST));

		TesteManualToast.main(new String[0]);
		toast = Janelas.esperar("Autenticação necessária", 10);
		Janelas.acelerar(toast, "Fechar");
		Janelas.esperarFechada(toast, 15);
		assertFalse(CtrlWindowsInterfaceToast.isPendente(LOGIN, HOST));
	}

	/**
	 * A closed toast whose countdown keeps running must not close or unregister a newer toast
	 * shown for the same login and host.
	 */
	@Test
	void contadorDeToastJaFechadoNaoMexeNoToastSeguinte() throws Exception {
		CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria(LOGIN, HOST, "MyNet", null, false);
		Window antigo = Janelas.esperar("Autenticação necessária", 10);
		// o utilizador autenticou-se: o toast fecha-se e chega depois um novo pedido
		CtrlWindowsInterfaceToast.fecharSeAberto(LOGIN, HOST);
		Janelas.esperarFechada(antigo, 5);
		CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria(LOGIN, HOST, "MyNet", null, false);
		Window novo = Janelas.esperar("Autenticação necessária", 10);
		// o contador do toast já fechado chega ao fim
		Janelas.acelerar(antigo, "Fechar");
		// Polls every 100 ms, failing after 10 s, until the closed toast's countdown label reads
		// "em 0s".
		for (long fim = System.currentTimeMillis() + 10_000; Janelas.componente(antigo, "em 0s") == null; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < fim, "o contador do toast fechado não chegou ao fim");
		}
		// An empty invokeAndWait runs after every event already queued, so anything the expired
		// countdown posted has run before the checks below.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(CtrlWindowsInterfaceToast.isPendente(LOGIN, HOST));
		assertTrue(novo.isShowing());
		Janelas.clicar(novo, "Fechar");
		Janelas.esperarFechada(novo, 5);
		assertFalse(CtrlWindowsInterfaceToast.isPendente(LOGIN, HOST));
	}

	/**
	 * The attention toast appears on the first failed check-in but not on the second. It appears
	 * again on the tenth when no authentication toast is pending.
	 */
	@Test
	void atencaoNecessariaNoPrimeiroErroDeCheckin() throws Exception {
		File temp = new File(System.getProperty("java.io.tmpdir") + "AIRC/AIRCtray/atencao/doc.txt");
		temp.getParentFile().mkdirs();
		Files.writeString(temp.toPath(), "alterado");
		AIRCFile f = new AIRCFile();
		f.setHost("http://localhost:" + TrayClient.freePort());   // nobody listens there
		f.setContextPath("MyNet");
		f.setSouceApp("MDOC");
		f.setLogin("ana");
		f.setAnxid("1");
		f.setTempFile(temp);

		// checkin returns false and raises the file's error count from 0 to 1.
		assertFalse(CtrlFileServer.checkin(f, true, false));
		assertEquals(1, f.getErrorCount());
		Window toast = Janelas.esperar("AIRCtray precisa da sua atenção", 10);
		Janelas.noCantoInferiorDireito(toast);
		assertTrue(CtrlWindowsInterfaceToast.existeAtencaoAberta());

		// the second error shows nothing new; an authentication toast takes its place
		assertFalse(CtrlFileServer.checkin(f, true, false));
		assertEquals(2, f.getErrorCount());
		CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria("ana", f.getHost(), "MyNet", null, false);
		// Showing the authentication toast must close the open attention toast.
		Janelas.esperarFechada(toast, 5);
		assertFalse(CtrlWindowsInterfaceToast.existeAtencaoAberta());
		Window autenticacao = Janelas.esperar("Autenticação necessária", 10);
		Janelas.clicar(autenticacao, "Fechar");
		Janelas.esperarFechada(autenticacao, 5);

		// with no authentication pending, the tenth error shows it again, closed by "Fechar"
		f.setErrorCount(9);
		assertFalse(CtrlFileServer.checkin(f, true, false));
		toast = Janelas.esperar("AIRCtray precisa da sua atenção", 10);
		Janelas.clicar(toast, "Fechar");
		Janelas.esperarFechada(toast, 5);
		assertFalse(CtrlWindowsInterfaceToast.existeAtencaoAberta());
	}

	/**
	 * The second and third checkouts block on the confirm toast, so they run in supplyAsync while
	 * the test thread answers it.
	 */
	@Test
	void toastConfirmAntesDeSubstituirCopiaLocalAlterada() throws Exception {
		ServidorDocumentos servidor = new ServidorDocumentos(Files.createTempDirectory(Path.of("target"), "servidor"));
		servidor.iniciar(0);
		try {
			AIRCFile f = new AIRCFile(servidor.getHost(), servidor.getContextPath(), "MDOC", false, "AB|CD|2|1",
					servidor.novoDocumento("ana", "Memo.txt", "do servidor".getBytes(), "W"), null, "T", false, null);
			f.setEcmsi(servidor.novaSessao("ana"));
			// Removing the local folder makes the first checkout a plain download with no
			// question.
			FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir") + f.getTempDirectory()));
			assertTrue(CtrlFileServer.checkout(f));
			Files.writeString(f.getTempFile().toPath(), "alterado cá");

			// "Abrir o ficheiro local existente" keeps the local copy
			CompletableFuture<Boolean> checkout = CompletableFuture.supplyAsync(() -> CtrlFileServer.checkout(f));
			Window toast = Janelas.esperar("Memo.txt", 10);
			Janelas.noCantoInferiorDireito(toast);
			Janelas.clicar(toast, "Abrir o ficheiro local existente");
			assertTrue(checkout.get(10, TimeUnit.SECONDS));
			assertFalse(toast.isDisplayable());
			assertEquals("alterado cá", Files.readString(f.getTempFile().toPath()));

			// "Abrir o ficheiro original do servidor" replaces it
			checkout = CompletableFuture.supplyAsync(() -> CtrlFileServer.checkout(f));
			toast = Janelas.esperar("Memo.txt", 10);
			Janelas.clicar(toast, "Abrir o ficheiro original do servidor");
			assertTrue(checkout.get(10, TimeUnit.SECONDS));
			assertEquals("do servidor", Files.readString(f.getTempFile().toPath()));
		} finally {
			servidor.parar();
		}
	}
}
