/*
 * AIRCFile holds the state of one document fetched from a document server: the keys that identify
 * it (sgdid, anxid, movid and others), its local temporary copy and a set of lifecycle flags.
 * openFile checks the document out through CtrlFileServer only when no temp copy exists, then
 * picks an editor from the upper-cased file extension. signFile always checks out, signs PDFs only
 * on Windows through CtrlPdfSigner, then checks in and deletes the temp copy. The controllers
 * receive this object and share its flags (accessType, wasCheckedOut, wasClosed, wasCheckedIn) and
 * its exception text; any non-empty exception text turns a result into false. getTempDirectory
 * derives a relative temp path from sgdid, and forceCheckIn uploads the copy in a background
 * thread.
 */
package pt.airc.tray.models;

import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.internal.StringUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.controllers.AcoesFicheirosAIRCtray;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlMicrosoftOffice;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.controllers.CtrlPdfSigner;
import pt.airc.tray.dialogs.JProgressBarEnviaDocumentos;
import pt.airc.tray.enums.ApplicationType;
import pt.airc.tray.util.Conversor;
import pt.airc.tray.websockets.WebSocketMessage;

/**
 * Esta classe representa um ficheiro que foi pedido para ser editado/consultado/assinado/
 * Contem uma série de funcionalidades, de forma a facilitar o uso nas restantes camadas.
 * 
 */
public class AIRCFile extends AIRCBaseFile {

	
	/**
	 * The logger is keyed by the canonical class name, so log configuration must use the fully
	 * qualified name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AIRCFile.class.getCanonicalName());
	
	

	//Essencial :
	private String host;
	private String contextPath;
	private String sourceApp;
	private boolean isIntranet;
	private String ecmsi; // Id do repositório documental (ECMSI-DocuShare ou AcessId-DocJet)

	/**
	 * Pipe-separated key read by getTempDirectory, which needs at least three segments with a
	 * numeric third segment, for example "AB|X|12" or "AB|X|12|3".
	 */
	private String sgdid;
	private String ch_sgdid_at;
	private String anxid;
	private String movid;
	
	private String formtoken;
		
	//Temporário
	private String accessType; //R=Read/W=Write
	/**
	 * forceCheckIn only checks in when this flag is set, so a failed checkout never leads to an
	 * upload from there.
	 */
	private boolean wasCheckedOut;
	private boolean wasCheckedIn;
	private boolean isOpen;
	private boolean wasClosed;
	private boolean wasSigned;
	private boolean isToSign;
	private boolean overwrite;
	/**
	 * Holds error text, not a Throwable; an empty string means no error, and openFile and signFile
	 * treat any non-empty value as failure.
	 */
	private String exception;
	
	//Ficheiro
	private File originalFile;
	private File tempFile;
	private String filenameCheckout="";
	private String filenameCheckoutExtension="";
	
	private long lastModified;
	
	/**
	 * Set by openFile to the program that opened the file; tryToCloseFile uses it to pick the
	 * controller that closes it.
	 */
	private ApplicationType applicationType;


	/**
	 * Unlike the full constructor, this one leaves accessType, exception and applicationType null
	 * and overwrite false; only the two filenameCheckout fields start as empty strings.
	 */
	public AIRCFile() {
		super();
	}

	/**
	 * CONSTRUTOR completo da classe
	 * @param host
	 * @param contextPath
	 * @param sourceApp
	 * @param isIntranet
	 * @param sgdid
	 * @param ch_sgdid_at
	 * @param anxid
	 * @param movid
	 * @param formtoken
	 * @param isToSign
	 */
	public AIRCFile(String host, String contextPath, String sourceApp, boolean isIntranet , String sgdid, String anxid, String movid, String formtoken, boolean isToSign, String ch_sgdid_at) {
		// The parameter order differs from the javadoc: ch_sgdid_at is the last argument, after
		// isToSign.
		super();

		this.host = host;
		this.contextPath = contextPath;
		this.sourceApp = sourceApp;
		this.isIntranet = isIntranet;

		this.sgdid = sgdid;
		this.ch_sgdid_at = ch_sgdid_at;
		this.anxid = anxid;
		this.movid = movid;
		this.formtoken = formtoken;
		
		//Inicialização
		this.originalFile = null;
		this.tempFile = null;
		this.lastModified = 0L;
		// Empty means neither read nor write; checkout and error paths later set it to "R" or "W".
		this.accessType = ""; 
		this.wasCheckedOut = false;
		this.isOpen = false;
		this.wasClosed = false;
		this.wasCheckedIn = false;
		this.wasSigned = false;
		this.isToSign = isToSign;
		// Overwrite starts enabled in this constructor only.
		this.overwrite = true;
		this.exception = "";
		
		this.applicationType = ApplicationType.NONE;
	}


