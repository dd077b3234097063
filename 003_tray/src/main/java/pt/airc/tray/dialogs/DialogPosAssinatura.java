package pt.airc.tray.dialogs;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLayeredPane;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.models.DocumentoPosicao;
import pt.airc.tray.ui.BotaoModerno;
import pt.airc.tray.util.SwingUtil;

/**
 * Both constructors cast the parent argument to Dialog and to DialogAssinatura, so passing any
 * other window type fails with a ClassCastException before any UI is built.
 */
public class DialogPosAssinatura extends JDialog {

	private static final long serialVersionUID = 2723874447529641709L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DialogPosAssinatura.class.getCanonicalName());

	/**
	 * Receives the outcome of the single-document dialog through setPosicaoVisual and
	 * setSectorVisual, and the chosen sector in multi-document sector mode; free positions in the
	 * multi-document dialog go to the DocumentoPosicao items instead.
	 */
	private final DialogAssinatura parentDialog;

	/**
	 * Bounds of this panel, in thumbnail pixels with the origin at the top-left, are the working
	 * position of the signature; salvarPosicaoAtual and confirmarPosicao turn them into PDF points
	 * only when a position is stored.
	 */
	private JPanel sigBlock;
	/**
	 * Size in PDF points of the page most recently read by loadThumbnailPage; these defaults only
	 * apply until the first page loads, and a failed parse leaves the previous page's values in
	 * place.
	 */
	private double pdfWidth = 595, pdfHeight = 842;
	/**
	 * Thumbnail size in screen pixels; the code picks thumbnailW, while thumbnailH is derived from
	 * the page's aspect ratio each time a page loads, so the two always describe the page
	 * currently shown.
	 */
	private int thumbnailW, thumbnailH;

	/**
	 * Rendered images keyed by "path#page"; an image is only valid for the thumbnailW it was
	 * rendered at, which is why every width change clears this map.
	 */
	private final java.util.Map<String, Image>   thumbnailCache  = new java.util.HashMap<>();
	/**
	 * Page counts keyed by file path, filled by loadThumbnailPage and getPageCount so later
	 * navigation and fixed-position broadcasting do not reopen the PDF.
	 */
	private final java.util.Map<String, Integer> pageCountCache  = new java.util.HashMap<>();
	/**
	 * Page sizes in points keyed by "path#page", shared by loadThumbnailPage and
	 * lerDimensoesPagina; unlike the image cache it stays valid across width changes.
	 */
	private final java.util.Map<String, double[]> dimCache        = new java.util.HashMap<>();

	// referências internas para resize dinâmico
	private javax.swing.JLayeredPane mainLayeredPane;
	/**
	 * Set by each constructor to a lambda that re-renders the current page of the current document
	 * into mainLayeredPane; redimensionar calls it after changing thumbnailW so the image and
	 * thumbnailH match the new width.
	 */
	private Runnable reloadCurrentThumbnail;
	// overlay de desenho/arrasto/resize da box de assinatura
	private DrawOverlay drawOverlay;
	// overlay de seleção por sectores (grelha 3×3 ou 3×6) — alternativa ao drawOverlay livre
	private SectorGridOverlay sectorOverlay;
	// estado de maximizar/restaurar o thumbnail
	private boolean isMaximized = false;
	/**
	 * Width to return to when the Ampliar button is pressed again in Restaurar state; document
	 * switches overwrite it with the new document's base width so restoring fits the page now
	 * shown.
	 */
	private int originalThumbnailW;
	// botão "Ampliar" na barra de opções — definido em cada construtor
	private javax.swing.JButton btnAmpliar;
	// true durante redimensionamentos feitos por código — o resizer ignora-os
	private boolean resizeProgrammatico = false;

	// checkbox "Sectores" — definido em cada construtor
	private javax.swing.JCheckBox chkSectores;
	// sector escolhido pelo utilizador, 0 = posição livre
	private int sectorResultado = 0;
	// true quando o modo de sectores está ativo
	private final boolean[] modoSectores = {false};
	/**
	 * Only the multi-document toggle writes this; document switches and default placement read it
	 * so a newly shown document keeps the reduced box size the user chose.
	 */
	private final boolean[] reduzidaRef = {false}; // tamanho reduzido activo? (diálogo de vários documentos)
	// nome do certificado a mostrar na preview da box de assinatura (null = "Assinatura")
	private String nomeCertificadoPreview = null;
	// localidade do certificado para mostrar na preview da box (null = "Portugal")
	private String localidadePreview = null;
	// sectores individuais por documento — null se o modo nunca foi usado
	private int[] sectoresIndividuaisResult = null;
	// diferença entre largura da janela e largura do thumbnail (bordas e margens)
	private int    chromeWidthPx = 0;

	/**
	 * Converts typographic points to pixels at the given screen resolution; for example 360 pt at
	 * 96 dpi gives round(360 × 96 / 72) = 480 px, and 8 pt gives 11 px.
	 */
	private static int s(double pts, int dpi) {
		return (int) Math.round(pts * dpi / 72.0);
	}

	// ─────────────────────────────────────────────────────────────────────
	// Construtor com navegacao por documentos
	// ─────────────────────────────────────────────────────────────────────
	public DialogPosAssinatura(Object parentJdialog, List<DocumentoPosicao> documentos) {
		// Modal to the whole application, so the caller's code after setVisible(true) resumes only
		// after dispose(), by which point positions or sector results are in place.
		super((Dialog) parentJdialog, ModalityType.APPLICATION_MODAL);
		parentDialog = (DialogAssinatura) parentJdialog;

		// Every font, border and size below is expressed in points and passed through s(…, dpi),
		// so the dialog scales with the screen's reported resolution.
		int dpi = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
		// Estado alternável pelo easter egg (5 cliques no lblInstrucao):
		// true = com posição fixa grava na última página de cada documento, false = usa a página atual
		final boolean[] usarUltimaPagina = {true};

		// State shared by the listeners below lives in one-element arrays because lambdas and
		// anonymous classes can only capture effectively final locals; writing element 0 lets each
		// handler see the others' updates.
		this.setTitle("Posição da assinatura");
		this.setResizable(true);
		// Closing via the title bar does nothing by itself; the window listener added near the end
		// decides whether to warn, clear positions or close.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		DummyFrame.aplicarIcone(this);
		getContentPane().setBackground(Color.WHITE);
		this.setAlwaysOnTop(true);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// --- TOPO: painel de nome do documento ---
		JPanel topPanel = new JPanel(new BorderLayout(0, 0));
		topPanel.setBackground(Color.WHITE);
		topPanel.setOpaque(true);

		javax.swing.JLabel lblInstrucao = new javax.swing.JLabel(
				"Arraste o bloco azul ou desenhe uma nova caixa com o rato",
				javax.swing.SwingConstants.CENTER);
		lblInstrucao.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		lblInstrucao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		lblInstrucao.setBorder(new EmptyBorder(s(6, dpi), s(10, dpi), s(4, dpi), s(10, dpi)));
		lblInstrucao.setBackground(Color.WHITE);
		lblInstrucao.setOpaque(true);

		// Easter egg: 5 cliques alternam a página de gravação (última ↔ atual)
		final int[] clicksLbl = {0};
		// Each fifth click on the instruction flips usarUltimaPagina and flashes the label green
		// (last-page mode) or orange (current-page mode) for 700 ms before its normal color
		// returns; unchecking the fixed-position box with confirmation resets both the mode and
		// the click count.
		lblInstrucao.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent ev) {
				clicksLbl[0]++;
				if (clicksLbl[0] % 5 == 0) {
					usarUltimaPagina[0] = !usarUltimaPagina[0];
					Color flash = usarUltimaPagina[0] ? new Color(0, 130, 0) : new Color(180, 80, 0);
					lblInstrucao.setForeground(flash);
					final javax.swing.Timer t = new javax.swing.Timer(700, ae -> lblInstrucao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP));
					t.setRepeats(false);
					t.start();
				}
			}
		});

		// dims do 1.º doc para calcular tamanho e orientação do thumbnail
		final int[] baseThumb = {s(360, dpi)};
		{
			// The empty-list check only affects sizing here; with no first path the fixed fallback
			// aspect pair is used for orientation.
			String primeiroPdf = documentos.isEmpty() ? null : documentos.get(0).getCaminhoFicheiro();
			double[] dims = primeiroPdf != null ? lerDimensoesPagina(primeiroPdf, 1) : new double[]{210, 297};
			// largura mínima = largura natural do texto de instrução
			int base = Math.max(s(360, dpi), lblInstrucao.getPreferredSize().width - 2 * s(6, dpi));
			// A landscape first page fixes the thumbnail height at base and widens it; a portrait
			// one fixes the width. For base 480 and a 595×842 pt page, W = 480 and H = round(480 ×
			// 842 / 595) = 679. baseThumb keeps that height so other documents later get the same
			// height with their own width.
			if (dims[0] > dims[1]) { thumbnailH = base; thumbnailW = (int) Math.round(base * dims[0] / dims[1]); baseThumb[0] = base; }
			else                   { thumbnailW = base; thumbnailH = (int) Math.round(base * dims[1] / dims[0]); baseThumb[0] = thumbnailH; }
		}

		// Barra de navegação entre documentos
		JPanel docNavPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, s(2, dpi), 0));
		docNavPanel.setBackground(Color.WHITE);
		docNavPanel.setOpaque(true);
		// With one document the previous/next bar is hidden and the dialog works as a page-only
		// navigator over that document.
		boolean multiDoc = documentos.size() > 1;
		BotaoModerno btnPrevDoc = new BotaoModerno("<");
		btnPrevDoc.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		javax.swing.JLabel lblDocInfo = new javax.swing.JLabel("Documento 1 / " + documentos.size(), javax.swing.SwingConstants.CENTER);
		lblDocInfo.setFont(new Font("Segoe UI", Font.BOLD, s(8, dpi)));
		lblDocInfo.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
		// largura fixa
		lblDocInfo.setPreferredSize(new Dimension(s(90, dpi), s(14, dpi)));
		BotaoModerno btnNextDoc = new BotaoModerno(">");
		btnNextDoc.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		// Botão Ampliar — à direita na linha de opções
		btnAmpliar = criarBotaoAmpliar(dpi);
		// Expands to the largest width that still fits the usable screen both across and down,
		// keeping the window chrome constant. Example: usable 1920×1040, window 600×900, thumbnail
		// 480×679 gives chrome 120×221 and maxByWidth 1800; the projected height 2546 exceeds the
		// 819 available, so targetW = round(819 × 480 / 679) = 579.
		btnAmpliar.addActionListener(e -> {
			if (!isMaximized) {
				originalThumbnailW = thumbnailW;
				isMaximized = true;
				atualizarEstadoBtnAmpliar(true);
				Rectangle usavel = getUsableScreenBounds();
				int chromeW1 = getWidth()  - thumbnailW;
				int chromeH  = getHeight() - thumbnailH;
				int maxByWidth = usavel.width - chromeW1;
				int targetW;
				if (thumbnailH > 0) {
					int projectedH = (int) Math.round((double) maxByWidth * thumbnailH / thumbnailW);
					int availH = usavel.height - chromeH;
					targetW = projectedH > availH
							? (int) Math.round((double) availH * thumbnailW / thumbnailH)
							: maxByWidth;
				} else {
					targetW = maxByWidth;
				}
				// If the fitted width is not larger the thumbnail is left alone, yet the state
				// still switches to maximized so the next press runs the restore branch.
				if (targetW > thumbnailW) redimensionar(targetW);
			} else {
				isMaximized = false;
				atualizarEstadoBtnAmpliar(false);
				// redimensionar clamps to the usable screen width and returns early when the width
				// is already equal, so restoring is harmless after a document switch changed
				// originalThumbnailW.
				redimensionar(originalThumbnailW);
			}
		});
		docNavPanel.add(btnPrevDoc);
		docNavPanel.add(lblDocInfo);
		docNavPanel.add(btnNextDoc);
		docNavPanel.setVisible(multiDoc);

		// Nome do documento actual (actualizado em atualizarDocNav)
		javax.swing.JLabel lblPrefixoM = new javax.swing.JLabel("Nome do documento: ");
		lblPrefixoM.setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		lblPrefixoM.setForeground(new Color(80, 80, 80));
		javax.swing.JLabel lblNomeFicheiro = new javax.swing.JLabel("", javax.swing.SwingConstants.LEFT);
		lblNomeFicheiro.setFont(new Font("Segoe UI", Font.ITALIC, s(9, dpi)));
		lblNomeFicheiro.setForeground(new Color(80, 120, 170));
		JPanel painelNomeFicheiro = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		painelNomeFicheiro.setBackground(Color.WHITE);
		painelNomeFicheiro.setBorder(new EmptyBorder(s(4, dpi), s(10, dpi), s(2, dpi), s(10, dpi)));
		painelNomeFicheiro.add(lblPrefixoM);
		painelNomeFicheiro.add(lblNomeFicheiro);

		topPanel.add(painelNomeFicheiro, BorderLayout.NORTH);
		getContentPane().add(topPanel, BorderLayout.NORTH);

		// Navbar de páginas fica no SUL do painel onde está a imagem
		// --- CENTRO: wrapper com o thumbnail ---
		JPanel thumbnailWrapper = criarThumbnailWrapper(dpi);
		javax.swing.JLayeredPane layeredPane = new javax.swing.JLayeredPane();
		layeredPane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
		// Stored in a field so redimensionar, updateLayeredPaneSize calls and
		// reloadCurrentThumbnail reach the same pane that the constructor's listeners use.
		mainLayeredPane = layeredPane; // referência interna para resize dinâmico

		final int[] currentIndex = {0};
		// página atual, inicializada com a página guardada no primeiro documento
		final int[] currentPage = {documentos.get(0).getPaginaAtual()};
		final int[] totalPages   = {1};

		// --- bloco de assinatura ---
		sigBlock = criarSigBlock(dpi);
		sigBlock.setOpaque(false);
		// PALETTE_LAYER sits above DEFAULT_LAYER, so the box paints over the page image, and
		// clearDefaultLayer can swap images without removing the box.
		layeredPane.add(sigBlock, javax.swing.JLayeredPane.PALETTE_LAYER);

		// ── Carrega o doc inicial ──
		int loadResult0 = loadThumbnailPage(layeredPane, documentos.get(0).getCaminhoFicheiro(), dpi, currentPage[0]);
		layeredPane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
		// Encodes loadThumbnailPage's result: a positive count means rendered, a negative count
		// means parsed but not rendered (its absolute value is the page count), and 0 means the
		// file could not be read, which is treated as one page.
		totalPages[0] = loadResult0 == 0 ? 1 : Math.abs(loadResult0);

		// aplica estado de preview ao primeiro doc (reutiliza a mesma lógica do nav)
		aplicarEstadoPreviewMulti(loadResult0 > 0, documentos.get(0), totalPages[0], dpi);

		// Wrapping in a GridBagLayout panel keeps the pane at its preferred thumbnail size instead
		// of letting the BorderLayout stretch it.
		thumbnailWrapper.add(centrarNoWrapper(layeredPane), BorderLayout.CENTER);

		// referência à checkbox "fixar box", usada pelos listeners de navegação antes de ser criada
		final javax.swing.JCheckBox[] fixarBoxRef = {null};
		// ── botões de navegação de páginas ──
		BotaoModerno btnFirstPage = new BotaoModerno("|<");
		btnFirstPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnFirstPage.setToolTipText("Primeira página");
		BotaoModerno btnPrevPage = new BotaoModerno("<");
		btnPrevPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		javax.swing.JLabel lblPage = new javax.swing.JLabel("", javax.swing.SwingConstants.CENTER);
		lblPage.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		lblPage.setForeground(Color.WHITE);
		lblPage.setPreferredSize(new Dimension(s(40, dpi), s(14, dpi)));
		javax.swing.JTextField txtPaginaM = new javax.swing.JTextField(3);
		txtPaginaM.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		txtPaginaM.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		txtPaginaM.setToolTipText("Saltar para página");
		txtPaginaM.setPreferredSize(new Dimension(s(30, dpi), s(18, dpi)));
		BotaoModerno btnNextPage = new BotaoModerno(">");
		btnNextPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		BotaoModerno btnLastPage = new BotaoModerno(">|");
		btnLastPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnLastPage.setToolTipText("Última página");
		// Refreshes the page label and field and enables each navigation control only where a move
		// is possible; when the box is disabled because a preview failed, all of them are
		// disabled, which blocks page changes on an unreadable document.
		Runnable atualizarPaginas = () -> {
			lblPage.setText(currentPage[0] + "/" + totalPages[0]);
			txtPaginaM.setText(String.valueOf(currentPage[0]));
			boolean enabled = sigBlock.isEnabled();
			btnFirstPage.setEnabled(enabled && currentPage[0] > 1);
			btnPrevPage.setEnabled(enabled && currentPage[0] > 1);
			btnNextPage.setEnabled(enabled && currentPage[0] < totalPages[0]);
			btnLastPage.setEnabled(enabled && currentPage[0] < totalPages[0]);
			txtPaginaM.setEnabled(enabled);
		};
		atualizarPaginas.run();
		btnFirstPage.addActionListener(e -> {
			if (currentPage[0] > 1) {
				// With the fixed-position box checked, the box's pixel bounds are captured before
				// the load and put back afterwards, because aplicarEstadoPreviewSingle would
				// otherwise clamp them to the new page or, on failure, move the box to the default
				// spot.
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0] = 1;
				// The page is written to the document before loading so that switching documents
				// and coming back reopens this page.
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				// The old image or error label must be removed first, since loadThumbnailPage only
				// adds to DEFAULT_LAYER and would otherwise stack images.
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixaPag);
					sigBlock.repaint();
				}
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		// Same sequence as the first-page handler, moving back one page.
		btnPrevPage.addActionListener(e -> {
			if (currentPage[0] > 1) {
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0]--;
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixaPag);
					sigBlock.repaint();
				}
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		// Same sequence as the first-page handler, moving forward one page; the guard keeps the
		// page within 1 to totalPages.
		btnNextPage.addActionListener(e -> {
			if (currentPage[0] < totalPages[0]) {
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0]++;
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixaPag);
					sigBlock.repaint();
				}
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		// Same sequence as the first-page handler, jumping to totalPages.
		btnLastPage.addActionListener(e -> {
			if (currentPage[0] < totalPages[0]) {
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0] = totalPages[0];
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixaPag);
					sigBlock.repaint();
				}
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		// listener para saltar diretamente para uma página pelo número
		final ActionListener saltarPaginaM = e -> {
			try {
				int pg = Integer.parseInt(txtPaginaM.getText().trim());
				if (pg >= 1 && pg <= totalPages[0] && pg != currentPage[0]) {
					final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
					currentPage[0] = pg;
					documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
					clearDefaultLayer(layeredPane);
					final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
					aplicarEstadoPreviewSingle(r > 0, dpi);
					if (posFixaPag != null && sigBlock.isEnabled()) {
						sigBlock.setBounds(posFixaPag);
						sigBlock.repaint();
					}
					layeredPane.revalidate(); layeredPane.repaint();
					atualizarPaginas.run();
				} else {
					txtPaginaM.setText(String.valueOf(currentPage[0]));
				}
			} catch (NumberFormatException ex) {
				txtPaginaM.setText(String.valueOf(currentPage[0]));
			}
		};
		txtPaginaM.addActionListener(saltarPaginaM);
		// Leaving the field applies the typed page too; the listener ignores its event argument,
		// so passing null is enough.
		txtPaginaM.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override public void focusLost(java.awt.event.FocusEvent e) {
				saltarPaginaM.actionPerformed(null);
			}
		});

		// ── MouseWheel para navegar entre páginas (multi-doc mode) ──
		final java.awt.event.MouseWheelListener wheelPagesMulti = e -> {
			final int rot = e.getWheelRotation();
			if (rot < 0 && currentPage[0] > 1) {
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0]--;
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) { sigBlock.setBounds(posFixaPag); sigBlock.repaint(); }
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			} else if (rot > 0 && currentPage[0] < totalPages[0]) {
				final Rectangle posFixaPag = (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				currentPage[0]++;
				documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				if (posFixaPag != null && sigBlock.isEnabled()) { sigBlock.setBounds(posFixaPag); sigBlock.repaint(); }
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		};

		// ── DrawOverlay: registado no layeredPane como POPUP_LAYER — captura arrasto/desenho sobre o componente inteiro ──
		drawOverlay = new DrawOverlay(layeredPane, sigBlock, dpi, wheelPagesMulti);
		layeredPane.add(drawOverlay, javax.swing.JLayeredPane.POPUP_LAYER);

		// ── SectorGridOverlay: grelha 3×6 (18 sectores) registada no DRAG_LAYER ──
		// Fica visível quando o modo sectores está activo; substitui o DrawOverlay no layout de clique
		sectorOverlay = new SectorGridOverlay(18, 16, dpi);
		sectorOverlay.setBounds(0, 0, thumbnailW, thumbnailH);
		sectorOverlay.setVisible(false);
		layeredPane.add(sectorOverlay, javax.swing.JLayeredPane.DRAG_LAYER);

		// lambda que recarrega o thumbnail actual (usado por redimensionar)
		reloadCurrentThumbnail = () -> {
			clearDefaultLayer(mainLayeredPane);
			final int r = loadThumbnailPage(mainLayeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
			sigBlock.setEnabled(r > 0);
			mainLayeredPane.revalidate();
			mainLayeredPane.repaint();
		};

		// controlos de página ao SUL do wrapper do thumbnail
		JPanel pageNavPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, s(4, dpi), s(4, dpi)));
		pageNavPanel.setBackground(new Color(100, 100, 100));
		pageNavPanel.setOpaque(true);
		pageNavPanel.add(btnFirstPage);
		pageNavPanel.add(btnPrevPage);
		pageNavPanel.add(txtPaginaM);
		pageNavPanel.add(lblPage);
		pageNavPanel.add(btnNextPage);
		pageNavPanel.add(btnLastPage);
		thumbnailWrapper.add(pageNavPanel, BorderLayout.SOUTH);
		// The page bar is shown only for documents with more than one page; document switches and
		// the sector toggle recompute this.
		pageNavPanel.setVisible(totalPages[0] > 1);

		getContentPane().add(thumbnailWrapper, BorderLayout.CENTER);

		// --- atualiza navegação entre documentos e nome do ficheiro ---
		Runnable atualizarDocNav = () -> {
			btnPrevDoc.setEnabled(currentIndex[0] > 0);
			btnNextDoc.setEnabled(currentIndex[0] < documentos.size() - 1);
			lblDocInfo.setText("Documento " + (currentIndex[0] + 1) + " / " + documentos.size());
			String nome = Paths.get(documentos.get(currentIndex[0]).getCaminhoFicheiro()).getFileName().toString();
			lblNomeFicheiro.setText(nome.length() > 22 ? nome.substring(0, 21) + "..." : nome);
			lblNomeFicheiro.setToolTipText(nome);
		};
		atualizarDocNav.run();

		// ── fixar box: mantém a posição ao navegar e aplica-a a todos os documentos ──
		javax.swing.JCheckBox chkFixarBox = new javax.swing.JCheckBox("Posição de assinatura fixa");
		fixarBoxRef[0] = chkFixarBox;
		chkFixarBox.setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		chkFixarBox.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		chkFixarBox.setBackground(Color.WHITE);
		chkFixarBox.setOpaque(true);
		chkFixarBox.setToolTipText("Mantém a posição da box ao navegar entre documentos e aplica-a a todos");
		// evita reentrada quando o estado da checkbox é alterado por código
		final boolean[] ignorarEventoFixar = {false};
		// Checking the box in last-page mode jumps to the last page while keeping the box's pixel
		// bounds; unchecking asks for confirmation, and on Yes clears every document's position
		// and puts the box back at its default, while on No the box is checked again.
		chkFixarBox.addItemListener(e -> {
			if (ignorarEventoFixar[0]) return;
			if (chkFixarBox.isSelected()) {
				// salta para a última página mantendo a posição da box
				if (usarUltimaPagina[0] && sigBlock.isEnabled() && totalPages[0] > 1 && currentPage[0] != totalPages[0]) {
					// Captured before loading because aplicarEstadoPreviewMulti repositions the
					// box from the document's stored position or the default.
					final Rectangle posAtual = sigBlock.getBounds();
					currentPage[0] = totalPages[0];
					documentos.get(currentIndex[0]).setPaginaAtual(currentPage[0]);
					clearDefaultLayer(layeredPane);
					final int r = loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
					aplicarEstadoPreviewMulti(r > 0, documentos.get(currentIndex[0]), totalPages[0], dpi);
					sigBlock.setBounds(posAtual);
					sigBlock.repaint();
					updateLayeredPaneSize(layeredPane);
					layeredPane.revalidate(); layeredPane.repaint();
					// pack() resizes the window and would fire componentResized; the flag makes
					// the debounced resizer ignore that event.
					resizeProgrammatico = true;
					pack();
					resizeProgrammatico = false;
					atualizarPaginas.run();
				}
			} else {
				// The checkbox is already unchecked when this dialog shows; the Yes branch sets it
				// unchecked again and the No branch rechecks it, both with ignorarEventoFixar set
				// so the listener does not run again.
				int opt = JOptionPane.showConfirmDialog(this,
						"Ao desmarcar \"Posição de assinatura fixa\", todas as posições definidas nos documentos serão limpas.\n\nDeseja continuar?",
						"Limpar posições",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt == JOptionPane.YES_OPTION) {
					ignorarEventoFixar[0] = true; chkFixarBox.setSelected(false); ignorarEventoFixar[0] = false;
					usarUltimaPagina[0] = true;
					clicksLbl[0] = 0;
					// Positions are cleared on every document, not only the current one, and the
					// last-page mode is restored to its initial state.
					documentos.forEach(dp -> dp.setPosicao(null));
					posicionarDefault(reduzidaRef[0]);
					sigBlock.repaint();
				} else {
					ignorarEventoFixar[0] = true; chkFixarBox.setSelected(true); ignorarEventoFixar[0] = false;
				}
			}
		});

		// armazenamento de sectores por documento
		final int[] sectoresPorDocumento = new int[documentos.size()];
		Arrays.fill(sectoresPorDocumento, 16);
		final boolean[] modoIndividual   = {false};

		// ── navegação entre documentos ──
		btnPrevDoc.addActionListener(e -> {
			if (currentIndex[0] > 0) {
				// A fixed position is carried over only in free mode with the checkbox ticked and
				// a working preview; in sector mode nothing is carried over.
				final Rectangle posFixa = (!modoSectores[0] && chkFixarBox.isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				if (modoIndividual[0]) {
					sectoresPorDocumento[currentIndex[0]] = sectorOverlay.getSector();
				}
				if (!modoSectores[0]) {
					// Saved before the index changes because the conversion uses pdfWidth,
					// pdfHeight and thumbnail size of the page still shown.
					salvarPosicaoAtual(documentos, currentIndex[0], currentPage[0]);
				}
				currentIndex[0]--;
				// Resets the box before the new page loads; carregarDocumento places it again
				// using the new page's size and any stored position.
				posicionarDefault(reduzidaRef[0]);
				if (modoSectores[0]) {
					// Sector mode always shows the last page of each document.
					currentPage[0] = getPageCount(documentos.get(currentIndex[0]).getCaminhoFicheiro());
				} else {
					// With a fixed position in last-page mode the new document opens on its last
					// page; otherwise on the page remembered for it.
					currentPage[0] = chkFixarBox.isSelected() && usarUltimaPagina[0]
							? getPageCount(documentos.get(currentIndex[0]).getCaminhoFicheiro())
							: documentos.get(currentIndex[0]).getPaginaAtual();
				}
				// ajusta a largura do thumbnail ao formato da página do novo documento
				double[] odims = lerDimensoesPagina(documentos.get(currentIndex[0]).getCaminhoFicheiro(), 1);
				// Keeps the first document's thumbnail height: with baseThumb 679 and a 842×595 pt
				// landscape page, novoBaseW = round(679 × 842 / 595) = 961, then capped to the
				// usable screen width minus the window chrome, never below 100.
				int novoBaseW = (int) Math.round(baseThumb[0] * odims[0] / odims[1]);
				if (chromeWidthPx > 0) {
					novoBaseW = Math.min(novoBaseW, Math.max(100, getUsableScreenBounds().width - chromeWidthPx));
				}
				originalThumbnailW = novoBaseW;
				int novoW;
				// When maximized, the new page is fitted to the usable screen the same way as the
				// Ampliar button, using height/width as pdfAspect, but never narrower than the
				// base width and never wider than the screen allows.
				if (isMaximized) {
					Rectangle usavel = getUsableScreenBounds();
					double pdfAspect = odims[1] / odims[0];
					int chromeH = getHeight() - thumbnailH;
					int maxByWidth = usavel.width - chromeWidthPx;
					int projectedH = (int) Math.round(maxByWidth * pdfAspect);
					int availH = usavel.height - chromeH;
					novoW = projectedH > availH ? (int) Math.round(availH / pdfAspect) : maxByWidth;
					novoW = Math.max(novoBaseW, novoW);
					if (chromeWidthPx > 0) {
						novoW = Math.min(novoW, Math.max(100, usavel.width - chromeWidthPx));
					}
				} else {
					novoW = novoBaseW;
				}
				// The box is scaled by the same ratio as the width, with a floor of 10×8 pixels,
				// and the image cache is dropped because cached images were rendered at the old
				// width.
				if (novoW != thumbnailW) {
					double sc = (double) novoW / thumbnailW;
					Rectangle b2 = sigBlock.getBounds();
					sigBlock.setBounds((int) Math.round(b2.x * sc), (int) Math.round(b2.y * sc),
							Math.max(10, (int) Math.round(b2.width * sc)),
							Math.max(8, (int) Math.round(b2.height * sc)));
					thumbnailW = novoW;
					thumbnailCache.clear();
				}
				// The flag stays set until after the final pack and the minimum size is cleared so
				// the window can also shrink to the new content.
				resizeProgrammatico = true;
				setMinimumSize(null);
				// Loads the new image, removes the old one and applies the preview state; its raw
				// result still encodes render success and page count.
				int r = carregarDocumento(layeredPane, documentos.get(currentIndex[0]), dpi, currentPage[0]);
				if (modoIndividual[0]) {
					sectorOverlay.setSector(sectoresPorDocumento[currentIndex[0]]);
				}
				// A carried-over fixed position overrides whatever carregarDocumento restored from
				// the document's own stored position.
				if (posFixa != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixa);
					sigBlock.repaint();
				}
				totalPages[0] = r == 0 ? 1 : Math.abs(r);
				updateLayeredPaneSize(layeredPane);
				pageNavPanel.setVisible(!modoSectores[0] && totalPages[0] > 1);
				// The window is packed before the height check below, which needs the real window
				// height for the new page.
				pack();
				// se a altura do dialog excede a região útil, reduz proporcionalmente
				Rectangle usavel = getUsableScreenBounds();
				// If the packed dialog is taller than the usable screen, the thumbnail width is
				// reduced in proportion: for usable height 1040, window height 1200 and thumbnail
				// height 961, chrome is 239, so the thumbnail may be 801 tall and the width scales
				// by 801/961.
				if (getHeight() > usavel.height && thumbnailH > 0) {
					int chromeH = getHeight() - thumbnailH;
					int maxThumbH = Math.max(50, usavel.height - chromeH);
					if (maxThumbH < thumbnailH) {
						int scaledW = (int) Math.round((double) thumbnailW * maxThumbH / thumbnailH);
						scaledW = Math.max(50, scaledW);
						if (scaledW < thumbnailW) {
							double sc2 = (double) scaledW / thumbnailW;
							Rectangle bs = sigBlock.getBounds();
							sigBlock.setBounds((int) Math.round(bs.x * sc2), (int) Math.round(bs.y * sc2),
									Math.max(10, (int) Math.round(bs.width * sc2)),
									Math.max(8, (int) Math.round(bs.height * sc2)));
							// Captured after scaling the box, because the reload below repositions
							// the box from the document's stored position or the default.
							Rectangle posFixaEscalada = sigBlock.getBounds();
							thumbnailW = scaledW;
							thumbnailCache.clear();
							carregarDocumento(layeredPane, documentos.get(currentIndex[0]), dpi, currentPage[0]);
							// The fixed position, rescaled above, again overrides what the reload restored.
							if (posFixa != null && sigBlock.isEnabled()) sigBlock.setBounds(posFixaEscalada);
							updateLayeredPaneSize(mainLayeredPane);
							resizeProgrammatico = true;
							pack();
							resizeProgrammatico = false;
						}
					}
				}
				// The current size becomes the minimum so the user cannot drag the window smaller
				// than its content; later resizes clear and reset it.
				setMinimumSize(getSize());
				resizeProgrammatico = false;
				SwingUtil.centrarNoEcra(this, getParent());
				atualizarPaginas.run();
				atualizarDocNav.run();
			}
		});
		// Mirror of the previous-document handler, moving the index forward; both must be changed
		// together to keep their behaviour identical.
		btnNextDoc.addActionListener(e -> {
			if (currentIndex[0] < documentos.size() - 1) {
				final Rectangle posFixa = (!modoSectores[0] && chkFixarBox.isSelected() && sigBlock.isEnabled()) ? sigBlock.getBounds() : null;
				if (modoIndividual[0]) {
					sectoresPorDocumento[currentIndex[0]] = sectorOverlay.getSector();
				}
				if (!modoSectores[0]) {
					salvarPosicaoAtual(documentos, currentIndex[0], currentPage[0]);
				}
				currentIndex[0]++;
				posicionarDefault(reduzidaRef[0]);
				if (modoSectores[0]) {
					currentPage[0] = getPageCount(documentos.get(currentIndex[0]).getCaminhoFicheiro());
				} else {
					currentPage[0] = chkFixarBox.isSelected() && usarUltimaPagina[0]
							? getPageCount(documentos.get(currentIndex[0]).getCaminhoFicheiro())
							: documentos.get(currentIndex[0]).getPaginaAtual();
				}
				// ajusta a largura do thumbnail ao formato da página do novo documento
				double[] odims = lerDimensoesPagina(documentos.get(currentIndex[0]).getCaminhoFicheiro(), 1);
				int novoBaseW = (int) Math.round(baseThumb[0] * odims[0] / odims[1]);
				if (chromeWidthPx > 0) {
					novoBaseW = Math.min(novoBaseW, Math.max(100, getUsableScreenBounds().width - chromeWidthPx));
				}
				originalThumbnailW = novoBaseW;
				int novoW;
				if (isMaximized) {
					Rectangle usavel = getUsableScreenBounds();
					double pdfAspect = odims[1] / odims[0];
					int chromeH = getHeight() - thumbnailH;
					int maxByWidth = usavel.width - chromeWidthPx;
					int projectedH = (int) Math.round(maxByWidth * pdfAspect);
					int availH = usavel.height - chromeH;
					novoW = projectedH > availH ? (int) Math.round(availH / pdfAspect) : maxByWidth;
					novoW = Math.max(novoBaseW, novoW);
					if (chromeWidthPx > 0) {
						novoW = Math.min(novoW, Math.max(100, usavel.width - chromeWidthPx));
					}
				} else {
					novoW = novoBaseW;
				}
				if (novoW != thumbnailW) {
					double sc = (double) novoW / thumbnailW;
					Rectangle b2 = sigBlock.getBounds();
					sigBlock.setBounds((int) Math.round(b2.x * sc), (int) Math.round(b2.y * sc),
							Math.max(10, (int) Math.round(b2.width * sc)),
							Math.max(8, (int) Math.round(b2.height * sc)));
					thumbnailW = novoW;
					thumbnailCache.clear();
				}
				resizeProgrammatico = true;
				setMinimumSize(null);
				int r = carregarDocumento(layeredPane, documentos.get(currentIndex[0]), dpi, currentPage[0]);
				if (modoIndividual[0]) {
					sectorOverlay.setSector(sectoresPorDocumento[currentIndex[0]]);
				}
				if (posFixa != null && sigBlock.isEnabled()) {
					sigBlock.setBounds(posFixa);
					sigBlock.repaint();
				}
				totalPages[0] = r == 0 ? 1 : Math.abs(r);
				updateLayeredPaneSize(layeredPane);
				pageNavPanel.setVisible(!modoSectores[0] && totalPages[0] > 1);
				pack();
				// se a altura do dialog excede a região útil, reduz proporcionalmente
				Rectangle usavel = getUsableScreenBounds();
				if (getHeight() > usavel.height && thumbnailH > 0) {
					int chromeH = getHeight() - thumbnailH;
					int maxThumbH = Math.max(50, usavel.height - chromeH);
					if (maxThumbH < thumbnailH) {
						int scaledW = (int) Math.round((double) thumbnailW * maxThumbH / thumbnailH);
						scaledW = Math.max(50, scaledW);
						if (scaledW < thumbnailW) {
							double sc2 = (double) scaledW / thumbnailW;
							Rectangle bs = sigBlock.getBounds();
							sigBlock.setBounds((int) Math.round(bs.x * sc2), (int) Math.round(bs.y * sc2),
									Math.max(10, (int) Math.round(bs.width * sc2)),
									Math.max(8, (int) Math.round(bs.height * sc2)));
							Rectangle posFixaEscalada = sigBlock.getBounds();
							thumbnailW = scaledW;
							thumbnailCache.clear();
							carregarDocumento(layeredPane, documentos.get(currentIndex[0]), dpi, currentPage[0]);
							// The fixed position, rescaled above, again overrides what the reload restored.
							if (posFixa != null && sigBlock.isEnabled()) sigBlock.setBounds(posFixaEscalada);
							updateLayeredPaneSize(mainLayeredPane);
							resizeProgrammatico = true;
							pack();
							resizeProgrammatico = false;
						}
					}
				}
				setMinimumSize(getSize());
				resizeProgrammatico = false;
				SwingUtil.centrarNoEcra(this, getParent());
				atualizarPaginas.run();
				atualizarDocNav.run();
			}
		});

		// --- SUL: instrução, opções e botões ---
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new javax.swing.BoxLayout(southPanel, javax.swing.BoxLayout.Y_AXIS));
		southPanel.setBackground(Color.WHITE);

		// Linha 1: instrução
		JPanel instrucaoRowM = new JPanel(new BorderLayout());
		instrucaoRowM.setBackground(Color.WHITE);
		instrucaoRowM.add(lblInstrucao, BorderLayout.CENTER);
		southPanel.add(instrucaoRowM);

		// Linha 2: checkboxes à esquerda, botão Ampliar à direita
		JPanel chkRow = new JPanel(new BorderLayout());
		chkRow.setBackground(Color.WHITE);

		// Each flip records the reduced state for later document switches and resizes the box to
		// the fixed normal or reduced size in points.
		ToggleSwitchUI swTamanhoM = new ToggleSwitchUI(dpi);
		swTamanhoM.setOnChange(() -> {
			reduzidaRef[0] = swTamanhoM.isReduzida();
			aplicarTamanhoFixo(reduzidaRef[0], dpi);
		});
		fixarBoxRef[0].setBorder(BorderFactory.createEmptyBorder());

		// Checkbox de modo sector:
		//   ligado   → sigBlock e drawOverlay escondidos, sectorOverlay visível
		//   desligado→ situação original
		final javax.swing.JCheckBox[] chkSectoresIndivRef = {null};
		chkSectores = new javax.swing.JCheckBox("Sectores");
		chkSectores.setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		chkSectores.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		chkSectores.setBackground(Color.WHITE);
		chkSectores.setOpaque(true);
		chkSectores.setBorder(BorderFactory.createEmptyBorder());
		chkSectores.setToolTipText("Posicionar por setor em vez de posição livre");
		// Sector mode hides the box, its overlay and the fixed-position checkbox and shows the
		// grid and the individual-sector checkbox; leaving it unticks the fixed-position box
		// without the clearing dialog and turns individual mode off.
		chkSectores.addItemListener(ev -> {
			final boolean sectores = chkSectores.isSelected();
			modoSectores[0] = sectores;
			sigBlock.setVisible(!sectores);
			drawOverlay.setVisible(!sectores);
			sectorOverlay.setVisible(sectores);
			chkFixarBox.setVisible(!sectores);
			// The individual-sector checkbox is assigned further down in this constructor, so it
			// exists by the time any item event can fire.
			chkSectoresIndivRef[0].setVisible(sectores);
			if (!sectores && chkFixarBox.isSelected()) {
				ignorarEventoFixar[0] = true; chkFixarBox.setSelected(false); ignorarEventoFixar[0] = false;
			}
			if (!sectores && modoIndividual[0]) {
				modoIndividual[0] = false;
				chkSectoresIndivRef[0].setSelected(false);
			}
			if (sectores) {
				lblInstrucao.setText("Clique numa zona para selecionar o setor de assinatura");
				// Força a página actual para a última página do documento selecionado
				int lastPage = getPageCount(documentos.get(currentIndex[0]).getCaminhoFicheiro());
				if (currentPage[0] != lastPage) {
					currentPage[0] = lastPage;
					clearDefaultLayer(layeredPane);
					loadThumbnailPage(layeredPane, documentos.get(currentIndex[0]).getCaminhoFicheiro(), dpi, currentPage[0]);
					updateLayeredPaneSize(layeredPane);
					atualizarPaginas.run();
					layeredPane.revalidate();
					layeredPane.repaint();
				}
				pageNavPanel.setVisible(false);
			} else {
				lblInstrucao.setText("Arraste o bloco azul ou desenhe uma nova caixa com o rato");
				pageNavPanel.setVisible(totalPages[0] > 1);
			}
			resizeProgrammatico = true;
			// Packing follows the visibility changes so the window fits the page bar appearing or
			// disappearing; the flag keeps the resizer out of it.
			pack();
			resizeProgrammatico = false;
		});

		JPanel chkLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, s(8, dpi), s(4, dpi)));
		chkLeft.setBackground(Color.WHITE);
		chkLeft.add(swTamanhoM);
		chkLeft.add(chkSectores);
		chkLeft.add(fixarBoxRef[0]);
		// checkbox "Sectores individuais" — visível apenas em modo sector
		chkSectoresIndivRef[0] = new javax.swing.JCheckBox("Sectores individuais");
		chkSectoresIndivRef[0].setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		chkSectoresIndivRef[0].setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		chkSectoresIndivRef[0].setBackground(Color.WHITE);
		chkSectoresIndivRef[0].setOpaque(true);
		chkSectoresIndivRef[0].setBorder(BorderFactory.createEmptyBorder());
		chkSectoresIndivRef[0].setToolTipText("Permite escolher um setor diferente para cada documento");
		chkSectoresIndivRef[0].setVisible(false);
		// desmarcar pede confirmação antes de repor um sector único
		chkSectoresIndivRef[0].addActionListener(ev -> {
			if (chkSectoresIndivRef[0].isSelected()) {
				// marcar: ativa modo individual directamente com sector atual em todos
				modoIndividual[0] = true;
				final int sectorAtual = sectorOverlay.getSector();
				Arrays.fill(sectoresPorDocumento, sectorAtual > 0 ? sectorAtual : 16);
				sectoresPorDocumento[currentIndex[0]] = sectorAtual > 0 ? sectorAtual : 16;
			} else {
				// mantém marcada até o utilizador confirmar
				chkSectoresIndivRef[0].setSelected(true);
				javax.swing.SwingUtilities.invokeLater(() -> {
					int opt = JOptionPane.showConfirmDialog(this,
							"Os setores individuais guardados por documento irão ser removidos\n"
							+ "e substituídos por um setor único para todos os documentos.\n\nDeseja continuar?",
							"Remover sectores individuais",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (opt == JOptionPane.YES_OPTION) {
						modoIndividual[0] = false;
						final int sectorAtual = sectorOverlay.getSector();
						Arrays.fill(sectoresPorDocumento, sectorAtual > 0 ? sectorAtual : 16);
						chkSectoresIndivRef[0].setSelected(false);
					}
				});
			}
		});
		chkLeft.add(chkSectoresIndivRef[0]);
		chkRow.add(chkLeft, BorderLayout.CENTER);

		JPanel chkRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, s(6, dpi), s(4, dpi)));
		chkRight.setBackground(Color.WHITE);
		chkRight.add(btnAmpliar);
		chkRow.add(chkRight, BorderLayout.EAST);
		southPanel.add(chkRow);

		// Linha 3: navegar pelos documentos (centro) + confirmar/cancelar (direita)
		docNavPanel.setLayout(new FlowLayout(FlowLayout.CENTER, s(4, dpi), s(6, dpi)));
		JPanel btnsRow = new JPanel(new BorderLayout());
		btnsRow.setBackground(Color.WHITE);
		btnsRow.add(docNavPanel, BorderLayout.CENTER);
		JPanel btnsRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, s(8, dpi), s(6, dpi)));
		btnsRight.setBackground(Color.WHITE);
		BotaoModerno btnConfirmar = new BotaoModerno("Confirmar posição");
		btnConfirmar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		// In sector mode the selected cell is required, the per-document array is copied into the
		// result in individual mode, and the sector goes to the parent. In free mode the current
		// box is saved into its document and, with the fixed position ticked, copied to every
		// document before closing.
		btnConfirmar.addActionListener(e -> {
			if (modoSectores[0]) {
				int s = sectorOverlay.getSector();
				if (s <= 0) return; // requer célula da grelha selecionada
				if (modoIndividual[0]) {
					// salva sector do documento actual + constrói o result array completo
					sectoresPorDocumento[currentIndex[0]] = s;
					sectoresIndividuaisResult = sectoresPorDocumento.clone();
				}
				sectorResultado = s;
				parentDialog.setSectorVisual(s);
				dispose();
			} else {
				// Guarda posição do documento actual
				salvarPosicaoAtual(documentos, currentIndex[0], currentPage[0]);
				// Difunde a posição apenas se a checkbox estiver marcada
				if (fixarBoxRef[0] != null && fixarBoxRef[0].isSelected()) {
					String posicaoFixa = documentos.get(currentIndex[0]).getPosicao();
					// The stored position can be null when the box was disabled and no position
					// had been seeded, in which case nothing is copied.
					if (posicaoFixa != null) {
						if (usarUltimaPagina[0]) {
							// grava na última página de cada documento
							// mantendo as mesmas coordenadas X/Y da posição confirmada
							int idxLeft = posicaoFixa.indexOf("_Left=");
							// Keeps everything from "_Left=" on and swaps the page per document:
							// "position_Page=2_Left=370_Bottom=45_Right=570_Top=125" on a 5-page
							// document becomes
							// "position_Page=5_Left=370_Bottom=45_Right=570_Top=125".
							String coordPart = idxLeft >= 0 ? posicaoFixa.substring(idxLeft) : "";
							for (DocumentoPosicao doc : documentos) {
								int lastPage = getPageCount(doc.getCaminhoFicheiro());
								doc.setPosicao("position_Page=" + lastPage + coordPart);
							}
						} else {
							// usa a página do documento onde a posição foi confirmada
							for (DocumentoPosicao doc : documentos) doc.setPosicao(posicaoFixa);
						}
					}
				}
				dispose();
			}
		});
		BotaoModerno btnCancelar = new BotaoModerno("Cancelar");
		btnCancelar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		// Sector mode closes without asking and without recording a sector; free mode goes through
		// the warning that can clear every stored position.
		btnCancelar.addActionListener(e -> {
			if (modoSectores[0]) {
				dispose(); // modo sector: descarta a seleção e fecha
			} else {
				fecharComAviso(documentos);
			}
		});
		btnsRight.add(btnConfirmar);
		btnsRight.add(btnCancelar);
		btnsRow.add(btnsRight, BorderLayout.EAST);
		southPanel.add(btnsRow);

		getContentPane().add(southPanel, BorderLayout.SOUTH);

		// Same choice as the Cancelar button, since the default close operation does nothing on
		// its own.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				if (modoSectores[0]) {
					dispose(); // modo sector: fecha silenciosamente
				} else {
					fecharComAviso(documentos);
				}
			}
		});

		// Until the user maximizes, the restore width is the initial width.
		this.originalThumbnailW = thumbnailW;
		this.pack();
		SwingUtil.centrarNoEcra(this, this.getParent());
		this.setMinimumSize(this.getSize()); // tamanho natural = mínimo
		// Everything in the window that is not thumbnail width, e.g. a 600 px window around a 480
		// px thumbnail gives 120; later width calculations subtract this from the screen or window
		// width.
		chromeWidthPx = getWidth() - thumbnailW;
		final int[] chromeW = {chromeWidthPx};
		// The array passes the chrome width to the resize listener, which converts window widths
		// back into thumbnail widths.
		iniciarRedimensionadorNativo(chromeW);
		{
			// Escape triggers the Cancelar button, so it follows the same sector-mode and warning
			// rules.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
			getRootPane().getActionMap().put("cancelar", new AbstractAction() {
				@Override public void actionPerformed(ActionEvent e) { btnCancelar.doClick(); }
			});
		}
	}

	private static final Color COR_FUNDO_WRAPPER = new Color(130, 130, 130);

	/**
	 * Grey frame with a 6 pt margin around the thumbnail; its colour matches the centring panel so
	 * the margin looks uniform.
	 */
	private JPanel criarThumbnailWrapper(int dpi) {
		JPanel wrapper = new JPanel(new BorderLayout(0, 0));
		wrapper.setBackground(COR_FUNDO_WRAPPER);
		wrapper.setBorder(new EmptyBorder(s(6, dpi), s(6, dpi), s(6, dpi), s(6, dpi)));
		return wrapper;
	}

	/** Wrapa o pane num JPanel centrado — previne que o BorderLayout estique o componente. */
	private JPanel centrarNoWrapper(JLayeredPane pane) {
		// A GridBagLayout with a single child and default constraints keeps the child at its
		// preferred size and centred.
		JPanel centro = new JPanel(new GridBagLayout());
		centro.setBackground(COR_FUNDO_WRAPPER);
		centro.add(pane);
		return centro;
	}

	/**
	 * Paints the box as a translucent rectangle with a border, then either a certificate preview
	 * (wrapped name on the left half, signing details on the right) or a centred label, and
	 * finally move and resize marks; disabled boxes are drawn grey and fainter.
	 */
	private JPanel criarSigBlock(int dpi) {
		return new JPanel() {
			@Override protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				boolean enabled = isEnabled();
				Color fillColor   = enabled ? new Color(30, 100, 200) : new Color(110, 110, 110);
				Color borderColor = enabled ? new Color(0, 60, 150)   : new Color(60, 60, 60);
				float alpha       = enabled ? 0.60f : 0.40f;
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				g2.setColor(fillColor);
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
				g2.setColor(borderColor);
				g2.setStroke(new BasicStroke(2f));
				g2.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
				g2.setColor(Color.WHITE);
				String nome = nomeCertificadoPreview;
				// The preview needs an enabled box, a non-empty certificate name and at least
				// 31×13 pixels; otherwise the plain label branch runs.
				if (enabled && nome != null && !nome.isEmpty() && getWidth() > 30 && getHeight() > 12) {
					// preview do certificado: nome à esquerda, metadados à direita
					int pad = 3;
					// Splits the box at half its width with 3 px padding: a 200 px box gives sepX
					// 100, a 94 px left column, the right column starting at 103 and also 94 px
					// wide.
					int availH = getHeight() - 2 * pad;
					int sepX   = getWidth() / 2;
					int leftW  = sepX - 2 * pad;
					int rightX = sepX + pad;
					int rightW = getWidth() - rightX - pad;
					String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
					String loc = localidadePreview != null && !localidadePreview.trim().isEmpty()
							? localidadePreview : "Portugal";
					String[] words = nome.split(" ");
					// maior fonte em que cabeçalho, nome, data e local cabem na metade direita
					int metaSz = 3;
					int lo = 3, hi = Math.max(3, availH);
					while (lo <= hi) {
						int mid = (lo + hi) / 2;
						FontMetrics fm = g2.getFontMetrics(new Font("Segoe UI", Font.PLAIN, mid));
						int wrN = 0;
						StringBuilder cb = new StringBuilder();
						// Wrapping rule shared by every loop here: a word joins the current line
						// if the result fits, starts a new line if it fits alone, and otherwise is
						// broken character by character; wrN counts finished lines.
						for (String w : words) {
							String tv = cb.length() > 0 ? cb + " " + w : w;
							if (fm.stringWidth(tv) <= rightW) {
								cb = new StringBuilder(tv);
							} else if (fm.stringWidth(w) <= rightW) {
								if (cb.length() > 0) { wrN++; }
								cb = new StringBuilder(w);
							} else {
								if (cb.length() > 0) { wrN++; cb = new StringBuilder(); }
								for (char ch : w.toCharArray()) {
									if (cb.length() > 0 && fm.stringWidth(cb.toString() + ch) > rightW) {
										wrN++; cb = new StringBuilder(String.valueOf(ch));
									} else { cb.append(ch); }
								}
							}
						}
						if (cb.length() > 0) { wrN++; }
						int lh = fm.getAscent() + fm.getDescent();
						// Four parts are stacked: one header line, wrN name lines, one date line
						// and one place line, each ascent plus descent tall.
						if (lh * (1 + wrN + 1 + 1) <= availH) { metaSz = mid; lo = mid + 1; }
						else { hi = mid - 1; }
					}
					Font fMeta = new Font("Segoe UI", Font.PLAIN, metaSz);
					FontMetrics fmM = g2.getFontMetrics(fMeta);
					// Builds the right-column lines at the chosen size with the same wrapping so
					// their count matches what the search measured.
					List<String> metaLines = new ArrayList<>();
					metaLines.add("Digitally signed by");
					StringBuilder cur = new StringBuilder();
					for (String w : words) {
						String tv = cur.length() > 0 ? cur + " " + w : w;
						if (fmM.stringWidth(tv) <= rightW) {
							cur = new StringBuilder(tv);
						} else if (fmM.stringWidth(w) <= rightW) {
							if (cur.length() > 0) { metaLines.add(cur.toString()); }
							cur = new StringBuilder(w);
						} else {
							if (cur.length() > 0) { metaLines.add(cur.toString()); cur = new StringBuilder(); }
							for (char ch : w.toCharArray()) {
								if (cur.length() > 0 && fmM.stringWidth(cur.toString() + ch) > rightW) {
									metaLines.add(cur.toString()); cur = new StringBuilder(String.valueOf(ch));
								} else { cur.append(ch); }
							}
						}
					}
					if (cur.length() > 0) { metaLines.add(cur.toString()); }
					metaLines.add("Date: " + today);
					metaLines.add("Local: " + loc);
					// maior fonte em que o nome cabe na metade esquerda
					int nameSz = 3;
					int lo1 = 3, hi1 = Math.max(3, availH);
					while (lo1 <= hi1) {
						int mid = (lo1 + hi1) / 2;
						FontMetrics fm = g2.getFontMetrics(new Font("Segoe UI", Font.BOLD, mid));
						int nL = 0;
						StringBuilder cb = new StringBuilder();
						for (String w : words) {
							String tv = cb.length() > 0 ? cb + " " + w : w;
							if (fm.stringWidth(tv) <= leftW) {
								cb = new StringBuilder(tv);
							} else if (fm.stringWidth(w) <= leftW) {
								if (cb.length() > 0) { nL++; }
								cb = new StringBuilder(w);
							} else {
								if (cb.length() > 0) { nL++; cb = new StringBuilder(); }
								for (char ch : w.toCharArray()) {
									if (cb.length() > 0 && fm.stringWidth(cb.toString() + ch) > leftW) {
										nL++; cb = new StringBuilder(String.valueOf(ch));
									} else { cb.append(ch); }
								}
							}
						}
						if (cb.length() > 0) { nL++; }
						int lh = fm.getAscent() + fm.getDescent();
						if (lh * nL <= availH) { nameSz = mid; lo1 = mid + 1; }
						else { hi1 = mid - 1; }
					}
					Font fName = new Font("Segoe UI", Font.BOLD, nameSz);
					FontMetrics fmN = g2.getFontMetrics(fName);
					List<String> nameLines = new ArrayList<>();
					StringBuilder cur1 = new StringBuilder();
					for (String w : words) {
						String tv = cur1.length() > 0 ? cur1 + " " + w : w;
						if (fmN.stringWidth(tv) <= leftW) {
							cur1 = new StringBuilder(tv);
						} else if (fmN.stringWidth(w) <= leftW) {
							if (cur1.length() > 0) { nameLines.add(cur1.toString()); }
							cur1 = new StringBuilder(w);
						} else {
							if (cur1.length() > 0) { nameLines.add(cur1.toString()); cur1 = new StringBuilder(); }
							for (char ch : w.toCharArray()) {
								if (cur1.length() > 0 && fmN.stringWidth(cur1.toString() + ch) > leftW) {
									nameLines.add(cur1.toString()); cur1 = new StringBuilder(String.valueOf(ch));
								} else { cur1.append(ch); }
							}
						}
					}
					if (cur1.length() > 0) { nameLines.add(cur1.toString()); }
					// metadados centrados verticalmente na metade direita
					g2.setFont(fMeta);
					int mLineH = fmM.getAscent() + fmM.getDescent();
					int mTotalH = metaLines.size() * mLineH;
					// Centres the block vertically but never starts above the top padding: a 60 px
					// box with six 9 px lines gives (60 − 54) / 2 = 3 plus the ascent as the first
					// baseline.
					int mY = Math.max(pad + fmM.getAscent(), (getHeight() - mTotalH) / 2 + fmM.getAscent());
					for (String line : metaLines) {
						g2.drawString(line, rightX, mY);
						mY += mLineH;
					}
					// nome centrado verticalmente na metade esquerda
					g2.setFont(fName);
					int nLineH = fmN.getAscent() + fmN.getDescent();
					int nTotalH = nameLines.size() * nLineH;
					int nY = Math.max(pad + fmN.getAscent(), (getHeight() - nTotalH) / 2 + fmN.getAscent());
					for (String line : nameLines) {
						g2.drawString(line, pad, nY);
						nY += nLineH;
					}
					// separador vertical entre as duas metades
					g2.setStroke(new BasicStroke(0.5f));
					g2.setColor(new Color(255, 255, 255, 160));
					g2.drawLine(sepX, pad + 2, sepX, getHeight() - pad - 2);
				} else {
					// A disabled box reads "Padrão" to show that a default position was applied;
					// the label is drawn only if it fits with a small margin.
					String text = enabled ? "Assinatura" : "Padrão";
					g2.setFont(new Font("Segoe UI", Font.BOLD, s(7, dpi)));
					FontMetrics fm = g2.getFontMetrics();
					if (getWidth() > fm.stringWidth(text) + 4 && getHeight() > fm.getHeight() + 2) {
						g2.drawString(text, (getWidth() - fm.stringWidth(text)) / 2,
								(getHeight() + fm.getAscent() - fm.getDescent()) / 2);
					}
				}
				// Draws a four-way arrow near the bottom-left corner and three diagonal strokes at
				// the bottom-right, which is where DrawOverlay's resize zone lies; boxes smaller
				// than 23×15 px skip them.
				if (enabled && getWidth() > 22 && getHeight() > 14) {
					g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g2.setColor(new Color(255, 255, 255, 210));
					int w = getWidth(), h = getHeight(), mx = 6, my = h - 6, a = 4;
					// canto inferior-esquerdo: cruzeta com pontas
					g2.drawLine(mx-a,my, mx+a,my); g2.drawLine(mx,my-a, mx,my+a);
					g2.drawLine(mx-a,my,mx-a+2,my-1); g2.drawLine(mx-a,my,mx-a+2,my+1);
					g2.drawLine(mx+a,my,mx+a-2,my-1); g2.drawLine(mx+a,my,mx+a-2,my+1);
					g2.drawLine(mx,my-a,mx-1,my-a+2); g2.drawLine(mx,my-a,mx+1,my-a+2);
					g2.drawLine(mx,my+a,mx-1,my+a-2); g2.drawLine(mx,my+a,mx+1,my+a-2);
					// linhas diagonais de resize no canto inferior-direito
					int rx = w - 3, ry = h - 3;
					g2.drawLine(rx-2,ry, rx,ry-2); g2.drawLine(rx-4,ry, rx,ry-4); g2.drawLine(rx-6,ry, rx,ry-6);
				}
				g2.dispose();
			}
		};
	}

	/** Atualiza o tamanho do layeredPane e dos overlays ao mudar de página/documento. */
	private void updateLayeredPaneSize(javax.swing.JLayeredPane pane) {
		// The overlays must match the thumbnail because DrawOverlay clamps drags to its own size
		// and the sector grid maps clicks by its own size; the box itself is not moved here.
		pane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
		if (drawOverlay != null) {
			drawOverlay.setBounds(0, 0, thumbnailW, thumbnailH);
		}
		if (sectorOverlay != null) {
			sectorOverlay.setBounds(0, 0, thumbnailW, thumbnailH);
		}
	}

	/** Cria o botão "Ampliar" com ícone criado à mão, alinhado à esquerda do texto. */
	private javax.swing.JButton criarBotaoAmpliar(int dpi) {
		// The button paints a hover background itself since its content area is not filled, and
		// the listener also switches the text colour, which the icon picks up as its stroke
		// colour.
		final boolean[] hover = {false};
		javax.swing.JButton btn = new javax.swing.JButton("Ampliar", new IconAmpliar(true)) {
			@Override protected void paintComponent(Graphics g) {
				if (hover[0]) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(ParametrosAIRCtray.COR_BOTAO_FUNDO_HOVER);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.dispose();
				}
				super.paintComponent(g);
			}
		};
		btn.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		btn.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
		btn.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		btn.setIconTextGap(s(3, dpi));
		btn.setOpaque(false);
		btn.setContentAreaFilled(false);
		btn.setBorderPainted(false);
		btn.setFocusPainted(false);
		btn.setBorder(BorderFactory.createEmptyBorder(s(2, dpi), s(6, dpi), s(2, dpi), s(6, dpi)));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setToolTipText("Ampliar pré-visualização");
		btn.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseEntered(java.awt.event.MouseEvent e) {
				hover[0] = true; btn.setForeground(Color.WHITE); btn.repaint();
			}
			@Override public void mouseExited(java.awt.event.MouseEvent e) {
				hover[0] = false; btn.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO); btn.repaint();
			}
		});
		return btn;
	}

	/** Atualiza ícone e tooltip do botão conforme o estado de maximizado. */
	private void atualizarEstadoBtnAmpliar(boolean maximizado) {
		// The icon shows the action the next press performs: expanding corners while normal,
		// inward corners while maximized.
		btnAmpliar.setIcon(new IconAmpliar(!maximizado));
		btnAmpliar.setText(maximizado ? "Restaurar" : "Ampliar");
		btnAmpliar.setToolTipText(maximizado ? "Restaurar pré-visualização" : "Ampliar pré-visualização");
	}

	// ─── IconAmpliar — ícone de 4 cantos, alterna entre ampliar e restaurar ─
	private static class IconAmpliar implements Icon {
		private final boolean expandir;
		private static final int SZ = 14;
		private static final int ARM = 4;

		IconAmpliar(boolean expandir) { this.expandir = expandir; }

		@Override public int getIconWidth()  { return SZ; }
		@Override public int getIconHeight() { return SZ; }

		@Override public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Using the component's foreground makes the icon turn white together with the button
			// text on hover.
			g2.setColor(c != null ? c.getForeground() : new Color(50, 90, 170));
			g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// expandir: cantos em 1 (encostados ao bordo); restaurar: cantos em 4 (recolhidos)
			int m = expandir ? 1 : 4;
			int e = SZ - m;
			// canto superior-esquerdo
			g2.drawLine(x+m, y+m, x+m+ARM-1, y+m);
			g2.drawLine(x+m, y+m, x+m,       y+m+ARM-1);
			// canto superior-direito
			g2.drawLine(x+e, y+m, x+e-ARM+1, y+m);
			g2.drawLine(x+e, y+m, x+e,       y+m+ARM-1);
			// canto inferior-esquerdo
			g2.drawLine(x+m, y+e, x+m+ARM-1, y+e);
			g2.drawLine(x+m, y+e, x+m,       y+e-ARM+1);
			// canto inferior-direito
			g2.drawLine(x+e, y+e, x+e-ARM+1, y+e);
			g2.drawLine(x+e, y+e, x+e,       y+e-ARM+1);
			g2.dispose();
		}
	}

	// ─── Toggle Switch normal / reduzida ───────────────────────────────────
	private static class ToggleSwitchUI extends JComponent {
		private boolean      reduzida = false;
		private Runnable     onChange;
		private final int    dpi;

		ToggleSwitchUI(int dpi) {
			this.dpi = dpi;
			setPreferredSize(new Dimension(ts(70), ts(18)));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText("Tamanho: normal / reduzido");
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override public void mouseClicked(java.awt.event.MouseEvent e) {
					reduzida = !reduzida;
					repaint();
					if (onChange != null) onChange.run();
				}
			});
		}

		private int ts(double pts) { return (int) Math.round(pts * dpi / 72.0); }

		void setOnChange(Runnable r) { this.onChange = r; }
		boolean isReduzida()         { return reduzida; }

		@Override protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth(), h = getHeight();
			// fundo
			g2.setColor(reduzida ? new Color(50, 120, 200) : new Color(180, 180, 180));
			// An arc equal to the height gives fully round ends.
			g2.fillRoundRect(0, 0, w, h, h, h);
			// bola
			int knobD = h - 4;
			// The knob is 4 px smaller than the height, with 2 px margins, and sits left for
			// normal and right for reduced.
			int knobX = reduzida ? w - knobD - 2 : 2;
			g2.setColor(Color.WHITE);
			g2.fillOval(knobX, 2, knobD, knobD);
			// label dentro do toggle, no lado oposto à bola
			g2.setFont(new Font("Segoe UI", Font.BOLD, ts(9)));
			FontMetrics fm = g2.getFontMetrics();
			String lbl = reduzida ? "Reduzida" : "Normal";
			g2.setColor(reduzida ? Color.WHITE : new Color(100, 100, 100));
			// The label is centred in the space not taken by the knob, on the side opposite it.
			int textAreaW = w - knobD - 6;
			int textOffset = Math.max(0, (textAreaW - fm.stringWidth(lbl)) / 2);
			int lblX = reduzida ? 2 + textOffset : knobD + 4 + textOffset;
			int lblY = (h + fm.getAscent() - fm.getDescent()) / 2;
			g2.drawString(lbl, lblX, lblY);
			g2.dispose();
		}
	}

	// ─── SectorGridOverlay — grelha 3×(numRows) de sectores selecionáveis ───
	private static class SectorGridOverlay extends JPanel {
		private static final int NUM_COLS = 3;
		private final int numRows;
		private final int dpi;
		private int selectedSector;
		private int hoveredSector = 0;

		// nome do certificado para preview na célula selecionada (null = mostra o número do sector)
		private String certNome = null;
		private String certLoc  = null;

		private static final Color COR_SEL   = new Color(20,  80, 180);
		private static final Color COR_HOV   = new Color(70, 130, 210);
		private static final Color COR_UNSEL = new Color(140,180, 230);

		SectorGridOverlay(int numSectors, int defaultSector, int dpi) {
			this.numRows        = numSectors / NUM_COLS;
			this.selectedSector = defaultSector;
			this.dpi            = dpi;
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override public void mouseClicked(java.awt.event.MouseEvent e) {
					// Clicks set the selection only for a valid cell, so the selection can change
					// but never return to 0.
					int s = sectorAt(e.getX(), e.getY());
					if (s > 0) { selectedSector = s; repaint(); }
				}
				@Override public void mouseExited(java.awt.event.MouseEvent e) {
					hoveredSector = 0; repaint();
				}
			});
			addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
				@Override public void mouseMoved(java.awt.event.MouseEvent e) {
					int s = sectorAt(e.getX(), e.getY());
					// Repaints only when the hovered cell actually changes, not on every mouse
					// move.
					if (s != hoveredSector) { hoveredSector = s; repaint(); }
				}
			});
		}

		int  getSector()           { return selectedSector; }
		/**
		 * Non-positive values are ignored, so callers cannot clear the selection.
		 */
		void setSector(int s)      { if (s > 0) { selectedSector = s; repaint(); } }

		/** Atualiza o nome do certificado mostrado na célula selecionada. */
		void setCertPreview(String nome, String loc) {
			certNome = nome;
			certLoc  = loc;
			repaint();
		}

		/**
		 * Maps a point to its cell with integer arithmetic: in a 300×600 grid of 18 sectors, x 250
		 * gives column 250 × 3 / 300 = 2 and y 590 gives row 590 × 6 / 600 = 5, so sector 5 × 3 +
		 * 2 + 1 = 18; points outside or an empty area give 0.
		 */
		private int sectorAt(int mx, int my) {
			int w = getWidth(), h = getHeight();
			if (w <= 0 || h <= 0) return 0;
			int col = mx * NUM_COLS / w;
			int row = my * numRows  / h;
			if (col < 0 || col >= NUM_COLS || row < 0 || row >= numRows) return 0;
			return row * NUM_COLS + col + 1;
		}

		@Override protected void paintComponent(Graphics g) {
			int w = getWidth(), h = getHeight();
			if (w <= 0 || h <= 0) return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			float cellW = (float) w / NUM_COLS;
			float cellH = (float) h / numRows;

			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < NUM_COLS; col++) {
					int sector = row * NUM_COLS + col + 1;
					int cx = Math.round(col * cellW);
					int cy = Math.round(row * cellH);
					// Each cell ends where the next one starts after rounding, so cells share
					// edges without gaps: width 100 gives columns at 0, 33 and 67 with widths 33,
					// 34 and 33.
					int cw = Math.round((col + 1) * cellW) - cx;
					int ch = Math.round((row + 1) * cellH) - cy;

					boolean sel = sector == selectedSector;
					// A selected cell never shows the hover style, even under the mouse.
					boolean hov = !sel && sector == hoveredSector;

					// preenchimento da célula
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							sel ? 0.65f : hov ? 0.48f : 0.20f));
					g2.setColor(sel ? COR_SEL : hov ? COR_HOV : COR_UNSEL);
					g2.fillRect(cx, cy, cw, ch);

					// contorno
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							sel ? 0.92f : 0.45f));
					g2.setColor(sel ? new Color(0, 40, 120) : new Color(60, 100, 180));
					g2.setStroke(new BasicStroke(sel ? 2f : 1f));
					g2.drawRect(cx, cy, cw - 1, ch - 1);

					// texto
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					g2.setColor(sel || hov ? Color.WHITE : new Color(30, 60, 130));
					// Only the selected cell gets the certificate preview, laid out by the same
					// search and wrapping as the signature box but offset to the cell's position.
					if (sel && certNome != null && !certNome.isEmpty()
							&& cw > 30 && ch > 12) {
						// preview do certificado: nome à esquerda, metadados à direita
						int pad = 3;
						int availH  = ch - 2 * pad;
						int sepX2   = cx + cw / 2;
						int leftW   = cw / 2 - 2 * pad;
						int rightX2 = sepX2 + pad;
						int rightW  = cx + cw - rightX2 - pad;
						String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
						String loc2  = certLoc != null && !certLoc.trim().isEmpty() ? certLoc : "Portugal";
						String[] wds = certNome.split(" ");
						// maior fonte em que cabeçalho, nome, data e local cabem na metade direita
						int metaSz2 = 3;
						int lo = 3, hi = Math.max(3, availH);
						while (lo <= hi) {
							int mid = (lo + hi) / 2;
							FontMetrics fm2 = g2.getFontMetrics(new Font("Segoe UI", Font.PLAIN, mid));
							int wrN = 0;
							StringBuilder cb = new StringBuilder();
							for (String ww : wds) {
								String tv = cb.length() > 0 ? cb + " " + ww : ww;
								if (fm2.stringWidth(tv) <= rightW) {
									cb = new StringBuilder(tv);
								} else if (fm2.stringWidth(ww) <= rightW) {
									if (cb.length() > 0) { wrN++; }
									cb = new StringBuilder(ww);
								} else {
									if (cb.length() > 0) { wrN++; cb = new StringBuilder(); }
									for (char ch2 : ww.toCharArray()) {
										if (cb.length() > 0 && fm2.stringWidth(cb.toString() + ch2) > rightW) {
											wrN++; cb = new StringBuilder(String.valueOf(ch2));
										} else { cb.append(ch2); }
									}
								}
							}
							if (cb.length() > 0) { wrN++; }
							int lh2 = fm2.getAscent() + fm2.getDescent();
							if (lh2 * (1 + wrN + 1 + 1) <= availH) { metaSz2 = mid; lo = mid + 1; }
							else { hi = mid - 1; }
						}
						Font fMeta2 = new Font("Segoe UI", Font.PLAIN, metaSz2);
						FontMetrics fmM2 = g2.getFontMetrics(fMeta2);
						List<String> mLines = new ArrayList<>();
						mLines.add("Digitally signed by");
						StringBuilder cur = new StringBuilder();
						for (String ww : wds) {
							String tv = cur.length() > 0 ? cur + " " + ww : ww;
							if (fmM2.stringWidth(tv) <= rightW) {
								cur = new StringBuilder(tv);
							} else if (fmM2.stringWidth(ww) <= rightW) {
								if (cur.length() > 0) { mLines.add(cur.toString()); }
								cur = new StringBuilder(ww);
							} else {
								if (cur.length() > 0) { mLines.add(cur.toString()); cur = new StringBuilder(); }
								for (char ch2 : ww.toCharArray()) {
									if (cur.length() > 0 && fmM2.stringWidth(cur.toString() + ch2) > rightW) {
										mLines.add(cur.toString()); cur = new StringBuilder(String.valueOf(ch2));
									} else { cur.append(ch2); }
								}
							}
						}
						if (cur.length() > 0) { mLines.add(cur.toString()); }
						mLines.add("Date: " + today);
						mLines.add("Local: " + loc2);
						// maior fonte em que o nome cabe na metade esquerda
						int nameSz2 = 3;
						int lo1 = 3, hi1 = Math.max(3, availH);
						while (lo1 <= hi1) {
							int mid = (lo1 + hi1) / 2;
							FontMetrics fm2 = g2.getFontMetrics(new Font("Segoe UI", Font.BOLD, mid));
							int nL = 0;
							StringBuilder cb = new StringBuilder();
							for (String ww : wds) {
								String tv = cb.length() > 0 ? cb + " " + ww : ww;
								if (fm2.stringWidth(tv) <= leftW) {
									cb = new StringBuilder(tv);
								} else if (fm2.stringWidth(ww) <= leftW) {
									if (cb.length() > 0) { nL++; }
									cb = new StringBuilder(ww);
								} else {
									if (cb.length() > 0) { nL++; cb = new StringBuilder(); }
									for (char ch2 : ww.toCharArray()) {
										if (cb.length() > 0 && fm2.stringWidth(cb.toString() + ch2) > leftW) {
											nL++; cb = new StringBuilder(String.valueOf(ch2));
										} else { cb.append(ch2); }
									}
								}
							}
							if (cb.length() > 0) { nL++; }
							int lh2 = fm2.getAscent() + fm2.getDescent();
							if (lh2 * nL <= availH) { nameSz2 = mid; lo1 = mid + 1; }
							else { hi1 = mid - 1; }
						}
						Font fName2 = new Font("Segoe UI", Font.BOLD, nameSz2);
						FontMetrics fmN2 = g2.getFontMetrics(fName2);
						List<String> nLines = new ArrayList<>();
						StringBuilder cur1 = new StringBuilder();
						for (String ww : wds) {
							String tv = cur1.length() > 0 ? cur1 + " " + ww : ww;
							if (fmN2.stringWidth(tv) <= leftW) {
								cur1 = new StringBuilder(tv);
							} else if (fmN2.stringWidth(ww) <= leftW) {
								if (cur1.length() > 0) { nLines.add(cur1.toString()); }
								cur1 = new StringBuilder(ww);
							} else {
								if (cur1.length() > 0) { nLines.add(cur1.toString()); cur1 = new StringBuilder(); }
								for (char ch2 : ww.toCharArray()) {
									if (cur1.length() > 0 && fmN2.stringWidth(cur1.toString() + ch2) > leftW) {
										nLines.add(cur1.toString()); cur1 = new StringBuilder(String.valueOf(ch2));
									} else { cur1.append(ch2); }
								}
							}
						}
						if (cur1.length() > 0) { nLines.add(cur1.toString()); }
						// metadados centrados verticalmente na metade direita da célula
						g2.setFont(fMeta2);
						int mLH = fmM2.getAscent() + fmM2.getDescent();
						int mTH = mLines.size() * mLH;
						int mY2 = Math.max(cy + pad + fmM2.getAscent(), cy + (ch - mTH) / 2 + fmM2.getAscent());
						for (String line : mLines) {
							g2.drawString(line, rightX2, mY2);
							mY2 += mLH;
						}
						// nome centrado verticalmente na metade esquerda da célula
						g2.setFont(fName2);
						int nLH = fmN2.getAscent() + fmN2.getDescent();
						int nTH = nLines.size() * nLH;
						int nY2 = Math.max(cy + pad + fmN2.getAscent(), cy + (ch - nTH) / 2 + fmN2.getAscent());
						for (String line : nLines) {
							g2.drawString(line, cx + pad, nY2);
							nY2 += nLH;
						}
						// separador vertical entre as duas metades
						g2.setStroke(new BasicStroke(0.5f));
						g2.setColor(new Color(255, 255, 255, 160));
						g2.drawLine(sepX2, cy + pad + 2, sepX2, cy + ch - pad - 2);
					} else {
						// auto-ajustar fonte ao tamanho da célula
						String txt = String.valueOf(sector);
						// Cell numbers scale with the cell height at 35 percent, between 7 px and
						// 12 pt: at 96 dpi a 100 px cell gives min(16, 35) = 16.
						int fSize = Math.max(7, Math.min(s(12), (int)(ch * 0.35f)));
						g2.setFont(new Font("Segoe UI", Font.BOLD, fSize));
						FontMetrics fm = g2.getFontMetrics();
						g2.drawString(txt, cx + (cw - fm.stringWidth(txt)) / 2,
								cy + (ch + fm.getAscent() - fm.getDescent()) / 2);
					}
				}
			}
			g2.dispose();
		}

		private int s(double pts) { return (int) Math.round(pts * dpi / 72.0); }
	}

	// ─── DrawOverlay — arrasto, desenho e resize da box de assinatura ───────
	private static class DrawOverlay extends JPanel {
		private final JPanel sigBlock;
		private final int    dpi;

		private java.awt.Point  pressPoint;
		private Rectangle       drawRect;
		private java.awt.Point  dragStart;
		private java.awt.Point  resizeStart;

		DrawOverlay(javax.swing.JLayeredPane container, JPanel sigBlock, int dpi,
		            java.awt.event.MouseWheelListener wheelForwarder) {
			this.sigBlock = sigBlock;
			this.dpi      = dpi;
			setOpaque(false);
			// Sized from the pane at creation; updateLayeredPaneSize resizes it whenever the
			// thumbnail changes.
			setBounds(0, 0, container.getPreferredSize().width, container.getPreferredSize().height);
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

			// encaminha scroll dos modos multi-página
			addMouseWheelListener(wheelForwarder);

			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override public void mousePressed(java.awt.event.MouseEvent e) {
					// While the preview failed and the box is disabled, presses do nothing, so the
					// default position cannot be altered by mouse.
					if (!sigBlock.isEnabled()) return;
					java.awt.Point p = e.getPoint();
					// The resize zone is checked first because it overlaps the box's bottom-right
					// interior and extends 2 px outside it.
					if (inResizeZone(p)) {
						resizeStart = p;
						setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
					} else if (sigBlock.getBounds().contains(p)) {
						dragStart = p;
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					} else {
						pressPoint = p;
						drawRect   = null;
						// The box is hidden during a draw so only the live rectangle from
						// paintComponent shows; release makes it visible again.
						sigBlock.setVisible(false);
						setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					}
				}

				@Override public void mouseReleased(java.awt.event.MouseEvent e) {
					if (resizeStart != null) {
						resizeStart = null;
						updateCursor(e.getPoint());
						return;
					}
					// A drawn rectangle replaces the box only if it is at least 15×8 pt (20×11 px
					// at 96 dpi); smaller drags keep the old box.
					if (pressPoint != null && drawRect != null) {
						int minW = s(15, dpi), minH = s(8, dpi);
						if (drawRect.width >= minW && drawRect.height >= minH) {
							sigBlock.setBounds(drawRect);
						}
						drawRect = null;
						repaint();
					}
					sigBlock.setVisible(true);
					sigBlock.repaint();
					dragStart = null; pressPoint = null;
					updateCursor(e.getPoint());
				}
			});

			addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
				@Override public void mouseDragged(java.awt.event.MouseEvent e) {
					java.awt.Point p = e.getPoint();
					if (resizeStart != null) {
						Rectangle b = sigBlock.getBounds();
						// Resizing is incremental: each drag event adds the movement since the
						// previous one, keeps at least 15×8 pt and stops at the overlay's right
						// and bottom edges.
						int newW = Math.max(s(15, dpi), b.width  + (p.x - resizeStart.x));
						int newH = Math.max(s(8,  dpi), b.height + (p.y - resizeStart.y));
						newW = Math.min(newW, getWidth()  - b.x);
						newH = Math.min(newH, getHeight() - b.y);
						sigBlock.setBounds(b.x, b.y, newW, newH);
						resizeStart = p;
						sigBlock.repaint();
					} else if (dragStart != null) {
						int dx = p.x - dragStart.x, dy = p.y - dragStart.y;
						java.awt.Point loc = sigBlock.getLocation();
						// Moving clamps the box so it stays entirely inside the overlay.
						loc.x = Math.max(0, Math.min(loc.x + dx, getWidth()  - sigBlock.getWidth()));
						loc.y = Math.max(0, Math.min(loc.y + dy, getHeight() - sigBlock.getHeight()));
						sigBlock.setLocation(loc);
						dragStart = p;
					} else if (pressPoint != null) {
						// Builds a normalised rectangle from the press point to the mouse in any
						// direction, clipped to the overlay.
						int x = Math.min(pressPoint.x, p.x), y = Math.min(pressPoint.y, p.y);
						int w = Math.abs(p.x - pressPoint.x), h = Math.abs(p.y - pressPoint.y);
						x = Math.max(0, x); y = Math.max(0, y);
						w = Math.min(w, getWidth()  - x);
						h = Math.min(h, getHeight() - y);
						drawRect = new Rectangle(x, y, w, h);
						repaint();
					}
				}

				@Override public void mouseMoved(java.awt.event.MouseEvent e) {
					updateCursor(e.getPoint());
				}
			});
		}

		private boolean inResizeZone(java.awt.Point p) {
			if (!sigBlock.isEnabled() || !sigBlock.isVisible()) return false;
			Rectangle b = sigBlock.getBounds();
			// The zone reaches max(8 px, 6 pt) inward from the bottom-right corner and 2 px
			// outward: a box at (100,100) sized 200×80 at 96 dpi accepts x 292–302 and y 172–182.
			int zone = Math.max(8, s(6, dpi));
			return p.x >= b.x + b.width  - zone && p.x <= b.x + b.width  + 2
			    && p.y >= b.y + b.height - zone && p.y <= b.y + b.height + 2;
		}

		private void updateCursor(java.awt.Point p) {
			if (!sigBlock.isEnabled()) setCursor(Cursor.getDefaultCursor());
			else if (inResizeZone(p))
				setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			else if (sigBlock.isVisible() && sigBlock.getBounds().contains(p))
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			else
				setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}

		@Override protected void paintComponent(Graphics g) {
			// Only a rectangle being drawn is painted here; the box itself paints in its own
			// layer.
			if (drawRect == null || drawRect.width <= 0 || drawRect.height <= 0) return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.60f));
			g2.setColor(new Color(30, 100, 200));
			g2.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			g2.setColor(new Color(0, 60, 150));
			g2.setStroke(new BasicStroke(2f));
			g2.drawRect(drawRect.x + 1, drawRect.y + 1, drawRect.width - 2, drawRect.height - 2);
			String text = "Assinatura";
			g2.setFont(new Font("Segoe UI", Font.BOLD, s(7, dpi)));
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(Color.WHITE);
			if (drawRect.width > fm.stringWidth(text) + 4 && drawRect.height > fm.getHeight() + 2) {
				int ttx = drawRect.x + (drawRect.width - fm.stringWidth(text)) / 2;
				int tty = drawRect.y + (drawRect.height + fm.getAscent() - fm.getDescent()) / 2;
				g2.drawString(text, ttx, tty);
			}
			g2.dispose();
		}
	}

	/** Limpa o DEFAULT_LAYER (thumbnail) mas preserva o PALETTE_LAYER (sigBlock). */
	private void clearDefaultLayer(javax.swing.JLayeredPane pane) {
		// getComponentsInLayer returns an array, so removing while looping over it is fine; the
		// box in PALETTE_LAYER and the overlays in higher layers stay.
		for (Component c : pane.getComponentsInLayer(javax.swing.JLayeredPane.DEFAULT_LAYER)) {
			pane.remove(c);
		}
	}

	// Lê as dimensões reais da página (MediaBox) — define pdfWidth/pdfHeight para posicionarDefault
	// Retorna o número de páginas (positivo) ou 0 se o thumbnail não pôde ser gerado.
	// Retorna NÚMERO NEGATIVO se o PDF foi lido (parsing) mas a renderização (PDFRenderer) falhou —
	// nesse caso a posição é validável mas o sigBlock fica desativado.
	private int loadThumbnailPage(javax.swing.JLayeredPane layeredPane, String pathToPDF, int dpi, int pageNum) {
		// The fast path needs the image, the page count and the page size all cached; it still
		// updates pdfWidth, pdfHeight and thumbnailH so later conversions use this page.
		String imgKey = pathToPDF + "#" + pageNum;
		Image   cachedImg   = thumbnailCache.get(imgKey);
		Integer cachedCount = pageCountCache.get(pathToPDF);
		double[] cachedDims = dimCache.get(imgKey);
		if (cachedImg != null && cachedCount != null && cachedDims != null) {
			pdfWidth  = cachedDims[0];
			pdfHeight = cachedDims[1];
			// Height follows the cached aspect: width 480 on a 595×842 pt page gives round(480 ×
			// 842 / 595) = 679.
			thumbnailH = (int) Math.round(thumbnailW * pdfHeight / pdfWidth);
			javax.swing.JLabel thumbnailLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(cachedImg));
			thumbnailLabel.setBounds(0, 0, thumbnailW, thumbnailH);
			layeredPane.add(thumbnailLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
			return cachedCount;
		}
		// Parsing do PDF — falha aqui deteta ficheiros corrompidos para o fallback inferior-direito
		try (PDDocument doc = PDDocument.load(new File(pathToPDF))) {
			final int totalPages = doc.getNumberOfPages();
			pageCountCache.put(pathToPDF, totalPages);
			// The requested page is clamped to 1..total and made zero-based, so page 9 of a 5-page
			// file renders index 4, while the caches still use the key with 9.
			final int pageIndex = Math.max(1, Math.min(pageNum, totalPages)) - 1;
			final PDRectangle mediaBox = doc.getPage(pageIndex).getMediaBox();
			pdfWidth  = mediaBox.getWidth();
			pdfHeight = mediaBox.getHeight();
			dimCache.put(imgKey, new double[]{pdfWidth, pdfHeight});
			try {
				// Renderiza à escala do thumbnail; redimensiona se a largura obtida não coincidir
				float scale = (float) thumbnailW / (float) pdfWidth;
				PDFRenderer renderer = new PDFRenderer(doc);
				BufferedImage bim = renderer.renderImage(pageIndex, scale);
				this.thumbnailH = bim.getHeight();
				final Image img;
				// When rounding in the renderer gives a different width, the image is redrawn with
				// bilinear scaling into exactly thumbnailW × thumbnailH.
				if (bim.getWidth() == this.thumbnailW) {
					img = bim;
				} else {
					BufferedImage scaled = new BufferedImage(this.thumbnailW, this.thumbnailH, BufferedImage.TYPE_INT_RGB);
					Graphics2D g2d = scaled.createGraphics();
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2d.drawImage(bim, 0, 0, this.thumbnailW, this.thumbnailH, null);
					g2d.dispose();
					img = scaled;
				}
				thumbnailCache.put(imgKey, img);
				javax.swing.JLabel thumbnailLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(img));
				thumbnailLabel.setBounds(0, 0, thumbnailW, thumbnailH);
				layeredPane.add(thumbnailLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
				return totalPages;
			} catch (Throwable erroRender) {
				// Any failure while rendering, including Errors, is caught; the height then comes
				// from the page ratio so the placeholder and box scale still match the page.
				this.thumbnailH = (int) Math.round(thumbnailW * pdfHeight / pdfWidth);
				LOGGER.error("Erro ao renderizar página " + pageNum + " de: " + pathToPDF, erroRender);
				dbg("PDF-RENDER", "pág." + pageNum + "  " + pathToPDF, erroRender);
				addErrorLabel(layeredPane, dpi);
				// negativo: PDF lido com sucesso mas imagem indisponível → preview parcial
				return -totalPages;
			}
		} catch (Throwable e) {
			LOGGER.error("Erro ao carregar PDF: " + pathToPDF, e);
			dbg("PDF-PARSE", pathToPDF, e);
			addErrorLabel(layeredPane, dpi);
			return 0;
		}
	}

	// Lê as dimensões de um PDF de forma segura, sem mexer no estado do dialog
	private double[] lerDimensoesPagina(String path, int pageNum) {
		// Reads a page size without touching the dialog's fields; the fallback on any failure is
		// not cached, so the file is tried again on the next call.
		String key = path + "#" + pageNum;
		double[] cached = dimCache.get(key);
		if (cached != null) return cached;
		try (PDDocument doc = PDDocument.load(new File(path))) {
			org.apache.pdfbox.pdmodel.common.PDRectangle box = doc.getPage(Math.max(0, pageNum - 1)).getMediaBox();
			double[] dims = {box.getWidth(), box.getHeight()};
			dimCache.put(key, dims);
			return dims;
		} catch (Throwable t) {
			return new double[]{210, 297};
		}
	}

	/** Devolve a região útil do ecrã (exclui barra de tarefas e outros insets). */
	private Rectangle getUsableScreenBounds() {
		// Uses the screen the dialog is on, or the default screen before the dialog has one; a
		// 1920×1080 screen with a 40 px bottom taskbar yields 1920×1040.
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if (gc == null)
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Rectangle bounds = gc.getBounds();
		Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(
			bounds.x + ins.left, bounds.y + ins.top,
			bounds.width - ins.left - ins.right, bounds.height - ins.top - ins.bottom);
	}

	/** Redimensiona o thumbnail para novoW mantendo o ratio, limitado à largura útil do ecrã. */
	private void redimensionar(int novoW) {
		// clamp para a largura útil do ecrã
		if (chromeWidthPx > 0) {
			// Caps the width so the window, chrome included, fits the usable screen width, never
			// below 100 px.
			int maxW = Math.max(100, getUsableScreenBounds().width - chromeWidthPx);
			novoW = Math.min(novoW, maxW);
		}
		// No change returns before the flag or minimum size is touched.
		if (novoW == thumbnailW) return;
		// bloqueia o debounce do resizer para não sobrescrever as nossas mudanças
		resizeProgrammatico = true;
		setMinimumSize(null); // remove restrição de tamanho mínimo para permitir encolher
		// The ratio uses the old width, so it must be computed before thumbnailW is overwritten:
		// 480 to 579 scales the box by about 1.206.
		double scale = (double) novoW / thumbnailW;
		java.awt.Rectangle b = sigBlock.getBounds();
		int nx = (int) Math.round(b.x * scale);
		int ny = (int) Math.round(b.y * scale);
		int nw = Math.max((int) Math.round(b.width  * scale), 10);
		int nh = Math.max((int) Math.round(b.height * scale), 8);
		thumbnailW = novoW;
		thumbnailCache.clear();
		// recarrega imagem → redimensiona mainLayeredPane (altera thumbnailH)
		if (reloadCurrentThumbnail != null) reloadCurrentThumbnail.run();
		updateLayeredPaneSize(mainLayeredPane);
		// reposiciona sigBlock com segurança após mainLayeredPane já ter tamanho correto
		nx = Math.max(0, Math.min(nx, thumbnailW - nw));
		ny = Math.max(0, Math.min(ny, thumbnailH - nh));
		sigBlock.setBounds(nx, ny, nw, nh);
		sigBlock.repaint();
		pack();

		// se a altura do dialog excede a região útil (barra de tarefas), reduz proporcionalmente
		Rectangle usavel = getUsableScreenBounds();
		// A second pass shrinks the thumbnail when the packed window is taller than the usable
		// screen, scaling width by the ratio of allowed to current height, down to 50 px at least.
		if (getHeight() > usavel.height && thumbnailH > 0) {
			int chromeH  = getHeight() - thumbnailH;                          // altura do chrome
			int maxThumbH = Math.max(50, usavel.height - chromeH);            // altura máxima para thumbnail
			if (maxThumbH < thumbnailH) {
				int scaledW = (int) Math.round((double) thumbnailW * maxThumbH / thumbnailH);
				scaledW = Math.max(50, scaledW);
				if (scaledW < thumbnailW) {
					double sc2 = (double) scaledW / thumbnailW;
					java.awt.Rectangle bs = sigBlock.getBounds();
					sigBlock.setBounds(
						(int) Math.round(bs.x * sc2),
						(int) Math.round(bs.y * sc2),
						Math.max(10, (int) Math.round(bs.width  * sc2)),
						Math.max(8,  (int) Math.round(bs.height * sc2)));
					thumbnailW = scaledW;
					thumbnailCache.clear();
					if (reloadCurrentThumbnail != null) reloadCurrentThumbnail.run();
					updateLayeredPaneSize(mainLayeredPane);
					resizeProgrammatico = true;
					pack();
					resizeProgrammatico = false;
				}
			}
		}

		SwingUtil.centrarNoEcra(this, this.getParent());
		// The fitted size becomes the new minimum before the flag is cleared.
		setMinimumSize(getSize()); // define o tamanho atual como novo mínimo
		resizeProgrammatico = false;
	}

	/**
	 * Instala o redimensionador nativo de janela (componentListener com debounce).
	 */
	private void iniciarRedimensionadorNativo(int[] chromeW) {
		// Each resize event restarts a 150 ms one-shot timer, so only the last event of a drag
		// acts; events during code-driven resizes are ignored.
		addComponentListener(new java.awt.event.ComponentAdapter() {
			private javax.swing.Timer debounceTimer;
			@Override public void componentResized(java.awt.event.ComponentEvent ev) {
				if (resizeProgrammatico) return; // redimensionamento por código, ignorar
				if (debounceTimer != null && debounceTimer.isRunning()) debounceTimer.stop();
				debounceTimer = new javax.swing.Timer(150, ae -> {
					try {
						// Converts the window width back to a thumbnail width: a window dragged to
						// 800 px with 120 px of chrome asks for 680.
						int newW = getWidth() - chromeW[0];
						if (newW < 10) return;
						// clamp para a largura útil do ecrã
						newW = Math.min(newW, Math.max(100, getUsableScreenBounds().width - chromeW[0]));
						if (newW != thumbnailW) {
							redimensionar(newW);
						} else {
							// When the thumbnail width would not change, the window is packed back
							// to its content and re-centred, undoing the user's change.
							resizeProgrammatico = true;
							pack();
							resizeProgrammatico = false;
							SwingUtil.centrarNoEcra(DialogPosAssinatura.this, DialogPosAssinatura.this.getParent());
						}
					} catch (Throwable t) {
						LOGGER.error("Erro ao redimensionar pré-visualização", t);
					}
				});
				debounceTimer.setRepeats(false);
				debounceTimer.start();
			}
		});
	}

	/**
	 * Adds a timestamped ERROR line to the debug window with the operation, the detail and the
	 * exception class and message.
	 */
	private static void dbg(String operacao, String detalhe, Throwable e) {
		String cls = e.getClass().getSimpleName();
		String msg = detalhe + "  [" + cls + "] " + e.getMessage();
		String ts  = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		DebugWindow.getInstance().appendLine(ts, operacao, msg, DebugWindow.Nivel.ERRO);
	}

	private void addErrorLabel(javax.swing.JLayeredPane pane, int dpi) {
		javax.swing.JLabel lbl = new javax.swing.JLabel("Pré-visualização indisponível",
				javax.swing.SwingConstants.CENTER);
		lbl.setForeground(Color.LIGHT_GRAY);
		lbl.setFont(new Font("Segoe UI", Font.ITALIC, s(9, dpi)));
		// Sized to the current thumbnail and placed in DEFAULT_LAYER so clearDefaultLayer removes
		// it just like a page image.
		lbl.setBounds(0, 0, thumbnailW, thumbnailH);
		pane.add(lbl, javax.swing.JLayeredPane.DEFAULT_LAYER);
	}

	// Posição padrão da box em pontos PDF (origem no canto inferior esquerdo), ajustada a pdfWidth/pdfHeight
	private static final String COORD_INFERIOR_DIREITO = "_Left=370_Bottom=45_Right=570_Top=125";
	/**
	 * Box sizes and corner offsets in PDF points, measured from the bottom-left; the normal
	 * default matches COORD_INFERIOR_DIREITO, since 370 + 200 = 570 and 45 + 80 = 125.
	 */
	private static final int    SB_W_NORMAL    = 200, SB_H_NORMAL    = 80;
	private static final int    SB_W_REDUZIDA  = 140, SB_H_REDUZIDA  = 45;
	private static final double SB_PDF_X_NORMAL  = 370, SB_PDF_Y_NORMAL  = 45;
	private static final double SB_PDF_X_REDUZIDA= 420, SB_PDF_Y_REDUZIDA= 40;

	// Coloca o sigBlock na posição padrão respeitando a escala atual (thumbnailW/H vs pdf)
	private void posicionarDefault(boolean reduzida) {
		// Converts the default to pixels and flips Y: on a 595×842 pt page shown at 480×679, the
		// box becomes 161×65 at x = round(370 × 480 / 595) = 298 and y = round((842 − 45 − 80) ×
		// 679 / 842) = 578, then is clamped inside the thumbnail.
		double pdfX = reduzida ? SB_PDF_X_REDUZIDA : SB_PDF_X_NORMAL;
		double pdfY = reduzida ? SB_PDF_Y_REDUZIDA : SB_PDF_Y_NORMAL;
		double w    = reduzida ? SB_W_REDUZIDA      : SB_W_NORMAL;
		double h    = reduzida ? SB_H_REDUZIDA      : SB_H_NORMAL;
		double scaleX = (double) thumbnailW / pdfWidth;
		double scaleY = (double) thumbnailH / pdfHeight;
		int sbW = (int) Math.round(w * scaleX);
		int sbH = (int) Math.round(h * scaleY);
		int sbX = (int) Math.round(pdfX * scaleX);
		int sbY = (int) Math.round((pdfHeight - pdfY - h) * scaleY);
		sbX = Math.max(0, Math.min(sbX, thumbnailW - sbW));
		sbY = Math.max(0, Math.min(sbY, thumbnailH - sbH));
		sigBlock.setBounds(sbX, sbY, sbW, sbH);
	}

	private void posicionarInferiorDireito(int dpi) {
		// Always the normal-size default, whatever the size toggle shows.
		posicionarDefault(false);
	}

	// Aplica estado preview + posição ao mudar de página (mantém estado relevante)
	private void aplicarEstadoPreviewSingle(boolean ok, int dpi) {
		// The new page may have another size: the pane, the overlays and the window follow the
		// thumbnailH just loaded, as on a document switch.
		updateLayeredPaneSize(mainLayeredPane);
		// On success the size is left untouched and the block stays where the user put it, only
		// pulled inside a smaller page.
		if (ok) {
			sigBlock.setEnabled(true);
			// mantém tamanho e estado reduzido já ativos
			java.awt.Rectangle b = sigBlock.getBounds();
			sigBlock.setLocation(Math.max(0, Math.min(b.x, thumbnailW - b.width)), Math.max(0, Math.min(b.y, thumbnailH - b.height)));
		} else {
			// Disabling the box also disables the multi-document page controls the next time
			// atualizarPaginas runs.
			sigBlock.setEnabled(false);
			sigBlock.setToolTipText("Pré-visualização indisponível - posição padrão aplicada");
			posicionarInferiorDireito(dpi);
		}
		sigBlock.repaint();
		// The flag keeps the debounced resizer from treating this pack as a user resize.
		resizeProgrammatico = true;
		pack();
		resizeProgrammatico = false;
	}

	private void aplicarTamanhoFixo(boolean reduzida, int dpi) {
		// Nothing happens while the preview failed, so a disabled box keeps its default size.
		if (!sigBlock.isEnabled()) return;
		java.awt.Rectangle b = sigBlock.getBounds();
		double scaleX = (double) thumbnailW / pdfWidth;
		double scaleY = (double) thumbnailH / pdfHeight;
		// The fixed size in points is converted at the current scale and the top-left corner kept,
		// clamped so the box stays inside: reduced on a 480×679 thumbnail of a 595×842 pt page
		// gives 113×36 px.
		int nw = (int) Math.round((reduzida ? SB_W_REDUZIDA : SB_W_NORMAL) * scaleX);
		int nh = (int) Math.round((reduzida ? SB_H_REDUZIDA : SB_H_NORMAL) * scaleY);
		int nx = Math.max(0, Math.min(b.x, thumbnailW - nw));
		int ny = Math.max(0, Math.min(b.y, thumbnailH - nh));
		sigBlock.setBounds(nx, ny, nw, nh);
		sigBlock.repaint();
	}

	// ─── Posição do bloco de assinatura ─────────────────────────────────────

	// Aplica reset standard ou restaura posição guardada conforme estado do sigBlock
	private void aplicarEstadoPreviewMulti(boolean ok, DocumentoPosicao doc, int totalPgs, int dpi) {
		if (ok) {
			sigBlock.setEnabled(true);
			// Default placement comes first, at the size picked on the switch, so a missing or
			// unparsable stored position still leaves the block in a valid spot.
			posicionarDefault(reduzidaRef[0]);
			// Only strings starting with "position_" are parsed; a failed parse leaves the default
			// placement from the line above.
			if (doc.getPosicao() != null && doc.getPosicao().startsWith("position_")) {
				restorePreviousPosition(doc.getPosicao());
			}
		} else {
			sigBlock.setEnabled(false);
			sigBlock.setToolTipText("Pré-visualização indisponível - posição padrão aplicada");
			posicionarInferiorDireito(dpi);
			// A document without a position gets the normal default on its last page, so
			// confirming still gives it a usable position: 12 pages gives
			// "position_Page=12_Left=370_Bottom=45_Right=570_Top=125".
			if (doc.getPosicao() == null) {
				doc.setPosicao("position_Page=" + totalPgs + COORD_INFERIOR_DIREITO);
				LOGGER.debug("Posição padrão atribuída (preview falhou): " + doc.getPosicao());
			}
		}
		sigBlock.repaint();
	}

	// Salva a posição actual do sigBlock no documento indicado
	private void salvarPosicaoAtual(List<DocumentoPosicao> documentos, int index, int pageNum) {
		// A disabled box saves nothing, so the document keeps any position it had, including a
		// seeded default.
		if (!sigBlock.isEnabled()) return;
		java.awt.Rectangle b = sigBlock.getBounds();
		double scaleX = pdfWidth / thumbnailW;
		double scaleY = pdfHeight / thumbnailH;
		// Inverse of posicionarDefault with Y flipped: a box at (298,578) sized 161×65 on a
		// 480×679 thumbnail of 595×842 pt gives Left 369, Right 569, Top 125 and Bottom 45.
		int left   = (int) Math.round(b.getMinX() * scaleX);
		int right  = (int) Math.round(b.getMaxX() * scaleX);
		int top    = (int) Math.round(pdfHeight - b.getMinY() * scaleY);    // flip Y
		int bottom = (int) Math.round(pdfHeight - b.getMaxY() * scaleY);
		String posicao = "position_Page=" + pageNum
		               + "_Left="   + left
		               + "_Bottom=" + bottom
		               + "_Right="  + right
		               + "_Top="    + top;
		documentos.get(index).setPosicao(posicao);
		// The page is stored too, so returning to the document reopens it on the page where the
		// box was saved.
		documentos.get(index).setPaginaAtual(pageNum);
		LOGGER.debug("Posição guardada doc[" + index + "]: " + posicao);
	}

	// Devolve o número de páginas do PDF (usa cache para evitar reler o ficheiro)
	private int getPageCount(String pathToPDF) {
		Integer cached = pageCountCache.get(pathToPDF);
		// A file that cannot be opened counts as one page and is not cached, so it is read again
		// next time.
		if (cached != null) return cached;
		try (PDDocument doc = PDDocument.load(new File(pathToPDF))) {
			int count = doc.getNumberOfPages();
			pageCountCache.put(pathToPDF, count);
			return count;
		} catch (Exception e) {
			return 1;
		}
	}

	// Carrega um documento: gera o thumbnail, remove a imagem anterior e aplica estado ao sigBlock
	private int carregarDocumento(javax.swing.JLayeredPane pane, DocumentoPosicao doc, int dpi, int pageNum) {
		// The old components are listed before loading and removed after, so the new image, which
		// is added during the load, is never in the removal list.
		java.awt.Component[] toRemove = pane.getComponentsInLayer(javax.swing.JLayeredPane.DEFAULT_LAYER);
		int result = loadThumbnailPage(pane, doc.getCaminhoFicheiro(), dpi, pageNum);
		for (java.awt.Component c : toRemove) pane.remove(c);
		int totalPgs = result == 0 ? 1 : Math.abs(result);
		aplicarEstadoPreviewMulti(result > 0, doc, totalPgs, dpi);
		pane.revalidate();
		pane.repaint();
		return result;
	}

	// Repõe o bloco de assinatura na mesma posição relativa no novo thumbnail
	private void restorePreviousPosition(String posicao) {
		try {
			// Parses the four edges, scales them to pixels with a floor of 10×8 px and clamps the
			// box inside the thumbnail; a missing key or a bad number is logged and the box keeps
			// its earlier bounds.
			int left   = parseCoord(posicao, "Left");
			int right  = parseCoord(posicao, "Right");
			int top    = parseCoord(posicao, "Top");
			int bottom = parseCoord(posicao, "Bottom");
			double scaleX = (double) thumbnailW / pdfWidth;
			double scaleY = (double) thumbnailH / pdfHeight;
			int w = Math.max((int) Math.round((right - left) * scaleX), 10);
			int h = Math.max((int) Math.round((top - bottom) * scaleY), 8);
			int x = Math.max(0, Math.min((int) Math.round(left * scaleX), thumbnailW - w));
			int y = Math.max(0, Math.min((int) Math.round((pdfHeight - top) * scaleY), thumbnailH - h));
			sigBlock.setBounds(x, y, w, h);
		} catch (Exception e) {
			LOGGER.debug("Não foi possível restaurar posição anterior: " + e.getMessage());
		}
	}

	private static int parseCoord(String posicao, String key) {
		// Reads the text after "_Key=" up to the next underscore or the end: in
		// "position_Page=3_Left=370_Bottom=45" the key Page gives 3 and Bottom gives 45. A missing
		// key throws IllegalArgumentException and a non-number throws NumberFormatException.
		String marker = "_" + key + "=";
		int idx = posicao.indexOf(marker);
		if (idx < 0) throw new IllegalArgumentException("Chave não encontrada: " + key);
		idx += marker.length();
		int end = posicao.indexOf('_', idx);
		return Integer.parseInt(end < 0 ? posicao.substring(idx) : posicao.substring(idx, end));
	}

	// Converte coordenadas locais sigBlock para pt PDF e notifica parentDialog
	private void confirmarPosicao(int pageNum) {
		// Converts the box the same way as salvarPosicaoAtual, but sends the result to the parent
		// instead of storing it in a document.
		java.awt.Rectangle b = sigBlock.getBounds();
		double scaleX = pdfWidth / thumbnailW;
		double scaleY = pdfHeight / thumbnailH;
		int left   = (int) Math.round(b.getMinX() * scaleX);
		int right  = (int) Math.round(b.getMaxX() * scaleX);
		int top    = (int) Math.round(pdfHeight - b.getMinY() * scaleY);
		int bottom = (int) Math.round(pdfHeight - b.getMaxY() * scaleY);
		String posicao = "position_Page=" + pageNum
		               + "_Left=" + left + "_Bottom=" + bottom
		               + "_Right=" + right + "_Top=" + top;
		LOGGER.debug("Posição confirmada: " + posicao);
		parentDialog.setPosicaoVisual(posicao);
		// calcula sector aproximado (centro da caixa) — coluna 1-3, linha 1-6
		double centerX = (left + right) / 2.0;
		double centerY = (top + bottom) / 2.0;
		int col = (int) Math.min(2, Math.floor(centerX / (pdfWidth / 3.0)));
		int row = (int) Math.min(5, Math.floor((pdfHeight - centerY) / (pdfHeight / 6.0)));
		parentDialog.setSectorVisual(row * 3 + col + 1);
	}

	/**
	 * Injeta o nome do certificado para mostrar na preview da box de assinatura.
	 * Passa null para mostrar "Assinatura" (sem certificado seleccionado).
	 */
	public void setNomeCertificadoPreview(String nome) {
		this.nomeCertificadoPreview = nome;
		// The null checks let this run before or after the box and grid exist; the grid also
		// receives the current place so both previews stay in step.
		if (sigBlock != null) sigBlock.repaint();
		if (sectorOverlay != null) sectorOverlay.setCertPreview(nomeCertificadoPreview, localidadePreview);
	}

	/**
	 * Injeta a localidade do certificado seleccionado para preview na box.
	 * Passa null para mostrar "Portugal" (default).
	 */
	public void setLocalidadePreview(String localidade) {
		this.localidadePreview = localidade;
		// The grid is given both values again so its preview uses the latest name and place
		// together.
		if (sigBlock != null) sigBlock.repaint();
		if (sectorOverlay != null) sectorOverlay.setCertPreview(nomeCertificadoPreview, localidadePreview);
	}

	// ─── Acesso ao modo sector ────────────────────────────────────────────────────

	/** Devolve o sector escolhido, ou 0 se foi usada posição por coordenadas. */
	public int getSector() { return sectorResultado; }

	/**
	 * Devolve o array de sectores individuais por documento, ou {@code null}
	 * se o modo de sectores individuais nunca foi ativado.
	 */
	public int[] getSectoresIndividuais() { return sectoresIndividuaisResult; }

	/** Pré-seleciona o checkbox "Sectores" ao abrir o dialog. */
	public void iniciarEmSectores() {
		// setSelected fires the checkbox's item listener, so the whole switch to sector mode
		// happens just as if the user had ticked it.
		if (chkSectores != null) chkSectores.setSelected(true);
	}

	// ─── Construtor single-doc (navegação de páginas no próprio thumbnail) ─────────
	// Usado com um único documento; permite navegar pelas
	// páginas e ver a prévia em cada uma.
	public DialogPosAssinatura(Object parentJdialog, String pathToPDF, String posicaoAnterior) {
		super((Dialog) parentJdialog, ModalityType.APPLICATION_MODAL);
		parentDialog = (DialogAssinatura) parentJdialog;
		int dpi = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
		this.setTitle("Posição da assinatura");
		this.setResizable(true);
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		DummyFrame.aplicarIcone(this);
		getContentPane().setBackground(Color.WHITE);
		this.setAlwaysOnTop(true);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// --- instrução (colocada no painel sul) ---
		javax.swing.JLabel lblInstrucao = new javax.swing.JLabel(
				"Arraste o bloco azul ou desenhe uma nova caixa com o rato",
				javax.swing.SwingConstants.CENTER);
		lblInstrucao.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		lblInstrucao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		lblInstrucao.setBorder(new EmptyBorder(s(6, dpi), s(10, dpi), s(4, dpi), s(10, dpi)));
		lblInstrucao.setBackground(Color.WHITE);
		lblInstrucao.setOpaque(true);
		// --- painel nome do ficheiro ---
		String nomeArquivo = Paths.get(pathToPDF).getFileName().toString();
		javax.swing.JLabel lblPrefixoS = new javax.swing.JLabel("Nome do documento: ");
		lblPrefixoS.setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		lblPrefixoS.setForeground(new Color(80, 80, 80));
		// Names longer than 60 characters show their first 59 and an ellipsis; the tooltip shows
		// the full path.
		javax.swing.JLabel lblNomeFicheiroS = new javax.swing.JLabel(
				nomeArquivo.length() > 60 ? nomeArquivo.substring(0, 59) + "…" : nomeArquivo,
				javax.swing.SwingConstants.LEFT);
		lblNomeFicheiroS.setFont(new Font("Segoe UI", Font.ITALIC, s(9, dpi)));
		lblNomeFicheiroS.setForeground(new Color(80, 120, 170));
		lblNomeFicheiroS.setToolTipText(pathToPDF);
		JPanel painelNomeFicheiroS = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		painelNomeFicheiroS.setBackground(Color.WHITE);
		painelNomeFicheiroS.setBorder(new EmptyBorder(s(4, dpi), s(10, dpi), s(2, dpi), s(10, dpi)));
		painelNomeFicheiroS.add(lblPrefixoS);
		painelNomeFicheiroS.add(lblNomeFicheiroS);
		getContentPane().add(painelNomeFicheiroS, BorderLayout.NORTH);

		// --- Calcula thumbnail dimensions upfront ---
		double[] dims = lerDimensoesPagina(pathToPDF, 1);
		int base = Math.max(s(360, dpi), lblInstrucao.getPreferredSize().width - 2 * s(6, dpi));
		if (dims[0] > dims[1]) { thumbnailH = base; thumbnailW = (int) Math.round(base * dims[0] / dims[1]); }
		else                   { thumbnailW = base; thumbnailH = (int) Math.round(base * dims[1] / dims[0]); }

		// --- CENTRO: wrapper cinzento com thumbnail ---
		JPanel thumbnailWrapper = criarThumbnailWrapper(dpi);
		javax.swing.JLayeredPane layeredPane = new javax.swing.JLayeredPane();
		layeredPane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
		mainLayeredPane = layeredPane;

		final int[] currentPage = {1};
		final int[] totalPages  = {1};

		// sigBlock no PALETTE_LAYER, acima do thumbnail
		sigBlock = criarSigBlock(dpi);
		sigBlock.setOpaque(false);
		layeredPane.add(sigBlock, javax.swing.JLayeredPane.PALETTE_LAYER);

		// carrega imagem, tamanho e estado enabled numa chamada
		int loadResult = loadThumbnailPage(layeredPane, pathToPDF, dpi, 1);
		layeredPane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
		boolean previewOk = loadResult > 0;
		totalPages[0] = loadResult == 0 ? 1 : Math.abs(loadResult);

		// posiciona: preview OK → padrão (depois tenta restaurar anterior); indisponível → inferior direito
		if (previewOk) {
			posicionarDefault(false);
			// A stored page within range is loaded before the coordinates are restored, so they
			// are scaled to that page's size; a page outside the range or unreadable keeps page 1
			// while the coordinates are still applied.
			if (posicaoAnterior != null && posicaoAnterior.startsWith("position_")) {
				try {
					int savedPage = parseCoord(posicaoAnterior, "Page");
					if (savedPage >= 1 && savedPage <= totalPages[0]) {
						currentPage[0] = savedPage;
						if (currentPage[0] > 1) {
							clearDefaultLayer(layeredPane);
							loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
							layeredPane.setPreferredSize(new Dimension(thumbnailW, thumbnailH));
						}
					}
				} catch (Exception erro) { /* silencioso */ }
				restorePreviousPosition(posicaoAnterior);
			}
		} else {
			// Without a preview the box sits at the normal default and cannot be moved.
			posicionarInferiorDireito(dpi);
			sigBlock.setEnabled(false);
			sigBlock.setToolTipText("Pré-visualização indisponível - posição padrão aplicada");
		}

		thumbnailWrapper.add(centrarNoWrapper(layeredPane), BorderLayout.CENTER);

		// navegação entre páginas (barra no sul do wrapper da imagem)
		BotaoModerno btnFirstPage = new BotaoModerno("|<");
		btnFirstPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnFirstPage.setToolTipText("Primeira página");
		BotaoModerno btnPrevPage = new BotaoModerno("<");
		btnPrevPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		javax.swing.JLabel lblPage = new javax.swing.JLabel("", javax.swing.SwingConstants.CENTER);
		lblPage.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		lblPage.setForeground(Color.WHITE);
		lblPage.setPreferredSize(new Dimension(s(40, dpi), s(14, dpi)));
		javax.swing.JTextField txtPaginaS = new javax.swing.JTextField(3);
		txtPaginaS.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
		txtPaginaS.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		txtPaginaS.setToolTipText("Saltar para página");
		txtPaginaS.setMaximumSize(new Dimension(s(30, dpi), s(18, dpi)));
		txtPaginaS.setPreferredSize(new Dimension(s(30, dpi), s(18, dpi)));
		BotaoModerno btnNextPage = new BotaoModerno(">");
		btnNextPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		BotaoModerno btnLastPage = new BotaoModerno(">|");
		btnLastPage.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnLastPage.setToolTipText("Última página");
		// Unlike the multi-document version, these controls stay enabled when the preview fails.
		Runnable atualizarPaginas = () -> {
			lblPage.setText(currentPage[0] + "/" + totalPages[0]);
			txtPaginaS.setText(String.valueOf(currentPage[0]));
			btnFirstPage.setEnabled(currentPage[0] > 1);
			btnPrevPage.setEnabled(currentPage[0] > 1);
			btnNextPage.setEnabled(currentPage[0] < totalPages[0]);
			btnLastPage.setEnabled(currentPage[0] < totalPages[0]);
		};
		atualizarPaginas.run();
		// No fixed-position option exists here, so aplicarEstadoPreviewSingle just keeps the box's
		// pixel location clamped to the new page.
		btnFirstPage.addActionListener(e -> {
			if (currentPage[0] > 1) {
				currentPage[0] = 1;
				clearDefaultLayer(layeredPane);
				int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		btnPrevPage.addActionListener(e -> {
			if (currentPage[0] > 1) {
				currentPage[0]--;
				clearDefaultLayer(layeredPane);
				int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		btnNextPage.addActionListener(e -> {
			if (currentPage[0] < totalPages[0]) {
				currentPage[0]++;
				clearDefaultLayer(layeredPane);
				int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		btnLastPage.addActionListener(e -> {
			if (currentPage[0] < totalPages[0]) {
				currentPage[0] = totalPages[0];
				clearDefaultLayer(layeredPane);
				int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		});
		// Same validation as the multi-document field: valid, different page numbers load;
		// anything else restores the current number.
		final ActionListener saltarPaginaS = e -> {
			try {
				int pg = Integer.parseInt(txtPaginaS.getText().trim());
				if (pg >= 1 && pg <= totalPages[0] && pg != currentPage[0]) {
					currentPage[0] = pg;
					clearDefaultLayer(layeredPane);
					int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
					aplicarEstadoPreviewSingle(r > 0, dpi);
					layeredPane.revalidate(); layeredPane.repaint();
					atualizarPaginas.run();
				} else {
					txtPaginaS.setText(String.valueOf(currentPage[0]));
				}
			} catch (NumberFormatException ex) {
				txtPaginaS.setText(String.valueOf(currentPage[0]));
			}
		};
		txtPaginaS.addActionListener(saltarPaginaS);
		txtPaginaS.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override public void focusLost(java.awt.event.FocusEvent e) { saltarPaginaS.actionPerformed(null); }
		});
		// Moves one page per wheel event, up for previous and down for next, within the document's
		// range.
		java.awt.event.MouseWheelListener wheelPagesSingle = e -> {
			int rot = e.getWheelRotation();
			if (rot < 0 && currentPage[0] > 1) {
				currentPage[0]--;
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			} else if (rot > 0 && currentPage[0] < totalPages[0]) {
				currentPage[0]++;
				clearDefaultLayer(layeredPane);
				final int r = loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
				aplicarEstadoPreviewSingle(r > 0, dpi);
				layeredPane.revalidate(); layeredPane.repaint();
				atualizarPaginas.run();
			}
		};
		drawOverlay = new DrawOverlay(layeredPane, sigBlock, dpi, wheelPagesSingle);
		layeredPane.add(drawOverlay, javax.swing.JLayeredPane.POPUP_LAYER);
		// SectorGridOverlay: grelha 3×3 (9 sectores) registada no DRAG_LAYER
		sectorOverlay = new SectorGridOverlay(9, 7, dpi);
		sectorOverlay.setBounds(0, 0, thumbnailW, thumbnailH);
		sectorOverlay.setVisible(false);
		layeredPane.add(sectorOverlay, javax.swing.JLayeredPane.DRAG_LAYER);
		// Saves the box before reloading and puts it back on success; redimensionar then rescales
		// and clamps it, while a failed render moves it to the default and disables it.
		reloadCurrentThumbnail = () -> {
			java.awt.Rectangle savedBounds = sigBlock.getBounds();
			clearDefaultLayer(mainLayeredPane);
			int r = loadThumbnailPage(mainLayeredPane, pathToPDF, dpi, currentPage[0]);
			if (r > 0) { sigBlock.setEnabled(true); sigBlock.setBounds(savedBounds); }
			else       { sigBlock.setEnabled(false); sigBlock.setToolTipText("Pré-visualização indisponível - posição padrão aplicada"); posicionarInferiorDireito(dpi); }
			sigBlock.repaint();
			mainLayeredPane.revalidate();
			mainLayeredPane.repaint();
		};

		// botão Ampliar / Restaurar
		btnAmpliar = criarBotaoAmpliar(dpi);
		// Same fitting as the multi-document Ampliar button: the thumbnail grows to the largest
		// width whose height still fits the usable screen.
		btnAmpliar.addActionListener(e -> {
			if (!isMaximized) {
				originalThumbnailW = thumbnailW;
				isMaximized = true;
				atualizarEstadoBtnAmpliar(true);
				Rectangle usavel = getUsableScreenBounds();
				int chromeW1 = getWidth()  - thumbnailW;
				int chromeH  = getHeight() - thumbnailH;
				// nova janela tem MESMA chromeH — verifica ajuste de altura antes de expandir largura
				int maxByWidth  = usavel.width  - chromeW1;
				int targetW;
				if (thumbnailH > 0) {
					int projectedH = (int) Math.round((double) maxByWidth * thumbnailH / thumbnailW);
					int availH = usavel.height - chromeH;
					targetW = projectedH > availH
							? (int) Math.round((double) availH * thumbnailW / thumbnailH)
							: maxByWidth;
				} else {
					targetW = maxByWidth;
				}
				if (targetW > thumbnailW) redimensionar(targetW);
			} else {
				isMaximized = false;
				atualizarEstadoBtnAmpliar(false);
				redimensionar(originalThumbnailW);
			}
		});

		JPanel pageNavPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, s(4, dpi), s(4, dpi)));
		pageNavPanel.setBackground(new Color(100, 100, 100));
		pageNavPanel.setOpaque(true);
		// Pages are fixed for this document, so the page bar's visibility only changes when sector
		// mode is toggled.
		boolean multiPage = totalPages[0] > 1;
		pageNavPanel.add(btnFirstPage);
		pageNavPanel.add(btnPrevPage);
		pageNavPanel.add(txtPaginaS);
		pageNavPanel.add(lblPage);
		pageNavPanel.add(btnNextPage);
		pageNavPanel.add(btnLastPage);
		pageNavPanel.setVisible(multiPage);
		thumbnailWrapper.add(pageNavPanel, BorderLayout.SOUTH);

		getContentPane().add(thumbnailWrapper, BorderLayout.CENTER);

		// --- SUL: instrução + opções + botões ---
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new javax.swing.BoxLayout(southPanel, javax.swing.BoxLayout.Y_AXIS));
		southPanel.setBackground(Color.WHITE);

		// Linha 1: instrução
		JPanel instrucaoRowS = new JPanel(new BorderLayout());
		instrucaoRowS.setBackground(Color.WHITE);
		instrucaoRowS.add(lblInstrucao, BorderLayout.CENTER);
		southPanel.add(instrucaoRowS);

		// Linha 2: checkboxes à esquerda, botão Ampliar à direita
		JPanel chkRow = new JPanel(new BorderLayout());
		chkRow.setBackground(Color.WHITE);

		ToggleSwitchUI swTamanhoS = new ToggleSwitchUI(dpi);
		// Only the box is resized here; the reduced state is not stored because no document switch
		// needs it.
		swTamanhoS.setOnChange(() -> aplicarTamanhoFixo(swTamanhoS.isReduzida(), dpi));

		chkSectores = new javax.swing.JCheckBox("Sectores");
		chkSectores.setFont(new Font("Segoe UI", Font.PLAIN, s(9, dpi)));
		chkSectores.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		chkSectores.setBackground(Color.WHITE);
		chkSectores.setOpaque(true);
		chkSectores.setBorder(BorderFactory.createEmptyBorder());
		chkSectores.setToolTipText("Posicionar por setor em vez de posição livre");
		// Entering sector mode shows the last page and hides the page bar; leaving it keeps the
		// last page on screen and shows the bar again when the document has several pages.
		chkSectores.addItemListener(ev -> {
			boolean sectores = chkSectores.isSelected();
			modoSectores[0] = sectores;
			sigBlock.setVisible(!sectores);
			drawOverlay.setVisible(!sectores);
			sectorOverlay.setVisible(sectores);
			if (sectores) {
				lblInstrucao.setText("Clique numa zona para selecionar o setor de assinatura");
				// Força sempre a última página quando sectores está activo
				if (totalPages[0] > 1 && currentPage[0] != totalPages[0]) {
					currentPage[0] = totalPages[0];
					clearDefaultLayer(layeredPane);
					loadThumbnailPage(layeredPane, pathToPDF, dpi, currentPage[0]);
					updateLayeredPaneSize(layeredPane);
					atualizarPaginas.run();
					layeredPane.revalidate();
					layeredPane.repaint();
				}
				// esconde nav de páginas — seleção é por zona, não por coordenada
				pageNavPanel.setVisible(false);
			} else {
				lblInstrucao.setText("Arraste o bloco azul ou desenhe uma nova caixa com o rato");
				pageNavPanel.setVisible(totalPages[0] > 1);
			}
			resizeProgrammatico = true;
			pack();
			resizeProgrammatico = false;
		});

		JPanel chkLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, s(8, dpi), s(4, dpi)));
		chkLeft.setBackground(Color.WHITE);
		chkLeft.add(swTamanhoS);
		chkLeft.add(chkSectores);
		chkRow.add(chkLeft, BorderLayout.CENTER);

		JPanel chkRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, s(6, dpi), s(4, dpi)));
		chkRight.setBackground(Color.WHITE);
		chkRight.add(btnAmpliar);
		chkRow.add(chkRight, BorderLayout.EAST);

		southPanel.add(chkRow);

		// Linha 3: botões
		JPanel btnsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, s(8, dpi), s(6, dpi)));
		btnsRow.setBackground(Color.WHITE);
		BotaoModerno btnConfirmar = new BotaoModerno("Confirmar posição");
		btnConfirmar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		// Sector mode needs a selected cell and sends it to the parent; free mode sends the box
		// converted to PDF points together with the nearest sector, then the dialog closes in both
		// cases.
		btnConfirmar.addActionListener(e -> {
			if (modoSectores[0]) {
				int s = sectorOverlay.getSector();
				if (s <= 0) return; // requer célula selecionada
				sectorResultado = s;
				parentDialog.setSectorVisual(s);
			} else {
				confirmarPosicao(currentPage[0]);
			}
			dispose();
		});
		BotaoModerno btnCancelar = new BotaoModerno("Cancelar");
		btnCancelar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		// Sector mode closes straight away; free mode asks first because the box position would be
		// lost.
		btnCancelar.addActionListener(e -> {
			if (modoSectores[0]) { dispose(); } else { fecharSingleComAviso(); }
		});

		btnsRow.add(btnConfirmar);
		btnsRow.add(btnCancelar);
		southPanel.add(btnsRow);

		getContentPane().add(southPanel, BorderLayout.SOUTH);

		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				if (modoSectores[0]) { dispose(); } else { fecharSingleComAviso(); }
			}
		});

		this.originalThumbnailW = thumbnailW;
		this.pack();
		SwingUtil.centrarNoEcra(this, this.getParent());
		this.setMinimumSize(this.getSize());
		// Measured after pack, as in the other constructor, for the same screen and resize
		// calculations.
		chromeWidthPx = getWidth() - thumbnailW;
		final int[] chromeW = {chromeWidthPx};
		iniciarRedimensionadorNativo(chromeW);
		// ESC delega ao botão Cancelar (respeita modoSectores + confirmação de posição)
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
		getRootPane().getActionMap().put("cancelar", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { btnCancelar.doClick(); }
		});
	}

	// Pede confirmação antes de cancelar no modo single-doc
	private void fecharSingleComAviso() {
		// The dialog stays open unless the user answers Yes.
		int r = JOptionPane.showConfirmDialog(
			this,
			"Ao cancelar, a posição não será guardada.\nDeseja mesmo cancelar?",
			"Cancelar",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (r == JOptionPane.YES_OPTION) dispose();
	}

	// Verifica se alguma posição foi definida
	private boolean algumaPosicaoDefinida(List<DocumentoPosicao> documentos) {
		// True as soon as one document has any stored position, whether the user set it or it was
		// seeded as a default after a failed preview.
		for (DocumentoPosicao dp : documentos) {
			if (dp.getPosicao() != null) return true;
		}
		return false;
	}

	// Avisa o utilizador antes de cancelar e limpa todas as posições se confirmado
	private void fecharComAviso(List<DocumentoPosicao> documentos) {
		// With no stored positions the dialog closes without asking; otherwise only Yes closes it,
		// after clearing every document's position.
		if (algumaPosicaoDefinida(documentos)) {
			int r = JOptionPane.showConfirmDialog(
				this,
				"Existem posições já definidas. Se cancelar, todas as posições serão perdidas.\nDeseja mesmo cancelar?",
				"Cancelar sem guardar",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r == JOptionPane.YES_OPTION) {
				for (DocumentoPosicao dp : documentos) dp.setPosicao(null);
				dispose();
			}
		} else {
			dispose();
		}
	}
}
