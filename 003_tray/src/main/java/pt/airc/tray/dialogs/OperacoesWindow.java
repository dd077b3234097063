/*
 * A single Swing window lists the documents held in Application.FILE_VECTOR, refreshes them every
 * three seconds, and offers per-document actions (open, recover, delete, force check-in) through
 * AcoesFicheirosAIRCtray. The table model copies the vector into a snapshot on each refresh.
 * Renderers, editors, tooltips and mouse handlers all index that snapshot by row. Row heights and
 * the table's preferred height are recomputed after every refresh or column-width change. A static
 * bounded buffer receives log entries from any thread through appendLinhaLog and is replayed into
 * a styled text pane when the user ticks the checkbox that reveals the lower half of a split pane.
 * Window width, position and the always-on-top choice live in user Preferences and are restored
 * when the window is built.
 */
package pt.airc.tray.dialogs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.imaging.Imaging;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.controllers.AcoesFicheirosAIRCtray;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.ui.BotaoModerno;
import pt.airc.tray.ui.IconesMaterial;
import pt.airc.tray.util.W32Util;

/**
 * Built only through getInstance, since the constructor is private. Closing hides the frame, so
 * the single instance, its table and the refresh timer started in the constructor remain alive
 * between showings.
 */
public class OperacoesWindow extends JFrame {

    /**
     * Used only to report a failed high-resolution icon load and a failed preference clear.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OperacoesWindow.class.getCanonicalName());
    // Histórico de entradas de log para replay ao reabrir a checkbox
    private static class LogEntry {
        /**
         * One appendLinhaLog call, kept as-is so the replay in recarregarBufferNoLog can write the
         * line again with the same colouring.
         */
        final String timestamp;
        final String operacao;
        final String detalhe;
        /**
         * Selects the detail colour in escreverNoLog. The values 1, 2 and 3 map to the ok, error
         * and warning colours. Any other value uses the normal colour.
         */
        final int    nivel;