	//
	//Atributos de classe
	//=====================

	private static final String TEMPORARY_DIRECTORY = "AIRC".concat(File.separator).concat("AIRCtray").concat(File.separator).concat("DOCCORRENTE_%1$s%2$s%3$d%4$d").concat(File.separator).concat("%5$s");
	/**
	 * Placeholders are 1 codcapli, 2 tpreg, 3 documid, 4 copiaid and 5 anxid, and the two numbers
	 * run together: sgdid "AB|X|12|3" with anxid "7" gives
	 * "AIRC/AIRCtray/SIGN/DOCCORRENTE_ABX123/7" on Unix; the unsigned template gives the same path
	 * without "SIGN".
	 */
	private static final String TEMPORARY_DIRECTORY_SIGN = "AIRC".concat(File.separator).concat("AIRCtray").concat(File.separator).concat("SIGN").concat(File.separator).concat("DOCCORRENTE_%1$s%2$s%3$d%4$d").concat(File.separator).concat("%5$s");
	/**
	 * Same layout as the sign template, but with a MOVCORRENTE prefix and movid as the last
	 * segment.
	 */
	private static final String TEMPORARY_DIRECTORY_SIGN_MOV = "AIRC".concat(File.separator).concat("AIRCtray").concat(File.separator).concat("SIGN").concat(File.separator).concat("MOVCORRENTE_%1$s%2$s%3$d%4$d").concat(File.separator).concat("%5$s");
	/**
	 * getFileSignDir appends this directly to java.io.tmpdir and adds no separator of its own.
	 */
	private static final String TEMPORARY_DIRECTORY_SIGN_SIGNED_FILES = "AIRC".concat(File.separator).concat("AIRCtray").concat(File.separator).concat("SIGN");

	
	
	
	//
	//Metodos
	//================

