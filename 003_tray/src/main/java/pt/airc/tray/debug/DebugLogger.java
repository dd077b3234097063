package pt.airc.tray.debug;

import java.awt.TrayIcon;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import pt.airc.tray.Application;
import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;

/**
 * Helper estático para registar operações na janela de diagnóstico de debug mode.
 *
 * <p>Todos os métodos que registam <b>falhas</b> invocam também o balão do tray
 * (via {@link Application#showBalloon}), de modo a que o utilizador seja
 * informado mesmo sem ter a janela de debug aberta.
 * A mensagem inclui o nome do ficheiro sempre que este é conhecido, para indicar
 * objetivamente qual deles falhou.
 *
 * <p>Para evitar balões repetidos:</p>
 * <ul>
 *   <li>O balão é omitido se já existir um toast pendente ou uma janela de
 *       atenção aberta ({@link CtrlWindowsInterfaceToast}).</li>
 *   <li>É impedido um segundo balão de erro enquanto não passar
 *       o tempo mínimo de cooldown ({@code BALLOON_COOLDOWN_MS}); a mensagem
 *       da operação continua registada na janela de debug mode.</li>
 * </ul>
 */
public class DebugLogger {

    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    // -------------------------------------------------------------------------
    // Anti-spam de balões de erro genérico
    // -------------------------------------------------------------------------

    /** Tempo mínimo (em ms) entre dois balões de erro genérico consecutivos. */
    private static final long BALLOON_COOLDOWN_MS = 30_000L;
    /**
     * Starts at 0, so the first error balloon is never held back by the cooldown. It is shared by
     * all operations, so a failure in one operation mutes balloons for every other operation for
     * 30 s.
     */
    private static final AtomicLong lastErrorBalloonTime = new AtomicLong(0);

    private static String agora() {
        return LocalTime.now().format(FMT);
    }

    // -------------------------------------------------------------------------
    // Documentos
    // -------------------------------------------------------------------------

    /** Checkout de documento de entrada/saída. */
    public static void logCheckout(String ficheiro, String user,
                                   int httpCode, boolean success) {
        // The shorter overloads pass a null message and leave the error balloon enabled.
        logCheckout(ficheiro, user, httpCode, success, null, false);
    }

    /** Checkout de documento de entrada/saída com nota opcional (razão do erro). */
    public static void logCheckout(String ficheiro, String user,
                                   int httpCode, boolean success, String mensagemErro) {
        logCheckout(ficheiro, user, httpCode, success, mensagemErro, false);
    }

