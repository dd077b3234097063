/*
 * Runs the RalriNix command-line program as a separate JVM, one command name per argument, in a
 * fresh temporary folder that holds a blank two-page hello.pdf. Each test calls ralriNix or
 * ralriNixCom, which fill saida and erros from that run, and then checks the printed text.
 * assinaturasValidas reopens the resulting PDFs and checks each signature with PDFBox and Bouncy
 * Castle. Expected card texts are built from the cartao.properties resource, and semCartaoNoLeitor
 * passes the child a changed copy of that file through cartao.dados.
 */
package dalnoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cada comando do RalriNix, corrido como processo numa pasta com um hello.pdf de duas páginas,
 * com os substitutos do leitor de cartões e da biblioteca de assinatura (stubs/cartao).
 */
class RalriNixTest {

	/**
	 * A new folder for each test (see helloPdf); it is the child's working folder and its
	 * java.io.tmpdir, so relative names such as hello.pdf and signed_test resolve here.
	 */
	private Path pasta;
	/**
	 * The whole standard output of the last run, decoded as UTF-8.
	 */
	private String saida;
	/**
	 * Standard error of the last run, read from erros.txt in pasta once the child has ended.
	 */
	private String erros;
	/** Pasta posta à frente no class path, de onde as bibliotecas nativas são carregadas. */
	private Path bibliotecas;

