/*
 * Runs Word, Excel and LibreOffice documents through the tray end to end. ServidorDocumentos holds
 * the documents, TrayClient sends OPEN, TEST and other messages over the WebSocket, and
 * ProgramaOffice reports which office program object is active. abrir creates a server document,
 * opens it, and waits until the AIRCFile for its local copy appears in Application.FILE_VECTOR.
 * Most tests then act on that entry and wait, through esperar, for the server content to change or
 * the entry to leave the list. Row buttons are pressed through the table's cell editor, and
 * confirmations are answered by setting the JOptionPane value.
 */
package pt.airc.tray.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.gson.JsonObject;
import com.jacob.com.Dispatch;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.stubs.jacob.ProgramaOffice;
import pt.airc.tray.Application;
import pt.airc.tray.Janelas;
import pt.airc.tray.TrayClient;
import pt.airc.tray.controllers.CtrlMicrosoftOffice;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.models.AIRCFile;

/** OPEN em Word, Excel e LibreOffice (substitutos), TEST, OPEN_MODELO_FORM_ODT, Recuperar, Eliminar e matar o LibreOffice. */
class OfficeTest {

	/**
	 * Identifier passed to ProgramaOffice.ativo to get the running LibreOffice object. Comparing
	 * two reads shows whether LibreOffice was started anew.
	 */
	private static final String LIBREOFFICE = "com.sun.star.ServiceManager";
	private static ServidorDocumentos srv;
	/**
	 * A single session for user ana, created once and used by every request in the class.
	 */
	private static String ecmsi;
	/** documid único por execução: a pasta local de cada documento é nova */
	private static int documentos = (int) (System.currentTimeMillis() / 1000 % 1_000_000) * 100;

