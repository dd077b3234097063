/*
 * Sends signing requests over a TrayClient WebSocket to the tray, which works against one
 * document-server stub started once for the class, with a single session for "ana". Signing
 * dialogs are found by type or title and operated through components located by their text. Clicks
 * that may open modal dialogs are posted with invokeLater; other steps run with invokeAndWait.
 * Results are checked in the JSON replies, in the stub's state and request log, and in the
 * operations log. They are also checked in the returned PDFs, whose last signature is verified
 * cryptographically and whose widget rectangles are compared with fractions of the page.
 */
package pt.airc.tray.websockets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.airc.stubs.docserver.ServidorDocumentos;
import pt.airc.tray.Application;
import pt.airc.tray.TrayClient;
import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.dialogs.DialogAssinatura;
import pt.airc.tray.dialogs.DialogPosAssinatura;
import pt.airc.tray.dialogs.JProgressBarEnviaDocumentos;
import pt.airc.tray.dialogs.OperacoesWindow;
import pt.airc.tray.models.AIRCFile;

/**
 * SIGN, MULTISIGN, SIGNMOV/SIGNMOVS e SIGNFILEGEN pelo WebSocket do AIRCtray, contra os
 * substitutos do servidor de documentos e do cartão, com os diálogos de assinatura conduzidos
 * pelos seus próprios componentes. O código só assina com os.name "Windows...": cada teste
 * começa por trás dessa verificação.
 */
class AssinaturaTest {

	/**
	 * Read at class load, before any test sets "Windows 10", so it holds the real value that is
	 * restored after each test and expected in the operating-system refusal message.
	 */
	private static final String SO = System.getProperty("os.name");
	/**
	 * Inserted raw as parametrosAssinatura in every request: a visible signature, location
	 * "Lisboa" (checked after signing), signUsarCC "1", and empty certificate id and image paths.
	 */
	private static final String PARAMETROS = "{\"signVisibilidade\":true,\"signMotivo\":\"Aprovado\","
			+ "\"signLocalidade\":\"Lisboa\",\"signCertId\":\"\",\"signUsarCC\":\"1\",\"signPathImgAssin\":\"\",\"signPathImgAssinFundo\":\"\"}";

	/**
	 * Shared by all tests, so each test creates its own documents with distinct sgdids and names.
	 */
	static ServidorDocumentos servidor;
	static String ecmsi;

	/**
	 * The stub gets the class-wide temporary folder and port 0, so it takes any free port.
	 */
	@BeforeAll
	static void iniciar(@TempDir Path pasta) throws Exception {
		// O AWT, as fontes, as preferências e o JNA inicializam-se com o os.name verdadeiro (com
		// "Windows" procurariam as bibliotecas do Windows)
		naEdt(() -> new JLabel("AIRCtray").getFontMetrics(new Font("Segoe UI", Font.BOLD, 12)).stringWidth("AIRCtray"));
		Preferences.userRoot();
		com.sun.jna.Platform.isWindows();
		// The DebugWindow singleton is also created here, under the real os.name.
		DebugWindow.getInstance();
		servidor = new ServidorDocumentos(pasta);
		servidor.iniciar(0);
		ecmsi = servidor.novaSessao("ana");
	}

	@AfterAll
	static void parar() {
		servidor.parar();
	}

	@BeforeEach
	void windows() {
		System.setProperty("os.name", "Windows 10");
	}

	@AfterEach
	void repor() {
		System.setProperty("os.name", SO);
	}

