/*
 * Holds the data for signing one generated file and runs its signing flow. signFileGen downloads
 * the file through CtrlFileServer.checkoutFileGen, accepts only a PDF on Windows, signs it through
 * CtrlPdfSigner.newPdfSignGen, uploads it again with checkinFileGen and then deletes the local
 * copy. Error text is shared through the exception field: every step writes to it, and any
 * non-empty value marks the run as failed. getDadosjsonAsObject decodes the dadosjson payload, and
 * getTempDirectory uses it to build a relative directory name from the file name it carries.
 */
package pt.airc.tray.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlPdfSigner;

public class AIRCFileGen extends AIRCBaseFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(AIRCFileGen.class.getCanonicalName());

	/**
	 * Positional pattern: %1$s receives the file name without its extension from getTempDirectory,
	 * giving a relative path that ends with the separator.
	 */
	private static final String TEMPORARY_DIRECTORY_SIGN_FILE_GEN = "AIRC" + File.separator + "AIRCtray" + File.separator
			+ "SIGN" + File.separator + "FILE_%1$s" + File.separator;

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
	private String dadosjson;
	private String formtoken;

	private boolean wasSigned;
	/**
	 * Error text for the caller; an empty value means no error, and signFileGen treats any
	 * non-empty value as failure. The no-argument constructor leaves it null.
	 */
	private String exception;
	private String chFullPathCertificadoGd;
	private File certificadoFile;

	public AIRCFileGen() {
	}

	public AIRCFileGen(String host, String contextPath, String sourceApp, boolean isIntranet, String sgdid,
			String movid, String ch_sgdid, String ch_movid, String dadosjson, String formtoken) {
		super();
		this.host = host;
		this.contextPath = contextPath;
		this.sourceApp = sourceApp;
		this.isIntranet = isIntranet;
		this.sgdid = sgdid;
		this.movid = movid;
		this.ch_sgdid = ch_sgdid;
		this.ch_movid = ch_movid;
		this.dadosjson = dadosjson;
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
	 * Executao fluxo de assinatura do File Gen!!!
	 * 
	 * @param parametrosAssinatura informacoes do dispositivo de assinatura
	 * @return true se total sucesso!
	 * 
	 */
	public boolean signFileGen(final ParametrosAssinatura parametrosAssinatura) {
		// Runs the whole flow inside doPrivileged, so the permission checks for the file and
		// system-property access stop at this code's own permissions and ignore its callers on the
		// stack.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				boolean success = false;
				// Checkout must come first, because the extension check below reads
				// certificadoFile; when the download fails, signing is never tried and the method
				// returns false with a message set.
				boolean resultadoCheckOut = CtrlFileServer.checkoutFileGen(AIRCFileGen.this);
				LOGGER.debug("resultado checkout do ficheiro:" + resultadoCheckOut);
				if (resultadoCheckOut == false) {
					AIRCFileGen.this.exception = "Não foi possível efetuar o download do ficheiro.";
					return false;
				}
				try {
					LOGGER.debug("EXTENSAOOOOOOOOOOOOOOOOOOO " + getCertificadoFileExtension());
					// Only PDF passes: a file named report.docx gives DOCX, and the message of the
					// thrown exception becomes the error text through the catch below.
					if (!"PDF".equalsIgnoreCase(getCertificadoFileExtension())) {
						success = false;
						throw new UnsupportedOperationException(
								"Esta funcionalidade não permite assinar ficheiros com extensão ".concat(getCertificadoFileExtension()));
					}

					final String osName = System.getProperty("os.name");
					// Any os.name that does not start with WINDOWS, ignoring case, ends the flow
					// here in the same way.
					if (!osName.toUpperCase().startsWith("WINDOWS")) {
						success = false;
						throw new UnsupportedOperationException(
								"Esta funcionalidade não permite assinar ficheiros no sistema operativo ".concat(osName));
					}

					success = CtrlPdfSigner.newPdfSignGen(AIRCFileGen.this, parametrosAssinatura );
				} catch (Exception e) {
					LOGGER.error("", e);
					AIRCFileGen.this.setException(e.getMessage());
					success = false;
				}
				// Forces failure whenever the error text is non-empty, even if the signer returned
				// true; the null check covers objects built with the no-argument constructor.
				if (AIRCFileGen.this.getException() != null && AIRCFileGen.this.getException().length() > 0) {
					success = false;
				}

				// Checkin runs only after a successful signing, and the local copy is deleted only
				// when checkin also succeeds, so after any failure the downloaded file stays on
				// disk.
				if (success) {
					// se a assinatura teve sucesso, realizar checkin do ficheiro
					boolean checkinResult = CtrlFileServer.checkinFileGen(AIRCFileGen.this);
					if (!checkinResult) {
						LOGGER.error("Não foi possível efetuar checkin do certificado do movimento");
						AIRCFileGen.this.setException("Não foi possível efetuar checkin do certificado do movimento");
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
	 * Deletes the local file first and its parent directory only if that worked. File.delete
	 * removes a directory only when it is empty, so any other file left there keeps the directory.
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
	 * Strips any path and the last extension from nomeficheiro and fills the pattern. For example,
	 * docs/relatorio.final.pdf gives relatorio.final, so the result is AIRC, AIRCtray, SIGN and
	 * FILE_relatorio.final joined by the separator. The key must be present and the name must
	 * contain a dot, because substring is called with the index of the last dot.
	 */
	public String getTempDirectory() {
		JsonObject dadosjson = getDadosjsonAsObject();
		String name = baseName(dadosjson.get("nomeficheiro").getAsString());
		int index = name.lastIndexOf('.');
		String nameWithoutExtension = name.substring(0, index);

		return String.format(TEMPORARY_DIRECTORY_SIGN_FILE_GEN, nameWithoutExtension);
	}

	/**
	 * Cuts at the last slash or backslash, so both separators work; when there is neither, sep is
	 * -1 and the whole name comes back.
	 */
	private static String baseName(String name) {
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(sep + 1);
	}

	/**
	 * Decodes the Base64 text as UTF-8 and parses it with Gson. A null or empty field, bad JSON or
	 * a decoding error each give a new empty JsonObject, and the last two are logged as well.
	 */
	public JsonObject getDadosjsonAsObject() {
		try {
			if (dadosjson != null && !dadosjson.isEmpty()) {
				byte[] decodedBytes = Base64.decodeBase64(dadosjson.getBytes("UTF-8"));
					String jsonString = new String(decodedBytes, "UTF-8");
				Gson gson = new Gson();
				return gson.fromJson(jsonString, JsonObject.class);
			}
		} catch (JsonSyntaxException e) {
			LOGGER.error("Error parsing dadosjson JSON: ", e);
		} catch (Exception e) {
			LOGGER.error("Error decoding Base64 dadosjson: ", e);
		}
		return new JsonObject();
	}

	// ------------------------------------------------------------------------------------------------
	// Getters & Setters Auxiliares
	// ------------------------------------------------------------------------------------------------

	public String getCertificadoFileExtension() {
		// Throws NullPointerException while certificadoFile is unset. For example, cert.v2.pdf
		// gives PDF, and a name without a dot gives an empty string.
		String fileName = getCertificadoFile().getName();
		LOGGER.debug("FILENAME PASSO1:" + fileName);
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
				+ ", ch_sgdid=" + ch_sgdid + ", ch_movid=" + ch_movid + ", dadosjson=" + dadosjson + ", formtoken="
				+ formtoken + ", wasSigned=" + wasSigned + ", exception=" + exception + ", chFullPathCertificadoGd="
				+ chFullPathCertificadoGd + ", fileCertificado=" + certificadoFile + "]";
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

	@Override
	public String getNomeParaExibicao() {
		return "";
	}

	public void setMovId(String movid) {
		this.movid = movid;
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

		public String getDadosjson() {
		return dadosjson;
	}

	public void setDadosjson(String dadosjson) {
		this.dadosjson = dadosjson;
	}
}
