package pt.airc.tray.dialogs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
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
 * Gere popups sem foco a pedir ao utilizador para autenticar novamente, ou a avisar que
 * o AIRCtray necessita de atenção.
 * <p>
 *   Cada pedido de autenticação tem
 *   um toast dedicado (identificado por {@code host|login}) que mostra o estado da
 *   autenticação necessária.<br/>
 *   Apenas pode existir um toast de autenticação por cada vez (e se já existir o toast e se ainda estiver renderizado: nem mostra mais pedidos de autenticação inclusive para outros utilizadores).<br/>
 * </p>
 * <p>
 *   Por outro lado existe um toast dedicado para mostrar um aviso geral de atenção.
 *   Esse toast apenas é mostrado se não houver nenhum pedido de autenticação pendente
 *   e é fechado quando é mostrado um toast de autenticação.
 * </p>
 */
public class CtrlWindowsInterfaceToast {

    private static final Logger LOGGER = LoggerFactory.getLogger(CtrlWindowsInterfaceToast.class.getCanonicalName());

    /** Tempo em segundos até o popup de atenção necessária se fechar automaticamente. */
    private static final int TIMEOUT_SECONDS = 60;
    /** Tempo em segundos até o popup de autenticação necessária se fechar automaticamente. */
    private static final int TIMEOUT_SECONDS_AUTENTICACAO = 10 * 60;

    // Constantes de cor
    private static final Color BORDER_CLR   = new Color(210, 210, 210);
    private static final Color FG_TIME      = new Color(140, 140, 140);
    private static final Color BG_GRADIENT_TOP = new Color(232, 243, 255);
    private static final Color BG_GRADIENT_TOP_ATENCAO = new Color(255, 247, 225);
    private static final Color COR_ATENCAO = new Color(181, 105, 0);
    private static final Color COR_ATENCAO_ICONE_FUNDO = new Color(255, 193, 7);
    private static final Color COR_ATENCAO_ICONE_BORDA = new Color(140, 90, 0);

    /**
     * Chaves dos toasts atualmente pendentes.<br/>
     * Formato: {@code "host|login"}<br/>
     * Serve para dois objetivos distintos:
     * <ol>
     *   <li><strong>Deduplicação de pedidos repetidos</strong> — evita que o mesmo utilizador
     *       acumule vários toasts se chegarem múltiplos pedidos
     *       em rajada antes do primeiro ser processado.</li>
     *   <li><strong>Controlo de "único toast simultâneo"</strong> — combinado com
     *       {@link #TOAST_AUTENTICACAO_VISIVEL}, garante que nunca existe mais do que um
     *       toast de autenticação visível ao mesmo tempo.</li>
     * </ol>
     */
    private static final Set<String> PENDENTES = ConcurrentHashMap.newKeySet();

    /**
     * Referência ao toast atualmente em ecrã, indexada pela mesma chave de {@link #PENDENTES}.
     */
    private static final Map<String, JWindow> TOASTS_ABERTOS = new ConcurrentHashMap<>();

    /**
     * Indica se existe um toast de autenticação atualmente visível no ecrã.
     * É a flag principal do mecanismo de "único toast simultâneo".
     *
     * <ul>
     *   <li>{@code false} → nenhum toast está visível; o próximo pedido pode ser mostrado.</li>
     *   <li>{@code true}  → já existe um toast em ecrã; os pedidos que cheguem enquanto
     *       este estiver aberto são silenciosamente suprimidos (sem fila, sem acumulação).</li>
     * </ul>
     *
     * <p>A transição {@code false → true} é feita com {@link AtomicBoolean#compareAndSet}
     * para garantir que, mesmo que dois threads invoquem
     * {@link #mostrarAutenticacaoNecessaria} em simultâneo, apenas um consegue fazer a
     * transição — o outro encontra a flag já a {@code true} e é rejeitado.</p>
     *
     * <p>O reset para {@code false} ocorre quando o toast é fechado por qualquer via:
     * timeout automático, botão "Fechar" ou chamada a {@link #fecharSeAberto}.</p>
     */
    private static final AtomicBoolean TOAST_AUTENTICACAO_VISIVEL = new AtomicBoolean(false);

    /**
     * Indica se existe já um toast de atenção aberto
     */
    private static final AtomicBoolean ATENCAO_ABERTA = new AtomicBoolean(false);

