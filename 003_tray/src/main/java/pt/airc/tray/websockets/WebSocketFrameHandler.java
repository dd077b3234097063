/*
 * Receives WebSocket frames from the browser and answers each request on the same channel. A text
 * beginning with "teste" is echoed back as plain text; any other text is parsed as a JSON
 * WebSocketMessage and dispatched by its type to one action method. Each action writes the same
 * message object back, filled with results or an exception text. Files in use are tracked in the
 * shared Application.FILE_VECTOR, and every access to it in this handler is synchronized on the
 * vector. Opening operations also hold Application.semaphore for their whole run. A failed
 * preflight closes the socket with a close frame whose reason motivoFecho trims to the allowed
 * size.
 */
package pt.airc.tray.websockets;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.internal.StringUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.controllers.CtrlSessao;
import pt.airc.tray.controllers.LeDadosCartaoCidadao;
import pt.airc.tray.debug.DebugLogger;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;
import pt.airc.tray.enums.ApplicationType;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileModeloFormOdt;
import pt.airc.tray.threads.CheckForCloseFileThread;
import pt.airc.tray.update.AutoUpdater;
import pt.airc.tray.update.UpdateRequiredException;
import pt.airc.tray.util.UrlUtil;

/**
 * Handler de frames WebSocket recebidas do browser.
 *
 * <p>Despacha pelo campo {@code type} da mensagem JSON para o método correspondente:
 * PREFLIGHT, OPEN, OPEN_MODELO_FORM_ODT, SIGN, MULTISIGN, SIGNMOV, SIGNMOVS, SIGNFILEGEN,
 * LEDADOSCC, TEST, CONVERTPDF, GETAIRCTRAYVERSION, CHECKFOROPENFILES.
 *
 * <p>As mensagens recebidas são desserializadas como {@link WebSocketMessage} (Gson).
 * As respostas são devolvidas via {@code ctx.channel().writeAndFlush(...)}.
 *
 * <p>As operações de abertura usam {@code Application.semaphore} para serializar a
 * abertura de ficheiros. O acesso a {@code Application.FILE_VECTOR} é sincronizado
 * sobre o próprio vetor.
 *
 * <p>O PREFLIGHT valida a autenticação do utilizador via HTTP no servidor e, quando
 * {@code app.multiuser=1}, verifica também se o nome do utilizador remoto coincide
 * com o utilizador local do SO.
 */
