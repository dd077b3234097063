package pt.airc.tray.controllers;

import com.google.gson.Gson;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.models.AIRCBaseFile;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.W32Util;

public class CtrlMicrosoftOffice {
	private static final Logger LOGGER = LoggerFactory.getLogger(CtrlMicrosoftOffice.class.getCanonicalName());

	private static final String EXCEL_APPLICATION = "Excel.Application";
	private static final String WORD_APPLICATION  = "Word.Application";

	private CtrlMicrosoftOffice() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only WORD and EXCEL are handled. Any other application type returns false without touching
	 * COM.
	 */
	public static boolean open(AIRCFile aircFile) {
		switch (aircFile.getApplicationType()) {
			case WORD:
				return openWithWord(aircFile);
			case EXCEL:
				return openWithExcel(aircFile);
			default:
				break;
		}

		return false;
	}

	private static boolean openWithWord(AIRCFile aircFile) {
		LOGGER.info("Opening: ".concat(new Gson().toJson(aircFile)));
		ActiveXComponent axc = null;
		try {
			// Every path pairs InitMTA with the Release in finally, so this thread's COM apartment
			// is always torn down, even after an early return or an exception.
			ComThread.InitMTA();

			// A running Word is reused so the document opens in the user's existing session. A new
			// instance is started only when none is active.
			axc = ActiveXComponent.connectToActiveInstance(WORD_APPLICATION);
			if (axc == null) {
				axc = ActiveXComponent.createNewInstance(WORD_APPLICATION);
			}

			if (axc == null) {
				return false;
			}

			axc.setProperty("Visible", new Variant(true));
			// wdWindowStateMaximize
			axc.setProperty("WindowState", new Variant(1));

			Dispatch oDocuments = axc.getProperty("Documents").toDispatch();
			// Arguments are positional. For Word the second one is ConfirmConversions, so
			// read-only mode is not requested.
			Dispatch oDocument = Dispatch.call(oDocuments, "Open", new Object[]{aircFile.getTempFile().getAbsolutePath(), false}).toDispatch();

			Dispatch.call(oDocument, "Activate");

			// OpusApp is Word's top-level window class. Activate alone does not always bring the
			// window in front of other processes.
			W32Util.forceForegroundWindow("OpusApp");

			aircFile.setOpen(true);
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception occurred while opening a file with Microsoft Word", e);
			// On failure the file is marked closed with access type "R", so callers stop treating
			// it as open. The message is shown as HTML, hence the line break tag.
			aircFile.setException("Ocorreu um erro ao abrir o ficheiro. <br/>" + e.getMessage());
			aircFile.setWasClosed(true);
			aircFile.setAccessType("R");
			return false;
		} finally {
			if (axc != null) {
				// Only the reference is released. Word is never quit here, so the user's documents
				// stay open.
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	private static boolean openWithExcel(AIRCFile aircFile) {
		LOGGER.info("Opening: ".concat(new Gson().toJson(aircFile)));
		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance(EXCEL_APPLICATION);
			if (axc == null) {
				axc = ActiveXComponent.createNewInstance(EXCEL_APPLICATION);
			}

			if (axc == null) {
				return false;
			}

			axc.setProperty("Visible", new Variant(true));
			// xlMaximized
			axc.setProperty("WindowState", new Variant(-4137));

			Dispatch oWorkbooks = axc.getProperty("Workbooks").toDispatch();
			// For Excel the second Open argument is UpdateLinks, not ReadOnly.
			Dispatch oWorkbook = Dispatch.call(oWorkbooks, "Open", new Object[]{aircFile.getTempFile().getAbsolutePath(), true}).toDispatch();

			Dispatch.call(oWorkbook, "Activate");

			// XLMAIN is Excel's top-level window class.
			W32Util.forceForegroundWindow("XLMAIN");

			aircFile.setOpen(true);
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception occurred while opening a file with Microsoft Excel", e);
			aircFile.setException("Ocorreu um erro ao abrir o ficheiro. <br/>" + e.getMessage());
			aircFile.setWasClosed(true);
			aircFile.setAccessType("R");
			return false;
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	public static boolean checkForOpenFile(AIRCFile aircFile) {
		String programId;
		String propertyName;

		switch (aircFile.getApplicationType()) {
			case WORD:
				programId = WORD_APPLICATION;
				propertyName = "Documents";
				break;
			case EXCEL:
				programId = EXCEL_APPLICATION;
				propertyName = "Workbooks";
				break;
			default:
				return false;
		}

		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance(programId);
			if (axc == null) {
				// Word/Excel já não corre, logo o ficheiro foi fechado: não se arranca uma
				// instância nova (invisível, que ficaria a correr) só para o verificar.
				aircFile.setWasClosed(true);
				aircFile.resetComFailures();
			}
			if (axc == null) {
				return false;
			}

			Dispatch dispatch = axc.getProperty(propertyName).toDispatch();
			int count = Dispatch.get(dispatch, "Count").getInt();

			boolean hadItemException = false;

			// Office collections are 1-based, so indices run from 1 to Count inclusive.
			for (int i = 1; i <= count; i++) {
				try {
					Dispatch oItem = Dispatch.call(dispatch, "Item", new Object[]{new Variant(i)}).toDispatch();
					String fullName = Dispatch.get(oItem, "FullName").toString();

					// FullName pode vir vazio enquanto o documento ainda carrega: volta a ler com
					// uma pausa, até cerca de 1 s; se continuar vazio conta como falha do item.
					int tentativas = 0;
					while ("".equalsIgnoreCase(fullName.trim())) {
						if (++tentativas > 10) {
							throw new IllegalStateException("FullName vazio");
						}
						Thread.sleep(100);
						fullName = Dispatch.get(oItem, "FullName").toString();
					}

					// Paths are compared case-insensitively, as Windows treats them. A match
					// resets the consecutive COM failure count.
					if (fullName.equalsIgnoreCase(aircFile.getTempFile().getAbsolutePath())) {
						aircFile.resetComFailures();
						return true;
					}
				} catch (Exception itemEx) {
					// Falha ao ler um item individual: não sinalizamos o ficheiro
					// como fechado apenas por isso.
					LOGGER.debug("[checkForOpenFile] Erro ao ler item {} da coleção Documents/Workbooks: {}", i, itemEx.getMessage());
					hadItemException = true;
				}
			}

			// Se tivemos falhas de item mas não encontrámos o ficheiro, a falha
			// conta como falha COM em vez de dar o ficheiro como fechado.
			if (hadItemException) {
				throw new RuntimeException("Falha ao ler um ou mais itens da coleção de documentos - Word/Excel pode estar ocupado");
			}

			// With Word/Excel running, the file is marked closed only after a full scan with no item
			// errors and no match.
			aircFile.setWasClosed(true);
			aircFile.resetComFailures();
			return false;
		} catch (Exception e) {
			LOGGER.error("Exception occurred while checking if file is open using Microsoft Office", e);
			// Any COM error, including the one raised above for item failures, only raises the
			// failure count. The return value is false both here and when closed, so callers must
			// read wasClosed to tell the cases apart.
			aircFile.incrementComFailures();
			int fails = aircFile.getComFailures();
			String nome = aircFile.getTempFile() != null ? aircFile.getTempFile().getName() : "?";
			LOGGER.warn("[checkForOpenFile] Falhas COM consecutivas para {}: {}/{}", nome, fails, AIRCBaseFile.COM_FAILURES_MAX);
			return false;
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	public static boolean tryToCloseFile(AIRCFile aircFile) {
		String programId;
		String propertyName;

		switch (aircFile.getApplicationType()) {
			case WORD:
				programId = WORD_APPLICATION;
				propertyName = "Documents";
				break;
			case EXCEL:
				programId = EXCEL_APPLICATION;
				propertyName = "Workbooks";
				break;
			default:
				return false;
		}

		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance(programId);
			if (axc == null) {
				axc = ActiveXComponent.createNewInstance(programId);
			}
			if (axc == null) {
				return false;
			}

			Dispatch dispatch = axc.getProperty(propertyName).toDispatch();
			int count = Dispatch.get(dispatch, "Count").getInt();

			for (int i = 1; i <= count; i++) {
				Dispatch oItem = Dispatch.call(dispatch, "Item", new Object[]{new Variant(i)}).toDispatch();
				String fullName = Dispatch.get(oItem, "FullName").toString();

				// FullName pode vir vazio enquanto o documento ainda carrega: volta a ler com uma
				// pausa, até cerca de 1 s; se continuar vazio o item é saltado.
				int tentativas = 0;
				while ("".equalsIgnoreCase(fullName.trim()) && ++tentativas <= 10) {
					Thread.sleep(100);
					fullName = Dispatch.get(oItem, "FullName").toString();
				}

				if (fullName.equalsIgnoreCase(aircFile.getTempFile().getAbsolutePath())) {
	    			LOGGER.debug("Ficheiro encontrado o ficheiro");
					
	    			try {
		    			// The false argument is SaveChanges, so edits made in Office are
		    			// discarded. A failed close is only logged and the scan continues; a
		    			// successful one ends it with true.
		    			Dispatch.call(oItem, "close", new Object[] {new Variant(false)});
		    			return true;
	    			}
	    			catch (Exception e) {
	    				LOGGER.debug("Exception:" + e.getLocalizedMessage());
	    			}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception occurred while checking if file is open using Microsoft Office", e);
			return false;
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
		
		return false;
	}

}
