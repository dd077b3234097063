/*
 * Integration tests for the tray's handling of OPEN and CONVERTPDF messages against a stub
 * document server, covering checkout, checkin, session renewal, refusals, loss of ownership,
 * local-copy conflicts, restart persistence and the operations window. Each test builds a JSON
 * message with mensagem and sends it through a TrayClient. It then polls shared state through
 * esperar until the asynchronous checkin cycle reaches the expected point:
 * Application.FILE_VECTOR, the stub's reservations and request log, and the stub opener's log.
 * Tests that must stop and restart a server get their own from novoServidor and release it with
 * fechar; the rest share one server and session.
 */
package pt.airc.tray.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.tray.Application;
import pt.airc.tray.TrayClient;
import pt.airc.tray.dialogs.OperacoesWindow;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.threads.CleanupThread;
import pt.airc.tray.util.VectorUtil;

/**
 * OPEN e o ciclo de checkin contra o servidor de documentos substituto. Os ficheiros .txt e .pdf
 * abrem com a aplicação predefinida substituta (stubs/xdg); como nada os bloqueia, contam como
 * fechados cerca de 5 s depois de abertos, e o teste faz de utilizador que os grava entretanto.
 */
class DocumentosServidorTest {

	/** Distingue os sgdid desta execução dos que uma execução anterior deixou na lista. */
	static final String EXEC = Integer.toString((int) (System.currentTimeMillis() / 1000 % 1_000_000), 36).toUpperCase();

	/**
	 * Shared by every test that never stops its server; created once in iniciar and stopped in
	 * parar.
	 */
	static ServidorDocumentos servidor;
	/**
	 * Session of user "ana" on the shared server, reused by the tests that do not need a fresh or
	 * expired one.
	 */
	static String ecmsi;

	@BeforeAll
	static void iniciar() throws Exception {
		servidor = novoServidor();
		ecmsi = servidor.novaSessao("ana");
		synchronized (Application.FILE_VECTOR) { // documentos que uma execução anterior deixou na lista
			// The filter checks only the "MDOC|" prefix, not EXEC, so every MDOC entry goes,
			// whichever run left it.
			Application.FILE_VECTOR.removeIf(f -> f != null && f.getSgdid() != null && f.getSgdid().startsWith("MDOC|"));
		}
	}

	@AfterAll
	static void parar() throws InterruptedException {
		try { // os ciclos de checkin ainda em curso terminam e a lista fica como estava
			// Polls for up to 30 s until no MDOC entry remains; the finally block still stops the
			// server and cleans the list if fail throws.
			esperar(() -> naLista() == 0, "o fim dos checkins");
		} finally {
			servidor.parar();
			synchronized (Application.FILE_VECTOR) {
				Application.FILE_VECTOR.removeIf(f -> f != null && f.getSgdid() != null && f.getSgdid().startsWith("MDOC|"));
				// Persists the cleaned list, the same file loadVectorFromFile reads at the next
				// start, so no test document is reloaded there.
				VectorUtil.dumpVectorToFile(Application.FILE_VECTOR);
			}
		}
	}

	/**
	 * Counts MDOC entries under the vector's lock; parar waits for this to reach zero.
	 */
	static long naLista() {
		synchronized (Application.FILE_VECTOR) {
			return Application.FILE_VECTOR.stream().filter(f -> f != null && f.getSgdid() != null && f.getSgdid().startsWith("MDOC|")).count();
		}
	}

	/** Para o servidor de um só teste e tira da lista os documentos dele. */
	static void fechar(ServidorDocumentos s) {
		// Host carries the server's port, so only entries served by this particular stub are
		// dropped, and before it stops.
		Application.FILE_VECTOR.removeIf(f -> f != null && s.getHost().equals(f.getHost()));
		s.parar();
	}

