/*
 * Shows a confirmation toast in the bottom-right corner of the screen before the working directory
 * is deleted, and blocks the calling thread until the user answers. mostrar builds the window on
 * the EDT through invokeLater, while the caller waits on a CountDownLatch. Each of the three exits
 * (Cancelar, the delete button, or the 60-second countdown reaching zero) stops the timer,
 * disposes the window, stores the answer in a shared AtomicBoolean and counts the latch down. The
 * delete button is enabled only while the risk checkbox is selected.
 */
package pt.airc.tray.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.ui.BotaoModerno;

/**
 * Toast non-modal inferior-direito com botão inativo até seleção da caixa de verificação.
 * <p>
 * Não bloqueia a AWT EventDispatchThread — usa {@link JWindow} + {@link CountDownLatch}
 * para sincronização com a thread invocadora.
 */
public class DialogApagarCache {

    /**
     * Used only to warn when mostrar is called from the EDT.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogApagarCache.class.getCanonicalName());

    /**
     * Starting value of the countdown and of the first timer label text. The timer ticks once per
     * second, so with no answer the toast closes and returns false after about 60 ticks.
     */
    private static final int TIMEOUT_SECONDS = 60;

    /* ---------------------------------------------------------------
     * Paleta de cores
     * ---------------------------------------------------------------*/
    private static final Color BORDER_CLR       = new Color(210, 120, 120);
    /**
     * Top colour of the root panel's vertical gradient. The gradient fades to white at the bottom
     * edge.
     */
    private static final Color BG_GRADIENT_TOP  = new Color(255, 232, 232);
    private static final Color FG_TIME          = new Color(140, 140, 140);
    /**
     * Also used as the border colour of the panel around the checkbox, so the checkbox is framed
     * in the title's red.
     */
    private static final Color COR_TITULO       = new Color( 185, 35, 35);
    /**
     * Mostra o toast e aguarda a resposta do utilizador.
     *
     * @return {@code true}  → botão "Apagar diretoria de trabalho do AIRCtray" premido
     *         {@code false} → "Cancelar" ou timeout
     * @throws InterruptedException se a thread for interrompida enquanto aguarda
     */
    public static boolean mostrar() throws InterruptedException {

        // The window is built by invokeLater on the EDT. If the EDT itself then waited on the
        // latch, that task could never run and the caller would hang, so this path gives up and
        // returns false instead.
        if (SwingUtilities.isEventDispatchThread()) {
            LOGGER.warn("DialogApagarCache chamado da EDT - a retornar false imediatamente.");
            return false;
        }

        // The EDT writes the answer and the calling thread reads it. countDown/await on the latch
        // orders that write before the read.
        AtomicBoolean resultado = new AtomicBoolean(false);
        CountDownLatch latch    = new CountDownLatch(1);

        // Everything in this lambda runs on the EDT, including the timer and button listeners
        // created below.
        SwingUtilities.invokeLater(() -> {

            /* --------------------------------------------------------
             * Janela
             * -------------------------------------------------------- */
            JWindow toast = new JWindow();
            toast.setAlwaysOnTop(true);
            // The window can never become the focused window, so it doesn't take keyboard focus
            // from other applications. Mouse clicks on its buttons and checkbox still work.
            toast.setFocusableWindowState(false);
            toast.setFocusable(false);

            /* --------------------------------------------------------
             * Raiz com gradiente vermelho clarinho (topo → branco)
             * -------------------------------------------------------- */
            JPanel root = new JPanel(new BorderLayout(0, 0)) {
                @Override
                protected void paintComponent(Graphics g) {
                    // Paints on a copy of the Graphics so the rendering hint and gradient paint
                    // don't carry over to the child components. The copy is disposed afterwards.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
                    g2.setPaint(new GradientPaint(
                            0, 0,         BG_GRADIENT_TOP,
                            0, getHeight(), Color.WHITE));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            };
            root.setOpaque(true);
            root.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));

            /* --------------------------------------------------------
             * Ícone de aviso à esquerda
             * -------------------------------------------------------- */
            JLabel lblIcone = new JLabel();
            lblIcone.setOpaque(false);
            lblIcone.setVerticalAlignment(SwingConstants.TOP);
            // The icon is loaded from the classpath root. If the resource is absent, the label
            // stays empty but keeps its 16-pixel right border, so the text layout doesn't shift.
            URL iconUrl = DialogApagarCache.class.getResource("/freepick_alert.png");

            if (iconUrl != null) {
                // Scaled to 56x56 with smooth scaling whatever the image's native size.
                Image img = new ImageIcon(iconUrl)
                        .getImage()
                        .getScaledInstance(56, 56, Image.SCALE_SMOOTH);
                lblIcone.setIcon(new ImageIcon(img));
            }
            lblIcone.setBorder(new EmptyBorder(0, 0, 0, 16));

            /* --------------------------------------------------------
             * Título
             * -------------------------------------------------------- */
            JLabel lblTitulo = new JLabel("APAGAR CACHE");
            lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 15));
            lblTitulo.setForeground(COR_TITULO);
            lblTitulo.setOpaque(false);