        LogEntry(String ts, String op, String det, int niv) {
            timestamp = ts; operacao = op; detalhe = det; nivel = niv;
        }
    }

    // ── Identidade ────────────────────────────────────────────────────────────
    private static OperacoesWindow instance;

    // ── Cores ─────────────────────────────────────────────────────────────────
    private static final Color COR_FUNDO_GRADIENTE_TOPO  = new Color(0xE8F3FF);
    private static final Color COR_FUNDO_GRADIENTE_BASE  = new Color(0xF8FCFF);
    private static final Color COR_BORDA                 = new Color(0xD2D2D2);
    private static final Color COR_TOOLBAR               = new Color(0xFAFDFF);
    private static final Color COR_RODAPE_BG             = new Color(0xF6FAFF);

    private static final Color COR_TABELA_CABECALHO_BG   = new Color(0xDCEEFF);
    private static final Color COR_TABELA_CABECALHO_FG   = new Color(0x00468C);
    private static final Color COR_LINHA_PAR             = Color.WHITE;
    private static final Color COR_LINHA_IMPAR           = new Color(0xF5F9FF);
    /**
     * Background every renderer gives to unselected rows whose document is in error or out of
     * possession; selection takes precedence over it.
     */
    private static final Color COR_LINHA_ERRO            = new Color(0xFFF2F2);
    /**
     * Set on the table and again inside each renderer, because the renderers override the
     * background the table would otherwise supply.
     */
    private static final Color COR_LINHA_SEL             = new Color(0xCDE6FF);

    private static final Color COR_TEXTO_NORMAL          = new Color(0x3C3C3C);
    private static final Color COR_TEXTO_CINZA           = new Color(0x787878);
    private static final Color COR_TEXTO_OK              = new Color(0x1E8232);
    private static final Color COR_TEXTO_ATENCAO         = new Color(0xAA6400);
    private static final Color COR_TEXTO_ERRO            = new Color(0xAF1E1E);

    private static final Color COR_BTN_RECUPERAR_BG      = new Color(0xEBF4FF);
    /**
     * Shared with the application's primary button colour. It drives the outline and text of the
     * recover label and the background of the recover editor button.
     */
    private static final Color COR_BTN_RECUPERAR_FG      = ParametrosAIRCtray.COR_BOTAO_PRIMARIO;
    private static final Color COR_BTN_ELIMINAR_BG       = new Color(0xFFF2F2);
    private static final Color COR_BTN_ELIMINAR_FG       = new Color(0xAF1E1E);

    // ── Dimensões ─────────────────────────────────────────────────────────────
    private static final int ALTURA_LOG_PANEL           = 280; // Altura do painel de log inferior
    /**
     * Lower bound for every row in ajustarAlturasLinhas. A row only grows beyond it when the
     * Situação text wraps to more lines.
     */
    private static final int ALTURA_LINHA_DEFEITO       = 36; // Altura padrão de cada linha da tabela
    private static final int LARGURA_DEFEITO            = 1150; // Largura inicial da janela
    /**
     * restaurarPosicao always starts from this height and ignores any saved height. The
     * constructor then grows the frame to fit its content.
     */
    private static final int ALTURA_DEFEITO             = 520; // Altura inicial da janela (sem painel de operações)
    private static final int ALTURA_MINIMA_JANELA       = 500; // Altura mínima da janela
    /**
     * Counted twice in calcularAlturaNecessaria, once for each vertical gap the main BorderLayout
     * leaves between its north, centre and south areas.
     */
    private static final int ESPACAMENTO_VERTICAL_PAINEIS = 10; // Espaçamento vertical entre painéis (paddings)
    /**
     * Example: a usable screen height of 1040 px gives a cap of 884 px.
     */
    private static final double FRACAO_ALTURA_MAXIMA_ECRA = 0.85; // Altura máxima da janela como fração da altura útil do ecrã

    // ── Persistência de posição/tamanho ──────────────────────────────────────
    private static final java.util.prefs.Preferences PREFS =
            java.util.prefs.Preferences.userNodeForPackage(OperacoesWindow.class);
    /**
     * Keys in the package's user preferences node. limparPreferenciasJanela removes them all at
     * once through PREFS.clear().
     */
    private static final String PREF_X      = "janela.x";
    private static final String PREF_Y      = "janela.y";
    private static final String PREF_WIDTH  = "janela.width";
    private static final String PREF_HEIGHT = "janela.height";
    /**
     * Read once in the constructor and rewritten by the pin click listener each time the user
     * toggles it.
     */
    private static final String PREF_AFIXAR_TOPO = "janela.afixarTopo";


    // ── Ícones Material Icons (cache estático) ────────────────────────────────
    private static final ImageIcon ICONE_HAMBURGUER  =
            IconesMaterial.criarIcone("\ue5d2", new Color(0x5A5A5A), 28);
    /**
     * Built once when the class loads and shared by every renderer and menu item. criarIcone
     * receives a glyph string, a colour and a size.
     */
    private static final ImageIcon ICONE_PASTA_MENU  =
            IconesMaterial.criarIcone("\ue2c7", new Color(0xE6A01E), 28);
    private static final ImageIcon ICONE_DOC_MENU    =
            IconesMaterial.criarIcone("\ue873", new Color(0x4682C8), 28);
    /**
     * The two pin icons come from PNG resources instead of glyphs. The pin click listener swaps
     * between them.
     */
    private static final ImageIcon ICONE_PIN_ATIVO   =
            IconesMaterial.criarIconePNG("/icons/keep.png",     ParametrosAIRCtray.COR_BOTAO_PRIMARIO, 26);

    private static final ImageIcon ICONE_PIN_INATIVO =
            IconesMaterial.criarIconePNG("/icons/keep_off.png", new Color(0xB4B4B4), 26);
    /**
     * The state icons are 26 in size, matching larguraIcone in calcularLarguraColunaEstado.
     * Changing one without the other misjudges the Estado column width.
     */
    private static final ImageIcon ICONE_ESTADO_OK       =
            IconesMaterial.criarIcone("\ue86c", new Color(0x1E8232), 26);
    private static final ImageIcon ICONE_ESTADO_ATENCAO  =
            IconesMaterial.criarIcone("\ue002", new Color(0xAA6400), 26);

    private static final ImageIcon ICONE_ESTADO_ERRO     =
            IconesMaterial.criarIcone("\ue5c9", new Color(0xAF1E1E), 26);
    private static final ImageIcon ICONE_FORCECHECKIN    =
            IconesMaterial.criarIcone("\ue2c3", new Color(0x1E8232), 28);

    // ── Buffer de log ─────────────────────────────────────────────────────────
    private static final int    MAX_LOG_BUFFER = 300;
    /**
     * Static, so entries logged before the window exists are still replayed later. It is touched
     * from several threads, so every read and write happens inside synchronized (logBuffer).
     */
    private static final Deque<LogEntry> logBuffer = new ArrayDeque<>();

    /**
     * Entry point estático.
     * Guarda sempre no buffer; só escreve na UI se a janela já estiver aberta
     * e a checkbox estiver seleccionada. Thread-safe via invokeLater.
     */
    public static void appendLinhaLog(String timestamp, String operacao, String detalhe, int nivel) {
        // Grava sempre no buffer, independentemente do estado da janela
        synchronized (logBuffer) {
            // Keeps only the latest 300 entries: the 301st call removes the first entry before
            // appending.
            if (logBuffer.size() >= MAX_LOG_BUFFER) logBuffer.pollFirst();
            logBuffer.addLast(new LogEntry(timestamp, operacao, detalhe, nivel));
        }
        // Escreve na UI apenas se a instância existe e a checkbox já foi activada
        if (instance != null) {
            // The checkbox is read on the event thread, not on the caller's thread. While the box
            // is unticked, an entry lives only in the buffer until the next replay.
            SwingUtilities.invokeLater(() -> {
                if (instance.checkMostrarOperacoes != null
                        && instance.checkMostrarOperacoes.isSelected()) {
                    instance.escreverNoLog(timestamp, operacao, detalhe, nivel);
                }
            });
        }
    }

    // ── Componentes ───────────────────────────────────────────────────────────
    private JLabel        btnPin;
    private JLabel        lblPinTexto;
    /**
     * Owns the snapshot that every row index in this window refers to.
     */
    private final ModeloDocumentos tableModel;
    private final JTable           tabela;
    private final JScrollPane      scrollTabela;
    private final JLabel           labelContagem;
    private final JLabel           labelErros;
    private final JLabel           labelTituloTabela;
    private final JPanel           painelTabela;
    private JPanel                 painelNorte;
    private JPanel                 painelSul;
    /**
     * Set when the header is pressed and cleared on release. While it is true, doLayout skips
     * ajustarLarguraSituacao and columnMarginChanged clamps the dragged column.
     */
    private boolean                arrastoColunaEmCurso = false;
    /**
     * The column the header reports as resizing at press time. It is null when the press is not on
     * a column edge, which turns the clamp off.
     */
    private TableColumn            colunaEmArrasto      = null;
    private final Timer            timerRefresh;
    private JCheckBox           checkMostrarOperacoes;
    private JTextPane           painelLog;
    private JPanel              painelLogContainer;
    private JSplitPane          splitPane;

    /**
     * Mirrors whether painelLogContainer is shown, so the checkbox listener reacts only to real
     * transitions and does not replay twice.
     */
    private boolean             logPanelVisible = false;
    /**
     * Set by restaurarPosicao. When false, the constructor centres the frame again after its final
     * size is known.
     */
    private boolean             posicaoRestauradaDePreferencias = false;

    // ── Construtor ────────────────────────────────────────────────────────────
    private OperacoesWindow() {
        // mostrar passes this title to W32Util.forceForegroundWindowByTitle, so changing the text
        // also changes which window that lookup finds.
        super("AIRCtray - Lista de ficheiros e operações  ");
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Applied before construirCabecalho runs, because the header reads isAlwaysOnTop to pick
        // the pin icon, text, colour and tooltip.
        boolean afixarTopo = PREFS.getBoolean(PREF_AFIXAR_TOPO, false);
        setAlwaysOnTop(afixarTopo);

        // Must be set before restaurarPosicao, which uses getMinimumSize().width as the floor for
        // the saved width.
        setMinimumSize(new Dimension(900, ALTURA_MINIMA_JANELA));
        restaurarPosicao();
        DummyFrame.aplicarIcone(this);
        // Every move or resize event writes x, y, width and height to the preferences straight
        // away.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e)   { guardarPosicao(); }
            @Override public void componentResized(ComponentEvent e) { guardarPosicao(); }
        });

        JPanel cabecalho = construirCabecalho();
        JPanel toolbar   = construirToolbar();
        // Stacks the gradient header above the toolbar in the north area of the main panel.
        painelNorte = new JPanel();
        painelNorte.setLayout(new javax.swing.BoxLayout(painelNorte, javax.swing.BoxLayout.Y_AXIS));
        painelNorte.setOpaque(false);
        painelNorte.add(cabecalho);
        painelNorte.add(toolbar);

        // The model must exist before construirTabela, whose JTable is built on it. The table must
        // exist before scrollTabela wraps it.
        tableModel   = new ModeloDocumentos();
        tabela       = construirTabela();
        scrollTabela = new JScrollPane(tabela);
        scrollTabela.setBorder(BorderFactory.createEmptyBorder());
        scrollTabela.getViewport().setBackground(Color.WHITE);

        labelTituloTabela = new JLabel("  Documentos em acompanhamento");
        labelTituloTabela.setFont(new Font("Segoe UI", Font.BOLD, 12));
        labelTituloTabela.setForeground(COR_TABELA_CABECALHO_FG);
        labelTituloTabela.setBackground(COR_TABELA_CABECALHO_BG);
        labelTituloTabela.setOpaque(true);
        labelTituloTabela.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 1, 0, COR_BORDA), new EmptyBorder(5, 8, 5, 8)));

        painelTabela = new JPanel(new BorderLayout());
        painelTabela.setOpaque(false);
        painelTabela.add(labelTituloTabela, BorderLayout.NORTH);
        painelTabela.add(scrollTabela, BorderLayout.CENTER);

        // Requires scrollTabela and painelTabela to be assigned already. With zero rows, the
        // preferred height is only the header's 28 px set in construirTabela.
        atualizaAlturaTabela(0); // arranca com altura mínima (sem linhas)

        // ── Painel de log de operações (inferior, escondido por defeito) ──────
        painelLog = new JTextPane();
        painelLog.setEditable(false);
        painelLog.setBackground(Color.WHITE);
        painelLog.setFont(new Font("Consolas", Font.PLAIN, 13));
        JScrollPane scrollLog = new JScrollPane(painelLog);
        scrollLog.setBorder(BorderFactory.createEmptyBorder());
        scrollLog.getViewport().setBackground(Color.WHITE);
        // altura inicial do painel de log na janela de operações
        scrollLog.setPreferredSize(new Dimension(0, ALTURA_LOG_PANEL - 34));

        JLabel labelTituloLog = new JLabel("  Registo de operações");
        labelTituloLog.setFont(new Font("Segoe UI", Font.BOLD, 12));
        labelTituloLog.setForeground(COR_TABELA_CABECALHO_FG);
        labelTituloLog.setBackground(COR_TABELA_CABECALHO_BG);
        labelTituloLog.setOpaque(true);
        labelTituloLog.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 1, 0, COR_BORDA), new EmptyBorder(5, 8, 5, 8)));

        painelLogContainer = new JPanel(new BorderLayout());
        painelLogContainer.setBackground(Color.WHITE);
        painelLogContainer.add(labelTituloLog, BorderLayout.NORTH);
        painelLogContainer.add(scrollLog, BorderLayout.CENTER);
        painelLogContainer.setVisible(false); // escondido por defeito

        // Rewritten with the current count on every refreshDocumentos call.
        labelContagem = new JLabel("  0 documento(s)");
        labelContagem.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        labelContagem.setForeground(COR_TEXTO_CINZA);
        labelContagem.setOpaque(true);
        labelContagem.setBackground(COR_RODAPE_BG);

        // Stays hidden until refreshDocumentos finds documents in error or needing attention.
        labelErros = new JLabel();
        labelErros.setFont(new Font("Segoe UI", Font.BOLD, 12));
        labelErros.setForeground(COR_TEXTO_ERRO);
        labelErros.setOpaque(false);
        labelErros.setVisible(false);

        JPanel painelContagemErros = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        painelContagemErros.setOpaque(false);
        painelContagemErros.add(labelContagem);
        painelContagemErros.add(Box.createHorizontalStrut(14));
        painelContagemErros.add(labelErros);

        checkMostrarOperacoes = new JCheckBox("Mostrar lista de operações");
        checkMostrarOperacoes.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        checkMostrarOperacoes.setForeground(COR_TEXTO_CINZA);
        checkMostrarOperacoes.setBackground(COR_RODAPE_BG);
        checkMostrarOperacoes.setFocusPainted(false);
        checkMostrarOperacoes.setBorder(new EmptyBorder(0, 0, 0, 14));

        // Ticking shows the log container and replays the whole buffer into a cleared pane, so no
        // line appears twice. The divider move is deferred with invokeLater so it runs after the
        // split pane has seen the newly visible component. Unticking hides the container and
        // pushes the divider to the bottom. Entries arriving while it is hidden reach only the
        // buffer.
        checkMostrarOperacoes.addItemListener(ev -> {
            boolean mostrar = checkMostrarOperacoes.isSelected();
            if (mostrar && !logPanelVisible) {
                logPanelVisible = true;
                painelLogContainer.setVisible(true);
                recarregarBufferNoLog();           // <-- replay do histórico
                SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(0.5));
            } else if (!mostrar && logPanelVisible) {
                logPanelVisible = false;
                painelLogContainer.setVisible(false);
                SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(1.0));
            }
        });

        JPanel painelRodape = new JPanel(new BorderLayout());
        painelRodape.setBackground(COR_RODAPE_BG);
        painelRodape.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, COR_BORDA), new EmptyBorder(5, 14, 5, 14)));
        painelRodape.add(painelContagemErros, BorderLayout.WEST);
        painelRodape.add(checkMostrarOperacoes, BorderLayout.EAST);

        BotaoModerno btnFechar = new BotaoModerno("Fechar");
        btnFechar.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btnFechar.setPorDefeito(true);
        // Hides the window exactly as the close button does. Nothing is disposed.
        btnFechar.addActionListener(e -> setVisible(false));

        JPanel painelFecho = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 8));
        painelFecho.setBackground(COR_RODAPE_BG);
        painelFecho.setBorder(new MatteBorder(1, 0, 0, 0, COR_BORDA));
        painelFecho.add(btnFechar);

        painelSul = new JPanel(new BorderLayout());
        painelSul.setBackground(COR_RODAPE_BG);
        painelSul.add(painelRodape, BorderLayout.NORTH);
        painelSul.add(painelFecho,  BorderLayout.SOUTH);

        // JSplitPane entre painel de ficheiros (topo) e painel de log (base)
        splitPane = new JSplitPane(
            JSplitPane.VERTICAL_SPLIT,
            painelTabela,
            painelLogContainer);
        // When the window height changes, half of the difference goes to each side of the split.
        splitPane.setResizeWeight(0.5);   // tabela ocupa 50%
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);
        splitPane.setBackground(Color.WHITE);

        // Painel principal: cabeçalho/toolbar, divisão tabela/log e rodapé
        JPanel painelPrincipal = new JPanel(new BorderLayout(0, ESPACAMENTO_VERTICAL_PAINEIS));
        painelPrincipal.setBackground(Color.WHITE);
        painelPrincipal.add(painelNorte,  BorderLayout.NORTH);
        painelPrincipal.add(splitPane,    BorderLayout.CENTER);
        painelPrincipal.add(painelSul,    BorderLayout.SOUTH);

        // The main panel replaces the content pane wholesale, so every component must be attached
        // to painelPrincipal before this call.
        setContentPane(painelPrincipal);

        // javax.swing.Timer fires on the event thread, so refreshDocumentos always runs there. The
        // direct call fills the table before the height below is computed.
        timerRefresh = new javax.swing.Timer(3000, e -> refreshDocumentos());
        timerRefresh.start();
        refreshDocumentos();
        // Example: north 150, table 300 and south 80 give 150+300+80+20 = 550. That is then
        // clamped between 500 and alturaMaximaJanela().
        int alturaConteudo = calcularAlturaNecessaria();
        setSize(getWidth(), Math.min(Math.max(alturaConteudo, ALTURA_MINIMA_JANELA), alturaMaximaJanela()));

        // restaurarPosicao centred the frame at the default 520 height. Centring again here uses
        // the final height.
        if (!posicaoRestauradaDePreferencias) {
            setLocationRelativeTo(null);
        }
    }

    // ── Persistência ──────────────────────────────────────────────────────────

    private void restaurarPosicao() {
        // A saved width below the 900 minimum is raised. For example, a stored 700 becomes 900,
        // and with no stored value the width is 1150.
        int w = Math.max(PREFS.getInt(PREF_WIDTH, LARGURA_DEFEITO), getMinimumSize().width);
        int h = ALTURA_DEFEITO;           // fixo
        setSize(w, h);

        // Integer.MIN_VALUE marks a missing key. Either coordinate missing, or a rectangle that
        // touches no screen, falls back to centring.
        int x = PREFS.getInt(PREF_X, Integer.MIN_VALUE);
        int y = PREFS.getInt(PREF_Y, Integer.MIN_VALUE);
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE
                || !estaNumEcraVisivel(x, y, w, h)) {
            setLocationRelativeTo(null);
            posicaoRestauradaDePreferencias = false;
        } else {
            setLocation(x, y);
            posicaoRestauradaDePreferencias = true;
        }
    }

    /**
     * Sums preferred heights. painelTabela's height depends on the scroll pane size set by
     * atualizaAlturaTabela, so callers update that first.
     */
    private int calcularAlturaNecessaria() {
        return   painelNorte.getPreferredSize().height
               + painelTabela.getPreferredSize().height
               + painelSul.getPreferredSize().height
               + ESPACAMENTO_VERTICAL_PAINEIS * 2;
    }

    /**
     * Calcula a altura máxima segura para a janela OperacoesWindow–AIRCtray,
     * considerando o espaço disponível no ecrã.
     */
    private int alturaMaximaJanela() {
        // Example: usable bounds 1000 px high give 850. A 500 px screen gives 425, which is raised
        // to the 500 minimum. If the bounds cannot be read, for instance in a headless
        // environment, the value is 1040.
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle limitesEcra = ge.getMaximumWindowBounds();
            return Math.max((int) (limitesEcra.height * FRACAO_ALTURA_MAXIMA_ECRA), ALTURA_MINIMA_JANELA);
        } catch (Exception e) {
            // fallback quando não é possível obter os limites do ecrã
            return 1040;
        }
    }

    /**
     * Ajusta a altura da janela caso o conteúdo real necessite de mais espaço
     * do que o valor inicial calculado.
     *
     * A altura é aumentada até ao limite definido por alturaMaximaJanela().
     * Não existe redução automática — esta função apenas garante que a janela
     * cresce quando o conteúdo cresce, nunca diminuindo abaixo do mínimo.
     */
    private void ajustarAlturaSeNecessario() {
        // Returns when either panel is not yet assigned.
        if (painelNorte == null || painelSul == null) return;
        int alturaNecessaria = Math.min(calcularAlturaNecessaria(), alturaMaximaJanela());
        // Only grows the window. A current 520 with 700 needed becomes 700; a need of 400 leaves
        // 520 unchanged.
        if (alturaNecessaria > getHeight()) {
            setSize(getWidth(), alturaNecessaria);
        }
    }

    /**
     * Called on every move and resize. PREF_HEIGHT is written here alongside the other three keys.
     */
    private void guardarPosicao() {
        PREFS.putInt(PREF_X,      getX());
        PREFS.putInt(PREF_Y,      getY());
        PREFS.putInt(PREF_WIDTH,  getWidth());
        PREFS.putInt(PREF_HEIGHT, getHeight());
    }

    /**
     * Any overlap with any screen's bounds, even one pixel, counts as visible, so a window that is
     * mostly off-screen is still restored.
     */
    private boolean estaNumEcraVisivel(int x, int y, int w, int h) {
        Rectangle janela = new Rectangle(x, y, w, h);
        for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            if (gd.getDefaultConfiguration().getBounds().intersects(janela)) return true;
        }
        return false;
    }

    // ── Icone ─────────────────────────────────────────────────────────────────

    private static Image carregarIconeAlta(int tamanho) {
        // Reads every frame of the bundled .ico with Commons Imaging and keeps the widest. It
        // scales that frame with bicubic interpolation to tamanho by tamanho. For example, frames
        // of 16, 32 and 256 with tamanho 44 give the 256 frame scaled down. It returns null if the
        // resource is absent, has no frames, or any step throws; the exception is logged as a
        // warning.
        try (InputStream fluxoIcone = OperacoesWindow.class.getResourceAsStream("/AIRCtray.ico")) {
            if (fluxoIcone != null) {
                List<BufferedImage> frames = Imaging.getAllBufferedImages(fluxoIcone, "AIRCtray.ico");
                BufferedImage melhor = null;
                for (BufferedImage f : frames) {
                    if (melhor == null || f.getWidth() > melhor.getWidth()) melhor = f;
                }
                if (melhor != null) {
                    BufferedImage scaled = new BufferedImage(tamanho, tamanho, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = scaled.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.drawImage(melhor, 0, 0, tamanho, tamanho, null);
                    g2.dispose();
                    return scaled;
                }
            }
        }
        catch (Exception ex) {
            LOGGER.warn("[OperacoesWindow] Nao foi possivel carregar icone de alta resolucao: {}", ex.getMessage());
        }
        return null;
    }

    // ── Cabeçalho ────────────────────────────────────────────────────────────

    private JPanel construirCabecalho() {
        // Paints its own top-to-bottom gradient without calling super. setOpaque(false) means
        // Swing does not expect this panel to fill a solid background.
        JPanel cabecalho = new JPanel(new BorderLayout(16, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setPaint(new GradientPaint(0, 0, COR_FUNDO_GRADIENTE_TOPO,
                                              0, getHeight(), COR_FUNDO_GRADIENTE_BASE));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        cabecalho.setOpaque(false);
        cabecalho.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, COR_BORDA), new EmptyBorder(16, 20, 16, 20)));

        JLabel lblIcone = new JLabel();
        lblIcone.setOpaque(false);
        // Falls back to the PNG resource scaled to 44 px when the .ico cannot be used. If neither
        // resource exists, the label has no icon.
        Image imgIcone = carregarIconeAlta(44);
        if (imgIcone != null) {
            lblIcone.setIcon(new ImageIcon(imgIcone));
        } else {
            java.net.URL iconUrl = OperacoesWindow.class.getResource("/AIRCtray.png");
            if (iconUrl != null) {
                Image img = new ImageIcon(iconUrl).getImage().getScaledInstance(44, 44, Image.SCALE_SMOOTH);
                lblIcone.setIcon(new ImageIcon(img));
            }
        }
        lblIcone.setBorder(new EmptyBorder(0, 0, 0, 4));

        JLabel lblTitulo = new JLabel("Lista de ficheiros e operações");
        lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 18));
        lblTitulo.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
        lblTitulo.setOpaque(false);

        JLabel lblSubtitulo = new JLabel("Acompanhe os documentos abertos e resolva situações pendentes.");
        lblSubtitulo.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        lblSubtitulo.setForeground(COR_TEXTO_CINZA);
        lblSubtitulo.setOpaque(false);

        JPanel painelTexto = new JPanel(new BorderLayout(0, 4));
        painelTexto.setOpaque(false);
        painelTexto.add(lblTitulo, BorderLayout.NORTH);
        painelTexto.add(lblSubtitulo, BorderLayout.CENTER);

        // ── Pin "Janela no topo" ──────────────────────────────────────────────
        btnPin = new JLabel(isAlwaysOnTop() ? ICONE_PIN_ATIVO : ICONE_PIN_INATIVO);
        btnPin.setOpaque(false);
        btnPin.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnPin.setToolTipText(isAlwaysOnTop()
                ? "Janela afixada no topo (clique para desafixar)"
                : "Afixar janela no topo");

        lblPinTexto = new JLabel(isAlwaysOnTop() ? "Janela no topo" : "Afixar no topo");
        lblPinTexto.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lblPinTexto.setForeground(isAlwaysOnTop()
                ? ParametrosAIRCtray.COR_BOTAO_PRIMARIO
                : COR_TEXTO_CINZA);
        lblPinTexto.setOpaque(false);
        lblPinTexto.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // One listener serves both the icon and the text, so clicking either toggles. The new
        // state is derived from the frame's current value, applied, saved to preferences, and then
        // reflected in icon, text, colour and tooltip.
        MouseAdapter cliquePinListener = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                boolean afixar = !isAlwaysOnTop();
                setAlwaysOnTop(afixar);
                PREFS.putBoolean(PREF_AFIXAR_TOPO, afixar);
                btnPin.setIcon(afixar ? ICONE_PIN_ATIVO : ICONE_PIN_INATIVO);
                lblPinTexto.setText(afixar ? "Janela no topo" : "Afixar no topo");
                lblPinTexto.setForeground(afixar
                        ? ParametrosAIRCtray.COR_BOTAO_PRIMARIO
                        : COR_TEXTO_CINZA);
                btnPin.setToolTipText(afixar
                        ? "Janela afixada no topo (clique para desafixar)"
                        : "Afixar janela no topo");
            }
        };
        btnPin.addMouseListener(cliquePinListener);
        lblPinTexto.addMouseListener(cliquePinListener);

        JPanel painelPin = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        painelPin.setOpaque(false);
        painelPin.add(lblPinTexto);
        painelPin.add(btnPin);
        // ─────────────────────────────────────────────────────────────────────

        cabecalho.add(lblIcone,  BorderLayout.WEST);
        cabecalho.add(painelTexto, BorderLayout.CENTER);
        cabecalho.add(painelPin,  BorderLayout.EAST);
        return cabecalho;
    }

    // ── Toolbar ───────────────────────────────────────────────────────────────

    private JPanel construirToolbar() {
        // Each button delegates to AcoesFicheirosAIRCtray and passes this frame. The two buttons
        // marked setDestruicao(true) are drawn in the destructive style by BotaoModerno.
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8));
        toolbar.setBackground(COR_TOOLBAR);
        toolbar.setBorder(new MatteBorder(0, 0, 1, 0, COR_BORDA));

        BotaoModerno btnAbrirPasta = new BotaoModerno("Abrir pasta de trabalho");
        btnAbrirPasta.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        // The tooltip shows the configured working directory path.
        btnAbrirPasta.setToolTipText(ParametrosAIRCtray.DIR_TRABALHO);
        btnAbrirPasta.addActionListener(e -> AcoesFicheirosAIRCtray.abrirDiretoriaTrabalho(this));

        BotaoModerno btnApagarCache = new BotaoModerno("Apagar cache");
        btnApagarCache.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btnApagarCache.setDestruicao(true);
        btnApagarCache.addActionListener(e -> AcoesFicheirosAIRCtray.apagarCache(this));

        BotaoModerno btnKillOO = new BotaoModerno("Fechar LibreOffice bloqueado");
        btnKillOO.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btnKillOO.setDestruicao(true);
        btnKillOO.setToolTipText("Executa taskkill /f /im soffice.bin - use apenas em caso de bloqueio");
        btnKillOO.addActionListener(e -> AcoesFicheirosAIRCtray.fecharLibreOfficeBloqueado(this, null));

        toolbar.add(btnAbrirPasta);
        toolbar.add(btnApagarCache);
        toolbar.add(btnKillOO);
        return toolbar;
    }

    // ── Tabela ────────────────────────────────────────────────────────────────

    private JTable construirTabela() {
        // The anonymous JTable overrides three behaviours: tooltips for column 3, layout during
        // header drags, and width tracking of the viewport.
        final JTable t = new JTable(tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                // For column 3, the raw exception is wrapped in html so its own markup such as
                // line breaks renders, whereas the cell shows the tag-stripped text. Without an
                // exception, the tooltip repeats the cell value. Other columns use the default
                // tooltip.
                int col = columnAtPoint(e.getPoint());
                int row = rowAtPoint(e.getPoint());
                if (col == 3 && row >= 0 && row < tableModel.snapshot.size()) {
                    AIRCFile f = tableModel.snapshot.get(row);
                    if (f == null) return null;
                    String excecao = f.getException();
                    if (excecao != null && !excecao.isEmpty())
                        return "<html>" + excecao + "</html>";
                    // Sem excecao: devolve o valor da celula (igual ao que o renderer mostra)
                    return tableModel.getValueAt(row, 3).toString();
                }
                return super.getToolTipText(e);
            }

            // Evita que doLayout reajuste colunas enquanto o utilizador arrasta
            @Override
            public void doLayout() {
                // Does not call super. Layout therefore only sizes column 3 to fill the leftover
                // width, and does nothing while a header drag is in progress.
                if (!arrastoColunaEmCurso) ajustarLarguraSituacao();
            }

            // Faz a tabela ocupar sempre a largura do viewport
            @Override
            public boolean getScrollableTracksViewportWidth() { return true; }
        };

        // Rastreia quando o utilizador arrasta o separador de coluna
        t.getTableHeader().addMouseListener(new MouseAdapter() {
            // getResizingColumn is null when the press is not on a column border. A plain header
            // click sets the flag but leaves the clamp inactive.
            @Override public void mousePressed(MouseEvent e) {
                arrastoColunaEmCurso = true;
                colunaEmArrasto = t.getTableHeader().getResizingColumn();
            }
            // After dragging any column other than Situação, Situação absorbs the difference. Row
            // heights are then recomputed because the wrap width has changed.
            @Override public void mouseReleased(MouseEvent e) {
                arrastoColunaEmCurso = false;
                if (colunaEmArrasto != null && colunaEmArrasto != t.getColumnModel().getColumn(3))
                    ajustarLarguraSituacao();
                colunaEmArrasto = null;
                ajustarAlturasLinhas();
                atualizaAlturaTabela(tableModel.snapshot.size());
            }
        });

        t.setBackground(COR_LINHA_PAR);
        t.setForeground(COR_TEXTO_NORMAL);
        t.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        t.setRowHeight(ALTURA_LINHA_DEFEITO);
        t.setGridColor(COR_BORDA);
        // No horizontal spacing and one pixel of vertical spacing, so only the horizontal grid
        // lines between rows show.
        t.setIntercellSpacing(new Dimension(0, 1));
        t.setSelectionBackground(COR_LINHA_SEL);
        t.setSelectionForeground(COR_TEXTO_NORMAL);
        t.setShowVerticalLines(false);
        t.setShowHorizontalLines(true);
        t.setFillsViewportHeight(true);

        t.getTableHeader().setBackground(COR_TABELA_CABECALHO_BG);
        t.getTableHeader().setForeground(COR_TABELA_CABECALHO_FG);
        t.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        t.getTableHeader().setPreferredSize(new Dimension(0, 28));
        // Every handler compares view column indices (1, 3, 6, 7, 8) with model meanings. Allowing
        // reorder would let the two diverge.
        t.getTableHeader().setReorderingAllowed(false);
        t.getTableHeader().setBorder(BorderFactory.createEmptyBorder());
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // larguras geridas por ajustarLarguraSituacao()

        // Columns 2, 4 and 5 fall back to this renderer. The remaining columns get dedicated
        // renderers below.
        t.setDefaultRenderer(Object.class, new RendererCelula());
        t.getColumnModel().getColumn(0).setCellRenderer(new RendererEstado());
        t.getColumnModel().getColumn(1).setCellRenderer(new RendererFicheiroLink());
        t.getColumnModel().getColumn(3).setCellRenderer(new RendererSituacao()); // multi-linha
        t.getColumnModel().getColumn(6).setCellRenderer(new RendererBotaoRecuperar());
        // Editors make the recover and delete cells act as buttons.
        // ModeloDocumentos.isCellEditable decides when they can start.
        t.getColumnModel().getColumn(6).setCellEditor(new EditorRecuperar(t));
        t.getColumnModel().getColumn(7).setCellRenderer(new RendererBotaoEliminar());
        t.getColumnModel().getColumn(7).setCellEditor(new EditorEliminar(t));
        t.getColumnModel().getColumn(8).setCellRenderer(new RendererHamburguer());

        //         indice          pref   min   max
        int larguraMinimaEstado = calcularLarguraColunaEstado(t);
        // The Estado column may stretch to at most twice its computed minimum.
        definirLarguraColuna(t, 0, larguraMinimaEstado, larguraMinimaEstado, larguraMinimaEstado * 2); // estado (largura calculada)
        definirLarguraColuna(t, 1, 140,   90, 400);  // ficheiro
        definirLarguraColuna(t, 2, 110,   50, 200);  // utilizador
        // An unbounded maximum lets Situação absorb any leftover viewport width.
        definirLarguraColuna(t, 3, 300,  200, Integer.MAX_VALUE); // situação (flexível)
        definirLarguraColuna(t, 4, 110,   70, 250);  // tentativas
        definirLarguraColuna(t, 5,  75,   55, 120);  // próxima tentativa
        definirLarguraColuna(t, 6, 100,   90, 160);  // recuperação
        definirLarguraColuna(t, 7,  80,   70, 140);  // eliminar
        definirLarguraColuna(t, 8,  44,   38,  70);  // hambúrguer

        // Fires for every width change, including those made by ajustarLarguraSituacao itself, so
        // row heights always follow the current column widths.
        t.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) {
                // Durante o arrasto: limita a coluna que muda ao espaço que realmente existe
                if (arrastoColunaEmCurso && colunaEmArrasto != null)
                    limitarLarguraArrastoAoEspacoDisponivel();

                ajustarAlturasLinhas();             // ajustar altura das linhas para a nova largura (RendererSituacao usa getWidth())
                atualizaAlturaTabela(tableModel.snapshot.size());
            }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        });

        // Clicks outside the snapshot or on a null entry are ignored. Column 1 opens the document
        // and column 8 shows the menu at the click point. Columns 6 and 7 are handled by their
        // cell editors instead.
        t.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int col = t.columnAtPoint(e.getPoint());
                int row = t.rowAtPoint(e.getPoint());
                if (row < 0 || row >= tableModel.snapshot.size()) return;
                AIRCFile f = tableModel.snapshot.get(row);
                if (f == null) return;

                if (col == 1) {
                    // Clique no ficheiro abre o documento
                    AcoesFicheirosAIRCtray.abrirDocumento(f, OperacoesWindow.this);
                } else if (col == 8) {
                    // Clique no hambúrguer abre menu de ações
                    criarMenuHamburguer(f).show(t, e.getX(), e.getY());
                }
            }
            @Override public void mouseExited(MouseEvent e) {
                t.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        });

        // The hand cursor shows on columns 1, 7 and 8 always, but on column 6 only for rows that
        // need recovery, which are the only rows where that cell draws a button.
        t.addMouseMotionListener(new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                int col = t.columnAtPoint(e.getPoint());
                int row = t.rowAtPoint(e.getPoint());
                boolean mao = col == 1 || col == 7 || col == 8
                        || (col == 6 && row >= 0 && row < tableModel.snapshot.size()
                                    && tableModel.snapshot.get(row) != null
                                    && tableModel.snapshot.get(row).needsRecovery());
                t.setCursor(mao ? java.awt.Cursor.getPredefinedCursor(
                        java.awt.Cursor.HAND_CURSOR) : java.awt.Cursor.getDefaultCursor());
            }
        });

        return t;
    }

    /** Define largura preferida, mínima e máxima de uma coluna de forma limpa. */
    private static void definirLarguraColuna(JTable t, int indice, int largura, int minWidth, int maxWidth) {
        // Bounds are set before the preferred width, and TableColumn clamps the preferred width
        // into them. For example, 140 within 90..400 stays 140.
        TableColumn coluna = t.getColumnModel().getColumn(indice);
        coluna.setMinWidth(minWidth);
        coluna.setMaxWidth(maxWidth);
        coluna.setPreferredWidth(largura);
        coluna.setWidth(largura);
    }

    /**
     * Calcula a largura mínima segura para a coluna "Estado",
     * considerando a maior string possível, o ícone (26 px),
     * o gap entre texto e ícone e um pequeno padding horizontal.
     */
    private static int calcularLarguraColunaEstado(JTable t) {
        // The five strings must match the texts RendererEstado sets. The 6 px gap and 16 px
        // margins match its setIconTextGap and EmptyBorder(0, 10, 0, 6). Example: if "Fora de
        // posse" is the widest at 100 px, the result is 100+26+6+16+8 = 156.
        Font fonte = new Font("Segoe UI", Font.BOLD, 15);
        FontMetrics fm = t.getFontMetrics(fonte);

        String[] textosPossiveis = {
            "Fora de posse", "Com erro", "Atenção", "A retentar", "Ok"
        };

        int larguraTexto = 0;
        for (String texto : textosPossiveis) {
            larguraTexto = Math.max(larguraTexto, fm.stringWidth(texto));
        }

        int larguraIcone = 26;   // dimensão fixa do ícone (ICONE_ESTADO_OK/ERRO/ATENCAO)
        int gapIconeTexto = 6;   // gap definido no renderer
        int margens = 16;        // padding horizontal (10 esquerda + 6 direita)
        int folgaSeguranca = 8;  // margem de segurança extra

        return larguraTexto + larguraIcone + gapIconeTexto + margens + folgaSeguranca;
    }

    /**
     * Durante um arrasto de coluna, impede que a coluna a redimensionar
     * ultrapasse o espaço disponível, reservando a largura mínima da
     * coluna "Situação".
     * Chamado dentro de columnMarginChanged enquanto arrastoColunaEmCurso = true.
     */
    private void limitarLarguraArrastoAoEspacoDisponivel() {
        // Example: viewport 1100, other columns summing to 600, and a Situação minimum of 200 cap
        // the dragged column at 300. A drag to 350 is set back to 300, but never below the
        // column's own minimum. When Situação itself is dragged, nothing is reserved for it.
        TableColumnModel cm = tabela.getColumnModel();
        TableColumn colunaSituacao = cm.getColumn(3);

        // Inside the scroll pane the parent is the viewport, whose width is the visible space.
        int disponivel = (tabela.getParent() != null)
            ? tabela.getParent().getWidth()
            : tabela.getWidth();

        // Soma das larguras de todas as colunas exceto a que está a ser arrastada
        // e a "Situação" — são elas que "ocupam" espaço e não podem mudar agora
        int somaOutrasFixas = 0;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn c = cm.getColumn(i);
            if (c != colunaEmArrasto && c != colunaSituacao)
                somaOutrasFixas += c.getWidth();
        }

        // Reserva o mínimo da coluna "Situação" para ela nunca desaparecer
        int reservaSituacao = (colunaEmArrasto == colunaSituacao) ? 0 : colunaSituacao.getMinWidth();

        int larguraMaxima = disponivel - somaOutrasFixas - reservaSituacao;

        if (colunaEmArrasto.getWidth() > larguraMaxima)
            colunaEmArrasto.setWidth(Math.max(larguraMaxima, colunaEmArrasto.getMinWidth()));
    }

    /**
     * Calcula e aplica a largura da coluna "Situação" de forma a que todas
     * as colunas somadas preencham exatamente a largura disponível.
     */
    private void ajustarLarguraSituacao() {
        // Example: viewport 1000 with other columns summing to 700 gives Situação 300. If the
        // others sum to 900, Situação keeps its 200 minimum, so the column total exceeds the
        // viewport.
        final int colSituacao = 3;
        TableColumnModel cm   = tabela.getColumnModel();
        int somaOutras = 0;
        for (int i = 0; i < cm.getColumnCount(); i++)
            if (i != colSituacao) somaOutras += cm.getColumn(i).getWidth();

        TableColumn colunaSituacao = cm.getColumn(colSituacao);

        // Usa a largura disponível no viewport (scroll pane) e não a largura
        // da tabela.
        int disponivel = (tabela.getParent() != null)
            ? tabela.getParent().getWidth()
            : tabela.getWidth();

        int largura = Math.max(disponivel - somaOutras, colunaSituacao.getMinWidth());

        if (colunaSituacao.getWidth() != largura) {
            colunaSituacao.setWidth(largura);
        }
    }

    // ── Actualizar dados ──────────────────────────────────────────────────────

    private void refreshDocumentos() {
        // The selection is restored by index, because fireTableDataChanged clears it. If rows
        // shift, another document ends up selected. If the list shrinks below the index, nothing
        // stays selected.
        final int linhaSeleccionada = tabela.getSelectedRow();
        tableModel.refresh();
        if (linhaSeleccionada >= 0 && linhaSeleccionada < tableModel.snapshot.size()) {
            tabela.setRowSelectionInterval(linhaSeleccionada, linhaSeleccionada);
        }
        int total  = tableModel.snapshot.size();
        long erros = 0, atencao = 0;
        // A file in error or out of possession counts as an error. Otherwise needsRecovery counts
        // it as needing attention, so no file is counted twice. Example: one error and two needing
        // recovery show "● 1 com erro" in red, and the title reports 3 in the error colour.
        for (AIRCFile f : tableModel.snapshot) {
            if (f == null) continue;
            if (f.isInError() || f.isDocumentoForaDePosse()) erros++;
            else if (f.needsRecovery()) atencao++;
        }
        long problemas = erros + atencao;
        labelContagem.setText("  " + total + " documento(s)");
        if (erros > 0) {
            labelErros.setText("● " + erros + " com erro");
            labelErros.setForeground(COR_TEXTO_ERRO);
            labelErros.setVisible(true);
        } else if (atencao > 0) {
            labelErros.setText("● " + atencao + " precisa(m) de atencao");
            labelErros.setForeground(COR_TEXTO_ATENCAO);
            labelErros.setVisible(true);
        } else {
            labelErros.setVisible(false);
        }
        if (problemas > 0) {
            labelTituloTabela.setText("  Documentos em acompanhamento  ●  "
                + problemas + " precisa(m) de atenção");
            labelTituloTabela.setForeground(erros > 0 ? COR_TEXTO_ERRO : COR_TEXTO_ATENCAO);
        } else {
            labelTituloTabela.setText("  Documentos em acompanhamento");
            labelTituloTabela.setForeground(COR_TABELA_CABECALHO_FG);
        }
        // Ajustar alturas das linhas para a coluna Situacao (multi-linha)
        ajustarAlturasLinhas();
        // Row heights must be set before summing them, and the summed table height before the
        // window decides whether to grow.
        atualizaAlturaTabela(total);
        ajustarAlturaSeNecessario();                // cresce a janela se o conteúdo precisar de mais espaço
    }

    /**
     * Percorre todas as linhas da tabela e ajusta o rowHeight de cada uma
     * a partir da altura preferida do renderer da coluna Situação (coluna 3).
     * Só altera as linhas cuja altura mudou.
     */
    private void ajustarAlturasLinhas() {
        // prepareRenderer runs RendererSituacao, which builds html sized to the current column
        // width. The preferred height therefore reflects the wrapping at that width: a single line
        // stays at 36, while three wrapped lines grow the row.
        final int colSituacao = 3;
        for (int row = 0; row < tabela.getRowCount(); row++) {
            TableCellRenderer renderer = tabela.getCellRenderer(row, colSituacao);
            Component comp = tabela.prepareRenderer(renderer, row, colSituacao);
            int altura = Math.max(comp.getPreferredSize().height, ALTURA_LINHA_DEFEITO);
            if (tabela.getRowHeight(row) != altura)
                tabela.setRowHeight(row, altura);
        }
    }

    /**
     * Adds the header height to the heights of the first linhas rows. Example: header 28 and rows
     * of 36, 36 and 58 give 158. Width 0 leaves the width to the layout.
     */
    private void atualizaAlturaTabela(int linhas) {
        int cabecalhoH = tabela.getTableHeader().getPreferredSize().height;
        int tabelaH    = cabecalhoH;
        for (int row = 0; row < linhas && row < tabela.getRowCount(); row++)
            tabelaH += tabela.getRowHeight(row);
        // The split pane and calcularAlturaNecessaria read this preferred size. The revalidate
        // call makes the layout pick it up.
        scrollTabela.setPreferredSize(new Dimension(0, Math.max(tabelaH, cabecalhoH)));
        painelTabela.revalidate();
    }

    // ── Escrita em tempo real no painel de log ────────────────────────────────

    /**
     * Grava uma linha no JTextPane de log com estilos de cor por nível.
     * Formato: [hora]  OPERAÇÃO   detalhe
     * Cores: normal=#3C3C3C, ok=#008232, erro=#AF1E1E, atencao=#AA6400
     * Deve ser chamado na thread de eventos do Swing.
     */
    private void escreverNoLog(String timestamp, String operacao, String detalhe, int nivel) {
        // Each line is three appends, each with its own style. Any exception is swallowed, so a
        // failed insert loses only that line. Moving the caret to the end keeps the newest line in
        // view.
        try {
            StyledDocument doc = painelLog.getStyledDocument();

            // ── Timestamp a cinzento ──────────────────────────────────────
            Style styleTime = doc.addStyle("log-time", null);
            StyleConstants.setForeground(styleTime, new Color(0xA0A0A0));
            doc.insertString(doc.getLength(), timestamp + "  ", styleTime);

            // ── Operação a azul (menos escuro) ────────────────────────────
            Style styleOp = doc.addStyle("log-op", null);
            StyleConstants.setForeground(styleOp, new Color(0x1E5AB4));
            // %-14s pads the operation to 14 characters so details line up. For example, "CHECKIN"
            // gets seven trailing spaces. Longer names are not cut.
            doc.insertString(doc.getLength(), String.format("%-14s", operacao), styleOp);

            // ── Detalhe colorido por nível ────────────────────────────────
            Color corDetalhe;
            switch (nivel) {
                case 1:  corDetalhe = new Color(0x008232); break; // OK
                case 2:  corDetalhe = new Color(0xAF1E1E); break; // ERRO
                case 3:  corDetalhe = new Color(0xAA6400); break; // ATENCAO
                default: corDetalhe = new Color(0x3C3C3C); break; // NORMAL
            }
            Style styleDetalhe = doc.addStyle("log-det", null);
            StyleConstants.setForeground(styleDetalhe, corDetalhe);
            doc.insertString(doc.getLength(), detalhe + "\n", styleDetalhe);

            // Scroll automático para o fim
            painelLog.setCaretPosition(doc.getLength());
        } catch (Exception ignored) {
        }
    }

    /**
     * Limpa o painel de log e recarrega todas as entradas do buffer.
     * Chamado quando a checkbox é activada.
     */
    private void recarregarBufferNoLog() {
        // Clears the pane first so the replay does not duplicate lines already shown. Holding the
        // buffer lock during the replay makes appendLinhaLog callers on other threads wait until
        // it ends.
        try { painelLog.getStyledDocument().remove(0, painelLog.getStyledDocument().getLength()); }
        catch (Exception ignored) {}
        synchronized (logBuffer) {
            for (LogEntry e : logBuffer) {
                escreverNoLog(e.timestamp, e.operacao, e.detalhe, e.nivel);
            }
        }
    }


    /**
     * Removes position, size and pin preferences. Only a window built afterwards falls back to the
     * defaults; an existing instance keeps its state.
     */
    public static void limparPreferenciasJanela() {
        try {
            PREFS.clear();
        } catch (java.util.prefs.BackingStoreException e) {
            LOGGER.warn("[OperacoesWindow] Não foi possível limpar as preferências da janela: {}", e.getMessage());
        }
    }

    // ── API pública ───────────────────────────────────────────────────────────

    public static synchronized OperacoesWindow getInstance() {
        // Creates the single instance lazily. The constructor builds all Swing components and
        // starts the timer on whichever thread calls this first.
        if (instance == null) instance = new OperacoesWindow();
        return instance;
    }

    /** Mostra a janela, refresca os dados, traz para frente e força foco no Windows. */
    public void mostrar() {
        // After showing, raising and requesting focus, W32Util is asked to bring the window with
        // this title to the foreground. The data is refreshed last.
        setVisible(true);
        toFront();
        requestFocus();
        W32Util.forceForegroundWindowByTitle(getTitle());
        refreshDocumentos();
    }

    /** Refresca os dados e selecciona a linha do ficheiro indicado. */
    public void selecionarFicheiro(AIRCFile f) {
        // A null file is ignored. The work runs on the event thread. The row is found with
        // indexOf, which relies on AIRCFile.equals. When found, the row is selected and scrolled
        // into view; otherwise only the refresh happens.
        if (f == null) return;
        SwingUtilities.invokeLater(() -> {
            refreshDocumentos();
            int row = tableModel.snapshot.indexOf(f);
            if (row >= 0) {
                tabela.setRowSelectionInterval(row, row);
                tabela.scrollRectToVisible(tabela.getCellRect(row, 0, true));
            }
        });
    }

    // ── Modelo de tabela ──────────────────────────────────────────────────────

    static class ModeloDocumentos extends AbstractTableModel {

        /**
         * This order fixes the column indices that renderers, editors, mouse handlers and width
         * settings all use.
         */
        private static final String[] COLUNAS = {
            "Estado", "Ficheiro", "Utilizador", "Situação",
            "Tentativas", "Próx tent", "Recuperação", "Eliminar", "Ações"
        };

        /**
         * Snapshot local dos documentos tracked.
         * Actualizado apenas por refresh() — nunca directamente pela
         * tabela — para que getRowCount() e getValueAt() sejam consistentes.
         */
        List<AIRCFile> snapshot = new ArrayList<>();

        /**
         * toArray takes a copy so the loop never iterates the shared collection directly. Null
         * entries are skipped. The reference is replaced before firing the change, so the JTable
         * re-reads a complete list.
         */
        void refresh() {
            List<AIRCFile> copia = new ArrayList<>();
            if (Application.FILE_VECTOR != null) {
                // Copia os ficheiros não nulos de FILE_VECTOR
                AIRCFile[] arr = Application.FILE_VECTOR.toArray(new AIRCFile[0]);
                for (AIRCFile f : arr) {
                    if (f != null) copia.add(f);
                }
            }
            snapshot = copia;
            fireTableDataChanged();
        }

        @Override public int getRowCount()               { return snapshot.size(); }
        @Override public int getColumnCount()            { return COLUNAS.length;  }
        @Override public String getColumnName(int col)   { return COLUNAS[col];    }

        @Override
        public Object getValueAt(int row, int col) {
            // Proteção contra índices fora do snapshot
            if (row >= snapshot.size()) return "";
            AIRCFile f = snapshot.get(row);
            if (f == null) return "";

            switch (col) {
                case 0: return estadoDocumento(f);
                case 1: return AcoesFicheirosAIRCtray.nomeDocumento(f);
                case 2: {
                    String login = f.getLogin();
                    return (login != null && !login.isEmpty()) ? login : "-";
                }
                // The exception html becomes plain text: <br>, <br/> and <br /> turn into newlines
                // and all other tags are removed. For example, "Falha<br/>rede <b>x</b>" becomes
                // "Falha\nrede x". Without an exception, the situation text is used.
                case 3: {
                    String exc = f.getException();
                    if (exc != null && !exc.isEmpty()) {
                        return exc.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]+>", "").trim();
                    }
                    return situacaoDocumento(f);
                }
                case 4: return tentativasDocumento(f);
                // Evaluated left to right: errorCount + 5 is an integer sum before "s" is
                // appended. Two errors give "7s". Missing-file counts with zero errors give "5s".
                // With no errors and no missing files the cell is empty.
                case 5: return (f.getErrorCount() > 0 || f.getMissingFileCount() > 0)
                            ? f.getErrorCount() + 5 + "s" : "";
                // Only marks the cell. RendererBotaoRecuperar decides from the snapshot, not from
                // this text.
                case 6: return f.needsRecovery() ? "Recuperar" : "";
                case 7: return "Eliminar";
                case 8: return "";
                default: return "";
            }
        }

        /**
         * Only the recover and delete columns can start editing. Recover does so only for files
         * needing recovery, so a click there on a healthy row does nothing.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col != 6 && col != 7) return false;
            if (row >= snapshot.size()) return false;
            AIRCFile f = snapshot.get(row);
            if (f == null) return false;
            return col == 6 ? f.needsRecovery() : true;
        }

        /**
         * The first matching check wins. For example, a file both out of possession and in error
         * reads "Fora de posse". RendererEstado replaces this text with its own, which adds "A
         * retentar".
         */
        private static String estadoDocumento(AIRCFile f) {
            if (f.isDocumentoForaDePosse()) return "Fora de posse";
            if (f.isInError())              return "Com erro";
            if (f.needsRecovery())          return "Atenção";
            return "Ok";
        }

        /**
         * The first match wins. Closed but not checked in gives "A guardar". Open and not closed
         * gives "Aberto". Anything not covered, such as neither open nor closed, gives "Em
         * preparacao".
         */
        private static String situacaoDocumento(AIRCFile f) {
            if (f.isDocumentoForaDePosse()) return "Fora de posse - eliminar";
            if (f.isInError())              return "Com erro";
            if (f.needsRecovery())          return "Precisa de atencao";
            if (f.wasClosed() && f.wasCheckedIn()) return "Concluido";
            if (f.wasClosed() && !f.wasCheckedIn()) return "A guardar";
            if (f.isOpen() && !f.wasClosed())      return "Aberto";
            return "Em preparacao";
        }

        /**
         * Example: 2 check-in errors and 1 missing-file count give "checkin 2/" and the check-in
         * limit, two spaces, then "ausente 1/" and the missing-file limit. Both zero give an empty
         * string.
         */
        private static String tentativasDocumento(AIRCFile f) {
            StringBuilder sb = new StringBuilder();
            if (f.getErrorCount() > 0)
                sb.append("checkin ").append(f.getErrorCount())
                  .append("/").append(CtrlFileServer.MAX_ERROS_CHECKIN);
            if (f.getMissingFileCount() > 0) {
                if (sb.length() > 0) sb.append("  ");
                sb.append("ausente ").append(f.getMissingFileCount())
                  .append("/").append(CtrlFileServer.MAX_FICHEIRO_AUSENTE);
            }
            return sb.toString();
        }
    }

    // ── Menu hambúrguer ───────────────────────────────────────────────────────

    private JPopupMenu criarMenuHamburguer(AIRCFile f) {
        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(new CompoundBorder(
            BorderFactory.createLineBorder(new Color(0xBEBEBE), 1),
            new EmptyBorder(3, 0, 3, 0)));
        popup.setBackground(Color.WHITE);

        popup.add(criarItemMenu("Abrir pasta do documento", ICONE_PASTA_MENU,
            () -> AcoesFicheirosAIRCtray.abrirDiretoriaFicheiroTemporario(f, this)));
        popup.add(criarItemMenu("Abrir documento", ICONE_DOC_MENU,
            () -> AcoesFicheirosAIRCtray.abrirDocumento(f, this)));

        // "Forçar checkin" is offered only for files that are closed, not checked in, not in error
        // and not out of possession. The refresh is passed as the callback to run afterwards.
        if (f.wasClosed() && !f.wasCheckedIn() && !f.isInError() && !f.isDocumentoForaDePosse()) {
            popup.add(criarItemMenu("Forçar checkin", ICONE_FORCECHECKIN,
                () -> AcoesFicheirosAIRCtray.forcarCheckin(f, this, this::refreshDocumentos)));
        }
        return popup;
    }

    /**
     * The hover flag sits in a one-element array so both the anonymous paint override and the
     * mouse listener can change and read it.
     */
    private JMenuItem criarItemMenu(String texto, ImageIcon icone, Runnable acao) {
        // Estado de hover partilhado com paintComponent.
        final boolean[] hovered = {false};

        // Fills the hover or white background first, then lets the menu item UI draw the icon and
        // text on top.
        final JMenuItem item = new JMenuItem(texto, icone) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(hovered[0] ? new Color(0xE5F1FF) : Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        };
        // A basic menu item UI replaces the look-and-feel delegate so the custom background
        // painting above is what shows.
        item.setUI(new javax.swing.plaf.basic.BasicMenuItemUI());
        item.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        item.setForeground(COR_TEXTO_NORMAL);
        item.setBorder(new EmptyBorder(7, 14, 7, 20));
        item.setIconTextGap(10);
        item.setOpaque(false);
        item.addActionListener(e -> acao.run());
        item.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hovered[0] = true;  item.repaint(); }
            @Override public void mouseExited (MouseEvent e) { hovered[0] = false; item.repaint(); }
        });
        return item;
    }

    // ── Renderers ─────────────────────────────────────────────────────────────

    private class RendererFicheiroLink extends DefaultTableCellRenderer {
        /**
         * Shows the file name underlined in the primary colour as a link. The background uses the
         * same selection, error and alternating order as the other renderers.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setBorder(new EmptyBorder(0, 8, 0, 8));
            setFont(new Font("Segoe UI", Font.PLAIN, 15));
            setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
            setVerticalAlignment(SwingConstants.TOP);
            boolean inError = row < tableModel.snapshot.size()
                    && tableModel.snapshot.get(row) != null
                    && (tableModel.snapshot.get(row).isInError()
                            || tableModel.snapshot.get(row).isDocumentoForaDePosse());
            if (isSelected) { setBackground(COR_LINHA_SEL); }
            else if (inError) { setBackground(COR_LINHA_ERRO); }
            else { setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR); }
            String nome = value != null ? value.toString() : "";
            setText(nome.isEmpty() ? "" : "<html><u>" + nome + "</u></html>");
            return this;
        }
    }

    /**
     * Renderer da coluna Situação — texto multi-linha via HTML.
     * A altura da linha é ajustada dinamicamente em ajustarAlturasLinhas().
     */
    private class RendererSituacao extends DefaultTableCellRenderer {
        /**
         * Top alignment keeps the first line at the top when the row is taller than the text.
         */
        RendererSituacao() {
            setVerticalAlignment(SwingConstants.TOP);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setBorder(new EmptyBorder(6, 8, 6, 8)); // espaçamento vertical fixo
            setFont(new Font("Segoe UI", Font.PLAIN, 15));
            boolean inError = row < tableModel.snapshot.size()
                    && tableModel.snapshot.get(row) != null
                    && (tableModel.snapshot.get(row).isInError()
                            || tableModel.snapshot.get(row).isDocumentoForaDePosse());
            if (isSelected) { setBackground(COR_LINHA_SEL); setForeground(COR_TEXTO_NORMAL); }
            else if (inError) { setBackground(COR_LINHA_ERRO); setForeground(COR_TEXTO_ERRO); }
            else { setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR); setForeground(COR_TEXTO_NORMAL); }

            // The wrap width follows the current column width, with a 40 px floor. For example, a
            // 300 px column gives a 282 px div. & is escaped before < and >, and newlines become
            // <br> only after escaping, so the tags added here are not escaped themselves.
            int largura = Math.max(table.getColumnModel().getColumn(col).getWidth() - 18, 40);
            String texto = value != null ? value.toString() : "";
            String htmlEscapado = texto
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\n", "<br>");
            setText(texto.isEmpty() ? "" : "<html><div style='width:" + largura + "px'>" + htmlEscapado + "</div></html>");
            return this;
        }
    }

    /**
     * Default renderer for the plain text columns. Error rows also get red text.
     */
    private class RendererCelula extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setBorder(new EmptyBorder(0, 8, 0, 8));
            setFont(new Font("Segoe UI", Font.PLAIN, 15));
            setVerticalAlignment(SwingConstants.TOP);
            boolean inError = row < tableModel.snapshot.size()
                    && tableModel.snapshot.get(row) != null
                    && (tableModel.snapshot.get(row).isInError()
                            || tableModel.snapshot.get(row).isDocumentoForaDePosse());
            if (isSelected) { setBackground(COR_LINHA_SEL); setForeground(COR_TEXTO_NORMAL); }
            else if (inError) { setBackground(COR_LINHA_ERRO); setForeground(COR_TEXTO_ERRO); }
            else { setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR); setForeground(COR_TEXTO_NORMAL); }
            return this;
        }
    }

    /**
     * Ignores the model's text and derives the state from the snapshot itself. The priority is out
     * of possession, then error, then needing recovery, then retrying (any error or missing-file
     * count), then ok. The icon, text and text colour are chosen from that state.
     */
    private class RendererEstado extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setBorder(new EmptyBorder(0, 10, 0, 6));
            setFont(new Font("Segoe UI", Font.BOLD, 15));
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.TOP);
            setIconTextGap(6);

            boolean foraDePosse = false, inError = false, atencao = false, aretentar = false;
            if (row < tableModel.snapshot.size() && tableModel.snapshot.get(row) != null) {
                AIRCFile f = tableModel.snapshot.get(row);
                foraDePosse = f.isDocumentoForaDePosse();
                inError     = !foraDePosse && f.isInError();
                atencao     = !foraDePosse && !inError && f.needsRecovery();
                aretentar   = !foraDePosse && !inError && !atencao
                              && (f.getErrorCount() > 0 || f.getMissingFileCount() > 0);
            }

            if      (foraDePosse) { setIcon(ICONE_ESTADO_ERRO);  setText("Fora de posse"); }
            else if (inError)     { setIcon(ICONE_ESTADO_ERRO);  setText("Com erro");      }
            else if (atencao)     { setIcon(ICONE_ESTADO_ATENCAO); setText("Atenção");       }
            else if (aretentar)   { setIcon(ICONE_ESTADO_ATENCAO); setText("A retentar");    }
            else                  { setIcon(ICONE_ESTADO_OK);    setText("Ok");            }

            if (isSelected) {
                setBackground(COR_LINHA_SEL);
                setForeground((inError || foraDePosse) ? COR_TEXTO_ERRO : (atencao || aretentar) ? COR_TEXTO_ATENCAO : COR_TEXTO_OK);
            } else if (inError || foraDePosse) {
                setBackground(COR_LINHA_ERRO);
                setForeground(COR_TEXTO_ERRO);
            } else if (atencao || aretentar) {
                setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR);
                setForeground(COR_TEXTO_ATENCAO);
            } else {
                setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR);
                setForeground(COR_TEXTO_OK);
            }
            return this;
        }
    }

    /**
     * One label-in-panel is built once and reused for every row, with only its background
     * changing. The label paints its fill and a 1 px outline, then lets super draw the text.
     */
    private class RendererBotaoRecuperar extends DefaultTableCellRenderer {
        private final JPanel painelBotao;
        private final JLabel lblBotao;

        RendererBotaoRecuperar() {
            lblBotao = new JLabel("Recuperar") {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.setColor(COR_BTN_RECUPERAR_FG);
                    g2.setStroke(new BasicStroke(1f));
                    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                    super.paintComponent(g);
                }
            };
            lblBotao.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            lblBotao.setForeground(COR_BTN_RECUPERAR_FG);
            lblBotao.setBackground(COR_BTN_RECUPERAR_BG);
            lblBotao.setHorizontalAlignment(SwingConstants.CENTER);
            lblBotao.setOpaque(true);
            lblBotao.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblBotao.setBorder(new EmptyBorder(2, 6, 2, 6));
            lblBotao.setPreferredSize(new Dimension(76, 28));
            painelBotao = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
            painelBotao.setOpaque(true);
            painelBotao.add(lblBotao);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            // Recovery need is read from the snapshot. Rows that do not need it get a fresh empty
            // label in the row colour instead of the button.
            boolean needs = row < tableModel.snapshot.size()
                    && tableModel.snapshot.get(row) != null
                    && tableModel.snapshot.get(row).needsRecovery();
            Color bgLinha = isSelected ? COR_LINHA_SEL
                    : (tableModel.snapshot.size() > row
                            && tableModel.snapshot.get(row) != null
                            && (tableModel.snapshot.get(row).isInError()
                                    || tableModel.snapshot.get(row).isDocumentoForaDePosse())
                            ? COR_LINHA_ERRO : (row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR));
            if (!needs) {
                JLabel vazia = new JLabel();
                vazia.setOpaque(true);
                vazia.setBackground(bgLinha);
                return vazia;
            }
            painelBotao.setBackground(bgLinha);
            return painelBotao;
        }
    }

    /**
     * Same structure as the recover renderer, but the button is drawn on every row that has a
     * document.
     */
    private class RendererBotaoEliminar extends DefaultTableCellRenderer {
        private final JPanel painelBotao;
        private final JLabel lblBotao;

        RendererBotaoEliminar() {
            lblBotao = new JLabel("Eliminar") {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.setColor(COR_BTN_ELIMINAR_FG);
                    g2.setStroke(new BasicStroke(1f));
                    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                    super.paintComponent(g);
                }
            };
            lblBotao.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            lblBotao.setForeground(COR_BTN_ELIMINAR_FG);
            lblBotao.setBackground(COR_BTN_ELIMINAR_BG);
            lblBotao.setHorizontalAlignment(SwingConstants.CENTER);
            lblBotao.setOpaque(true);
            lblBotao.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblBotao.setBorder(new EmptyBorder(2, 6, 2, 6));
            lblBotao.setPreferredSize(new Dimension(62, 28));
            painelBotao = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
            painelBotao.setOpaque(true);
            painelBotao.add(lblBotao);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            Color bgLinha = isSelected ? COR_LINHA_SEL
                    : (tableModel.snapshot.size() > row
                            && tableModel.snapshot.get(row) != null
                            && (tableModel.snapshot.get(row).isInError()
                                    || tableModel.snapshot.get(row).isDocumentoForaDePosse())
                            ? COR_LINHA_ERRO : (row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR));
            painelBotao.setBackground(bgLinha);
            return painelBotao;
        }
    }

    /**
     * Draws only the menu icon, with the row background. The actual menu is opened by the table's
     * click listener.
     */
    private class RendererHamburguer extends DefaultTableCellRenderer {
        RendererHamburguer() { setHorizontalAlignment(SwingConstants.CENTER); }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            setBorder(new EmptyBorder(0, 0, 0, 0));
            setText("");
            setIcon(ICONE_HAMBURGUER);
            boolean inError = row < tableModel.snapshot.size()
                    && tableModel.snapshot.get(row) != null
                    && (tableModel.snapshot.get(row).isInError()
                            || tableModel.snapshot.get(row).isDocumentoForaDePosse());
            if (isSelected) { setBackground(COR_LINHA_SEL); }
            else if (inError) { setBackground(COR_LINHA_ERRO); }
            else { setBackground(row % 2 == 0 ? COR_LINHA_PAR : COR_LINHA_IMPAR); }
            return this;
        }
    }

    // ── Editors de célula ─────────────────────────────────────────────────────

    private class EditorRecuperar extends AbstractCellEditor implements TableCellEditor {
        /**
         * getTableCellEditorComponent records the target file. A click first stops editing, so the
         * table leaves edit mode before the action and its refresh run. Then recuperarDocumento is
         * called with refreshDocumentos as the callback.
         */
        private final JButton btn      = new JButton("Recuperar");
        private AIRCFile      fileAlvo;

        EditorRecuperar(JTable table) {
            btn.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            btn.setBackground(COR_BTN_RECUPERAR_FG);
            btn.setForeground(Color.WHITE);
            btn.setOpaque(true); btn.setBorderPainted(true); btn.setFocusPainted(false);
            btn.addActionListener(e -> {
                fireEditingStopped();
                if (fileAlvo == null) return;
                final AIRCFile f = fileAlvo;
                AcoesFicheirosAIRCtray.recuperarDocumento(f, OperacoesWindow.this, new Runnable() {
                    @Override public void run() { refreshDocumentos(); }
                });
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int col) {
            // Rows beyond the snapshot give null, and the click listener then returns without
            // acting.
            fileAlvo = row < tableModel.snapshot.size() ? tableModel.snapshot.get(row) : null;
            return btn;
        }

        /**
         * The value is fixed. AbstractTableModel's setValueAt does nothing, so stopping the edit
         * leaves the model unchanged.
         */
        @Override public Object getCellEditorValue() { return "Recuperar"; }
    }

    /**
     * Mirrors EditorRecuperar but calls eliminarDocumento. isCellEditable lets it start on every
     * row with a document.
     */
    private class EditorEliminar extends AbstractCellEditor implements TableCellEditor {
        private final JButton btn = new JButton("Eliminar");
        private AIRCFile      fileAlvo;

        EditorEliminar(JTable table) {
            btn.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            btn.setBackground(COR_BTN_ELIMINAR_FG);
            btn.setForeground(Color.WHITE);
            btn.setOpaque(true); btn.setBorderPainted(true); btn.setFocusPainted(false);
            btn.addActionListener(e -> {
                fireEditingStopped();
                if (fileAlvo == null) return;
                final AIRCFile f = fileAlvo;
                AcoesFicheirosAIRCtray.eliminarDocumento(f, OperacoesWindow.this, new Runnable() {
                    @Override public void run() { refreshDocumentos(); }
                });
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int col) {
            // The target file is captured when editing starts, before any refresh replaces the
            // snapshot.
            fileAlvo = row < tableModel.snapshot.size() ? tableModel.snapshot.get(row) : null;
            return btn;
        }

        @Override public Object getCellEditorValue() { return "Eliminar"; }
    }
}
