package pt.airc.stubs.cartao;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ralrinix.n_assinapdf;
import ralrinix.n_digsignexception;

/**
 * Substituto da biblioteca de assinatura (a parte Java de afc_pbx_DigSign.pbx, chamada pela
 * biblioteca nativa substituta para cada nativo de ralrinix.n_assinapdf).
 * <p>
 * NÃO ACRESCENTA CARIMBO TEMPORAL: nenhuma TSA é alcançável daqui; of_setInsertTimeStamp,
 * of_setTimeStampUrl e of_setTsaTimeOut só guardam as definições, que os getters devolvem.
 * <p>
 * Certificados: os de {@link Certificados}, listados como emissor|titular|série. Sem nenhum
 * selecionado, assina com o de assinatura do Cartão de Cidadão; o "pedir certificado" não mostra
 * nenhuma lista de seleção (escolhe esse mesmo certificado). O trabalho nos PDF (campos,
 * assinaturas reais com PDFBox e BouncyCastle) está em {@link AssinadorPdf}. O estado
 * (certificado selecionado, definições de timestamp) é de cada objeto da ligação e começa com os
 * valores que o construtor de n_assinapdf lhe dá. Os erros chegam como n_digsignexception.
 */
public final class AssinaturaDigital {

	private static final Map<Object, Estado> ESTADOS = Collections.synchronizedMap(new WeakHashMap<>());

	private static final class Estado {
		Certificados.Certificado selecionado;
		boolean pedeCertificado;
		boolean insereTimeStamp;
		String[] urls;
		long tsaTimeOut;
	}

	private AssinaturaDigital() {
	}

	private static Estado estado(Object ligacao) {
		return ESTADOS.computeIfAbsent(ligacao, o -> {
			n_assinapdf a = (n_assinapdf) o;
			Estado e = new Estado();
			e.pedeCertificado = a.isM_pedeCert();
			e.insereTimeStamp = a.isM_bInsertTimeStamp();
			e.urls = a.getM_strTimeStampUrls();
			e.tsaTimeOut = a.getM_tsaTimeOut();
			return e;
		});
	}

