/*
 * Drives a two-phase batch signing flow for documents fetched from a file server. It shows a small
 * always-on-top progress window for each phase and reports to the browser over a Netty WebSocket
 * channel. The first constructor starts a ProgressWorker that checks out every sgdid in parallel
 * through Runner tasks. When all finish with no error in the shared message, the worker builds a
 * second frame on the Swing event thread through the other constructor, which calls
 * lancaDialogAssinatura to sign the PDFs with CtrlPdfSigner; on success a second ProgressWorker
 * checks each signed file back in and sends per-file MULTISIGN_PROGRESS events plus a final
 * message. One DocsInfo object is shared across both phases, and its enviaOuRecebe flag, not the
 * frame field of the same name, selects the branch doInBackground runs.
 */
package pt.airc.tray.dialogs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlPdfSigner;
import pt.airc.tray.debug.DebugLogger;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.threads.Runner;
import pt.airc.tray.util.SwingUtil;
import pt.airc.tray.websockets.WebSocketMessage;

/**
 * JProgressBarEnviaDocumentos - Janela de progresso (Segoe UI, fundo branco).
 */
public class JProgressBarEnviaDocumentos extends JFrame {

	private static final long serialVersionUID = 3222414362661843248L;
	private static final Logger LOGGER = LoggerFactory.getLogger(JProgressBarEnviaDocumentos.class.getCanonicalName());

	/**
	 * Format for the debug lines that record each JSON payload written to the channel; %1$s takes
	 * the serialized message.
	 */
	private static final String SENT_MESSAGE = "Sent message: %1$s";

	/**
	 * Shared with every ProgressWorker built from this frame: the checkout phase fills it, and the
	 * checkin phase reads the signed documents' data back from the same instance.
	 */
	public DocsInfo docsInfo;
	public String[] sgdids;
	public String[] ch_sgdids;
	public AIRCFile aircfiles;
	/**
	 * Only stored and returned by its accessors here; the worker chooses between checkout and
	 * checkin from docsInfo.isEnviaOuRecebe(), not from this field.
	 */
	public boolean enviaOuRecebe;
	public ChannelHandlerContext ctx;
	public WebSocketMessage message;

	/**
	 * Passed through to CtrlPdfSigner.multiSignPDF; recolheCaminhosDocsPorTipoDoc shows the shape
	 * this code reads from it: one JSON array per key.
	 */
	public JsonObject ficheirosOrganizadosTipoDocumento;

	public JProgressBarEnviaDocumentos() {
	}

	/**
	 * Starts the checkout phase: success and enviaOuRecebe in docsInfo both start false, so the
	 * worker takes its checkout branch and afterwards decides whether signing runs.
	 */
	public JProgressBarEnviaDocumentos(String[] sgdids, String[] ch_sgdids,
			AIRCFile aircfiles, WebSocketMessage message,
			ChannelHandlerContext ctx,
			JsonObject ficheirosOrganizadosTipoDocumento) {

		// Read once so that every size, border and font below scales with the screen; s does the
		// conversion.
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();

		setAlwaysOnTop(true);
		DummyFrame.aplicarIcone(this);

		setTitle("AIRCtray");
		// The close button does nothing, so the window goes away only through the dispose calls in
		// ProgressWorker.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(s(420, dpi), s(110, dpi));
		SwingUtil.centrarNoEcra(this, null);
		setResizable(false);

		docsInfo = new DocsInfo();
		docsInfo.setSuccess(false);
		docsInfo.setEnviaOuRecebe(false);

		this.message = message;
		this.ctx = ctx;
		this.aircfiles = aircfiles;
		this.sgdids = sgdids;
		this.ch_sgdids = ch_sgdids;
		this.ficheirosOrganizadosTipoDocumento = ficheirosOrganizadosTipoDocumento;

		LOGGER.debug("->->->JJJPPPPEEEDDD:" + Arrays.toString(ch_sgdids));
		LOGGER.debug("->->->JJJPPPPEEEDDD sgdids:" + Arrays.toString(sgdids));

		JPanel contentPane = new JPanel(new BorderLayout(0, s(8, dpi)));
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(s(16, dpi), s(20, dpi), s(16, dpi), s(20, dpi)));

		JLabel labelProgresso = new JLabel("A recolher ficheiros para assinar...");
		labelProgresso.setFont(new Font("Segoe UI", Font.PLAIN, s(11, dpi)));
		labelProgresso.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

		JProgressBar progress = new JProgressBar();
		progress.setStringPainted(true);

