package pt.airc.stubs.cartao;

import fenlevex.n_ccexception;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Substituto do repositório de certificados (os do Cartão de Cidadão e os instalados no
 * computador): três certificados com chaves RSA em software, gerados uma vez por processo, com
 * números de série fixos. Um de assinatura cujo emissor é a entidade de certificação de
 * assinatura do Cartão de Cidadão, um de autenticação do cartão (ambos com o titular do ficheiro de
 * dados do cartão) e um outro, de uma entidade qualquer.
 */
final class Certificados {

	static final String EMISSOR_ASSINATURA_CC = "CN=EC de Assinatura Digital Qualificada do Cartão de Cidadão 0017, OU=subECEstado, O=Cartão de Cidadão, C=PT";
	static final String EMISSOR_AUTENTICACAO_CC = "CN=EC de Autenticação do Cartão de Cidadão 0018, OU=subECEstado, O=Cartão de Cidadão, C=PT";
	static final String EMISSOR_OUTRO = "CN=AC Empresa Exemplo, O=Empresa Exemplo, C=PT";
	static final String TITULAR_OUTRO = "CN=joao.exemplo, E=joao.exemplo@empresa.example, C=PT";

	/** Um certificado com a sua chave privada. */
	static final class Certificado {
		final String emissor;
		final String titular;
		final String serie;
		final X509Certificate certificado;
		final PrivateKey chave;

		Certificado(String emissor, String titular, String serie, X509Certificate certificado, PrivateKey chave) {
			this.emissor = emissor;
			this.titular = titular;
			this.serie = serie;
			this.certificado = certificado;
			this.chave = chave;
		}

		/** Como os chamadores leem cada certificado da lista: emissor|titular|série. */
		String descricao() {
			return emissor + "|" + titular + "|" + serie;
		}

		boolean valido() {
			return new Date().before(certificado.getNotAfter()) && new Date().after(certificado.getNotBefore());
		}

		boolean doCartao() {
			return EMISSOR_ASSINATURA_CC.equals(emissor);
		}
	}

	private static List<Certificado> lista;

	private Certificados() {
	}

	static synchronized List<Certificado> lista() throws Exception {
		if (lista == null) {
			String titularCC = "CN=" + LeitorCartao.titular() + ", SERIALNUMBER=BI" + LeitorCartao.numBI() + ", C=PT";
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			gerador.initialize(2048);
			KeyPair chavesEmissor = gerador.generateKeyPair();
			List<Certificado> l = new ArrayList<>();
			l.add(gera(gerador, chavesEmissor, EMISSOR_ASSINATURA_CC, titularCC, "5C1D0A17E2B4F3090001"));
			l.add(gera(gerador, chavesEmissor, EMISSOR_AUTENTICACAO_CC, titularCC, "5C1D0A18E2B4F3090002"));
			l.add(gera(gerador, chavesEmissor, EMISSOR_OUTRO, TITULAR_OUTRO, "0AE5B7C2D9F1034E0003"));
			lista = Collections.unmodifiableList(l);
		}
		return lista;
	}

	private static Certificado gera(KeyPairGenerator gerador, KeyPair chavesEmissor, String emissor, String titular,
			String serie) throws Exception {
		KeyPair chaves = gerador.generateKeyPair();
		long agora = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name(emissor), new BigInteger(serie, 16), new Date(agora - 86_400_000L),
				new Date(agora + 5 * 365 * 86_400_000L), new X500Name(titular), chaves.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(chavesEmissor.getPrivate())));
		return new Certificado(emissor, titular, serie, cert, chaves.getPrivate());
	}

	static Certificado porSerie(String serie) throws Exception {
		for (Certificado c : lista()) {
			if (c.serie.equalsIgnoreCase(serie)) {
				return c;
			}
		}
		return null;
	}

	/** Por "id": o titular (DN) ou a série do certificado. */
	static Certificado porId(String id) throws Exception {
		for (Certificado c : lista()) {
			if (c.titular.equalsIgnoreCase(id) || c.serie.equalsIgnoreCase(id)) {
				return c;
			}
		}
		return null;
	}

	static Certificado doCartao() throws Exception {
		for (Certificado c : lista()) {
			if (c.doCartao()) {
				return c;
			}
		}
		throw new n_ccexception("Sem certificado de assinatura do Cartão de Cidadão");
	}
}