	static n_digsignexception erro(Exception e) {
		if (e instanceof n_digsignexception) {
			return (n_digsignexception) e;
		}
		return new n_digsignexception(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	// ---- certificados ----

	public static int listaCertificados(Object ligacao, String[][] lista, boolean apenasValidos) throws n_digsignexception {
		try {
			List<String> l = new ArrayList<>();
			for (Certificados.Certificado c : Certificados.lista()) {
				if (!apenasValidos || c.valido()) {
					l.add(c.descricao());
				}
			}
			lista[0] = l.toArray(new String[0]);
			return lista[0].length;
		} catch (Exception e) {
			lista[0] = new String[0];
			throw erro(e);
		}
	}

	/** Sem id, "pela lista de seleção": não há lista aqui, fica o de assinatura do cartão. */
	public static String carregaCertificado(Object ligacao, String id) throws n_digsignexception {
		try {
			Certificados.Certificado c = id == null ? Certificados.doCartao() : Certificados.porId(id);
			return seleciona(ligacao, c, id);
		} catch (Exception e) {
			throw erro(e);
		}
	}

	public static String carregaCertificadoCC(Object ligacao) throws n_digsignexception {
		try {
			if (!LeitorCartao.cartaoInserido(LeitorCartao.dados())) {
				throw new n_digsignexception("Nenhum Cartão de Cidadão no leitor");
			}
			return seleciona(ligacao, Certificados.doCartao(), null);
		} catch (Exception e) {
			throw erro(e);
		}
	}

	public static String carregaCertificadoSerial(Object ligacao, String serie) throws n_digsignexception {
		try {
			return seleciona(ligacao, Certificados.porSerie(serie), serie);
		} catch (Exception e) {
			throw erro(e);
		}
	}

	private static String seleciona(Object ligacao, Certificados.Certificado c, String id) throws n_digsignexception {
		if (c == null) {
			throw new n_digsignexception("Certificado não encontrado: " + id);
		}
		estado(ligacao).selecionado = c;
		return c.titular;
	}

	public static String obtemIdCertificadoSel(Object ligacao) throws n_digsignexception {
		return selecionado(ligacao).titular;
	}

	public static String obtemSerialCertificadoSel(Object ligacao) throws n_digsignexception {
		return selecionado(ligacao).serie;
	}

	private static Certificados.Certificado selecionado(Object ligacao) throws n_digsignexception {
		Certificados.Certificado c = estado(ligacao).selecionado;
		if (c == null) {
			throw new n_digsignexception("Nenhum certificado selecionado");
		}
		return c;
	}

	public static int libertaCertificado(Object ligacao) {
		estado(ligacao).selecionado = null;
		return 1;
	}

	public static int setPedeCertificado(Object ligacao, boolean pede) {
		estado(ligacao).pedeCertificado = pede;
		return 1;
	}

	// ---- PDF ----

	public static int listaCamposAssina(Object ligacao, String pdf, String[][] campos, boolean soEmBranco) throws n_digsignexception {
		try {
			campos[0] = AssinadorPdf.camposAssinatura(existente(pdf), soEmBranco).toArray(new String[0]);
			return campos[0].length;
		} catch (Exception e) {
			campos[0] = new String[0];
			throw erro(e);
		}
	}

	public static int insereCampo(Object ligacao, String pdf) throws n_digsignexception {
		try {
			AssinadorPdf.insereCampo(existente(pdf));
			return 1;
		} catch (Exception e) {
			throw erro(e);
		}
	}

	public static boolean isAssinado(Object ligacao, String pdf) throws n_digsignexception {
		try {
			return AssinadorPdf.assinado(existente(pdf));
		} catch (Exception e) {
			throw erro(e);
		}
	}

	public static int numPaginas(Object ligacao, String pdf) throws n_digsignexception {
		try {
			return AssinadorPdf.numPaginas(existente(pdf));
		} catch (Exception e) {
			throw erro(e);
		}
	}

	public static int posicaoCampo(Object ligacao, String pdf, String campo, float[][] posicao) throws n_digsignexception {
		try {
			posicao[0] = AssinadorPdf.posicaoCampo(existente(pdf), campo);
			return (int) posicao[0][0];
		} catch (Exception e) {
			posicao[0] = new float[0];
			throw erro(e);
		}
	}

	/**
	 * Assina entrada (para saida, ou no próprio ficheiro quando saida é null) com o certificado
	 * selecionado, no campo indicado ou na posição dada, visível quando pedido. Devolve 1.
	 */
	public static int assina(Object ligacao, String entrada, String saida, boolean visivel, boolean descricao,
			Date data, String imgAssinatura, String imgFundo, String posicao, String campo, String motivo,
			String local) throws n_digsignexception {
		try {
			Calendar quando = Calendar.getInstance();
			quando.setTime(data != null ? data : new Date());
			AssinadorPdf.assina(existente(entrada), new File(saida != null ? saida : entrada), certificado(ligacao),
					new AssinadorPdf.Aparencia(visivel, descricao, imgAssinatura, imgFundo, posicao, campo, 0, false),
					quando, motivo, local);
			return 1;
		} catch (Exception e) {
			throw erro(e);
		}
	}

	/**
	 * Assina cada pdf para pasta/&lt;nome&gt;_signed.pdf (a pasta é criada se faltar). setor &gt; 0
	 * é a célula da grelha de 3 colunas por 6 linhas (12 quando reduzida) da última página onde fica
	 * a assinatura. Devolve 1 quando todos ficaram assinados.
	 */
	public static int assinaMultiplos(Object ligacao, String[] pdfs, String pasta, boolean visivel, int setor,
			boolean reduzida, String motivo, String local) throws n_digsignexception {
		try {
			File destino = new File(pasta);
			if (!destino.isDirectory() && !destino.mkdirs()) {
				throw new n_digsignexception("Não foi possível criar a pasta " + pasta);
			}
			Certificados.Certificado c = certificado(ligacao);
			for (String pdf : pdfs) {
				File f = existente(pdf);
				String nome = f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName();
				AssinadorPdf.assina(f, new File(destino, nome + "_signed.pdf"), c,
						new AssinadorPdf.Aparencia(visivel, true, null, null, null, null, setor, reduzida),
						Calendar.getInstance(), motivo, local);
			}
			return 1;
		} catch (Exception e) {
			throw erro(e);
		}
	}

	private static Certificados.Certificado certificado(Object ligacao) throws Exception {
		Certificados.Certificado c = estado(ligacao).selecionado;
		return c != null ? c : Certificados.doCartao();
	}

	private static File existente(String pdf) throws n_digsignexception {
		if (pdf == null || !new File(pdf).isFile()) {
			throw new n_digsignexception("Ficheiro não encontrado: " + pdf);
		}
		return new File(pdf);
	}

	// ---- carimbo temporal: só guardado ----

	public static int setInsertTimeStamp(Object ligacao, boolean inserir) {
		estado(ligacao).insereTimeStamp = inserir;
		return 1;
	}

	public static boolean getInsertTimeStamp(Object ligacao) {
		return estado(ligacao).insereTimeStamp;
	}

	public static int setTimeStampUrl(Object ligacao, String[] urls) {
		estado(ligacao).urls = urls == null ? null : urls.clone();
		return 1;
	}

	public static String[] getTimeStampUrl(Object ligacao) {
		String[] urls = estado(ligacao).urls;
		return urls == null ? new String[0] : urls.clone();
	}

	public static int setTsaTimeOut(Object ligacao, long tempo) {
		estado(ligacao).tsaTimeOut = tempo;
		return 1;
	}

	public static long getTsaTimeOut(Object ligacao) {
		return estado(ligacao).tsaTimeOut;
	}
}
