/*
 * Checks how the tray's websocket handler answers each kind of message through TrayClient: plain
 * text is echoed back with a prefix, a version request returns the version, and an unknown type
 * returns an exception field instead of closing. The open-files check answers from the static
 * Application.FILE_VECTOR, which the test fills and then empties again.
 */
package pt.airc.tray.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import pt.airc.tray.Application;
import pt.airc.tray.TrayClient;
import pt.airc.tray.models.AIRCFile;

class WebSocketFrameHandlerTest {

	@Test
	void textoTesteEcoado() throws Exception {
		try (TrayClient c = new TrayClient()) {
			// Plain text that is not JSON is still answered, with the fixed prefix followed by the
			// same text.
			c.send("teste 123");
			assertEquals("Eu recebi o texto:teste 123", c.next(10));
		}
	}

	@Test
	void versaoDoAIRCtray() throws Exception {
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request("{\"type\":\"GETAIRCTRAYVERSION\"}", 10);
			assertEquals("25.1.0", r.get("version").getAsString());
		}
	}

	@Test
	void tipoDesconhecidoDaExcecao() throws Exception {
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request("{\"type\":\"XPTO\"}", 10);
			assertEquals("Tipo de mensagem AIRCtray não identificada.", r.get("exception").getAsString());
		}
	}

	@Test
	void ficheirosAbertosSoQuandoAbertoNaLista() throws Exception {
		AIRCFile aberto = new AIRCFile();
		aberto.setSgdid("SGD-ABERTO");
		aberto.setOpen(true);
		AIRCFile fechado = new AIRCFile();
		fechado.setSgdid("SGD-FECHADO");
		// Flagged as closed and checked in, so its sgdid is expected to report documentoEmEdicao
		// false even though it is in the list.
		fechado.setWasClosed(true);
		fechado.setWasCheckedIn(true);
		// FILE_VECTOR is static and shared, so entries added here are removed in finally to keep
		// other tests unaffected.
		Application.FILE_VECTOR.add(aberto);
		Application.FILE_VECTOR.add(fechado);
		try (TrayClient c = new TrayClient()) {
			JsonObject r = c.request("{\"type\":\"CHECKFOROPENFILES\",\"aircFile\":{\"sgdid\":\"SGD-ABERTO\"}}", 10);
			assertTrue(r.get("documentoEmEdicao").getAsBoolean());
			assertTrue(r.get("exception").getAsString().contains("encontra-se em edição"));
			r = c.request("{\"type\":\"CHECKFOROPENFILES\",\"aircFile\":{\"sgdid\":\"SGD-FECHADO\"}}", 10);
			assertFalse(r.get("documentoEmEdicao").getAsBoolean());
			// An sgdid that is absent from the list also gives false, not an error.
			r = c.request("{\"type\":\"CHECKFOROPENFILES\",\"aircFile\":{\"sgdid\":\"SGD-OUTRO\"}}", 10);
			assertFalse(r.get("documentoEmEdicao").getAsBoolean());
		} finally {
			Application.FILE_VECTOR.remove(aberto);
			Application.FILE_VECTOR.remove(fechado);
		}
	}
}