            // The working directory path, shown in a monospace span in the second message label.
            String dir = ParametrosAIRCtray.DIR_TRABALHO;

            /* --------------------------------------------------------
             * Linha 1 — aviso (clicar abre a diretoria de trabalho)
             * -------------------------------------------------------- */
            JLabel lblMensagem1 = new JLabel(
                    "<html><body style='width:420px; font-family:Segoe UI; font-size:13px; font-weight:normal;'>"
                            + "A opção <b>\"Apagar cache\"</b> apaga toda a <b>diretoria de trabalho do AIRCtray</b>."
                            + "<br>Clique <a href='#' style='color:#0066cc;'>aqui</a> para abrir a diretoria."
                            + "<br><br>Esta operação <b>não pode ser desfeita</b> e <b>pode implicar a perda de ficheiros importantes</b>."
                            + "<br/><br/>Esta ação irá:<br></body></html>");
            lblMensagem1.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            lblMensagem1.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
            lblMensagem1.setOpaque(false);
            // The hand cursor and the click handler cover the whole label, not only the word
            // rendered as a link. A click anywhere on this text opens the directory.
            lblMensagem1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblMensagem1.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // Creates the directory first if it doesn't exist, so the file manager has
                        // something to open. Any exception, for example from a platform without
                        // Desktop support, is discarded, and the toast stays open.
                        File dirFile = new File(ParametrosAIRCtray.DIR_TRABALHO);
                        if (!dirFile.exists()) dirFile.mkdirs();
                        Desktop.getDesktop().open(dirFile);
                    } catch (Exception ignored) {}
                }
            });
            /* --------------------------------------------------------
             * Linha 2 — passos a executar (fonte monospace para o caminho)
             * -------------------------------------------------------- */
            JLabel lblMensagem2 = new JLabel(
                    "<html><body style='width:420px; font-family:Segoe UI; font-size:13px; font-weight:normal;'>"
                            + "-&nbsp;Fechar o AIRCtray"                    + "<br>"
                            + "-&nbsp;Apagar toda a diretoria (incluindo logs e subdiretorias):<br>&nbsp;&nbsp;&nbsp;&nbsp;<tt>"
                            + dir + "</tt>"                               + "<br>"
                            + "-&nbsp;Reiniciar o AIRCtray"                  + "</body></html>");
            lblMensagem2.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            lblMensagem2.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
            lblMensagem2.setOpaque(false);

            JPanel painelMsgLink = new JPanel(new BorderLayout(0, 6));
            painelMsgLink.setOpaque(false);
            painelMsgLink.add(lblMensagem1, BorderLayout.NORTH);
            painelMsgLink.add(lblMensagem2, BorderLayout.CENTER);

            JPanel painelTexto = new JPanel(new BorderLayout(0, 8));
            painelTexto.setOpaque(false);
            painelTexto.add(lblTitulo,       BorderLayout.NORTH);
            painelTexto.add(painelMsgLink,   BorderLayout.CENTER);

            /* --------------------------------------------------------
             * Conteúdo principal (ícone + texto)
             * -------------------------------------------------------- */
            JPanel painelConteudo = new JPanel(new BorderLayout(0, 0));
            painelConteudo.setOpaque(false);
            painelConteudo.setBorder(new EmptyBorder(18, 20, 14, 20));
            painelConteudo.add(lblIcone,    BorderLayout.WEST);
            painelConteudo.add(painelTexto, BorderLayout.CENTER);

            /* --------------------------------------------------------
             * Caixa de verificação (obrigatória)
             * -------------------------------------------------------- */
            JCheckBox chkAceito = new JCheckBox("Compreendo e aceito o risco que esta operação envolve");
            chkAceito.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            chkAceito.setOpaque(false);
            chkAceito.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
            chkAceito.setFocusPainted(false);

            JPanel painelCheck = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
            painelCheck.setOpaque(false);
            painelCheck.setBorder(new CompoundBorder(
                    BorderFactory.createLineBorder(COR_TITULO, 1),
                    new EmptyBorder(2, 6, 2, 6)));

            // Envolver o checkbox num painel com bordo para simular borda na área do checkbox
            painelCheck.add(chkAceito);

            /* --------------------------------------------------------
             * Rodapé: temporizador + botões
             * -------------------------------------------------------- */
            JLabel lblTimer = new JLabel(textoContador(TIMEOUT_SECONDS));
            lblTimer.setFont(new Font("Segoe UI", Font.ITALIC, 15));
            lblTimer.setForeground(FG_TIME);
            lblTimer.setOpaque(false);

            BotaoModerno btnCancelar = new BotaoModerno("Cancelar");
            btnCancelar.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            btnCancelar.setPorDefeito(true);

            BotaoModerno btnApagar = new BotaoModerno("Apagar diretoria de trabalho do AIRCtray");
            btnApagar.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            btnApagar.setDestruicao(true);
            // The button starts disabled, and the checkbox listener below keeps its enabled state
            // equal to the checkbox's selection, including when the box is unticked again.
            btnApagar.setEnabled(false);   // inativo até marcar a caixa

            // Habilitar/desabilitar botão conforme estado da checkbox
            chkAceito.addActionListener(e -> btnApagar.setEnabled(chkAceito.isSelected()));

            JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            painelBotoes.setOpaque(false);
            painelBotoes.add(btnCancelar);
            painelBotoes.add(btnApagar);

            JPanel painelTimerBotoes = new JPanel(new BorderLayout(8, 0));
            painelTimerBotoes.setOpaque(false);
            painelTimerBotoes.add(lblTimer,       BorderLayout.WEST);
            painelTimerBotoes.add(painelBotoes,   BorderLayout.EAST);

            // Rodapé com linha separadora subtil e padding adicional
            JPanel rodape = new JPanel(new BorderLayout(0, 8));
            rodape.setOpaque(false);
            rodape.setBorder(new CompoundBorder(
                    new MatteBorder(1, 0, 0, 0, BORDER_CLR),
                    new EmptyBorder(10, 20, 12, 20)));
            rodape.add(painelCheck,        BorderLayout.NORTH);
            rodape.add(painelTimerBotoes,  BorderLayout.SOUTH);

            /* --------------------------------------------------------
             * Assembly
             * -------------------------------------------------------- */
            root.add(painelConteudo, BorderLayout.CENTER);
            root.add(rodape,         BorderLayout.SOUTH);

            toast.setContentPane(root);
            // The first pack measures the natural size. The preferred size then raises the width
            // to at least 620 and keeps the height, and the second pack applies it. For example, a
            // natural width of 580 becomes 620, while 700 stays 700.
            toast.pack();
            toast.setPreferredSize(new Dimension(
                    Math.max(toast.getWidth(), 620),
                    toast.getHeight()));
            toast.pack();

            /* --------------------------------------------------------
             * Posicionamento: canto inferior direito
             * -------------------------------------------------------- */
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // getScreenSize gives the default screen's size, and the insets remove areas such as a
            // taskbar.
            Dimension ecra  = toolkit.getScreenSize();
            Insets margens  = toolkit.getScreenInsets(
                    toast.getGraphicsConfiguration());

            // Leaves a 16-pixel gap from the usable corner. For example, on a 1920x1080 screen
            // with a 40-pixel bottom inset and a 620x400 toast: x = 1920-620-16-0 = 1284, y =
            // 1080-400-16-40 = 624.
            int x = ecra.width  - toast.getWidth()  - 16 - margens.right;
            int y = ecra.height - toast.getHeight() - 16 - margens.bottom;
            toast.setLocation(x, y);

            // Mostrar a janela.
            toast.setVisible(true);

            /* --------------------------------------------------------
             * Temporizador (per-instance, sem estado estático)
             * -------------------------------------------------------- */
            int[] restantes = {TIMEOUT_SECONDS};

            // A Swing Timer fires on the EDT, so the label update and dispose run on the same
            // thread as the button listeners and never interleave with them.
            Timer timer = new Timer(1000, null);
            timer.addActionListener(e -> {
                // The counter is decremented before display, so the first tick, about one second
                // in, shows 59, and the 60th tick reaches 0 and closes the toast.
                restantes[0]--;
                lblTimer.setText(textoContador(restantes[0]));

                // The counter is checked with <= rather than ==, so any value at or below zero
                // ends the wait.
                if (restantes[0] <= 0) {
                    timer.stop();
                    toast.dispose();
                    resultado.set(false);
                    latch.countDown();
                }
            });

            /* --------------------------------------------------------
             * Listeners
             * -------------------------------------------------------- */
            btnCancelar.addActionListener(e -> {
                // The timer is stopped first so that no later tick can overwrite the result with
                // false or count the latch down again after the user has answered.
                timer.stop();
                toast.dispose();
                resultado.set(false);
                latch.countDown();
            });

            btnApagar.addActionListener(e -> {
                timer.stop();
                toast.dispose();
                // The only path that returns true. It can be reached only while the checkbox is
                // selected, because the button is disabled otherwise.
                resultado.set(true);
                latch.countDown();
            });

            // Iniciar o temporizador após a janela ser preparada
            timer.start();
        });

        // Aguardar resposta — bloqueia APENAS a thread chamadora,
        // não a EventDispatchThread (o Swing continua a processar).
        latch.await();

        // Read after the latch is released by one of the three exits. The await has no timeout of
        // its own, so release depends on the EDT timer or a button. An interrupt while waiting
        // propagates as InterruptedException.
        return resultado.get();
    }

    /**
     * Builds the countdown text. For example, 59 gives "Sem resposta em 59s → Cancelar".
     */
    private static String textoContador(int segundos) {
        return "Sem resposta em " + segundos + "s → Cancelar";
    }
}
