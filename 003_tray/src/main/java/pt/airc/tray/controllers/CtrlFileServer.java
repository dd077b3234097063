package pt.airc.tray.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.util.internal.StringUtil;

import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.debug.DebugLogger;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;
import pt.airc.tray.dialogs.OperacoesWindow;
import pt.airc.tray.dialogs.ToastConfirm;
import pt.airc.tray.models.AIRCBaseFile;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileGen;
import pt.airc.tray.models.AIRCFileModeloFormOdt;
import pt.airc.tray.models.AIRCMovFile;
import pt.airc.tray.util.Conversor;
import pt.airc.tray.util.UrlUtil;

/**
 * Every public transfer method is static synchronized, so they all share the lock on this class.
 * Only one checkout or checkin of any kind runs at a time, and a stalled server holds up all the
 * others. The retries after session recovery call back into these methods on the same thread.
 */
public class CtrlFileServer {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(CtrlFileServer.class.getCanonicalName());
	
	/** Accoes possiveis para AIRCtray tratar os ficheiros */
	private static final int ACC_CHECKOUT = 1;
	private static final int ACC_CHECKIN = 2;
	/**
	 * The acc values overlap across servlets. 1 and 2 mean checkout and checkin on the file
	 * servers, certificate download and upload on MyDocAircTray, and ODT model download and upload
	 * on AIRCtrayOperation. An acc value only has meaning together with the servlet in the same
	 * URL.
	 */
	private static final int ACC_DOWNLOAD_CERT_MOV = 1;
	private static final int ACC_UPLOAD_CERT_MOV = 2;
	private static final int ACC_DOWNLOAD_FICHEIRO_GEN = 3;
	private static final int ACC_UPLOAD_FICHEIRO_GEN = 4;
	private static final int ACC_DOWNLOAD_MODELO_FORM_ODT = 1;
	private static final int ACC_UPLOAD_MODELO_FORM_ODT = 2;
	
	/** Controlo de sessao */
	private static final int ACC_RENEW_SESSION = 4;
	/**
	 * 4 is also ACC_UPLOAD_FICHEIRO_GEN. These session actions are only sent to MyDocFileServer,
	 * while the file upload goes to MyDocAircTray.
	 */
	private static final int ACC_NEW_SESSION = 5;
	
	/** Limite de erros acumulados antes de marcar o ficheiro em erro permanente */
	public static final int MAX_ERROS_CHECKIN = 300;

	/** Limite de tentativas de checkin com ficheiro temporario em falta antes de retirar do ciclo */
	public static final int MAX_FICHEIRO_AUSENTE = 3;

	/** Limite de erros de gravacao de modelo ODT antes de retirar do ciclo */
	public static final int MAX_ERROS_CHECKIN_MODELO_ODT = 5;

	/** Timeouts para ligacoes HTTP(S) ao servidor */
	static final int CONNECT_TIMEOUT_MS = 10000;
	/**
	 * Both timeouts are set on every connection in this class. The read timeout limits each wait
	 * for data, not the whole transfer, so a large file that keeps arriving is not cut off. A
	 * stall over 60 s raises an exception that is counted as an error.
	 */
	static final int READ_TIMEOUT_MS = 60000;

	/**
	 * Incrementa o contador de erros do ficheiro e, se atingir o limite, marca-o
	 * em erro permanente (inError=true).
	 * @param aircFile ficheiro a incrementar
	 */
	private static void incrementarErro(AIRCBaseFile aircFile) {
		// Every error path except the 401 one uses this form, so those errors can show the
		// attention toast.
		incrementarErro(aircFile, true);
	}

	/**
	 * Incrementa o contador de erros do ficheiro.
	 * @param aircFile ficheiro a incrementar
	 * @param mostrarAtencao se true, mostra o toast "Atenção Necessária" no
	 *        primeiro erro e de 10 em 10 erros
	 */
	private static void incrementarErro(AIRCBaseFile aircFile, boolean mostrarAtencao) {
		aircFile.setErrorCount(aircFile.getErrorCount() + 1);
		int erros = aircFile.getErrorCount();
		// The attention toast shows on the first error and then on every tenth. Counts 1, 10, 20
		// and 30 show it; 2 to 9 and 11 to 19 do not.
		if (mostrarAtencao && (erros == 1 || erros % 10 == 0)) {
			CtrlWindowsInterfaceToast.mostrarAtencaoNecessaria();
		}
		// The counter is not capped, so from 300 on every further increment sets inError again and
		// logs the error again.
		if (aircFile.getErrorCount() >= MAX_ERROS_CHECKIN) {
			aircFile.setInError(true);
			LOGGER.error("[CtrlFileServer] Máximo de erros atingido (" + MAX_ERROS_CHECKIN
				+ "). Ficheiro marcado em erro permanente: " + aircFile);
		}
	}

	/**
	 * Incrementa o contador de erros do ficheiro, mas apenas se não existir
	 * autenticação pendente para o login/host.
	 * @param aircFile ficheiro a incrementar
	 * @param host host do servidor para o qual foi enviado o pedido
	 */
	private static void incrementarErroSeNecessario(AIRCBaseFile aircFile, String host) {
		// With authentication pending, a 401 is not counted at all; otherwise it is counted
		// without the attention toast. Every caller passes the item's own host.
		if (CtrlWindowsInterfaceToast.isPendente(aircFile.getLogin(), host)) return;
		incrementarErro(aircFile, false); // autenticação não pendente: incrementa mas não mostra toast de atenção
	}

	/**
	 * Verifica se existe uma autenticação pendente para o login/host do ficheiro.
	 * Quando pendente, regista uma mensagem de debug e devolve true, indicando
	 * que a operação deve ser ignorada.
	 * @param aircFile ficheiro a verificar
	 * @param contexto identificador da operação para a mensagem de log (ex: "checkin")
	 * @return true se existe autenticação pendente; false se pode avançar
	 */
	private static boolean autenticacaoPendente(AIRCBaseFile aircFile, String contexto) {
		// Every public transfer checks this first. It returns false without building a request or
		// touching the error counters, leaving the item unchanged.
		if (CtrlWindowsInterfaceToast.isPendente(aircFile.getLogin(), aircFile.getHost())) {
			LOGGER.debug("[" + contexto + "] A saltar operação - autenticação pendente para login="
				+ aircFile.getLogin() + " host=" + aircFile.getHost());
			return true;
		}
		return false;
	}