	/**
	 * Creates the system temp folder if it is absent, then a new ralrinix folder inside it, so no
	 * test sees files another test left behind. Both pages use PDFBox's default size of 612 by 792
	 * points, which posicaoCampoDoCampoInserido expects to read back.
	 */
	@BeforeEach
	void helloPdf() throws Exception {
		Path tmp = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir")));
		pasta = Files.createTempDirectory(tmp, "ralrinix");
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.addPage(new PDPage());
			d.save(pasta.resolve("hello.pdf").toFile());
		}
	}

	/** Corre os comandos e exige que nenhum acabe em erro. */
	private void ralriNix(String... comandos) throws Exception {
		ralriNixCom(null, comandos);
		// Either marker in standard error fails the test, so runs that are meant to fail call
		// ralriNixCom directly instead.
		assertFalse(erros.contains("exception ->") || erros.contains("Error"), erros);
	}

	private void ralriNixCom(Path dadosCartao, String... comandos) throws Exception {
		// Surefire passes the test class path in its own property; outside Surefire the JVM's own
		// class path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Uses the same Java installation as the test. The child's temp folder is pasta with a
		// trailing separator, and bibliotecas, when set, goes first on the class path so its files
		// are found before any others.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.io.tmpdir=" + pasta + File.separator, "-cp", (bibliotecas == null ? "" : bibliotecas + File.pathSeparator) + cp));
		// Only semCartaoNoLeitor sets this, pointing the child at a changed copy of the card
		// properties.
		if (dadosCartao != null) {
			cmd.add("-Dcartao.dados=" + dadosCartao);
		}
		cmd.add("dalnoria.RalriNix");
		cmd.addAll(List.of(comandos));
		// Standard error goes to a file rather than a pipe, so only standard output has to be
		// drained.
		Process p = new ProcessBuilder(cmd).directory(pasta.toFile())
				.redirectError(pasta.resolve("erros.txt").toFile()).start();
		// Reading standard output to its end before waiting means the child cannot block on a full
		// pipe; the 60-second limit then only covers the exit.
		saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Read only after the exit, when the child has finished writing the file.
		erros = Files.readString(pasta.resolve("erros.txt"));
	}

	/**
	 * Loads the card data through a Reader so accented values are read as UTF-8, rather than as
	 * the ISO-8859-1 that Properties assumes for byte streams.
	 */
	private static Properties cartao() throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(RalriNixTest.class
				.getResourceAsStream("/pt/airc/stubs/cartao/cartao.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** Verifica cada assinatura do PDF (CMS com o certificado que leva) e devolve-as. */
	private static List<PDSignature> assinaturasValidas(Path pdf) throws Exception {
		// The file is read once: PDFBox parses these bytes, and the same array supplies each
		// signature's signed byte ranges and its CMS contents.
		byte[] b = Files.readAllBytes(pdf);
		try (PDDocument d = PDDocument.load(b)) {
			for (PDSignature s : d.getSignatureDictionaries()) {
				// Detached CMS: the signed content is the bytes covered by the signature's byte
				// range, and getContents returns the encoded signature.
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(b)), s.getContents(b));
				// Only the first signer of each signature is checked.
				SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
				// The signer's certificate is taken from the certificates carried in the CMS,
				// matched by signer identifier.
				@SuppressWarnings("unchecked")
				X509CertificateHolder c = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
				assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
				assertTrue(c.getIssuer().toString().contains("Cartão de Cidadão"));
				// Having no unsigned attributes means no timestamp token was attached.
				assertTrue(si.getUnsignedAttributes() == null, "o substituto não acrescenta carimbo temporal");
			}
			// Reached only when every signature has passed; an unsigned PDF gives an empty list.
			return d.getSignatureDictionaries();
		}
	}

	@Test
	void ccLieLeLeitoresEIniciaOCartao() throws Exception {
		ralriNix("CC_LIE");
		String leitor = cartao().getProperty("leitor");
		// "ret = 1" with a one-element list is the inserted-card case, in contrast to the "ret =
		// 0" and empty list expected in semCartaoNoLeitor.
		assertTrue(saida.contains("Leitores instalados (ret = 1):[" + leitor + "]"), saida);
		assertTrue(saida.contains("Cartões instalados (ret = 1):[" + cartao().getProperty("cartao.nome") + "]"));
		assertTrue(saida.contains("Wait for SCard (ret = 0) no leitor:" + leitor));
		assertTrue(saida.contains(" getCardReaderName = " + leitor));
		assertTrue(saida.contains("id = fenlevex.n_pteid_id@"));
		assertTrue(saida.contains("Fim do teste do CC"));
	}

	@Test
	void ccLeIdentificacaoMoradaFotoEPins() throws Exception {
		// The @ suffixes show these are default object strings of the card data types, so only the
		// type name before @ is checked.
		ralriNix("CC");
		assertTrue(saida.contains("Id = fenlevex.n_pteid_id@"), saida);
		assertTrue(saida.contains("Addr = fenlevex.n_pteid_addr@"));
		assertTrue(saida.contains("Pic = fenlevex.n_pteid_pic@"));
		assertTrue(saida.contains("Numero de pins lidos 3"));
	}

	@Test
	void semCartaoNoLeitor() throws Exception {
		// A copy of the card data with the card marked absent, written into the test folder and
		// passed to the child by ralriNixCom.
		Properties p = cartao();
		p.setProperty("cartao.inserido", "false");
		Path dados = pasta.resolve("cartao.properties");
		try (var w = Files.newBufferedWriter(dados, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		// ralriNixCom is called directly because this run is expected to leave an exception on
		// standard error.
		ralriNixCom(dados, "CC_LIE", "CC");
		assertTrue(saida.contains("Cartões instalados (ret = 0):[]"), saida);
		assertTrue(saida.contains("Não existe nenhum cartão para ler."));
		assertTrue(erros.contains("n_ccexception -> Nenhum cartão inserido no leitor"), erros);
	}

	@Test
	void opCertCarregaPorListaSerieEId() throws Exception {
		ralriNix("DigSign_OPCert");
		// The serial and subject texts here are fixed in the expected output rather than read from
		// the card resource.
		assertTrue(saida.contains("Serial do certificado carregado = 5C1D0A17E2B4F3090001"), saida);
		assertTrue(saida.contains("Carregar certificado Serial 5C1D0A17E2B4F3090001 = CN="));
		assertTrue(saida.contains("Certificado seleccionado CN=joao.exemplo, E=joao.exemplo@empresa.example, C=PT"));
		assertTrue(saida.contains("Liberta certificado  = 1"));
	}

	@Test
	void outPutArgsListaCertificadosECampos() throws Exception {
		ralriNix("DigSign_OutPutArgs");
		Properties p = cartao();
		// The holder's subject is rebuilt from the first name and name in the card resource; each
		// expected line joins issuer, subject and serial with |.
		String titular = "CN=" + p.getProperty("id.firstname") + " " + p.getProperty("id.name");
		assertTrue(saida.contains("Numero de certificados 3"), saida);
		assertTrue(saida.contains("Certificado: [CN=EC de Assinatura Digital Qualificada do Cartão de Cidadão 0017, OU=subECEstado, O=Cartão de Cidadão, C=PT|"
				+ titular + ", SERIALNUMBER=BI" + p.getProperty("id.numBI") + ", C=PT|5C1D0A17E2B4F3090001]"));
		assertTrue(saida.contains("Certificado: [CN=EC de Autenticação do Cartão de Cidadão 0018"));
		assertTrue(saida.contains("|CN=joao.exemplo, E=joao.exemplo@empresa.example, C=PT|0AE5B7C2D9F1034E0003]"));
		// hello.pdf starts with no fields, so both counts are 0.
		assertTrue(saida.contains("Número de campos em branco em hello.pdf é 0"));
		assertTrue(saida.contains("Número de campos de assinatura em hello.pdf é 0"));
	}

	@Test
	void insCampoAcrescentaCampoEmBranco() throws Exception {
		ralriNix("DigSign_InsCampo");
		assertTrue(saida.contains("Antes -> Número de campos de assinatura em hello.pdf é 0"), saida);
		// The insert call returns 1, and the new field is named Assinatura1.
		assertTrue(saida.contains("Inserir Campo em hello.pdf = 1"));
		assertTrue(saida.contains("Número de campos de assinatura em hello.pdf é 1\nCampo: [Assinatura1]"));
		try (PDDocument d = PDDocument.load(pasta.resolve("hello.pdf").toFile())) {
			// Checked in the saved file: the field is the form's first field, and its widget is
			// the only annotation on the second page (index 1).
			assertEquals("Assinatura1", d.getDocumentCatalog().getAcroForm().getFields().get(0).getFullyQualifiedName());
			assertEquals(1, d.getPage(1).getAnnotations().size());
		}
	}

	@Test
	void digSignAssinaNoCampoENoutroFicheiro() throws Exception {
		ralriNix("DigSign");
		// Before signing, the file reports itself as unsigned.
		assertTrue(saida.contains("O hello.pdf e:Não Assinado"), saida);
		// Counts successful signing calls. When text follows the last match, splitting on the
		// marker yields one more part than there are matches: "a com resultado = 1 b com resultado
		// = 1 c" gives three parts, so two calls.
		assertEquals(6, saida.split("com resultado = 1").length - 1, saida);
		// Four valid signatures end up in hello.pdf, and the fourth one carries the reason and
		// location checked here.
		List<PDSignature> assinaturas = assinaturasValidas(pasta.resolve("hello.pdf"));
		assertEquals(4, assinaturas.size());
		assertEquals("Motivo Java", assinaturas.get(3).getReason());
		assertEquals("em casa", assinaturas.get(3).getLocation());
		// Signing also writes a separate output file next to the input, which must hold the same
		// number of signatures.
		List<PDSignature> saidaIo = assinaturasValidas(pasta.resolve("hello.pdf_outJava.pdf"));
		assertEquals(4, saidaIo.size());
		assertEquals("em casa", saidaIo.get(3).getLocation());
		try (PDDocument d = PDDocument.load(pasta.resolve("hello.pdf").toFile())) {
			// The first signature field is the one named Assinatura1.
			assertEquals("Assinatura1", d.getSignatureFields().get(0).getFullyQualifiedName());
		}
	}

	@Test
	void multAssinaParaAPasta() throws Exception {
		ralriNix("DigSign_Mult");
		// Three successful calls; the signed copy is written under signed_test while hello.pdf
		// itself stays unsigned.
		assertEquals(3, saida.split("com resultado = 1").length - 1, saida);
		List<PDSignature> assinaturas = assinaturasValidas(pasta.resolve("signed_test/hello_signed.pdf"));
		assertEquals(1, assinaturas.size());
		// The reason and location keep their ç, so non-ASCII text survives the signing call.
		assertEquals("Motivo com ç a mais alguma coisa", assinaturas.get(0).getReason());
		assertEquals("Local ç nome1", assinaturas.get(0).getLocation());
		assertTrue(assinaturasValidas(pasta.resolve("hello.pdf")).isEmpty());
	}

	@Test
	void numPaginas() throws Exception {
		ralriNix("DigSign_numPagina");
		assertTrue(saida.contains("Número de paginas do PDF em hello.pdf é 2"), saida);
	}

	@Test
	void posicaoCampoDoCampoInserido() throws Exception {
		// The field must exist before its position can be read, so both commands run in one child.
		// The position is given in PDF points from the lower-left corner: the field spans 30,30 to
		// 210,100 on page 2 of a 612 by 792 page.
		ralriNix("DigSign_InsCampo", "DigSign_posicaoCampo");
		assertTrue(saida.contains("Número da pagina do campo Assinatura1 no PDF hello.pdf é a pagina é 2--- INICIO\n"
				+ "Pagina do campo: 2.0\n"
				+ "Canto inferior esquero(x,y): 30.0, 30.0\n"
				+ "Canto superior direito(x,y): 210.0, 100.0\n"
				+ "Número de paginas do PDF: 2.0\n"
				+ "Tamanho da pagina on está o campo(x,y): 612.0, 792.0\n"), saida);
	}

	@Test
	void confTimeStampGuardaDefinicoesEAssina() throws Exception {
		ralriNix("DigSign_confTimeStamp");
		// Both timestamp server addresses and the 3000 timeout must be read back before signing.
		assertTrue(saida.contains("Obter url https://ts.cartaodecidadao.pt/tsa/server\nObter url http://ts.cartaodecidadao.pt/tsa/server"), saida);
		assertTrue(saida.contains("Obter o valor de timeout3000"));
		assertEquals(6, saida.split("com resultado = 1").length - 1);
		// assinaturasValidas also requires that there are no unsigned attributes, so none of these
		// four signatures carries a timestamp.
		assertEquals(4, assinaturasValidas(pasta.resolve("hello.pdf")).size());
	}

	@Test
	void setTimeStampConfLeDeVolta() throws Exception {
		ralriNix("DigSign_setTimeStampConf");
		// Each set call returns 1, and the get that follows returns the value just set; the
		// timeout reads 10000 before it is set to 3000.
		assertTrue(saida.contains("Inserir timstamp false 1\nObter timstamp false\nInserir timstamp true 1\nObter timstamp true"), saida);
		assertTrue(saida.contains("Obter o valor de timeout por defeito 10000\nInserir timeout a 3000 1\nObter o valor de timeout 3000"));
	}

	@Test
	void semArgumentosCorreTudo() throws Exception {
		// With no arguments, every command runs in one child; the loop checks for one closing line
		// from each command.
		ralriNix();
		for (String fim : new String[] { "Fim do teste do CC", "Numero de pins lidos 3", "Liberta certificado  = 1",
				"Fim dos testes das assinaturas em java argumentos de output", "Campo: [Assinatura1]",
				"Fim dos testes das assinaturas em java de multiplos documentos", "Número de paginas do PDF em hello.pdf é 2",
				"Pagina do campo: 2.0", "Obter o valor de timeout 3000" }) {
			assertTrue(saida.contains(fim), fim);
		}
		// Eight signatures, matching the four that DigSign and DigSign_confTimeStamp each leave in
		// their own tests.
		assertEquals(8, assinaturasValidas(pasta.resolve("hello.pdf")).size());
	}

	@Test
	void bibliotecasNumaPastaComEspacos() throws Exception {
		// The folder name contains spaces, and ralriNixCom puts this folder first on the child's
		// class path.
		bibliotecas = Files.createDirectories(pasta.resolve("bibliotecas com espaços"));
		// Both native library files are copied into that folder from the test class path.
		for (String lib : new String[] { "afc_pbx_CC.pbx", "afc_pbx_DigSign.pbx" }) {
			try (InputStream in = RalriNixTest.class.getResourceAsStream("/" + lib)) {
				Files.copy(in, bibliotecas.resolve(lib));
			}
		}
		ralriNix("CC", "DigSign_numPagina");
		assertTrue(saida.contains("Numero de pins lidos 3"), saida);
		assertTrue(saida.contains("Número de paginas do PDF em hello.pdf é 2"), saida);
	}

	@Test
	void semHelloPdfDaErro() throws Exception {
		// Without hello.pdf the command must fail with a file-not-found exception on standard
		// error, so the plain ralriNix check is not used.
		Files.delete(pasta.resolve("hello.pdf"));
		ralriNixCom(null, "DigSign_numPagina");
		assertTrue(erros.contains("n_digsignexception -> Ficheiro não encontrado: hello.pdf"), erros);
	}
}
