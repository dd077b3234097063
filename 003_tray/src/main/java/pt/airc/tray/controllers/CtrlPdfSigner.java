/*
 * Shows the signing dialog for documents and records the outcome on the model object passed in.
 * Each entry point builds a DialogAssinatura, shows it, copies the dialog's exception text into
 * the model and treats a return value of 1 as success. For a single PDF, a separate "_signed" file
 * found next to the temp file takes over the original's name. The batch method groups paths by
 * document type and opens one dialog per group, stopping at the first error.
 */
package pt.airc.tray.controllers;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.dialogs.DialogAssinatura;
import pt.airc.tray.dialogs.JProgressBarEnviaDocumentos;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileGen;
import pt.airc.tray.models.AIRCMovFile;
import pt.airc.tray.models.DialogAssinaturaReturn;
import pt.airc.tray.models.ParametrosAssinatura;

public class CtrlPdfSigner {

	private static final Logger LOGGER = LoggerFactory.getLogger(CtrlPdfSigner.class.getCanonicalName());

	/**
	 * Private Constructor
	 */
	private CtrlPdfSigner() {
		// Throwing here means the class cannot be instantiated, even if the private constructor is
		// reached through reflection.
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Returns true only when the dialog returns 1. The model must already hold a temp file, since
	 * its path is read before the dialog opens.
	 */
	public static boolean newPdfSign(final AIRCFile aircFile, final ParametrosAssinatura parametrosAssinatura) {
		File aircfile = new File(aircFile.getTempFile().getAbsolutePath());
		LOGGER.debug("AIRCFILE: " + aircFile.toString());
		LOGGER.debug("newPdfSign Checkout do Ficheiro com o nome: "+ aircfile.getName());
		LOGGER.debug("Caminho para o ficheiro absoluto: "+ aircFile.getTempFile().getAbsolutePath());

		DialogAssinatura dialogAssinatura = new DialogAssinatura(aircfile, parametrosAssinatura, aircFile);
		boolean res=false;
		DialogAssinaturaReturn signReturn = dialogAssinatura.showDialog("");
		LOGGER.debug("Retorno da dialog assinatura:" + signReturn);
		// The exception text is copied on success as well, so any earlier message on the model is
		// overwritten.
		aircFile.setException(signReturn.getException());

		if (signReturn.getReturnValue() == 1) {
			LOGGER.info("Digitally signed: " + aircFile.getTempFile().getAbsolutePath());
			
			// Caso em que a assinatura gera um ficheiro _signed separado do original
			File file = aircFile.getTempFile();
			// For example, "doc.pdf" or "doc.PDF" maps to "doc_signed.pdf" in the same folder. Only
			// the extension at the end of the name is replaced, in any letter case.
			File signedFile = new File(file.getParent(), file.getName().replaceFirst("(?i)\\.pdf$", "_signed.pdf"));
			
			// The original is deleted first because File.renameTo onto an existing file is
			// platform dependent. A failed delete is only logged, and the rename is still tried.
			if (signedFile.exists()) {
				// Apagar ficheiro original
				if (file.exists()) {
					boolean deleted = file.delete();
					if (!deleted) {
						LOGGER.warn("Warning: Could not delete old temp file: " + file.getAbsolutePath());
					}
				}
				// Renomear ficheiro assinado
				boolean renamed = signedFile.renameTo(file);
				if (renamed) {
					aircFile.setTempFile(file);
					LOGGER.info("Successfully renamed signed file to original filename");
				} else {
					LOGGER.warn("Warning: Could not rename signed file: " + signedFile.getAbsolutePath());
					// Manter o ficheiro _signed se não conseguir renomear
					aircFile.setTempFile(signedFile);
				}
			} else {
				LOGGER.info("No separate _signed file found. Using original file as signed: " + file.getAbsolutePath());
			}

			// Success marks the file as both signed and closed.
			aircFile.setWasSigned(true);
			aircFile.setWasClosed(true);
			res = true;
		} else {
			// Any return value other than 1 closes the file and sets access type "R".
			aircFile.setWasClosed(true);
			aircFile.setAccessType("R");
			res = false;
		}
		return res;
	}

	
	/**
	 * Returns the exception text of the last dialog shown, not a success flag. The grouping must
	 * yield at least one batch, because signReturn is read after the loop.
	 */
	public static String multiSignPDF(final AIRCFile aircFile, List<String> localFilePaths,
			final ParametrosAssinatura parametrosAssinatura, String fileSignedDir, JsonObject ficheirosOrganizadosTipoDocumento) {
        boolean res=false;
        DialogAssinaturaReturn signReturn = null;
        DialogAssinatura dialogAssinatura = null;
        LOGGER.debug("[[[[[[[[[[[[[ CHAMA DIALOG ]]]]]]]]]]]]]");
        LOGGER.debug("[[[[[[[[[[[[[   PEDE PIN   ]]]]]]]]]]]]]");
        // Each inner list holds the local paths of one document type, and each list becomes one
        // batch with its own dialog and PIN prompt.
        ArrayList<ArrayList<String>> listaDocsPorTipoDoc= JProgressBarEnviaDocumentos.recolheCaminhosDocsPorTipoDoc(ficheirosOrganizadosTipoDocumento, localFilePaths);
        // This is a 1-based batch counter shown in the title. For example, the second group of
        // three files is titled "Remessa nº2 [3 doc(s)]".
        int remessa=0;
        for(List<String> aList : listaDocsPorTipoDoc) {
        	remessa++;
            LOGGER.debug("LISTA DE DOCUMENTOS LOCAIS A ENVIAR PARA ASSINAR [[[[[[[[[[[[[>>>   "+aList+" <<<]]]]]]]]]]]]]");
        	dialogAssinatura = new DialogAssinatura(aList,parametrosAssinatura, fileSignedDir, aircFile);
        	LOGGER.debug("Assinar documento(s) - Remessa nº" + remessa + " [" + aList.size() + " doc(s)]");
        	signReturn = dialogAssinatura.showDialog("Assinar documento(s) - Remessa nº" + remessa + " [" + aList.size() + " doc(s)]");
			
			LOGGER.debug("[][][][][Existe][erro?]["+signReturn.existeErro()+"][ReturnValue]["+signReturn.getReturnValue()+"][][][][]");       
			
			LOGGER.debug("Retorno da dialog assinatura:" + signReturn);
			// On an error the remaining batches are not signed, and the failing batch's exception
			// stays on the model.
			if(signReturn.existeErro()) {
				LOGGER.debug("OCORREU UM ERRO AO ASSINAR VOU SALTAR DO CICLO:" + signReturn.getException());
				aircFile.setException(signReturn.getException());
				break;
			}
			aircFile.setException(signReturn.getException());
		}
		// The outcome here depends only on the last dialog shown, whether it ended the loop by
		// error or was the final batch.
		if(signReturn.getReturnValue() == 1) {
			res = true;
		}else {
			aircFile.setWasClosed(true);
			aircFile.setAccessType("R");
			res = false;
		}
		return signReturn.getException();
	}
	
	
	/**
	 * Signs the model's certificate file without an AIRCFile context and with no temp-file
	 * renaming. On failure only the exception text changes on the model.
	 */
	public static boolean newPdfSignMovimento(final AIRCMovFile aircMovFile, final ParametrosAssinatura parametrosAssinatura){
		DialogAssinatura dialogAssinatura = new DialogAssinatura(aircMovFile.getCertificadoFile() , parametrosAssinatura, null);
		boolean res=false;
		DialogAssinaturaReturn signReturn = dialogAssinatura.showDialog("");
		aircMovFile.setException(signReturn.getException());
		LOGGER.debug("Retorno da dialog assinatura de movimentos:" + signReturn);
		
		if (signReturn.getReturnValue() == 1) {
			LOGGER.info("Digitally signed movimento: " + aircMovFile.getCertificadoFile().getAbsolutePath());
			aircMovFile.setWasSigned(true);
			res = true;
		} else {
			res = false;
		}
		
        return res;
	}
	
	
	/**
	 * Works like the movimento variant, but for a generic file model. Only success sets the signed
	 * flag.
	 */
	public static boolean newPdfSignGen(final AIRCFileGen aircFileGen, final ParametrosAssinatura parametrosAssinatura){
		DialogAssinatura dialogAssinatura = new DialogAssinatura(aircFileGen.getCertificadoFile() , parametrosAssinatura, null);
		boolean res=false;
		DialogAssinaturaReturn signReturn = dialogAssinatura.showDialog("");
		aircFileGen.setException(signReturn.getException());
		LOGGER.debug("Retorno da dialog assinatura do ficheiro:" + signReturn);
		if (signReturn.getReturnValue() == 1) {
			LOGGER.info("Digitally signed file: " + aircFileGen.getCertificadoFile().getAbsolutePath());
			aircFileGen.setWasSigned(true);
			res = true;
		} else {
			res = false;
		}

		return res;
	}
	

}
