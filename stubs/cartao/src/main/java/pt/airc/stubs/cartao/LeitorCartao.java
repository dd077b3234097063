package pt.airc.stubs.cartao;

import fenlevex.n_ccexception;
import fenlevex.n_pteid_addr;
import fenlevex.n_pteid_id;
import fenlevex.n_pteid_pic;
import fenlevex.n_pteid_pin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Substituto do leitor e do Cartão de Cidadão (a parte Java de afc_pbx_CC.pbx, chamada pela
 * biblioteca nativa substituta para cada nativo de fenlevex.n_pbni_airc_cc). Estas máquinas não têm
 * leitor nem cartão: o leitor, o cartão, a identificação, a morada, a foto e os PINs vêm do
 * ficheiro de dados cartao.properties deste substituto, ou do ficheiro indicado na propriedade
 * de sistema {@code cartao.dados}. O estado (leitor escolhido, auto-init, cartão iniciado) é de
 * cada objeto da ligação.
 */
public final class LeitorCartao {

	/** Propriedade de sistema com o caminho de outro ficheiro de dados do cartão. */
	public static final String PROPRIEDADE_DADOS = "cartao.dados";

	private static final Map<Object, Estado> ESTADOS = Collections.synchronizedMap(new WeakHashMap<>());

	private static final class Estado {
		boolean autoInit = true;
		boolean iniciado;
		String leitor;
	}

	private LeitorCartao() {
	}

	private static Estado estado(Object ligacao) {
		return ESTADOS.computeIfAbsent(ligacao, o -> new Estado());
	}