		contentPane.add(labelProgresso, BorderLayout.NORTH);
		contentPane.add(progress, BorderLayout.CENTER);

		setContentPane(contentPane);

		// The worker runs off the event thread and execute returns at once, so the constructor
		// finishes before any checkout task completes.
		ProgressWorker worker = new ProgressWorker(contentPane, progress, docsInfo, this.sgdids, this.ch_sgdids,
				this.aircfiles, this.message, this.ctx, this.ficheirosOrganizadosTipoDocumento);
		worker.execute();
	}

	/**
	 * Starts the signing phase with the DocsInfo the checkout phase filled; setting enviaOuRecebe
	 * true makes any worker built from it run the checkin branch. Signing runs inside the
	 * constructor, so construction returns only after lancaDialogAssinatura does, and errors from
	 * it are logged rather than thrown.
	 */
	public JProgressBarEnviaDocumentos(AIRCFile aircfiles, DocsInfo docsinfo, WebSocketMessage message,
			ChannelHandlerContext ctx, JsonObject ficheirosOrganizadosTipoDocumento) throws Exception {

		setAlwaysOnTop(true);
		DummyFrame.aplicarIcone(this);

		setTitle("AIRCtray");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// No size is set here; the window is sized and shown only in the success path of
		// lancaDialogAssinatura.
		setResizable(false);

		this.aircfiles = aircfiles;
		this.docsInfo = docsinfo;
		this.docsInfo.setEnviaOuRecebe(true);

		LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< LANÇA DIALOG ASSINATURA >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< LANÇA DIALOG ASSINATURA >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< LANÇA DIALOG ASSINATURA >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		try {
			lancaDialogAssinatura(docsInfo, aircfiles, this, message, ctx, ficheirosOrganizadosTipoDocumento);
		} catch (Exception e) {
			LOGGER.error("Erro ao lançar dialog de assinatura", e);
		}
	}

	/**
	 * Signs the local files and then picks the next step from the accessType of aircfiles:
	 * anything other than "R" starts the checkin worker, while "R" means a cancelled or failed
	 * signature. The constructor passes itself as jProgressBarEnviaDocumentos, so the sizing on
	 * this and the setVisible on the argument act on one window.
	 */
	public void lancaDialogAssinatura(DocsInfo docsInfo, AIRCFile aircfiles,
			JProgressBarEnviaDocumentos jProgressBarEnviaDocumentos,
			WebSocketMessage message, ChannelHandlerContext ctx,
			JsonObject ficheirosOrganizadosTipoDocumento) throws Exception {

		LOGGER.debug("[ASSINATURA] Início lancaDialogAssinatura - EDT: " + SwingUtilities.isEventDispatchThread());
		LOGGER.debug("[ASSINATURA] aircfiles: " + aircfiles);
		LOGGER.debug("[ASSINATURA] accessType atual: " + (aircfiles != null ? aircfiles.getAccessType() : "NULL_AIRCFILES"));
		LOGGER.debug("[ASSINATURA] docsInfo.localFilePaths: " + (docsInfo != null ? docsInfo.getLocalFilePaths() : "NULL_DOCSINFO"));

		// Matched by prefix on the upper-cased os.name, so "Windows 11" passes while "Linux" goes
		// to the else branch.
		String osName = System.getProperty("os.name");
		boolean sucesso = false;

		if (osName.toUpperCase().startsWith("WINDOWS")) {
			LOGGER.debug("[ASSINATURA] A chamar multiSignPDF...");
			String excepcao = CtrlPdfSigner.multiSignPDF(aircfiles,
					docsInfo.getLocalFilePaths(),
					message.getParametrosAssinatura(),
					aircfiles.getFileSignDir(),
					ficheirosOrganizadosTipoDocumento);

			LOGGER.debug("[ASSINATURA] multiSignPDF retornou excepcao: '" + excepcao + "'");
			LOGGER.debug("[ASSINATURA] accessType após multiSignPDF: " + (aircfiles != null ? aircfiles.getAccessType() : "NULL"));

			// multiSignPDF reports success with an empty string; null or any text counts as
			// failure, and that text becomes the exception shown to the browser.
			sucesso = excepcao != null && excepcao.length() == 0;
			LOGGER.debug("[ASSINATURA] sucesso: " + sucesso);

			if (!sucesso) {
				LOGGER.debug("[ASSINATURA] INSUCESSO MULTISIGN: " + excepcao);
				aircfiles.setException(excepcao);
				aircfiles.setWasClosed(true);
				// Setting "R" here also steers the decision below into the cancel/error branch,
				// where the early return prevents a second message.
				aircfiles.setAccessType("R");
				docsInfo.setSuccess(false);
				message.setException(excepcao);

				// The failure is reported to the browser at once; the accessType "R" branch below
				// then sends nothing more.
				ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
				LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(message)));
			}
		} else {
			LOGGER.debug("[ASSINATURA] Sistema operativo não suportado: " + osName);
			// Sent at once like the Windows failure; sucesso stays false, so the branch below
			// returns right after its audit entries.
			docsInfo.setSuccess(false);
			aircfiles.setException("Esta funcionalidade não permite assinar ficheiros no sistema operativo");
			message.setException("Esta funcionalidade não permite assinar ficheiros no sistema operativo");
			aircfiles.setWasClosed(true);
			aircfiles.setAccessType("R");
			docsInfo.setSuccess(false);

			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(message)));
		}

		// Both failure paths set "R", so reaching the not-"R" branch implies sucesso is true; "R"
		// together with sucesso true means accessType was already "R" or became "R" during
		// multiSignPDF, and that case is reported as a cancellation.
		String accessTypeAtual = (aircfiles != null) ? aircfiles.getAccessType() : null;
		LOGGER.debug("[ASSINATURA] accessType antes da decisão checkin/cancelar: '" + accessTypeAtual + "'");

		// Verificar se cancelou a assinatura ou ocorreu erro
		if (!"R".equals(accessTypeAtual)) {
			LOGGER.debug("[ASSINATURA] <<< SUCESSO NA ASSINATURA - a lançar worker de checkin >>>");
			LOGGER.debug("[ASSINATURA] docsInfo.dadosDocsAssinados.size: " + docsInfo.getDadosDocsAssinados().size());

			// Auditoria: registar cada documento assinado com sucesso
			String loginUtilizador = message.getLogin();
			// Each entry's "nomeficheiro" holds the name without extension, so ".pdf" is appended
			// for the audit line; an entry lacking that key makes get return null and the call
			// throw.
			for (JsonObject dadosDoc : docsInfo.getDadosDocsAssinados()) {
				String nomeFich = dadosDoc.get("nomeficheiro").getAsString() + ".pdf";
				DebugLogger.logSign("MULTISIGN", nomeFich, loginUtilizador, true, nomeFich);
			}

			// The content is rebuilt for the checkin phase with the same DPI-scaled layout the
			// first constructor uses.
			int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			setSize(s(420, dpi), s(110, dpi));
			SwingUtil.centrarNoEcra(this, null);

			JPanel contentPane = new JPanel(new BorderLayout(0, s(8, dpi)));
			contentPane.setBackground(Color.WHITE);
			contentPane.setBorder(new EmptyBorder(s(16, dpi), s(20, dpi), s(16, dpi), s(20, dpi)));

			JLabel labelProgresso = new JLabel("A submeter ficheiros assinados...");
			labelProgresso.setFont(new Font("Segoe UI", Font.PLAIN, s(11, dpi)));
			labelProgresso.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

			JProgressBar progress = new JProgressBar();
			progress.setStringPainted(true);

			contentPane.add(labelProgresso, BorderLayout.NORTH);
			contentPane.add(progress, BorderLayout.CENTER);
			setContentPane(contentPane);

			jProgressBarEnviaDocumentos.setVisible(true);

			// Always true at this point, which makes the checkin worker enter its upload loop
			// instead of only disposing the window and reporting.
			docsInfo.setSuccess(sucesso);

			LOGGER.debug("[ASSINATURA] A executar ProgressWorker de checkin...");
			// This worker leaves sgdids, ch_sgdids and ficheirosOrganizadosTipoDocumento null, and
			// the checkin branch reads none of them.
			ProgressWorker worker = new ProgressWorker(contentPane, progress, docsInfo, aircfiles, message, ctx);
			worker.execute();
			LOGGER.debug("[ASSINATURA] ProgressWorker de checkin lançado.");
		} else {
			LOGGER.debug("[ASSINATURA] Assinatura cancelada ou com erro (accessType=R) - a notificar browser.");
			// Auditoria: registar cancelamento/insucesso na assinatura
			String loginUtilizador = message.getLogin();
			// Writes a failed audit entry for every local file, named by its last path component,
			// whether the cause was an error or a cancellation.
			for (String caminhoLocal : docsInfo.getLocalFilePaths()) {
				String nomeFich = new File(caminhoLocal).getName();
				DebugLogger.logSign("MULTISIGN", nomeFich, loginUtilizador, false, nomeFich);
			}
			// A false sucesso means a failure path above already wrote the message to the channel,
			// so returning here keeps the browser from receiving two.
			if (!sucesso) { // o erro já foi enviado ao browser acima
				return;
			}
			// Reached only when signing returned success but accessType ended as "R".
			docsInfo.setSuccess(false);
			aircfiles.setException("Ação cancelada");
			message.setException("Ação cancelada");
			aircfiles.setWasClosed(true);
			aircfiles.setAccessType("R");

			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(message)));
			LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(message)));
		}
		LOGGER.debug("[ASSINATURA] Fim lancaDialogAssinatura.");
	}


	/**
	 * Runs one phase off the event thread, chosen by docsInfo.isEnviaOuRecebe(): false spreads
	 * checkout over a thread pool and then triggers signing, true checks signed files back in one
	 * at a time. Published percentages reach the bar through process, and done forces it to 100.
	 */
	static public class ProgressWorker extends SwingWorker<Void,Integer> {

		private static final Logger LOGGER = LoggerFactory.getLogger(ProgressWorker.class.getCanonicalName());

		private final JProgressBar progress;

		public DocsInfo docsInfo;
		public String[] sgdids;
		public String[] ch_sgdids;
		public AIRCFile aircfiles;
		public JPanel panel;
		public ChannelHandlerContext ctx;
		public WebSocketMessage message;
		public JsonObject ficheirosOrganizadosTipoDocumento;

		/**
		 * Checkout constructor; ficheirosOrganizadosTipoDocumento is kept so it can be handed to
		 * the signing frame built after checkout.
		 */
		public ProgressWorker(final JPanel panel, final JProgressBar progress, final DocsInfo docsInfo, final String[] sgdids, final String[] ch_sgdids,
		        final AIRCFile aircfiles, final WebSocketMessage message, ChannelHandlerContext ctx,
		        JsonObject ficheirosOrganizadosTipoDocumento) {
			this.progress = progress;
			this.docsInfo = docsInfo;
			this.sgdids = sgdids;
			this.ch_sgdids = ch_sgdids;

			LOGGER.debug("->->->JJJPPPPEEEDDD2122:" + Arrays.toString(this.ch_sgdids));
			LOGGER.debug("->->->JJJPPPPEEEDDD222 sgdids:" + Arrays.toString(this.sgdids));

			this.aircfiles = aircfiles;
			this.message = message;
			this.ctx = ctx;
			this.panel = panel;
			this.ficheirosOrganizadosTipoDocumento = ficheirosOrganizadosTipoDocumento;
		}


		/**
		 * Checkin constructor: only the values the upload loop uses are set, so the array fields
		 * stay null.
		 */
		public ProgressWorker(final JPanel panel, final JProgressBar progress, final DocsInfo docsInfo,
		        final AIRCFile aircfiles, final WebSocketMessage message, ChannelHandlerContext ctx) {
			this.progress = progress;
			this.docsInfo = docsInfo;
			this.aircfiles = aircfiles;
			this.panel = panel;
			this.message = message;
			this.ctx = ctx;
		}

		/**
		 * Returns null on every path; results reach the browser only through messages written to
		 * ctx, either here or in the signing step that checkout hands over to.
		 */
		@Override public Void doInBackground() throws Exception {
			LOGGER.debug("ENVIA OU RECEBE : " + docsInfo.isEnviaOuRecebe());

			if(docsInfo.isEnviaOuRecebe()) {
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKIN>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKIN>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKIN>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				LOGGER.debug("[CHECKIN] EDT: " + SwingUtilities.isEventDispatchThread());
				LOGGER.debug("[CHECKIN] docsInfo.isSuccess: " + docsInfo.isSuccess());
				LOGGER.debug("[CHECKIN] docsInfo.dadosDocsAssinados.size: " + docsInfo.getDadosDocsAssinados().size());
				LOGGER.debug("[CHECKIN] aircfiles.accessType: " + (aircfiles != null ? aircfiles.getAccessType() : "NULL"));

				try {
					// lancaDialogAssinatura sets this true only after signing succeeded; when
					// false, the window is just closed and the message sent as it stands.
					if(docsInfo.isSuccess()) {
						LOGGER.debug("[CHECKIN] Todos os ficheiros foram assinados com sucesso.");
						LOGGER.debug("[CHECKIN] A realizar checkin dos ficheiros e a efetuar limpeza dos ficheiros e pastas temporárias.");

						int j = 0;
						int size = docsInfo.getDadosDocsAssinados().size();
						StringBuilder errosCheckin = new StringBuilder();

						for (JsonObject fileCheckedOutData : docsInfo.getDadosDocsAssinados()) {
							// j counts only files checked in, so a failed file does not advance
							// the bar: with three documents the values are 33, 66 and 100, and if
							// the second fails the third publishes 66. The 100L keeps the product
							// in long arithmetic.
							int progr = (int)(100L*(j+1)/size);

							String nomeFicheiro = fileCheckedOutData.get("nomeficheiro").getAsString();
							// Built from the sign directory and the document name: a name
							// "fatura1" gives fileSignDir + separator + "fatura1_signed.pdf".
							String tempFileSigned = aircfiles.getFileSignDir().concat(File.separator)
									.concat(nomeFicheiro+"_signed").concat(".pdf");
							LOGGER.debug("A enviar o ficheiro: " + tempFileSigned);
							// Cleared before each file so exception text left by the previous
							// document's checkin does not leak into this one's error detail.
							aircfiles.setException("");

							try {
								// The returned file becomes the temp file on aircfiles that
								// checkin uses; an IOException, such as a missing signed file,
								// skips this document with an error entry and a failed progress
								// event.
								aircfiles.setTempFile(getAircfiles().renomeiaFicheiroEliminaOriginal(
										new File(tempFileSigned),
										nomeFicheiro,
										"pdf"
								));
							} catch (IOException e) {
								String errorMessage = "Ficheiro assinado não encontrado para checkin: " + tempFileSigned;
								LOGGER.error(errorMessage, e);
								errosCheckin.append(errorMessage).append("<br/>");
								enviaProgressoAssinatura(nomeFicheiro, false);
								continue;
							}

							// One AIRCFile instance is reused for every document, so each field
							// checkin reads is overwritten here from this document's data.
							aircfiles.setSgdid(fileCheckedOutData.get("sgdid").getAsString());

							LOGGER.debug("->->->PONTO VD1: " + fileCheckedOutData);
							aircfiles.setChSgdIdAt(fileCheckedOutData.get("ch_sgdid").getAsString());
							aircfiles.setFilenameCheckout(nomeFicheiro);
							aircfiles.setOriginalFile(new File(fileCheckedOutData.get("ficheiroOriginal").getAsString()));
							aircfiles.setWasSigned(this.docsInfo.isSuccess());

							aircfiles.setWasCheckedOut(true);
							aircfiles.setWasClosed(true);
							aircfiles.setWasSigned(true);
							// accessType "W" is set for the checkin call; the catch block below
							// resets it to "R" when an exception escapes.
							aircfiles.setAccessType("W");
							LOGGER.debug("CHECKIN AIRCFILE: " + aircfiles.toString());

							// Runs on this worker thread one file at a time; a false result skips
							// cleanup and the folder delete for this document, and its error text
							// is taken from aircfiles before being cleared.
							boolean checkinResult = CtrlFileServer.checkin(aircfiles, true, true);
							aircfiles.setWasCheckedIn(checkinResult);
							LOGGER.debug("RESULTADO CHECKIN DO FICHEIRO: " + checkinResult);

							if (!checkinResult) {
								String detalheErro = aircfiles.getException() != null && !aircfiles.getException().isEmpty()
										? " - " + aircfiles.getException()
										: "";
								String errorMessage = "Não foi possível efetuar checkin do ficheiro: "
										+ aircfiles.getOriginalFile().getName() + detalheErro;
								LOGGER.error(errorMessage);
								errosCheckin.append(errorMessage).append("<br/>");
								aircfiles.setException("");
								enviaProgressoAssinatura(nomeFicheiro, false);
								continue;
							}

							aircfiles.cleanupFile();
							enviaProgressoAssinatura(nomeFicheiro, true);

							if(this.docsInfo.isSuccess()) {
								// The folder removed, with all its contents, is the parent of the
								// "caminhoficheirotemporiginal" path; it runs only after a
								// successful checkin, so documents that failed keep their local
								// copies.
								File diretoriaCheckout = new File(fileCheckedOutData.get("caminhoficheirotemporiginal").getAsString());
								FileUtils.deleteDirectory(new File(diretoriaCheckout.getParent()));
							}

							publish(progr);
							j++;
						}

						// Per-file failures reach the browser only through the MULTISIGN_PROGRESS
						// events; the exception is cleared so the final message carries an empty
						// exception even when some files failed.
						if (errosCheckin.length() > 0) {
							LOGGER.warn("Checkin em bloco concluído com erros em alguns ficheiros: " + errosCheckin);
							aircfiles.setException("");
						}

						aircfiles.setWasSigned(true);
						message.setAIRCFile(aircfiles);

						LOGGER.debug("MENSAGEM FINAL: " + new Gson().toJson(message));

						// getWindowAncestor walks up from the panel to its frame, which is
						// disposed before the final message is written.
						Window win = SwingUtilities.getWindowAncestor(this.panel);
						win.dispose();

						this.ctx.channel().writeAndFlush( new TextWebSocketFrame( new Gson().toJson( this.message )));
						LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(this.message)));
					}
					else {
						Window win = SwingUtilities.getWindowAncestor(this.panel);
						win.dispose();

						this.ctx.channel().writeAndFlush( new TextWebSocketFrame( new Gson().toJson( this.message )));
						LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(this.message)));
					}
				}
				catch (Exception e) {
					// An unexpected exception still closes the window and writes the message; the
					// inner try keeps a failure there from escaping the worker, and success is set
					// false afterwards.
					LOGGER.error("", e);
					aircfiles.setException(e.getMessage());
					aircfiles.setWasClosed(true);
					aircfiles.setAccessType("R");

					try {
						Window win = SwingUtilities.getWindowAncestor(this.panel);
						win.dispose();

						this.ctx.channel().writeAndFlush(new TextWebSocketFrame( new Gson().toJson( this.message )) );
						LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(this.message)));
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}

					docsInfo.setSuccess(false);
				}
			}
			else {
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKOUT MULTITHREAD>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKOUT MULTITHREAD>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<CHECKOUT MULTITHREAD>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				// sgdids must hold at least one id: the pool and latch are sized by its length,
				// and Executors.newFixedThreadPool rejects a size of zero before the try below is
				// entered.
				LOGGER.debug("SGDID'S LENGTH: " + sgdids.length);

				boolean sucesso = true;

				Runner estafetaCHECKOUT = new Runner();
				// One thread per document, so all checkouts can run at the same time.
				ExecutorService executorCHECKOUT = Executors.newFixedThreadPool(sgdids.length);

				// await below returns only once every submitted Task has counted this latch down.
				CountDownLatch latchCHECKOUT = new CountDownLatch(sgdids.length);

				try {
					LOGGER.debug("->->->333 sgdids:" + Arrays.toString(sgdids));
					LOGGER.debug("->->->333 ch_sgdids:" + Arrays.toString(ch_sgdids));

					// Integer share of the bar per file, e.g. three files give 33; each task
					// receives a running total built from it.
					int progr = (int)(100L/sgdids.length);
					int contagemProgresso = progr;

					for(int i = 0; i < sgdids.length; i++) {
						LOGGER.debug("PROGRESSO: " + getProgress());
						contagemProgresso += progr;

						LOGGER.debug("A LANÇAR TAREFA DE DOWNLOAD " + (i+1));

						// Runner.Task is an inner class, so it is created through the Runner
						// instance; it receives this worker, whose public publishData lets it push
						// progress values.
						executorCHECKOUT.submit(estafetaCHECKOUT.new Task(i, latchCHECKOUT, contagemProgresso, this));
					}
				}
				catch(Exception e) {
					// Only a failure while submitting lands here; the latch is not awaited, since
					// tasks never submitted would never count it down.
					sucesso = false;

					Window win = SwingUtilities.getWindowAncestor(this.panel);
					win.dispose();

					aircfiles.setException("Erro checkout dos ficheiros. " + e.getLocalizedMessage());
					message.setException("Erro checkout dos ficheiros. " + e.getLocalizedMessage());

					ctx.channel().writeAndFlush( new TextWebSocketFrame( new Gson().toJson( message ))) ;
					LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(message)));
				}

				if(sucesso) {
					try {
						// Blocks this worker thread, not the event thread, until the latch reaches
						// zero.
						latchCHECKOUT.await();

						// Summary of all completed tasks
						LOGGER.debug("Summary:");
						LOGGER.debug("Number of tasks completed: " + estafetaCHECKOUT.completed.size());
						LOGGER.debug("Number of Docs Info: " + docsInfo.getDadosDocsAssinados().size());

						// After shutdown the pool accepts no more tasks, so its threads can end
						// once idle.
						executorCHECKOUT.shutdown();

						Window win = SwingUtilities.getWindowAncestor(this.panel);
						win.dispose();
						// Um download falhado já enviou o erro ao browser (Runner): não segue para a assinatura
						if (StringUtils.isNotEmpty(message.getException())) {
							// The same cleanup runs when submission fails, so both kinds of
							// checkout failure leave the sign directory handled alike.
							aircfiles.cleanSIGNDirFolder("APOS INSUCESSO NO CHECKOUT");
							return null;
						}

						LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<INICIA PROCESSO DE ASSINATURA E ENVIO DOS FICHEIROS>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
						LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<INICIA PROCESSO DE ASSINATURA E ENVIO DOS FICHEIROS>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
						LOGGER.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<INICIA PROCESSO DE ASSINATURA E ENVIO DOS FICHEIROS>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
						LOGGER.debug("[CHECKOUT→CHECKIN] aircfiles.accessType: " + (aircfiles != null ? aircfiles.getAccessType() : "NULL"));
						LOGGER.debug("[CHECKOUT→CHECKIN] docsInfo.success: " + docsInfo.isSuccess() + " dadosAssinados: " + docsInfo.getDadosDocsAssinados().size());
						LOGGER.debug("[CHECKOUT→CHECKIN] A invocar EDT via invokeAndWait para lançar CHECKIN...");

						// lança a assinatura e o checkin na EDT e espera que termine
						SwingUtilities.invokeAndWait(() -> {
							try {
								LOGGER.debug("[CHECKOUT→CHECKIN] EDT iniciado para CHECKIN.");
								// The constructor runs the whole signing step, and on success
								// starts the checkin worker, before invokeAndWait returns; this
								// thread then ends without waiting for checkin.
								JProgressBarEnviaDocumentos progressDocsCheckin =
										new JProgressBarEnviaDocumentos(aircfiles, docsInfo, message, ctx, ficheirosOrganizadosTipoDocumento);
								// Sets only the frame field; the checkin branch is already
								// selected through docsInfo inside the constructor.
								progressDocsCheckin.setEnviaOuRecebe(true);
								LOGGER.debug("[CHECKOUT→CHECKIN] CHECKIN iniciado na EDT.");
							}
							catch(Exception e2) {
								LOGGER.error("[CHECKOUT→CHECKIN] Erro ao iniciar processo de assinatura e checkin", e2);
							}
						});
						LOGGER.debug("[CHECKOUT→CHECKIN] invokeAndWait concluído.");
					}
					catch(InterruptedException e) {
						LOGGER.error("Processo de checkout interrompido", e);
						// Restores the interrupt flag that InterruptedException clears, so code
						// further up can still see it.
						Thread.currentThread().interrupt();
					}
					catch(InvocationTargetException e) {
						LOGGER.error("Erro ao invocar processo de assinatura na EDT", e);
					}
				}
				else {
					aircfiles.cleanSIGNDirFolder("APOS INSUCESSO NO CHECKOUT");
				}
			}
			return null;
		}

		public void publishData(int chunks) {
			// publish is protected in SwingWorker; this public wrapper lets other classes, such as
			// the Runner tasks given this worker, push progress values.
			super.publish(chunks);
		}

		@Override public void process(List<Integer> chunks) {
			// Swing may merge several publish calls into one process call, so only the last,
			// newest value is applied.
			progress.setValue(chunks.get(chunks.size()-1));
			super.process(chunks);
		}

		@Override public void done() {
			// Runs on the event thread after doInBackground ends by any path, so the bar ends at
			// 100 even after a failure.
			progress.setValue(100);
		}

		/**
		 * @return the aircfiles
		 */
		public AIRCFile getAircfiles() {
			return aircfiles;
		}


		/**
		 * Envia ao browser um evento WebSocket de progresso da assinatura/checkin de um documento.
		 */
		private void enviaProgressoAssinatura(String nomeFicheiro, boolean sucesso) {
			// A separate message per event leaves the batch message sent at the end untouched; the
			// text names the file with ".pdf" appended.
			WebSocketMessage msgProgresso = new WebSocketMessage();
			msgProgresso.setType("MULTISIGN_PROGRESS");
			String texto = sucesso
					? "Documento " + nomeFicheiro + ".pdf assinado com sucesso"
					: "Não foi possível assinar o documento " + nomeFicheiro + ".pdf";
			msgProgresso.setProgressMessage(texto);
			ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(msgProgresso)));
			LOGGER.debug("[CHECKIN] Progresso enviado ao browser: " + texto);
		}
	}

	/**
	 * @return the docsInfo
	 */
	public DocsInfo getDocsInfo() {
		return docsInfo;
	}

	/**
	 * @param docsInfo the docsInfo to set
	 */
	public void setDocsInfo(DocsInfo docsInfo) {
		this.docsInfo = docsInfo;
	}

	/**
	 * @return the sgdids
	 */
	public String[] getSgdids() {
		return sgdids;
	}

	/**
	 * @param sgdids the sgdids to set
	 */
	public void setSgdids(String[] sgdids) {
		this.sgdids = sgdids;
	}

	/**
	 * @return the aircfiles
	 */
	public AIRCFile getAircfiles() {
		return aircfiles;
	}

	/**
	 * @param aircfiles the aircfiles to set
	 */
	public void setAircfiles(AIRCFile aircfiles) {
		this.aircfiles = aircfiles;
	}

	/**
	 * @return the enviaOuRecebe
	 */
	public boolean isEnviaOuRecebe() {
		return enviaOuRecebe;
	}

	/**
	 * @param enviaOuRecebe the enviaOuRecebe to set
	 */
	public void setEnviaOuRecebe(boolean enviaOuRecebe) {
		this.enviaOuRecebe = enviaOuRecebe;
	}

	/**
	 * Recolhe os caminhos dos ficheiros do sistema local por tipo de documento
	 */
	public static ArrayList<ArrayList<String>> recolheCaminhosDocsPorTipoDoc(JsonObject ficheirosOrganizadosTipoDocumento, List<String> localFilePaths) {
		// Entries are copied into a HashMap, so the order of the returned lists follows HashMap
		// iteration, not the order of the types in the JSON.
		Map<String, Object> attributes = new HashMap<>();
		Set<Map.Entry<String, JsonElement>> entrySet = ficheirosOrganizadosTipoDocumento.entrySet();
		ArrayList<String> caminhosPorTipoDoc = new ArrayList<>();
		ArrayList<ArrayList<String>> tiposDocs = new ArrayList<>();

		for (Map.Entry<String, JsonElement> entry : entrySet) {
			attributes.put(entry.getKey(), ficheirosOrganizadosTipoDocumento.get(entry.getKey()));
		}

		for (Map.Entry<String, Object> att : attributes.entrySet()) {
			// Each value must be a JSON array; its toString text is parsed back into one.
			JsonArray stringJsonObjectArray =  new JsonParser().parse(att.getValue().toString()).getAsJsonArray();
			caminhosPorTipoDoc = new ArrayList<>();
			for(JsonElement jsonElement : stringJsonObjectArray) {
				// Every array element is a string that itself holds a JSON object, so it is parsed
				// a second time to reach "pathdoc".
				JsonObject jsonObject = new JsonParser().parse(jsonElement.getAsString()).getAsJsonObject();
				// toString keeps the JSON quotes and escaped backslashes, which
				// retornaOCaminhoPorTipoDoc strips; a path with no local match adds an empty
				// string, so each inner list keeps one entry per array element.
				caminhosPorTipoDoc.add(retornaOCaminhoPorTipoDoc(jsonObject.get("pathdoc").toString(), localFilePaths));
			}
			tiposDocs.add(caminhosPorTipoDoc);
		}
		return tiposDocs;
	}

	/** Converte pontos → pixéis com base no DPI do ecrã. */
	private static int s(double pts, int dpi) {
		// 72 points per inch: 420 pt at 96 dpi gives 560 px, and 11 pt at 144 dpi gives 22 px,
		// rounded to the nearest pixel.
		return (int) Math.round(pts * dpi / 72.0);
	}

	/**
	 * Takes a JSON-serialised server path and returns the first local path whose file name equals
	 * the path's last segment, or an empty string when none matches.
	 */
	public static String retornaOCaminhoPorTipoDoc(String caminho, List<String> localFilePaths) {
		// The regex matches two literal backslashes, the escaped form of one backslash in JSON
		// text: a pathdoc of \\srv\docs\a.pdf serialises with every backslash doubled, each pair
		// becomes '#', the quotes are then removed, and splitting on '#' leaves "a.pdf" as the
		// last segment.
		String caminhoServidor = StringUtils.replaceAll(caminho, "\\\\\\\\", "#");
		String caminhoLocalPorTipoDoc = "";
		String[] stringPartida = caminhoServidor.replaceAll("\"", StringUtils.EMPTY).split("#");

		// Keeps only the last segment; split drops trailing empty strings, so a path ending in a
		// separator still yields its last folder name.
		for(String string : stringPartida) {
			caminhoServidor = string;
		}

		// Compares file names only, so two local files with the same name in different folders
		// resolve to the first one in list order.
		for(String caminhoLocal : localFilePaths) {
			if(caminhoServidor.equals(Paths.get(caminhoLocal).getFileName().toString())) {
				caminhoLocalPorTipoDoc = caminhoLocal;
				break;
			}
		}
		return caminhoLocalPorTipoDoc;
	}
}