    /**
     * Volatile because it is written on the EDT and read and cleared from the thread that calls
     * mostrarAutenticacaoNecessaria.
     */
    private static volatile JWindow atencaoToast;

    private CtrlWindowsInterfaceToast() {
    }

     /** Chave de identificação de toast pendente.<br/>Formato: {@code "host|login"} */
    private static String chave(String host, String login) {
        // A null host or login still yields a key, with the text "null" in its place; for example
        // host "h" and login null give "h|null".
        return host + "|" + login;
    }

    /**
     * Mostra pedido de autenticação necessária:
     * <ul>
     *   <li>Abre o browser de imediato para autenticação</li>
     *   <li>Mostra toast no canto inferior direito com botões para reabrir o browser ou consultar a lista de ficheiros/operações</li>
     * </ul>
     */
    public static void mostrarAutenticacaoNecessaria(String login, String host, String contextPath, String urlAuthCallback) {
        // Shorthand that always opens the browser and never shows the hide checkbox, because both
        // file name and callback are null.
        mostrarAutenticacaoNecessaria(login, host, contextPath, urlAuthCallback, true, null, null);
    }

    /**
     * Versão suportando controlo explícito de abertura do browser.
     */
    public static void mostrarAutenticacaoNecessaria(String login, String host, String contextPath, String urlAuthCallback, boolean abrirBrowser) {
        mostrarAutenticacaoNecessaria(login, host, contextPath, urlAuthCallback, abrirBrowser, null, null);
    }

    /**
     * Versão completa: aceita o nome do ficheiro e um callback para desativar permanentemente
     * o aviso de autenticação em falta para esse ficheiro.
     *
     * <p>Se {@code nomeFicheiro} e {@code aoOcultarPermanentemente} estiverem ambos presentes,
     * o toast passa a incluir uma caixa de verificação.<br/>
     * Quando o utilizador a marca e o toast é descartado
     * (por timeout ou botão Fechar), o callback é invocado,
     * depois de libertar o lock do toast.</p>
     */
    public static void mostrarAutenticacaoNecessaria(String login, String host, String contextPath, String urlAuthCallback, boolean abrirBrowser, String nomeFicheiro, Runnable aoOcultarPermanentemente) {

        String chave = chave(host, login);

        // 1ª barreira: bloqueia se já houver um pedido pendente para este utilizador (deduplicação)
        if (!PENDENTES.add(chave)) {
            LOGGER.debug("[CtrlWindowsInterfaceToast] Toast já pendente para {} - ignorado novo pedido.", chave);
            return;
        }

        // 2ª barreira (verificação de "só pode haver UM toast visível simultanamente"):
        // compareAndSet(false, true) só retorna true se a flag era false e foi atualizada para true;
        // caso contrário, já existe um toast visível e este pedido é descartado sem acumular.
        if (!TOAST_AUTENTICACAO_VISIVEL.compareAndSet(false, true)) {
            PENDENTES.remove(chave);   // liberta a chave para que o utilizador possa vir a ter o seu pedido atendido depois
            LOGGER.debug("[CtrlWindowsInterfaceToast] Já existe toast de autenticação visível para outro utilizador - pedido para {} suprimido.", chave);
            return;
        }

        // Runs after both barriers, so any attention toast closes only when an authentication
        // toast is really going to be shown. From here on the key is in PENDENTES, so
        // mostrarAtencaoNecessaria refuses to open a new attention toast.
        fecharAtencaoSeAberta();

        // The window is built, registered and shown on the EDT. Until this task runs, the key is
        // in PENDENTES but not yet in TOASTS_ABERTOS.
        SwingUtilities.invokeLater(() -> {
            // Pedido já fechado por fecharSeAberto antes de chegar aqui: não se mostra o toast e
            // liberta-se o lock, que fecharSeAberto (sem janela registada) não libertou.
            if (!PENDENTES.contains(chave)) {
                TOAST_AUTENTICACAO_VISIVEL.set(false);
                return;
            }
            JWindow toast = construirToast(
                    login, host, contextPath, chave, urlAuthCallback,
                    nomeFicheiro, aoOcultarPermanentemente);
            TOASTS_ABERTOS.put(chave, toast);
            toast.setVisible(true);
        });

        // Runs on the calling thread and only after both barriers. A suppressed or duplicate
        // request never opens the browser.
        if (abrirBrowser) {
            abrirBrowserAuthRequest(host, contextPath, urlAuthCallback, login);
        }
    }