	static ServidorDocumentos novoServidor() throws Exception {
		// Each server gets its own temporary directory under target; the port argument is 0, and
		// porGuardar later reads the bound port back from getHost.
		ServidorDocumentos s = new ServidorDocumentos(Files.createTempDirectory(Path.of("target"), "servidor"));
		s.iniciar(0);
		return s;
	}

	/**
	 * The sgdid is "MDOC|" + serie + EXEC + "|" + anxid + "|0": with serie "ABR", EXEC "2N9C"
	 * (123456 in base 36) and anxid "17" it is "MDOC|ABR2N9C|17|0". naLista(serie, anxid) rebuilds
	 * the same string to find the entry. Values are concatenated unescaped, so they must hold no
	 * quotes.
	 */
	static String mensagem(String tipo, ServidorDocumentos s, String serie, String anxid, String ecmsi) {
		return "{\"type\":\"" + tipo + "\",\"aircFile\":{\"host\":\"" + s.getHost() + "\",\"contextPath\":\""
				+ s.getContextPath() + "\",\"sourceApp\":\"MDOC\",\"isIntranet\":false,\"sgdid\":\"MDOC|" + serie + EXEC
				+ "|" + anxid + "|0\",\"anxid\":\"" + anxid + "\",\"formtoken\":\"ft\",\"isToSign\":false,"
				+ "\"login\":\"ana\",\"ecmsi\":\"" + ecmsi + "\"}}";
	}

	/**
	 * Returns the first entry with exactly that sgdid, or null while the tray has not yet added
	 * it; used inside polling conditions.
	 */
	static AIRCFile naLista(String serie, String anxid) {
		synchronized (Application.FILE_VECTOR) {
			return Application.FILE_VECTOR.stream().filter(f -> f != null
					&& ("MDOC|" + serie + EXEC + "|" + anxid + "|0").equals(f.getSgdid())).findFirst().orElse(null);
		}
	}

	/**
	 * 600 checks 50 ms apart give the 30 s in the failure message; a condition already true
	 * returns without sleeping.
	 */
	static void esperar(BooleanSupplier condicao, String oQue) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (condicao.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("sem " + oQue + " em 30 s");
	}

