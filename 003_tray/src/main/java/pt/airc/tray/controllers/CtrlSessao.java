/*
 * Tries to recover an expired server session with a single renew call. If no new session id
 * results, it can show a toast asking the user to authenticate in the browser. Callers pass in
 * what was already tried and get the updated flags back in Resultado, so a retry loop never renews
 * twice.
 */
package pt.airc.tray.controllers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;

public class CtrlSessao {

  private static final Logger LOGGER = LoggerFactory.getLogger(CtrlSessao.class.getCanonicalName());

  private CtrlSessao() {
    // Utility Class
  }

  /**
   * Immutable result holding the new session id, or null, plus the two attempt flags for the
   * caller's next call.
   */
  public static class Resultado {
    private final String ecmsi;
    private final boolean renewTentado;
    private final boolean newSessionTentado;

    public Resultado(String ecmsi, boolean renewTentado, boolean newSessionTentado) {
      this.ecmsi            = ecmsi;
      this.renewTentado     = renewTentado;
      this.newSessionTentado = newSessionTentado;
    }

    public String getEcmsi()            { return ecmsi; }
    public boolean isRenewTentado()     { return renewTentado; }
    public boolean isNewSessionTentado(){ return newSessionTentado; }
  }

  /**
   * When renewJaTentado is true, no renew is made and the method goes straight to the failure
   * branch. newSessionJaTentado is only passed through unchanged.
   */
  public static Resultado tentarRecuperarSessao(
      String host,
      String contextPath,
      String login,
      String ecmsi,
      int origem,
      String contexto,
      boolean renewJaTentado,
      boolean newSessionJaTentado,
      String urlAuthCallback,
      boolean abrirBrowserSeNecessario,
      String nomeFicheiro,
      boolean mostrarToast,
      Runnable aoOcultarPermanentemente
  ) {
    String novoEcmsi = null;
    boolean renewTentado = renewJaTentado;

    if (!renewJaTentado) {
      renewTentado = true;
      novoEcmsi = CtrlFileServer.renovarSessao(host, contextPath, login, ecmsi);
    }

    // Null here covers both a renew that returned nothing and a renew that was skipped.
    if (novoEcmsi == null) {
      LOGGER.error("[" + contexto + "] RENEW_SESSION falhou. Sem ecmsi anterior válido - necessária reautenticação no browser para login: " + login);

      if (mostrarToast) {
        CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria(
            login, host, contextPath,
            urlAuthCallback,
            abrirBrowserSeNecessario,
            nomeFicheiro,
            aoOcultarPermanentemente
        );
      }
    }
    // The session id is null whenever recovery failed, and callers must check it before reusing
    // the session.
    return new Resultado(novoEcmsi, renewTentado, newSessionJaTentado);
  }
}
