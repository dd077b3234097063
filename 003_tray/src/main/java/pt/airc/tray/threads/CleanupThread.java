/*
 * Reconciles the shared Application.FILE_VECTOR of checked-out documents with the server and the
 * local disk. One pass, guarded by Application.semaphore, first refreshes the state of every open
 * entry. It then picks closed, not yet checked-in, error-free entries whose retry backoff has
 * expired and checks them in through CtrlFileServer, uploading only writable, modified files.
 * Finally it removes finished and permanently failed entries from the vector and deletes their
 * temp files. The vector lock is held only while reading or rewriting the vector, not during the
 * check-ins; a thread built with false re-arms itself after each pass, while one built with true
 * runs a single pass.
 */
package pt.airc.tray.threads;

import java.io.File;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.controllers.CtrlFileServer;
import pt.airc.tray.controllers.CtrlMicrosoftOffice;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.enums.ApplicationType;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileModeloFormOdt;
import pt.airc.tray.util.VectorUtil;

public class CleanupThread implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(CleanupThread.class.getCanonicalName());
	/**
	 * When true, run performs one pass and schedules no further one.
	 */
	private boolean correApenasUmaVez;

	public CleanupThread(boolean mode) {
		this.correApenasUmaVez = mode;
	}

	/**
	 * Open Office documents are handed to their controller; any other file counts as closed once
	 * its temp file has stayed renameable onto itself for 1000 ms. Example: a first unlocked check
	 * at t=10000 stores 10000, a check at 10600 changes nothing, and a check at 11200 sees 1200 ≥
	 * 1000, so it sets wasClosed and resets the start to 0.
	 */
	public void checkForOpenFile(AIRCFile aircFile) {
		if (aircFile.isOpen() && aircFile.getApplicationType() == ApplicationType.OPENOFFICE) {
			CtrlOpenOffice.checkForOpenFile(aircFile);
		} else if (aircFile.isOpen() && (aircFile.getApplicationType() == ApplicationType.WORD
				|| aircFile.getApplicationType() == ApplicationType.EXCEL)) {
			CtrlMicrosoftOffice.checkForOpenFile(aircFile);
		} else if (aircFile.getTempFile() != null) {
			if (aircFile.getTempFile().renameTo(aircFile.getTempFile())) {
				if (aircFile.getFirstUnlockedTime() == 0) {
					aircFile.setFirstUnlockedTime(System.currentTimeMillis());
				} else {
					if (System.currentTimeMillis() - aircFile.getFirstUnlockedTime() >= 1000) {
						aircFile.setWasClosed(true);
						aircFile.setFirstUnlockedTime(0);
					}
				}
			} else {
				aircFile.setFirstUnlockedTime(0);
			}
		}
	}

	/**
	 * Deletes the temp file, then each ancestor directory in turn, stopping at the first one that
	 * cannot be deleted, since File.delete removes a directory only when it is empty. If the file
	 * itself cannot be deleted nothing else is touched, and failures are only logged.
	 */
	private void cleanupCheckedInFile(AIRCFile aircFile) {
	    File tempFile = aircFile.getTempFile();

	    if (tempFile != null) {
	        try {
	            // Tenta remover o ficheiro físico
	            if (tempFile.delete()) {
	                LOGGER.debug("Ficheiro eliminado localmente :" + aircFile.getTempFile().getName());
	                
	                // Tenta apagar a estrutura de diretórios acima, se estiver vazia
	                File parentFile = tempFile.getParentFile();
	                while (parentFile != null && parentFile.delete()) {
	                    parentFile = parentFile.getParentFile();
	                }
	            }
	        } catch (SecurityException e) {
	            LOGGER.debug("SecurityException não foi possível apagar o ficheiro:" + e.getMessage());
	        } catch (Exception e) {
	            LOGGER.debug("Exception não foi possível apagar o ficheiro:" + e.getMessage());
	        }
	    }
	}

	private void executaCleanUp() {
	    try {
	        // The permit test only decides whether the wait gets logged; both branches block on
	        // acquire, and the finally block gives the permit back.
	        if (Application.semaphore.availablePermits() == 0) {
	            long inicioEspera = System.currentTimeMillis();
	            LOGGER.warn("[CleanupThread] Semáforo ocupado - a aguardar libertação...");
	            Application.semaphore.acquire();
	            long espera = System.currentTimeMillis() - inicioEspera;
	            if (espera > 1000) {
	                LOGGER.warn("[CleanupThread] Semáforo libertado após " + espera + " ms de espera.");
	            }
	        } else {
	            Application.semaphore.acquire();
	        }
	        
	        if (Application.FILE_VECTOR == null) {
	            LOGGER.debug("Detetado Application.FILE_VECTOR a null");
	        }

	        // --- Coleta e Preparação (Protegido) ---
	        List<AIRCFile> candidatos = new ArrayList<>();
	        // uploads is index-aligned with candidatos, so entry i holds the upload decision for
	        // candidate i.
	        List<Boolean> uploads = new ArrayList<>();
	        List<AIRCFile> ficheirosAbertos = new ArrayList<>();



	        // Uma ÚNICA chamada ao doPrivileged para copiar os abertos
	        AccessController.doPrivileged((java.security.PrivilegedAction<Void>) () -> {
	            synchronized (Application.FILE_VECTOR) {
	                try {
	                    Application.FILE_VECTOR.stream()
	                        .filter(f -> f.isOpen())
	                        .forEach(ficheirosAbertos::add);
	                } catch(Exception e) {
	                    LOGGER.debug("ERROA1" + e);
	                }
	            }
	            return null;
	        });

	        // Processar abertos (fora do bloco privilegiado)
	        for (AIRCFile aircFile : ficheirosAbertos) {
	        	// A failure on one file is logged and does not stop the others from being checked.
	        	try {
	                  checkForOpenFile(aircFile);
	                  
	        	}catch(Exception e) {
	        		LOGGER.debug("ERROA1-OO" +e);
	        	}
	        }

	        // Identificar candidatos (Protegido)
	        AccessController.doPrivileged((java.security.PrivilegedAction<Void>) () -> {
	            synchronized (Application.FILE_VECTOR) {
	            	int i=0;
	                try {
	                    // The index is declared outside the loop; an exception ends the scan and
	                    // keeps the candidates gathered so far.
	                    for (; i < Application.FILE_VECTOR.size(); i++) {

	                        AIRCFile aircFileAuxA1 = Application.FILE_VECTOR.get(i);
	                        // Skipped: null slots, files still open, files already checked in,
	                        // files in permanent error, and files flagged isDocumentoForaDePosse.
	                        if (aircFileAuxA1 == null ||
	                            !aircFileAuxA1.wasClosed() ||
	                            aircFileAuxA1.wasCheckedIn() || 
	                            aircFileAuxA1.isInError() || 
	                            aircFileAuxA1.isDocumentoForaDePosse()) {
	                            continue;
	                        }


	                        // Backoff baseado em erros persistentes
	                        long agora = System.currentTimeMillis();
	                        int erros = aircFileAuxA1.getErrorCount();
	                        // The backoff grows by one second per recorded error: with 3 errors
	                        // and a last attempt 2 s ago the file is skipped, while a last attempt
	                        // time of 0 means never tried, so it goes at once.
	                        long delaySecs = erros;
	                        long ultimaTentativa = aircFileAuxA1.getLastCheckinAttemptTime();
	                        boolean backoffDecorrido = ultimaTentativa == 0 ||
	                                                   (agora - ultimaTentativa) >= (delaySecs * 1000L);
	                        if (!backoffDecorrido) {
	                            continue; // ainda não é altura de tentar novamente
	                        }

	                        // Only files with access type W whose disk timestamp differs from the
	                        // baseline stored at registration are uploaded; all others are checked
	                        // in without content.
	                        boolean upload = "W".equalsIgnoreCase(aircFileAuxA1.getAccessType()) &&
	                                         aircFileAuxA1.getTempFile().lastModified() != aircFileAuxA1.getLastModified();
	                        aircFileAuxA1.setRenewSessionAttempted(false);
	                        aircFileAuxA1.setNewSessionAttempted(false);
	                        // Stamping the attempt time here, before the check-in, makes the next
	                        // backoff count from the start of this attempt.
	                        aircFileAuxA1.setLastCheckinAttemptTime(agora);
	                        candidatos.add(aircFileAuxA1);
	                        uploads.add(upload);
	                    } 
	                } catch (Exception e) {
	                    LOGGER.debug("ERROA2" +e.getLocalizedMessage());
	                    e.printStackTrace();
	                }
	            }
	            return null;
	        });

	        // --- Execução I/O (Fora dos doPrivileged) ---
	        for (int i = 0; i < candidatos.size(); i++) {
	            AIRCFile aircFileAuxA = candidatos.get(i);
	            boolean upload = uploads.get(i);

	            LOGGER.debug("Checkin ficheiro:" + aircFileAuxA.getTempFile().getName() + " Upload:" + upload + "; Permissão:"
	                    + aircFileAuxA.getAccessType() + " Modificado:" +
	                    (aircFileAuxA.getTempFile().lastModified() != aircFileAuxA.getLastModified()) + ")");

	            // The wasCheckedIn result decides whether the final cleanup below removes the entry.
	            if (aircFileAuxA instanceof AIRCFileModeloFormOdt) {
	                // Form-ODT models go through their own check-in call, and the boolean result
	                // is stored as wasCheckedIn.
	                aircFileAuxA.setWasCheckedIn(
	                    CtrlFileServer.checkinModeloFormOdt((AIRCFileModeloFormOdt) aircFileAuxA, upload)
	                );
	            } else {
	                aircFileAuxA.setWasCheckedIn(
	                    CtrlFileServer.checkin(aircFileAuxA, upload, false)
	                );
	            }
	        }

	        // --- Limpeza Final e Vetor (Protegido final) ---
	        AccessController.doPrivileged((java.security.PrivilegedAction<Void>) () -> {
	            synchronized (Application.FILE_VECTOR) {
	                Vector<AIRCFile> secondaryVector = new Vector<>();
	                // An entry is removed only when it is closed and checked in and its temp file
	                // is either gone or still renameable onto itself; a file that an editor has
	                // locked again stays for a later pass.
	                for (int j = 0; j < Application.FILE_VECTOR.size(); j++) {
	                    AIRCFile aircFileAux = Application.FILE_VECTOR.get(j);
	                    if (aircFileAux != null) {
	                        if (aircFileAux.wasClosed() && aircFileAux.wasCheckedIn()) {
	                            if (aircFileAux.getTempFile() != null && aircFileAux.getTempFile().exists()) {
	                                if (aircFileAux.getTempFile().renameTo(aircFileAux.getTempFile())) {
	                                    secondaryVector.add(aircFileAux);
	                                }
	                            } else {
	                                secondaryVector.add(aircFileAux);
	                            }
	                        }
	                    } else {
	                        secondaryVector.add(aircFileAux);
	                    }
	                }

	                // Temp files are deleted while the vector lock is still held, before their
	                // entries are removed.
	                for (int j = 0; j < secondaryVector.size(); j++) {
	                    cleanupCheckedInFile(secondaryVector.get(j));
	                }
	                Application.FILE_VECTOR.removeAll(secondaryVector);
	                
	                // Remover ficheiros marcados como erro permanente do vetor
	                Vector<AIRCFile> errorVector = new Vector<>();
	                // Entries in permanent error are dropped and their temp files deleted whether
	                // or not they were checked in.
	                for (int j = 0; j < Application.FILE_VECTOR.size(); j++) {
	                    AIRCFile afErr = Application.FILE_VECTOR.get(j);
	                    if (afErr != null && afErr.isInError()) {
	                        LOGGER.warn("[CleanupThread] Remover do vetor ficheiro em erro permanente: " + 
	                                    (afErr.getTempFile() != null ? afErr.getTempFile().getName() : afErr.getSgdid()));
	                        errorVector.add(afErr);
	                    }
	                }
	                for (int j = 0; j < errorVector.size(); j++) {
	                    cleanupCheckedInFile(errorVector.get(j));
	                }
	                Application.FILE_VECTOR.removeAll(errorVector);
	                
	                // The vector that remains after both removals is written out through
	                // VectorUtil.
	                VectorUtil.dumpVectorToFile(Application.FILE_VECTOR);
	            }
	            return null;
	        });

	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    } finally {
	        Application.semaphore.release();
	    }
	}

	@Override
	public void run() {

		try {
			executaCleanUp();
			// The 5 s sleep comes after the pass, so in looping mode successive passes start about
			// 5 s plus the pass time apart.
			Thread.sleep(5000);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			LOGGER.debug("ERROA3.1 thread.run:" + ie.getMessage());
		} catch (Exception ex) {
			LOGGER.debug("ERROA3.1 thread.run:" + ex.getMessage());
		} finally {
			// The next thread is started in finally, so the loop continues even after an exception
			// or an interruption.
			if (!this.correApenasUmaVez)
				new Thread(new CleanupThread(false)).start();
		}

	}

}