	/** Lê o ficheiro de dados em cada chamada, para que uma alteração se veja sem reiniciar. */
	static Properties dados() throws n_ccexception {
		Properties p = new Properties();
		String ficheiro = System.getProperty(PROPRIEDADE_DADOS);
		try (InputStream in = ficheiro != null ? Files.newInputStream(Paths.get(ficheiro))
				: LeitorCartao.class.getResourceAsStream("cartao.properties")) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			throw new n_ccexception("Não foi possível ler os dados do cartão: " + e.getMessage());
		}
		return p;
	}

	private static byte[] foto(Properties p) throws n_ccexception {
		String nome = p.getProperty("foto", "");
		String ficheiro = System.getProperty(PROPRIEDADE_DADOS);
		try (InputStream in = ficheiro != null ? Files.newInputStream(Paths.get(ficheiro).resolveSibling(nome))
				: LeitorCartao.class.getResourceAsStream(nome)) {
			return in == null ? new byte[0] : in.readAllBytes();
		} catch (IOException e) {
			throw new n_ccexception("Não foi possível ler a foto do cartão: " + e.getMessage());
		}
	}

	static boolean cartaoInserido(Properties p) {
		return Boolean.parseBoolean(p.getProperty("cartao.inserido", "true"));
	}

	/** Dados do cartão para uma leitura: exige o cartão no leitor e iniciado (ou auto-init). */
	private static Properties cartao(Object ligacao) throws n_ccexception {
		Properties p = dados();
		if (!cartaoInserido(p)) {
			throw new n_ccexception("Nenhum cartão inserido no leitor " + p.getProperty("leitor"));
		}
		Estado e = estado(ligacao);
		if (!e.autoInit && !e.iniciado) {
			throw new n_ccexception("O cartão não foi iniciado (of_init) e a iniciação automática está desligada");
		}
		return p;
	}

	public static long getSCardReaderNameList(Object ligacao, String[][] lista) throws n_ccexception {
		lista[0] = new String[] { dados().getProperty("leitor") };
		return lista[0].length;
	}

	public static long getSCardNameList(Object ligacao, String[][] lista) throws n_ccexception {
		Properties p = dados();
		lista[0] = cartaoInserido(p) ? new String[] { p.getProperty("cartao.nome") } : new String[0];
		return lista[0].length;
	}

	public static boolean loadCC(Object ligacao) throws n_ccexception {
		return dados().getProperty("leitor") != null;
	}

	/**
	 * O estado do leitor não muda durante a espera, por isso responde logo: 0 com o leitor em
	 * leitor[0] quando há cartão num dos leitores pedidos, -1 (tempo esgotado) quando não há.
	 */
	public static long waitForSCard(Object ligacao, String[] leitores, long espera, String[] leitor) throws n_ccexception {
		Properties p = dados();
		String nosso = p.getProperty("leitor");
		if (cartaoInserido(p) && (leitores == null || leitores.length == 0 || Arrays.asList(leitores).contains(nosso))) {
			leitor[0] = nosso;
			return 0;
		}
		return -1;
	}

	public static long setAutoInit(Object ligacao, boolean init) {
		estado(ligacao).autoInit = init;
		return 0;
	}

	public static long setCardReaderName(Object ligacao, String nome) throws n_ccexception {
		if (!dados().getProperty("leitor").equals(nome)) {
			throw new n_ccexception("Leitor desconhecido: " + nome);
		}
		estado(ligacao).leitor = nome;
		return 0;
	}

	public static String getCardReaderName(Object ligacao) throws n_ccexception {
		String leitor = estado(ligacao).leitor;
		return leitor != null ? leitor : dados().getProperty("leitor");
	}

	public static long init(Object ligacao, String lingua) throws n_ccexception {
		Properties p = dados();
		if (!cartaoInserido(p)) {
			throw new n_ccexception("Nenhum cartão inserido no leitor " + p.getProperty("leitor"));
		}
		estado(ligacao).iniciado = true;
		return 0;
	}

	public static long exit(Object ligacao, long l) {
		estado(ligacao).iniciado = false;
		return 0;
	}

	public static n_pteid_id getPTEID_IdObj(Object ligacao) throws n_ccexception {
		Properties p = cartao(ligacao);
		String[] v = valores(p, "id.", "deliveryEntity", "country", "documentType", "cardNumber", "cardNumberPAN",
				"cardVersion", "deliveryDate", "locale", "validityDate", "name", "firstname", "sex", "nationality",
				"birthDate", "height", "numBI", "nameFather", "firstnameFather", "nameMother", "firstnameMother",
				"numNIF", "numSS", "numSNS", "notes", "mrz1", "mrz2", "mrz3");
		return new n_pteid_id(Short.parseShort(p.getProperty("id.version", "1")), v[0], v[1], v[2], v[3], v[4],
				v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19],
				v[20], v[21], v[22], v[23], v[24], v[25], v[26]);
	}

	public static n_pteid_addr getPTEID_AddrObj(Object ligacao) throws n_ccexception {
		String[] v = valores(cartao(ligacao), "addr.", "addrType", "country", "district", "districtDesc",
				"municipality", "municipalityDesc", "freguesia", "freguesiaDesc", "streettypeAbbr", "streettype",
				"postalF", "street", "buildingAbbr", "building", "door", "floor", "side", "place", "locality", "cp4",
				"cp3", "postal", "countryDescF", "addressF", "cityF", "regioF", "localityF");
		return new n_pteid_addr(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
				v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26]);
	}

	public static n_pteid_pic getPTEID_PicObj(Object ligacao) throws n_ccexception {
		Properties p = cartao(ligacao);
		byte[] foto = foto(p);
		return new n_pteid_pic(Short.parseShort(p.getProperty("id.version", "1")), new byte[0], new byte[0],
				new byte[0], new byte[0], foto, foto);
	}

	/** Cada PIN numa linha pin.N=tipo|id|uso|tentativas|flags|etiqueta|uso curto|uso longo. */
	public static n_pteid_pin[] getPTEID_PinsObj(Object ligacao) throws n_ccexception {
		Properties p = cartao(ligacao);
		java.util.List<n_pteid_pin> pins = new java.util.ArrayList<>();
		for (int i = 1; p.getProperty("pin." + i) != null; i++) {
			String[] c = p.getProperty("pin." + i).split("\\|", -1);
			pins.add(new n_pteid_pin(Long.parseLong(c[0]), (byte) Integer.parseInt(c[1]), Long.parseLong(c[2]),
					Long.parseLong(c[3]), Long.parseLong(c[4]), c[5], c[6], c[7]));
		}
		return pins.toArray(new n_pteid_pin[0]);
	}

	private static String[] valores(Properties p, String prefixo, String... chaves) {
		String[] v = new String[chaves.length];
		for (int i = 0; i < chaves.length; i++) {
			v[i] = p.getProperty(prefixo + chaves[i], "");
		}
		return v;
	}

	/** Nome completo do titular, para os certificados do cartão. */
	static String titular() throws n_ccexception {
		Properties p = dados();
		return (p.getProperty("id.firstname", "") + " " + p.getProperty("id.name", "")).trim();
	}

	static String numBI() throws n_ccexception {
		return dados().getProperty("id.numBI", "");
	}
}
