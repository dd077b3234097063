package pt.airc.tray.controllers;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.enums.ApplicationType;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileModeloFormOdt;

/**
 * Controlador das ações de manutenção de ficheiros do AIRCtray.
 */
public final class AcoesFicheirosAIRCtray {

    /**
     * The logger name is the canonical class name, so log configuration must use the fully
     * qualified name.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(AcoesFicheirosAIRCtray.class.getCanonicalName());    
    
    /**
     * Static actions only, never instantiated.
     */
    private AcoesFicheirosAIRCtray() {}

    /**
     * Devolve o nome visível do documento para mensagens ao utilizador.
     * @param f documento selecionado
     * @return nome do documento
     */
    public static String nomeDocumento(final AIRCFile f) {
        if (f == null) {
            return "(desconhecido)";
        }
        String base = f.getFilenameCheckout();
        String ext = f.getFilenameCheckoutExtension();
        // Fallback order is checkout name plus extension, then bare checkout name, then temp file
        // name, then sgdid, then the placeholder. For example, "relatorio" and "odt" give
        // "relatorio.odt", and an empty extension gives "relatorio".
        if (base != null && !base.isEmpty() && ext != null && !ext.isEmpty()) {
            return base + "." + ext;
        }
        if (base != null && !base.isEmpty()) {
            return base;
        }
        if (f.getTempFile() != null) {
            return f.getTempFile().getName();
        }
        String sgd = f.getSgdid();
        return (sgd != null && !sgd.isEmpty()) ? sgd : "(desconhecido)";
    }

    /**
     * Indica se o documento precisa de ser marcado para recuperação manual.
     * @param f documento selecionado
     * @return verdadeiro se deve ser tratado como problemático
     */
    public static boolean needsRecovery(final AIRCFile f) {
        // A null document counts as not needing recovery.
        return f != null && f.needsRecovery();
    }

    // ── Recuperar documento ──────────────────────────────────────────────────

