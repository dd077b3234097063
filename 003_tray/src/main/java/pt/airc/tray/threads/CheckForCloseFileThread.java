/*
 * Polls one checked-out document until the editing application has let go of it, then starts a
 * one-shot cleanup pass. Each instance makes a single check. If the file is still in use, it
 * starts a fresh thread with the same AIRCFile and the next run number, so polling is a chain of
 * short-lived threads rather than a loop. Only the first run waits for the editor to lock the temp
 * file and registers the file in the shared Application.FILE_VECTOR under that vector's lock;
 * later runs pass onVector true and skip this. For open OpenOffice, Word or Excel files the
 * closure decision is left to the Office controllers; for other files it needs the temp file to
 * stay renameable onto itself for at least a second.
 */
package pt.airc.tray.threads;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.controllers.CtrlMicrosoftOffice;
import pt.airc.tray.controllers.CtrlOpenOffice;
import pt.airc.tray.enums.ApplicationType;
import pt.airc.tray.models.AIRCFile;

public class CheckForCloseFileThread implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckForCloseFileThread.class.getCanonicalName());
	public AIRCFile aircFile;
	private int runNumber;
	private boolean onVector;

	public CheckForCloseFileThread(AIRCFile aircFile, int runNumber, boolean onVector) {
		this.aircFile = aircFile;
		this.runNumber = runNumber;
		this.onVector = onVector;
	}

	@Override
	public void run() {
		try {
			// The 200 ms pause spaces out the links of the polling chain, so the checks for one
			// file run at most about five times a second, before any backoff.
			Thread.sleep(200);
			
			if(runNumber == 1) {
				if(aircFile.getTempFile() != null) {
					// Waits up to 40 × 100 ms = 4 s for renaming the temp file onto itself to
					// fail, which the code takes as the editor having locked it; if it never fails
					// the loop just ends and polling goes on.
					for(int i =0; i< 40; i++) {
						if(!aircFile.getTempFile().renameTo(aircFile.getTempFile())) {
							break;
						} else {
							Thread.sleep(100);
						}
					}
				}
				
				if (!onVector) {
					synchronized (Application.FILE_VECTOR) {
					    File tempFile = aircFile.getTempFile();
					    // Duplicates are matched by absolute temp-file path ignoring case, so a
					    // second watcher for the same file adds no extra entry; the lastModified
					    // baseline set below is what CleanupThread compares to decide on an
					    // upload.
					    boolean jaNoVetor = tempFile != null && 
					        Application.FILE_VECTOR.stream().anyMatch(f -> {
					            File other = f.getTempFile();
					            return other != null && tempFile.getAbsolutePath().equalsIgnoreCase(other.getAbsolutePath());
					        });
					    
					    if (!jaNoVetor) {
					        Application.FILE_VECTOR.add(aircFile);
					        aircFile.setLastModified(aircFile.getTempFile().lastModified());
					    }
					}
				}
			}

				if (aircFile.isOpen() && aircFile.getApplicationType() == ApplicationType.OPENOFFICE) {
					CtrlOpenOffice.checkForOpenFile(aircFile);
				} else if (aircFile.isOpen() && (aircFile.getApplicationType() == ApplicationType.WORD
						|| aircFile.getApplicationType() == ApplicationType.EXCEL)) {
					CtrlMicrosoftOffice.checkForOpenFile(aircFile);
				} else if (aircFile.getTempFile() != null) {
					if (aircFile.getTempFile().renameTo(aircFile.getTempFile())) {
						if (aircFile.getFirstUnlockedTime() == 0){
							aircFile.setFirstUnlockedTime(System.currentTimeMillis());
						} else {
							// Closure needs two unlocked observations at least 1000 ms apart; any
							// locked observation resets the start time to 0.
							if(System.currentTimeMillis() - aircFile.getFirstUnlockedTime() >= 1000) {
								aircFile.setWasClosed(true);
								aircFile.setFirstUnlockedTime(0);
							}
						}
					} else {
						aircFile.setFirstUnlockedTime(0);
					}


				}

				if (aircFile.wasClosed()) {
					LOGGER.debug("CheckForCloseFileThread: Detetado fecho do ficheiro:"+aircFile.getTempFile().getAbsolutePath());
					new Thread(new CleanupThread(true)).start();
				}else {
					runNumber++;
					int comFails = aircFile.getComFailures();
		            if (comFails > 3) {
		                try {
		                    // Backoff starts only above three COM failures: 4 failures wait 2000
		                    // ms, and 10 or more are capped at 5000 ms.
		                    Thread.sleep(Math.min(comFails * 500L, 5000L)); // Backoff
		                } catch (InterruptedException ie) {
		                    Thread.currentThread().interrupt();
		                }
		            }
					new Thread(new CheckForCloseFileThread(aircFile, runNumber, true)).start();
				}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			LOGGER.debug("Erro: CheckForCloseFileThread InterruptedException:" + ie.getMessage());
		} catch (Exception ex) {
			LOGGER.debug("Erro: CheckForCloseFileThread Exception:" + ex.getMessage());
			if (!aircFile.wasClosed()) {
				runNumber++;
				new Thread(new CheckForCloseFileThread(aircFile, runNumber, true)).start();
			}
		}

	}
}