	@Test
	void signComCampoEmBranco() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Contrato.pdf", pdf(true), "W");
		try (TrayClient c = new TrayClient()) {
			c.send(sign("GD|DOC|11|1", anxid));
			DialogAssinatura d = janela(DialogAssinatura.class);
			JComboBox<?> certificados = combo(d, "<Sem Certificado Selecionado>");
			List<String> semAutenticacao = itens(certificados);
			assertFalse(semAutenticacao.stream().anyMatch(i -> i.contains("Autenticação")), semAutenticacao.toString());
			naEdt(() -> botao(d, "Mostrar todos os certificados").doClick());
			// Exactly one more entry appears: the authentication certificate that was hidden.
			assertEquals(semAutenticacao.size() + 1, certificados.getItemCount());
			assertTrue(itens(certificados).stream().anyMatch(i -> i.contains("Autenticação")));
			assertEquals(List.of("<Adicionar Outro Campo de Assinatura>", "Assinatura1"),
					itens(combo(d, "<Adicionar Outro Campo de Assinatura>")));
			assinar(d);
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertFalse(r.has("exception"), r.toString());
			// Success shows as no top-level exception plus an empty aircFile.exception.
			assertEquals("", r.getAsJsonObject("aircFile").get("exception").getAsString());
		}
		assertTrue(servidor.assinado(anxid));
		PDSignature s = verificaAssinatura(servidor.conteudo(anxid));
		try (PDDocument doc = PDDocument.load(servidor.conteudo(anxid))) {
			assertNotNull(doc.getSignatureFields().stream()
					.filter(f -> "Assinatura1".equals(f.getPartialName())).findFirst().orElseThrow().getSignature());
		}
		assertEquals("Lisboa", s.getLocation());
	}

	/**
	 * Runs once with the proposed position and once with a sector; the sgdid suffix is 1 or 2
	 * accordingly.
	 */
	@Test
	void signNaPosicaoOuNoSetorDefinidos() throws Exception {
		for (boolean setor : new boolean[] { false, true }) {
			String anxid = servidor.novoDocumento("ana", "Parecer.pdf", pdf(false), "W");
			try (TrayClient c = new TrayClient()) {
				c.send(sign("GD|DOC|12|" + (setor ? 2 : 1), anxid));
				DialogAssinatura d = janela(DialogAssinatura.class);
				naEdt(() -> combo(d, "<Sem Certificado Selecionado>").setSelectedIndex(1));
				naEdt(() -> botao(d, "Definir por posição").doClick());
				clicar(botao(d, "Definir posição"));
				DialogPosAssinatura p = janela(DialogPosAssinatura.class);
				if (setor) naEdt(() -> botao(p, "Sectores").doClick());
				clicar(botao(p, "Confirmar posição"));
				fechada(p);
				clicar(botao(d, "Assinar"));
				fechada(d);
				JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
				assertEquals("", r.getAsJsonObject("aircFile").get("exception").getAsString());
			}
			assertTrue(servidor.assinado(anxid));
			verificaAssinatura(servidor.conteudo(anxid));
			try (PDDocument doc = PDDocument.load(servidor.conteudo(anxid))) {
				// pdf(false) has no fields, so the first field's first widget is the new
				// signature.
				PDRectangle r = doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
				// On A4 (595 × 842 pt) the sector bound is x ≤ 595/3 + 1 ≈ 199.3 and y ≤ 842/6 + 1
				// ≈ 141.3, allowing one point of tolerance each.
				if (setor) {
					// setor 7 (em baixo à esquerda) da grelha 3x3: célula 16 da grelha 3x6 do cartão
					assertTrue(r.getUpperRightX() <= 595 / 3f + 1 && r.getUpperRightY() <= 842 / 6f + 1, r.toString());
				} else {
					// o bloco que DialogPosAssinatura propõe: 370..570 x 45..125 pt
					assertEquals(370, r.getLowerLeftX(), 5);
					assertEquals(45, r.getLowerLeftY(), 5);
					assertEquals(570, r.getUpperRightX(), 5);
				}
			}
		}
	}

	@Test
	void signNaPosicaoNumaPaginaDeOutroTamanho() throws Exception {
		// página 1 A4 ao alto, página 2 A4 deitada: o bloco proposto na 1.ª passa para a 2.ª
		byte[] original;
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.addPage(new PDPage(new PDRectangle(842, 595)));
			doc.save(out);
			original = out.toByteArray();
		}
		String anxid = servidor.novoDocumento("ana", "Planta.pdf", original, "W");
		try (TrayClient c = new TrayClient()) {
			c.send(sign("GD|DOC|16|1", anxid));
			DialogAssinatura d = janela(DialogAssinatura.class);
			naEdt(() -> combo(d, "<Sem Certificado Selecionado>").setSelectedIndex(1));
			naEdt(() -> botao(d, "Definir por posição").doClick());
			clicar(botao(d, "Definir posição"));
			DialogPosAssinatura p = janela(DialogPosAssinatura.class);
			naEdt(() -> botao(p, ">").doClick());
			clicar(botao(p, "Confirmar posição"));
			fechada(p);
			clicar(botao(d, "Assinar"));
			fechada(d);
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("", r.getAsJsonObject("aircFile").get("exception").getAsString());
		}
		try (PDDocument doc = PDDocument.load(servidor.conteudo(anxid))) {
			PDRectangle r = doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
			// The widget must fit the landscape page of 842 × 595 with one point of tolerance:
			// lower y ≥ -1, upper y ≤ 596, upper x ≤ 843.
			assertTrue(r.getLowerLeftY() >= -1 && r.getUpperRightY() <= 596 && r.getUpperRightX() <= 843, r.toString());
		}
	}

	/**
	 * Cancelling must return the fixed message and leave the stub untouched. The document stays
	 * unsigned with the same bytes, and no request for that anxid carries acc=2.
	 */
	@Test
	void signCanceladoNaoEnviaNada() throws Exception {
		byte[] original = pdf(true);
		String anxid = servidor.novoDocumento("ana", "Ata.pdf", original, "W");
		try (TrayClient c = new TrayClient()) {
			c.send(sign("GD|DOC|13|1", anxid));
			DialogAssinatura d = janela(DialogAssinatura.class);
			clicar(botao(d, "Cancelar"));
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("Assinatura cancelada pelo utilizador.", r.getAsJsonObject("aircFile").get("exception").getAsString());
		}
		assertFalse(servidor.assinado(anxid));
		assertArrayEquals(original, servidor.conteudo(anxid));
		assertFalse(servidor.pedidos().stream().anyMatch(p -> p.contains("anxid=" + anxid) && p.contains("acc=2")));
	}

	/**
	 * Three refusals are checked in order, each after the previous cause is removed: the document
	 * open for editing in FILE_VECTOR, then the DOCX extension, then the real os.name for a PDF.
	 * None may lead to an upload=true request.
	 */
	@Test
	void signRecusado() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Oficio.docx", "texto".getBytes(StandardCharsets.UTF_8), "W");
		String pdf = servidor.novoDocumento("ana", "Nota.pdf", pdf(true), "W");
		AIRCFile aberto = new AIRCFile();
		aberto.setSgdid("GD|DOC|14|1");
		aberto.setAnxid(anxid);
		// Registers a file with the same sgdid and anxid as open for editing. The finally block
		// also removes it if an assertion fails first.
		Application.FILE_VECTOR.add(aberto);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(sign("GD|DOC|14|1", anxid), 30);
			assertTrue(r.get("exception").getAsString().contains("encontra-se aberto para edição"));
			Application.FILE_VECTOR.remove(aberto);
			r = c.request(sign("GD|DOC|14|1", anxid), 30);
			assertEquals("Esta funcionalidade não permite assinar ficheiros com extensão DOCX",
					r.getAsJsonObject("aircFile").get("exception").getAsString());
			// From here the real os.name applies, so the PDF is refused by operating system.
			System.setProperty("os.name", SO);
			r = c.request(sign("GD|DOC|15|1", pdf), 30);
			assertEquals("Esta funcionalidade não permite assinar ficheiros no sistema operativo " + SO,
					r.getAsJsonObject("aircFile").get("exception").getAsString());
		} finally {
			Application.FILE_VECTOR.remove(aberto);
		}
		assertFalse(servidor.pedidos().stream().anyMatch(p -> p.contains("upload=true")
				&& (p.contains("anxid=" + anxid) || p.contains("anxid=" + pdf))));
	}

	/**
	 * Three documents of two types take two signing dialogs but still give three progress messages
	 * and one final MULTISIGN reply. Only the first PDF has a blank field.
	 */
	@Test
	void multisignPorTipoDeDocumento() throws Exception {
		JsonArray entradas = new JsonArray();
		List<String> anxids = new ArrayList<>();
		String[][] docs = { { "Oficio21", "Ofício" }, { "Oficio22", "Ofício" }, { "Informacao23", "Informação" } };
		for (int i = 0; i < docs.length; i++) {
			anxids.add(servidor.novoDocumento("ana", docs[i][0] + ".pdf", pdf(i == 0), "W"));
			// i + 1 gives sgdid numbers 21, 22 and 23, matching the file names.
			entradas.add(entrada("GD|DOC|2" + (i + 1) + "|1", anxids.get(i), docs[i][0] + ".pdf", docs[i][1], "1"));
		}
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			janela(JProgressBarEnviaDocumentos.class);
			for (int i = 0; i < 2; i++) {
				assinar(janela(DialogAssinatura.class));
			}
			for (int i = 0; i < 3; i++) {
				JsonObject p = JsonParser.parseString(c.next(30)).getAsJsonObject();
				assertEquals("MULTISIGN_PROGRESS", p.get("type").getAsString());
				assertTrue(p.get("progressMessage").getAsString().endsWith("assinado com sucesso"), p.toString());
			}
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("MULTISIGN", r.get("type").getAsString());
			assertFalse(r.has("exception"), r.toString());
		}
		for (String anxid : anxids) {
			assertTrue(servidor.assinado(anxid));
			verificaAssinatura(servidor.conteudo(anxid));
		}
	}

	/**
	 * With parametroAssinatura "0", both documents get a dialog of their own even though they
	 * share a type. The final reply carries aircFile.exception as a SIGN reply does.
	 */
	@Test
	void multisignSemCCPassaPeloSign() throws Exception {
		JsonArray entradas = new JsonArray();
		List<String> anxids = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			anxids.add(servidor.novoDocumento("ana", "Despacho3" + i + ".pdf", pdf(true), "W"));
			entradas.add(entrada("GD|DOC|3" + i + "|1", anxids.get(i), "Despacho3" + i + ".pdf", "Despacho", "0"));
		}
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			for (int i = 0; i < 2; i++) {
				assinar(janela(DialogAssinatura.class));
			}
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("", r.getAsJsonObject("aircFile").get("exception").getAsString());
		}
		for (String anxid : anxids) {
			assertTrue(servidor.assinado(anxid));
		}
	}

	/**
	 * The failing second download must end the whole batch. Expected: an error reply, an emptied
	 * SIGN folder, a hidden progress window, no signing dialog, and not even the first document
	 * signed.
	 */
	@Test
	void multisignComDownloadFalhadoTerminaComErro() throws Exception {
		JsonArray entradas = new JsonArray();
		String bom = servidor.novoDocumento("ana", "Oficio41.pdf", pdf(true), "W");
		String proibido = servidor.novoDocumento("ana", "Oficio42.pdf", pdf(true), "W");
		// The stub refuses requests for this anxid.
		servidor.proibir(proibido);
		entradas.add(entrada("GD|DOC|41|1", bom, "Oficio41.pdf", "Ofício", "1"));
		entradas.add(entrada("GD|DOC|42|1", proibido, "Oficio42.pdf", "Ofício", "1"));
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			JProgressBarEnviaDocumentos progresso = janela(JProgressBarEnviaDocumentos.class);
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertTrue(r.get("exception").getAsString().startsWith("Impossível realizar download do ficheiro."), r.toString());
			// o checkout termina sem abrir a assinatura e limpa o que foi descarregado
			Path pastaSign = Path.of(System.getProperty("java.io.tmpdir"), "AIRC", "AIRCtray", "SIGN");
			// Allows up to 100 × 100 ms for the clean-up.
			for (int i = 0; i < 100 && ficheiros(pastaSign) > 0; i++) Thread.sleep(100);
			assertEquals(0, ficheiros(pastaSign));
			assertFalse(progresso.isShowing());
			assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof DialogAssinatura && w.isShowing()));
		}
		assertFalse(servidor.assinado(bom));
	}

	/**
	 * A document already open for editing refuses the batch before any request for it reaches the
	 * stub.
	 */
	@Test
	void multisignRecusadoComDocumentoAberto() throws Exception {
		JsonArray entradas = new JsonArray();
		String anxid = servidor.novoDocumento("ana", "Oficio50.pdf", pdf(true), "W");
		entradas.add(entrada("GD|DOC|50|1", anxid, "Oficio50.pdf", "Ofício", "1"));
		AIRCFile aberto = new AIRCFile();
		aberto.setSgdid("GD|DOC|50|1");
		aberto.setAnxid(anxid);
		Application.FILE_VECTOR.add(aberto);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request(multisign(entradas), 30);
			assertTrue(r.get("exception").getAsString().contains("existe um ficheiro aberto para edição"), r.toString());
		} finally {
			Application.FILE_VECTOR.remove(aberto);
		}
		assertFalse(servidor.pedidos().stream().anyMatch(p -> p.contains("ch_sgdid_at=" + anxid)));
	}

	@Test
	void multisignComCartaoNosSetoresIndividuais() throws Exception {
		JsonArray entradas = new JsonArray();
		List<String> anxids = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			anxids.add(servidor.novoDocumento("ana", "Despacho6" + i + ".pdf", pdf(false), "W"));
			entradas.add(entrada("GD|DOC|6" + i + "|1", anxids.get(i), "Despacho6" + i + ".pdf", "Despacho", "1"));
		}
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			DialogAssinatura d = janela(DialogAssinatura.class);
			naEdt(() -> combo(d, "<Sem Certificado Selecionado>").setSelectedIndex(1));
			naEdt(() -> botao(d, "Definir por posição").doClick());
			clicar(botao(d, "Definir posição"));
			DialogPosAssinatura p = janela(DialogPosAssinatura.class);
			naEdt(() -> {
				botao(p, "Sectores").doClick();
				botao(p, "Sectores individuais").doClick();
				// 1.º documento no setor 1 (em cima à esquerda); o 2.º fica no 16 (em baixo à esquerda)
				JComponent grelha = todos(p, JComponent.class).stream()
						.filter(x -> x.getClass().getSimpleName().equals("SectorGridOverlay")).findFirst().orElseThrow();
				// A single MOUSE_CLICKED at (5, 5) with no modifiers goes straight to the overlay,
				// inside its top-left cell.
				grelha.dispatchEvent(new MouseEvent(grelha, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
				todos(p, AbstractButton.class).stream().filter(b -> ">".equals(b.getText()) && b.isShowing())
						.findFirst().orElseThrow().doClick();
			});
			clicar(botao(p, "Confirmar posição"));
			fechada(p);
			clicar(botao(d, "Assinar"));
			fechada(d);
			assertFalse(respostaMultisign(c).has("exception"));
		}
		for (int i = 0; i < 2; i++) {
			try (PDDocument doc = PDDocument.load(servidor.conteudo(anxids.get(i)))) {
				PDRectangle r = doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
				// Bounds for an A4 height of 842: the first widget must start at y ≥ 842 × 5/6 − 1
				// ≈ 700.7 (top sixth), and the second must end at y ≤ 842/6 + 1 ≈ 141.3 (bottom
				// sixth).
				assertTrue(i == 0 ? r.getLowerLeftY() >= 842 * 5 / 6f - 1 : r.getUpperRightY() <= 842 / 6f + 1, i + ": " + r);
			}
		}
	}

	/**
	 * Only the document without a field is checked: in the reduced grid its widget must end at y ≤
	 * 842/12 + 1 ≈ 71.2.
	 */
	@Test
	void multisignComCartaoReduzidaNoSetorReduzido() throws Exception {
		JsonArray entradas = new JsonArray();
		String comCampo = servidor.novoDocumento("ana", "Oficio51.pdf", pdf(true), "W");
		String semCampo = servidor.novoDocumento("ana", "Oficio52.pdf", pdf(false), "W");
		entradas.add(entrada("GD|DOC|51|1", comCampo, "Oficio51.pdf", "Ofício", "1"));
		entradas.add(entrada("GD|DOC|52|1", semCampo, "Oficio52.pdf", "Ofício", "1"));
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			DialogAssinatura d = janela(DialogAssinatura.class);
			naEdt(() -> botao(d, "Reduzida").doClick());
			assinar(d);
			assertFalse(respostaMultisign(c).has("exception"));
		}
		// setor 16 (em baixo à esquerda) da grelha 3x6: reduzida, a célula 34 da grelha 3x12
		try (PDDocument doc = PDDocument.load(servidor.conteudo(semCampo))) {
			PDRectangle r = doc.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
			assertTrue(r.getUpperRightY() <= 842 / 12f + 1, r.toString());
		}
	}

	/**
	 * Runs with and without a blank field. When copying the signed file to its output path fails,
	 * the reply must carry a non-empty exception and the stub must not mark the document signed.
	 */
	@Test
	void multisignSetorSemCartaoComCopiaFalhadaNaoDaSucesso() throws Exception {
		for (boolean campo : new boolean[] { true, false }) {
			String nome = "Oficio7" + (campo ? 1 : 2);
			String anxid = servidor.novoDocumento("ana", nome + ".pdf", pdf(campo), "W");
			JsonArray entradas = new JsonArray();
			entradas.add(entrada("GD|DOC|7" + (campo ? 1 : 2) + "|1", anxid, nome + ".pdf", "Ofício", "1"));
			Path destino = Path.of(System.getProperty("java.io.tmpdir"), "AIRC", "AIRCtray", "SIGN", nome + "_signed.pdf");
			try (TrayClient c = new TrayClient()) {
				c.send(multisign(entradas));
				DialogAssinatura d = janela(DialogAssinatura.class);
				// o destino da cópia na pasta de saída está ocupado: a cópia falha
				Files.createDirectories(destino.resolve("ocupado"));
				naEdt(() -> {
					combo(d, "<Sem Certificado Selecionado>").setSelectedIndex(2); // o que não é do cartão
					botao(d, "Definir por posição").doClick();
				});
				clicar(botao(d, "Definir posição"));
				DialogPosAssinatura p = janela(DialogPosAssinatura.class);
				naEdt(() -> botao(p, "Sectores").doClick());
				clicar(botao(p, "Confirmar posição"));
				fechada(p);
				clicar(botao(d, "Assinar"));
				JOptionPane aviso = todos(dialogo("Aviso - Assinatura por Setor"), JOptionPane.class).get(0);
				// Setting the option pane's value answers the sector warning with Yes, as a click
				// on that button would.
				naEdt(() -> aviso.setValue(JOptionPane.YES_OPTION));
				fechada(d);
				JsonObject r = respostaMultisign(c);
				assertTrue(r.has("exception") && !r.get("exception").getAsString().isEmpty(), r.toString());
			} finally {
				Files.deleteIfExists(destino.resolve("ocupado"));
				Files.deleteIfExists(destino);
			}
			assertFalse(servidor.assinado(anxid));
		}
	}

	@Test
	void signmovESignmovs() throws Exception {
		for (String tipo : new String[] { "SIGNMOV", "SIGNMOVS" }) {
			// movid is "M7" for SIGNMOV and "M8" for SIGNMOVS (the type's length), so each round
			// signs its own movement certificate.
			String movid = "M" + tipo.length();
			servidor.novoCertificadoMovimento(movid, "Certificado" + movid + ".pdf", pdf(false));
			try (TrayClient c = new TrayClient()) {
				c.send(String.format("{\"type\":\"%s\",\"aircMovFile\":{\"host\":\"%s\",\"contextPath\":\"%s\","
						+ "\"sourceApp\":\"MYDOC\",\"ecmsi\":\"%s\",\"sgdid\":\"GD|MOV|5|1\",\"movid\":\"%s\","
						+ "\"ch_sgdid\":\"S5\",\"ch_movid\":\"C%s\",\"formtoken\":\"T5\"},\"parametrosAssinatura\":%s}",
						tipo, servidor.getHost(), servidor.getContextPath(), ecmsi, movid, movid, PARAMETROS));
				assinar(janela(DialogAssinatura.class));
				JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
				assertEquals("", r.getAsJsonObject("aircMovFile").get("exception").getAsString());
			}
			verificaAssinatura(servidor.certificadoMovimento(movid));
			// The operations log must hold an OK entry for SIGN-MOV with this movid.
			assertTrue(registadoComSucesso("SIGN-MOV", "movid=" + movid), tipo);
		}
	}

	/**
	 * dadosjson is Base64 of a JSON naming the output file and the report path. The signed report
	 * is read back from that same path, and the log entry is keyed by the ch_sgdid S6, not by the
	 * sgdid.
	 */
	@Test
	void signfilegen() throws Exception {
		servidor.novoFicheiroGerado("relatorios/R6.pdf", pdf(false));
		String dadosjson = Base64.getEncoder().encodeToString(
				"{\"nomeficheiro\":\"Relatorio6.pdf\",\"pathrelatorio\":\"relatorios/R6.pdf\"}".getBytes(StandardCharsets.UTF_8));
		try (TrayClient c = new TrayClient()) {
			c.send(String.format("{\"type\":\"SIGNFILEGEN\",\"aircFileGen\":{\"host\":\"%s\",\"contextPath\":\"%s\","
					+ "\"sourceApp\":\"MYDOC\",\"ecmsi\":\"%s\",\"sgdid\":\"GD|REL|6|1\",\"ch_sgdid\":\"S6\","
					+ "\"ch_movid\":\"C6\",\"dadosjson\":\"%s\",\"formtoken\":\"T6\"},\"parametrosAssinatura\":%s}",
					servidor.getHost(), servidor.getContextPath(), ecmsi, dadosjson, PARAMETROS));
			assinar(janela(DialogAssinatura.class));
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("", r.getAsJsonObject("aircFileGen").get("exception").getAsString());
		}
		verificaAssinatura(servidor.ficheiroGerado("relatorios/R6.pdf"));
		assertTrue(registadoComSucesso("SIGN-GEN", "sgdid=S6"));
	}

	/**
	 * An upper-case ".PDF" extension must be accepted like ".pdf".
	 */
	@Test
	void signDeNomeComExtensaoEmMaiusculas() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Acordo.PDF", pdf(true), "W");
		try (TrayClient c = new TrayClient()) {
			c.send(sign("GD|DOC|71|1", anxid));
			assinar(janela(DialogAssinatura.class));
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("", r.getAsJsonObject("aircFile").get("exception").getAsString());
		}
		assertTrue(servidor.assinado(anxid));
		verificaAssinatura(servidor.conteudo(anxid));
	}

	@Test
	void signComCheckinFalhadoGuardaOFicheiroAssinado() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Deliberacao.pdf", pdf(true), "W");
		// The folder name is the sgdid without its "|": "GD|DOC|72|1" gives GDDOC721, prefixed by
		// DOCCORRENTE_ and followed by the anxid.
		Path local = Path.of(System.getProperty("java.io.tmpdir"), "AIRC", "AIRCtray", "SIGN", "DOCCORRENTE_GDDOC721", anxid, "Deliberacao.pdf");
		try (TrayClient c = new TrayClient()) {
			c.send(sign("GD|DOC|72|1", anxid));
			DialogAssinatura d = janela(DialogAssinatura.class);
			// Refusing only after the dialog is open lets the download work, so that only the
			// checkin fails.
			servidor.proibir(anxid);
			assinar(d);
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertTrue(r.getAsJsonObject("aircFile").get("exception").getAsString().startsWith("Não foi possível efetuar checkin do ficheiro."), r.toString());
			// o documento assinado que o servidor recusou fica na cópia local
			verificaAssinatura(Files.readAllBytes(local));
		} finally {
			Files.deleteIfExists(local);
		}
		assertFalse(servidor.assinado(anxid));
	}

	/**
	 * Dots inside the name must not cut it short: the progress message carries the full
	 * "Oficio.v2.final.pdf".
	 */
	@Test
	void multisignDeNomeComVariosPontos() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Oficio.v2.final.pdf", pdf(true), "W");
		JsonArray entradas = new JsonArray();
		entradas.add(entrada("GD|DOC|73|1", anxid, "Oficio.v2.final.pdf", "Ofício", "1"));
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			assinar(janela(DialogAssinatura.class));
			JsonObject p = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("Documento Oficio.v2.final.pdf assinado com sucesso", p.get("progressMessage").getAsString());
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertEquals("MULTISIGN", r.get("type").getAsString());
		}
		assertTrue(servidor.assinado(anxid));
		verificaAssinatura(servidor.conteudo(anxid));
	}

	@Test
	void multisignSemPastaDeTrabalhoTerminaComErro() throws Exception {
		String anxid = servidor.novoDocumento("ana", "Oficio74.pdf", pdf(true), "W");
		JsonArray entradas = new JsonArray();
		entradas.add(entrada("GD|DOC|74|1", anxid, "Oficio74.pdf", "Ofício", "1"));
		// um ficheiro no lugar da pasta SIGN: nada se consegue criar dentro dela
		Path pastaSign = Path.of(System.getProperty("java.io.tmpdir"), "AIRC", "AIRCtray", "SIGN");
		FileUtils.deleteDirectory(pastaSign.toFile());
		// An empty file now occupies the SIGN path. The finally block deletes it so later tests
		// can create the folder again.
		Files.write(pastaSign, new byte[0]);
		try (TrayClient c = new TrayClient()) {
			c.send(multisign(entradas));
			JsonObject r = JsonParser.parseString(c.next(30)).getAsJsonObject();
			assertTrue(r.get("exception").getAsString().startsWith("Impossível realizar download do ficheiro."), r.toString());
		} finally {
			Files.delete(pastaSign);
		}
		assertFalse(servidor.assinado(anxid));
	}

	// ------------------------------------------------------------------ auxiliares

	private static String sign(String sgdid, String anxid) {
		// Values are inserted without JSON escaping, so sgdid and anxid must not contain quotes or
		// backslashes.
		return String.format("{\"type\":\"SIGN\",\"aircFile\":{\"host\":\"%s\",\"contextPath\":\"%s\",\"sourceApp\":\"MYDOC\","
				+ "\"ecmsi\":\"%s\",\"sgdid\":\"%s\",\"anxid\":\"%s\",\"formtoken\":\"T1\",\"isToSign\":true},"
				+ "\"parametrosAssinatura\":%s}", servidor.getHost(), servidor.getContextPath(), ecmsi, sgdid, anxid, PARAMETROS);
	}

	/**
	 * One MULTISIGN entry. ch_sgdid carries the document's anxid, tipodocid is always "1" while
	 * tpdocdesig varies, and parametroAssinatura is "1" or "0".
	 */
	private static JsonObject entrada(String sgdid, String anxid, String nome, String tipo, String parametroAssinatura) {
		JsonObject e = new JsonObject();
		e.addProperty("sgdid", sgdid);
		e.addProperty("ch_sgdid", anxid);
		e.addProperty("pathdoc", "D:\\docs\\" + nome);
		e.addProperty("tipodocid", "1");
		e.addProperty("tpdocdesig", tipo);
		e.addProperty("parametroAssinatura", parametroAssinatura);
		e.addProperty("parametroLocalidade", "Lisboa");
		return e;
	}

	private static String multisign(JsonArray entradas) {
		// Starts from a SIGN request with empty ids and puts the entries array, serialised as one
		// JSON string, into aircFile.sgdid; for example, sgdid becomes
		// "[{\"sgdid\":\"GD|DOC|41|1\",...}]".
		JsonObject m = JsonParser.parseString(sign("", "")).getAsJsonObject();
		m.addProperty("type", "MULTISIGN");
		m.getAsJsonObject("aircFile").addProperty("sgdid", entradas.toString());
		return m.toString();
	}

	/** Um PDF A4 de uma página, com ou sem o campo de assinatura em branco "Assinatura1". */
	static byte[] pdf(boolean comCampo) throws Exception {
		// PDRectangle(50, 60, 200, 60) is x, y, width and height, so the blank field covers
		// 50..250 × 60..120 pt. The widget is tied to the page, listed in its annotations, and its
		// field is added to the form.
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage pagina = new PDPage(PDRectangle.A4);
			d.addPage(pagina);
			if (comCampo) {
				PDAcroForm form = new PDAcroForm(d);
				d.getDocumentCatalog().setAcroForm(form);
				PDSignatureField campo = new PDSignatureField(form);
				campo.setPartialName("Assinatura1");
				PDAnnotationWidget w = campo.getWidgets().get(0);
				w.setRectangle(new PDRectangle(50, 60, 200, 60));
				w.setPage(pagina);
				pagina.getAnnotations().add(w);
				form.getFields().add(campo);
			}
			d.save(out);
			return out.toByteArray();
		}
	}

	/** A última assinatura do PDF, verificada com BouncyCastle sobre os bytes que cobre. */
	static PDSignature verificaAssinatura(byte[] pdf) throws Exception {
		// Takes the last signature dictionary and passes the bytes its ByteRange covers to CMS as
		// detached content. It then finds the first signer's certificate by its SID and verifies
		// with it, returning the PDSignature for checks such as location.
		try (PDDocument d = PDDocument.load(pdf)) {
			List<PDSignature> assinaturas = d.getSignatureDictionaries();
			assertFalse(assinaturas.isEmpty(), "PDF sem assinatura");
			PDSignature s = assinaturas.get(assinaturas.size() - 1);
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(pdf)), s.getContents(pdf));
			SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			return s;
		}
	}

	private static long ficheiros(Path pasta) throws Exception {
		// Counts regular files at any depth; Files.walk throws if the folder does not exist.
		try (Stream<Path> s = Files.walk(pasta)) {
			return s.filter(Files::isRegularFile).count();
		}
	}

	/** A entrada "SIGN-... user=ana <id> → OK" no registo de operações (OperacoesWindow, sempre gravado). */
	private static boolean registadoComSucesso(String operacao, String id) throws Exception {
		// Reads the private static logBuffer by reflection and iterates it while holding its
		// monitor. The detail must match exactly, with two spaces on each side of the id and of
		// the arrow.
		Field f = OperacoesWindow.class.getDeclaredField("logBuffer");
		f.setAccessible(true);
		Deque<?> registo = (Deque<?>) f.get(null);
		synchronized (registo) {
			for (Object e : registo) {
				if (operacao.equals(campo(e, "operacao")) && ("user=ana  " + id + "  →  OK").equals(campo(e, "detalhe"))) return true;
			}
		}
		return false;
	}

	private static Object campo(Object o, String nome) throws Exception {
		// getDeclaredField looks only in the entry's own class, not in its superclasses.
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Espera pela janela visível desse tipo. */
	static <T extends Window> T janela(Class<T> tipo) throws InterruptedException {
		// Polls up to 300 × 100 ms ≈ 30 s and returns the first showing window of that type, in
		// Window.getWindows order.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (tipo.isInstance(w) && w.isShowing()) return tipo.cast(w);
			}
			Thread.sleep(100);
		}
		throw new AssertionError(tipo.getSimpleName() + " não apareceu");
	}

	/** Espera pelo diálogo visível com esse título. */
	static Window dialogo(String titulo) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// Matches the JDialog title exactly, with the same 30 s limit.
				if (w instanceof JDialog && w.isShowing() && titulo.equals(((JDialog) w).getTitle())) return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(titulo + " não apareceu");
	}

	/** A resposta MULTISIGN, depois das mensagens de progresso. */
	private static JsonObject respostaMultisign(TrayClient c) throws Exception {
		// Each frame may take up to 30 s. Progress frames are skipped, and the first other frame
		// must be MULTISIGN.
		JsonObject r;
		do {
			r = JsonParser.parseString(c.next(30)).getAsJsonObject();
		} while ("MULTISIGN_PROGRESS".equals(r.get("type").getAsString()));
		assertEquals("MULTISIGN", r.get("type").getAsString());
		return r;
	}

	/**
	 * Waits up to 30 s, then fails if the window is still showing.
	 */
	static void fechada(Window w) throws InterruptedException {
		for (int i = 0; i < 300 && w.isShowing(); i++) Thread.sleep(100);
		assertFalse(w.isShowing(), "janela não fechou");
	}

	/** Escolhe o primeiro certificado e o primeiro campo em branco (se houver) e carrega em "Assinar". */
	static void assinar(DialogAssinatura d) throws Exception {
		// Index 0 of each list is its placeholder, so index 1 is the first certificate or the
		// first blank field. Both choices run in one EDT task before the click is posted.
		naEdt(() -> {
			combo(d, "<Sem Certificado Selecionado>").setSelectedIndex(1);
			JComboBox<?> campos = combo(d, "<Adicionar Outro Campo de Assinatura>");
			if (campos.getItemCount() > 1) campos.setSelectedIndex(1);
		});
		clicar(botao(d, "Assinar"));
		fechada(d);
	}

	/** Clique na thread do Swing sem esperar (o botão pode abrir um diálogo modal). */
	static void clicar(AbstractButton b) {
		// doClick on a button that opens a modal dialog does not return until that dialog closes,
		// so running it with invokeAndWait would block the test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void naEdt(Runnable r) throws Exception {
		// Runs r on the EDT and waits; an exception thrown in r comes back wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Depth first: each component is added before the ones it contains, so findFirst picks the
	 * outermost, earliest match.
	 */
	static <T extends Component> List<T> todos(Container c, Class<T> tipo) {
		List<T> r = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (tipo.isInstance(x)) r.add(tipo.cast(x));
			if (x instanceof Container) r.addAll(todos((Container) x, tipo));
		}
		return r;
	}

	static AbstractButton botao(Container c, String texto) {
		return todos(c, AbstractButton.class).stream().filter(b -> texto.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("sem botão " + texto));
	}

	/**
	 * A list is identified by its first item, the placeholder text, so an empty list never
	 * matches.
	 */
	static JComboBox<?> combo(Container c, String primeiro) {
		return todos(c, JComboBox.class).stream().filter(b -> b.getItemCount() > 0 && primeiro.equals(b.getItemAt(0)))
				.findFirst().orElseThrow(() -> new AssertionError("sem lista " + primeiro));
	}

	static List<String> itens(JComboBox<?> c) {
		List<String> r = new ArrayList<>();
		// String.valueOf turns a null item into "null" instead of failing.
		for (int i = 0; i < c.getItemCount(); i++) r.add(String.valueOf(c.getItemAt(i)));
		return r;
	}
}
