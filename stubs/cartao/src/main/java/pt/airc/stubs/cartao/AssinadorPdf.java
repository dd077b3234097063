package pt.airc.stubs.cartao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ralrinix.n_digsignexception;

/**
 * O trabalho nos PDF do substituto da biblioteca de assinatura, com o PDFBox: campos de
 * assinatura, páginas e assinaturas reais (CMS/PKCS#7 destacado, adbe.pkcs7.detached, feito com o
 * BouncyCastle e a chave em software do certificado). Cada alteração é gravada como atualização
 * incremental, para não invalidar as assinaturas anteriores. Sem carimbo temporal.
 * <p>
 * Onde fica a assinatura, por esta ordem: uma posição "position_Page=N_Left=L_Bottom=B_Right=R_Top=T"
 * (pontos PDF, como a dão DialogPosAssinatura e o cálculo dos setores); o campo em branco com o
 * nome dado; uma posição "N_MaxVPos=.._MaxHPos=.._Left=.._Bottom=.._Right=.._Top=.." (milímetros)
 * ou "_First_..."/"_Last_..." (primeira/última página, canto Left/Right e Bottom/Top); o setor
 * das assinaturas múltiplas; o primeiro campo em branco; por fim o canto inferior esquerdo da
 * última página.
 */
final class AssinadorPdf {

	private static final float LARGURA = 180;
	private static final float ALTURA = 70;
	private static final float MARGEM = 30;
	private static final float MM = 72f / 25.4f;

	/** Como e onde a assinatura aparece. */
	static final class Aparencia {
		final boolean visivel;
		final boolean descricao;
		final String imagem;
		final String fundo;
		final String posicao;
		final String campo;
		final int setor;
		final boolean reduzida;

		Aparencia(boolean visivel, boolean descricao, String imagem, String fundo, String posicao, String campo,
				int setor, boolean reduzida) {
			this.visivel = visivel;
			this.descricao = descricao;
			this.imagem = imagem;
			this.fundo = fundo;
			this.posicao = posicao;
			this.campo = campo;
			this.setor = setor;
			this.reduzida = reduzida;
		}
	}

	private AssinadorPdf() {
	}

	private static PDDocument abre(File pdf) throws IOException {
		return PDDocument.load(Files.readAllBytes(pdf.toPath()));
	}

	private static List<PDSignatureField> camposAssinatura(PDDocument doc) {
		List<PDSignatureField> campos = new ArrayList<>();
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (form != null) {
			for (PDField f : form.getFieldTree()) {
				if (f instanceof PDSignatureField) {
					campos.add((PDSignatureField) f);
				}
			}
		}
		return campos;
	}

	static List<String> camposAssinatura(File pdf, boolean soEmBranco) throws IOException {
		List<String> nomes = new ArrayList<>();
		try (PDDocument doc = abre(pdf)) {
			for (PDSignatureField f : camposAssinatura(doc)) {
				if (!soEmBranco || f.getSignature() == null) {
					nomes.add(f.getFullyQualifiedName());
				}
			}
		}
		return nomes;
	}

	static boolean assinado(File pdf) throws IOException {
		try (PDDocument doc = abre(pdf)) {
			return !doc.getSignatureDictionaries().isEmpty();
		}
	}