    /**
     * Checkout de documento de entrada/saída com nota opcional e possibilidade de
     * suprimir o balão de erro.
     */
    public static void logCheckout(String ficheiro, String user,
                                   int httpCode, boolean success, String mensagemErro,
                                   boolean suprimirBalloonErro) {
        String detalhe = buildDetalhe(ficheiro, user, httpCode, success, mensagemErro);
        DebugWindow.getInstance().appendLine(agora(), "CHECKOUT", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        // A successful checkout only writes to the debug window and never shows a balloon.
        if (!success && !suprimirBalloonErro) {
            mostrarBalloonErroSeNecessario("CHECKOUT", nomeVisivelOuNull(ficheiro), mensagemErro);
        }
    }

    /** Checkout de movimento (apenas movid conhecido). */
    public static void logCheckoutMov(String movid, String user,
                                      int httpCode, boolean success) {
        logCheckoutMov(movid, user, httpCode, success, null, false);
    }

    /** Checkout de movimento com nota opcional. */
    public static void logCheckoutMov(String movid, String user,
                                      int httpCode, boolean success, String mensagemErro) {
        logCheckoutMov(movid, user, httpCode, success, mensagemErro, false);
    }

    /** Checkout de movimento com nota opcional e supressão opcional do balão. */
    public static void logCheckoutMov(String movid, String user,
                                      int httpCode, boolean success, String mensagemErro,
                                      boolean suprimirBalloonErro) {
        // The "movid=" prefix is one nomeVisivelOuNull rejects, so movement entries never name a
        // file in a balloon.
        String ficheiro = "movid=" + movid;
        String detalhe  = buildDetalhe(ficheiro, user, httpCode, success, mensagemErro);
        DebugWindow.getInstance().appendLine(agora(), "CHECKOUT-MOV", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (!success && !suprimirBalloonErro) {
            // Sem nome de ficheiro; passa-se o detalhe do erro ao balão.
            mostrarBalloonErroSeNecessario("CHECKOUT-MOV", null, mensagemErro);
        }
    }

    /** Checkout de ficheiro gerado. */
    public static void logCheckoutFileGen(String ficheiro, String user,
                                          int httpCode, boolean success) {
        logCheckoutFileGen(ficheiro, user, httpCode, success, null, false);
    }

    /** Checkout de ficheiro gerado com nota opcional. */
    public static void logCheckoutFileGen(String ficheiro, String user,
                                          int httpCode, boolean success, String mensagemErro) {
        logCheckoutFileGen(ficheiro, user, httpCode, success, mensagemErro, false);
    }

    /** Checkout de ficheiro gerado com nota opcional e supressão opcional do balão. */
    public static void logCheckoutFileGen(String ficheiro, String user,
                                          int httpCode, boolean success, String mensagemErro,
                                          boolean suprimirBalloonErro) {
        String detalhe = buildDetalhe(ficheiro, user, httpCode, success, mensagemErro);
        DebugWindow.getInstance().appendLine(agora(), "CHECKOUT-GEN", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (!success && !suprimirBalloonErro) {
            mostrarBalloonErroSeNecessario("CHECKOUT-GEN", nomeVisivelOuNull(ficheiro), mensagemErro);
        }
    }

    /** Checkin de documento de entrada/saída. */
    public static void logCheckin(String ficheiro, String user,
                                  int httpCode, boolean success, boolean mostrarBalloon) {
        // mostrarBalloon only controls the success balloon. The error balloon depends on
        // suprimirBalloonErro alone.
        logCheckin(ficheiro, user, httpCode, success, mostrarBalloon, false);
    }

    /** Checkin de documento com supressão opcional do balão de erro. */
    public static void logCheckin(String ficheiro, String user,
                                  int httpCode, boolean success, boolean mostrarBalloon,
                                  boolean suprimirBalloonErro) {
        // The checkin detail never includes an error message, and the error balloon gets no
        // context.
        String detalhe = buildDetalhe(ficheiro, user, httpCode, success);
        DebugWindow.getInstance().appendLine(agora(), "CHECKIN", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (success) {
            if (mostrarBalloon) {
                String nome = nomeVisivelOuNull(ficheiro);
                String msg = (nome != null)
                        ? "O ficheiro " + nome + " foi enviado para o servidor com sucesso."
                        : "O ficheiro foi enviado para o servidor com sucesso.";
                Application.showBalloon("AIRCtray", msg, TrayIcon.MessageType.INFO);
            }
        } else if (!suprimirBalloonErro) {
            mostrarBalloonErroSeNecessario("CHECKIN", nomeVisivelOuNull(ficheiro));
        }
    }

    /** Checkin de movimento. */
    public static void logCheckinMov(String movid, String user, int httpCode, boolean success) {
        logCheckinMov(movid, user, httpCode, success, false);
    }

    /** Checkin de movimento com supressão opcional do balão de erro. */
    public static void logCheckinMov(String movid, String user, int httpCode, boolean success,
                                     boolean suprimirBalloonErro) {
        String ficheiro = "movid=" + movid;
        String detalhe  = buildDetalhe(ficheiro, user, httpCode, success);
        DebugWindow.getInstance().appendLine(agora(), "CHECKIN-MOV", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        // Unlike logCheckin, a successful movement checkin always shows the info balloon.
        if (success) {
            Application.showBalloon("AIRCtray",
                    "O certificado do movimento foi enviado para o servidor com sucesso.",
                    TrayIcon.MessageType.INFO);
        } else if (!suprimirBalloonErro) {
            mostrarBalloonErroSeNecessario("CHECKIN-MOV", null);
        }
    }

    /** Checkin de ficheiro gerado. */
    public static void logCheckinFileGen(String ficheiro, String user, int httpCode, boolean success) {
        logCheckinFileGen(ficheiro, user, httpCode, success, false);
    }

    /** Checkin de ficheiro gerado com supressão opcional do balão de erro. */
    public static void logCheckinFileGen(String ficheiro, String user, int httpCode, boolean success,
                                         boolean suprimirBalloonErro) {
        String detalhe = buildDetalhe(ficheiro, user, httpCode, success);
        DebugWindow.getInstance().appendLine(agora(), "CHECKIN-GEN", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        // A successful generated-file checkin always shows a balloon, with no flag to turn it off.
        if (success) {
            String nome = nomeVisivelOuNull(ficheiro);
            String msg = (nome != null)
                    ? "O ficheiro " + nome + " foi enviado para o servidor com sucesso."
                    : "O ficheiro foi enviado para o servidor com sucesso.";
            Application.showBalloon("AIRCtray", msg, TrayIcon.MessageType.INFO);
        } else if (!suprimirBalloonErro) {
            mostrarBalloonErroSeNecessario("CHECKIN-GEN", nomeVisivelOuNull(ficheiro));
        }
    }

    // -------------------------------------------------------------------------
    // Sessão e autenticação
    // -------------------------------------------------------------------------

    /** Resultado de uma tentativa de renovação de sessão. */
    public static void logSessaoRenovar(String login, boolean success, String detalhe) {
        // A null login is written as "login=null" here. logPreflight and logAutenticacao write it
        // as "login=" through nvl. Session failures are logged at AVISO level and never show a
        // balloon.
        String msg = "login=" + login
                + "  →  " + (success ? "OK" : "FALHOU")
                + (detalhe != null && !detalhe.isEmpty() ? "  " + detalhe : "");
        DebugWindow.getInstance().appendLine(agora(), "SESSÃO-RENOVAR", msg,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.AVISO);
    }

    /** Resultado de uma tentativa de criação de sessão. */
    public static void logSessaoCriar(String login, boolean success, String detalhe) {
        String msg = "login=" + login
                + "  →  " + (success ? "OK" : "FALHOU")
                + (detalhe != null && !detalhe.isEmpty() ? "  " + detalhe : "");
        DebugWindow.getInstance().appendLine(agora(), "SESSÃO-CRIAR", msg,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.AVISO);
    }

    /** Resultado de um preflight (verificação antes da operação principal). */
    public static void logPreflight(String login, boolean success, String detalhe) {
        String msg = "login=" + nvl(login)
                + "  →  " + (success ? "OK" : "FALHOU")
                + (detalhe != null && !detalhe.isEmpty() ? "  " + detalhe : "");
        DebugWindow.getInstance().appendLine(agora(), "PREFLIGHT", msg,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (!success) {
            mostrarBalloonErroSeNecessario("PREFLIGHT", null);
        }
    }

    /**
     * Resultado de uma tentativa de autenticação/login. Em caso de falha mostra
     * um balão de erro (desde que não exista já um toast pendente para não duplicar).
     */
    public static void logAutenticacao(String login, boolean success, String detalhe) {
        String msg = "login=" + nvl(login)
                + "  →  " + (success ? "OK" : "FALHOU")
                + (detalhe != null && !detalhe.isEmpty() ? "  " + detalhe : "");
        DebugWindow.getInstance().appendLine(agora(), "AUTH", msg,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (!success) {
            // Falha de autenticação não está ligada a um ficheiro específico -- omite nome.
            mostrarBalloonErroSeNecessario("AUTH", null);
        }
    }

    // -------------------------------------------------------------------------
    // Outros
    // -------------------------------------------------------------------------

    /** Registo de abertura de ficheiro. */
    public static void logOpen(String ficheiro, String user, boolean success) {
        // httpCode 0 keeps buildDetalhe from appending a status code. Opening a file never shows a
        // balloon.
        String detalhe = buildDetalhe(ficheiro, user, 0, success);
        DebugWindow.getInstance().appendLine(agora(), "OPEN", detalhe,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
    }

    /**
     * Assinatura de documento. {@code operacao} é a etiqueta registada;
     * {@code identificador} é a string descritiva do ficheiro ou movimento.
     */
    public static void logSign(String operacao, String identificador,
                               String user, boolean success) {
        logSign(operacao, identificador, user, success, null);
    }

    /**
     * Assinatura de documento com nome amigável (quando disponível).
     * Permite que o balão de confirmação mostre "O ficheiro X foi assinado"
     * em vez de uma mensagem genérica.
     */
    public static void logSign(String operacao, String identificador,
                               String user, boolean success, String nomeFicheiro) {
        // operacao is both the debug-window tag and the operation name in the error balloon.
        String msg = (user != null ? "user=" + user + "  " : "")
                + identificador
                + "  →  " + (success ? "OK" : "FALHOU");
        DebugWindow.getInstance().appendLine(agora(), operacao, msg,
                success ? DebugWindow.Nivel.SUCESSO : DebugWindow.Nivel.ERRO);
        if (success) {
            String txt = (nomeFicheiro != null && !nomeFicheiro.isEmpty())
                    ? "O ficheiro " + nomeFicheiro + " foi assinado com sucesso."
                    : "O documento foi assinado com sucesso.";
            Application.showBalloon("AIRCtray", txt, TrayIcon.MessageType.INFO);
        } else {
            // A nomeFicheiro without a dot is dropped here, so the error balloon uses the generic
            // wording even when the success path would have named the file.
            mostrarBalloonErroSeNecessario(operacao, nomeVisivelOuNull(nomeFicheiro));
        }
    }

    /** Registo de exceção / erro genérico. */
    public static void logExcecao(String operacao, String detalhe) {
        // The debug tag gets a "-EXC" suffix, but the balloon shows operacao without it.
        DebugWindow.getInstance().appendLine(agora(), operacao + "-EXC",
                detalhe, DebugWindow.Nivel.ERRO);
        // Exceção genérica em contexto desconhecido -- sem nome de ficheiro.
        mostrarBalloonErroSeNecessario(operacao, null);
    }

    // -------------------------------------------------------------------------
    // Utilitários privados
    // -------------------------------------------------------------------------

    private static String nvl(String s) {
        return (s != null) ? s : "";
    }

    /**
     * Devolve o identificador se este for um nome visível amigável (contém '.'
     * e não começa com prefixo técnico), caso contrário devolve null.
     */
    private static String nomeVisivelOuNull(String s) {
        // Examples: "relatorio.pdf" is returned as is. "relatorio" gives null (no dot). "movid=12"
        // gives null. "sgdid=a.b" also gives null, because the prefix check runs before the dot
        // check.
        if (s == null || s.isEmpty()) return null;
        // Evita expor identificadores técnicos tipo sgdid=..., anxid=..., movid=...
        if (s.startsWith("sgdid=") || s.startsWith("anxid=") || s.startsWith("movid=")) {
            return null;
        }
        // Aceita qualquer nome com ponto (inclui extensão) como amigável
        if (!s.contains(".")) return null;
        return s;
    }

    private static String buildDetalhe(String ficheiro, String user,
                                       int httpCode, boolean success) {
        return buildDetalhe(ficheiro, user, httpCode, success, null);
    }

    private static String buildDetalhe(String ficheiro, String user,
                                       int httpCode, boolean success, String mensagemErro) {
        StringBuilder sb = new StringBuilder();
        if (user != null && !user.isEmpty()) {
            sb.append("user=").append(user).append("  ");
        }
        // A null ficheiro is appended as the text "null".
        sb.append(ficheiro).append("  →  ");
        sb.append(success ? "OK" : "ERRO");
        // Only positive codes are shown. Example: user "u1", file "a.pdf", 500, failure, message
        // "timeout" gives "user=u1  a.pdf  →  ERRO (500)  timeout".
        if (httpCode > 0) sb.append(" (").append(httpCode).append(")");
        if (mensagemErro != null && !mensagemErro.isEmpty()) {
            sb.append("  ").append(mensagemErro);
        }
        return sb.toString();
    }

    /**
     * Exibe um balão de erro no tray apenas se:
     * <ol>
     *   <li>Não houver nenhum toast pendente nem janela de atenção aberta;</li>
     *   <li>Tenha passado mais de {@link #BALLOON_COOLDOWN_MS} ms desde o
     *       último balão genérico de erro (evita spam quando multiplos ficheiros
     *       falham em sequência).</li>
     * </ol>
     * Se {@code nomeFicheiro} não for nulo/vazio, a mensagem identifica o ficheiro
     * pelo seu nome visível; caso contrário, usa uma formulação genérica.
     */
    private static void mostrarBalloonErroSeNecessario(String operacao, String nomeFicheiro) {
        mostrarBalloonErroSeNecessario(operacao, nomeFicheiro, null);
    }

    /**
     * Versão estendida que permite acrescentar ao balão um detalhe opcional do erro.
     */
    private static void mostrarBalloonErroSeNecessario(String operacao, String nomeFicheiro,
                                                       String contexto) {
        // Se já houver um toast pendente ou visível, não duplicar a mensagem.
        if (CtrlWindowsInterfaceToast.existePendente()
                || CtrlWindowsInterfaceToast.existeAtencaoAberta()) {
            // A balloon skipped here does not update lastErrorBalloonTime, so it does not restart
            // the cooldown.
            return;
        }
        // Impor cooldown mínimo entre balões consecutivos de erro.
        long agora = System.currentTimeMillis();
        long ultimo = lastErrorBalloonTime.get();
        // The check uses <=, so a balloon exactly 30 000 ms after the last one is still blocked.
        // With the last balloon at 1000, a call at 31000 is skipped and one at 31001 is shown.
        if (agora - ultimo <= BALLOON_COOLDOWN_MS) {
            return;
        }
        // When threads read the same ultimo, only one compareAndSet succeeds. The others drop
        // their balloon and do not retry, so at most one balloon is shown per cooldown window.
        if (!lastErrorBalloonTime.compareAndSet(ultimo, agora)) {
            return; // outro thread ganhou a corrida
        }
        // Example: "Ocorreu um erro na operação de CHECKIN do ficheiro a.pdf." followed by "
        // timeout" when contexto is "timeout".
        StringBuilder msg = new StringBuilder("Ocorreu um erro na operação de ").append(operacao);
        if (nomeFicheiro != null && !nomeFicheiro.isEmpty()) {
            msg.append(" do ficheiro ").append(nomeFicheiro);
        }
        msg.append(".");
        if (contexto != null && !contexto.isEmpty()) {
            msg.append(" ").append(contexto);
        }
        // Error balloons use the title "AIRCtray - Erro". Success balloons use "AIRCtray".
        Application.showBalloon("AIRCtray - Erro", msg.toString(), TrayIcon.MessageType.ERROR);
    }
}