    /**
     * Fecha o toast de autenticação deste utilizador (se houver) e limpa o pedido pendente.
     */
    public static void fecharSeAberto(String login, String host) {
        // The key is removed even when no window exists, so a later request for this user passes
        // the first barrier again.
        String chave = chave(host, login);
        PENDENTES.remove(chave);
        JWindow toast = TOASTS_ABERTOS.remove(chave);
        if (toast != null) {
            // Liberta o lock ANTES de agendar o dispose no EDT:
            // assim, se outro thread chamar mostrarAutenticacaoNecessaria logo a seguir,
            // passa imediatamente a 2ª barreira sem esperar pelo dispose completo da janela.
            TOAST_AUTENTICACAO_VISIVEL.set(false);
            SwingUtilities.invokeLater(toast::dispose);
        }
    }
    
    /**
     * Also true for the short time a request that will be rejected at the second barrier holds its
     * key.
     */
    public static boolean isPendente(String login, String host) {
        return PENDENTES.contains(chave(host, login));
    }

    /**
     * Indica se existe pelo menos um toast de autenticação pendente
     */
    public static boolean existePendente() {
        return !PENDENTES.isEmpty();
    }

    /**
     * Mostra alerta de atenção
     */
    public static void mostrarAtencaoNecessaria() {

        // Authentication toasts take priority. While any key is pending, the attention request is
        // dropped and not queued.
        if (existePendente()) {
            return;
        }

        // Only the caller that moves the flag from false to true builds a toast, so at most one
        // attention toast is requested at a time.
        if (!ATENCAO_ABERTA.compareAndSet(false, true)) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            // Pedido já cancelado por fecharAtencaoSeAberta antes de chegar aqui: não se mostra.
            if (!ATENCAO_ABERTA.get()) {
                return;
            }
            JWindow toast = construirToastAtencao();
            atencaoToast = toast;
            toast.setVisible(true);
        });
    }

    /**
     * Indica se existe um toast de atenção anteriormente gerado e mostrado
     */  
    public static boolean existeAtencaoAberta() {
        return ATENCAO_ABERTA.get();
    }

    /**
     * Fecha qualquer toast de atenção em curso
     */
    private static void fecharAtencaoSeAberta() {
        // Only the caller that moves the flag from true to false disposes, so the same window is
        // never closed twice by this method. The flag and the reference are cleared on the calling
        // thread. The dispose itself is handed to the EDT.
        if (ATENCAO_ABERTA.compareAndSet(true, false)) {
            JWindow toast = atencaoToast;
            atencaoToast = null;

            if (toast != null) {
                SwingUtilities.invokeLater(toast::dispose);
            }
        }
    }

    /**
     * Abre uma nova janela/aba do browser com o endpoint {@code AuthRequest} do portal.
     */
    private static void abrirBrowserAuthRequest(String host, String contextPath, String urlAuthCallback, String login) {
        try {
            StringBuilder url = new StringBuilder(host + "/" + contextPath + "/AuthRequest");
            String separador = "?";
            if (urlAuthCallback != null && !urlAuthCallback.trim().isEmpty()) {
                url.append(separador).append("urlAuthCallback=")
                   .append(java.net.URLEncoder.encode(urlAuthCallback, "UTF-8"));
                separador = "&";
            }
            if (login != null && !login.trim().isEmpty()) {
                url.append(separador).append("username=")
                   .append(java.net.URLEncoder.encode(login, "UTF-8"));
            }
            java.net.URI uri = new java.net.URI(url.toString());
            java.awt.Desktop.getDesktop().browse(uri);
        } catch (Exception ex) {
            LOGGER.error("[CtrlWindowsInterfaceToast] Não foi possível abrir o browser para autenticação: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Constrói um toast de autenticação necessária (canto inferior direito).
     * Tem contador automático, botão Fechar, e opcionalmente uma caixa de verificação
     * para ocultar permanentemente o aviso para um ficheiro específico.
     */
    private static JWindow construirToast(String login, String host, String contextPath, String chave, String urlAuthCallback, String nomeFicheiro, Runnable aoOcultarPermanentemente) {

        JWindow toast = new JWindow();

        toast.setAlwaysOnTop(true);                  // fica sempre por cima das outras janelas
        toast.setFocusableWindowState(false);        // a janela não recebe o foco
        toast.setFocusable(false);                   // não rouba o foco à aplicação em primeiro plano

        // ── Background com gradiente azul subtil ─────────────────────────────
        JPanel root = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics, so the rendering hint and paint do not carry
                // over to the child components. The children are non-opaque, so this gradient
                // shows through behind them.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setPaint(new GradientPaint(
                        0,               0, BG_GRADIENT_TOP,
                        0, getHeight(), Color.WHITE));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        root.setOpaque(true);
        root.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));

        // ── Ícone de cadeado desenhado via Java2D ─────────────────────────────
        JLabel lblIcone = new JLabel(new IconeAutenticacao());
        lblIcone.setBorder(new EmptyBorder(0, 0, 0, 16));

        // ── Texto ─────────────────────────────────────────────────────────────
        JLabel lblTitulo = new JLabel("Autenticação necessária");
        lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 15));
        lblTitulo.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);

        String linhaFicheiro = (nomeFicheiro != null && !nomeFicheiro.trim().isEmpty())
                ? String.format("<br/>Ficheiro: <b><font color='red'>%s</font></b>", nomeFicheiro)
                : "";
        JLabel lblMensagem = new JLabel(
                "<html><body style='width:420px; font-family:Segoe UI; font-size:13px; font-weight:normal;'>"
                + String.format("O AIRCtray não consegue iniciar sessão no portal. Foi aberta uma janela do browser com o pedido de autenticação do utilizador <b>%s</b>.%s<br/><br/>Autentique-se e feche a janela do browser.<br/><br/>As operações deste utilizador ficam suspensas até nova autenticação.", login, linhaFicheiro)
                + "</body></html>");
        lblMensagem.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lblMensagem.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

        // ── Caixa de verificação "Ocultar este aviso para o ficheiro" ─────────
        boolean mostraCheckboxOcultar = aoOcultarPermanentemente != null
                && nomeFicheiro != null
                && !nomeFicheiro.trim().isEmpty();
        // The checkbox is shown only when the callback is given and the file name is not blank.
        // Otherwise chkOcultar stays null and fecharToast never runs the callback.
        JCheckBox chkOcultar = null;
        JPanel    painelCheckOcultar = null;
        if (mostraCheckboxOcultar) {
            chkOcultar = new JCheckBox("Ocultar este aviso para o ficheiro " + nomeFicheiro);
            chkOcultar.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            chkOcultar.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
            chkOcultar.setOpaque(false);
            chkOcultar.setFocusPainted(false);

            painelCheckOcultar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
            painelCheckOcultar.setOpaque(false);
            painelCheckOcultar.setBorder(new CompoundBorder(
                    BorderFactory.createLineBorder(ParametrosAIRCtray.COR_BOTAO_PRIMARIO, 1),
                    new EmptyBorder(2, 6, 2, 6)));
            painelCheckOcultar.add(chkOcultar);
        }

        JPanel painelTexto = new JPanel(new BorderLayout(0, 8));
        painelTexto.setOpaque(false);
        painelTexto.add(lblTitulo,   BorderLayout.NORTH);
        painelTexto.add(lblMensagem, BorderLayout.CENTER);
        if (mostraCheckboxOcultar) {
            painelTexto.add(painelCheckOcultar, BorderLayout.SOUTH);
        }

        JPanel painelConteudo = new JPanel(new BorderLayout(0, 0));
        painelConteudo.setOpaque(false);
        painelConteudo.setBorder(new EmptyBorder(18, 20, 14, 20));
        painelConteudo.add(lblIcone, BorderLayout.WEST);
        painelConteudo.add(painelTexto, BorderLayout.CENTER);

        // ── Rodapé: contador + botões ─────────────────────────────────────────
        JLabel lblTimer = new JLabel(textoContadorMinutos(TIMEOUT_SECONDS_AUTENTICACAO));
        lblTimer.setFont(new Font("Segoe UI", Font.ITALIC, 15));
        lblTimer.setForeground(FG_TIME);

        BotaoModerno btnAbrir = new BotaoModerno("Abrir browser novamente");
        // Opens the shared operations window and leaves the toast and its countdown as they are.
        BotaoModerno btnFicheiros = new BotaoModerno("Abrir janela de ficheiros");
        BotaoModerno btnFechar = new BotaoModerno("Fechar");
        btnAbrir.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        btnFicheiros.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        btnFechar.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        btnFechar.setPorDefeito(true);

        JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        painelBotoes.setOpaque(false);
        painelBotoes.add(btnAbrir);
        painelBotoes.add(btnFicheiros);
        painelBotoes.add(btnFechar);

        JPanel rodape = new JPanel(new BorderLayout(8, 0));
        rodape.setOpaque(false);
        rodape.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, BORDER_CLR),
                new EmptyBorder(10, 20, 12, 20)));
        rodape.add(lblTimer, BorderLayout.WEST);
        rodape.add(painelBotoes, BorderLayout.EAST);

        root.add(painelConteudo, BorderLayout.CENTER);
        root.add(rodape, BorderLayout.SOUTH);

        toast.setContentPane(root);
        // The first pack gives the natural size. The width is then raised to at least 580 and the
        // second pack applies it. For example a natural width of 540 becomes 580, and 620 stays
        // 620.
        toast.pack();

        int larguraMinima = 580;
        toast.setPreferredSize(new Dimension(Math.max(toast.getWidth(), larguraMinima), toast.getHeight()));
        toast.pack();

        // Posiciona no canto inferior direito
        Toolkit tk = Toolkit.getDefaultToolkit();
        // The screen size comes from the default Toolkit and the insets come from the window's own
        // graphics configuration. The window is kept 16 px clear of the screen edge plus any
        // taskbar inset. With a 1920x1080 screen, a 48 px bottom inset and a 580x260 window: x =
        // 1920-580-16-0 = 1324 and y = 1080-260-16-48 = 756.
        Dimension ecra   = tk.getScreenSize();
        Insets    margens = tk.getScreenInsets(toast.getGraphicsConfiguration());
        int margem = 16;
        int x = ecra.width  - toast.getWidth()  - margem - margens.right;
        int y = ecra.height - toast.getHeight() - margem - margens.bottom;
        toast.setLocation(x, y);

        // Referência final capturada para uso nos lambdas
        final JCheckBox chkOcultarFinal = chkOcultar;

        // Shared by the timeout and the Fechar button, both running on the EDT. The state is
        // released first, so the callback runs with the lock already free. This closer does not
        // stop the timer; each caller stops it before running this.
        // Só mexe no estado enquanto este toast for o registado: um toast já fechado por
        // fecharSeAberto (cujo contador continua) não toca no estado de um toast mais recente.
        Runnable fecharToast = () -> {
            if (TOASTS_ABERTOS.remove(chave, toast)) {
                PENDENTES.remove(chave);                // limpa a chave do pedido concluído/cancelado
                TOAST_AUTENTICACAO_VISIVEL.set(false);
                if (chkOcultarFinal != null && chkOcultarFinal.isSelected()) {
                    aoOcultarPermanentemente.run();     // silencia permanentemente este aviso
                }
            }
            toast.dispose();
        };

        // ── Timer de contagem decrescente ─────────────────────────────────────
        int[] restantes = {TIMEOUT_SECONDS_AUTENTICACAO};

        // A Swing Timer fires on the EDT, so updating the label and disposing here need no
        // invokeLater. With 600 ticks of 1000 ms the toast lasts about ten minutes. The label
        // starts at "10m e 0s" and switches to plain seconds below 60.
        Timer timer = new Timer(1000, null);
        timer.addActionListener(e -> {
            restantes[0]--;
            lblTimer.setText(textoContadorMinutos(restantes[0]));
            // The check uses "<= 0" rather than "== 0", so the close still happens if the count
            // ever skips past zero.
            if (restantes[0] <= 0) {
                timer.stop();
                fecharToast.run();
            }
        });

        btnAbrir.addActionListener(e ->
                abrirBrowserAuthRequest(host, contextPath, urlAuthCallback, login));

        btnFicheiros.addActionListener(e ->
                OperacoesWindow.getInstance().mostrar());

        // The timer is stopped before closing so it cannot tick again and run fecharToast a second
        // time on a disposed window.
        btnFechar.addActionListener(e -> {
            timer.stop();
            fecharToast.run();
        });

        timer.start();
        return toast;
    }

    /**
     * Janela de alerta de atenção/problemas de atenção generico
     */
    private static JWindow construirToastAtencao() {

        JWindow toast = new JWindow();

        toast.setAlwaysOnTop(true);                  // fica sempre por cima das outras janelas
        toast.setFocusableWindowState(false);        // a janela não recebe o foco
        toast.setFocusable(false);                   // não rouba o foco à aplicação em primeiro plano

        // 1. Background com gradiente âmbar subtil (tom informativo/amarelo)
        JPanel root = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setPaint(new GradientPaint(
                        0,               0, BG_GRADIENT_TOP_ATENCAO,
                        0, getHeight(), Color.WHITE));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        root.setOpaque(true);
        root.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));

        // 2. Ícone de triângulo de atenção desenhado via Java2D
        JLabel lblIcone = new JLabel(new IconeAtencao());
        lblIcone.setBorder(new EmptyBorder(0, 0, 0, 16));

        // 3. Texto
        JLabel lblTitulo = new JLabel("AIRCtray precisa da sua atenção");
        lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 15));
        lblTitulo.setForeground(COR_ATENCAO);

        JLabel lblMensagem = new JLabel(
                "<html><body style='width:420px; font-family:Segoe UI; font-size:13px; font-weight:normal;'>"
                + "O AIRCtray encontrou alguns problemas relacionados com os ficheiros abertos anteriormente.<br/><br/>"
                + "Consulte a janela de ficheiros e operações para mais detalhe."
                + "</body></html>");
        lblMensagem.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lblMensagem.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

        JPanel painelTexto = new JPanel(new BorderLayout(0, 8));
        painelTexto.setOpaque(false);
        painelTexto.add(lblTitulo,   BorderLayout.NORTH);
        painelTexto.add(lblMensagem, BorderLayout.CENTER);

        JPanel painelConteudo = new JPanel(new BorderLayout(0, 0));
        painelConteudo.setOpaque(false);
        painelConteudo.setBorder(new EmptyBorder(18, 20, 14, 20));
        painelConteudo.add(lblIcone, BorderLayout.WEST);
        painelConteudo.add(painelTexto, BorderLayout.CENTER);

        // 4. Rodapé: contador + botões
        JLabel lblTimer = new JLabel(textoContador(TIMEOUT_SECONDS));
        lblTimer.setFont(new Font("Segoe UI", Font.ITALIC, 15));
        lblTimer.setForeground(FG_TIME);

        BotaoModerno btnFicheiros = new BotaoModerno("Abrir janela de ficheiros");
        BotaoModerno btnFechar = new BotaoModerno("Fechar");
        btnFicheiros.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        btnFechar.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        btnFechar.setPorDefeito(true);

        JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        painelBotoes.setOpaque(false);
        painelBotoes.add(btnFicheiros);
        painelBotoes.add(btnFechar);

        JPanel rodape = new JPanel(new BorderLayout(8, 0));
        rodape.setOpaque(false);
        rodape.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, BORDER_CLR),
                new EmptyBorder(10, 20, 12, 20)));
        rodape.add(lblTimer, BorderLayout.WEST);
        rodape.add(painelBotoes, BorderLayout.EAST);

        root.add(painelConteudo, BorderLayout.CENTER);
        root.add(rodape, BorderLayout.SOUTH);

        toast.setContentPane(root);
        toast.pack();
        // Same two-pass sizing as the authentication toast, with a minimum width of 580.
        toast.setPreferredSize(new Dimension(Math.max(toast.getWidth(), 580), toast.getHeight()));
        toast.pack();

        // Posiciona no canto inferior direito
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension ecra   = tk.getScreenSize();
        Insets    margens = tk.getScreenInsets(toast.getGraphicsConfiguration());
        int margem = 16;
        // Same bottom-right placement as the authentication toast: a 16 px margin plus the screen
        // insets.
        int x = ecra.width  - toast.getWidth()  - margem - margens.right;
        int y = ecra.height - toast.getHeight() - margem - margens.bottom;
        toast.setLocation(x, y);

        // Função para fechar o toast e libertar o estado
        Runnable fecharToast = () -> {
            // The flag and the reference are cleared before dispose, so a new attention request is
            // accepted as soon as this one ends. Só enquanto este for o toast atual: um toast já
            // fechado por fecharAtencaoSeAberta não toca no estado de um toast mais recente.
            if (atencaoToast == toast) {
                ATENCAO_ABERTA.set(false);
                atencaoToast = null;
            }
            toast.dispose();
        };

        // ── Timer de contagem decrescente ─────────────────────────────────────
        int[] restantes = {TIMEOUT_SECONDS};

        Timer timer = new Timer(1000, null);
        // Sixty ticks of 1000 ms on the EDT. At zero the timer stops and the toast closes itself.
        timer.addActionListener(e -> {
            restantes[0]--;
            lblTimer.setText(textoContador(restantes[0]));
            if (restantes[0] <= 0) {
                timer.stop();
                fecharToast.run();
            }
        });

        // Opens the operations window without closing the toast or stopping its countdown.
        btnFicheiros.addActionListener(e ->
                OperacoesWindow.getInstance().mostrar());

        btnFechar.addActionListener(e -> {
            timer.stop();
            fecharToast.run();
        });

        timer.start();
        return toast;
    }

    private static String textoContador(int segundos) {
        return "Fecha automaticamente em " + segundos + "s";
    }

    /**
     * Versão em minutos do contador regressivo.
     * Se segundos < 60, delega para {@link #textoContador(int)};
     * caso contrário devolve e.g. "Fecha automaticamente em 5m e 14s".
     */
    private static String textoContadorMinutos(int segundos) {
        if (segundos < 60) {
            return textoContador(segundos);
        }
        // Integer division and remainder split the seconds. For example 314 gives "5m e 14s", 600
        // gives "10m e 0s", and 59 goes to textoContador as "59s".
        int minutos = segundos / 60;
        int resto   = segundos % 60;
        return "Fecha automaticamente em " + minutos + "m e " + resto + "s";
    }

    // ── Ícone ─────────────────────────────────────────────────────────────────
    private static class IconeAutenticacao implements Icon {

        /**
         * The same value is used for width and height, so a label holding this icon always
         * reserves a 44x44 area.
         */
        private static final int TAMANHO = 44;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x, y);

            g2.setColor(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
            g2.setStroke(new BasicStroke(3f));
            // The shackle is the top half of a 22x22 circle centred at (22,15). Its ends land on y
            // = 15, the top edge of the body drawn next. The body is filled after the arc, so it
            // covers anything of the stroke below that edge.
            g2.draw(new Arc2D.Double(11, 4, 22, 22, 0, 180, Arc2D.OPEN));

            g2.setColor(ParametrosAIRCtray.COR_BOTAO_FUNDO_NORMAL);
            g2.fill(new RoundRectangle2D.Double(6, 15, 32, 24, 6, 6));

            g2.setColor(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
            g2.draw(new RoundRectangle2D.Double(6, 15, 32, 24, 6, 6));

            // The keyhole is a 6 px dot with a 2x7 bar under it, centred on x = 22 like the
            // shackle.
            g2.fillOval(19, 23, 6, 6);
            g2.fillRect(21, 27, 2, 7);
            g2.dispose();
        }

        @Override public int getIconWidth()  { return TAMANHO; }
        @Override public int getIconHeight() { return TAMANHO; }
    }
    
    private static class IconeAtencao implements Icon {

        private static final int TAMANHO = 44;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x, y);

            // The apex is at (22,4) and the base runs from x 3 to 41 on y = 40. This keeps the 2.5
            // px outline inside the 44 px icon.
            int[] xs = {22,  3, 41};
            int[] ys = { 4, 40, 40};
            Polygon triangulo = new Polygon(xs, ys, 3);

            g2.setColor(COR_ATENCAO_ICONE_FUNDO);
            g2.fillPolygon(triangulo);

            g2.setColor(COR_ATENCAO_ICONE_BORDA);
            g2.setStroke(new BasicStroke(2.5f));
            g2.drawPolygon(triangulo);

            // The exclamation mark is a 4x14 bar and a 4 px dot, both centred on x = 22 and drawn
            // in the border colour.
            g2.fillRect(20, 15, 4, 14);
            g2.fillOval(20, 32, 4, 4);
            g2.dispose();
        }

        @Override public int getIconWidth()  { return TAMANHO; }
        @Override public int getIconHeight() { return TAMANHO; }
    }
    
}