	/** Passagens do ciclo de limpeza (o AIRCtray corre-o de 5 em 5 s) até à condição. */
	static void limpezaAte(BooleanSupplier condicao, String oQue) throws InterruptedException {
		// At most 20 passes about 1.1 s apart, each on a new CleanupThread rather than waiting for
		// the tray's own 5 s cycle. esperar then gives threads already started up to 30 s more.
		for (int i = 0; i < 20 && !condicao.getAsBoolean(); i++) {
			new Thread(new CleanupThread(true)).start();
			Thread.sleep(1100);
		}
		esperar(condicao, oQue);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String texto(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Quantas vezes a aplicação predefinida substituta abriu o ficheiro. */
	static long aberturas(String nome) {
		try {
			// AIRC_ABRIR_LOG must be set; when absent, Path.of(null) throws NullPointerException,
			// which is wrapped below.
			Path log = Path.of(System.getenv("AIRC_ABRIR_LOG"));
			// A missing log counts as zero openings; callers compare against a count taken before
			// acting, so earlier runs' lines do not matter.
			return !Files.exists(log) ? 0 : Files.readAllLines(log).stream().filter(l -> l.contains(" abrir ") && l.endsWith("/" + nome)).count();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long pedidos(ServidorDocumentos s, String inicio) {
		// Prefix match on the logged request line; callers end the prefix with "&" or a full query
		// so that, for example, anxid 1 does not also count requests for 12.
		return s.pedidos().stream().filter(p -> p.startsWith(inicio)).count();
	}

	/** Abre o documento, grava uma alteração e faz falhar o checkin com o servidor parado: fica "A guardar". */
	static AIRCFile porGuardar(ServidorDocumentos s, String serie, String anxid, String alteracao) throws Exception {
		try (TrayClient c = new TrayClient()) {
			// Each OPEN here uses a fresh session, independent of the shared ecmsi.
			c.request(mensagem("OPEN", s, serie, anxid, s.novaSessao("ana")), 30);
		}
		esperar(() -> naLista(serie, anxid) != null, "o documento na lista");
		AIRCFile f = naLista(serie, anxid);
		// Writing the temporary copy stands for the user saving the document, which makes the
		// later checkin upload it.
		Files.write(f.getTempFile().toPath(), bytes(alteracao));
		// Port is what follows the last ':' of the host, e.g. "localhost:40123" gives 40123.
		int porta = Integer.parseInt(s.getHost().substring(s.getHost().lastIndexOf(':') + 1));
		// With the server down the checkin attempt fails and raises the error count.
		s.parar();
		esperar(() -> f.getErrorCount() > 0, "checkin falhado");
		// Restarting on the same port keeps the host stored in the AIRCFile valid for the later
		// checkin.
		s.iniciar(porta);
		// Closed but not checked in is the pending state the callers build on.
		assertTrue(f.wasClosed() && !f.wasCheckedIn());
		return f;
	}

	@Test
	void openEnviaOAlteradoESoLibertaOInalterado() throws Exception {
		String alterado = servidor.novoDocumento("ana", "Relatorio.txt", bytes("versao 1"), "W");
		String intacto = servidor.novoDocumento("ana", "Notas.pdf", bytes("%PDF-1.4 notas"), "W");
		long antes = aberturas("Relatorio.txt");
		try (TrayClient c = new TrayClient()) {
			// The assertion message lambda runs only on failure, when "exception" exists.
			JsonObject r = c.request(mensagem("OPEN", servidor, "ABR", alterado, ecmsi), 30).getAsJsonObject("aircFile");
			assertFalse(r.has("exception"), () -> r.get("exception").getAsString());
			c.request(mensagem("OPEN", servidor, "ABR", intacto, ecmsi), 30);
		}
		// Reservation is already in place once the OPEN reply arrives.
		assertTrue(servidor.reservado(alterado));
		esperar(() -> naLista("ABR", alterado) != null && naLista("ABR", intacto) != null, "os documentos na lista");
		AIRCFile f = naLista("ABR", alterado);
		Files.write(f.getTempFile().toPath(), bytes("versao 2"));
		// Both reservations end: the changed document through its upload, the untouched one
		// released without upload.
		esperar(() -> !servidor.reservado(alterado) && !servidor.reservado(intacto), "checkin");
		assertEquals("versao 2", texto(servidor.conteudo(alterado)));
		assertEquals("%PDF-1.4 notas", texto(servidor.conteudo(intacto)));
		// Exactly one upload=true POST for the changed file and, below, one upload=false GET for
		// the untouched one.
		assertEquals(1, pedidos(servidor, "POST MyDocFileServer?acc=2&anxid=" + alterado + "&isToSign=false&formtoken=ft&accesstype=W&upload=true"));
		assertEquals(1, pedidos(servidor, "GET MyDocFileServer?acc=2&anxid=" + intacto + "&isToSign=false&formtoken=ft&accesstype=W&upload=false"));
		// One more opening than before, through the stub default application.
		esperar(() -> aberturas("Relatorio.txt") == antes + 1, "a aplicação predefinida");
		// After checkin the entry leaves the list and the local copy is deleted.
		esperar(() -> naLista("ABR", alterado) == null && !f.getTempFile().exists(), "a limpeza da cópia local");
	}

	@Test
	void sessaoExpiradaNoCheckoutRenovadaERepetida() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Ata.txt", bytes("ata"), "W");
		String expirada = servidor.novaSessao("ana");
		servidor.expirarSessao(expirada);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(mensagem("OPEN", servidor, "SES", anxid, expirada), 30).getAsJsonObject("aircFile");
			assertFalse(r.has("exception"));
			// Reply carries a renewed session instead of the expired one.
			assertNotEquals(expirada, r.get("ecmsi").getAsString());
		}
		// Request made with the expired session is in the log, showing the retry came after it.
		assertTrue(servidor.pedidos().contains("GET MyDocFileServer?acc=4&airctray_login=ana&ecmsi=" + expirada));
		assertTrue(servidor.reservado(anxid));
	}

	@Test
	void semPermissaoDaErroNaResposta() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Parecer.txt", bytes("parecer"), "W");
		servidor.proibir(anxid);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(mensagem("OPEN", servidor, "PRO", anxid, ecmsi), 30).getAsJsonObject("aircFile");
			// Refusal text includes the 403 code.
			assertEquals("Sem permissão para efetuar o checkout.<br/>Código:403", r.get("exception").getAsString());
		}
	}

