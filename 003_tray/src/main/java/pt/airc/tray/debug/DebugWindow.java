/*
 * Shows a single Swing debug frame for the tray app. The top panel is a live table of the entries
 * in Application.FILE_VECTOR, and below it is a colour-coded operation log, with a toolbar of
 * maintenance and preview actions above both. A 3-second Swing timer rebuilds the table model from
 * an array copy of FILE_VECTOR, recounts rows in error and resizes the table panel. The
 * row-dependent renderers, the editors and the double-click handler read that latest snapshot by
 * row index. appendLine forwards every line to OperacoesWindow and then, unless filtered out,
 * appends styled text on the event thread. Blocking work runs on named worker threads that post
 * results back with invokeLater, and the cache wipe ends by launching a cleanup script and exiting
 * the JVM.
 */
package pt.airc.tray.debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;
import pt.airc.tray.dialogs.DialogApagarCache;
import pt.airc.tray.dialogs.OperacoesWindow;
import pt.airc.tray.dialogs.ToastConfirm;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.SwingUtil;

/**
 * Visualização de atividade. Mostra dois painéis:<br>
 * <ul>
 * <li>Painel superior: ficheiros ativos do FILE_VECTOR com estado ao vivo (colorido por linha).
 * <li>Painel inferior: log de operações recentes com cores por nível.
 * </ul>
 */
public class DebugWindow extends JFrame {

  private static final Logger LOGGER = LoggerFactory.getLogger(DebugWindow.class.getCanonicalName());

  /**
   * Created lazily by getInstance under the class lock, so one frame serves the whole app.
   */
  private static DebugWindow instance;

  // Painel de log
  private final JTextPane textPane;
  /**
   * The text pane's document. appendLine inserts into it on the event thread and Limpar empties
   * it, but neither touches the OperacoesWindow log.
   */
  private final StyledDocument doc;
  /**
   * appendLine reads this on its calling thread at call time. Ticking it hides later non-ERRO
   * lines only; lines already shown stay.
   */
  private final JCheckBox somenteErrosCheck;

  // Painel de ficheiros (topo)
  private final FileVectorTableModel tableModel;
  /**
   * Built before docPanel. atualizaAlturaDocPanel reads its header and row height, so it must
   * exist before the first height update.
   */
  private final JTable table;
  private final JScrollPane scrollTable;
  /**
   * Placed NORTH in mainPanel, where BorderLayout gives it the full width and its preferred
   * height, so only the height set by atualizaAlturaDocPanel has effect.
   */
  private final JPanel   docPanel;
  /**
   * Rewritten on every refresh with the row count and, when there are any, the error count.
   */
  private final JLabel   labelContagem;

  // Timer de auto-refresh
  private final Timer refreshTimer;

  /**
   * Dark palette shared by the log styles, toolbar, table and renderers. The BG_TABLE/BG_ROW_ALT
   * pair stripes rows by even/odd index.
   */
  private static final Color BG            = new Color(30, 30, 30);
  private static final Color BG_TOOLBAR    = new Color(45, 45, 45);
  private static final Color BG_TABLE      = new Color(37, 37, 37);
  private static final Color BG_ROW_ALT    = new Color(42, 42, 42);
  private static final Color BG_ROW_ERROR  = new Color(0x3A, 0x18, 0x18); // vermelho escuro
  private static final Color FG_TIME       = new Color(133, 133, 133);
  private static final Color FG_OP         = new Color(86, 156, 214);
  private static final Color FG_INFO       = new Color(212, 212, 212);
  private static final Color FG_SUCCESS    = new Color(78, 201, 176);
  private static final Color FG_ERROR      = new Color(244, 71, 71);
  private static final Color FG_WARN       = new Color(220, 220, 170);
  private static final Color GRID_COLOR    = new Color(60, 60, 60);

  // altura máxima que o painel de ficheiros pode ocupar; acima disso aparece scroll
  private static final int MAX_DOC_PANEL_HEIGHT = 380;

  /**
   * Work directory used by the open button and its tooltip, by the cleanup script, and as the stop
   * point when Eliminar removes empty parent folders.
   */
  private static final String DIR_TRABALHO = ParametrosAIRCtray.DIR_TRABALHO;

  /**
   * appendLine passes ordinal() to OperacoesWindow, so the constant order (INFO 0, SUCESSO 1, ERRO
   * 2, AVISO 3) is part of that call. Reordering changes the numbers it receives.
   */
  public enum Nivel {
    INFO, SUCESSO, ERRO, AVISO
  }

  // -----------------------------------------------------------------------
  // Construtor
  // -----------------------------------------------------------------------