public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketFrameHandler.class.getCanonicalName());
	
	/**
	 * Templates for String.format debug lines. %1$s is the first argument, here the message
	 * serialised to JSON by Gson.
	 */
	private static final String RECEIVED_MESSAGE = "Received message: %1$s";
	private static final String SENT_MESSAGE = "Sent message: %1$s";
	
	  /**
	   * Called by Netty for each inbound frame on this channel. Only TextWebSocketFrame is
	   * handled, so binary, ping or other frame types get no action and no reply from this method.
	   */
	  @Override
	  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame)
	  {
		    if (frame instanceof TextWebSocketFrame) {
		        String mensagemTexto = ((TextWebSocketFrame) frame).text();
		        LOGGER.debug("Mensagem recebida formato texto:"+ mensagemTexto);
		        
		        // The match is case-sensitive and is a prefix test, so "teste123" is echoed while
		        // "Teste" goes to JSON parsing. The echo skips Gson completely.
		        if (mensagemTexto.startsWith("teste")) {
		        	String resposta = "Eu recebi o texto:"+ mensagemTexto;
			        ctx.channel().writeAndFlush(new TextWebSocketFrame(resposta));
			        LOGGER.debug("A enviar:"+ resposta);
		        }
		        else {
					// Quando a mensagem recebida é em formato JSON
		        	WebSocketMessage message = new Gson().fromJson(mensagemTexto, WebSocketMessage.class);
		        	LOGGER.debug(String.format (RECEIVED_MESSAGE, (new Gson()).toJson(message)));
		        	
		        	// From here on the parsed message is used as request and as reply. Its type
		        	// decides the branch below, and fields set by the action go back to the
		        	// browser in the same object.
		        	LOGGER.debug("TIPO MENSAGEM ENVIADA: " + message.getType());
		        	
		        	LOGGER.debug(String.format (RECEIVED_MESSAGE, (new Gson()).toJson(message)));
		        	// Types are compared with equalsIgnoreCase, so "open" and "OPEN" pick the same
		        	// branch. The first match wins.
		        	if ("PREFLIGHT".equalsIgnoreCase(message.getType())) {
		        		preflight(ctx, message);
		        	}
		        	else if ("OPEN".equalsIgnoreCase(message.getType())) {
		        		open(ctx, message);
		        	}
		        	else if ("OPEN_MODELO_FORM_ODT".equalsIgnoreCase(message.getType())) {
		        		openModeloFormOdt(ctx, message);
		        	}
		        	else if ("SIGN".equalsIgnoreCase(message.getType())) {
		        		sign(ctx, message);
		        	}
		        	else if ("MULTISIGN".equalsIgnoreCase(message.getType()))
		        	{
		        		signMultiplosFicheiros(ctx, message);
		        	}
		        	
		        	else if ("SIGNMOV".equalsIgnoreCase(message.getType())) {
		        		signMovimento(ctx, message);
		        	}
		        	
		        	else if ("SIGNMOVS".equalsIgnoreCase(message.getType())) {
		        		signMovimento(ctx, message);
		        	}
		        	else if ("SIGNFILEGEN".equalsIgnoreCase(message.getType())) {
		        		signFileGen(ctx, message);
		        	}
		        	else if ("LEDADOSCC".equalsIgnoreCase(message.getType())) {
		        		ledadoscc(ctx, message);
		        	}				        	
		        	else if ("TEST".equalsIgnoreCase(message.getType())) {
		        		test( ctx,  message);
		        	}
		        	else if ("CONVERTPDF".equalsIgnoreCase(message.getType())) {
		        		convertPdf(ctx, message);
		        	} else if ("GETAIRCTRAYVERSION".equalsIgnoreCase(message.getType())) {
		        		getAIRCtrayVersion(ctx, message);
		        	} else if ("CHECKFOROPENFILES".equalsIgnoreCase(message.getType())) {
		        		checkForOpenFiles(ctx, message);
		        	} else {
		        		// Caso não seja identificado com qualquer ação
		        		message.setException("Tipo de mensagem AIRCtray não identificada.");
					        // The unknown-type reply echoes the parsed request with only the
					        // exception field added.
					        ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					        LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));
		        	}
		        	
		        }
		        
		    }
	  }
	  
	  

		/**
		 * Runs the server authentication check first, then the optional multi-user authorization
		 * check, and on success replies with the tray version. The UpdateRequiredException and
		 * generic Exception catches split update handling from failure handling.
		 */
		private void preflight(ChannelHandlerContext ctx, WebSocketMessage message) {
			Properties props = Application.getAppProps();
			try {
				// authenticationCheck returns only true: every non-200 outcome either throws or
				// retries through recursion. So when this line completes the flag is true, and
				// failures arrive in the catch blocks below.
				boolean resAuthenticationCheck = authenticationCheck(message);
				LOGGER.debug("Atenticação efetuada com resultado:vvv" + resAuthenticationCheck);
				// A null login is logged as an empty string, so DebugLogger never receives null
				// here.
				String loginPreflight = message.getLogin() != null ? message.getLogin() : "";
				DebugLogger.logPreflight(loginPreflight, resAuthenticationCheck, "");

				// Authorization runs only when app.multiuser is exactly "1" (case is irrelevant
				// for digits). A missing key and any other value both give "0", so the check is
				// skipped.
				boolean doAuthorizationCheck = "1".equalsIgnoreCase(props.containsKey("app.multiuser") ? props.getProperty("app.multiuser", "0") : "0");
				LOGGER.debug("Vai efetuar autorização? :" + doAuthorizationCheck);
				// With && the authorization request is sent only when multi-user mode is on. A
				// mismatch sends close code 1008 (policy violation) with reason "Unauthorized" and
				// no JSON reply.
				if (doAuthorizationCheck && !authorizationCheck(message)) {
					LOGGER.debug("Falha na verificação de autorização: " + "Utilizador local diferente do utilizador remoto no servidor");
					DebugLogger.logAutenticacao(loginPreflight, false, "autorização falhou - utilizador local diferente do remoto");
					ctx.channel().writeAndFlush(new CloseWebSocketFrame(1008, "Unauthorized"));
					return;
				} else {
					// The version falls back to "25.00.00" when app.version is absent from the
					// properties, the same default authenticationCheck sends to the server.
					message.setVersion(props.containsKey("app.version") ? props.getProperty("app.version", "25.00.00") : "25.00.00");
					ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
				}
			} catch (UpdateRequiredException e) {
				// Servidor respondeu 426 - auto-update em curso
				LOGGER.info("Auto-update: versão desatualizada - a iniciar atualização de {}", e.getUpdateUrl());
				// On a 426 response the browser first gets the marker exception
				// AIRCTRAY_A_ATUALIZAR together with the updateUrl. Only then does AutoUpdater
				// start, so the page learns about the update before the download begins. It is
				// also given ctx.
				String loginUpd = message.getLogin() != null ? message.getLogin() : "";
				DebugLogger.logPreflight(loginUpd, true, "auto-update em curso: " + e.getUpdateUrl());
				message.setException("AIRCTRAY_A_ATUALIZAR");
				message.setUpdateUrl(e.getUpdateUrl());
				ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				AutoUpdater.downloadAndInstall(e.getUpdateUrl(), ctx);
			} catch (Exception e) {
				// Any other failure (network, 401, unexpected status) closes the socket with code
				// 1011. The exception text is trimmed by motivoFecho so the close frame stays
				// within 123 bytes.
				LOGGER.error(e.getLocalizedMessage());
				e.printStackTrace();
				String loginEx = message.getLogin() != null ? message.getLogin() : "";
				DebugLogger.logPreflight(loginEx, false, e.getLocalizedMessage());
				ctx.channel().writeAndFlush(new CloseWebSocketFrame(1011, motivoFecho(e.getLocalizedMessage())));
			}
			
		}
		
		/**
		 * Returns the same version field as a successful preflight, but without any request to the
		 * server or any authorization check.
		 */
		private void getAIRCtrayVersion(ChannelHandlerContext ctx, WebSocketMessage message) {
			Properties props = Application.getAppProps();
			try {
					message.setVersion(props.containsKey("app.version") ? props.getProperty("app.version", "25.00.00") : "25.00.00");
					ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			} catch (Exception e) {
				LOGGER.error(e.getLocalizedMessage());
				e.printStackTrace();
				ctx.channel().writeAndFlush(new CloseWebSocketFrame(1011, motivoFecho(e.getLocalizedMessage())));
			}
			
			
		}
		
		/**
		 * Reports whether a document is being edited locally. The reply carries documentoEmEdicao
		 * and, when true, a user-facing exception text in HTML.
		 */
		private void checkForOpenFiles(ChannelHandlerContext ctx, WebSocketMessage message) {
			try {
				// Recebe o sgdid do(s) documento(s) na mensagem (via AIRCFile)
				String sgdid = message.getAIRCFile() != null ? message.getAIRCFile().getSgdid() : null;
				boolean emEdicao = false;

				// A missing AIRCFile or a blank sgdid leaves emEdicao false, so the reply says the
				// document is not in edition without scanning the vector.
				if (sgdid != null && !sgdid.trim().isEmpty()) {
					// Varre o FILE_VECTOR à procura de AIRCFile com este sgdid
					// em estado de edição (aberto, fecho pendente ou fora de posse)
					synchronized (Application.FILE_VECTOR) {
						for (AIRCFile aircFile : Application.FILE_VECTOR) {
							// Null slots in the vector are skipped, so a null entry cannot break
							// the scan.
							if (aircFile == null) continue;
							// Only sgdid is compared, case-insensitively, and anxid is ignored.
							// Any tracked annex of the same document therefore counts.
							if (!sgdid.equalsIgnoreCase(aircFile.getSgdid())) continue;

							// Three states count as being edited: still open, closed but not yet
							// checked in (changes pending upload), or out of the tray's
							// possession. The first matching entry ends the scan.
							if (aircFile.isOpen()
									|| (aircFile.wasClosed() && !aircFile.wasCheckedIn())
									|| aircFile.isDocumentoForaDePosse()) {
								emEdicao = true;
								break;
							}
						}
					}
				}

				// The flag is always set, false included, so the browser can read it without
				// checking for absence. The exception text is added only when true.
				message.setDocumentoEmEdicao(emEdicao);
				if (emEdicao) {
					message.setException("Este documento <b>encontra-se em edição</b>. Feche-o e tente enviá-lo novamente.");
				}

				ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			} catch (Exception e) {
				LOGGER.error(e.getLocalizedMessage());
				e.printStackTrace();
				ctx.channel().writeAndFlush(new CloseWebSocketFrame(1011, motivoFecho(e.getLocalizedMessage())));
			}
			
			
		}
		
		/**
		 * Abre o ficheiro pedido pelo browser.
		 *
		 * <h3>Fluxo de controlo</h3>
		 * <ol>
		 *   <li>{@code Application.semaphore} — serializa a abertura de ficheiros</li>
		 *   <li>synchronized(FILE_VECTOR) — varre o vetor para detetar:
		 *     <ul>
		 *       <li>{@code bloqueadoPorPosse=true} se {@link AIRCFile#isDocumentoForaDePosse} →
		 *           bloqueia a abertura</li>
		 *       <li>Se o ficheiro temp existe e já foi checked-in, ou o acesso é 'R' e o temp
		 *           foi apagado → substitui o AIRCFile no vetor</li>
		 *       <li>Se needsRecovery()=true (zombie) → apaga o temp e substitui o AIRCFile no vetor</li>
		 *     </ul>
		 *   </li>
		 *   <li>Se não bloqueado: chama {@code AIRCFile.openFile()} fora do lock do vetor</li>
		 *   <li>Se sucesso: lança {@link CheckForCloseFileThread} para detetar o fecho do ficheiro</li>
		 * </ol>
		 */
		private void open(ChannelHandlerContext ctx, WebSocketMessage message) {
			// Set only after acquire returns, so an interrupted wait does not release a permit it
			// never took, which would add a permit to the semaphore.
			boolean semaforoAdquirido = false;
			try {
			LOGGER.debug("Vou ou esperar o semáforo. Neste momento permite" + Application.semaphore.availablePermits());
			Application.semaphore.acquire();
			semaforoAdquirido = true;
			boolean onVector = false;
			boolean bloqueadoPorPosse = false;
		    // sgdid and anxid of the incoming file must be non-null, since equalsIgnoreCase is
		    // called on them for every vector entry.
		    String sgdid = message.getAIRCFile().getSgdid();
		    String anxid = message.getAIRCFile().getAnxid();
		    LOGGER.debug("->->->AQUI SGDID: " + sgdid);
		    LOGGER.debug("->->->AQUI SGDID: " + message.getAIRCFile());
		    LOGGER.debug("DEBUG W1 - open() PRE synchronized(FILE_VECTOR) thread=[{}]", Thread.currentThread().getName());
		   
			 synchronized(Application.FILE_VECTOR) {
				 LOGGER.debug("DEBUG W2 - open() ENTROU synchronized(FILE_VECTOR)");
				 // The loop does not break, so every matching entry is handled. Vector.set
				 // replaces in place without changing the size, so the iteration continues after a
				 // replacement.
				 for (AIRCFile aircFile: Application.FILE_VECTOR) {
					if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
						anxid.equalsIgnoreCase(aircFile.getAnxid())) {
						onVector = true;
						// Bloquear apenas se o documento está fora da posse do AIRCtray
						if (aircFile.isDocumentoForaDePosse()) {
							bloqueadoPorPosse = true;
							message.setAIRCFile(aircFile);
							aircFile.setException("Este documento já não está na sua posse e existe uma cópia local com alterações não sincronizadas. Elimine o ficheiro na janela de operações do AIRCtray antes de tentar abrir novamente.");
						}
						// Preservar alterações locais não sincronizadas no VETOR
						else if (aircFile.getTempFile() != null && aircFile.getTempFile().exists()) {
							// delete() is only attempted when the file is not checked in and
							// access is "R". Example: access "R", not checked in, delete succeeds:
							// the entry is replaced. If delete fails, control falls to the else
							// branch (zombie or keep).
							if (aircFile.wasCheckedIn() || ("R".equalsIgnoreCase(aircFile.getAccessType()) && aircFile.getTempFile().delete())) {
								// se está checked in e ainda existe no disco é porque já foram enviadas e nesse caso
								// vamos usar a nova versão
								// Se o acesso é Read Only podemos apagar sempre
								Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
							} else {
								// Zombie: substituir por novo AIRCFile para não bloquear o fluxo
								if (aircFile.needsRecovery()) {
									// A zombie entry loses its temp file, and the incoming
									// AIRCFile takes its slot in the vector, so openFile below
									// works on a fresh object.
									LOGGER.debug("open() zombie detetado para sgdid=[{}] - a substituir por novo AIRCFile", sgdid);
									aircFile.getTempFile().delete();
									Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
								} else {
									// The tracked object is kept and put into the message, so
									// openFile and the reply use the local copy that still holds
									// unsynced changes.
									message.setAIRCFile(aircFile);
								}
							}
						} else {
							// No temp file on disk for the tracked entry: the incoming AIRCFile
							// replaces it, as nothing local needs to be kept.
							Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
						}
					} 
				}
				LOGGER.debug("DEBUG W3 - open() A SAIR synchronized(FILE_VECTOR) - lock será libertado ANTES de openFile()");
			 }

			LOGGER.debug("DEBUG W4 - open() PRE openFile() - FILE_VECTOR lock JÁ LIBERTADO thread=[{}]", Thread.currentThread().getName());
			 boolean sucessOpen;
			 // When blocked, openFile is never called. The reply then carries the tracked AIRCFile
			 // with the possession exception set inside the loop.
			 if (bloqueadoPorPosse) {
				 LOGGER.warn("open() bloqueado - documento fora de posse (sgdid=[{}])", sgdid);
				 sucessOpen = false;
			 } else {
				 // Chamada ao openFile() fora do bloco synchronized do FILE_VECTOR
				 sucessOpen = message.getAIRCFile().openFile();
			 }

			LOGGER.debug("DEBUG W5 - open() POS openFile() sucessOpen=[{}]", sucessOpen);
			// The close watcher starts only after a successful open. It gets the file now in the
			// message and onVector, which records whether the document was already in the vector.
			if (sucessOpen) {

				LOGGER.debug("Iniciada thread para verificar fecho de ficheiro:" + message.getAIRCFile().getTempFile().getAbsolutePath());
				new Thread(new CheckForCloseFileThread(message.getAIRCFile(), 1, onVector)).start();
			}
			{
			// When no temp file exists (for example, a failed checkout), the log names the
			// document by its sgdid instead of a file name.
			String openFicheiro = message.getAIRCFile().getTempFile() != null
					? message.getAIRCFile().getTempFile().getName()
					: "sgdid=" + sgdid;
			DebugLogger.logOpen(openFicheiro, message.getAIRCFile().getLogin(), sucessOpen);
		}
			// The reply is sent in every path that reaches here, success or not, with the AIRCFile
			// the message now holds.
			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			} catch (InterruptedException e) {
				// Interrupted while waiting for or holding the semaphore: no reply is sent to the
				// browser, and finally releases only if the permit was taken.
				e.printStackTrace();
				return;
			} finally {
				// Releasing in finally frees the permit even when openFile or the vector scan
				// throws.
				if (semaforoAdquirido) {
					Application.semaphore.release();
				}
			}
		    
		}
		
		/**
		 * Opens an ODT form model. It uses the same Application.semaphore as open, so both
		 * operations compete for the same permits. A model already open is brought forward instead
		 * of being checked out again.
		 */
		private void openModeloFormOdt(ChannelHandlerContext ctx, WebSocketMessage message) {
			boolean semaforoAdquirido = false;
			try {
				LOGGER.debug("Vou esperar o semáforo para OPEN_MODELO_FORM_ODT. Neste momento permite {}",
						Application.semaphore.availablePermits());
				Application.semaphore.acquire();
				semaforoAdquirido = true;

				AIRCFileModeloFormOdt modeloFormOdt = message.getAircFileModeloFormOdt();
				// A request without model data gets an exception reply. The early return still
				// passes through finally, which releases the semaphore.
				if (modeloFormOdt == null) {
					message.setException("Pedido inválido: dados do modelo ODT em falta.");
					ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					return;
				}

				// Searches the vector for a tracked model with the same chNumForm whose temp file
				// still exists on disk. A null chNumForm in the request never matches, so it
				// always leads to a new checkout.
				AIRCFileModeloFormOdt modeloAberto = null;
				synchronized (Application.FILE_VECTOR) {
					for (AIRCFile af : Application.FILE_VECTOR) {
						if (!(af instanceof AIRCFileModeloFormOdt)) {
							continue;
						}
						AIRCFileModeloFormOdt m = (AIRCFileModeloFormOdt) af;
						if (modeloFormOdt.getChNumForm() != null
								&& modeloFormOdt.getChNumForm().equals(m.getChNumForm())
								&& m.getTempFile() != null
								&& m.getTempFile().exists()) {
							modeloAberto = m;
							break;
						}
					}
				}

				// Reuse path: openWithOpenOffice is called again on the tracked model and its
				// return value is ignored. No new close watcher is started, and the message is
				// pointed at the tracked model for the reply.
				if (modeloAberto != null) {
					LOGGER.info("[openModeloFormOdt] Modelo ODT já aberto - a trazer para a frente: {}",
							modeloAberto.getTempFile().getAbsolutePath());
					CtrlOpenOffice.openWithOpenOffice(modeloAberto);
					message.setAircFileModeloFormOdt(modeloAberto);
				} else {
					// checkoutModeloFormOdt reports failure through the model's exception field.
					// Opening is attempted only when no exception is set and the temp file exists.
					// Otherwise the reply carries that exception.
					CtrlFileServer.checkoutModeloFormOdt(modeloFormOdt);
					if (modeloFormOdt.getException() == null
							&& modeloFormOdt.getTempFile() != null
							&& modeloFormOdt.getTempFile().exists()) {
						modeloFormOdt.setApplicationType(ApplicationType.OPENOFFICE);
						// The type is set to OPENOFFICE before the call. If LibreOffice opens the
						// file, a close watcher starts with onVector false.
						boolean aberto = CtrlOpenOffice.openWithOpenOffice(modeloFormOdt);
						if (aberto) {
							LOGGER.info("[openModeloFormOdt] Modelo ODT aberto via LibreOffice: {}",
									modeloFormOdt.getTempFile().getAbsolutePath());
							new Thread(new CheckForCloseFileThread(modeloFormOdt, 1, false)).start();
						} else {
							// Fallback: Desktop.open() abre o ficheiro com a aplicação padrão do SO
							try {
								// The fallback marks the type NONE and lets the operating system's
								// default application open the file. A watcher is started here
								// too.
								modeloFormOdt.setApplicationType(ApplicationType.NONE);
								Desktop.getDesktop().open(modeloFormOdt.getTempFile());
								LOGGER.info("[openModeloFormOdt] Modelo ODT aberto via Desktop.open(): {}",
										modeloFormOdt.getTempFile().getAbsolutePath());
								new Thread(new CheckForCloseFileThread(modeloFormOdt, 1, false)).start();
							} catch (IOException ex) {
								// When both LibreOffice and Desktop.open fail, the model carries
								// the error text and no watcher thread is started.
								LOGGER.error("[openModeloFormOdt] Erro ao abrir ficheiro: {}", ex.getMessage(), ex);
								modeloFormOdt.setException("Não foi possível abrir o modelo ODT: " + ex.getMessage());
							}
						}
					}
				}

				// The reply is sent for the reuse, success and failure paths alike. Only the
				// missing-data case returns earlier.
				ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(message)));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (semaforoAdquirido) {
					Application.semaphore.release();
				}
			}
		}

		/**
		 * Signs one document unless any vector entry matches it. Presence in the vector blocks
		 * signing whatever the entry's state, and the outcome is recorded in DebugLogger
		 * telemetry.
		 */
		private void sign(ChannelHandlerContext ctx, WebSocketMessage message) {
			boolean onVector = false;
		    // sgdid and anxid must be non-null. A null movid means any movement matches, while a
		    // non-null movid must also match case-insensitively.
		    String sgdid = message.getAIRCFile().getSgdid();
		    String anxid = message.getAIRCFile().getAnxid();
		    String movid = message.getAIRCFile().getMovId();
		 
			 synchronized(Application.FILE_VECTOR) {
				 for (AIRCFile aircFile: Application.FILE_VECTOR) {
					if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
						anxid.equalsIgnoreCase(aircFile.getAnxid()) &&
						(movid ==  null || movid.equalsIgnoreCase(aircFile.getMovId()))) {
							onVector = true;
					} 
				}
			}
			LOGGER.debug("Ficheiro no vetor:"+ onVector);
			// signFile reports errors only through the AIRCFile exception field, so success is
			// read afterwards as an empty or null exception.
			if (!onVector) {
				message.getAIRCFile().signFile(message.getParametrosAssinatura());
				// Telemetria de assinaturas: registar no DebugLogger.
				// Em caso de erro o AIRCFile fica com a exceção preenchida.
				boolean sucesso = StringUtil.isNullOrEmpty(message.getAIRCFile().getException());
				String base = message.getAIRCFile().getFilenameCheckout();
				String ext = message.getAIRCFile().getFilenameCheckoutExtension();
				// The file name is logged only when both parts are non-empty. Example: base "doc"
				// and extension "pdf" give "doc.pdf". A missing part gives null.
				String nomeFicheiro = (base != null && !base.isEmpty() && ext != null && !ext.isEmpty())
						? base + "." + ext : null;
				DebugLogger.logSign("SIGN", "sgdid=" + sgdid + " anxid=" + anxid,
						message.getAIRCFile().getLogin(), sucesso, nomeFicheiro);
			}
			else {
				// Blocked signing sets the message-level exception (not the AIRCFile one) and logs
				// a failed SIGN without a file name.
				message.setException("Não é possivel assinar o documento pois este encontra-se aberto para edição. Feche-o e tente novamente");
				// Assinatura bloqueada por ficheiro aberto - registar como falhada
				DebugLogger.logSign("SIGN", "sgdid=" + sgdid,
						message.getAIRCFile().getLogin(), false, null);
			}
		    
		    // The reply is always sent, after signing or after the block.
		    ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
		     
		    
		}
		
		private void sign( ChannelHandlerContext ctx, WebSocketMessage message, boolean todosAssinados) {
			
			 boolean onVector = false;
		    String sgdid = message.getAIRCFile().getSgdid();
		    String anxid = message.getAIRCFile().getAnxid();
		    String movid = message.getAIRCFile().getMovId();
		 
			 synchronized(Application.FILE_VECTOR) {
				 for (AIRCFile aircFile: Application.FILE_VECTOR) {
					if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
						anxid.equalsIgnoreCase(aircFile.getAnxid()) &&
						(movid ==  null || movid.equalsIgnoreCase(aircFile.getMovId()))) {
							onVector = true;
					} 
				}
			}
			LOGGER.debug("Ficheiro no vetor:"+ onVector);
			if (!onVector) {
				message.getAIRCFile().signFile(message.getParametrosAssinatura());
			}
			else {
				message.setException("Não é possivel assinar o documento pois este encontra-se aberto para edição. Feche-o e tente novamente");
			}
		    
		   if (todosAssinados) {
			   ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
		   }
		}
		
		/**
		 * Signs several documents whose data arrives as a JSON array string in the AIRCFile's
		 * sgdid field. Signing with the citizen card ("parametroAssinatura" not "0") uses one
		 * signFiles call, and other values sign the entries one by one.
		 */
		public void signMultiplosFicheiros(ChannelHandlerContext ctx, WebSocketMessage message)
		{
			try
			{
				// The signing folder is emptied before anything else. If that fails, the browser
				// gets an error reply and nothing is signed.
				message.getAIRCFile().cleanSIGNDirFolder("INICIO signMultiplosFicheiros");
			} catch (IOException e)
			{
			   
			    	message.setException("Ocorreu um erro ao limpar a pasta temporária.");
				    ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
					return;
			}
			 boolean onVector = false;
			LOGGER.debug("Ficheiro no vetor:"+ onVector);
			
			LOGGER.debug("Multiplos SGDID's:" + message.getAIRCFile().getSgdid());
			
			// Each entry is expected to carry sgdid, ch_sgdid and tpdocdesig, and the first entry
			// also parametroAssinatura and parametroLocalidade. The array must be non-empty
			// because index 0 is read next.
			JsonArray entries = new JsonParser().parse(message.getAIRCFile().getSgdid()).getAsJsonArray();
			
			LOGGER.debug("ENTRIES: " + entries.toString());
			
			String UsaCCParametroAssinatura = message.getParametrosAssinatura().getSignUsarCC();
			// toString on a JsonElement gives JSON text, so quotes are stripped. Example: the
			// string "0" becomes \"0\" and then 0. The value is taken from the first entry only
			// and applies to the whole batch.
			String assinaComCC = (entries.get(0).getAsJsonObject()).get("parametroAssinatura").toString().replace("\"", "");
			String parametroLocalidade = (entries.get(0).getAsJsonObject()).get("parametroLocalidade").toString().replace("\"", "");
			
			LOGGER.debug("ASSINA COM CC: "+ assinaComCC); 
			LOGGER.debug("UsaCCParametroAssinatura CC: "+ UsaCCParametroAssinatura);
			LOGGER.debug("PARAMETRO LOCALIDADE: "+ parametroLocalidade);
			
			// The grouped result is passed only to signFiles, so the one-by-one path does not use
			// it.
			JsonObject ficheirosOrganizadosTipoDocumento = reorganizaFicheirosPorTipoDocumento(entries);
			
			LOGGER.debug("FICHEIROS ORGANIZADOS TIPO DOCUMENTO: " + ficheirosOrganizadosTipoDocumento.toString());
			
			// numDocs sizes the arrays handed to signFiles.
			Integer numDocs = entries.size();
			
			if (assinaComCC.equals("0"))
			{
			
				// The same AIRCFile object is reused: its sgdid and chSgdIdAt are overwritten for
				// each entry before sign runs, so each call works on the current entry.
				for (JsonElement obj : entries)
				{
					LOGGER.debug("OBJ SGDID: " + obj.toString());
					
					String sgdid = obj.getAsJsonObject().get("sgdid").toString().replace("\"", "");
					String ch_sgdid = obj.getAsJsonObject().get("ch_sgdid").toString().replace("\"", "");
					
					message.getAIRCFile().setSgdid(sgdid);
					message.getAIRCFile().setChSgdIdAt(ch_sgdid);
					
					// JsonElement.equals compares content, so the reply flag is true for the last
					// entry and for any earlier entry identical to it.
					if (entries.get(entries.size() - 1).equals(obj))
						sign(ctx, message, true);
					else
						sign(ctx, message, false);
				}
				
			}
			else
			{
			
				// Citizen-card path: collects all identifiers, checks the vector, then makes one
				// signFiles call for the whole batch.
				try
				{
					List<String> sgdIdsArray = new ArrayList<>();
			       	List<String> ch_sgdid_array = new ArrayList<>();
			        List<JsonObject> dadosDocs = new ArrayList<>();
					
					for (JsonElement obj : entries)
					{
						
						// tipoDocId is read from the first entry on every iteration and is only
						// logged.
						String tipoDocId = (entries.get(0).getAsJsonObject()).get("tipodocid").toString().replace("\"", "");
						
						LOGGER.debug("tipoDocId:" + tipoDocId);
						
						String sgdid = obj.getAsJsonObject().get("sgdid").toString().replace("\"", "");
						
						LOGGER.debug("OBJ SGDID: " + sgdid);
						
						String ch_sgdid = obj.getAsJsonObject().get("ch_sgdid").toString().replace("\"", "");
						
						LOGGER.debug("OBJ CH_SGDID: " + ch_sgdid);
						
						// pathdoc keeps its JSON quotes here and is only logged.
						String filepath = obj.getAsJsonObject().get("pathdoc").toString();
						
						LOGGER.debug("FILEPATH: " + filepath);
						
						LOGGER.debug("Filepath: " + filepath);
						
						sgdIdsArray.add(sgdid);
						
						 message.getAIRCFile().setSgdid(sgdid);
						 ch_sgdid_array.add(ch_sgdid);
						 message.getAIRCFile().setChSgdIdAt(ch_sgdid);
						 
						 	LOGGER.debug("SGDID Encontrado: " + obj.toString());
							// As entradas não trazem anxid nem movid: o documento aberto é o do mesmo sgdid
							String anxid = null;
						    String movid = null;
							 // onVector is never reset, so one tracked document with a matching
							 // sgdid blocks the whole batch.
							 synchronized(Application.FILE_VECTOR) {
								 for (AIRCFile aircFile: Application.FILE_VECTOR) {
									if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
										(anxid == null || anxid.equalsIgnoreCase(aircFile.getAnxid())) &&
										(movid ==  null || movid.equalsIgnoreCase(aircFile.getMovId()))) {
											onVector = true;
									} 
								}
							}
					}
				
				
			LOGGER.debug("Ficheiro no vetor:"+ onVector);
			if (!onVector) {
				
				// dadosDocs stays empty, so this toArray yields an array of numDocs nulls.
				// signFiles receives message and ctx, and no reply is written here on this path.
				message.getAIRCFile().signFiles(sgdIdsArray.toArray(new String[numDocs]), ch_sgdid_array.toArray(new String[numDocs]), dadosDocs.toArray(new JsonObject[numDocs]), message, ctx, ficheirosOrganizadosTipoDocumento);
			}
			else {
				// Blocked batch: one exception reply covers all documents, and signFiles is not
				// called.
				message.setException("Não é possivel assinar os documentos, existe um ficheiro aberto para edição. Feche-o e tente novamente");
				ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			}
			
				}
				catch (Exception e)
				{
					// Any exception in the card path becomes the message exception text and is
					// sent back to the browser.
					LOGGER.debug("Ocorreu um erro:" + e.getLocalizedMessage());
					message.setException(e.getLocalizedMessage());
					ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
					LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
				}
			}
			
		    
		    
		}
		/**
		 * Groups the entries by their tpdocdesig value, in order of first appearance. Keys are the
		 * raw JSON text, quotes included, and each group holds the entries serialised as JSON
		 * strings. Example: A and C with "Fatura", B with "Recibo" give keys "\"Fatura\"" holding
		 * [A, C] and "\"Recibo\"" holding [B].
		 */
		private JsonObject reorganizaFicheirosPorTipoDocumento(JsonArray tiposDoc) {
			ArrayList<String> tiposDocumentos = new ArrayList<>();
			JsonObject docsByTipoDoc = new JsonObject();
			
			for (JsonElement item : tiposDoc) {
				// indexOf on the list keeps each designation once, and the list order gives the
				// order of the groups.
				if(tiposDocumentos.indexOf(item.getAsJsonObject().get("tpdocdesig").toString()) == -1){
					tiposDocumentos.add(item.getAsJsonObject().get("tpdocdesig").toString());
				}
			}

			for (String tipodocdesig: tiposDocumentos) {
				JsonArray grupo = new JsonArray();
				
				// Each designation rescans all entries, so the work grows with designations times
				// entries.
				for (JsonElement item : tiposDoc) {
					if(item.getAsJsonObject().get("tpdocdesig").toString().equals(tipodocdesig)) {
						grupo.add(item.getAsJsonObject().toString());
					}
				}
				docsByTipoDoc.add(tipodocdesig, grupo);
			}
			
			return docsByTipoDoc;
		}
		
		/**
		 * Signs a movement file with no vector check. Success is read afterwards from the movement
		 * file's exception field, and the result is logged as SIGN-MOV.
		 */
		private void signMovimento(ChannelHandlerContext ctx, WebSocketMessage message) {
			message.getAIRCMovFile().signMovFile(message.getParametrosAssinatura());
			  
			// Regista o resultado da assinatura no DebugLogger; a assinatura falhou
			// se o ficheiro de movimento ficou com a exceção preenchida.
			boolean signMovOk = StringUtil.isNullOrEmpty(message.getAIRCMovFile().getException());
			DebugLogger.logSign("SIGN-MOV", "movid=" + message.getAIRCMovFile().getMovId(),
					message.getAIRCMovFile().getLogin(), signMovOk);

			  ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			
		}
		
		/**
		 * Signs a generated file in the same way. Success means an empty exception, and the log
		 * identifies the file by its chSgdid.
		 */
		private void signFileGen(ChannelHandlerContext ctx, WebSocketMessage message) {
			message.getAircFileGen().signFileGen(message.getParametrosAssinatura());

			boolean signGenOk = StringUtil.isNullOrEmpty(message.getAircFileGen().getException());
			DebugLogger.logSign("SIGN-GEN", "sgdid=" + message.getAircFileGen().getChSgdid(),
					message.getAircFileGen().getLogin(), signGenOk);

			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));	
			
		}
		
		/**
		 * Reads citizen card data into the message's dadoscc field. A true tipodadoscc reads the
		 * public data, and false reads the data that requires the PIN.
		 */
		private void ledadoscc(ChannelHandlerContext ctx, WebSocketMessage message) {
			String dados = "";
			
			LeDadosCartaoCidadao cartaoCidadao = new LeDadosCartaoCidadao();
			
			if(message.getTipodadoscc()) {
				dados  = cartaoCidadao.getDadosPublicos();
				message.setDadoscc(dados);
			}
			else {
				dados = cartaoCidadao.getDadosComPin();
				message.setDadoscc(dados);
			}
			
			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			// The serialised empty string is logged instead of the message, so the card data does
			// not reach the debug log.
			LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson("")));				
		}
		
		/**
		 * Reconciles the vector entry for the document the same way open does (no possession or
		 * zombie handling), then forces a check-in of the resulting AIRCFile. A document not in
		 * the vector gets the reply unchanged.
		 */
		private void convertPdf(ChannelHandlerContext ctx, WebSocketMessage message) {
			  boolean onVector = false;
			    String sgdid = message.getAIRCFile().getSgdid();
			    String anxid = message.getAIRCFile().getAnxid();
			 
				 synchronized(Application.FILE_VECTOR) {
					 for (AIRCFile aircFile: Application.FILE_VECTOR) {
						if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
							anxid.equalsIgnoreCase(aircFile.getAnxid())) {
								onVector = true;
								// Preservar alterações locais não sincronizadas no VETOR
								if (aircFile.getTempFile() != null && aircFile.getTempFile().exists()) {
									if (aircFile.wasCheckedIn() || ("R".equalsIgnoreCase(aircFile.getAccessType()) && aircFile.getTempFile().delete())) {
										// se está checked in e ainda existe no disco é porque já foram enviadas e nesse caso
										// vamos usar a nova versão
										// Se o acesso é Read Only podemos apagar sempre
										Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
									} else {
										message.setAIRCFile(aircFile);
									}
								} else {
									Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
								}
						} 
					}
				}
				if (onVector) {
					// After reconciliation the message holds either the kept local copy or the
					// incoming file, and forceCheckIn acts on that object.
					message.getAIRCFile().forceCheckIn();
				}
			    
			    ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format (SENT_MESSAGE, (new Gson()).toJson(message)));			
		}
		
		/**
		 * Same reconciliation as convertPdf, then asks the resulting AIRCFile to close its file
		 * when the document is tracked. The reply is not written to the debug log.
		 */
		private void test(ChannelHandlerContext ctx, WebSocketMessage message) {
			  boolean onVector = false;
			    String sgdid = message.getAIRCFile().getSgdid();
			    String anxid = message.getAIRCFile().getAnxid();
			 
				 synchronized(Application.FILE_VECTOR) {
					 for (AIRCFile aircFile: Application.FILE_VECTOR) {
						 LOGGER.debug("A iterar:"+aircFile.getSgdid());
						 
						if (sgdid.equalsIgnoreCase(aircFile.getSgdid()) && 
							anxid.equalsIgnoreCase(aircFile.getAnxid())) {
								LOGGER.debug("Documento encontrado *****: aircFile:"+ aircFile.toString());
								onVector = true;
								// Preservar alterações locais não sincronizadas no VETOR
								if (aircFile.getTempFile() != null && aircFile.getTempFile().exists()) {
									if (aircFile.wasCheckedIn() || ("R".equalsIgnoreCase(aircFile.getAccessType()) && aircFile.getTempFile().delete())) {
										// se está checked in e ainda existe no disco é porque já foram enviadas e nesse caso
										// vamos usar a nova versão
										// Se o acesso é Read Only podemos apagar sempre
										Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
									} else {
										message.setAIRCFile(aircFile);
									}
								} else {
									Application.FILE_VECTOR.set(Application.FILE_VECTOR.indexOf(aircFile), message.getAIRCFile());
								}
						} 
					}
				}
				if (onVector) {
					message.getAIRCFile().tryToCloseFile();
				}
			    
			    ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
		}
		
	  /** O motivo de um fecho WebSocket leva no máximo 123 bytes (UTF-8): um mais longo é cortado. */
	  private static String motivoFecho(String motivo) {
		  // Drops one character per pass until the UTF-8 encoding fits. Example: 130 ASCII
		  // characters need 7 passes to reach 123 bytes, and accented letters count as two bytes.
		  // Null is returned unchanged.
		  while (motivo != null && motivo.getBytes(StandardCharsets.UTF_8).length > 123) {
			  motivo = motivo.substring(0, motivo.length() - 1);
		  }
		  return motivo;
	  }

	  /**
	   * The entry point begins with no session renewal and no new session tried. Both flags are
	   * then tracked through the recursive overload.
	   */
	  private boolean authenticationCheck(WebSocketMessage message) throws Exception {
		  return authenticationCheck(message, false, false);
	  }

	  /**
	   * Verifica a autenticação no servidor (acc=2).
	   * Em 401 com SESSION_EXPIRED tenta recuperar a sessão via {@link CtrlSessao} e repete a verificação;
	   * em 426 lança {@link UpdateRequiredException} com o URL de atualização.
	   */
	  private boolean authenticationCheck(WebSocketMessage message, boolean renewAttempted, boolean newSessionAttempted) throws Exception {
		  boolean res = false;
		  
		  try {
			  // The servlet is AIRCtray on the intranet and AIRCtray.asp otherwise. Host, context
			  // path, ecmsi and version are joined without URL encoding.
			  String servletName = "AIRCtray" + (message.isIntranet() ? "" : ".asp");
			  String currentVersion = Application.getAppProps().getProperty("app.version", "25.00.00");
			  String url = message.getHost() + "/" + message.getContextPath() + "/" + servletName +"?acc=2&ecmsi="+ message.getEcmsi() + "&airctray_version=" + currentVersion;
			  // O ecmsi é um identificador de sessão e não é escrito no log
			  String urlLog = message.getHost() + "/" + message.getContextPath() + "/" + servletName +"?acc=2&ecmsi=***&airctray_version=" + currentVersion;
				LOGGER.info("A verificar autenticação no url:"+urlLog + " \nisIntranet:"+ message.isIntranet() +")");
			  HttpURLConnection conn;
				
			// https is chosen by the host's scheme prefix, ignoring case.
			boolean isServerSSL = message.getHost().toLowerCase().startsWith("https");
			conn = isServerSSL ? (HttpsURLConnection)(new URL(url)).openConnection() : (HttpURLConnection)(new URL(url)).openConnection();
			conn.setUseCaches(false);
			// A 10-second connect timeout and a 60-second read timeout keep a slow server from
			// holding the Netty handler thread indefinitely.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.connect();
			int code = conn.getResponseCode();
			if (code == 200)
			{
					String user = conn.getHeaderField("X-AIRC-USERNAME");
					LOGGER.info("Utilizador obtido do servidor:" +  user  + " na origem:"+ conn.getHeaderField("X-AIRC-ORIGEM"));
					// Com sucesso garante que fica novamente com o ECMSI ativo
					synchronized(Application.FILE_VECTOR) {
						 Application.FILE_VECTOR.stream()
						 	.filter (aircFile -> aircFile.getHost().equals(message.getHost()))
						 	.filter (aircFile -> aircFile.getContextPath().equals(message.getContextPath()))
						 	.filter (aircFile -> aircFile.getLogin().equals(user))
						 	.forEach((aircFile) -> 
						 		{ 
						 			aircFile.setEcmsi(message.getEcmsi()); 
						 			aircFile.setErrorCount(0);
						 			aircFile.setBrowserAutenticacaoAberto(false);
						 		}
							);
					}
					// Fecha a notificação de sessão expirada se estiver aberta para este login
					CtrlWindowsInterfaceToast.fecharSeAberto(user, message.getHost());
					DebugLogger.logAutenticacao(user, true, "");
					conn.disconnect();
					res = true;
			} 
			else if (code == 426) {
				// Versão desatualizada: mecânica de auto-update
				String bodyJson = CtrlFileServer.lerBodyErro(conn);
				if (bodyJson == null || bodyJson.trim().isEmpty()) {
					try {
						bodyJson = UrlUtil.contentStreamToString(conn.getInputStream());
					} catch (Exception ignore) {}
				}
				LOGGER.warn("[authenticationCheck] HTTP 426 body={}", bodyJson);

				// 426 dispara o download do instalador indicado no updateUrl do body.
				String updateUrl = null;
				// A body that is not JSON or lacks updateUrl is ignored here and leads to the
				// generic exception below.
				try {
					JsonObject jsonUpdate = new Gson().fromJson(bodyJson, JsonObject.class);
					if (jsonUpdate != null && jsonUpdate.has("updateUrl")) {
						updateUrl = jsonUpdate.get("updateUrl").getAsString();
					}
				} catch (Exception ignore) {}

				if (updateUrl == null || updateUrl.isEmpty()) {
					// Sem updateUrl não se sabe onde está o instalador da versão nova
					LOGGER.warn("[authenticationCheck] HTTP 426 sem updateUrl no body");
					throw new Exception("Versão do AIRCtray desatualizada e o servidor não indicou a atualização.");
				}

				LOGGER.warn("[authenticationCheck] HTTP 426 - versão desatualizada, updateUrl={}", updateUrl);
				// preflight catches this exception type to notify the browser and start the
				// installer download.
				throw new UpdateRequiredException(updateUrl);
			}
			else if (code == 401) {
				// Usa o body JSON para identificar o tipo de erro.
				String bodyJson = CtrlFileServer.lerBodyErro(conn);
				// The JSON error code in the body separates an expired session from other 401
				// failures.
				String errorCode = CtrlFileServer.extrairErrorCode(bodyJson);
				LOGGER.error("[authenticationCheck] HTTP 401 errorCode=" + errorCode);
				final String login = message.getLogin();
				if ("SESSION_EXPIRED".equals(errorCode)) {
					if (!renewAttempted) {
						LOGGER.info("[authenticationCheck] SESSION_EXPIRED - a tentar RENEW_SESSION para login: " + login);
						DebugLogger.logSessaoRenovar(login != null ? login : "", false, "sessão expirada no preflight - a renovar");
					}
					if (!newSessionAttempted) {
						LOGGER.info("[authenticationCheck] A tentar NEW_SESSION para login: " + login);
						DebugLogger.logSessaoCriar(login != null ? login : "", false, "RENEW falhou no preflight - a criar");
					}
					// Recovery returns a new ecmsi and the flags for the attempts already made.
					// The flags are fed into the recursive call, so the log lines above print only
					// for attempts not yet made.
					CtrlSessao.Resultado resultado = CtrlSessao.tentarRecuperarSessao(
							message.getHost(), message.getContextPath(), login,
							message.getEcmsi(),
							0,
							"authenticationCheck",
							renewAttempted,
							newSessionAttempted,
							null,
							true,
							null,
							true,
							null);
					// The recovered ecmsi replaces the message's ecmsi, so the retried URL and, on
					// success, the tracked files use it. The retry happens only while recovery
					// returns a non-null ecmsi.
					if (resultado.getEcmsi() != null) {
						message.setEcmsi(resultado.getEcmsi());
						return authenticationCheck(message, resultado.isRenewTentado(), resultado.isNewSessionTentado());
					}
					LOGGER.error("[authenticationCheck] Sem recuperação de sessão possível para login: " + login);
					DebugLogger.logAutenticacao(login != null ? login : "", false, "SESSION_EXPIRED - renovação falhou");
					throw new Exception("Sessão expirada. Não foi possível renovar a sessão." +
					                    "<br/>Por favor autentique-se novamente no portal.");
				}
				// A 401 with any other error code is logged and thrown, with <br/> markup in the
				// message text.
				String erroDescricao = "Falha na autenticação servidor.";
				LOGGER.error(erroDescricao + " Código " + code + " Detalhe:" + conn.getResponseMessage() + " Body:" + bodyJson);
				DebugLogger.logAutenticacao(login != null ? login : "", false, "HTTP " + code + " " + errorCode);
				throw new Exception(erroDescricao + " Código " + code + "<br/>Descrição:" + conn.getResponseMessage() + "<br/>");
			}
			else {
				// Outros códigos (404, 500, ...)
				res = false;
				// For other status codes the error stream is logged before throwing. res is never
				// returned on this path.
				String erroDescricao = "Falha na autenticação servidor.";
				LOGGER.error(erroDescricao + " Código " + code + " Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + UrlUtil.contentStreamToString(conn.getErrorStream()));
				String login = message.getLogin() != null ? message.getLogin() : "";
				DebugLogger.logAutenticacao(login, false, "HTTP " + code);
				throw new Exception(erroDescricao + " Código " + code + "<br/>Descrição:" + conn.getResponseMessage() + "<br/>");
			}
			return res;
		} catch (IOException e) {
			res = false;
			e.printStackTrace();
			DebugLogger.logExcecao("AUTH", e.getLocalizedMessage());
			throw new Exception("Falha na autenticação (IOException).<br/>Detalhe:"+ e.getLocalizedMessage()+ "<br/>");
		}
		
	  }
	  
	  
	  /**
	   * Sends a second acc=2 request (without the version parameter) and compares the server's
	   * X-AIRC-USERNAME header with the JVM's user.name. Any non-200 status throws.
	   */
	  private boolean authorizationCheck(WebSocketMessage message) throws Exception {
			boolean res = false;
			
			try {
				String servletName = "AIRCtray" + (message.isIntranet() ? "" : ".asp");
				String url =   message.getHost() + "/" + message.getContextPath() + "/" + servletName +"?acc=2&ecmsi="+ message.getEcmsi();
				// O ecmsi é um identificador de sessão e não é escrito no log
				String urlLog = message.getHost() + "/" + message.getContextPath() + "/" + servletName +"?acc=2&ecmsi=***";
					LOGGER.info("A verificar no seguinte url:"+urlLog + " \nisIntranet:"+ message.isIntranet() +")");
				HttpURLConnection conn = null;
				
				boolean isServerSSL = message.getHost().toLowerCase().startsWith("https");
			
				if(isServerSSL){
					conn = (HttpsURLConnection) (new URL(url)).openConnection();
				} else {
					conn = (HttpURLConnection) (new URL(url)).openConnection();
				}
			
				
				conn.setUseCaches(false);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(60000);
				conn.connect();
				if (conn.getResponseCode() != 200)
				{
					String erroDescricao = "Falha na autorização servidor.";
					LOGGER.error(erroDescricao + " Código "+conn.getResponseCode()+"Detalhe:" + conn.getResponseMessage() + " Conteúdo página:" + UrlUtil.contentStreamToString(conn.getErrorStream()));
					String login = message.getLogin() != null ? message.getLogin() : (message.getAIRCFile() != null ? message.getAIRCFile().getLogin() : "");
					DebugLogger.logAutenticacao(login, false, "autorização HTTP " + conn.getResponseCode());
					throw new Exception(erroDescricao + " Código "+conn.getResponseCode()+"<br/>Descrição:" + conn.getResponseMessage()  + "<br/>");
				} 
				else {
					String user = conn.getHeaderField("X-AIRC-USERNAME");
					LOGGER.debug("Utilizador obtido do servidor:" +  user  + " na origem:"+ conn.getHeaderField("X-AIRC-ORIGEM"));
					// Valida o utilizador local contra o utilizador remoto
					res = user.equals(System.getProperty("user.name"));
					DebugLogger.logAutenticacao(user, res, res ? "" : "utilizador local ≠ utilizador remoto (multiuser)");
					conn.disconnect();
				}
				return res;
			} catch (IOException e) {
				e.printStackTrace();
				DebugLogger.logExcecao("AUTORIZAÇÃO", e.getLocalizedMessage());
				throw new Exception("Falha na autorização (IOException).<br/>Detalhe:"+ e.getLocalizedMessage()+ "<br/>");
			}
			
	  }
	  
	  
}
