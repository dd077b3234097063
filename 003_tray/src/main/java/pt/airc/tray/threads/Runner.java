/*
 * Downloads a batch of documents for checkout concurrently, one Task per document index, on behalf
 * of a JProgressBarEnviaDocumentos.ProgressWorker. Each Task reads the sgdid and ch_sgdid at its
 * index and builds an AIRCFile from the worker's template file. It downloads the file with
 * DownloadFileFromUrlNIO and records the local path and a JSON entry in the worker's shared
 * docsInfo. When done it adds its index to the enclosing Runner's completed list, counts down the
 * shared latch and publishes its progress value, so a caller waiting on the latch learns when
 * every task has finished.
 */
package pt.airc.tray.threads;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.controllers.DownloadFileFromUrlNIO;
import pt.airc.tray.dialogs.JProgressBarEnviaDocumentos;
import pt.airc.tray.models.AIRCFile;

public class Runner {

/**
 * This is an inner, non-static class, so each Task needs an enclosing Runner, whose completed list
 * it writes to.
 */
public class Task implements Runnable {
	    private int id;
	    private CountDownLatch latch;
	    /**
	     * Progress value published to the worker once this task finishes.
	     */
	    private int progr;
	    private JProgressBarEnviaDocumentos.ProgressWorker worker;

	    public Task(int id, CountDownLatch latch, int progr, JProgressBarEnviaDocumentos.ProgressWorker worker) {
	        this.id = id;
	        this.latch = latch;
	        this.progr = progr;
	        this.worker = worker;
	        
	    }

	    @Override
	    public void run() {
	        // id indexes the worker's parallel sgdids and ch_sgdids arrays and must be in range
	        // for both.
	        LOGGER.debug("Initiate Download:" + worker.sgdids[id]);
	        LOGGER.debug("->->->444 sgdids:" + Arrays.toString(worker.sgdids));
	        LOGGER.debug("->->->444 ch_sgdids:" + Arrays.toString(worker.ch_sgdids));
	        multiCHECKOUT(worker);
	        LOGGER.debug("Done Downloading: " + worker.sgdids[id]);
	        // These steps also run when the download failed, because multiCHECKOUT returns
	        // normally after reporting the error, so a failed download still counts down the
	        // latch.
	        completed.add(id);
	        latch.countDown();
	        // Atualizar a GUI com o progresso
            worker.publishData(progr);
	    }
	    
	    public void multiCHECKOUT(JProgressBarEnviaDocumentos.ProgressWorker escravo)  {
	    	DownloadFileFromUrlNIO fileDownload = new DownloadFileFromUrlNIO();
	    	LOGGER.debug("PROGRESSO CHECKOUT: "+progr+"%");
	    	LOGGER.debug("PROGRESSO CHECKOUT SGDID: "+escravo.sgdids[id]);
	    	LOGGER.debug("PROGRESSO CHECKOUT CH_SGDID: "+escravo.ch_sgdids[id]);

	        
	        JsonObject dataDocs=  new JsonObject();
	            dataDocs.addProperty("sgdid", escravo.sgdids[id]);
	            dataDocs.addProperty("ch_sgdid", escravo.ch_sgdids[id]);
	        boolean resultadoCheckOut = false;
	        LOGGER.debug("INICIO CHECKOUT DO FICHEIRO: "+escravo.sgdids[id]);
	        // The new AIRCFile copies host, context path, source app and the other request fields
	        // from the worker's shared aircfiles, replacing only the document ids with this task's
	        // pair; ecmsi is copied on the next line.
	        AIRCFile tempOBJAircFile = new AIRCFile(escravo.aircfiles.getHost(),
					escravo.aircfiles.getContextPath(),escravo.aircfiles.getSouceApp(),
					escravo.aircfiles.getIsIntranet(),escravo.sgdids[id],escravo.aircfiles.getAnxid(),
					escravo.aircfiles.getMovId(),escravo.aircfiles.getFormtoken(), escravo.aircfiles.getIsToSign(),
					escravo.ch_sgdids[id]);
            tempOBJAircFile.setEcmsi(escravo.aircfiles.getEcmsi());
           AIRCFile resultAircFile = tempOBJAircFile;
	    	try {
	    		resultAircFile = fileDownload.downloadFileFromUrlUsingNio(id,tempOBJAircFile);
	    		
	    	} catch (Exception e) {
				// On a download error the progress window is closed and the exception text is sent
				// back to the client as JSON over the worker's WebSocket channel; nothing is added
				// to docsInfo for this document.
				Window win = SwingUtilities.getWindowAncestor(escravo.panel);
				win.dispose();
				escravo.message.setException("Impossível realizar download do ficheiro. Localização do ficheiro inacessível. "+e.getLocalizedMessage());
				escravo.ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(escravo.message)));
				LOGGER.debug(String.format(SENT_MESSAGE, new Gson().toJson(escravo.message)));
				return;
	    	}
				resultadoCheckOut=true;
				LOGGER.debug("resultado checkout:"+resultadoCheckOut);
				LOGGER.debug("CHECKOUT AIRCFILE: "+resultAircFile.toString());
				LOGGER.debug("DIRETORIA TEMPORARIA:"+resultAircFile.getTempFile().getAbsolutePath());
				dataDocs.addProperty("caminhoficheirotemporiginal", resultAircFile.getTempFile().getAbsolutePath());
				// docsInfo is shared by every Task of the worker, so additions to its lists are
				// serialized on it.
				synchronized(escravo.docsInfo) {
					escravo.docsInfo.getLocalFilePaths().add(resultAircFile.getTempFile().getAbsolutePath());
				}
				if (resultadoCheckOut) {
					// A successful download leaves the file writable, checked out and with access
					// type W, which is the access type CleanupThread requires before it uploads a
					// modified file.
					resultAircFile.setAccessType("W");
					resultAircFile.getTempFile().setWritable(true);
					resultAircFile.setWasCheckedOut(true);
					escravo.docsInfo.setSuccess(true);
				} else {
					resultAircFile.setAccessType("R");
					resultAircFile.setWasClosed(true);
					resultAircFile.setWasCheckedIn(true);
					escravo.docsInfo.setSuccess(false);
				}
				dataDocs.addProperty("nomeficheiro", resultAircFile.getFilenameCheckout());
				dataDocs.addProperty("ficheiroOriginal", resultAircFile.getOriginalFile().getAbsolutePath());
				synchronized(escravo.docsInfo) {
				    escravo.docsInfo.getDadosDocsAssinados().add(dataDocs);
				}
				LOGGER.debug("CHECKOUT AIRCFILE ALTERADO: "+resultAircFile.toString());
				if("PDF".equalsIgnoreCase(resultAircFile.getFileExtension())) {
					LOGGER.debug("EXTENSÃO DE FICHEIRO: "+resultAircFile.getFileExtension());
				}else {
					LOGGER.debug("EXTENSÃO DE FICHEIRO: "+resultAircFile.getFileExtension());
				}
	    }
	    
	}

private static final Logger LOGGER = LoggerFactory.getLogger(Runner.class.getCanonicalName());
private static final String SENT_MESSAGE = "Sent message: %1$s";
/**
 * Synchronized because Tasks on different threads add to it concurrently.
 */
public List<Integer> completed = Collections.synchronizedList(new ArrayList<>());
	public Runner() {}
}
