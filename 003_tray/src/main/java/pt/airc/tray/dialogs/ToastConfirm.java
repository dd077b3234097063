/*
 * Shows a borderless confirmation window in the bottom-right corner with a countdown, and blocks
 * the calling thread until the user clicks one of two buttons or the countdown ends. mostrar
 * queues the window's construction on the EDT with invokeLater, then waits on a CountDownLatch.
 * Each of the three exits (confirm button, cancel button, timer reaching zero) stops the timer,
 * disposes the window, stores the answer in an AtomicBoolean and releases the latch. The caller
 * reads the answer only after await returns, and the latch guarantees it sees the value written on
 * the EDT.
 */
package pt.airc.tray.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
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
 * Toast de confirmacao no canto inferior direito da area de trabalho.
 *
 * Usa CountDownLatch para esperar pela resposta.
 *
 * NAO bloqueia a EDT. Auto-cancela se utilizador nao responder em 60s.
 */
public class ToastConfirm
{
    private static final Logger LOGGER = LoggerFactory.getLogger( ToastConfirm.class.getCanonicalName() );

    /**
     * Starting value for both the footer text and the timer counter, so the timeout exit runs
     * after 60 one-second ticks.
     */
    private static final int  TIMEOUT_SECONDS = 60;
    private static final Color BORDER_CLR    = new Color(210, 210, 210);
    private static final Color FG_TIME       = new Color(140, 140, 140);
    private static final Color BG_GRADIENT_TOP = new Color(232, 243, 255);

