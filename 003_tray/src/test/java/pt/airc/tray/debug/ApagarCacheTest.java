/*
 * Exercises DebugWindow.apagarCacheComConfirmacao up to the user's answer, never as far as the
 * wipe. With an open file in FILE_VECTOR, a warning listing that file appears and the confirmation
 * dialog never does. Otherwise the delete button stays disabled until "Compreendo e aceito" is
 * clicked. Both cancelling and a second run driven through Janelas.acelerar leave a marker file in
 * DIR_TRABALHO in place.
 */
package pt.airc.tray.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pt.airc.tray.Application;
import pt.airc.tray.Janelas;
import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.models.AIRCFile;

/**
 * "Apagar cache" up to the user's answer. The wipe itself ends the program, so ReinicioIT runs it
 * on the laid-out program.
 */
class ApagarCacheTest {

	@Test
	void recusadoComAListaEnquantoHaFicheiroAberto() throws Exception {
		AIRCFile aberto = new AIRCFile();
		aberto.setSgdid("AB|CD|3|1");
		aberto.setFilenameCheckout("Relatorio_anual");
		aberto.setOpen(true);
		Application.FILE_VECTOR.add(aberto);
		try {
			// Started with invokeLater, so the test thread stays free to find and close the
			// windows that the call opens.
			SwingUtilities.invokeLater(() -> DebugWindow.apagarCacheComConfirmacao(null));
			Window aviso = Janelas.esperar("Feche todos os ficheiros", 10);
			assertNotNull(Janelas.componente(aviso, "Relatorio_anual"));
			SwingUtilities.invokeAndWait(aviso::dispose);
			// Waiting 1 s for the confirmation dialog must fail, which shows that the open file
			// stopped the flow at the warning.
			assertThrows(AssertionError.class, () -> Janelas.esperar("APAGAR CACHE", 1));
		} finally {
			Application.FILE_VECTOR.remove(aberto);
		}
	}

	@Test
	void cancelarEContagemDeixamTudo() throws Exception {
		// The marker file shows whether the work folder survived each answer.
		File marca = new File(ParametrosAIRCtray.DIR_TRABALHO, "marca.txt");
		marca.getParentFile().mkdirs();
		Files.writeString(marca.toPath(), "fica");

		SwingUtilities.invokeLater(() -> DebugWindow.apagarCacheComConfirmacao(null));
		Window dialogo = Janelas.esperar("APAGAR CACHE", 10);
		Janelas.noCantoInferiorDireito(dialogo);
		assertNotNull(Janelas.componente(dialogo, ParametrosAIRCtray.DIR_TRABALHO));
		assertFalse(Janelas.botao(dialogo, "Apagar diretoria de trabalho do AIRCtray").isEnabled());
		Janelas.clicar(dialogo, "Compreendo e aceito");
		assertTrue(Janelas.botao(dialogo, "Apagar diretoria de trabalho do AIRCtray").isEnabled());
		Janelas.clicar(dialogo, "Cancelar");
		Janelas.esperarFechada(dialogo, 5);
		assertTrue(marca.exists());

		SwingUtilities.invokeLater(() -> DebugWindow.apagarCacheComConfirmacao(null));
		dialogo = Janelas.esperar("APAGAR CACHE", 10);
		Janelas.clicar(dialogo, "Compreendo e aceito");
		// In the second round, after acceptance, the dialog must close by itself within 15 s. The
		// extra half second lets a late deletion happen before the marker is checked.
		Janelas.acelerar(dialogo, "Cancelar");
		Janelas.esperarFechada(dialogo, 15);
		Thread.sleep(500);
		assertTrue(marca.exists());
	}
}
