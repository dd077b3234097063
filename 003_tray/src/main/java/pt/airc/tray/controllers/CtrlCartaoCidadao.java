package pt.airc.tray.controllers;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.exceptions.CitizenCardException;

/**
 * Classe controladora do cartão de cidadão
 * 
 */
public class CtrlCartaoCidadao {

    private static final Logger LOGGER = LoggerFactory.getLogger(CtrlCartaoCidadao.class.getCanonicalName());

    //Constantes usadas para definir o uso da password do cartão
    public static final int PIN_USAGE_CODE_AUTH = 0x1;
    public static final int PIN_USAGE_CODE_SIGN = 0x2;
    public static final int PIN_USAGE_CODE_ADDRESS = 0x3;

    /**
     * null means the native library loaded. Otherwise this holds the error that every constructor
     * reports.
     */
    private static Throwable libLoadError = null;

    static {
        try {
            /**
             * Carrega biblioteca cartão cidadão
             */
            System.loadLibrary("pteidlibj");
        }
        catch (UnsatisfiedLinkError e) {
            libLoadError = e;
            // On Windows this tries System32 under windir, using the platform file name, for
            // example "pteidlibj.dll". Success clears the first error. On other systems the first
            // error stays.
            try {
                if (System.getProperty("os.name").contains("Windows")) {
                    System.load(System.getenv("windir") + "\\system32\\" + System.mapLibraryName("pteidlibj"));
                    libLoadError = null;
                }
            } catch (UnsatisfiedLinkError e1) {
                libLoadError = e1;
            }
        }
        catch(Exception e) {
            // Catches other failures from loading, such as a SecurityException.
            libLoadError = e;
        }
    }


    /**
     * Verifica se a biblioteca do cartão foi carregada
     * @throws CitizenCardException se a biblioteca não foi carregada
     */
    public CtrlCartaoCidadao() throws CitizenCardException {
        if (libLoadError != null) {
            String msg = libLoadError.getMessage();
            // An "already loaded" error, meaning the library is bound to another class loader,
            // gets message ErroCC.-2. Any other error gets ErroCC.-1.
            if (msg.contains("already loaded")) {
                msg = ResourceBundle.getBundle("messages").getString("ErroCC.-2") + " (" + msg + ")";
            } else {
                msg = ResourceBundle.getBundle("messages").getString("ErroCC.-1") + " (" + msg + ")";
            }

            // The stored error itself is passed on as the cause.
            throw new CitizenCardException(msg, libLoadError);
        }
    }
}