    /**
     * Mostra toast de confirmacao e bloqueia a thread CHAMADORA
     * ate ao utilizador responder ou ao timeout de 60s.
     *
     * Chamar apenas fora da EDT - se chamado da EDT retorna false de imediato.
     *
     * @param titulo         titulo do aviso
     * @param mensagem       texto explicativo
     * @param btnConfirmar   label do botao positivo
     * @param btnCancelar    label do botao negativo (tambem usado no timeout)
     * @return true = confirmado, false = cancelado ou timeout
     */
    public static boolean mostrar(
            String titulo,
            String mensagem,
            String btnConfirmar,
            String btnCancelar)
        throws InterruptedException
    {
        LOGGER.debug("DEBUG T1 - ToastConfirm.mostrar() CHAMADO thread=[{}] isEDT=[{}]",
        	    Thread.currentThread().getName(),
        	    SwingUtilities.isEventDispatchThread());
        
        // latch.await below would block the EDT, and the invokeLater task queued on that same
        // thread could never run to release it, so this case is answered as a cancel instead.
        if (SwingUtilities.isEventDispatchThread()) {
        	LOGGER.warn("DEBUG T1b - ToastConfirm chamado da EDT! A retornar false imediatamente.");
            return false;
        }

        // Starts as false and is written on the EDT by whichever exit runs first; the caller reads
        // it only after the latch is released.
        AtomicBoolean resultado = new AtomicBoolean(false);
        
        // latch que bloqueia a thread chamadora ate haver resposta ou timeout
        CountDownLatch latch = new CountDownLatch(1);
        
    	LOGGER.debug("DEBUG T2 - ToastConfirm a submeter invokeLater para criar toast");
        
        // toast e criado e mostrado na EDT
        SwingUtilities.invokeLater( () -> {
        
        	LOGGER.debug("DEBUG T3 - ToastConfirm invokeLater a EXECUTAR na EDT");
            // JWindow nao tem barra de titulo - ideal para toast
            JWindow toast = new JWindow();
            toast.setAlwaysOnTop(true);
            toast.setFocusableWindowState(false); // nao rouba foco ao utilizador
            toast.setFocusable(false);

            // -- painel raiz com fundo gradiente e borda ---------------------
            JPanel root = new JPanel(new BorderLayout(0, 0)) {
                // Fills the whole panel with a vertical gradient from light blue at the top to
                // white at the bottom. Drawing happens on a copy of the Graphics, which is
                // disposed afterwards, so the rendering hint and paint do not carry over to the
                // border or child painting.
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
                    g2.setPaint(new GradientPaint(
                            0, 0,            BG_GRADIENT_TOP,
                            0, getHeight(), Color.WHITE));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            };
            root.setOpaque(true);
            root.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));

            // -- icone --------------------------------------------------------
            JLabel lblIcone = new JLabel();
            lblIcone.setOpaque(false);
            // The icon is optional: when the resource is absent the label stays empty and only its
            // 16px right padding takes space.
            URL iconUrl = ToastConfirm.class.getResource("/freepick_alert.png");
            if (iconUrl != null) {
                Image img = new ImageIcon(iconUrl).getImage()
                        .getScaledInstance(56, 56, Image.SCALE_SMOOTH);
                lblIcone.setIcon(new ImageIcon(img));
            }
            lblIcone.setBorder(new EmptyBorder(0, 0, 0, 16));

            // -- titulo -------------------------------------------------------
            JLabel lblTitulo = new JLabel(titulo);
            lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 15));
            lblTitulo.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
            lblTitulo.setOpaque(false);

            // -- mensagem com wrap -------------------------------------------
            JLabel lblMensagem = new JLabel(
                    "<html><body style='width:420px; font-family:Segoe UI; "
                    + "font-size:13px; font-weight:normal;'>"
                    + mensagem + "</body></html>");
            lblMensagem.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            lblMensagem.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
            lblMensagem.setOpaque(false);

            JPanel painelTexto = new JPanel(new BorderLayout(0, 8));
            painelTexto.setOpaque(false);
            painelTexto.add(lblTitulo,   BorderLayout.NORTH);
            painelTexto.add(lblMensagem, BorderLayout.CENTER);

            JPanel painelConteudo = new JPanel(new BorderLayout(0, 0));
            painelConteudo.setOpaque(false);
            painelConteudo.setBorder(new EmptyBorder(18, 20, 14, 20));
            painelConteudo.add(lblIcone,     BorderLayout.WEST);
            painelConteudo.add(painelTexto,  BorderLayout.CENTER);

            // -- rodape com countdown + botoes -------------------------------
            JLabel lblTimer = new JLabel( textoContador(TIMEOUT_SECONDS, btnCancelar) );
            lblTimer.setFont(new Font("Segoe UI", Font.ITALIC,  15));
            lblTimer.setForeground(FG_TIME);
            lblTimer.setOpaque(false);

            BotaoModerno   btnSim   = new BotaoModerno(btnConfirmar);
            BotaoModerno   btnNao   = new BotaoModerno(btnCancelar);
            btnSim.setFont( new Font("Segoe UI", Font.PLAIN, 15) );
            btnNao.setFont( new Font("Segoe UI", Font.PLAIN, 15) );
            // The cancel button is the one marked with setPorDefeito, matching the outcome that is
            // also chosen on timeout.
            btnNao.setPorDefeito(true); // botao primario = Cancelar

            JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            painelBotoes.setOpaque(false);
            painelBotoes.add(btnSim);
            painelBotoes.add(btnNao);

            JPanel rodape = new JPanel(new BorderLayout(8, 0));
            rodape.setOpaque(false);
            rodape.setBorder(new CompoundBorder(
                    new MatteBorder(1, 0, 0, 0, BORDER_CLR),
                    new EmptyBorder(10, 20, 12, 20)));
            rodape.add(lblTimer,      BorderLayout.WEST);
            rodape.add(painelBotoes,  BorderLayout.EAST);

            // -- monta e posiciona --------------------------------------------
            root.add(painelConteudo, BorderLayout.CENTER);
            root.add(rodape,         BorderLayout.SOUTH);
            toast.setContentPane(root);
            // The first pack sizes the window to its content; the width is then raised to at least
            // 580px and a second pack applies it. For example, content 510px wide becomes 580,
            // while 620px stays 620.
            toast.pack();

            toast.setPreferredSize(new Dimension(
                    Math.max(toast.getWidth(), 580),
                    toast.getHeight()));
            toast.pack();

            // canto inferior direito com margem de 16px + area de trabalho
            // (descontando a taskbar)
            Toolkit  toolkit = Toolkit.getDefaultToolkit();
            Dimension ecra   = toolkit.getScreenSize();
            Insets   margens = toolkit.getScreenInsets(toast.getGraphicsConfiguration());
            // Example: screen 1920x1080, right inset 0, bottom taskbar inset 40, window 580x200
            // gives x = 1920-580-16-0 = 1324 and y = 1080-200-16-40 = 824.
            int x = ecra.width  - toast.getWidth()  - 16 - margens.right;
            int y = ecra.height - toast.getHeight() - 16 - margens.bottom;
            toast.setLocation(x, y);
            toast.setVisible(true);

            LOGGER.debug("DEBUG T4 - ToastConfirm toast VISIVEL - a iniciar timer de countdown");
            // -- countdown timer (Swing Timer, dispara na EDT) ---------------
            int[] restantes = { TIMEOUT_SECONDS };
            // A Swing Timer fires on the EDT, the same thread as the button handlers, so the
            // timeout exit and the click exits never run at the same time.
            Timer timer = new Timer(1000, null);
            timer.addActionListener( e -> {
                restantes[0]--;
                LOGGER.debug("DEBUG T5 - ToastConfirm timer TICK restantes=[{}]", restantes[0]);
                lblTimer.setText( textoContador(restantes[0], btnCancelar) );
                // After 60 ticks the text shows 0s and the same cleanup as the cancel button runs,
                // with the answer false.
                if (restantes[0] <= 0) {
                    timer.stop();
                    toast.dispose();
                    resultado.set(false);   // timeout => cancelar
                    latch.countDown();
                }
            });

            // Stopping the timer first keeps later ticks from rewriting the text of the disposed
            // window or changing the stored answer.
            btnSim.addActionListener( e -> {
                timer.stop();
                toast.dispose();
                resultado.set(true);
                latch.countDown();
            });

            btnNao.addActionListener( e -> {
                timer.stop();
                toast.dispose();
                resultado.set(false);
                latch.countDown();
            });

            // Started only after the window is visible, so the first tick arrives one second after
            // it appears and the footer goes from 60s to 59s.
            timer.start();
        });

        // -- bloqueia thread chamadora - NAO a EDT --------------------------
        LOGGER.debug("DEBUG T6 - ToastConfirm latch.await() A BLOQUEAR thread=[{}]",
                Thread.currentThread().getName());
        // There is no timeout here; release depends on one of the EDT exits running. An interrupt
        // while waiting throws InterruptedException to the caller.
        latch.await();
        LOGGER.debug("DEBUG T7 - ToastConfirm latch.await() DESBLOQUEADO resultado=[{}]",
                resultado.get());
        return resultado.get();
    }

    /**
     * Builds the footer text: 60 and "Cancelar" give "Sem resposta em 60s → Cancelar", naming the
     * button whose outcome the timeout will apply.
     */
    private static String textoContador(int segundos, String labelDefault) {
        return "Sem resposta em " + segundos + "s \u2192 " + labelDefault;
    }
}