	/**
	 * Le o body da resposta de erro HTTP do servidor.
	 * @param conn ligacao HTTP ja respondida
	 * @return body como string (string vazia em caso de excecao)
	 */
	public static String lerBodyErro(HttpURLConnection conn) {
		try {
			// Any exception while reading becomes an empty string, so callers can always
			// concatenate the result into logs and messages.
			return UrlUtil.contentStreamToString(conn.getErrorStream());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Extrai o campo "error" de uma resposta JSON do servidor.
	 * Retorna string vazia se o campo nao existir ou o JSON for invalido.
	 */
	public static String extrairErrorCode(String bodyJson) {
		try {
			// The plain text test skips parsing bodies that cannot hold the field, such as HTML
			// error pages. A non-JSON body that contains "error" makes Gson throw, which is also
			// turned into an empty string.
			if (bodyJson == null || !bodyJson.contains("\"error\"")) return "";
			JsonObject json = new Gson().fromJson(bodyJson, JsonObject.class);
			if (json == null || !json.has("error")) return "";
			// If "error" is not a primitive, as in {"error":{"code":1}}, getAsString throws and
			// the result is an empty string. Callers then treat the 401 as a non-session error.
			return json.get("error").getAsString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Extrai uma mensagem curta e legivel de um corpo de resposta HTML de erro.
	 * Remove tags HTML, normaliza espacos e limita o tamanho da mensagem.
	 * @param html corpo HTML do erro (pode ser null ou vazio)
	 * @return texto limpo curto para mostrar na excecao/log (string vazia se ilegivel)
	 */
	public static String extrairMensagemErroHtml(String html) {
		// Tags are replaced by a space rather than removed, so "<p>Erro</p><p>500</p>" becomes
		// "Erro 500" once the spaces are collapsed. Entities such as &amp; are kept as written.
		if (html == null || html.trim().isEmpty()) return "";
		// Remove tags HTML
		String texto = html.replaceAll("<[^>]*>", " ");
		// Normaliza espacos
		texto = texto.replaceAll("\\s+", " ").trim();
		// Limita o tamanho apos a remocao de HTML para preservar a mensagem util.
		final int MAX_LENGTH = 250;
		// A 300-character text becomes its first 250 characters plus "...", 253 in all. Texts of
		// 250 characters or fewer are returned unchanged.
		if (texto.length() > MAX_LENGTH) texto = texto.substring(0, MAX_LENGTH) + "...";
		return texto;
	}

	/**
	 * Renova a sessao do utilizador no servidor.
	 * @param host host do servidor
	 * @param contextPath contexto da aplicacao
	 * @param login login do utilizador
	 * @param ecmsi ecmsi atual (pode ser null)
	 * @return novo ecmsi, ou null se nao foi possivel renovar
	 */
	public static String renovarSessao(String host, String contextPath, String login, String ecmsi) {
		try {
			if (login == null || login.trim().length() == 0) {
				LOGGER.error("[renovarSessao] login não disponível - impossível renovar sessão.");
				return null;
			}
			// A null ecmsi is sent as an empty ecmsi= parameter rather than as the text null. The
			// URL holds the session id, so it is only logged through mascaraUrlSensivel.
			String urlRenew = host + "/" + contextPath + "/MyDocFileServer?acc=" + ACC_RENEW_SESSION
					+ "&airctray_login=" + login + "&ecmsi=" + (ecmsi != null ? ecmsi : "");
			LOGGER.info("[renovarSessao] A chamar RENEW_SESSION: " + Conversor.mascaraUrlSensivel(urlRenew));

			boolean isSSL = host.toLowerCase().startsWith("https");
			HttpURLConnection conn = isSSL
					? (HttpsURLConnection) new URL(urlRenew).openConnection()
					: (HttpURLConnection) new URL(urlRenew).openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.connect();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String body = UrlUtil.contentStreamToString(conn.getInputStream());
				JsonObject json = new Gson().fromJson(body, JsonObject.class);
				// A renewed session needs both HTTP 200 and an ecmsi field. A 200 without the
				// field falls through to the failure log as "HTTP 200". A 200 body that is not
				// JSON makes Gson throw and ends in the catch block.
				if (json != null && json.has("ecmsi")) {
					String novoEcmsi = json.get("ecmsi").getAsString();
					LOGGER.info("[renovarSessao] Sessão renovada com sucesso para login: " + login);
					DebugLogger.logSessaoRenovar(login, true, "");
					return novoEcmsi;
				}
			}
			LOGGER.error("[renovarSessao] Falha ao renovar sessão. HTTP " + code + " para login: " + login);
			DebugLogger.logSessaoRenovar(login, false, "HTTP " + code);
		} catch (Exception e) {
			LOGGER.error("[renovarSessao] Excepção ao renovar sessão: " + e.getLocalizedMessage());
			DebugLogger.logSessaoRenovar(login, false, e.getLocalizedMessage());
		}
		// null is the only failure signal, whether the login is missing, the server refused or an
		// exception occurred.
		return null;
	}

	/**
	 * Cria uma nova sessao do utilizador no servidor.
	 * @param host host do servidor
	 * @param contextPath contexto da aplicacao
	 * @param login login do utilizador
	 * @param origem origem do pedido
	 * @return novo ecmsi, ou null se nao foi possivel criar a sessao
	 */
	public static String criarSessao(String host, String contextPath, String login, int origem) {
		try {
			if (login == null || login.trim().length() == 0) {
				LOGGER.error("[criarSessao] login não disponível - impossível criar sessão.");
				return null;
			}
			// Same request shape as renovarSessao, but no ecmsi is sent, and the origem number is
			// passed as given.
			String urlNewSession = host + "/" + contextPath + "/MyDocFileServer?acc=" + ACC_NEW_SESSION
					+ "&airctray_login=" + login + "&airctray_origem=" + origem;
			LOGGER.info("[criarSessao] A chamar NEW_SESSION: " + Conversor.mascaraUrlSensivel(urlNewSession));

			boolean isSSL = host.toLowerCase().startsWith("https");
			HttpURLConnection conn = isSSL
					? (HttpsURLConnection) new URL(urlNewSession).openConnection()
					: (HttpURLConnection) new URL(urlNewSession).openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.connect();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String body = UrlUtil.contentStreamToString(conn.getInputStream());
				JsonObject json = new Gson().fromJson(body, JsonObject.class);
				// As in renovarSessao, success needs both a 200 and an ecmsi field.
				if (json != null && json.has("ecmsi")) {
					String novoEcmsi = json.get("ecmsi").getAsString();
					LOGGER.info("[criarSessao] Nova sessão criada com sucesso para login: " + login);
					DebugLogger.logSessaoCriar(login, true, "");
					return novoEcmsi;
				}
			}
			LOGGER.error("[criarSessao] Falha ao criar sessão. HTTP " + code + " para login: " + login);
			DebugLogger.logSessaoCriar(login, false, "HTTP " + code);
		} catch (Exception e) {
			LOGGER.error("[criarSessao] Excepção ao criar sessão: " + e.getLocalizedMessage());
			DebugLogger.logSessaoCriar(login, false, e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Recupera uma sessao depois da resposta 401 SESSION_EXPIRED.
	 * Delega a logica de coordenacao para {@link CtrlSessao}.
	 * Sincroniza os campos de controlo do ficheiro com o resultado da tentativa.
	 * @param aircFile ficheiro a atualizar (renewSessionAttempted, newSessionAttempted, ecmsi)
	 * @param host host do servidor
	 * @param contextPath contexto da aplicacao
	 * @param ecmsi ecmsi atual (pode estar expirado)
	 * @param contexto identificador para logs
	 * @return novo ecmsi valido, ou null se nao foi possivel recuperar
	 */
	private static String tentarRecuperarSessao(AIRCBaseFile aircFile, String host, String contextPath, String ecmsi, String contexto) {
		// Abre o browser de autenticacao apenas se ainda nao foi aberto para este ficheiro.
		boolean abrirBrowser = !aircFile.isBrowserAutenticacaoAberto();
		// Mostra o aviso apenas enquanto nao tiver sido suprimido.
		boolean mostrarToast = !aircFile.isAvisoAutenticacaoSuprimido();
		// Delega ao mecanismo central de recuperacao de sessao
		CtrlSessao.Resultado res = CtrlSessao.tentarRecuperarSessao(
			host, contextPath, aircFile.getLogin(), ecmsi, aircFile.getOrigem(), contexto,
			aircFile.isRenewSessionAttempted(), aircFile.isNewSessionAttempted(),
			aircFile.getUrlAuthCallback(), abrirBrowser, aircFile.getNomeParaExibicao(), mostrarToast,
			() -> aircFile.setAvisoAutenticacaoSuprimido(true) // suprimir notificacao repetida
		);
		// Atualiza os campos de controlo do ficheiro com o resultado (true = ja tentou)
		aircFile.setRenewSessionAttempted(res.isRenewTentado());
		// Both flags are copied back, so the next recovery for this item passes them to CtrlSessao
		// again.
		aircFile.setNewSessionAttempted(res.isNewSessionTentado());
		if (res.getEcmsi() != null) {
			// Recuperacao bem-sucedida: reseta o contador de erros e fecha o aviso aberto.
			aircFile.setErrorCount(0);
			// Clearing this allows the authentication browser to open again the next time the
			// session expires.
			aircFile.setBrowserAutenticacaoAberto(false);
			CtrlWindowsInterfaceToast.fecharSeAberto(aircFile.getLogin(), host);
		} else {
			// Recuperacao falhou: limpa a sessao expirada e sinaliza que o browser foi aberto
			// (evita abrir um novo separador nas proximas iteracoes com o mesmo ficheiro)
			aircFile.setEcmsi(null);
			// The flag is set only when this call was the one allowed to open the browser. The
			// browser therefore opens at most once per item until a recovery succeeds.
			if (abrirBrowser) aircFile.setBrowserAutenticacaoAberto(true);
		}
		return res.getEcmsi();
	}

	/**
	 * Checks out one document into the temporary directory. Returns false without a request while
	 * authentication is pending. A NullPointerException escapes only when aircFile itself is null;
	 * everything after the pending check is inside the try block, where any exception is caught
	 * and counted.
	 */
	public static synchronized boolean checkout(AIRCFile aircFile) throws NullPointerException{				
		LOGGER.info("checkout: " + (new Gson().toJson(aircFile)));

		if (autenticacaoPendente(aircFile, "checkout")) return false;

		boolean success = false;
		try {			

			// TODO: 0. Deve ser um parametro configuravel passado à aplicação				
			String servletName = "";						
			// The source app is compared case-insensitively, so "mnt" and "MNT" both pick
			// MyNetFileServer. A null source app throws inside the try and is counted as an error.
			if(aircFile.getSouceApp().equalsIgnoreCase("MNT")) 
				servletName = "MyNetFileServer";
			else if(aircFile.getSouceApp().equalsIgnoreCase("SOL"))
				servletName = "MyNetFileServer.asp";
			else 
				servletName = "MyDocFileServer"; // default
			
			String param_ch_sgdid_at = "";
			// The parameter is left out entirely when the value is null or empty, rather than sent
			// empty.
			if(!StringUtil.isNullOrEmpty(aircFile.getChSgdidAt()))
			  param_ch_sgdid_at = "&ch_sgdid_at=" + aircFile.getChSgdidAt();

			String urlCheckout = aircFile.getHost() + "/" + aircFile.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_CHECKOUT + param_ch_sgdid_at + "&anxid=" + aircFile.getAnxid() + "&isToSign=" 
					+ aircFile.getIsToSign() + "&formtoken=" + aircFile.getFormtoken()
					+ "&ecmsi=" + aircFile.getEcmsi();													
			LOGGER.info("A efetuar checkout no url: " + Conversor.mascaraUrlSensivel(urlCheckout) 
						+ "\nSourceApp:" + aircFile.getSouceApp()); //remove parametros sensiveis para log;
			
			boolean isServerSSL = aircFile.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;
			
			if(isServerSSL) {					
				conn = (HttpsURLConnection) new URL(urlCheckout).openConnection();						
			} else {
				conn = (HttpURLConnection) new URL(urlCheckout).openConnection();
			}

			// Pedido HTTP(S) ao servidor
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.connect();

			// Validar resposta
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				// getResponseCode reads the status once and returns the stored code on later
				// calls, so the repeated calls here do not send the request again.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkout] HTTP 401 errorCode=" + errorCode);
					// Only SESSION_EXPIRED triggers recovery. Any other 401 code, or an empty one,
					// goes straight to the error count.
					if ("SESSION_EXPIRED".equals(errorCode)) {
						String novoEcmsi = tentarRecuperarSessao(aircFile, aircFile.getHost(), aircFile.getContextPath(), aircFile.getEcmsi(), "checkout");
						if (novoEcmsi != null) {
							aircFile.setEcmsi(novoEcmsi);
							// When recovery yields a session, the retry's result is returned and
							// none of the 401 handling below runs for this attempt.
							return checkout(aircFile); // retry com nova sessao
						}
					}
					// So conta o erro se nao houver autenticacao pendente
					incrementarErroSeNecessario(aircFile, aircFile.getHost());
					// The message is set even when authentication is pending and the error was not
					// counted.
					aircFile.setException("Sessão expirada. Não foi possível efetuar o checkout.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao expirada
					DebugLogger.logCheckout("sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, null, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkout] HTTP 403 Forbidden");
					incrementarErro(aircFile);
					aircFile.setException("Sem permissão para efetuar o checkout.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckout("sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_GONE) {
					// Documento ja nao esta na posse do utilizador.
					// Regista o documento como fora de posse e seleciona-o na janela de operacoes.
					LOGGER.error("[checkout] HTTP 410 - Documento já não está na posse do utilizador.");
					aircFile.setDocumentoForaDePosse(true);
					aircFile.setException("Este documento já não está na sua posse. Não é possível abri-lo." + "<br/>Código:" + HttpURLConnection.HTTP_GONE);
					DebugLogger.logCheckout("sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_GONE, false);
					// A 410 is counted like any other error, with the toast, in addition to
					// marking the document and selecting it.
					incrementarErro(aircFile);
					OperacoesWindow.getInstance().selecionarFicheiro(aircFile);
				} else {
					String erroDescricao = "Não foi possível efetuar o checkout.";
					// Captura o body do erro HTML do servidor para evitar reportes apenas genericos
					String bodyErro = lerBodyErro(conn);
					String mensagemServidor = extrairMensagemErroHtml(bodyErro); // extrai apenas a mensagem relevante do HTML de erro
					incrementarErro(aircFile);
					// For a 500 with an HTML page this reads
					// "...<br/>Código:500<br/>Detalhe:Internal Server Error<br/>Conteúdo página:"
					// followed by the page text trimmed to 250 characters. The log line below
					// keeps the untrimmed body.
					String msgExcecao = erroDescricao + "<br/>Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage();
					if (!mensagemServidor.isEmpty()) msgExcecao += "<br/>Conteúdo página:" + mensagemServidor;
					aircFile.setException(msgExcecao);
					LOGGER.error(erroDescricao + " Código " + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + bodyErro);
					// Debug: outro erro HTTP
					DebugLogger.logCheckout("sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), conn.getResponseCode(), false, mensagemServidor);
				}	
			}else {
				// Processar resposta
				success = true;

				// Diretoria temporária
				String tempDirectory = System.getProperty("java.io.tmpdir") + aircFile.getTempDirectory();
				LOGGER.debug("DIRETORIA TEMPORARIA:" + tempDirectory);
				// Certifique-se de que o diretório temporário existe
				File directory = new File(tempDirectory);
				directory.mkdirs();

				// Nome do ficheiro checked out
				directory.mkdirs();
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				// The header must be present and contain '='; otherwise the checkout fails and is
				// counted as an error.
				if (contentDisposition == null || !contentDisposition.contains("=")) {
					throw new Exception("Header Content-Disposition ausente ou inválido no checkout.");
				}
				// Takes the text after the first '=' and up to the next '=', if any, and a quoted
				// value up to its closing quote. With the header
				// attachment; filename="Ata.final.docx"; size=10 this gives "Ata.final.docx" with
				// its quotes. The next line strips one character from each end, giving
				// Ata.final.docx, so the value is taken to be wrapped in one character on each
				// side.
				String fileNameWithQuotes = contentDisposition.split("=")[1].replaceFirst("^(\"[^\"]*\").*", "$1");
				String fileName = fileNameWithQuotes.substring(1, fileNameWithQuotes.length() - 1);
				// Splits at the last dot: Ata.final.docx gives name "Ata.final" and extension
				// "docx".
				String[] fileNameParts = fileName.split("\\.");
				// A name with no dot gives one part, and the checkout fails.
				if (fileNameParts.length < 2) {
					throw new Exception("Nome de ficheiro sem extensão no checkout: " + fileName);
				}

				aircFile.setFilenameCheckout(fileName.substring(0, fileName.lastIndexOf('.')));
				aircFile.setFilenameCheckoutExtension(fileName.substring(fileName.lastIndexOf('.') + 1));									
				LOGGER.debug("FILENAME CHECKED OUT:" + fileName);

				// Diretório original a que pertence o documento
				String originalFilePath = conn.getHeaderField("x-airc-filepath");
				LOGGER.debug("ORIGINAL FILE PATH:" + originalFilePath);
				// Without the header, the previous originalFile is left as it was.
				if (originalFilePath != null && !originalFilePath.isEmpty()) {					
					aircFile.setOriginalFile(new File(originalFilePath));
				}

				// Tipo de acesso (leitura / escrita)
				String accessType = conn.getHeaderField("X-AIRC-ACCESSTYPE");

				// Output da leitura
				String username = conn.getHeaderField("X-AIRC-USERNAME");
				LOGGER.debug("conn.getHeaderField(X-AIRC-USERNAME):" + conn.getHeaderField("X-AIRC-USERNAME"));
				LOGGER.debug("conn.getHeaderField(X-AIRC-ACCESSTYPE):" + conn.getHeaderField("X-AIRC-ACCESSTYPE"));
				// The login is replaced by the server's value; if the header is absent it becomes
				// null.
				aircFile.setLogin(username);
				LOGGER.debug("FileName to checkout:" + fileName);
				LOGGER.debug("Diretoria de checkout:" + directory);

				// The name comes from a response header, so it is resolved inside the directory. A
				// name that points outside it throws IOException.
				File tempFile = ficheiroNaDiretoria(directory, fileName);
				// Renaming a file onto itself changes nothing on disk; the result is used only as
				// a test. When it succeeds, the existing copy is replaced or kept after asking the
				// user. When it fails, the else-if below keeps the existing copy and returns true
				// without downloading.
				if(tempFile.exists() && tempFile.renameTo(tempFile)) {
					//apaga o ficheiro checked out para ser substituido
					LOGGER.debug("Ficheiro checkout existe e pode ser renomeado");					
					// Only a writable checkout ("W", any case) of a file not yet checked in asks
					// the user. A read-only one, or one already checked in, is deleted and
					// downloaded again.
					if(accessType.equalsIgnoreCase("W") && !aircFile.wasCheckedIn()) {
						//Access Type W e nao esta apto para checkin
						//Mostrar uma mensagem na UI ao User a perguntar se deseja copiar o ficheiro do servidor 
						//ou usar o ficheiro ja existente na pasta temporaria
						
						boolean substituir = false; // por omissao mantem o ficheiro local
						// substituir stays false when the wait is interrupted, so the local copy
						// is kept.
						try {
							substituir = ToastConfirm.mostrar(
									"ALERTA",
									String.format("Documento <b>%s</b> já foi aberto no seu computador e podem existir <b>alterações por guardar</b>.<br/><br/>"
											+ "Escolha uma das seguintes opções:", fileName),
									"Abrir o ficheiro original do servidor",  // true
									"Abrir o ficheiro local existente"        // false (conservador - default)
									);
						} catch(InterruptedException ie) {
							Thread.currentThread().interrupt(); // preserva o estado de interrupção
							LOGGER.warn("[checkout] Toast interrompido - a manter ficheiro existente.");
						}
						
						// Keeping the local copy returns true before anything is downloaded. The
						// response body is left unread and the file unchanged.
						if(!substituir) {
							aircFile.setTempFile(tempFile);
							aircFile.setAccessType(accessType);
							return true;
						}
						tempFile.delete();
					} else {
						tempFile.delete();
					}
				} else if(tempFile.exists() && !tempFile.renameTo(tempFile)) {
					// A copy that cannot be renamed is kept as it is and returned as the checkout
					// result, whatever the access type.
					aircFile.setTempFile(tempFile);
					aircFile.setAccessType(accessType);
					return true;
				}				

				// The response body overwrites tempFile; the checks above decide whether this
				// point is reached.
				FileUtils.copyInputStreamToFile(conn.getInputStream(), tempFile);

				LOGGER.debug(" FICHEIRO TEMPORÁRIO: " + tempFile);
				// Marcar o ficheiro temporário para a UI
				aircFile.setTempFile(tempFile);
				aircFile.setAccessType(accessType);
				// Any access type other than "W", including null, makes the file read-only.
				if(!"W".equalsIgnoreCase(aircFile.getAccessType())){
					aircFile.getTempFile().setReadOnly();
				}

				// Validar se foi copiado
				if(!tempFile.exists()){
					String erroDescricao = "Ficheiro não foi copiado para a diretoria temporária.";
					aircFile.setException(erroDescricao);
					LOGGER.error(erroDescricao);
					success = false;
					DebugLogger.logCheckout(tempFile.getName(), aircFile.getLogin(), HttpURLConnection.HTTP_OK, false);
				}else {
					success = true;
					// Debug: fluxo completo de checkout bem-sucedido
					DebugLogger.logCheckout(tempFile.getName(), aircFile.getLogin(), HttpURLConnection.HTTP_OK, true);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			success = false;
			String erroDescricao = "Não foi possível efetuar o checkout.";
			incrementarErro(aircFile);
			aircFile.setException(erroDescricao + "<br/>Detalhe:" + e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkout
			DebugLogger.logExcecao("CHECKOUT", e.getLocalizedMessage());
		}
		LOGGER.debug("Finalizado checkout com resultado:" + success);
		return success;
	}

	/**
	 * Downloads a movement certificate by POST. It stores both the local file and the server path
	 * that checkinMov uses later. Pending authentication returns false without a request.
	 */
	public static synchronized boolean checkoutMov(AIRCMovFile aircMovFile){
		LOGGER.info("A efetuar o download do certificado para o movimento: " + (new Gson().toJson(aircMovFile)));

		if (autenticacaoPendente(aircMovFile, "checkoutMov")) return false;

		boolean success = false;
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {						
			String servletName = "MyDocAircTray";
			String urlCheckout = aircMovFile.getHost() + "/" + aircMovFile.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_DOWNLOAD_CERT_MOV + "&movid=" + aircMovFile.getMovId() 
					+ "&formtoken=" + aircMovFile.getFormtoken() + "&ecmsi=" + aircMovFile.getEcmsi();													
			LOGGER.info("A invocar URL para download do certificado:" + Conversor.mascaraUrlSensivel(urlCheckout));
			LOGGER.info("Parametros POST:ch_sgdid=" + aircMovFile.getChSgdid() + "&ch_movid=" + aircMovFile.getChMovid());
			LOGGER.info("Aplicação de origem:" + aircMovFile.getSouceApp()); 			

			boolean isServerSSL = aircMovFile.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;

			if(isServerSSL) {
				conn = (HttpsURLConnection) new URL(urlCheckout).openConnection();
			} else {
				conn = (HttpURLConnection) new URL(urlCheckout).openConnection();
			}			

			// Pedido HTTP(S) ao servidor
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// getOutputStream connects implicitly, so no connect() call is needed before writing.
			// The movement id goes in the query, while ch_sgdid and ch_movid go in the form body.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write("ch_sgdid=" + aircMovFile.getChSgdid() + "&ch_movid=" + aircMovFile.getChMovid());
			wr.flush();

			// Validar resposta
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				// The first getResponseCode call completes the POST and reads the status.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkoutMov] HTTP 401 errorCode=" + errorCode);
					if ("SESSION_EXPIRED".equals(errorCode)) {
						String novoEcmsi = tentarRecuperarSessao(aircMovFile, aircMovFile.getHost(), aircMovFile.getContextPath(), aircMovFile.getEcmsi(), "checkoutMov");
						if (novoEcmsi != null) {
							aircMovFile.setEcmsi(novoEcmsi);
							return checkoutMov(aircMovFile); // retry com nova sessao
						}
					}
					// So conta o erro se nao houver autenticacao pendente
					incrementarErroSeNecessario(aircMovFile, aircMovFile.getHost());
					aircMovFile.setException("Sessão expirada. Não foi possível efetuar o download do certificado.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao expirada
					DebugLogger.logCheckoutMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, null, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkoutMov] HTTP 403 Forbidden");
					incrementarErro(aircMovFile);
					aircMovFile.setException("Sem permissão para efetuar o download do certificado.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckoutMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false);
				} else {
					String erroDescricao = "Não foi possível efetuar o download do certificado do movimento.";
					// Captura o body do erro HTML do servidor para evitar reportes apenas genericos
					String bodyErro = lerBodyErro(conn);
					String mensagemServidor = extrairMensagemErroHtml(bodyErro); // extrai apenas a mensagem relevante do HTML de erro
					incrementarErro(aircMovFile);
					String msgExcecao = erroDescricao + "<br/>Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage();
					if (!mensagemServidor.isEmpty()) msgExcecao += "<br/>Conteúdo página:" + mensagemServidor;
					aircMovFile.setException(msgExcecao);
					LOGGER.error(erroDescricao + " Código " + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + bodyErro);
					// Debug: outro erro HTTP
					DebugLogger.logCheckoutMov(aircMovFile.getMovId(), aircMovFile.getLogin(), conn.getResponseCode(), false, mensagemServidor);
				}	
			}else {
				// Diretoria temporária
				String tempDirectory = System.getProperty("java.io.tmpdir") + aircMovFile.getTempDirectory();
				File tmpUserdirectory = new File(tempDirectory);
				tmpUserdirectory.mkdirs();

				// Nome do ficheiro checked out
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				if (contentDisposition == null || !contentDisposition.contains("=")) {
					throw new Exception("Header Content-Disposition ausente ou inválido no checkoutMov.");
				}
				String fileNameWithQuotes = contentDisposition.split("=")[1].replaceFirst("^(\"[^\"]*\").*", "$1");				
				String fileName = fileNameWithQuotes.substring(1, fileNameWithQuotes.length() - 1);

				// Diretório original a que pertence o documento
				String chXAircFilepath = conn.getHeaderField("ch-x-airc-filepath");
				LOGGER.debug("HEADER ch-x-airc-filepath:" + chXAircFilepath);

				// Output da leitura
				String username = conn.getHeaderField("X-AIRC-USERNAME");
				LOGGER.debug("conn.getHeaderField(X-AIRC-USERNAME):" + conn.getHeaderField("X-AIRC-USERNAME"));
				LOGGER.debug("conn.getHeaderField(X-AIRC-ORIGEM):" + conn.getHeaderField("X-AIRC-ORIGEM"));
				aircMovFile.setLogin(username);
				LOGGER.debug("Nome certificado:" + fileName);
				LOGGER.debug("Diretoria certificado:" + tmpUserdirectory);

				File tempUserFile = ficheiroNaDiretoria(tmpUserdirectory, fileName);
				// The older copy is deleted only when the rename test passes; otherwise
				// FileOutputStream below opens the same path for overwrite directly.
				if(tempUserFile.exists() && tempUserFile.renameTo(tempUserFile)) {
					//apaga o ficheiro checked out para ser substituido
					tempUserFile.delete();
				}              
				is = new BufferedInputStream(conn.getInputStream());
				os = new BufferedOutputStream(new FileOutputStream(tempUserFile));				
				// Copies in 4096-byte chunks and writes only the n bytes read, so a 10,000-byte
				// body is written as 4096, 4096 and 1808.
				byte[] byteBuffer = new byte[4096];
				int n = -1;
				while((n = is.read(byteBuffer)) != -1){
					os.write(byteBuffer, 0, n);
				}
				// Flushes the buffer before the file is registered below; both streams are closed
				// in finally.
				os.flush();                                        

				aircMovFile.setChFullPathCertificadoGd(chXAircFilepath);
				aircMovFile.setCertificadoFile(tempUserFile);

				success = true;
				// Debug: fluxo completo de checkout de movimento bem-sucedido
				DebugLogger.logCheckoutMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_OK, true);
			}
		} catch(Exception e){				
			String erroDescricao = "Não foi possível efetuar o download do ficheiro do movimento.";
			incrementarErro(aircMovFile);
			aircMovFile.setException(erroDescricao+"<br/>Detalhe:"+e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkout de movimento
			DebugLogger.logExcecao("CHECKOUT-MOV", e.getLocalizedMessage());
		} finally{
			try{
				if(is != null){ is.close(); }
				if(os != null){ os.close(); }
			} catch(Exception e){
				LOGGER.error("", e);
			}
		}
		LOGGER.debug("Finalizado download do ficheiro com resultado:" + success);
		return success;
	}

	/**
	 * Downloads a generated file described by dadosjson, which is sent in both the query string
	 * and the POST body.
	 */
	public static synchronized boolean checkoutFileGen(AIRCFileGen aircFileGen){		
		LOGGER.info("A efetuar o download do ficheiro: " + (new Gson().toJson(aircFileGen)));

		if (autenticacaoPendente(aircFileGen, "checkoutFileGen")) return false;

		boolean success = false;
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {						
			String servletName = "MyDocAircTray";

			String urlCheckout = aircFileGen.getHost() + "/" + aircFileGen.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_DOWNLOAD_FICHEIRO_GEN					
					+ "&dadosjson=" + aircFileGen.getDadosjson()+ "&formtoken=" + aircFileGen.getFormtoken() 
					+ "&ecmsi=" + aircFileGen.getEcmsi();

			LOGGER.info("A invocar URL para download do ficheiro:" + Conversor.mascaraUrlSensivel(urlCheckout));
			LOGGER.info("Dados JSON:" + aircFileGen.getDadosjson());
			LOGGER.info("Parametros POST:ch_sgdid=" + aircFileGen.getChSgdid() + "&ch_movid=" + aircFileGen.getChMovid());
			LOGGER.info("Aplicação de origem:" + aircFileGen.getSouceApp()); 			

			boolean isServerSSL = aircFileGen.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;

			if(isServerSSL) {
				conn = (HttpsURLConnection) new URL(urlCheckout).openConnection();
			} else {
				conn = (HttpURLConnection) new URL(urlCheckout).openConnection();
			}			

			// Pedido HTTP(S) ao servidor
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write("ch_sgdid=" + aircFileGen.getChSgdid() + "&ch_movid=" + aircFileGen.getChMovid() + "&dadosjson=" + aircFileGen.getDadosjson());
			wr.flush();

			// Validar resposta
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkoutFileGen] HTTP 401 errorCode=" + errorCode);
					if ("SESSION_EXPIRED".equals(errorCode)) {
						String novoEcmsi = tentarRecuperarSessao(aircFileGen, aircFileGen.getHost(), aircFileGen.getContextPath(), aircFileGen.getEcmsi(), "checkoutFileGen");
						if (novoEcmsi != null) {
							aircFileGen.setEcmsi(novoEcmsi);
							return checkoutFileGen(aircFileGen); // retry com nova sessao
						}
					}
					// So conta o erro se nao houver autenticacao pendente
					incrementarErroSeNecessario(aircFileGen, aircFileGen.getHost());
					aircFileGen.setException("Sessão expirada. Não foi possível efetuar o download do ficheiro.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao expirada
					DebugLogger.logCheckoutFileGen(aircFileGen.getChSgdid(), aircFileGen.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, null, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkoutFileGen] HTTP 403 Forbidden");
					incrementarErro(aircFileGen);
					aircFileGen.setException("Sem permissão para efetuar o download do ficheiro.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckoutFileGen(aircFileGen.getChSgdid(), aircFileGen.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false);
				} else {
					String erroDescricao = "Não foi possível efetuar o download do ficheiro.";
					// Captura o body do erro HTML do servidor para evitar reportes apenas genericos
					String bodyErro = lerBodyErro(conn);
					String mensagemServidor = extrairMensagemErroHtml(bodyErro); // extrai apenas a mensagem relevante do HTML de erro
					incrementarErro(aircFileGen);
					String msgExcecao = erroDescricao + "<br/>Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage();
					if (!mensagemServidor.isEmpty()) msgExcecao += "<br/>Conteúdo página:" + mensagemServidor;
					aircFileGen.setException(msgExcecao);
					LOGGER.error(erroDescricao + " Código " + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + bodyErro);
					// Debug: outro erro HTTP
					DebugLogger.logCheckoutFileGen(aircFileGen.getChSgdid(), aircFileGen.getLogin(), conn.getResponseCode(), false, mensagemServidor);
				}	
			}else {
				// Nome ficheiro da saida do relatorio
				JsonObject dadosjson = aircFileGen.getDadosjsonAsObject();
				// dadosjson must hold nomeficheiro and pathrelatorio. A missing field makes get
				// return null and getAsString throw, which is counted as an error.
				String nomeficheiro = dadosjson.get("nomeficheiro").getAsString(); // nome do ficheiro da saida
				String serverPath = dadosjson.get("pathrelatorio").getAsString(); // path do relatorio no servidor

				// remove a extensao
				int pos = nomeficheiro.lastIndexOf('.');
				String nameWithoutExtension = nomeficheiro.substring(0, pos);
				LOGGER.debug("nomeficheiro:" + nameWithoutExtension);

				// Diretoria temporária
				String tempDirectory = System.getProperty("java.io.tmpdir") + aircFileGen.getTempDirectory();
				LOGGER.debug("tempDirectory:" + tempDirectory);
				File tmpUserdirectory = new File(tempDirectory);
				tmpUserdirectory.mkdirs();

				// Nome do ficheiro checked out
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				LOGGER.debug("contentDisposition:" + contentDisposition);
				// The local name comes from the request data in dadosjson, not from
				// Content-Disposition, which is only logged. ficheiroNaDiretoria still applies to
				// it.
				String fileName =  nomeficheiro;
				LOGGER.debug("fileName:" + fileName);

				// Diretório original a que pertence o documento
				String chXAircFilepath = serverPath; 
				LOGGER.debug("HEADER ch-x-airc-filepath:" + chXAircFilepath);

				// Output da leitura
				String username = conn.getHeaderField("X-AIRC-USERNAME");
				LOGGER.debug("conn.getHeaderField(X-AIRC-USERNAME):" + conn.getHeaderField("X-AIRC-USERNAME"));
				LOGGER.debug("conn.getHeaderField(X-AIRC-ORIGEM):" + conn.getHeaderField("X-AIRC-ORIGEM"));
				aircFileGen.setLogin(username);
				LOGGER.debug("Nome ficheiro:" + fileName);
				LOGGER.debug("Diretoria certificado:" + tmpUserdirectory);

				File tempUserFile = ficheiroNaDiretoria(tmpUserdirectory, fileName);
				if(tempUserFile.exists() && tempUserFile.renameTo(tempUserFile)) {
					//apaga o ficheiro checked out para ser substituido
					tempUserFile.delete();
				}              
				is = new BufferedInputStream(conn.getInputStream());
				os = new BufferedOutputStream(new FileOutputStream(tempUserFile));				
				byte[] byteBuffer = new byte[4096];
				int n = -1;
				while((n = is.read(byteBuffer)) != -1){
					os.write(byteBuffer, 0, n);
				}
				os.flush();                                        

				aircFileGen.setChFullPathCertificadoGd(chXAircFilepath);
				aircFileGen.setCertificadoFile(tempUserFile);

				success = true;
				// Debug: download concluido com sucesso
				DebugLogger.logCheckoutFileGen(fileName, aircFileGen.getLogin(), HttpURLConnection.HTTP_OK, true);
			}
		} catch(Exception e){				
			String erroDescricao = "Não foi possível efetuar o download do certificado do ficheiro.";
			incrementarErro(aircFileGen);
			aircFileGen.setException(erroDescricao+"<br/>Detalhe:"+e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkout de ficheiro
			DebugLogger.logExcecao("CHECKOUT-GEN", e.getLocalizedMessage());
		} finally{
			try{
				if(is != null){ is.close(); }
				if(os != null){ os.close(); }
			} catch(Exception e){
				LOGGER.error("", e);
			}
		}
		LOGGER.debug("Finalizado download do certificado com resultado:" + success);
		return success;
	}

	public static synchronized boolean checkin(AIRCFile aircFile, boolean upload, boolean documentoAssinado){
		LOGGER.info("Checking in: " + (new Gson().toJson(aircFile)));

		if (autenticacaoPendente(aircFile, "checkin")) return false;

		boolean success = false;

		// The boundary is the current time in lowercase hex; for example, 1000000 ms gives
		// "f4240". Multipart needs it not to appear inside the file bytes. Its only variation is
		// the clock, and each request carries its own.
		String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.
		// May be null. It is read only when upload is true, and a null file then throws at
		// FileInputStream and is counted as an error.
		File file = aircFile.getTempFile();
		BufferedInputStream is = null;
		DataOutputStream os = null;
		try{
			// Preparar recurso e conexão
			// TODO: 0. Deve ser um parametro configuravel passado à aplicação				
			String servletName = "";						
			if(aircFile.getSouceApp().equalsIgnoreCase("MNT")) 
				servletName = "MyNetFileServer";
			else if(aircFile.getSouceApp().equalsIgnoreCase("SOL"))
				servletName = "MyNetFileServer.asp";
			else 
				servletName = "MyDocFileServer"; // default			
	
			String param_ch_sgdid_at = "";
			if(!StringUtil.isNullOrEmpty(aircFile.getChSgdidAt()))
				param_ch_sgdid_at = "&ch_sgdid_at=" + aircFile.getChSgdidAt();
			
			String urlCheckIn = aircFile.getHost() + "/" + aircFile.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_CHECKIN + param_ch_sgdid_at + "&anxid=" + aircFile.getAnxid() + "&isToSign=" 
					+ aircFile.getIsToSign() + "&formtoken=" + aircFile.getFormtoken() + "&accesstype=" + aircFile.getAccessType() + "&upload=" 
					+ upload + "&marcadocumentoassinado=" + documentoAssinado + "&ecmsi=" + aircFile.getEcmsi(); 

			LOGGER.info("A efetuar checkin no url: " + Conversor.mascaraUrlSensivel(urlCheckIn) + "\nSourceApp:" + aircFile.getSouceApp()); 

			LOGGER.info("Documento para assinar ? : " + documentoAssinado );
				
			boolean isServerSSL = aircFile.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;
			if(isServerSSL) {
				conn = (HttpsURLConnection) new URL(urlCheckIn).openConnection();				
			} else {
				conn = (HttpURLConnection) new URL(urlCheckIn).openConnection();
			}
			
			// Pedido HTTP(S) ao servidor
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			
			// Only the upload form is a multipart POST. Without upload, a GET carries just the
			// query parameters, including upload=false.
			if(upload){
				conn.setRequestMethod("POST");			
				conn.setDoOutput(true);
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else {
				conn.setRequestMethod("GET");
			}
			conn.connect();
			LOGGER.debug("Efetuar upload:" + upload);
			if(upload){				
				is = new BufferedInputStream(new FileInputStream(file));
				os = new DataOutputStream(conn.getOutputStream());                                    
				// The body is --boundary, the part headers, an empty line, the file bytes, CRLF,
				// then --boundary-- to close. Every header line ends in CRLF.
				os.writeBytes("--" + boundary + CRLF);
				os.writeBytes("Content-Disposition: form-data; name=\"file[0]\"; filename=\"" + file.getName() + "\"" + CRLF);
				os.writeBytes("Content-Type: application/unknown" + CRLF);
				os.writeBytes(CRLF);

				byte[] byteBuffer = new byte[4096];
				int n = -1;
				while((n = is.read(byteBuffer)) != -1){
					os.write(byteBuffer, 0, n);
				}
				os.writeBytes(CRLF);
				os.writeBytes("--" + boundary + "--" + CRLF);
				os.flush();                
			}

			// Validar resposta
			LOGGER.info("Checkin response: code:" + conn.getResponseCode() + "| message:" + conn.getResponseMessage());
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// Interpretar a resposta 401 do servidor; para SESSION_EXPIRED tenta recuperar a sessao.
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkin] HTTP 401 errorCode=" + errorCode);

					String novoEcmsi = "SESSION_EXPIRED".equals(errorCode)
							? tentarRecuperarSessao(aircFile, aircFile.getHost(), aircFile.getContextPath(), aircFile.getEcmsi(), "checkin")
							: null;
					if (novoEcmsi != null) {
						// Recuperacao bem-sucedida - repetir checkin com o novo ecmsi
						aircFile.setEcmsi(novoEcmsi);
						// The retry runs while this call is still on the stack. This call's
						// finally block, and so the closing of its file and output streams, runs
						// only after the retry returns. Java monitors are reentrant, so
						// re-entering this synchronized method on the same thread does not block.
						return checkin(aircFile, upload, documentoAssinado);
					}

					incrementarErroSeNecessario(aircFile, aircFile.getHost());
					aircFile.setException("Sessão expirada. Não foi possível efetuar o checkin.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao ou token expirados
					DebugLogger.logCheckin(file != null ? file.getName() : "sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, false, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkin] HTTP 403 Forbidden");
					incrementarErro(aircFile);
					aircFile.setException("Sem permissão para efetuar o checkin.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckin(file != null ? file.getName() : "sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false, false);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_GONE) {
					// Documento ja nao esta na posse do utilizador.
					// Avisa o utilizador e seleciona o ficheiro na janela de operacoes.
					LOGGER.error("[checkin] HTTP 410 - Documento já não está na posse do utilizador.");
					aircFile.setDocumentoForaDePosse(true);
					String nomeFicheiro = file != null ? file.getName() : aircFile.getSgdid();
					aircFile.setException("O documento já não está na sua posse. As alterações locais não foram enviadas para o servidor." + "<br/>Código:" + HttpURLConnection.HTTP_GONE);
					Application.showBalloon("AIRCtray",	
								"O documento \"" + nomeFicheiro + "\" já não está na sua posse. " +	"As alterações não foram enviadas para o servidor - " +	"guarde o conteúdo manualmente ou elimine o ficheiro na janela de operações do AIRCtray.",
								TrayIcon.MessageType.WARNING);
					DebugLogger.logCheckin(nomeFicheiro, aircFile.getLogin(), HttpURLConnection.HTTP_GONE, false, false);
					incrementarErro(aircFile);
					OperacoesWindow.getInstance().selecionarFicheiro(aircFile);
				} else {
					incrementarErro(aircFile);
					aircFile.setException("Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage());
					LOGGER.error("Não foi possível efetuar o checkin. Código:" + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + lerBodyErro(conn));
					// Debug: outro erro HTTP
					DebugLogger.logCheckin(file != null ? file.getName() : "sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), conn.getResponseCode(), false, false);
				}
			} else {
				// Any 200 counts as success. The response body is only logged, and the error
				// counter is not reset here.
				success = true;
				LOGGER.info("Conteúdo página checkin:" + UrlUtil.contentStreamToString(conn.getInputStream()));
				// Debug: fluxo completo de upload bem-sucedido (200)
				boolean ehPdf = file != null && file.getName().toLowerCase().endsWith(".pdf");
				DebugLogger.logCheckin(file != null ? file.getName() : "sgdid=" + aircFile.getSgdid(), aircFile.getLogin(), HttpURLConnection.HTTP_OK, true, !ehPdf);
			}
		} catch(Exception e){
			e.printStackTrace();
			aircFile.setException("Detalhe:" + e.getLocalizedMessage());
			LOGGER.error("Não foi possível efetuar o checkin. Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkin
			DebugLogger.logExcecao("CHECKIN", e.getLocalizedMessage());
			// On an exception, a temp file that no longer exists is counted separately. At 3 the
			// item is marked inError, removed from FILE_VECTOR and announced in a balloon. The
			// general error count below is incremented as well, so a missing file advances both
			// counters.
			if (aircFile.getTempFile() != null && !aircFile.getTempFile().exists()) {
				aircFile.incrementMissingFileCount();
				LOGGER.warn("[checkin] Ficheiro temporário não encontrado (tentativa "
					+ aircFile.getMissingFileCount() + "/" + MAX_FICHEIRO_AUSENTE + "): " + aircFile.getTempFile());
				if (aircFile.getMissingFileCount() >= MAX_FICHEIRO_AUSENTE) {
					aircFile.setInError(true);
					LOGGER.error("[checkin] Ficheiro ausente em " + MAX_FICHEIRO_AUSENTE + " tentativas consecutivas. A retirar do ciclo: " + aircFile.getTempFile());
					if (Application.FILE_VECTOR != null) {
						// Locks the vector itself, so the removal cannot interleave with other
						// code synchronized on it.
						synchronized (Application.FILE_VECTOR) {
							Application.FILE_VECTOR.remove(aircFile);
						}
					}
					// getTempFile is not null here because the enclosing condition already checked
					// it.
					String nomeFicheiro = aircFile.getTempFile().getName();
					Application.showBalloon("AIRCtray",
						"Ficheiro " + nomeFicheiro + " não foi encontrado (não será enviado para o servidor).",
						TrayIcon.MessageType.WARNING);
				}
			}
			incrementarErro(aircFile);
		} finally{
			try{
				if(os != null){ os.close();}
				if(is != null){ is.close();}
			}catch(IOException e){}
		}		
		return success;
	}

	public static synchronized boolean checkinMov(AIRCMovFile aircMovFile){
		LOGGER.info("A efetuar o upload do certificado para o movimento: " + (new Gson().toJson(aircMovFile)));

		if (autenticacaoPendente(aircMovFile, "checkinMov")) return false;

		boolean success = false;
		String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.

		// This is the certificate file set by checkoutMov. If it is null, the upload throws at
		// FileInputStream and is counted as an error.
		File file = aircMovFile.getCertificadoFile();
		BufferedInputStream is = null;
		DataOutputStream os = null;
		try{
			// Preparar recurso e conexão
			String servletName = "MyDocAircTray";
			// ChFullPathCertificadoGd is the value checkoutMov took from the ch-x-airc-filepath
			// header.
			String urlCheckIn = aircMovFile.getHost() + "/" + aircMovFile.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_UPLOAD_CERT_MOV+"&ch_sgdid=" + aircMovFile.getChSgdid() + "&ch_movid=" + aircMovFile.getChMovid() 
					+ "&formtoken=" + aircMovFile.getFormtoken() 
					+ "&chfullpathcertificadogd=" + aircMovFile.getChFullPathCertificadoGd()+"&ecmsi=" + aircMovFile.getEcmsi(); 
			LOGGER.info("A efetuar checkin movimento no url: " + Conversor.mascaraUrlSensivel(urlCheckIn) + "\nSourceApp:" + aircMovFile.getSouceApp()); 

			boolean isServerSSL = aircMovFile.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;
			if(isServerSSL) {
				conn = (HttpsURLConnection) new URL(urlCheckIn).openConnection();									
			} else {
				conn = (HttpURLConnection) new URL(urlCheckIn).openConnection();
			}

			// Pedido HTTP(S) ao servidor
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");			
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			conn.connect();
			is = new BufferedInputStream(new FileInputStream(file));
			os = new DataOutputStream(conn.getOutputStream());                                    
			os.writeBytes("--" + boundary + CRLF);
			os.writeBytes("Content-Disposition: form-data; name=\"file[0]\"; filename=\"" + file.getName() + "\"" + CRLF);
			os.writeBytes("Content-Type: application/unknown" + CRLF);
			os.writeBytes(CRLF);

			byte[] byteBuffer = new byte[4096];
			int n = -1;
			while((n = is.read(byteBuffer)) != -1){
				os.write(byteBuffer, 0, n);
			}
			os.writeBytes(CRLF);
			os.writeBytes("--" + boundary + "--" + CRLF);
			os.flush();                

			// Validar resposta
			LOGGER.info("Checkin movimento response code:" + conn.getResponseCode());
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// Interpretar a resposta 401 do servidor; para SESSION_EXPIRED tenta recuperar a sessao.
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkinMov] HTTP 401 errorCode=" + errorCode);

					String novoEcmsi = "SESSION_EXPIRED".equals(errorCode)
							? tentarRecuperarSessao(aircMovFile, aircMovFile.getHost(), aircMovFile.getContextPath(), aircMovFile.getEcmsi(), "checkinMov")
							: null;
					if (novoEcmsi != null) {
						// Recuperacao bem-sucedida - repetir checkin com o novo ecmsi
						aircMovFile.setEcmsi(novoEcmsi);
						return checkinMov(aircMovFile);
					}

					incrementarErroSeNecessario(aircMovFile, aircMovFile.getHost());
					aircMovFile.setException("Sessão expirada. Não foi possível efetuar o upload do certificado.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao ou token expirados
					DebugLogger.logCheckinMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkinMov] HTTP 403 Forbidden");
					incrementarErro(aircMovFile);
					aircMovFile.setException("Sem permissão para efetuar o upload do certificado.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckinMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false);
				} else {
					String erroDescricao = "Não foi possível efetuar o upload do certificado do movimento.";
					incrementarErro(aircMovFile);
					aircMovFile.setException(erroDescricao + "<br/>Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage());
					LOGGER.error(erroDescricao + " Código " + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + lerBodyErro(conn));
					// Debug: outro erro HTTP
					DebugLogger.logCheckinMov(aircMovFile.getMovId(), aircMovFile.getLogin(), conn.getResponseCode(), false);
				}
			} else {
				// Debug: fluxo completo de upload de certificado bem-sucedido (200)
				success = true;
				DebugLogger.logCheckinMov(aircMovFile.getMovId(), aircMovFile.getLogin(), HttpURLConnection.HTTP_OK, true);
			}
		} catch(Exception e){
			e.printStackTrace();
			String erroDescricao = "Não foi possível efetuar o upload do certificado do movimento.";
			aircMovFile.setException(erroDescricao + "<br/>Detalhe:"+e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkin de movimento
			DebugLogger.logExcecao("CHECKIN-MOV", e.getLocalizedMessage());
			incrementarErro(aircMovFile);
		} finally{
			try{
				if(os != null){ os.close();}
				if(is != null){ is.close();}
			}catch(IOException e){}
		}		
		return success;
	}

	public static synchronized boolean checkinFileGen(AIRCFileGen aircFileGen){
		LOGGER.info("A efetuar o upload do ficheiro: " + (new Gson().toJson(aircFileGen)));

		if (autenticacaoPendente(aircFileGen, "checkinFileGen")) return false;

		boolean success = false;
		String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.

		// For generated files this is the file written by checkoutFileGen. ChFullPathCertificadoGd
		// is the pathrelatorio taken there.
		File file = aircFileGen.getCertificadoFile();
		BufferedInputStream is = null;
		DataOutputStream os = null;
		try{
			// Preparar recurso e conexão
			String servletName = "MyDocAircTray";
			String urlCheckIn = aircFileGen.getHost() + "/" + aircFileGen.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_UPLOAD_FICHEIRO_GEN+"&ch_sgdid=" + aircFileGen.getChSgdid() + "&ch_movid=" + aircFileGen.getChMovid() 
					+ "&formtoken=" + aircFileGen.getFormtoken() 
					+ "&chfullpathcertificadogd=" + aircFileGen.getChFullPathCertificadoGd()+"&ecmsi=" + aircFileGen.getEcmsi(); 
			LOGGER.info("A efetuar checkin do ficheiro no url: " + Conversor.mascaraUrlSensivel(urlCheckIn) + "\nSourceApp:" + aircFileGen.getSouceApp()); 

			boolean isServerSSL = aircFileGen.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = null;
			if(isServerSSL) {							
				conn = (HttpsURLConnection) new URL(urlCheckIn).openConnection();									
			} else {
				conn = (HttpURLConnection) new URL(urlCheckIn).openConnection();
			}

			// Pedido HTTP(S) ao servidor
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");			
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			conn.connect();
			is = new BufferedInputStream(new FileInputStream(file));
			os = new DataOutputStream(conn.getOutputStream());                                    
			os.writeBytes("--" + boundary + CRLF);
			os.writeBytes("Content-Disposition: form-data; name=\"file[0]\"; filename=\"" + file.getName() + "\"" + CRLF);
			os.writeBytes("Content-Type: application/unknown" + CRLF);
			os.writeBytes(CRLF);

			byte[] byteBuffer = new byte[4096];
			int n = -1;
			while((n = is.read(byteBuffer)) != -1){
				os.write(byteBuffer, 0, n);
			}
			os.writeBytes(CRLF);
			os.writeBytes("--" + boundary + "--" + CRLF);
			os.flush();                

			// Validar resposta
			LOGGER.info("Checkin ficheiro response code:" + conn.getResponseCode());
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// Interpretar a resposta 401 do servidor; para SESSION_EXPIRED tenta recuperar a sessao.
					String bodyJson = lerBodyErro(conn);
					String errorCode = extrairErrorCode(bodyJson);
					LOGGER.error("[checkinFileGen] HTTP 401 errorCode=" + errorCode);

					String novoEcmsi = "SESSION_EXPIRED".equals(errorCode)
							? tentarRecuperarSessao(aircFileGen, aircFileGen.getHost(), aircFileGen.getContextPath(), aircFileGen.getEcmsi(), "checkinFileGen")
							: null;
					if (novoEcmsi != null) {
						// Recuperacao bem-sucedida - repetir checkin com o novo ecmsi
						aircFileGen.setEcmsi(novoEcmsi);
						return checkinFileGen(aircFileGen);
					}

					incrementarErroSeNecessario(aircFileGen, aircFileGen.getHost());
					aircFileGen.setException("Sessão expirada. Não foi possível efetuar o upload do ficheiro.<br/>Código:" + conn.getResponseCode());
					// Debug: erro 401 - sessao ou token expirados
					DebugLogger.logCheckinFileGen(file != null ? file.getName() : aircFileGen.getChSgdid(), aircFileGen.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, true);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					// Acesso negado pelo servidor - incrementa erro
					LOGGER.error("[checkinFileGen] HTTP 403 Forbidden");
					incrementarErro(aircFileGen);
					aircFileGen.setException("Sem permissão para efetuar o upload do ficheiro.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
					DebugLogger.logCheckinFileGen(file != null ? file.getName() : aircFileGen.getChSgdid(), aircFileGen.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false);
				} else {
					String erroDescricao = "Não foi possível efetuar o upload do ficheiro.";
					incrementarErro(aircFileGen);
					aircFileGen.setException(erroDescricao + "<br/>Código:" + conn.getResponseCode() + "<br/>Detalhe:" + conn.getResponseMessage());
					LOGGER.error(erroDescricao + " Código " + conn.getResponseCode() + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + lerBodyErro(conn));
					// Debug: outro erro HTTP
					DebugLogger.logCheckinFileGen(file != null ? file.getName() : aircFileGen.getChSgdid(), aircFileGen.getLogin(), conn.getResponseCode(), false);
				}
			} else {
				// Debug: fluxo completo de upload de ficheiro gerado bem-sucedido (200)
				success = true;
				DebugLogger.logCheckinFileGen(file != null ? file.getName() : aircFileGen.getChSgdid(), aircFileGen.getLogin(), HttpURLConnection.HTTP_OK, true);
			}
		} catch(Exception e){
			e.printStackTrace();
			String erroDescricao = "Não foi possível efetuar o upload do certificado do movimento.";
			aircFileGen.setException(erroDescricao + "<br/>Detalhe:"+e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			DebugLogger.logExcecao("CHECKIN-GEN", e.getLocalizedMessage());
			incrementarErro(aircFileGen);
		} finally{
			try{
				if(os != null){ os.close();}
				if(is != null){ is.close();}
			}catch(IOException e){}
		}		
		return success;
	}

	/**
	 * Downloads an ODT model into a per-model temporary directory and records its file name and
	 * modification time. Error statuses here are reported through the exception text and logs,
	 * without a DebugLogger entry.
	 */
	public static synchronized boolean checkoutModeloFormOdt(AIRCFileModeloFormOdt modeloFormOdt) {
		LOGGER.info("A efetuar download do modelo ODT: " + (new Gson().toJson(modeloFormOdt)));

		if (autenticacaoPendente(modeloFormOdt, "checkoutModeloFormOdt")) return false;

		boolean success = false;
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {
			// Preparar recurso e conexao ao servidor
			String servletName = "AIRCtrayOperation";
			String urlCheckout = modeloFormOdt.getHost() + "/" + modeloFormOdt.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_DOWNLOAD_MODELO_FORM_ODT + "&ch_numform=" + modeloFormOdt.getChNumForm()					
					+ "&ecmsi=" + modeloFormOdt.getEcmsi();													
			LOGGER.info("A invocar URL para download do modelo ODT: " + Conversor.mascaraUrlSensivel(urlCheckout));
			LOGGER.info("->->->A invocar URL para download do modelo ODT: " + Conversor.mascaraUrlSensivel(urlCheckout));
				
			boolean isServerSSL = modeloFormOdt.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = isServerSSL 
					? (HttpsURLConnection) new URL(urlCheckout).openConnection()
					: (HttpURLConnection) new URL(urlCheckout).openConnection();

			// Pedido HTTP(S) ao servidor
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.connect();

			int code = conn.getResponseCode();
			// 401 is handled first, then 403, then any other non-200 status, and 200 last.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String bodyJson = lerBodyErro(conn);
				String errorCode = extrairErrorCode(bodyJson);
				LOGGER.error("[checkoutModeloFormOdt] HTTP 401 errorCode=" + errorCode);
				if ("SESSION_EXPIRED".equals(errorCode)) {
					String novoEcmsi = tentarRecuperarSessao(modeloFormOdt, modeloFormOdt.getHost(), modeloFormOdt.getContextPath(), modeloFormOdt.getEcmsi(), "checkoutModeloFormOdt");
					if (novoEcmsi != null) {
						modeloFormOdt.setEcmsi(novoEcmsi);
						return checkoutModeloFormOdt(modeloFormOdt); // retry com nova sessao
					}
				}
				// So conta o erro se nao houver autenticacao pendente
				incrementarErroSeNecessario(modeloFormOdt, modeloFormOdt.getHost());
				modeloFormOdt.setException("Sessão expirada. Não foi possível efetuar o download do modelo ODT.<br/>Código:" + code);
			} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				LOGGER.error("[checkoutModeloFormOdt] HTTP 403 Forbidden");
				incrementarErro(modeloFormOdt);
				modeloFormOdt.setException("Sem permissão para editar este modelo.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
			} else if (code != HttpURLConnection.HTTP_OK) {
				// Captura o body do erro HTML do servidor para evitar reportes apenas genericos
				String bodyErro = lerBodyErro(conn);
				String mensagemServidor = extrairMensagemErroHtml(bodyErro);
				incrementarErro(modeloFormOdt);
				String msgExcecao = "Não foi possível efetuar o download do modelo ODT.<br/>Código:" + code + "<br/>Detalhe:" + conn.getResponseMessage();
				if (!mensagemServidor.isEmpty()) msgExcecao += "<br/>Conteúdo página:" + mensagemServidor;
				modeloFormOdt.setException(msgExcecao);
				LOGGER.error("[checkoutModeloFormOdt] Erro " + code + ": " + conn.getResponseMessage() + " " + bodyErro);
			} else {
				// Ler headers de resposta do servidor para identificar a diretoria original e o utilizador corrente
				String username = conn.getHeaderField("X-AIRC-USERNAME");
				modeloFormOdt.setLogin(username);

				// Stored for checkinModeloFormOdt, which sends it back as chxaircfilepath.
				String chXAircFilepath = conn.getHeaderField("ch-x-airc-filepath");
				modeloFormOdt.setChXAircFilepath(chXAircFilepath);
				LOGGER.debug("[checkoutModeloFormOdt] ch-x-airc-filepath=" + chXAircFilepath);

				// Obter o nome do ficheiro e preparar a diretoria de destino na pasta temporária do utilizador
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				if (contentDisposition == null || !contentDisposition.contains("=")) {
					throw new Exception("Header Content-Disposition ausente ou inválido no checkoutModeloFormOdt.");
				}
				String fileNameWithQuotes = contentDisposition.split("=")[1].replaceFirst("^(\"[^\"]*\").*", "$1");
				String fileName = fileNameWithQuotes.substring(1, fileNameWithQuotes.length() - 1);
				String tempDirPath = System.getProperty("java.io.tmpdir") + modeloFormOdt.buildTempDirectory();

				// Garantir que a diretoria existe e remover o ficheiro anterior se presente
				File tempDir = new File(tempDirPath);
				tempDir.mkdirs();
				File tempFile = ficheiroNaDiretoria(tempDir, fileName);
				// Unlike checkout, an existing copy is deleted without a rename test or a prompt.
				if (tempFile.exists()) {
					tempFile.delete();
				}

				// Copiar o conteúdo do ficheiro recebido do servidor para o ficheiro temporário local
				is = new BufferedInputStream(conn.getInputStream());
				os = new BufferedOutputStream(new FileOutputStream(tempFile));
				byte[] byteBuffer = new byte[4096];
				int n;
				while ((n = is.read(byteBuffer)) != -1) {
					os.write(byteBuffer, 0, n);
				}
				os.flush();

				// Registar o ficheiro temporário e a data de última modificação no objeto
				modeloFormOdt.setTempFile(tempFile);
				// Taken from the freshly written file, after the flush.
				modeloFormOdt.setLastModified(tempFile.lastModified());
				// Unlike checkout, this splits at the last dot. Modelo.v2.odt gives "Modelo.v2"
				// and "odt", and a name with no dot keeps the whole name with an empty extension.
				modeloFormOdt.setFilenameCheckout(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
				modeloFormOdt.setFilenameCheckoutExtension(fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
				success = true;

				// Debug: checkout do modelo ODT bem-sucedido
				DebugLogger.logCheckout(fileName, username, HttpURLConnection.HTTP_OK, true);
			}
		} catch (Exception e) {
			String erroDescricao = "Não foi possível efetuar o download do modelo ODT.";
			incrementarErro(modeloFormOdt);
			modeloFormOdt.setException(erroDescricao + "<br/>Detalhe:" + e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkout de modelo ODT
			DebugLogger.logExcecao("CHECKOUT-MODELO-ODT", e.getLocalizedMessage());
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException ignored) {}
		}
		LOGGER.debug("Finalizado download do modelo ODT com resultado: " + success);
		return success;
	}

	/**
	 * Uploads the ODT model or, without upload, sends only the query parameters. Pending
	 * authentication returns false without a request.
	 */
	public static synchronized boolean checkinModeloFormOdt(AIRCFileModeloFormOdt modeloFormOdt, boolean upload) {
		LOGGER.info("A efetuar checkin do modelo ODT: " + (new Gson().toJson(modeloFormOdt)));

		if (autenticacaoPendente(modeloFormOdt, "checkinModeloFormOdt")) return false;

		boolean success = false;
		String boundary = Long.toHexString(System.currentTimeMillis());
		String CRLF = "\r\n";

		File file = modeloFormOdt.getTempFile();
		BufferedInputStream is = null;
		DataOutputStream os = null;
		try {
			// Preparar recurso e conexao ao servidor
			final String servletName = "AIRCtrayOperation";
			String urlCheckIn = modeloFormOdt.getHost() + "/" + modeloFormOdt.getContextPath() + "/" + servletName 
					+ "?acc=" + ACC_UPLOAD_MODELO_FORM_ODT + "&chxaircfilepath=" + modeloFormOdt.getChXAircFilepath()
					+ "&upload=" + upload + "&ecmsi=" + modeloFormOdt.getEcmsi();
			LOGGER.info("A efetuar checkin do modelo ODT no url: " + Conversor.mascaraUrlSensivel(urlCheckIn));

			boolean isServerSSL = modeloFormOdt.getHost().toLowerCase().startsWith("https");
			HttpURLConnection conn = isServerSSL 
					? (HttpsURLConnection) new URL(urlCheckIn).openConnection()
					: (HttpURLConnection) new URL(urlCheckIn).openConnection();

			// Configurar modo de envio conforme o tipo de checkin (com ou sem upload)
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			// A multipart POST is sent only when upload is true and the file exists; in every
			// other case a GET is sent.
			if (upload && file != null && file.exists()) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else {
				conn.setRequestMethod("GET");
			}
			conn.connect();

			// Escrever o ficheiro ODT no formato multipart/form-data (apenas no modo upload)
			if (upload && file != null && file.exists()) {
				is = new BufferedInputStream(new FileInputStream(file));
				os = new DataOutputStream(conn.getOutputStream());
				os.writeBytes("--" + boundary + CRLF);
				os.writeBytes("Content-Disposition: form-data; name=\"file[0]\"; filename=\"" + file.getName() + "\"" + CRLF);
				os.writeBytes("Content-Type: application/unknown" + CRLF);
				os.writeBytes(CRLF);
				byte[] byteBuffer = new byte[4096];
				int n;
				while ((n = is.read(byteBuffer)) != -1) {
					os.write(byteBuffer, 0, n);
				}

				os.writeBytes(CRLF);
				os.writeBytes("--" + boundary + "--" + CRLF);
				os.flush();
			}

			int code = conn.getResponseCode();
			LOGGER.info("[checkinModeloFormOdt] Resposta: " + code);

			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String bodyJson = lerBodyErro(conn);
				String errorCode = extrairErrorCode(bodyJson);
				LOGGER.error("[checkinModeloFormOdt] HTTP 401 errorCode=" + errorCode);
					if ("SESSION_EXPIRED".equals(errorCode)) {
						String novoEcmsi = tentarRecuperarSessao(modeloFormOdt, modeloFormOdt.getHost(), modeloFormOdt.getContextPath(), modeloFormOdt.getEcmsi(), "checkinModeloFormOdt");
						if (novoEcmsi != null) {
							modeloFormOdt.setEcmsi(novoEcmsi);
							return checkinModeloFormOdt(modeloFormOdt, upload); // retry com nova sessao
						}
					}
					// So conta o erro se nao houver autenticacao pendente
					incrementarErroSeNecessario(modeloFormOdt, modeloFormOdt.getHost());
					modeloFormOdt.setException("Sessão expirada. Não foi possível efetuar o upload do modelo ODT.<br/>Código:" + code);
					// Debug: erro 401 - sessao ou token expirados
					DebugLogger.logCheckin(file != null ? file.getName() : "modelo_odt", modeloFormOdt.getLogin(), HttpURLConnection.HTTP_UNAUTHORIZED, false, false, true);
			} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				LOGGER.error("[checkinModeloFormOdt] HTTP 403 Forbidden");
				incrementarErro(modeloFormOdt);
				modeloFormOdt.setException("Sem permissão para guardar este modelo.<br/>Código:" + HttpURLConnection.HTTP_FORBIDDEN);
				DebugLogger.logCheckin(file != null ? file.getName() : "modelo_odt", modeloFormOdt.getLogin(), HttpURLConnection.HTTP_FORBIDDEN, false, false);
			} else if (code == HttpURLConnection.HTTP_OK) {
				success = true;
				// Debug: upload do modelo ODT bem-sucedido (200)
				DebugLogger.logCheckin(file != null ? file.getName() : "modelo_odt", modeloFormOdt.getLogin(), HttpURLConnection.HTTP_OK, true, false);
			} else {
				String erroDescricao = "Não foi possível efetuar o upload do modelo ODT.";
				String bodyErro = lerBodyErro(conn);
				incrementarErro(modeloFormOdt);
				modeloFormOdt.setException(erroDescricao + "<br/>Código:" + code + "<br/>Detalhe:" + conn.getResponseMessage());
				LOGGER.error(erroDescricao + " Código:" + code + " " + conn.getResponseMessage() + " " + bodyErro);
				// Debug: outro erro HTTP
				DebugLogger.logCheckin(file != null ? file.getName() : "modelo_odt", modeloFormOdt.getLogin(), code, false, false);
				// Checked after incrementarErro, so the fifth error sets inError, while counts 1
				// to 4 leave the item as it was. The limit of 5 applies only to this generic
				// branch; 401, 403 and exceptions are bounded only by the general limit of 300.
				if (modeloFormOdt.getErrorCount() >= MAX_ERROS_CHECKIN_MODELO_ODT) {
					modeloFormOdt.setInError(true);
					LOGGER.warn("[checkinModeloFormOdt] Máximo de " + MAX_ERROS_CHECKIN_MODELO_ODT + " erros atingido - a retirar do ciclo: " + (file != null ? file.getName() : modeloFormOdt.getChNumForm()));
				}
			}
		} catch (Exception e) {
			String erroDescricao = "Não foi possível efetuar o upload do modelo ODT.";
			modeloFormOdt.setException(erroDescricao + "<br/>Detalhe:" + e.getLocalizedMessage());
			LOGGER.error(erroDescricao + " Detalhe: " + e.getLocalizedMessage());
			// Debug: excecao capturada em checkin de modelo ODT
			DebugLogger.logExcecao("CHECKIN-MODELO-ODT", e.getLocalizedMessage());
			incrementarErro(modeloFormOdt);
		} finally {
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (IOException ignored) {}
		}
		return success;
	}
	
	/**
	 * Resolve o nome de ficheiro dentro da diretoria indicada, garantindo que o
	 * ficheiro resultante fica contido nessa diretoria.
	 * @param diretoria diretoria de destino
	 * @param nome nome do ficheiro
	 * @return ficheiro dentro da diretoria
	 * @throws IOException se o nome resolver para fora da diretoria
	 */
	private static File ficheiroNaDiretoria(File diretoria, String nome) throws IOException {
		File ficheiro = new File(diretoria, nome);
		// Canonical paths resolve ".." and symbolic links before the prefix test. For directory
		// /tmp/u and name "../x.odt" the file resolves to /tmp/x.odt, which does not start with
		// "/tmp/u/", so IOException is thrown. Every caller catches it and counts it as an error.
		String base = diretoria.getCanonicalPath();
		// The trailing separator keeps out a sibling directory with the same prefix. With base
		// "/tmp/u/", a name resolving to /tmp/u2/x.odt fails; a bare "/tmp/u" prefix would let it
		// through.
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!ficheiro.getCanonicalPath().startsWith(base)) {
			throw new IOException("Nome de ficheiro inválido: " + nome);
		}
		return ficheiro;
	}

	public static String getFileExtension(File file) {
        String fileName = file.getName();
        // Uses the last dot, so "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "README"
        // gives "".
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

}
