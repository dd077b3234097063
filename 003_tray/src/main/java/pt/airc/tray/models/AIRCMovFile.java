/*
 * Holds the data for signing the document of one movement and runs that signing flow. signMovFile
 * downloads the document with CtrlFileServer.checkoutMov, accepts only a PDF on Windows, signs it
 * through CtrlPdfSigner.newPdfSignMovimento, uploads it again with checkinMov and deletes the
 * local copy. The exception field carries the error text between these steps, and any non-empty
 * value means failure. getTempDirectory builds a relative directory name from the sgdid parts and
 * the movid.
 */
package pt.airc.tray.models;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlPdfSigner;

public class AIRCMovFile extends AIRCBaseFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(AIRCMovFile.class.getCanonicalName());

	/**
	 * %1$s to %3$s take the first three sgdid parts and %4$s takes the movid, all joined with no
	 * separator between them.
	 */
	private static final String TEMPORARY_DIRECTORY_SIGN_MOV = "AIRC" + File.separator + "AIRCtray" + File.separator
			+ "SIGN" + File.separator + "MOVCORRENTE_%1$s%2$s%3$s%4$s" + File.separator;

	private String host;
	private String contextPath;
	private String sourceApp;
	private boolean isIntranet; // esta em rede interna
	// parametros GD
	private String ecmsi;
	private String sgdid;
	private String movid;
	private String ch_sgdid;
	private String ch_movid;
	// parametros GD
	private String formtoken;

	private boolean wasSigned;
	/**
	 * An empty value means no error; the no-argument constructor leaves it null, and signMovFile
	 * fails whenever it is non-empty.
	 */
	private String exception;
	private String chFullPathCertificadoGd;
	private File certificadoFile;

	public AIRCMovFile() {
	}

	public AIRCMovFile(String host, String contextPath, String sourceApp, boolean isIntranet, String sgdid,
			String movid, String ch_sgdid, String ch_movid, String formtoken) {
		super();
		this.host = host;
		this.contextPath = contextPath;
		this.sourceApp = sourceApp;
		this.isIntranet = isIntranet;
		this.sgdid = sgdid;
		this.movid = movid;
		this.ch_sgdid = ch_sgdid;
		this.ch_movid = ch_movid;
		this.formtoken = formtoken;
		this.wasSigned = false;
		this.exception = "";
		this.chFullPathCertificadoGd = "";
		this.certificadoFile = null;
	}

	// ------------------------------------------------------------------------------------------------
	// Métodos Auxiliares
	// ------------------------------------------------------------------------------------------------
	/**
	 * Executao fluxo de assinatura do Documento do movimento!!!
	 * 
	 * @param parametrosAssinatura informacoes do dispositivo de assinatura
	 * @return true se total sucesso!
	 * 
	 */
	public boolean signMovFile(final ParametrosAssinatura parametrosAssinatura ) {
		// The privileged block limits the permission checks for file and system-property access to
		// this code's own permissions.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				boolean success = false;
				// The download comes first because getCertificadoFileExtension reads the file it
				// leaves in certificadoFile; on failure no signing is tried.
				boolean resultadoCheckOutMov = CtrlFileServer.checkoutMov(AIRCMovFile.this);
				LOGGER.debug("resultado checkout do certificado do movimento:" + resultadoCheckOutMov);
				if (resultadoCheckOutMov == false) {
					AIRCMovFile.this.exception = "Não foi possível efetuar o download do certificado do movimento.";
					return false;
				}

				try {
					// A non-PDF name, for example cert.odt giving ODT, throws here, and the catch
					// turns the exception message into the error text.
					if (!"PDF".equalsIgnoreCase(getCertificadoFileExtension())) {
						success = false;
						throw new UnsupportedOperationException(
								"Esta funcionalidade não permite assinar ficheiros com extensão ".concat(getCertificadoFileExtension()));
					}

					final String osName = System.getProperty("os.name");
					if (!osName.toUpperCase().startsWith("WINDOWS")) {
						success = false;
						throw new UnsupportedOperationException(
								"Esta funcionalidade não permite assinar ficheiros no sistema operativo ".concat(osName));
					}

					success = CtrlPdfSigner.newPdfSignMovimento(AIRCMovFile.this, parametrosAssinatura);
				} catch (Exception e) {
					LOGGER.error("", e);
					AIRCMovFile.this.setException(e.getMessage());
					success = false;
				}
				// Overrides a true result from the signer whenever error text is present; the null
				// check covers the no-argument constructor.
				if (AIRCMovFile.this.getException() != null && AIRCMovFile.this.getException().length() > 0) {
					success = false;
				}

				// Checkin happens only after signing succeeds, and cleanup only after checkin
				// succeeds, so the local file remains after any failure.
				if (success) {
					// se a assinatura teve sucesso, realizar checkin do certificado
					boolean checkinResult = CtrlFileServer.checkinMov(AIRCMovFile.this);
					if (!checkinResult) {
						LOGGER.error("Não foi possível efetuar checkin do certificado do movimento");
						AIRCMovFile.this
								.setException("Não foi possível efetuar checkin do certificado do movimento");
						success = false;
					}
					if (success) {
						cleanupCertificado();
					}
				}
				return success;
			}
		});
	}

	/**
	 * The parent directory is removed only after the file itself is deleted, and only if that
	 * directory is then empty.
	 */
	private void cleanupCertificado() {
		final File tempFile = getCertificadoFile();
		if (tempFile != null) {
			if (tempFile.delete()) {
				final File parentFile = tempFile.getParentFile();
				parentFile.delete();

			}
		}
	}

	/**
	 * Splits sgdid on the pipe and keeps empty trailing parts. The first three parts are used only
	 * when there are at least four and the first four are all non-empty. For example, A|B|C|D with
	 * movid 7 gives MOVCORRENTE_ABC7, while A||C|D gives MOVCORRENTE_7. sgdid must not be null,
	 * because split is called on it directly.
	 */
	public String getTempDirectory() {
		String[] sgdidpartido = this.sgdid.split("\\|", -1);

		String codcapli = "";
		String tpreg = "";
		String documid = "";
		String copiaid = "";

		if (sgdidpartido != null && sgdidpartido.length >= 4 && sgdidpartido[0].length() > 0
				&& sgdidpartido[1].length() > 0 && sgdidpartido[2].length() > 0 && sgdidpartido[3].length() > 0) {
			codcapli = sgdidpartido[0];
			tpreg = sgdidpartido[1];
			documid = sgdidpartido[2];
			copiaid = sgdidpartido[3];
		}

		return String.format(TEMPORARY_DIRECTORY_SIGN_MOV, codcapli, tpreg, documid, movid);
	}

	// ------------------------------------------------------------------------------------------------
	// Getters & Setters Auxiliares
	// ------------------------------------------------------------------------------------------------

	public String getCertificadoFileExtension() {
		// Throws NullPointerException before checkout has set certificadoFile. For example,
		// doc.pdf gives PDF and doc gives an empty string.
		String fileName = getCertificadoFile().getName();
		int dotIndex = fileName.lastIndexOf('.');
		return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1).toUpperCase();
	}

	// ------------------------------------------------------------------------------------------------
	// Getters & Setters
	// ------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "AIRCFile [host=" + host + ", contextPath=" + contextPath + ", sourceApp=" + sourceApp
				+ ", isIntranet=" + isIntranet + ", ecmsi=" + ecmsi + ", sgdid=" + sgdid + ", movid=" + movid
				+ ", ch_sgdid=" + ch_sgdid + ", ch_movid=" + ch_movid + ", formtoken=" + formtoken + ", wasSigned="
				+ wasSigned + ", exception=" + exception + ", chFullPathCertificadoGd=" + chFullPathCertificadoGd
				+ ", fileCertificado=" + certificadoFile + "]";
	}

	@Override
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getSouceApp() {
		return sourceApp;
	}

	public void setSouceApp(String sourceApp) {
		this.sourceApp = sourceApp;
	}

	public boolean getIsIntranet() {
		return isIntranet;
	}

	public void setisIntranet(boolean isIntranet) {
		this.isIntranet = isIntranet;
	}

	public String getSgdid() {
		return sgdid;
	}

	public void setSgdid(String sgdid) {
		this.sgdid = sgdid;
	}

	public String getMovId() {
		return movid;
	}

	public void setMovId(String movid) {
		this.movid = movid;
	}

	@Override
	public String getNomeParaExibicao() {
		return "";
	}

	public String getChSgdid() {
		return ch_sgdid;
	}

	public void setChSgdid(String ch_sgdid) {
		this.ch_sgdid = ch_sgdid;
	}

	public String getChMovid() {
		return ch_movid;
	}

	public void setChMovid(String ch_movid) {
		this.ch_movid = ch_movid;
	}

	public String getFormtoken() {
		return formtoken;
	}

	public void setFormtoken(String formtoken) {
		this.formtoken = formtoken;
	}

	public void setChFullPathCertificadoGd(String chFullPathCertificadoGd) {
		this.chFullPathCertificadoGd = chFullPathCertificadoGd;
	}

	public String getChFullPathCertificadoGd() {
		return chFullPathCertificadoGd;
	}

	public File getCertificadoFile() {
		return certificadoFile;
	}

	public void setCertificadoFile(File certificadoFile) {
		this.certificadoFile = certificadoFile;
	}

	public void setWasSigned(boolean wasSigned) {
		this.wasSigned = wasSigned;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	@Override
	public String getEcmsi() {
		return ecmsi;
	}

	@Override
	public void setEcmsi(String ecmsi) {
		this.ecmsi = ecmsi;
	}

}