	@BeforeAll
	static void servidor() throws Exception {
		// Creates java.io.tmpdir if needed before making the server's folder inside it.
		srv = new ServidorDocumentos(Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"))), "docserver"));
		srv.iniciar(0);
		ecmsi = srv.novaSessao("ana");
	}

	@AfterAll
	static void parar() {
		srv.parar();
	}

	@ParameterizedTest
	@ValueSource(strings = { "Relatorio.docx", "Contas.xlsx", "Acta.odt" })
	void abertoNoOfficeAteSerFechadoPorTestEEnviado(String nome) throws Exception {
		// The file name doubles as the initial content, so each parameter starts with different
		// bytes.
		byte[] original = nome.getBytes(StandardCharsets.UTF_8);
		try (TrayClient c = new TrayClient()) {
			long inicio = System.currentTimeMillis();
			AIRCFile f = abrir(c, nome, original);
			File local = f.getTempFile();
			assertArrayEquals(original, Files.readAllBytes(local.toPath()));
			// passada a janela de graça do LibreOffice, o vigia continua a vê-lo aberto
			Thread.sleep(Math.max(0, inicio + 8_500 - System.currentTimeMillis()));
			// Column 3 of the operations table model holds the state text shown for the file.
			assertEquals("Aberto", situacao(f));
			assertTrue(c.request(mensagem("CHECKFOROPENFILES", f), 10).get("documentoEmEdicao").getAsBoolean());

			byte[] editado = "editado".getBytes(StandardCharsets.UTF_8);
			Files.write(local.toPath(), editado);
			// The TEST reply is not checked. What is awaited is the edited bytes on the server and
			// the entry leaving the list, after which the local copy must be gone.
			c.request(mensagem("TEST", f), 10);
			esperar(() -> Arrays.equals(editado, srv.conteudo(f.getAnxid())) && !Application.FILE_VECTOR.contains(f), 30);
			assertFalse(local.exists());
		}
	}

	@Test
	void modeloFormOdtAbertoTrazidoParaAFrenteEEnviadoAoFechar() throws Exception {
		// The form number "17" ties the model created here to chNumForm in the request and to the
		// check below.
		srv.novoModeloFormOdt("17", "Modelo.odt", "modelo".getBytes(StandardCharsets.UTF_8));
		String pedido = "{\"type\":\"OPEN_MODELO_FORM_ODT\",\"aircFileModeloFormOdt\":{\"host\":\"" + srv.getHost()
				+ "\",\"contextPath\":\"" + srv.getContextPath() + "\",\"ecmsi\":\"" + ecmsi + "\",\"chNumForm\":\"17\"}}";
		try (TrayClient c = new TrayClient()) {
			String local = c.request(pedido, 30).getAsJsonObject("aircFileModeloFormOdt").getAsJsonObject("tempFile").get("path").getAsString();
			AIRCFile m = naLista(new File(local));
			Object libreOffice = ProgramaOffice.ativo(LIBREOFFICE);
			// A second identical request must give back the same local path and leave the same
			// LibreOffice object active.
			assertEquals(local, c.request(pedido, 30).getAsJsonObject("aircFileModeloFormOdt").getAsJsonObject("tempFile").get("path").getAsString());
			assertEquals(libreOffice, ProgramaOffice.ativo(LIBREOFFICE));

			byte[] editado = "modelo preenchido".getBytes(StandardCharsets.UTF_8);
			Files.write(m.getTempFile().toPath(), editado);
			// Closing the document directly is what leads to the edited model being sent back to
			// the server.
			CtrlOpenOffice.tryToCloseFile(m);
			esperar(() -> Arrays.equals(editado, srv.modeloFormOdt("17")) && !Application.FILE_VECTOR.contains(m), 30);
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void recuperarReabreNumLibreOfficeNovo(boolean debug) throws Exception {
		try (TrayClient c = new TrayClient()) {
			AIRCFile f = abrir(c, "Bloqueado.odt", "bloqueado".getBytes(StandardCharsets.UTF_8));
			Object antes = ProgramaOffice.ativo(LIBREOFFICE);
			// Records one failure, so the file needs recovery. The wait below requires
			// needsRecovery to be false again afterwards.
			f.incrementComFailures();
			clicarNaLinha(janela(debug), f, "Recuperação");
			confirmar();
			esperar(() -> !f.needsRecovery() && f.isOpen() && ProgramaOffice.ativo(LIBREOFFICE) != null, 15);
			// Recovery must have started a new LibreOffice, so the active object differs from the
			// one read before.
			assertNotSame(antes, ProgramaOffice.ativo(LIBREOFFICE));
			c.request(mensagem("TEST", f), 10);
			esperar(() -> !Application.FILE_VECTOR.contains(f), 30);
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void eliminarFechaApagaETiraDaLista(boolean debug) throws Exception {
		try (TrayClient c = new TrayClient()) {
			AIRCFile f = abrir(c, "Rascunho.docx", "rascunho".getBytes(StandardCharsets.UTF_8));
			clicarNaLinha(janela(debug), f, "Eliminar");
			confirmar();
			esperar(() -> !Application.FILE_VECTOR.contains(f), 15);
			assertFalse(f.getTempFile().exists());
			// After deletion, Word no longer reports the file as open.
			assertFalse(CtrlMicrosoftOffice.checkForOpenFile(f));
		}
	}

	@Test
	void documentoSemNomeNoWordNaoPrendeVerificacaoNemFecho() throws Exception {
		try (TrayClient c = new TrayClient()) {
			AIRCFile f = abrir(c, "Parecer.docx", "parecer".getBytes(StandardCharsets.UTF_8));
			// à frente dele, no mesmo Word, um documento cujo FullName vem vazio (ainda sem nome)
			Dispatch documentos = Dispatch.get(ProgramaOffice.ativo("Word.Application"), "Documents").toDispatch();
			// Reflection reaches the private list abertos of the Documents object, and a document
			// built from an empty File is inserted at index 0, so it comes first when documents
			// are scanned.
			Field campo = documentos.getClass().getDeclaredField("abertos");
			Constructor<?> novo = Class.forName("pt.airc.stubs.jacob.MicrosoftOffice$Documento").getDeclaredConstructor(documentos.getClass(), File.class);
			campo.setAccessible(true);
			novo.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Object> abertos = (List<Object>) campo.get(documentos);
			Object semNome = novo.newInstance(documentos, new File(""));
			abertos.add(0, semNome);
			try {
				// The check and the close must both finish within 15 s despite the nameless
				// document in front of the file.
				assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
					assertTrue(CtrlMicrosoftOffice.checkForOpenFile(f));
					CtrlMicrosoftOffice.tryToCloseFile(f);
				});
			} finally {
				// Removed in finally, so the nameless document does not stay in the shared Word
				// object for later tests.
				abertos.remove(semNome);
			}
			esperar(() -> !Application.FILE_VECTOR.contains(f), 30);
		}
	}

	@Test
	void recuperacaoAbrirUmEIgnorarOutroAntesDeAbrirTiraOsDoisDaLista() throws Exception {
		// The files are written locally, and the two AIRCFiles get only their local copies. No
		// server takes part here.
		File pasta = Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"))), "recuperacao").toFile();
		AIRCFile ignorado = new AIRCFile();
		AIRCFile retomado = new AIRCFile();
		ignorado.setTempFile(new File(pasta, "Ignorado.odt"));
		retomado.setTempFile(new File(pasta, "Retomado.odt"));
		Files.writeString(ignorado.getTempFile().toPath(), "ignorado");
		Files.writeString(retomado.getTempFile().toPath(), "retomado");
		SwingUtilities.invokeLater(() -> new DialogRecuperacao(new Vector<>(List.of(ignorado, retomado))));
		Window dialogo = Janelas.esperar("Existem ficheiros em edição!", 10);
		JTable tabela = (JTable) procurar(dialogo, JTable.class, null);
		// "Abrir" no segundo e, antes de ele acabar de abrir, "Ignorar" no primeiro
		SwingUtilities.invokeAndWait(() -> {
			tabela.setRowSelectionInterval(1, 1);
			Janelas.botao(dialogo, "Abrir").doClick();
			tabela.setRowSelectionInterval(0, 0);
			Janelas.botao(dialogo, "Ignorar").doClick();
		});
		Janelas.esperarFechada(dialogo, 15);
		assertTrue(retomado.isOpen());
		assertTrue(ignorado.wasClosed());
		// Closes the reopened document so LibreOffice does not keep it open.
		CtrlOpenOffice.tryToCloseFile(retomado);
	}

	@ParameterizedTest
	@ValueSource(strings = { "Fechar LibreOffice bloqueado", "Matar soffice" })
	void matarLibreOfficeFechaOsDocumentosSemGuardar(String botao) throws Exception {
		try (TrayClient c = new TrayClient()) {
			AIRCFile f = abrir(c, "Preso.odt", "preso".getBytes(StandardCharsets.UTF_8));
			// "Matar soffice" is looked for in the debug window, and the other button in the
			// operations window.
			Window janela = janela(botao.startsWith("Matar"));
			Object antes = ProgramaOffice.ativo(LIBREOFFICE);
			// Clicked through invokeLater, since the click leads to a confirmation that confirmar
			// answers from this thread.
			SwingUtilities.invokeLater(() -> ((AbstractButton) procurar(janela, AbstractButton.class, botao)).doClick());
			confirmar();
			// A different active object shows that LibreOffice was ended. The file must then leave
			// the list and no longer be reserved on the server.
			esperar(() -> ProgramaOffice.ativo(LIBREOFFICE) != antes, 10);
			esperar(() -> !Application.FILE_VECTOR.contains(f) && !srv.reservado(f.getAnxid()), 30);
		}
	}

	/** OPEN de um documento novo do servidor; devolve-o quando já está na lista do AIRCtray. */
	private static AIRCFile abrir(TrayClient c, String nome, byte[] conteudo) throws Exception {
		// The server document is created for ana with access W, and the anxid it returns goes into
		// the OPEN request.
		String anxid = srv.novoDocumento("ana", nome, conteudo, "W");
		JsonObject r = c.request("{\"type\":\"OPEN\",\"aircFile\":{\"host\":\"" + srv.getHost() + "\",\"contextPath\":\""
				+ srv.getContextPath() + "\",\"sourceApp\":\"DOC\",\"ecmsi\":\"" + ecmsi + "\",\"sgdid\":\"AIRC|DOC|"
				+ (++documentos) + "|0\",\"anxid\":\"" + anxid + "\",\"formtoken\":\"T\"}}", 30).getAsJsonObject("aircFile");
		// A non-empty exception field in the reply fails the test, with the whole reply as the
		// message.
		assertFalse(r.has("exception") && !r.get("exception").getAsString().isEmpty(), r.toString());
		return naLista(new File(r.getAsJsonObject("tempFile").get("path").getAsString()));
	}

	private static AIRCFile naLista(File local) throws Exception {
		AIRCFile[] f = new AIRCFile[1];
		// The list is searched by local file, the one key known from the OPEN reply. peek records
		// the match while counting.
		esperar(() -> Application.FILE_VECTOR.stream().filter(a -> local.equals(a.getTempFile())).peek(a -> f[0] = a).count() > 0, 15);
		return f[0];
	}

	private static String mensagem(String tipo, AIRCFile f) {
		return "{\"type\":\"" + tipo + "\",\"aircFile\":{\"sgdid\":\"" + f.getSgdid() + "\",\"anxid\":\"" + f.getAnxid() + "\"}}";
	}

	private static String situacao(AIRCFile f) {
		// A new model, refreshed once, gives the state column without opening a window. snapshot
		// holds the rows it read.
		OperacoesWindow.ModeloDocumentos modelo = new OperacoesWindow.ModeloDocumentos();
		modelo.refresh();
		return (String) modelo.getValueAt(modelo.snapshot.indexOf(f), 3);
	}

	private static Window janela(boolean debug) throws Exception {
		Window[] w = new Window[1];
		// The window getter runs on the event thread, and the parameter decides which window is
		// used.
		SwingUtilities.invokeAndWait(() -> w[0] = debug ? DebugWindow.getInstance() : OperacoesWindow.getInstance());
		return w[0];
	}

	/** Carrega no botão da coluna indicada, na linha do documento (as janelas refrescam a cada 3 s). */
	private static void clicarNaLinha(Window janela, AIRCFile f, String coluna) throws Exception {
		JTable tabela = (JTable) procurar(janela, JTable.class, null);
		// The column is found by its header name in the model, then converted to view order for
		// editCellAt, since the two orders can differ.
		int col = ((javax.swing.table.AbstractTableModel) tabela.getModel()).findColumn(coluna);
		int[] linha = { -1 };
		esperar(() -> {
			for (int i = 0; i < tabela.getRowCount(); i++) {
				for (int j = 0; j < tabela.getColumnCount(); j++) {
					// A row matches when any of its cells contains the checkout name and the
					// button cell is editable. The search is repeated for up to 10 s to allow for
					// the window's periodic refresh.
					if (String.valueOf(tabela.getModel().getValueAt(i, j)).contains(f.getFilenameCheckout()) && tabela.getModel().isCellEditable(i, col)) {
						linha[0] = i;
						return true;
					}
				}
			}
			return false;
		}, 10);
		SwingUtilities.invokeLater(() -> {
			// Editing the cell installs the button editor, and clicking that button runs the row
			// action. invokeLater keeps the test thread free for the confirmation.
			tabela.editCellAt(linha[0], tabela.convertColumnIndexToView(col));
			((AbstractButton) tabela.getEditorComponent()).doClick();
		});
	}

	/** Responde "Sim" à pergunta de confirmação. */
	private static void confirmar() throws Exception {
		JOptionPane[] pergunta = new JOptionPane[1];
		// Searches the visible JDialogs for a JOptionPane and keeps the last one found.
		esperar(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> (JOptionPane) procurar(w, JOptionPane.class, null)).filter(p -> p != null).peek(p -> pergunta[0] = p).count() > 0, 10);
		// Setting the value ends the pane's wait with YES_OPTION, as a click on "Sim" would.
		SwingUtilities.invokeAndWait(() -> pergunta[0].setValue(JOptionPane.YES_OPTION));
	}

	private static Component procurar(Component c, Class<?> tipo, String texto) {
		// When a text is given, the cast to AbstractButton needs tipo to be a button type.
		if (tipo.isInstance(c) && (texto == null || texto.equals(((AbstractButton) c).getText()))) {
			return c;
		}
		if (c instanceof Container) {
			for (Component filho : ((Container) c).getComponents()) {
				Component achado = procurar(filho, tipo, texto);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	/**
	 * The condition runs on the calling thread, not the event thread. It is checked at least once
	 * and then every 100 ms until the deadline has passed.
	 */
	private static void esperar(BooleanSupplier condicao, int segundos) throws InterruptedException {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (!condicao.getAsBoolean()) {
			if (System.currentTimeMillis() > fim) {
				throw new AssertionError("condição não cumprida em " + segundos + " s");
			}
			Thread.sleep(100);
		}
	}
}