	/**
	 * Faz checkout do ficheiro (se necessário) e abre-o com a aplicação adequada à extensão.
	 * @return true se o ficheiro foi aberto
	 */
	public boolean openFile() {

		//Tem de abrir com permissões máximas
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				boolean ret = false;

				// A temp copy that already exists is reopened as it is, with no new checkout and
				// no change to wasCheckedOut.
				if (getTempFile() == null || !getTempFile().exists()) {

					// A failed checkout marks the file as read, closed and checked in, then
					// returns false without setting an exception message.
					if (!CtrlFileServer.checkout(AIRCFile.this)) {

						setAccessType("R");
						setWasClosed(true);
						setWasCheckedIn(true);

						return false;
					}

					setWasCheckedOut(true);
				}

				try {
					// The extension is upper-cased, so "report.Docx" matches "DOCX"; Word and
					// Excel formats try Microsoft Office first, then switch applicationType to
					// OPENOFFICE and try that instead.
					switch (getFileExtension( )) {

					case "RTF":
					case "DOC":
					case "DOT":
					case "DOCX":
					case "DOTX":
					case "DOCM":
					case "DOTM":
						setApplicationType(ApplicationType.WORD);
						ret = CtrlMicrosoftOffice.open(AIRCFile.this);
						if (!ret) {
							setApplicationType(ApplicationType.OPENOFFICE);
							ret = CtrlOpenOffice.openWithOpenOffice(AIRCFile.this);
						}
						break;

					case "XLS":
					case "XLSM":
					case "XLT":
					case "XLTM":
					case "XLSX":
					case "XLTX":
						setApplicationType(ApplicationType.EXCEL);
						ret = CtrlMicrosoftOffice.open(AIRCFile.this);
						if(!ret){
							setApplicationType(ApplicationType.OPENOFFICE);
							ret = CtrlOpenOffice.openWithOpenOffice(AIRCFile.this);
						}
						break;

					// These formats go straight to OpenOffice, with no Microsoft Office attempt.
					case "ODT":
					case "OTT":
					case "SWX":
					case "ODS":
					case "OTS":
					case "SXC":
						setApplicationType(ApplicationType.OPENOFFICE);
						ret = CtrlOpenOffice.openWithOpenOffice(AIRCFile.this);
						break;



					// Any other extension, including an empty one, goes to the platform default
					// handler; this branch sets isOpen and clears wasClosed itself.
					default:
						Desktop.getDesktop().open(AIRCFile.this.getTempFile());
						AIRCFile.this.setOpen(true);
						AIRCFile.this.setWasClosed(false);
						ret = true;
						break;
					}

				} catch (Exception e) {
					// Exceptions from the desktop handler or a controller are turned into
					// exception text, and the file is marked closed and read-only.
					LOGGER.error("Encontrado um erro:",e);

					setException(e.getMessage());
					setWasClosed(true);
					setAccessType("R");

				}

				// A failure with no message, including an exception whose getMessage() is null,
				// gets a generic text; any message, even one left by an earlier call since the
				// field is not cleared here, forces false.
				if (!ret && (getException() == null || getException().length()==0)) setException("Não foi possível abrir o ficheiro.");
				if (getException() != null && getException().length() > 0) ret = false;

				return ret;
			}
		});

	}


	/**
	 * Only an open file of type OPENOFFICE, WORD or EXCEL is passed to a controller; the returned
	 * value is false in every case.
	 */
	public boolean tryToCloseFile() {

		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				boolean ret = false;

				if (isOpen() && getApplicationType() == ApplicationType.OPENOFFICE) {

					CtrlOpenOffice.tryToCloseFile(AIRCFile.this);

				} else if (isOpen() && (getApplicationType() == ApplicationType.WORD || getApplicationType() == ApplicationType.EXCEL)) {

					CtrlMicrosoftOffice.tryToCloseFile(AIRCFile.this);

				}
				return ret;
			}
		});
	}



	/**
	 * Unlike openFile, this checks out on every call, even when a temp copy already exists.
	 */
	public boolean signFile(ParametrosAssinatura parametrosAssinatura) {

		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				boolean ret = false;

				//FAÇO CHECKOUT DO FICHEIRO
				boolean resultadoCheckOut = CtrlFileServer.checkout(AIRCFile.this);
				LOGGER.debug("resultado checkout:"+resultadoCheckOut);

				if( resultadoCheckOut ){

					//Isto só indica que o ficheiro que resultou do checkout tem acesso para escrita no win explorer
					setAccessType("W");

					//Necessário porque vamos ter que escrever em ficheiro para meter a imagem da assinatura
					AIRCFile.this.getTempFile().setWritable(true);
					setWasCheckedOut(true);

					try {

						switch (getFileExtension()) {
						case "PDF":

							// The operating system check matches a case-insensitive prefix, so any
							// os.name that starts with "Windows" passes.
							String osName = System.getProperty("os.name");
							if(! osName.toUpperCase().startsWith("WINDOWS")){ 
								ret=false;
								throw new UnsupportedOperationException("Esta funcionalidade não permite assinar ficheiros no sistema operativo ".concat(osName));
							}

							ret = CtrlPdfSigner.newPdfSign(AIRCFile.this,parametrosAssinatura);


							break;

						// Every extension other than PDF, including an empty one, is rejected by
						// throwing; the catch below records the message.
						default:
							ret = false;
							throw new UnsupportedOperationException("Esta funcionalidade não permite assinar ficheiros com extensão ".concat(getFileExtension()));
						}

					} catch (Exception e) {
						// The catch resets accessType to "R" and marks the file closed.
						LOGGER.error("",e);

						setException(e.getMessage());
						setWasClosed(true);
						setAccessType("R");

						ret = false;
					}

					// The checkin runs only when signing succeeded with no message recorded. The
					// temp file is removed after a successful checkin or a failed signing; a
					// signed file whose checkin failed stays on disk.
					if( getException() != null && getException().length() > 0 ) ret = false;

					//SE NÃO EXISTIR EXCEÇÕES ENTÃO VAI GUARDAR ALTERAÇÕES DOCUMENTO
					if( ret ){
						// The upload flag comes from accessType, which this method set to "W"
						// before signing; the final argument is true here and false in
						// forceCheckIn.
						boolean checkinResult = CtrlFileServer.checkin(AIRCFile.this,"W".equalsIgnoreCase(getAccessType()),true);
						setWasCheckedIn(checkinResult);
						// The checkin message is prefixed to any earlier message, and the method
						// returns false.
						if  (!checkinResult ) {
							LOGGER.error("Não foi possível efetuar checkin do ficheiro"+getException());
							setException("Não foi possível efetuar checkin do ficheiro."+getException());
							ret = false;
						} else {
							cleanupFile();
						}

					}else{
						//LIMPA PASTAS
						cleanupFile();
					}

				}else{
					// A failed checkout leaves no temp copy to clean, and like openFile it returns
					// false without an exception message.
					setAccessType("R");
					setWasClosed(true);
					setWasCheckedIn(true);
					return false;
				}

				return ret;
			}
		});

	}


	/**
	 * ASSINA MULTIPLOS DOCUMENTOS
	 * @param sgdids ids dos ficheiros SGDID
	 * @param ch_sgdids ids dos ficheiro CH_SGDID
	 * @param dadosDocs matadados dos ficheiros
	 * @return
	 */
	public boolean signFiles(String[] sgdids, String[] ch_sgdids,JsonObject[] dadosDocs, WebSocketMessage message, ChannelHandlerContext ctx,JsonObject ficheirosOrganizadosTipoDocumento) {

		// Runs the multi-document flow with full permissions; the result is the success flag of
		// the progress dialog built in checkoutMultiFiles.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				JProgressBarEnviaDocumentos progressDocs = new JProgressBarEnviaDocumentos();
				return checkoutMultiFiles(sgdids,ch_sgdids,progressDocs,message,ctx,ficheirosOrganizadosTipoDocumento);
			}
		});

	}

	/**
	 * FAZ CHECKOUT DE MULTI DOCUMENTOS
	 * @param sgdids
	 * @param ch_sgdids
	 * @param ficheirosOrganizadosTipoDocumento
	 * @return
	 */
	public boolean checkoutMultiFiles(String[] sgdids,String[] ch_sgdids,JProgressBarEnviaDocumentos progressDocs,WebSocketMessage message,ChannelHandlerContext ctx,JsonObject ficheirosOrganizadosTipoDocumento){


		// The dialog is built from the id arrays, this object, the websocket message, the channel
		// context and the grouped file data.
		progressDocs = new JProgressBarEnviaDocumentos(sgdids,ch_sgdids,AIRCFile.this,message,ctx,ficheirosOrganizadosTipoDocumento);
		progressDocs.setEnviaOuRecebe(false);

		progressDocs.setVisible(true);

		// The success flag is read as soon as setVisible returns.
		return progressDocs.getDocsInfo().isSuccess();
	}

	/**
	 * LIMPA PASTA DIRETORIO PARA ASSINATURA DE DOCUMENTOS
	 * @throws IOException 
	 */
	public void cleanSIGNDirFolder(String funcao) throws IOException{
		// The funcao value is used only in the log line.
		LOGGER.debug("A LIMPAR PASTA na FUNCAO("+funcao+")");
		//LIMPA PASTA TEMPORARIA DE assinaturas documentos com sucesso ou limpeza automatica que fica aberto acima da informação n ecessaria
		try{
			// FileUtils.cleanDirectory throws when the directory is missing or is not a directory,
			// and this method handles both cases by creating it.
			FileUtils.cleanDirectory(new File(getFileSignDir()));
		}catch(Exception ex){
			LOGGER.debug("Ups a pasta não existe vou criar");
			File directory = new File (getFileSignDir());
			// Se o diretório não existe, cria-o
			if (!directory.exists()) directory.mkdir();
		}
	}


	/**
	 * The parent directory is tried only after the file itself was deleted, and File.delete
	 * removes it only when it is empty.
	 */
	public void cleanupFile() {
		File file = this.getTempFile();
		if (file != null && file.delete()) {
			File f = file.getParentFile();
			f.delete();
		}
	}


	/**
	 * Returns at once; the checkin runs in a new thread, so the caller cannot tell when or whether
	 * it finished.
	 */
	public void forceCheckIn() {
		LOGGER.info("A executar forceCheckIn");


		//Checkin executado numa thread isolada
		Thread t = new Thread(() -> {
			// Nothing happens unless a temp copy exists on disk and this object did the checkout.
			if (AIRCFile.this.getTempFile() != null && AIRCFile.this.getTempFile().exists() && wasCheckedOut()) {

				// Only write access uploads content; the state flags below are set whatever
				// checkin returns.
				boolean upload = getAccessType().equalsIgnoreCase("W");

				CtrlFileServer.checkin(AIRCFile.this,upload,false);

				setAccessType("R");
				setWasClosed(true);
				setWasCheckedIn(true);

			}
		});

		t.start();

	}



	/**
	 * Example: sgdid "AB|X|12|3" gives codcapli "AB", tpreg "X", documid 12 and copiaid 3, so the
	 * directory segment is DOCCORRENTE_ABX123.
	 */
	public String getTempDirectory() {
	    String res = "";

	    if (sgdid == null)
	        throw new IllegalArgumentException("sgdid não pode ser nulo.");

	    // A limit of -1 keeps trailing empty segments, so "AB|X|12|" still has four segments, with
	    // an empty fourth.
	    String[] sgdidpartido = sgdid.split("\\|", -1);

	    if (sgdidpartido.length < 3)
	        throw new IllegalArgumentException("sgdid mal formado (esperados pelo menos 3 segmentos separados por '|'): " + sgdid);

	    if (!Conversor.isNumerico(sgdidpartido[2]))
	        throw new IllegalArgumentException("sgdid contém segmento não numérico na posição 2: " + sgdid);

	    String codcapli = "";
	    String tpreg = "";
	    int documid = 0;
	    int copiaid = 0;

	    // If the first or second segment is empty, or documid is not positive, all parts keep
	    // their defaults: "|X|5" yields "DOCCORRENTE_00". A fourth segment that is not numeric
	    // makes Integer.parseInt throw NumberFormatException.
	    if (sgdidpartido[0].length() > 0 && sgdidpartido[1].length() > 0 && Integer.parseInt(sgdidpartido[2]) > 0) {
	        codcapli = sgdidpartido[0];
	        tpreg = sgdidpartido[1];
	        documid = Integer.parseInt(sgdidpartido[2]);

	        if (sgdidpartido.length >= 4 && sgdidpartido[3].length() > 0)
	            copiaid = Integer.parseInt(sgdidpartido[3]);
	    }

	    // Rejects parts that would add or climb path levels before they are formatted into the
	    // path.
	    validaNomePasta(codcapli, "sgdid");
	    validaNomePasta(tpreg, "sgdid");

		// Signing uses the MOV template when movid is non-empty and the anxid template otherwise;
		// editing always uses anxid.
		if (isToSign) {
		    if (!StringUtil.isNullOrEmpty(movid)) {
		        validaNomePasta(movid, "movid");
		        res = String.format(TEMPORARY_DIRECTORY_SIGN_MOV, codcapli, tpreg, documid, copiaid, movid);
		    } else {
		        // A null anxid passes validation, and String.format writes it as "null".
		        validaNomePasta(anxid, "anxid");
		        res = String.format(TEMPORARY_DIRECTORY_SIGN, codcapli, tpreg, documid, copiaid, anxid);
		    }
		} else {
	        validaNomePasta(anxid, "anxid");
	        res = String.format(TEMPORARY_DIRECTORY, codcapli, tpreg, documid, copiaid, anxid);
	    }

	    return res;
	}


	/**
	 * Null and empty values pass; only values containing either slash or the platform separator,
	 * and the exact names "." and "..", are rejected.
	 */
	private static void validaNomePasta(String valor, String campo) {
		if (valor != null && (valor.indexOf('/') >= 0 || valor.indexOf('\\') >= 0
				|| valor.indexOf(File.separatorChar) >= 0 || ".".equals(valor) || "..".equals(valor)))
			throw new IllegalArgumentException(campo + " contém um nome de pasta inválido: " + valor);
	}


	public String getFileSignDir() {
		return System.getProperty("java.io.tmpdir")+TEMPORARY_DIRECTORY_SIGN_SIGNED_FILES;
	}


	/**
	 * Requires tempFile to be set. Only the text after the last dot counts: "a.tar.gz" gives "GZ",
	 * ".bashrc" gives "BASHRC", and "README" gives "".
	 */
	public String getFileExtension() {
		String fileName = getTempFile().getName();
		int dotIndex = fileName.lastIndexOf('.');		
		return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1).toUpperCase();
	}


	public String getURL() throws IOException {
		StringBuffer sbTmp = new StringBuffer("file:///");
		sbTmp.append(getTempFile().getCanonicalPath().replace('\\','/'));
		return sbTmp.toString();
	}



	/**
	 * Renames by copying to parent/nomeNovo.extensao and then deleting the source; an existing
	 * file with the target name is overwritten by the copy.
	 */
	public File renomeiaFicheiroEliminaOriginal(File ficheiroOriginal, String nomeNovo, String extensao) throws IOException {
		LOGGER.debug("A RENOMEAR FICHEIRO ASSINADO: "+ficheiroOriginal.getAbsolutePath());

		if (!ficheiroOriginal.exists()) 
			throw new IOException("Ficheiro assinado não encontrado para renomear: "+ficheiroOriginal.getAbsolutePath());

		String diretoriaPai = ficheiroOriginal.getParent();

		File ficheiroRenomeado = new File( diretoriaPai.concat(File.separator).concat(nomeNovo).concat(".").concat(extensao) );

		FileUtils.copyFile(ficheiroOriginal, ficheiroRenomeado);

		//ELIMINA FICHEIRO ORIGINAL
		ficheiroOriginal.delete();

		return ficheiroRenomeado;
	}





	//
	//Overrides
	//========================

	@Override
	public String toString() {
		// File fields are printed as absolute paths, or as "null" when unset.
		final StringBuilder sb = new StringBuilder();
		sb.append("AIRCFile [host=").append(host)
		.append(", contextPath=").append(contextPath)
		.append(", sourceApp=").append(sourceApp)
		.append(", isIntranet=").append(isIntranet)
		.append(", ecmsi=").append(ecmsi)
		.append(", sgdid=").append(sgdid)
		.append(", ch_sgdid_at=").append(ch_sgdid_at)
		.append(", anxid=").append(anxid)
		.append(", movid=").append(movid)
		.append(", formtoken=").append(formtoken)
		.append(", accessType=").append(accessType)
		.append(", wasCheckedOut=").append(wasCheckedOut)
		.append(", wasCheckedIn=").append(wasCheckedIn)
		.append(", isOpen=").append(isOpen)
		.append(", wasClosed=").append(wasClosed)
		.append(", wasSigned=").append(wasSigned)
		.append(", isToSign=").append(isToSign)
		.append(", overwrite=").append(overwrite)
		.append(", exception=").append(exception)
		.append(", originalFile=").append(originalFile != null ? originalFile.getAbsolutePath() : "null")
		.append(", tempFile=").append(tempFile != null ? tempFile.getAbsolutePath() : "null")
		.append(", lastModified=").append(lastModified)
		.append(", applicationType=").append(applicationType)
		.append(", filenameCheckout=").append(filenameCheckout)
		.append(", filenameCheckoutExtension=").append(filenameCheckoutExtension)
		.append("]");

		return sb.toString();
	}


	//
	//Getters and setters
	//========================
	//


	/**
	 * @return the host
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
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


	public String getSouceApp() { return sourceApp; }
	public void setSouceApp(String sourceApp) { this.sourceApp = sourceApp; }


	/**
	 * @return the isIntranet
	 */
	public boolean getIsIntranet() {
		return isIntranet;
	}

	/**
	 * @param isIntranet the isIntranet to set
	 */
	public void setisIntranet(boolean isIntranet) {
		this.isIntranet = isIntranet;
	}


	public String getSgdid() {
		return sgdid;
	}

	public void setSgdid(String sgdid) {
		this.sgdid = sgdid;
	}

	@Override
	public String getNomeParaExibicao() {
		// The display name is computed by AcoesFicheirosAIRCtray from this object's data, not
		// stored here.
		return AcoesFicheirosAIRCtray.nomeDocumento(AIRCFile.this);
	}

	public String getChSgdidAt() {
		return ch_sgdid_at;
	}

	public void setChSgdIdAt(String ch_sgdid_at) {
		this.ch_sgdid_at = ch_sgdid_at;
	}

	public String getAnxid() {
		return anxid;
	}

	public void setAnxid(String anxid) {
		this.anxid = anxid;
	}


	public String getMovId() {
		return movid;
	}

	public void setMovId(String movid) {
		this.movid = movid;
	}



	public String getFormtoken() {
		return formtoken;
	}

	public void setFormtoken(String formtoken) {
		this.formtoken = formtoken;
	}


	/**
	 * @return the originalFile
	 */
	public File getOriginalFile() {
		return originalFile;
	}

	/**
	 * @param originalFile the originalFile to set
	 */
	public void setOriginalFile(File originalFile) {
		this.originalFile = originalFile;
	}

	/**
	 * @return the tempFile
	 */
	public File getTempFile() {
		return tempFile;
	}

	/**
	 * @param tempFile the tempFile to set
	 */
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the accessType
	 */
	public String getAccessType() {
		// "W" makes signFile and forceCheckIn upload on checkin. This is null after the no-arg
		// constructor, and forceCheckIn calls equalsIgnoreCase on it.
		return accessType;
	}

	/**
	 * @param accessType the accessType to set
	 */
	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	/**
	 * @return the wasCheckedOut
	 */
	public boolean wasCheckedOut() {
		// Read by forceCheckIn to decide whether a checkin may run.
		return wasCheckedOut;
	}

	/**
	 * @param wasCheckedOut the wasCheckedOut to set
	 */
	public void setWasCheckedOut(boolean wasCheckedOut) {
		this.wasCheckedOut = wasCheckedOut;
	}

	/**
	 * @return the isOpen
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * @param isOpen the isOpen to set
	 */
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * @return the wasClosed
	 */
	public boolean wasClosed() {
		// Set to true by every failure path in openFile and signFile and by forceCheckIn.
		return wasClosed;
	}

	/**
	 * @param wasClosed the wasClosed to set
	 */
	public void setWasClosed(boolean wasClosed) {
		this.wasClosed = wasClosed;
	}

	/**
	 * @return the wasCheckedIn
	 */
	public boolean wasCheckedIn() {
		return wasCheckedIn;
	}

	/**
	 * @param wasCheckedIn the wasCheckedIn to set
	 */
	public void setWasCheckedIn(boolean wasCheckedIn) {
		this.wasCheckedIn = wasCheckedIn;
	}


	public boolean wasSigned() {
		return wasSigned;
	}

	public void setWasSigned(boolean wasSigned) {
		this.wasSigned = wasSigned;
	}


	public boolean getIsToSign(){
		return this.isToSign;
	}


	public void setIsToSign(boolean isToSign){
		this.isToSign = isToSign;
	}


	/**
	 * Only stored and printed here; it is true after the full constructor and false after the
	 * no-arg one.
	 */
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Any non-empty text here makes openFile and signFile return false. It is null after the
	 * no-arg constructor, and both methods check for that.
	 */
	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	/**
	 * @return the applicationType
	 */
	public ApplicationType getApplicationType() {
		// NONE after the full constructor and null after the no-arg one, until openFile sets it.
		return applicationType;
	}

	/**
	 * @param applicationType the applicationType to set
	 */
	public void setApplicationType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * @return the ecmsi
	 */
	@Override
	public String getEcmsi() {
		return ecmsi;
	}

	/**
	 * @param ecmsi the ecmsi to set
	 */
	@Override
	public void setEcmsi(String ecmsi) {
		this.ecmsi = ecmsi;
	}


	public String getFilenameCheckout() {
		return filenameCheckout;
	}


	public void setFilenameCheckout(String filenameCheckout) {
		this.filenameCheckout = filenameCheckout;
	}


	public String getFilenameCheckoutExtension() {
		return filenameCheckoutExtension;
	}


	public void setFilenameCheckoutExtension(String filenameCheckoutExtension) {
		this.filenameCheckoutExtension = filenameCheckoutExtension;
	}

}
