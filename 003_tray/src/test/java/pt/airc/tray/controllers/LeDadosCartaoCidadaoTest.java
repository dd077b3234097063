/*
 * Sends LEDADOSCC over the tray's WebSocket through TrayClient and compares the card data in the
 * reply with cartao.properties on the test classpath. The reply's "dadoscc" field is itself a JSON
 * string and is parsed a second time. tipodadoscc true asks for identity data and false for
 * address data, and each reply must lack the other kind's fields. The second test writes a copy
 * with cartao.inserido=false and points the system property cartao.dados at it while the test
 * runs.
 */
package pt.airc.tray.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.airc.tray.TrayClient;

/** LEDADOSCC pelo WebSocket do AIRCtray, com o cartão do substituto (stubs/cartao). */
class LeDadosCartaoCidadaoTest {

	/**
	 * Read through a UTF-8 Reader, because Properties.load on a stream would decode as ISO-8859-1
	 * and corrupt accented values.
	 */
	private static Properties cartao() throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(LeDadosCartaoCidadaoTest.class
				.getResourceAsStream("/pt/airc/stubs/cartao/cartao.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private static JsonObject dadosCC(boolean publicos) throws Exception {
		// Opens a new connection for each call, and closing it aborts the socket. The reply is
		// awaited for up to 30 s.
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request("{\"type\":\"LEDADOSCC\",\"tipodadoscc\":" + publicos + "}", 30);
			return JsonParser.parseString(r.get("dadoscc").getAsString()).getAsJsonObject();
		}
	}

	@Test
	void dadosPublicosEMoradaDoCartao() throws Exception {
		Properties p = cartao();
		JsonObject id = dadosCC(true);
		assertEquals(p.getProperty("id.name"), id.get("name").getAsString());
		assertEquals(p.getProperty("id.firstname"), id.get("firstname").getAsString());
		assertEquals(p.getProperty("id.numNIF"), id.get("numNIF").getAsString());
		assertEquals(p.getProperty("id.validityDate"), id.get("validityDate").getAsString());
		assertNull(id.get("street"));
		assertNull(id.get("erro"));

		JsonObject morada = dadosCC(false);
		assertEquals(p.getProperty("addr.street"), morada.get("street").getAsString());
		assertEquals(p.getProperty("addr.cp4"), morada.get("cp4").getAsString());
		assertEquals(p.getProperty("addr.municipalityDesc"), morada.get("municipalityDesc").getAsString());
		assertNull(morada.get("name"));
		assertNull(morada.get("erro"));
	}

	@Test
	void semCartaoNoLeitorRespondeErro() throws Exception {
		Properties p = cartao();
		p.setProperty("cartao.inserido", "false");
		// createDirectories makes sure java.io.tmpdir exists and returns it, and resolve then
		// names the file inside it.
		Path dados = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"))).resolve("sem-cartao.properties");
		try (var w = Files.newBufferedWriter(dados, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		System.setProperty("cartao.dados", dados.toString());
		try {
			JsonObject id = dadosCC(true);
			assertFalse(id.get("dadoscompin").getAsBoolean());
			// With no card, the identity request reports dadoscompin false and an erro text. The
			// address request still reports dadoscompin true, but has no street.
			assertTrue(id.get("erro").getAsString().startsWith("fenlevex.n_ccexception: Nenhum cartão"));
			JsonObject morada = dadosCC(false);
			assertTrue(morada.get("dadoscompin").getAsBoolean());
			assertNull(morada.get("street"));
		} finally {
			// Cleared in finally, so a failure does not leave later LEDADOSCC requests in this JVM
			// reading the no-card file.
			System.clearProperty("cartao.dados");
		}
	}
}
