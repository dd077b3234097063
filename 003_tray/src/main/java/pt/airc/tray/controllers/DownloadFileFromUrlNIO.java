/*
 * Downloads a document from the MyDocFileServer endpoint into a temp folder. It names the file
 * from the Content-Disposition header and fills the AIRCFile with the name, extension, temp file,
 * login, access type and optional original path. A placeholder tempFile<i>.pdf must exist first.
 * If it is missing, it is created and the method calls itself to download. Failures retry
 * recursively after 500 ms and share the instance's tries counter, so each instance should serve
 * one download.
 */
package pt.airc.tray.controllers;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.UrlUtil;

/**
 * Each instance counts its attempts in tries, which starts at 1. The first failure raises it to 2
 * and retries. The second failure reaches 3 and throws, so a download gets two attempts.
 */
public class DownloadFileFromUrlNIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadFileFromUrlNIO.class.getCanonicalName());

    /**
     * All branches add to the same counter and compare it with ==. For example, with a missing
     * placeholder, creating it raises tries to 2. A failed download then reaches 3 and throws, so
     * only one download attempt remains.
     */
    private static final int MAX_NUMBER_OF_RECURSIVE_CALLS = 3;
    /**
     * Instance state that is never reset, so a reused instance keeps counting from where the last
     * run stopped.
     */
    private int tries = 1;

    /**
     * The parameter i picks the placeholder name, and each retry passes the same i. The returned
     * model is the one produced by the deepest successful call.
     */
    public AIRCFile downloadFileFromUrlUsingNio(final int i, AIRCFile aircFile) throws Exception {
        LOGGER.info("->->->ANTES DE INVOCAR AIRCFILE:" + aircFile);
        
        // The ch_sgdid_at parameter is added only when the model has a non-empty value.
        String param_ch_sgdid_at = "";
        if (!StringUtil.isNullOrEmpty(aircFile.getChSgdidAt())) {
            param_ch_sgdid_at = "&ch_sgdid_at=" + aircFile.getChSgdidAt();
        }

        final String urlCheckout = aircFile.getHost() + "/"
                + aircFile.getContextPath()
                + "/MyDocFileServer?" +
                "acc=1" + param_ch_sgdid_at +
                "&anxid=" + aircFile.getAnxid() +
                "&isToSign=" + aircFile.getIsToSign() +
                "&formtoken=" + aircFile.getFormtoken() +
                "&ecmsi=" + aircFile.getEcmsi()
                ;

        // O url completo contém o token do formulário e a sessão, que não são registados
        LOGGER.info("A efetuar checkout no url: " + aircFile.getHost() + "/" + aircFile.getContextPath()
                + "/MyDocFileServer" + "\nSourceApp:" + aircFile.getSouceApp());

        final boolean isServerSSL = aircFile.getHost().toLowerCase().startsWith("https");

        ReadableByteChannel rbcObj = null;
        FileOutputStream fOutStream = null;
        // The model's temp directory is appended to java.io.tmpdir with no separator added. Paths
        // built with concat below, such as tempDirectory + "tempFile3.pdf", need it to end with a
        // separator.
        String tempDirectory = System.getProperty("java.io.tmpdir") + aircFile.getTempDirectory();
        LOGGER.info("! File tempDirectory !" + tempDirectory);
        File directory = new File(tempDirectory);
        // The mkdirs result is ignored. A folder that cannot be made shows up later as an
        // IOException from createNewFile.
        directory.mkdirs();
        String filePath = tempDirectory.concat("tempFile" + i + ".pdf");
        Path filePathObj = Paths.get(filePath);
        boolean fileExists = Files.exists(filePathObj);

        if (fileExists) {
            HttpURLConnection connection = null;
            try {
                if (isServerSSL) {
                    connection = (HttpURLConnection) new URL(urlCheckout).openConnection();
                } else {
                    connection = (HttpURLConnection) new URL(urlCheckout).openConnection();
                }

                connection.setUseCaches(false);
                // Both timeouts come from CtrlFileServer, so a stalled server surfaces as an
                // exception and takes the retry path.
                connection.setConnectTimeout(CtrlFileServer.CONNECT_TIMEOUT_MS);
                // Timeout para ler o stream do ficheiro
                connection.setReadTimeout(CtrlFileServer.READ_TIMEOUT_MS);

                // HttpURLConnection throws here for status codes of 400 and above, so those also
                // go to the retry path.
                InputStream inputStream = connection.getInputStream();
                try {
                    rbcObj = Channels.newChannel(inputStream);

                } catch (Exception e) {
                    LOGGER.debug("Exceção Channels: ", e);
                }

                fOutStream = new FileOutputStream(filePath);

                // Long.MAX_VALUE lets the body stream into the placeholder until the input ends.
                // The FileOutputStream truncates any earlier content first.
                fOutStream.getChannel().transferFrom(rbcObj, 0, Long.MAX_VALUE);

                // This branch only sees statuses below 400 other than 200. It records the error on
                // the model and still goes on to read the headers.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    LOGGER.debug("Download do ficheiro " + i + " com sucesso");
                } else {
                    final String erroDescricao = "Não foi possível efetuar o checkout.";
                    aircFile.setException(erroDescricao
                            + "<br/>Código:"
                            + connection.getResponseCode()
                            + "<br/>Detalhe:"
                            + connection.getResponseMessage());
                    LOGGER.error(erroDescricao +
                            " Código "
                            + connection.getResponseCode()
                            + "Detalhe:"
                            + connection.getResponseMessage()
                            + " Conteúdo página:"
                            + UrlUtil.contentStreamToString(connection.getErrorStream())
                    );

                }

                // parse the file name from Content-Disposition header
                final String contentDisposition = connection.getHeaderField("Content-Disposition");
                // A missing header throws, and the catch below treats it like any other failure
                // and retries.
                if (null == contentDisposition || !contentDisposition.contains("=")) {
                    throw new Exception("Header Content-Disposition ausente ou inválido no download.");
                }
                // For example, attachment; filename="a.pdf" yields "a.pdf" after the quotes are
                // removed. Only the text between the first and second '=' is kept, and a quoted
                // value ends at its closing quote, so a following "; size" is dropped.
                final String fileNameWithQuotes = contentDisposition.split("=")[1].replaceFirst("^(\"[^\"]*\").*", "$1");
                final String fileName = StringUtils.remove(fileNameWithQuotes, "\"");
                // "a.pdf" gives name "a" and extension "pdf". For "a.b.pdf" the name is "a.b" and
                // the extension is "pdf".
                final String[] fileNameParts = fileName.split("\\.");
                // The name must contain at least one dot. For example, "readme" is rejected.
                if (2 > fileNameParts.length) {
                    throw new Exception("Nome de ficheiro sem extensão no download: " + fileName);
                }
                // Rejects names that resolve outside the temp folder, such as "../x.pdf". The
                // second check uses the same concatenated form as the copy below.
                if (!ficheiroDentroDe(directory, new File(directory, fileName))
                        || !ficheiroDentroDe(directory, new File(tempDirectory.concat(fileName)))) {
                    throw new Exception("Nome de ficheiro inválido no download: " + fileName);
                }
                LOGGER.info("FILENAME DOWNLOADED: " + fileName);
                
                // The last dot is used, so "a.b.pdf" becomes "a.b" and "pdf".
                aircFile.setFilenameCheckout(fileName.substring(0, fileName.lastIndexOf('.')));
                aircFile.setFilenameCheckoutExtension(fileName.substring(fileName.lastIndexOf('.') + 1));

                // Copies the placeholder's body to the final name and then deletes the
                // placeholder, so a later call with the same i starts again from creating it.
                renomeiaNomeFicheiro(new File(filePath), tempDirectory.concat(fileName));
                LOGGER.debug("FILENAME CHECKED OUT:" + fileName);
                
                // This header is optional and is used only when present and non-empty.
                final String originalFilePath = connection.getHeaderField("x-airc-filepath");
                if (null != originalFilePath && !originalFilePath.isEmpty()) {
                    aircFile.setOriginalFile(new File(originalFilePath));
                }
                
                final String accessType = connection.getHeaderField("X-AIRC-ACCESSTYPE");
                final String username = connection.getHeaderField("X-AIRC-USERNAME");
                

                
                LOGGER.debug("conn.getHeaderField(X-AIRC-USERNAME):" + connection.getHeaderField("X-AIRC-USERNAME"));
                LOGGER.debug("conn.getHeaderField(X-AIRC-ACCESSTYPE):" + connection.getHeaderField("X-AIRC-ACCESSTYPE"));
                // getHeaderField returns null for an absent header, so login and access type can
                // be set to null.
                aircFile.setLogin(username);
        		
                aircFile.setTempFile(new File(directory, fileName));
                aircFile.setAccessType(accessType);
                
                LOGGER.info("! File Successfully Downloaded From The Url !");

            } catch(Exception ioExObj){
            	LOGGER.info("Problem Occured While Downloading The File= " + ioExObj.getMessage());
            	LOGGER.info("Try number: " + tries);
            	tries++;
            	if (tries == MAX_NUMBER_OF_RECURSIVE_CALLS) {
            		LOGGER.info("IMPOSSIBLE TO DOWNLOAD FROM URL!");
            		throw new Exception("Erro ao tentar checkout do ficheiro!");
            	} else {
                    try {
                        Thread.sleep(500);
            		    // Chamada recursiva para tentar repetir o checkout
			            aircFile = downloadFileFromUrlUsingNio(i, aircFile);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
            	}
            } finally {
                    try {
                        // Closes the streams of this attempt. This runs only after any retry
                        // started in the catch has returned.
                        if (fOutStream != null) {
                            fOutStream.close();
                        }
                        if (rbcObj != null) {
                            rbcObj.close();
                        }
                    } catch (IOException ioExObj) {
                        LOGGER.info("Problem Occured While Closing The Object= " + ioExObj.getMessage());
                    }
           }
        } else {
            // file does not exist
            LOGGER.info("File Not Present! Please Check!");
            LOGGER.info("Attempt to create file!");
            File file = new File(filePath);
        	// When createNewFile returns false because the file already exists, neither branch
        	// below runs and the model is returned without a download.
        	boolean filecreated = false;
			try {
				filecreated = file.createNewFile();
			} catch (IOException e) {
				LOGGER.info("Unable to create file in dir " + file.getParent());
				LOGGER.info("Creating dir " + file.getParent());
				File dir = new File(file.getParent());
				dir.mkdirs();
				// A failed create counts as an attempt, like a failed download.
				tries++;
				if (tries == MAX_NUMBER_OF_RECURSIVE_CALLS) {
					throw new Exception("Erro ao tentar checkout do ficheiro!");
				}
	            try {
	                Thread.sleep(500);
	    		    // Chamada recursiva para tentar repetir o checkout
	    		    aircFile = downloadFileFromUrlUsingNio(i, aircFile);
	            } catch (InterruptedException ie) {
	                Thread.currentThread().interrupt();
	            }
			}
        	// Once the placeholder exists, the next call goes down the download path. When the
        	// limit is reached, the method throws without a download.
        	if (filecreated) {
            	LOGGER.info("Try number: " + tries);
            	tries++;
            	if (tries == MAX_NUMBER_OF_RECURSIVE_CALLS) {
            		LOGGER.info("IMPOSSIBLE TO CREATE FILE, SORRY. CHECK FOLDER PERMISSIONS AND TRY AGAIN.");
            		throw new Exception("Erro ao tentar checkout do ficheiro!");
            	} else {
		            try {
		                Thread.sleep(500);
		    		    // Chamada recursiva para tentar repetir o checkout
		    		    aircFile = downloadFileFromUrlUsingNio(i, aircFile);
		            } catch (InterruptedException ie) {
		                Thread.currentThread().interrupt();
		            }
            	}
        	}
        }

        return aircFile;
    }

	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/tmp/ab" is not inside "/tmp/a".
	 */
	private static boolean ficheiroDentroDe(final File base, final File ficheiro) throws IOException {
		return ficheiro.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}

	/**
	 * The source is deleted after copying, so this acts as a move of the placeholder to the new
	 * name.
	 */
	public void renomeiaNomeFicheiro(final File ficheiroTemporario, final String ficheiroNovo) throws IOException, InterruptedException {
		File dest = new File(ficheiroNovo);
		dest.createNewFile();
	    copyFileUsingChannelNIO(ficheiroTemporario,dest);
	}

	public static void copyFileUsingChannelNIO(File sourceFile, File destFile) throws IOException {

        // The path is kept so that the finally block deletes the source whether or not the copy
        // succeeded.
        final File temp = new File(sourceFile.getAbsolutePath());

        try (FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(destFile)) {

            FileChannel sourceChannel = fis.getChannel();
            FileChannel destChannel = fos.getChannel();
            // A single transferFrom call copies up to the source size, written from position 0 of
            // the new file.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

        } finally {
            temp.delete();
        }
    }

}