    /**
     * Recupera um documento problemático fechando-o e voltando a abri-lo.
     * @param f documento selecionado
     * @param parent componente pai para mensagens
     * @param aoTerminar callback a executar no EDT após a operação
     */
    public static void recuperarDocumento(final AIRCFile f,
                                           final Component parent,
                                           final Runnable aoTerminar) {
        if (f == null) return;

        // The dialog is modal and opens on the calling thread, so this is meant to be called from
        // the EDT.
        int confirm = JOptionPane.showConfirmDialog(parent,
                msgHtml("O documento <b>\"" + nomeDocumento(f) + "\"</b> parece estar bloqueado."
                        + "<br><br>Esta operacao vai tentar fechar, libertar e reabrir o documento"
                        + " para resolver o problema."
                        + "<br><br>Aten\u00e7\u00e3o: se tiver outros documentos abertos no LibreOffice,"
                        + " estes tambem podem ser fechados."
                        + "<br><br>Deseja continuar?"),
                "Recuperar documento",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // Recovery runs off the EDT so the window stays responsive. There is no try here, so an
        // exception from recuperarDocumento ends the thread and aoTerminar is not posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CtrlOpenOffice.recuperarDocumento(f);
                if (aoTerminar != null) javax.swing.SwingUtilities.invokeLater(aoTerminar);
            }
        }, "recuperar-doc").start();
    }

    // ── Eliminar documento manualmente ───────────────────────────────────────

    /**
     * Elimina manualmente um documento local e o remove da lista em memória.
     * @param f documento selecionado
     * @param parent componente pai para mensagens
     * @param aoTerminar callback a executar no EDT após a operação
     */
    public static void eliminarDocumento(final AIRCFile f,
                                          final Component parent,
                                          final Runnable aoTerminar) {
        if (f == null) return;
        String nome = nomeDocumento(f);

        // The lock check comes before the confirmation, so a file held by another process is
        // refused without asking. A null or missing temp file counts as not locked, and the action
        // goes on.
        if (isFicheiroLocked(f.getTempFile())) {
            JOptionPane.showMessageDialog(parent,
                    msgHtml("O documento <b>\"" + nome + "\"</b> encontra-se bloqueado pelo sistema operativo."
                            + "<br><br>Feche o documento na aplica\u00e7\u00e3o antes de o eliminar da lista."),
                    "Documento bloqueado",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(parent,
                msgHtml("Esta operacao remove o ficheiro temporario da area de trabalho do AIRCtray."
                        + "<br><br>Documento: <b>\"" + nome + "\"</b>"
                        + "<br><br>Esta acao ira:"
                        + "<br><ul>"
                        + "<li>Tentar fechar o documento na aplicacao (se estiver aberto)</li>"
                        + "<li>Eliminar o ficheiro temporario do disco</li>"
                        + "<li>Remover o documento da lista de documentos ativos</li>"
                        + "</ul>"
                        + "<b>Atencao:</b> se o documento tiver alteracoes por guardar, serao perdidas."
                        + "<br>O servidor nao recebera as alteracoes."
                        + "<br><br>Deseja continuar?"),
                "Eliminar documento",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing is best effort. A failure is logged and deletion is still tried. Types
                // other than OpenOffice, Word and Excel are not closed at all.
                try {
                    ApplicationType tipo = f.getApplicationType();
                    if (tipo == ApplicationType.OPENOFFICE) {
                        CtrlOpenOffice.tryToCloseFile(f);
                    } else if (tipo == ApplicationType.WORD || tipo == ApplicationType.EXCEL) {
                        CtrlMicrosoftOffice.tryToCloseFile(f);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("[Eliminar] Fecho da aplicacao falhou (continua): {}", ex.getMessage());
                }

                try {
                    File tempFile = f.getTempFile();
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                        File dir = tempFile.getParentFile();
                        // Climbs upward removing each parent directory. File.delete fails on a
                        // non-empty directory, so the loop stops at the first one that still holds
                        // something, and at the work directory itself. For example, with
                        // DIR/a/b/doc.odt it removes b, then a if a is now empty.
                        while (dir != null && !dir.equals(new File(ParametrosAIRCtray.DIR_TRABALHO)) && dir.delete()) {
                            dir = dir.getParentFile();
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.warn("[Eliminar] Erro ao eliminar ficheiro temporario: {}", ex.getMessage());
                }

                // The document leaves the list even if the file could not be deleted. The lock is
                // the list object itself, the same one other code must hold to walk it safely.
                if (Application.FILE_VECTOR != null) {
                    synchronized (Application.FILE_VECTOR) {
                        Application.FILE_VECTOR.remove(f);
                    }
                }

                LOGGER.info("[Eliminar] Documento eliminado manualmente: {}", nome);
                // Every step above catches Exception, so the callback is always posted.
                if (aoTerminar != null) javax.swing.SwingUtilities.invokeLater(aoTerminar);
            }
        }, "eliminar-doc").start();
    }

    // ── Abrir diretorias ─────────────────────────────────────────────────────

    /**
     * Abre a diretoria de trabalho da aplicação no explorador do sistema.
     * @param parent componente pai para mensagens
     */
    public static void abrirDiretoriaTrabalho(final Component parent) {
        try {
            // Creating the folder first lets open work on a fresh session. If mkdirs fails, open
            // throws and the error dialog below reports it.
            File dir = new File(ParametrosAIRCtray.DIR_TRABALHO);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Desktop.getDesktop().open(dir);
        } catch (Exception ex) {
            LOGGER.error("[AbrirDir] Erro ao abrir diretoria de trabalho", ex);
            JOptionPane.showMessageDialog(parent,
                    msgHtml("Nao foi possivel abrir a pasta de trabalho.<br>Detalhe: " + ex.getMessage()),
                    "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Abre a diretoria onde está o ficheiro temporário do documento.
     * @param f documento selecionado
     * @param parent componente pai para mensagens
     */
    public static void abrirDiretoriaFicheiroTemporario(final AIRCFile f, final Component parent) {
        // Returns silently when there is no temp file, with no message to the user.
        if (f == null || f.getTempFile() == null) return;
        File dir = f.getTempFile().getParentFile();
        if (dir == null || !dir.exists()) {
            JOptionPane.showMessageDialog(parent,
                    msgHtml("A pasta temporaria do documento ja nao existe."
                            + "<br>O ficheiro temporario foi provavelmente eliminado."),
                    "Pasta nao encontrada", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            Desktop.getDesktop().open(dir);
        } catch (Exception ex) {
            LOGGER.error("[AbrirDirFicheiro] Erro ao abrir diretoria do documento", ex);
        }
    }

    /**
     * Abre o ficheiro temporário do documento na aplicação associada ao sistema.
     * O ficheiro local não é eliminado nem o documento removido da lista.
     *
     * @param f   documento selecionado
     * @param parent componente pai para mensagens
     */
    public static void abrirDocumento(final AIRCFile f, final Component parent) {
        if (f == null || f.getTempFile() == null) return;
        File tempFile = f.getTempFile();
        if (!tempFile.exists()) {
            JOptionPane.showMessageDialog(parent,
                    msgHtml("O ficheiro temporario ja nao existe no disco."),
                    "Ficheiro nao encontrado", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            Desktop.getDesktop().open(tempFile);
        } catch (Exception ex) {
            LOGGER.error("[AbrirDocumento] Erro ao abrir documento", ex);
            JOptionPane.showMessageDialog(parent,
                    msgHtml("Nao foi possivel abrir o documento."
                            + "<br>Detalhe: " + ex.getMessage()),
                    "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── Fechar LibreOffice bloqueado ─────────────────────────────────────────

    /**
     * Força o encerramento do processo do LibreOffice após confirmação.
     *
     * ATENÇÃO: esta operação fecha sem guardar, sem diálogo, qualquer documento
     * aberto no LibreOffice, incluindo documentos NÃO geridos pelo AIRCtray,
     * usando taskkill /f. Deve ser usada apenas quando o LibreOffice estiver comprovadamente bloqueado.
     *
     * @param parent componente pai para confirmação
     * @param aoTerminar callback a executar no EDT após a operação
     */
    public static void fecharLibreOfficeBloqueado(final Component parent, final Runnable aoTerminar) {
        int confirm = JOptionPane.showConfirmDialog(parent,
                msgHtml("Esta operacao vai tentar encerrar o LibreOffice que parece estar bloqueado."
                        + "<br><br>Todos os documentos abertos no LibreOffice serao fechados,"
                        + "<br>incluindo documentos que possam ter alteracoes por guardar."
                        + "<br><br>Use apenas se o LibreOffice nao responder normalmente."
                        + "<br><br>Deseja continuar?"),
                "Fechar LibreOffice bloqueado",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Kills every soffice.bin process by image name, regardless of which documents
                    // it holds. taskkill is a Windows command. waitFor blocks only this background
                    // thread.
                    Process p = Runtime.getRuntime().exec("taskkill /f /im soffice.bin");
                    int exitCode = p.waitFor();
                    LOGGER.info("[fecharLibreOfficeBloqueado] Processo terminado (exit={})", exitCode);
                } catch (Exception ex) {
                    LOGGER.error("[fecharLibreOfficeBloqueado] Erro ao terminar LibreOffice", ex);
                }
                // Runs whether or not the kill worked. The exit code is only logged.
                if (aoTerminar != null) javax.swing.SwingUtilities.invokeLater(aoTerminar);
            }
        }, "kill-soffice").start();
    }

    // ── Apagar cache ─────────────────────────────────────────────────────────

    /**
     * Abre a funcionalidade de apagar cache do DebugWindow.
     * @param parent componente pai para a janela modal
     */
    public static void apagarCache(final Component parent) {
        DebugWindow.apagarCacheComConfirmacao(parent);
    }

    // ── Utilitário interno ───────────────────────────────────────────────────

    /**
     * Verifica se um ficheiro está bloqueado por outra aplicação.
     * Usa um lock exclusivo do canal de ficheiro para detetar o bloqueio.
     *
     * @param file ficheiro a verificar (pode ser null)
     * @return true se o ficheiro existe e está bloqueado
     */
    private static boolean isFicheiroLocked(final File file) {
        if (file == null || !file.exists()) return false;
        try {
            // Opening in "rw" mode throws for read-only or exclusively opened files, and that
            // throw is reported as locked. The lock is released at once, since this is only a
            // probe.
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
                java.nio.channels.FileLock lock = raf.getChannel().tryLock();
                if (lock != null) {
                    lock.release();
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a lock already held inside this JVM, is treated as locked.
            return true;
        }
    }

    // ── Forçar checkin ───────────────────────────────────────────────────────

    /**
     * Força o checkin de um documento ao servidor sem fechar a aplicação.
     * Deteta automaticamente se o ficheiro foi modificado (compara timestamps)
     * e faz o checkin de acordo: com upload se aberto em escrita e modificado,
     * sem upload nos restantes casos.
     *
     * O checkin é executado em thread de fundo com cursor de espera.
     * No fim mostra um diálogo de sucesso ou de erro.
     *
     * @param f documento selecionado
     * @param parent componente pai para diálogos e cursor
     * @param aoTerminar callback a executar no EDT após a operação (pode ser null)
     */
    public static void forcarCheckin(final AIRCFile f,
                                      final Component parent,
                                      final Runnable aoTerminar) {
        // parent must not be null from here on, because the wait cursor is set on it.
        if (f == null) return;

        String nome = nomeDocumento(f);

        // Determina se o ficheiro foi alterado desde o último checkout/checkin
        boolean upload = "W".equalsIgnoreCase(f.getAccessType())
                && f.getTempFile() != null
                && f.getTempFile().lastModified() != f.getLastModified();

        // Cursor de espera
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // upload is decided on the calling thread before the work starts. It is true only for "W"
        // access, in any case, when the temp file's modification time differs from the stored one.
        new Thread(() -> {
            boolean sucesso = false;
            try {
                // The ODT form template subtype has its own checkin path, so it is tested before
                // the generic one.
                if (f instanceof AIRCFileModeloFormOdt) {
                    sucesso = CtrlFileServer.checkinModeloFormOdt(
                            (AIRCFileModeloFormOdt) f, upload);
                } else {
                    sucesso = CtrlFileServer.checkin(f, upload, false);
                }
            } catch (Exception ex) {
                // An exception counts as a failed checkin, and the user sees the error dialog.
                LOGGER.error("[ForcarCheckin] Erro inesperado: {}", ex.getMessage(), ex);
            }

            final boolean ok = sucesso;
            // The cursor reset and the dialog run on the EDT. aoTerminar runs directly, after the
            // user closes the modal dialog.
            javax.swing.SwingUtilities.invokeLater(() -> {
                parent.setCursor(Cursor.getDefaultCursor());
                if (ok) {
                    JOptionPane.showMessageDialog(parent,
                            msgHtml("Checkin do documento <b>\"" + nome + "\"</b> realizado com sucesso."),
                            "Checkin conclu\u00eddo",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(parent,
                            msgHtml("N\u00e3o foi poss\u00edvel realizar o checkin do documento <b>\""
                                    + nome + "\"</b>.<br><br>Verifique a liga\u00e7\u00e3o ao servidor e tente novamente."),
                            "Erro no checkin",
                            JOptionPane.ERROR_MESSAGE);
                }
                if (aoTerminar != null) aoTerminar.run();
            });
        }, "forcar-checkin").start();
    }

    /**
     * Envolve uma mensagem em HTML para uso num JOptionPane.
     * @param conteudo texto principal já em HTML simples
     * @return mensagem formatada
     */
    private static String msgHtml(final String conteudo) {
        // JOptionPane renders text starting with "<html>" as HTML. The font here is written
        // literally, so a change to TIPO_LETRA_APP does not reach these dialogs.
        return "<html><body style=\"font-family:'Segoe UI'; font-size:13px;\">"
                + conteudo
                + "</body></html>";
    }    
}