  private DebugWindow() {
    // Runs once through getInstance. It builds the file panel, log pane and toolbar, then starts
    // the refresh timer right away, so refreshing runs even while the frame is hidden.
    super("AIRCtray - Debug");
    setSize(1200, 680);
    setMinimumSize(new Dimension(950, 500));
    // Closing only hides the frame, so the singleton, its log text and its timer survive until
    // mostrar shows it again.
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    SwingUtil.centrarNoEcra(this, null);
    DummyFrame.aplicarIcone(this);

    // --- Painel de ficheiros (topo) ---
    tableModel = new FileVectorTableModel();
    table = buildTable();
    scrollTable = new JScrollPane(table);
    scrollTable.setBorder(BorderFactory.createEmptyBorder());
    scrollTable.getViewport().setBackground(BG_TABLE);

    labelContagem = new JLabel("  0 documento(s)");
    labelContagem.setBackground(BG_TOOLBAR);
    labelContagem.setForeground(FG_TIME);
    labelContagem.setFont(new Font("Consolas", Font.PLAIN, 13));
    labelContagem.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
    labelContagem.setOpaque(true);

    JLabel labelTitulo = new JLabel("  Documentos ativos");
    labelTitulo.setBackground(BG_TOOLBAR);
    labelTitulo.setForeground(FG_OP);
    labelTitulo.setFont(new Font("Consolas", Font.BOLD, 13));
    labelTitulo.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    labelTitulo.setOpaque(true);

    docPanel = new JPanel(new BorderLayout());
    docPanel.setBackground(BG);
    docPanel.add(labelTitulo, BorderLayout.NORTH);
    docPanel.add(scrollTable, BorderLayout.CENTER);
    docPanel.add(labelContagem, BorderLayout.SOUTH);
    // altura inicial: 0 linhas de dados → apenas título + rodapé + header da tabela
    atualizaAlturaDocPanel(0);

    // --- Painel de log (fundo) ---
    textPane = new JTextPane();
    textPane.setEditable(false);
    textPane.setBackground(BG);
    textPane.setFont(new Font("Consolas", Font.PLAIN, 14));
    doc = textPane.getStyledDocument();

    JScrollPane scrollLog = new JScrollPane(textPane);
    scrollLog.setBorder(BorderFactory.createEmptyBorder());
    scrollLog.getViewport().setBackground(BG);

    // --- Layout ---
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBackground(BG);
    mainPanel.add(docPanel, BorderLayout.NORTH);
    mainPanel.add(scrollLog, BorderLayout.CENTER);

    // --- Toolbar ---
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 5));
    toolbar.setBackground(BG_TOOLBAR);

    JButton btnLimpar = new JButton("Limpar");
    btnLimpar.setFocusPainted(false);
    btnLimpar.addActionListener(e -> {
      // Clears only this pane; exceptions from remove are ignored.
      try { doc.remove(0, doc.getLength()); } catch (Exception ignored) {}
    });

    JButton btnCopiar = new JButton("Copiar tudo");
    btnCopiar.setFocusPainted(false);
    btnCopiar.addActionListener(e -> {
      // The selection object serves as both clipboard contents and owner. Only the plain text is
      // copied, without colours.
      java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(textPane.getText());
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    });

    somenteErrosCheck = new JCheckBox("Só erros");
    somenteErrosCheck.setBackground(BG_TOOLBAR);
    somenteErrosCheck.setForeground(FG_INFO);
    somenteErrosCheck.setFocusPainted(false);

    JButton btnKillOO = new JButton("Matar soffice");
    btnKillOO.setFocusPainted(false);
    btnKillOO.setForeground(new Color(0xF4, 0x47, 0x47));
    btnKillOO.setToolTipText("Termina todos os processos soffice.bin (LibreOffice/OpenOffice)");
    btnKillOO.addActionListener(e -> {
      int confirm = JOptionPane.showConfirmDialog(this,
          msgHtml("Terminar todos os processos do LibreOffice/OpenOffice?<br><br>"
              + "Esta ação fecha todos os documentos abertos no LibreOffice,<br>"
              + "incluindo documentos que possam ter alterações por guardar.<br><br>"
              + "Use apenas para recuperar de situações de bloqueio."),
          "Matar soffice.bin",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);

      if (confirm == JOptionPane.YES_OPTION) {
        // taskkill and waitFor block, so they run on a worker thread. The outcome returns to the
        // log through invokeLater, with the process exit code in the detail text.
        new Thread(() -> {
          try {
            Process p = Runtime.getRuntime().exec("taskkill /f /im soffice.bin");
            int exitCode = p.waitFor();
            SwingUtilities.invokeLater(() -> appendLine(
                java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")),
                "KILL-OO", "taskkill executado (exit=" + exitCode + ")", Nivel.AVISO));
          } catch (Exception ex) {
            LOGGER.error("Erro ao matar soffice.bin", ex);
            SwingUtilities.invokeLater(() -> appendLine(
                java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")),
                "KILL-OO", "Erro: " + ex.getMessage(), Nivel.ERRO));
          }
        }, "kill-soffice").start();
      }
    });

    JButton btnAbrirDir = new JButton("Abrir diretoria trabalho");
    btnAbrirDir.setFocusPainted(false);
    btnAbrirDir.setToolTipText(DIR_TRABALHO);
    btnAbrirDir.addActionListener(e -> {
      try {
        java.io.File dir = new java.io.File(DIR_TRABALHO);
        // The directory is created first so the desktop open call does not fail on a missing path.
        // Failures are only logged.
        if (!dir.exists()) dir.mkdirs();
        java.awt.Desktop.getDesktop().open(dir);
      } catch (Exception ex) {
        LOGGER.error("Erro ao abrir diretoria de trabalho", ex);
      }
    });

    JButton btnApagarDir = new JButton("Apagar diretoria trabalho");
    btnApagarDir.setFocusPainted(false);
    btnApagarDir.setForeground(new Color(0xF4, 0x47, 0x47));
    btnApagarDir.setToolTipText("Apaga toda a diretoria de trabalho, limpa o array de ficheiros e reinicia o AIRCtray");
    // Shares the static cleanup flow, passing this frame as the dialog parent.
    btnApagarDir.addActionListener(e -> apagarCacheComConfirmacao(this));

    JButton btnToast = new JButton("Alerta substituição");
    btnToast.setFocusPainted(false);
    btnToast.setToolTipText("Abre a janela ToastConfirm para visualização e configuração");
    btnToast.addActionListener(e -> {
      // Each preview button opens its notification with fixed sample values on a new named thread,
      // off the event thread. Any failure is only logged.
      new Thread(() -> {
        try {
          String fn = "exemplo.docx";
          String msg = String.format("Documento <b>%s</b> já foi aberto no seu computador e podem existir <b>alterações por guardar</b>.<br/><br/>Escolha uma das seguintes opções:", fn);
          ToastConfirm.mostrar(
              "ALERTA", msg,
              "Abrir o ficheiro original do servidor",
              "Abrir o ficheiro local existente");
        } catch (Exception ex) {
          LOGGER.error("Erro ao mostrar ToastConfirm de preview", ex);
        }
      }, "toast-preview").start();
    });

    JButton btnToastLogin = new JButton("Alerta login");
    btnToastLogin.setFocusPainted(false);
    btnToastLogin.setToolTipText("Dispara (de forma dummy) a notificação de autenticação necessária, para testar o mecanismo que substitui o ACC_NEW_SESSION");
    btnToastLogin.addActionListener(e -> {
      new Thread(() -> {
        try {
          CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria("exemplo.utilizador",
              "http://localhost", "MyNet", null);
        } catch (Exception ex) {
          LOGGER.error("Erro ao mostrar CtrlWindowsInterfaceToast de preview", ex);
        }
      }, "toast-login-preview").start();
    });

    JButton btnToastAtencao = new JButton("Alerta atenção");
    btnToastAtencao.setFocusPainted(false);
    btnToastAtencao.setToolTipText("Dispara (de forma dummy) a toast \"AIRCtray precisa da sua atenção\", para testar o mecanismo de erros não relacionados com autenticação");
    btnToastAtencao.addActionListener(e -> {
      new Thread(() -> {
        try {
          CtrlWindowsInterfaceToast.mostrarAtencaoNecessaria();
        } catch (Exception ex) {
          LOGGER.error("Erro ao mostrar toast de atenção de preview", ex);
        }
      }, "toast-atencao-preview").start();
    });

    toolbar.add(btnLimpar);
    toolbar.add(btnCopiar);
    toolbar.add(somenteErrosCheck);
    toolbar.add(btnKillOO);
    toolbar.add(btnAbrirDir);
    toolbar.add(btnApagarDir);
    toolbar.add(btnToast);
    toolbar.add(btnToastLogin);
    toolbar.add(btnToastAtencao);

    add(toolbar, BorderLayout.NORTH);
    add(mainPanel, BorderLayout.CENTER);

    // Auto-refresh a cada 3 segundos
    refreshTimer = new Timer(3000, e -> refreshDocumentos());
    // javax.swing.Timer fires on the event thread, so refreshDocumentos can touch Swing components
    // directly. The first refresh comes 3 seconds after construction; until then the table is
    // empty.
    refreshTimer.start();
  }

  // -----------------------------------------------------------------------
  // Tabela de ficheiros
  // -----------------------------------------------------------------------

  private JTable buildTable() {
    // Reads tableModel, so it must be called after the constructor assigns that field.
    JTable t = new JTable(tableModel);
    t.setBackground(BG_TABLE);
    t.setForeground(FG_INFO);
    t.setFont(new Font("Consolas", Font.PLAIN, 14));
    t.setRowHeight(24);
    t.setGridColor(GRID_COLOR);
    t.setSelectionBackground(new Color(38, 79, 120));
    t.setSelectionForeground(FG_INFO);
    t.setShowVerticalLines(true);
    t.setShowHorizontalLines(true);

    // cabeçalho
    t.getTableHeader().setBackground(BG_TOOLBAR);
    t.getTableHeader().setForeground(FG_OP);
    t.getTableHeader().setFont(new Font("Consolas", Font.BOLD, 14));
    t.getTableHeader().setReorderingAllowed(false);

    // renderer base: margens laterais + cores por estado
    t.setDefaultRenderer(Object.class, new RowColorRenderer());

    // larguras preferidas por coluna (índice: Estado, Ficheiro, SGDID, Login, Erros, Aberto, Fechado, Checkin, COM, Recuperação, Eliminar)
    int[] widths = { 65, 300, 160, 110, 200, 55, 60, 60, 45, 90, 75 };
    // Bounded by both the width array and the model's column count, so a shorter model cannot
    // cause an out-of-range column lookup.
    for (int i = 0; i < widths.length && i < t.getColumnCount(); i++) {
      t.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
    }

    // coluna Recuperação (índice 9): renderer + editor com botão
    t.getColumnModel().getColumn(9).setCellRenderer(new RecuperacaoRenderer());
    // The indexes 9 and 10 used here must match the Recuperação and Eliminar positions in
    // FileVectorTableModel.COLUMNS and its getValueAt switch.
    t.getColumnModel().getColumn(9).setCellEditor(new RecuperacaoEditor(t));

    // coluna Eliminar (índice 10): renderer + editor com botão
    t.getColumnModel().getColumn(10).setCellRenderer(new EliminarRenderer());
    t.getColumnModel().getColumn(10).setCellEditor(new EliminarEditor(t));

    // duplo-clique abre pasta de trabalho do documento (exceto na coluna COM)
    t.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent e) {
        if (e.getClickCount() != 2) return;
        int col = t.columnAtPoint(e.getPoint());
        // Column 8 is COM in COLUMNS and is left out of the double-click action.
        if (col == 8) return;
        int row = t.rowAtPoint(e.getPoint());
        // Row indexes point into the latest snapshot. The check covers a click below the last row,
        // where rowAtPoint gives -1, and a snapshot shrunk by a refresh.
        if (row < 0 || row >= tableModel.snapshot.size()) return;
        AIRCFile f = tableModel.snapshot.get(row);
        if (f == null || f.getTempFile() == null) return;
        // Opens the folder holding the temp file, not the file itself. A missing temp file or
        // folder ends the handler silently.
        java.io.File dir = f.getTempFile().getParentFile();
        if (dir == null || !dir.exists()) return;
        try { java.awt.Desktop.getDesktop().open(dir); }
        catch (Exception ex) { LOGGER.error("Erro ao abrir diretoria do documento", ex); }
      }
    });

    return t;
  }

  /** Atualiza a altura do painel de ficheiros com base no número de linhas de dados */
  private void atualizaAlturaDocPanel(int rows) {
    // Example with a 20-pixel header and 24-pixel rows: 5 rows give 5*24+20+26+24+4 = 194. 13 rows
    // would give 386 and are capped at 380, beyond which the table scrolls.
    int headerH = table.getTableHeader().getPreferredSize().height;
    // altura das linhas de dados + cabeçalho da tabela
    int tableH = rows * table.getRowHeight() + headerH;
    // Fixed estimates for the title and count labels, plus 4 pixels of slack; they are not
    // measured from the labels.
    int titleH = 26;
    int footerH = 24;
    int total = tableH + titleH + footerH + 4;
    int capped = Math.min(total, MAX_DOC_PANEL_HEIGHT);
    // Width comes from the current size, which is 0 before the first layout, but BorderLayout
    // NORTH ignores preferred width. revalidate makes the new height get laid out.
    docPanel.setPreferredSize(new Dimension(docPanel.getWidth(), capped));
    docPanel.revalidate();
  }

  /** Recarrega a tabela com os ficheiros atuais do FILE_VECTOR */
  private void refreshDocumentos() {
    // The model swaps in a fresh copy and fires a data-changed event; the counts below read that
    // same copy.
    tableModel.refresh();
    int total = tableModel.snapshot.size();
    long erros = tableModel.snapshot.stream()
        .filter(f -> f != null && f.isInError())
        .count();
    // Example: 5 rows with 2 in error give "  5 documento(s)   ●  2 em erro" in the error colour.
    // With none in error the suffix is dropped and the grey time colour is used.
    String txt = "  " + total + " documento(s)";
    if (erros > 0) txt += "   ●  " + erros + " em erro";
    labelContagem.setText(txt);
    labelContagem.setForeground(erros > 0 ? FG_ERROR : FG_TIME);
    atualizaAlturaDocPanel(total);
  }

  // -----------------------------------------------------------------------
  // API pública de log
  // -----------------------------------------------------------------------

  /**
   * Devolve a instância única da janela de debug, criando-a se necessário
   */
  public static synchronized DebugWindow getInstance() {
    // Synchronized, so concurrent first calls from different threads build only one frame. The
    // constructor runs on whichever thread calls first.
    if (instance == null) {
      instance = new DebugWindow();
    }
    return instance;
  }

  /**
   * Adiciona uma linha de log à window de debug (com regras de apresentação) e à window de operações (sem alterações)
   * Colunas: tempo; Operação; Detalhe; Nivel
   */
  public void appendLine(String timestamp, String operacao, String detalhe, Nivel nivel) {
    // log de operações recentes: sempre gravado, sem filtro
    OperacoesWindow.appendLinhaLog(timestamp, operacao, detalhe, nivel.ordinal());

    // debug window: só mostra a linha se o filtro "Só erros" o permitir
    if (somenteErrosCheck.isSelected() && nivel != Nivel.ERRO) return;

    // The filter above has already run, so OperacoesWindow receives every line while this pane may
    // drop non-ERRO ones. Insertion is queued on the event thread, so any thread may call
    // appendLine, and lines appear in the order they were queued.
    SwingUtilities.invokeLater(() -> {
      try {
        Style styleTime = doc.addStyle("time", null);
        StyleConstants.setForeground(styleTime, FG_TIME);
        doc.insertString(doc.getLength(), timestamp + "  ", styleTime);

        Style styleOp = doc.addStyle("op", null);
        StyleConstants.setForeground(styleOp, FG_OP);
        // Left-aligns the operation in 14 characters so details start in one column. For example,
        // "KILL-OO" gets 7 trailing spaces; a name longer than 14 is not cut and pushes its detail
        // right.
        doc.insertString(doc.getLength(), String.format("%-14s", operacao), styleOp);

        // Only the detail colour varies with nivel; INFO and any value not listed fall to FG_INFO.
        Color corDetalhe;
        switch (nivel) {
          case SUCESSO:
            corDetalhe = FG_SUCCESS;
            break;
          case ERRO:
            corDetalhe = FG_ERROR;
            break;
          case AVISO:
            corDetalhe = FG_WARN;
            break;
          default:
            corDetalhe = FG_INFO;
            break;
        }
        Style styleDetalhe = doc.addStyle("detail", null);
        StyleConstants.setForeground(styleDetalhe, corDetalhe);
        doc.insertString(doc.getLength(), detalhe + "\n", styleDetalhe);

        // Moving the caret to the end scrolls the pane to the newest line. Insertion or caret
        // errors are swallowed.
        textPane.setCaretPosition(doc.getLength());
      } catch (Exception ignored) {}
    });
  }

  /**
   * Shows and raises the singleton frame. Because closing only hides it, this works any number of
   * times.
   */
  public void mostrar() {
    setVisible(true);
    toFront();
  }

  // -----------------------------------------------------------------------
  // Utilitário HTML para diálogos
  // -----------------------------------------------------------------------

  private static String msgHtml(String conteudo) {
    // Wraps dialog text in HTML so JOptionPane renders the br, ul and b markup used by the
    // callers.
    return "<html><body style=\"font-family:'Segoe UI'; font-size:13px;\">" + conteudo + "</body></html>";
  }

  // -----------------------------------------------------------------------
  // Apagar Cache
  // -----------------------------------------------------------------------

  /**
   * Executa toda a sequência de limpeza com confirmação do utilizador
   */
  public static void apagarCacheComConfirmacao(java.awt.Component parent) {
    // 1. verificar se existem documentos em uso
    List<String> abertos = new ArrayList<>();
    // A file counts as in use when it is open and not yet closed. The loop walks an array copy
    // from toArray rather than the live collection, and a null FILE_VECTOR means nothing is in
    // use.
    if (Application.FILE_VECTOR != null) {
      for (AIRCFile f : Application.FILE_VECTOR.toArray(new AIRCFile[0])) {
        if (f != null && f.isOpen() && !f.wasClosed()) {
          String nome = f.getFilenameCheckout();
          // Falls back to the SGDID when the checkout name is null or empty.
          abertos.add(nome != null && !nome.isEmpty() ? nome : f.getSgdid());
        }
      }
    }

    // Any open file aborts the whole cleanup with a warning that lists them, one li per file;
    // nothing is deleted.
    if (!abertos.isEmpty()) {
      StringBuilder lista = new StringBuilder();
      for (String nome : abertos) {
        lista.append("<li>").append(nome).append("</li>");
      }
      JOptionPane.showMessageDialog(parent,
          msgHtml("Não é possível apagar a diretoria de trabalho.<br><br>"
              + "Os seguintes ficheiros estão abertos ou em edição:<br><ul>"
              + lista + "</ul>"
              + "Feche todos os ficheiros antes de executar esta operação."),
          "Ficheiros abertos",
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    // 2. mostrar popup final de confirmação
    new Thread(() -> {
      // DialogApagarCache.mostrar can throw InterruptedException and runs on its own thread, off
      // the caller's. Only a true answer proceeds to deletion and restart.
      try {
        boolean confirmado = DialogApagarCache.mostrar();
        if (confirmado) {
          apagarDirEReiniciar();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag and abandons the cleanup.
        Thread.currentThread().interrupt();
      }
    }, "apagar-cache-dialog").start();
  }

  /**
   * Cria e lança um bat que apaga a diretoria de trabalho e reinicia o AIRCtray
   */
  private static void apagarDirEReiniciar() {
    // limpar preferências da janela antes de sair
    OperacoesWindow.limparPreferenciasJanela();
    // The window preferences are cleared before this try. They stay cleared even if building or
    // starting the script fails and the app keeps running.
    try {
      String javaHome = System.getProperty("java.home");
      String userDir = System.getProperty("user.dir");

      // Detetar se está a correr como EXE (verificar se existe AIRCtray.exe na diretoria acima de java.home)
      File appExe = new File(new File(javaHome).getParentFile(), "AIRCtray.exe");
      final String REINICIAR_CMD;
      // When AIRCtray.exe sits in the parent of java.home, the relaunch starts that executable.
      // Otherwise the current java.exe command line is rebuilt.
      if (appExe.exists()) {
        // Modo EXE: usar o executável diretamente
        REINICIAR_CMD = "start \"\" \"" + appExe.getAbsolutePath() + "\"";
      } else {
        // Modo dev: reconstruir comando java
        String javaExe = javaHome + File.separator + "bin" + File.separator + "java.exe";
        // In cmd, start treats the first quoted argument as the window title, so an empty title
        // comes before the quoted program path.
        StringBuilder cmd = new StringBuilder("start \"\" \"").append(javaExe).append("\"");
        // JVM options are each quoted and have % doubled, because a batch file would otherwise
        // expand %...% as variables. The class path below gets the same doubling.
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
          cmd.append(" \"").append(arg.replace("%", "%%")).append("\"");
        }
        cmd.append(" -cp \"").append(java.lang.management.ManagementFactory.getRuntimeMXBean().getClassPath().replace("%", "%%")).append("\"");
        // sun.java.command holds the main class or jar plus program arguments. It is appended
        // unquoted and skipped when the property is absent.
        String sunCmd = System.getProperty("sun.java.command");
        if (sunCmd != null) {
          cmd.append(" ").append(sunCmd);
        }
        REINICIAR_CMD = cmd.toString();
      }

      // criar ficheiro temp com conteúdo do bat
      java.io.File bat = java.io.File.createTempFile("airc_cleanup_", ".bat");

      // The script's steps run in this order: pause, delete files, remove subfolders, remove the
      // now-empty root, relaunch. The pause before deleting lets this JVM, which exits right after
      // starting the script, end first.
      try (java.io.PrintWriter pw = new java.io.PrintWriter(bat, "UTF-8")) {
        pw.println("@echo off");
        // esperar ~3 segundos
        pw.println("ping -n 4 127.0.0.1 > nul");
        // apagar ficheiros
        pw.println("del /f /s /q \"" + DIR_TRABALHO + "\" 2>nul");
        // apagar subdiretorias
        pw.println("for /d /r \"" + DIR_TRABALHO + "\" %%d in (*) do rd /s /q \"%%d\" 2>nul");
        // apagar a diretoria de trabalho
        pw.println("rd /q \"" + DIR_TRABALHO + "\" 2>nul");
        // reiniciar
        pw.println(REINICIAR_CMD);
      }

      // executar o bat via cmd.exe
      new ProcessBuilder("cmd.exe", "/c", bat.getAbsolutePath())
          .directory(new java.io.File(userDir))
          .start();

      // Exit follows the script start, so this process ends during the script's pause. The
      // relaunch then runs with userDir as its working directory.
      System.exit(0);
    } catch (Exception e) {
      // A failure before the script starts leaves the app running with the directory untouched; it
      // is only logged.
      LOGGER.error("Erro ao apagar diretoria e reiniciar", e);
    }
  }

  // -----------------------------------------------------------------------
  // Acesso ao FILE_VECTOR
  // -----------------------------------------------------------------------

  /**
   * Model de tabela que lê do FILE_VECTOR
   */
  static class FileVectorTableModel extends AbstractTableModel {

    /**
     * This order fixes the indexes used by getValueAt, isCellEditable, the buildTable widths and
     * editors, and the renderer's column checks (0 Estado, 8 COM, 9 Recuperação, 10 Eliminar).
     */
    private static final String[] COLUMNS = { "Estado", "Ficheiro", "SGDID", "Login", "Erros",
        "Aberto", "Fechado", "Checkin", "COM", "Recuperação", "Eliminar" };

    /**
     * Replaced as a whole by refresh and never modified in place. It is package-private so the
     * frame's renderers, editors and counters read the same list by row index, and it holds no
     * nulls after a refresh.
     */
    List<AIRCFile> snapshot = new ArrayList<>();

    /**
     * Builds a new list from an array copy of FILE_VECTOR, dropping nulls, then publishes it and
     * notifies the table. An absent FILE_VECTOR yields an empty table.
     */
    void refresh() {
      List<AIRCFile> copy = new ArrayList<>();
      if (Application.FILE_VECTOR != null) {
        for (AIRCFile f : Application.FILE_VECTOR.toArray(new AIRCFile[0])) {
          if (f != null) {
            copy.add(f);
          }
        }
      }
      this.snapshot = copy;
      fireTableDataChanged();
    }

    @Override public int getRowCount() {return snapshot.size();}

    @Override public int getColumnCount() {return COLUMNS.length;}

    @Override public String getColumnName(int col) {return COLUMNS[col];}

    @Override
    public Object getValueAt(int row, int col) {
      // A row index past the current snapshot gives an empty cell instead of an index error.
      if (row >= snapshot.size()) {
        return "";
      }
      AIRCFile f = snapshot.get(row);
      if (f == null) {
        return "(null)";
      }
      switch (col) {
        case 0:
          // Fora de posse takes precedence over the error flag; otherwise isInError picks Erro or
          // Ok.
          if (f.isDocumentoForaDePosse()) {
            return "● Fora de posse - eliminar";
          }
          return f.isInError() ? "● Erro" : "● Ok";
        case 1: {
          // Mostra o nome com extensão: usa nome original do checkout + extensão original
          // Fallbacks: nome temp se o nome checkout não existir; SGDID apenas se não houver nome nenhum
          String base = f.getFilenameCheckout();
          // Example: base "relatorio", ext "docx" and an existing temp file give "relatorio.docx".
          // Without the temp file on disk it is "relatorio". With no base it is the temp file
          // name, then the SGDID, then "-".
          String ext = f.getFilenameCheckoutExtension();
          boolean fileExists = f.getTempFile() != null && f.getTempFile().exists();
          if (fileExists && base != null && !base.isEmpty() && ext != null && !ext.isEmpty()) return base + "." + ext;
          if (base != null && !base.isEmpty()) return base;
          return nvl(f.getTempFile() != null ? f.getTempFile().getName() : f.getSgdid());
        }
        case 2:
          return nvl(f.getSgdid());
        case 3:
          return nvl(f.getLogin());
        // The limits shown are MAX_ERROS_CHECKIN (300) and MAX_FICHEIRO_AUSENTE (3). Example: 2
        // checkin errors and 1 missing file give "checkin 2/300  (ausente: 1/3)".
        case 4: {
          // mostra contadores individuais: checkin + ficheiro ausente
          // ex: "checkin 2/300  (ausente: 1/3)" ou "0/300" se tudo ok
          String erros = f.getErrorCount() > 0
              ? "checkin " + f.getErrorCount() + "/" + CtrlFileServer.MAX_ERROS_CHECKIN
              : "0/300";
          if (f.getMissingFileCount() > 0) {
            erros += "  (ausente: " + f.getMissingFileCount() + "/" + CtrlFileServer.MAX_FICHEIRO_AUSENTE + ")";
          }
          return erros;
        }
        case 5:
          return f.isOpen() ? "Sim" : "Não";
        case 6:
          return f.wasClosed() ? "Sim" : "Não";
        case 7:
          return f.wasCheckedIn() ? "Sim" : "Não";
        case 8: {
          // Zero failures show "-" so only rows with failures stand out; RowColorRenderer also
          // bolds those.
          int com = f.getComFailures();
          return com > 0 ? String.valueOf(com) : "-";
        }
        case 9:
          // Empty unless recovery is needed, matching isCellEditable and RecuperacaoRenderer,
          // which both check needsRecovery.
          return f.needsRecovery() ? "Recuperar" : "";
        case 10:
          return "Eliminar";
        default:
          return "";
      }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      // Only the two button columns can enter edit mode, and that is how clicks reach the editors'
      // buttons.
      if (col != 9 && col != 10) {
        return false;
      }
      if (row >= snapshot.size()) {
        return false;
      }
      AIRCFile f = snapshot.get(row);
      if (f == null) {
        return false;
      }
      // Recovery is editable only when needed, so clicking a blank recovery cell opens no editor.
      if (col == 9) {
        return f.needsRecovery();
      }
      return true; // coluna 10 (Eliminar) é sempre editável
    }

    /**
     * Maps null and empty strings to "-".
     */
    private static String nvl(String s) {
      return (s != null && !s.isEmpty()) ? s : "-";
    }
  }

  // -----------------------------------------------------------------------
  // Renderer e Editor da coluna "Recuperação"
  // -----------------------------------------------------------------------

  /** Renderer que mostra o botão apenas quando o ficheiro está em modo de recuperação. */
  private class RecuperacaoRenderer extends DefaultTableCellRenderer {

    /**
     * One button instance is returned for every recovery cell and only painted as a stamp, so its
     * background is reset on each call.
     */
    private final JButton btn = new JButton("Recuperar");

    RecuperacaoRenderer() {
      btn.setFont(new Font("Consolas", Font.BOLD, 13));
      btn.setForeground(FG_WARN);
      btn.setBackground(BG_TOOLBAR);
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setOpaque(true);
      btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {
      // Looks the row up in the snapshot rather than using value, and shows the button only for
      // files needing recovery.
      if (row < tableModel.snapshot.size()) {
        AIRCFile f = tableModel.snapshot.get(row);
        if (f != null && f.needsRecovery()) {
          btn.setBackground(isSelected ? new Color(38, 79, 120) : BG_TOOLBAR);
          return btn;
        }
      }
      // célula vazia com o mesmo fundo das linhas adjacentes
      JLabel empty = new JLabel("");
      empty.setOpaque(true);
      empty.setBackground(isSelected ? new Color(38, 79, 120) : (row % 2 == 0 ? BG_TABLE : BG_ROW_ALT));
      return empty;
    }
  }

  /** Editor que executa a recuperação do documento ao clicar o botão. */
  private class RecuperacaoEditor extends AbstractCellEditor implements TableCellEditor {

    private final JButton btn = new JButton("Recuperar");
    /**
     * Set when editing starts and holds the file object, not the row. The target therefore stays
     * the same even if the timer swaps the snapshot before the click lands.
     */
    private AIRCFile fileAlvo;

    RecuperacaoEditor(JTable table) {
      btn.setFont(new Font("Consolas", Font.BOLD, 13));
      btn.setForeground(FG_WARN);
      btn.setBackground(BG_TOOLBAR);
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setOpaque(true);

      // Stops editing first so the table leaves edit mode before the modal dialog opens. The
      // target is copied into a local so the worker keeps it if another cell is edited meanwhile.
      btn.addActionListener(e -> {
        fireEditingStopped();
        if (fileAlvo == null) return;
        AIRCFile f = fileAlvo;
        int confirm = JOptionPane.showConfirmDialog(DebugWindow.this,
            msgHtml("O documento \"" + f.getFilenameCheckout() + "\" parece estar bloqueado.<br><br>"
                + "Pode tentar recuperá-lo automaticamente. O AIRCtray irá:<br>"
                + "<ul>"
                + "<li>Fechar o documento que está bloqueado</li>"
                + "<li>Libertar o ficheiro para poder ser reaberto</li>"
                + "<li>Reabrir o documento novamente</li>"
                + "</ul>"
                + "Atenção: se tiver outros documentos abertos no OpenOffice/LibreOffice,<br>"
                + "estes também podem ser fechados durante o processo.<br><br>"
                + "Deseja continuar?"),
            "Recuperar documento",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        if (confirm == JOptionPane.YES_OPTION) {
          // Recovery runs on a new thread so the event thread is not blocked; declining the dialog
          // does nothing.
          new Thread(() -> CtrlOpenOffice.recuperarDocumento(f), "recuperar-doc").start();
        }
      });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int col) {
      // Rows past the snapshot leave fileAlvo null, which makes the button action return at once.
      fileAlvo = row < tableModel.snapshot.size() ? tableModel.snapshot.get(row) : null;
      btn.setBackground(new Color(38, 79, 120));
      return btn;
    }

    /**
     * A fixed value. AbstractTableModel's setValueAt does nothing and the model does not override
     * it, so stopping the edit changes no data.
     */
    @Override public Object getCellEditorValue() { return "Recuperar"; }
  }

  // -----------------------------------------------------------------------
  // Renderer e Editor da coluna "Eliminar"
  // -----------------------------------------------------------------------

  /** Renderer que mostra sempre o botão "Eliminar" em todas as linhas. */
  private class EliminarRenderer extends DefaultTableCellRenderer {

    /**
     * Shared stamp button for every Eliminar cell; only its background follows selection.
     */
    private final JButton btn = new JButton("Eliminar");

    EliminarRenderer() {
      btn.setFont(new Font("Consolas", Font.BOLD, 13));
      btn.setForeground(FG_ERROR);
      btn.setBackground(BG_TOOLBAR);
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setOpaque(true);
      btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {
      btn.setBackground(isSelected ? new Color(38, 79, 120) : BG_TOOLBAR);
      return btn;
    }
  }

  /** Editor que tenta fechar o documento, apaga o ficheiro tempor\u00e1rio e remove-o
   *  imediatamente do FILE_VECTOR (sem checkin). */
  private class EliminarEditor extends AbstractCellEditor implements TableCellEditor {

    private final JButton btn = new JButton("Eliminar");
    /**
     * Captured per edit in the same way as in RecuperacaoEditor.
     */
    private AIRCFile fileAlvo;

    EliminarEditor(JTable table) {
      btn.setFont(new Font("Consolas", Font.BOLD, 13));
      btn.setForeground(FG_ERROR);
      btn.setBackground(BG_TOOLBAR);
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setOpaque(true);

      btn.addActionListener(e -> {
        fireEditingStopped();
        if (fileAlvo == null) return;
        AIRCFile f = fileAlvo;

        // Name and path are computed before the dialog, and the name is reused by the worker's
        // final log line.
        String nomeFicheiro = (f.getFilenameCheckout() != null && !f.getFilenameCheckout().isEmpty())
            ? f.getFilenameCheckout() : f.getSgdid();
        String tempPath = (f.getTempFile() != null) ? f.getTempFile().getAbsolutePath() : "(desconhecido)";

        int confirm = JOptionPane.showConfirmDialog(DebugWindow.this,
            msgHtml("Eliminar o documento <b>\"" + nomeFicheiro + "\"</b>?<br><br>"
                + "Esta ação irá:<br>"
                + "<ul>"
                + "<li>Tentar fechar o documento na aplicação (se estiver aberto)</li>"
                + "<li>Eliminar o ficheiro temporário do disco:<br><tt>" + tempPath + "</tt></li>"
                + "<li>Eliminar a diretoria de trabalho correspondente</li>"
                + "<li>Remover o documento da lista de documentos ativos</li>"
                + "</ul>"
                + "<b>Atenção:</b> se o documento tiver alterações não guardadas, serão perdidas.<br>"
                + "O checkin <u>não</u> será efetuado - o servidor não receberá as alterações.<br><br>"
                + "Deseja continuar?"),
            "Eliminar documento",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the dialog, cancels before anything is
        // touched.
        if (confirm != JOptionPane.YES_OPTION) return;

        // The steps run in order on a worker thread. Failures in closing or deleting are logged as
        // warnings and do not stop the later steps, so removal from FILE_VECTOR still happens.
        new Thread(() -> {
          // 1. Tentar fechar o documento na aplicação
          try {
            // Only the OPENOFFICE, WORD and EXCEL types get a close attempt; any other type, or
            // null, goes straight to deletion.
            pt.airc.tray.enums.ApplicationType tipo = f.getApplicationType();
            if (tipo == pt.airc.tray.enums.ApplicationType.OPENOFFICE) {
              pt.airc.tray.controllers.CtrlOpenOffice.tryToCloseFile(f);
            } else if (tipo == pt.airc.tray.enums.ApplicationType.WORD
                    || tipo == pt.airc.tray.enums.ApplicationType.EXCEL) {
              pt.airc.tray.controllers.CtrlMicrosoftOffice.tryToCloseFile(f);
            }
          } catch (Exception ex) {
            LOGGER.warn("[Eliminar] Fecho da aplicação falhou (continua): {}", ex.getMessage());
          }

          // 2. Apagar ficheiro temporário e subdiretorias vazias
          try {
            java.io.File tempFile = f.getTempFile();
            // If the temp file is null or already gone, no folders are removed either.
            if (tempFile != null && tempFile.exists()) {
              tempFile.delete();
              java.io.File parent = tempFile.getParentFile();
              // File.delete removes a directory only when it is empty, so this climbs upward until
              // the first non-empty directory, stopping at the work directory.
              while (parent != null && !parent.equals(new java.io.File(DIR_TRABALHO)) && parent.delete()) {
                parent = parent.getParentFile();
              }
            }
          } catch (Exception ex) {
            LOGGER.warn("[Eliminar] Erro ao eliminar ficheiro temporário: {}", ex.getMessage());
          }

          // 3. Remover do FILE_VECTOR (sem checkin)
          if (pt.airc.tray.Application.FILE_VECTOR != null) {
            // Removal locks FILE_VECTOR itself and, as a Collection remove, matches the entry by
            // equals.
            synchronized (pt.airc.tray.Application.FILE_VECTOR) {
              pt.airc.tray.Application.FILE_VECTOR.remove(f);
            }
          }

          // 4. Atualizar a tabela
          SwingUtilities.invokeLater(() -> refreshDocumentos());
          // The table refresh is queued on the event thread because this code runs on the worker;
          // the log line does not wait for it.
          LOGGER.info("[Eliminar] Documento eliminado manualmente: {}", nomeFicheiro);
        }, "eliminar-doc").start();
      });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int col) {
      // Gives the file object for the clicked row, or null past the end of the snapshot.
      fileAlvo = row < tableModel.snapshot.size() ? tableModel.snapshot.get(row) : null;
      btn.setBackground(new Color(38, 79, 120));
      return btn;
    }

    @Override public Object getCellEditorValue() { return "Eliminar"; }
  }

  // -----------------------------------------------------------------------
  // Renderer por linha: margens + cores
  // -----------------------------------------------------------------------

  private class RowColorRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {
      // Calling super first resets text, colours and the table's font on this shared component, so
      // bold set for one cell does not carry into the next.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
      // margem lateral em todas as colunas para o texto não encostar à borda
      setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
      // Error state comes from the snapshot for this row and is false for rows past its end.
      boolean inError = row < tableModel.snapshot.size()
          && tableModel.snapshot.get(row) != null
          && tableModel.snapshot.get(row).isInError();
      // Selection wins over error colouring for the background; otherwise rows are striped by
      // even/odd index.
      if (isSelected) {
        setBackground(new Color(38, 79, 120));
        setForeground(FG_INFO);
      } else if (inError) {
        // linha de erro: fundo escuro vermelho
        setBackground(BG_ROW_ERROR);
        setForeground(FG_ERROR);
      } else {
        setBackground(row % 2 == 0 ? BG_TABLE : BG_ROW_ALT);
        setForeground(FG_INFO);
      }

      // coluna Estado (col 0): cor especial
      if (col == 0) {
        // Estado's colour follows isInError only, so a Fora de posse row that is not in error is
        // green. This also overrides the selection foreground.
        setForeground(inError ? FG_ERROR : FG_SUCCESS);
        setFont(getFont().deriveFont(Font.BOLD));
      }
      // coluna COM (col 8): destaca a negrito se tiver falhas
      else if (col == 8 && row < tableModel.snapshot.size()) {
        // COM failures make the cell bold in the warning colour, over whatever foreground was set
        // above.
        AIRCFile f = tableModel.snapshot.get(row);
        if (f != null && f.getComFailures() > 0) {
          setForeground(FG_WARN);
          setFont(getFont().deriveFont(Font.BOLD));
        }
      }
      return this;
    }
  }
}