	@Test
	void foraDePosseMarcadoNaJanelaERecusaOpen() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Contrato.txt", bytes("v1"), "W");
		try (TrayClient c = new TrayClient()) {
			c.request(mensagem("OPEN", servidor, "POS", anxid, ecmsi), 30);
			esperar(() -> naLista("POS", anxid) != null, "o documento na lista");
			AIRCFile f = naLista("POS", anxid);
			// Ownership is withdrawn before the save, so the checkin is answered with 410.
			servidor.retirarPosse(anxid);
			Files.write(f.getTempFile().toPath(), bytes("v2"));
			try {
				esperar(f::isDocumentoForaDePosse, "o 410 no checkin");
				// Server keeps v1; the local v2 was not accepted.
				assertEquals("v1", texto(servidor.conteudo(anxid)));
				assertEquals("Fora de posse", naJanela(f, 0));
				JsonObject r = c.request(mensagem("OPEN", servidor, "POS", anxid, ecmsi), 30).getAsJsonObject("aircFile");
				// A second OPEN on the same document is refused while it is out of ownership.
				assertTrue(r.get("exception").getAsString().startsWith("Este documento já não está na sua posse"));
				// Only one acc=1 request, so the refused OPEN did not reach the server for a new
				// checkout.
				assertEquals(1, pedidos(servidor, "GET MyDocFileServer?acc=1&anxid=" + anxid + "&"));
			} finally {
				// No checkin will clear this entry, and parar waits for the list to hold no MDOC
				// entry.
				Application.FILE_VECTOR.remove(f);
			}
		}
	}

	@Test
	void copiaLocalAlteradaSoSubstituidaDepoisDeConfirmar() throws Exception {
		// Runs once for each answer to the confirmation, with a new document each time.
		for (String escolha : new String[] { "Abrir o ficheiro original do servidor", "Abrir o ficheiro local existente" }) {
			String anxid = servidor.novoDocumento("ana", "Oficio.txt", bytes("do servidor"), "W");
			// An AIRCFile with the same sgdid and anxid yields the temporary directory the tray
			// will use, so a modified local copy can be placed there first.
			AIRCFile a = new AIRCFile();
			a.setSgdid("MDOC|TST" + EXEC + "|" + anxid + "|0");
			a.setAnxid(anxid);
			Path local = Path.of(System.getProperty("java.io.tmpdir") + a.getTempDirectory(), "Oficio.txt");
			Files.createDirectories(local.getParent());
			Files.write(local, bytes("alteração local"));
			try (TrayClient c = new TrayClient()) {
				// send instead of request because the reply only comes after the confirmation is
				// answered.
				c.send(mensagem("OPEN", servidor, "TST", anxid, ecmsi));
				esperar(() -> clicar(escolha), "o ToastConfirm");
				assertFalse(JsonParser.parseString(c.next(30)).getAsJsonObject().getAsJsonObject("aircFile").has("exception"));
			}
			// Local file holds the server's content only when that option was chosen.
			assertEquals(escolha.contains("servidor") ? "do servidor" : "alteração local", texto(Files.readAllBytes(local)));
		}
	}

	@Test
	void segundoOpenUsaACopiaLocalPorGuardar() throws Exception {
		ServidorDocumentos s = novoServidor();
		try {
			String anxid = s.novoDocumento("ana", "Memoria.txt", bytes("v1"), "W");
			long antes = aberturas("Memoria.txt");
			// Leaves the document pending with "v2 local" in its copy.
			porGuardar(s, "LOC", anxid, "v2 local");
			try (TrayClient c = new TrayClient()) {
				// a resposta traz ainda o erro do checkin anterior, que fica no documento da lista
				c.request(mensagem("OPEN", s, "LOC", anxid, s.novaSessao("ana")), 30);
			}
			// Two openings: one from the first OPEN and one reopening the pending local copy.
			esperar(() -> aberturas("Memoria.txt") == antes + 2, "a abertura da cópia local");
			// Still one checkout request, so the second OPEN did not download again.
			assertEquals(1, pedidos(s, "GET MyDocFileServer?acc=1&anxid=" + anxid + "&"));
			// Cleanup passes eventually upload the pending local copy.
			limpezaAte(() -> "v2 local".equals(texto(s.conteudo(anxid))), "o envio da cópia local");
		} finally {
			fechar(s);
		}
	}

	@Test
	void janelaDeOperacoesAbreDocumentoEForcaCheckin() throws Exception {
		ServidorDocumentos s = novoServidor();
		try {
			String anxid = s.novoDocumento("ana", "Proposta.txt", bytes("v1"), "W");
			long antes = aberturas("Proposta.txt");
			AIRCFile f = porGuardar(s, "OPW", anxid, "v2");
			// Window shown on the event thread and waited for before its table is used.
			SwingUtilities.invokeAndWait(() -> OperacoesWindow.getInstance().setVisible(true));
			// A click in column 1 of the row opens the document, counted below.
			clicarNaLinha(f, 1);
			esperar(() -> aberturas("Proposta.txt") == antes + 2, "Abrir documento");
			// A click in column 8 brings up the menu holding "Forçar checkin".
			clicarNaLinha(f, 8);
			esperar(() -> clicar("Forçar checkin"), "o menu Forçar checkin");
			esperar(() -> "v2".equals(texto(s.conteudo(anxid))), "o checkin forçado");
			// Polls until the confirmation dialog exists, then closes it.
			esperar(() -> fecharDialogo("Checkin concluído"), "a confirmação do checkin");
		} finally {
			SwingUtilities.invokeAndWait(() -> OperacoesWindow.getInstance().setVisible(false));
			fechar(s);
		}
	}

	@Test
	void convertPdfFazCheckinDeImediato() throws Exception {
		ServidorDocumentos s = novoServidor();
		try {
			String anxid = s.novoDocumento("ana", "Despacho.txt", bytes("v1"), "W");
			AIRCFile f = porGuardar(s, "PDF", anxid, "v2");
			try (TrayClient c = new TrayClient()) {
				// CONVERTPDF for a pending document triggers its checkin at once, without cleanup
				// passes.
				c.request(mensagem("CONVERTPDF", s, "PDF", anxid, s.novaSessao("ana")), 30);
			}
			esperar(f::wasCheckedIn, "o checkin");
			assertEquals("v2", texto(s.conteudo(anxid)));
			assertFalse(s.reservado(anxid));
		} finally {
			fechar(s);
		}
	}

	@Test
	void listaSobreviveAoReinicio() throws Exception {
		ServidorDocumentos s = novoServidor();
		try {
			String anxid = s.novoDocumento("ana", "Informacao.txt", bytes("v1"), "W");
			AIRCFile f = porGuardar(s, "REI", anxid, "v2");
			// Dumping and reloading the list stands for closing the tray and starting it again.
			VectorUtil.dumpVectorToFile(Application.FILE_VECTOR); // "Fechar"
			Vector<AIRCFile> lida = VectorUtil.loadVectorFromFile(); // arranque seguinte
			AIRCFile g = lida.stream().filter(x -> x != null && f.getSgdid().equals(x.getSgdid())).findFirst().orElseThrow();
			synchronized (Application.FILE_VECTOR) {
				// Loaded copy replaces the live object, so the checkin that follows works from the
				// reloaded state.
				Application.FILE_VECTOR.remove(f);
				Application.FILE_VECTOR.add(g);
			}
			limpezaAte(() -> "v2".equals(texto(s.conteudo(anxid))), "o checkin depois do reinício");
		} finally {
			fechar(s);
		}
	}

	@Test
	void openDeDocumentoSemExtensaoDaErroDeCheckout() throws Exception {
		// A file name without extension makes the checkout fail with the detail asserted below.
		String anxid = servidor.novoDocumento("ana", "Leiame", bytes("sem extensão"), "W");
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(mensagem("OPEN", servidor, "EXT", anxid, ecmsi), 30).getAsJsonObject("aircFile");
			assertEquals("Não foi possível efetuar o checkout.<br/>Detalhe:Nome de ficheiro sem extensão no checkout: Leiame",
					r.get("exception").getAsString());
		}
	}

	// ------------------------------------------------------------ interface

	/** Valor da coluna na linha do documento (selecionada por selecionarFicheiro) na janela de operações. */
	static String naJanela(AIRCFile f, int coluna) throws Exception {
		OperacoesWindow.getInstance().selecionarFicheiro(f);
		// One-element array lets the event-thread lambda hand back its result.
		String[] valor = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JTable t = tabela(OperacoesWindow.getInstance());
			valor[0] = String.valueOf(t.getModel().getValueAt(t.getSelectedRow(), coluna));
		});
		return valor[0];
	}

	static void clicarNaLinha(AIRCFile f, int coluna) throws Exception {
		OperacoesWindow.getInstance().selecionarFicheiro(f);
		SwingUtilities.invokeAndWait(() -> {
			JTable t = tabela(OperacoesWindow.getInstance());
			// Click lands at the centre of the selected row's cell in that column.
			Rectangle r = t.getCellRect(t.getSelectedRow(), coluna, true);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false));
		});
	}

	/**
	 * Depth-first search returning the first JTable found, or null.
	 */
	static JTable tabela(Container c) {
		for (Component x : c.getComponents()) {
			if (x instanceof JTable) return (JTable) x;
			if (x instanceof Container) {
				JTable t = tabela((Container) x);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Carrega no botão ou item de menu visível com esse texto; false se ainda não existe. */
	static boolean clicar(String texto) {
		// Flag holds whether a button was clicked; only the first match across showing windows is
		// pressed.
		boolean[] feito = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					AbstractButton b = w.isShowing() ? botao(w, texto) : null;
					if (b != null && !feito[0]) {
						// doClick(0) fires the action without holding the button pressed.
						b.doClick(0);
						feito[0] = true;
					}
				}
			});
		} catch (Exception e) {
			// Checked exceptions are wrapped so clicar fits a BooleanSupplier in esperar.
			throw new IllegalStateException(e);
		}
		return feito[0];
	}

	static AbstractButton botao(Container c, String texto) {
		for (Component x : c.getComponents()) {
			// Text must match exactly; children are searched depth-first.
			if (x instanceof AbstractButton && texto.equals(((AbstractButton) x).getText())) return (AbstractButton) x;
			if (x instanceof Container) {
				AbstractButton b = botao((Container) x, texto);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Returns true once a showing dialog with that title is found, queuing its disposal on the
	 * event thread, so esperar stops polling.
	 */
	static boolean fecharDialogo(String titulo) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && titulo.equals(((JDialog) w).getTitle())) {
				SwingUtilities.invokeLater(w::dispose);
				return true;
			}
		}
		return false;
	}
}