	static int numPaginas(File pdf) throws IOException {
		try (PDDocument doc = abre(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	/**
	 * [0] página do campo, [1],[2] canto inferior esquerdo, [3],[4] canto superior direito,
	 * [5] número de páginas, [6],[7] largura e altura da página do campo.
	 */
	static float[] posicaoCampo(File pdf, String nome) throws IOException, n_digsignexception {
		try (PDDocument doc = abre(pdf)) {
			for (PDSignatureField f : camposAssinatura(doc)) {
				if (f.getFullyQualifiedName().equals(nome)) {
					PDAnnotationWidget w = f.getWidgets().get(0);
					int pagina = paginaDe(doc, w);
					PDRectangle r = w.getRectangle();
					PDRectangle p = doc.getPage(pagina).getMediaBox();
					return new float[] { pagina + 1, r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(),
							r.getUpperRightY(), doc.getNumberOfPages(), p.getWidth(), p.getHeight() };
				}
			}
		}
		throw new n_digsignexception("Campo de assinatura não encontrado: " + nome);
	}

	private static int paginaDe(PDDocument doc, PDAnnotationWidget w) throws IOException {
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			for (PDAnnotation a : doc.getPage(i).getAnnotations()) {
				if (a.getCOSObject() == w.getCOSObject()) {
					return i;
				}
			}
		}
		return w.getPage() != null ? doc.getPages().indexOf(w.getPage()) : 0;
	}

	/** Acrescenta um campo de assinatura em branco "AssinaturaN" à última página. */
	static void insereCampo(File pdf) throws IOException {
		byte[] original = Files.readAllBytes(pdf.toPath());
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (PDDocument doc = PDDocument.load(original)) {
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form == null) {
				form = new PDAcroForm(doc);
				doc.getDocumentCatalog().setAcroForm(form);
			}
			int n = camposAssinatura(doc).size();
			List<String> nomes = new ArrayList<>();
			camposAssinatura(doc).forEach(f -> nomes.add(f.getFullyQualifiedName()));
			String nome;
			do {
				nome = "Assinatura" + (++n);
			} while (nomes.contains(nome));
			PDPage pagina = doc.getPage(doc.getNumberOfPages() - 1);
			// Os campos seguintes ficam ao lado, e depois por cima, dos anteriores.
			int i = n - 1;
			float x = MARGEM + (i % 3) * (LARGURA + 10);
			float y = MARGEM + (i / 3 % 8) * (ALTURA + 10);
			PDSignatureField campo = new PDSignatureField(form);
			campo.setPartialName(nome);
			PDAnnotationWidget w = campo.getWidgets().get(0);
			w.setRectangle(new PDRectangle(x, y, LARGURA, ALTURA));
			w.setPage(pagina);
			w.setPrinted(true);
			List<PDAnnotation> anotacoes = pagina.getAnnotations();
			anotacoes.add(w);
			pagina.setAnnotations(anotacoes);
			List<PDField> campos = form.getFields();
			campos.add(campo);
			form.setFields(campos);
			atualiza(doc.getDocumentCatalog().getCOSObject(), form.getCOSObject(),
					form.getCOSObject().getDictionaryObject(COSName.FIELDS), campo.getCOSObject(),
					pagina.getCOSObject().getDictionaryObject(COSName.ANNOTS));
			for (COSDictionary d = pagina.getCOSObject(); d != null; d = (COSDictionary) d.getDictionaryObject(COSName.PARENT)) {
				atualiza(d);
			}
			doc.saveIncremental(saida);
		}
		Files.write(pdf.toPath(), saida.toByteArray());
	}

	private static void atualiza(COSBase... objetos) {
		for (COSBase o : objetos) {
			if (o instanceof COSUpdateInfo) {
				((COSUpdateInfo) o).setNeedToBeUpdated(true);
			}
		}
	}

	/** Assina entrada com o certificado e grava o resultado em saida (pode ser o mesmo ficheiro). */
	static void assina(File entrada, File saida, Certificados.Certificado cert, Aparencia ap, Calendar data,
			String motivo, String local) throws IOException, n_digsignexception {
		byte[] original = Files.readAllBytes(entrada.toPath());
		ByteArrayOutputStream resultado = new ByteArrayOutputStream();
		try (PDDocument doc = PDDocument.load(original); SignatureOptions opcoes = new SignatureOptions()) {
			PDSignature assinatura = new PDSignature();
			assinatura.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			assinatura.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			assinatura.setName(cn(cert.titular));
			assinatura.setReason(vazioNulo(motivo));
			assinatura.setLocation(vazioNulo(local));
			assinatura.setSignDate(data);

			int pagina = doc.getNumberOfPages() - 1;
			PDRectangle rect = null;
			PDSignatureField campo = null;
			String pos = ap.posicao == null ? "" : ap.posicao.trim();
			if (pos.startsWith("position_Page=")) {
				pagina = pagina(doc, (int) numero(pos, "Page"));
				rect = retangulo(numero(pos, "Left"), numero(pos, "Bottom"), numero(pos, "Right"), numero(pos, "Top"));
			} else if ((campo = campoEmBranco(doc, ap.campo)) != null) {
				pagina = -1;
			} else if (pos.matches("\\d+_MaxVPos=.*")) {
				pagina = pagina(doc, Integer.parseInt(pos.substring(0, pos.indexOf('_'))));
				rect = retangulo(numero(pos, "Left") * MM, numero(pos, "Bottom") * MM, numero(pos, "Right") * MM,
						numero(pos, "Top") * MM);
			} else if (pos.startsWith("_First_") || pos.startsWith("_Last_")) {
				pagina = pos.startsWith("_First_") ? 0 : pagina;
				rect = canto(doc.getPage(pagina).getMediaBox(), pos.contains("_Right"), pos.contains("_Top"));
			} else if (ap.setor > 0) {
				rect = setor(doc.getPage(pagina).getMediaBox(), ap.setor, ap.reduzida ? 12 : 6);
			} else if ((campo = campoEmBranco(doc, null)) != null) {
				pagina = -1;
			} else {
				rect = canto(doc.getPage(pagina).getMediaBox(), false, false);
			}
			if (campo != null) {
				if (campo.getSignature() != null) {
					throw new n_digsignexception("O campo " + campo.getFullyQualifiedName() + " já está assinado");
				}
				campo.getCOSObject().setItem(COSName.V, assinatura);
				PDAnnotationWidget w = campo.getWidgets().get(0);
				pagina = paginaDe(doc, w);
				rect = w.getRectangle();
			}
			if (ap.visivel) {
				opcoes.setVisualSignature(modelo(doc.getPage(pagina).getMediaBox(), rect, ap, assinatura, data));
				opcoes.setPage(pagina);
			}
			doc.addSignature(assinatura, conteudo -> cms(conteudo, cert), opcoes);
			doc.saveIncremental(resultado);
		}
		Files.write(saida.toPath(), resultado.toByteArray());
	}

	private static PDSignatureField campoEmBranco(PDDocument doc, String nome) {
		for (PDSignatureField f : camposAssinatura(doc)) {
			if (f.getSignature() == null && (nome == null || f.getFullyQualifiedName().equals(nome))) {
				return f;
			}
		}
		return null;
	}

	private static int pagina(PDDocument doc, int numero) {
		return Math.max(1, Math.min(numero, doc.getNumberOfPages())) - 1;
	}

	/** O número depois de "_chave=" até ao "_" seguinte (vírgula ou ponto decimal). */
	private static float numero(String posicao, String chave) throws n_digsignexception {
		int i = posicao.indexOf("_" + chave + "=");
		if (i < 0) {
			throw new n_digsignexception("Posição de assinatura inválida: " + posicao);
		}
		i += chave.length() + 2;
		int fim = posicao.indexOf('_', i);
		return Float.parseFloat((fim < 0 ? posicao.substring(i) : posicao.substring(i, fim)).replace(',', '.').trim());
	}

	private static PDRectangle retangulo(float esquerda, float baixo, float direita, float cima) {
		return new PDRectangle(Math.min(esquerda, direita), Math.min(baixo, cima), Math.abs(direita - esquerda),
				Math.abs(cima - baixo));
	}

	private static PDRectangle canto(PDRectangle pagina, boolean direita, boolean cima) {
		float x = direita ? pagina.getWidth() - MARGEM - LARGURA : MARGEM;
		float y = cima ? pagina.getHeight() - MARGEM - ALTURA : MARGEM;
		return new PDRectangle(x, y, LARGURA, ALTURA);
	}

	/** Célula setor (1 em cima à esquerda, por linhas) de uma grelha de 3 colunas por linhas. */
	private static PDRectangle setor(PDRectangle pagina, int setor, int linhas) {
		float l = pagina.getWidth() / 3;
		float a = pagina.getHeight() / linhas;
		int coluna = (setor - 1) % 3;
		int linha = Math.min((setor - 1) / 3, linhas - 1);
		return new PDRectangle(coluna * l + 5, pagina.getHeight() - (linha + 1) * a + 5, l - 10, a - 10);
	}

	/** Documento de uma página com o campo e a aparência da assinatura, que o PDFBox copia. */
	private static InputStream modelo(PDRectangle tamanho, PDRectangle rect, Aparencia ap, PDSignature assinatura,
			Calendar data) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage pagina = new PDPage(tamanho);
			doc.addPage(pagina);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField campo = new PDSignatureField(form);
			PDAnnotationWidget w = campo.getWidgets().get(0);
			form.setSignaturesExist(true);
			form.setAppendOnly(true);
			form.getCOSObject().setDirect(true);
			form.getFields().add(campo);
			w.setRectangle(rect);

			PDFormXObject xobj = new PDFormXObject(new PDStream(doc));
			xobj.setResources(new PDResources());
			xobj.setFormType(1);
			xobj.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
			PDAppearanceDictionary aparencia = new PDAppearanceDictionary();
			aparencia.getCOSObject().setDirect(true);
			PDAppearanceStream stream = new PDAppearanceStream(xobj.getCOSObject());
			aparencia.setNormalAppearance(stream);
			w.setAppearance(aparencia);

			float l = rect.getWidth(), a = rect.getHeight();
			try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
				if (ap.fundo != null && new File(ap.fundo).isFile()) {
					cs.drawImage(PDImageXObject.createFromFile(ap.fundo, doc), 0, 0, l, a);
				}
				float x = 4;
				if (ap.imagem != null && new File(ap.imagem).isFile()) {
					cs.drawImage(PDImageXObject.createFromFile(ap.imagem, doc), 2, 2, a - 4, a - 4);
					x = a + 2;
				}
				cs.setLineWidth(1);
				cs.addRect(1, 1, l - 2, a - 2);
				cs.stroke();
				List<String> linhas = new ArrayList<>(Collections.singletonList("Assinado por: " + assinatura.getName()));
				if (ap.descricao) {
					linhas.add("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data.getTime()));
					if (assinatura.getReason() != null) {
						linhas.add("Motivo: " + assinatura.getReason());
					}
					if (assinatura.getLocation() != null) {
						linhas.add("Local: " + assinatura.getLocation());
					}
				}
				float larga = 1;
				for (String linha : linhas) {
					larga = Math.max(larga, PDType1Font.HELVETICA.getStringWidth(texto(linha)) / 1000);
				}
				float corpo = Math.max(3, Math.min(Math.min(9, (l - x - 4) / larga), (a - 6) / linhas.size() / 1.2f));
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, corpo);
				cs.newLineAtOffset(x, a - corpo - 3);
				for (String linha : linhas) {
					cs.showText(texto(linha));
					cs.newLineAtOffset(0, -corpo * 1.2f);
				}
				cs.endText();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/** Só os carateres que a Helvetica (WinAnsi) tem. */
	private static String texto(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			try {
				PDType1Font.HELVETICA.encode(String.valueOf(c));
				sb.append(c);
			} catch (IllegalArgumentException | IOException e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	private static byte[] cms(InputStream conteudo, Certificados.Certificado cert) throws IOException {
		try {
			CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
			gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(cert.chave), cert.certificado));
			gerador.addCertificates(new JcaCertStore(Collections.singletonList(cert.certificado)));
			return gerador.generate(new CMSProcessableByteArray(conteudo.readAllBytes()), false).getEncoded();
		} catch (Exception e) {
			throw new IOException("Erro ao assinar: " + e.getMessage(), e);
		}
	}

	private static String cn(String dn) {
		for (String parte : dn.split(",\\s*")) {
			if (parte.startsWith("CN=")) {
				return parte.substring(3);
			}
		}
		return dn;
	}

	private static String vazioNulo(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}
