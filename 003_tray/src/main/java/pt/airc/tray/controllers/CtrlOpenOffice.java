/*
 * Drives OpenOffice/LibreOffice over COM through JACOB to open the checked-out temp file, watch
 * whether it is still open, close it, and recover from a stuck session. Each COM method starts an
 * MTA COM thread, connects to a running ServiceManager or creates one, and releases both in its
 * finally block. Documents are found by walking the Desktop's component enumeration and comparing
 * each getLocation case-insensitively with aircFile.getURL(). State is shared through the
 * AIRCFile: open sets openedSince, which holds off checks for a grace period, and a check either
 * resets the COM failure counter on a clear answer or increments it on an exception.
 * recuperarDocumento chains a close, lock-file removal, a process kill, a state reset and a reopen
 * on a new thread.
 */
package pt.airc.tray.controllers;

import com.google.gson.Gson;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.models.AIRCBaseFile;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.W32Util;

public class CtrlOpenOffice {
	private static final Logger LOGGER = LoggerFactory.getLogger(CtrlOpenOffice.class.getCanonicalName());

	// Janela de graça após abertura (em ms) durante a qual o documento
	// pode ainda estar a terminar o carregamento.
	private static final long OPEN_GRACE_PERIOD_MS = 7_500L;

	/**
	 * Throwing here means the class can be used only through its static methods.
	 */
	private CtrlOpenOffice() {
		throw new UnsupportedOperationException();
	}

	public static boolean openWithOpenOffice(AIRCFile aircFile) {
		LOGGER.info("Opening: ".concat(new Gson().toJson(aircFile)));
		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance("com.sun.star.ServiceManager");
			LOGGER.debug("DEBUG OO1 - connectToActiveInstance resultado=[{}]", axc != null ? "instância existente" : "null - vai criar nova");
			if (axc == null) {
				// If createNewInstance also returns null, axc.getObject() below throws, and the
				// catch returns false.
				axc = ActiveXComponent.createNewInstance("com.sun.star.ServiceManager");
				LOGGER.debug("DEBUG OO2 - createNewInstance resultado=[{}]", axc != null ? "ok" : "FALHOU (null)");
			}

			Dispatch serviceManager = axc.getObject();
			Dispatch desktop = Dispatch.call(serviceManager, "createInstance", "com.sun.star.frame.Desktop").toDispatch();
			Dispatch xEnumerationAccess = Dispatch.call(desktop, "getComponents").toDispatch();
			Dispatch xEnumeration = Dispatch.call(xEnumerationAccess, "createEnumeration").toDispatch();

			Dispatch xModel = null;
			String targetUrl = aircFile.getURL();
			LOGGER.debug("DEBUG OO3 - URL alvo=[{}]", targetUrl);
			// The loop has no break, so if several open documents match the URL, the last one
			// enumerated becomes xModel.
			while (Dispatch.call(xEnumeration, "hasMoreElements").getBoolean()) {
				Dispatch nextElement = Dispatch.call(xEnumeration, "nextElement").toDispatch();
				// Components without a location, such as unsaved new documents, cannot match a
				// file URL and are skipped.
				if (!Dispatch.call(nextElement, "hasLocation").getBoolean()) {
					continue;
				}

				String location = Dispatch.call(nextElement, "getLocation").getString();
				LOGGER.debug("DEBUG OO4 - documento aberto no OO: location=[{}] match=[{}]", location, location.equalsIgnoreCase(targetUrl));
				if (location.equalsIgnoreCase(targetUrl)) {
					xModel = nextElement;
				}
			}

			LOGGER.debug("DEBUG OO5 - xModel após enumeração=[{}]", xModel != null ? "encontrado" : "null - vai carregar ficheiro");
			if (xModel == null) {
				// Bridge_GetStruct builds UNO PropertyValue structs through the COM bridge; the
				// three values attach an interaction handler and ask for a window that is neither
				// minimized nor hidden.
				Dispatch prop1 = Dispatch.call(serviceManager, "Bridge_GetStruct", "com.sun.star.beans.PropertyValue").toDispatch();
				Dispatch.put(prop1, "Name", "InteractionHandler");
				Dispatch.put(prop1, "Value", Dispatch.call(serviceManager, "createInstance", "com.sun.star.task.InteractionHandler").toDispatch());

				Dispatch prop2 = Dispatch.call(serviceManager, "Bridge_GetStruct", "com.sun.star.beans.PropertyValue").toDispatch();
				Dispatch.put(prop2, "Name", "Minimized");
				Dispatch.put(prop2, "Value", false);

				Dispatch prop3 = Dispatch.call(serviceManager, "Bridge_GetStruct", "com.sun.star.beans.PropertyValue").toDispatch();
				Dispatch.put(prop3, "Name", "Hidden");
				Dispatch.put(prop3, "Value", false);

				LOGGER.debug("DEBUG OO6 - a chamar loadComponentFromURL url=[{}]", targetUrl);
				// The target frame name "_default" lets the Desktop choose the frame; the
				// properties travel as a Variant array of the three structs built above.
				xModel = Dispatch.call(desktop, "loadComponentFromURL", new Variant(targetUrl), new Variant("_default"), new Variant("0"), new Variant[] { new Variant(prop1), new Variant(prop2), new Variant(prop3) }).toDispatch();
				LOGGER.debug("DEBUG OO7 - loadComponentFromURL resultado=[{}]", xModel != null ? "ok" : "FALHOU (null)");
			}

			// The path goes model, controller, frame, then container window, and this works both
			// for a document found in the enumeration and for one just loaded.
			Dispatch xController = Dispatch.call(xModel, "getCurrentController").toDispatch();
			Dispatch xFrame = Dispatch.call(xController, "getFrame").toDispatch();
			Dispatch xWindow = Dispatch.call(xFrame, "getContainerWindow").toDispatch();

			// Activa a frame e força a janela visível + à frente dos demais processos.
			Dispatch.call(xFrame, "activate");
			Dispatch.call(xWindow, "setVisible", new Variant(true));
			Dispatch.call(xWindow, "toFront");
			// The returned handle is a string; W32Util.handleToHwnd turns it into a native window
			// handle so forceForegroundWindow can raise the window above other processes.
			String handle = Dispatch.call(xWindow, "getWindowHandle", new Variant[] { new Variant(0) }, new Variant(1)).toString();
			LOGGER.debug("DEBUG OO8 - forceForegroundWindow handle=[{}]", handle);
			W32Util.forceForegroundWindow(W32Util.handleToHwnd(handle));

			aircFile.setOpen(true);
			// Stamping the open time starts the grace period that checkForOpenFile honours, and
			// resetting the failures starts the count afresh for this session.
			aircFile.setOpenedSince(System.currentTimeMillis());
			aircFile.resetComFailures();
			LOGGER.debug("DEBUG OO9 - openWithOpenOffice concluído com sucesso");
			return true;
		} catch (Exception e) {
			LOGGER.error("DEBUG OO-ERR - Exception em openWithOpenOffice: {}", e.getMessage(), e);
			return false;
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	public static void checkForOpenFile(AIRCFile aircFile) {

		// Janela de graça após a abertura: evita dar o ficheiro como fechado
		// enquanto o documento ainda está a carregar.
		if (aircFile.getOpenedSince() > 0 && System.currentTimeMillis() - aircFile.getOpenedSince() < OPEN_GRACE_PERIOD_MS) {
			LOGGER.debug("[checkForOpenFile] Ficheiro aberto há menos de {}ms - a aguardar estabilização", OPEN_GRACE_PERIOD_MS);
			return;
		}

		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance("com.sun.star.ServiceManager");
			// When no instance is running, a new one is created, whose enumeration then holds no
			// matching document, and the file is marked closed below.
			if (axc == null) {
				axc = ActiveXComponent.createNewInstance("com.sun.star.ServiceManager");
			}

			Dispatch serviceManager = axc.getObject();
			Dispatch desktop = Dispatch.call(serviceManager, "createInstance", "com.sun.star.frame.Desktop").toDispatch();
			Dispatch xEnumerationAccess = Dispatch.call(desktop, "getComponents").toDispatch();
			Dispatch xEnumeration = Dispatch.call(xEnumerationAccess, "createEnumeration").toDispatch();

			Dispatch xModel = null;
			while (Dispatch.call(xEnumeration, "hasMoreElements").getBoolean()) {
				Dispatch nextElement = Dispatch.call(xEnumeration, "nextElement").toDispatch();
				if (!Dispatch.call(nextElement, "hasLocation").getBoolean()) {
					continue;
				}

				String location = Dispatch.call(nextElement, "getLocation").getString();
				if (location.equalsIgnoreCase(aircFile.getURL())) {
					xModel = nextElement;
					break;
				}
			}

			// Finding the document is a clear answer, so the consecutive failure count goes back
			// to zero and wasClosed is left as it was.
			if (xModel != null) {
				// Documento encontrado - sem falhas COM.
				aircFile.resetComFailures();
				return;
			}

			// Reached only after a full enumeration with no match, so the file is recorded as
			// closed by the user.
			aircFile.setWasClosed(true);
			aircFile.resetComFailures();
		} catch (Exception e) {
			LOGGER.error("Exception occurred while checking if file is open using OpenOffice/LibreOffice", e);
			// Any COM exception counts as one more consecutive failure rather than as a close; the
			// count is logged against AIRCBaseFile.COM_FAILURES_MAX.
			aircFile.incrementComFailures();
			int fails = aircFile.getComFailures();
			String nome = aircFile.getFilenameCheckout();
			LOGGER.warn("[checkForOpenFile] Falhas COM consecutivas para {}: {}/{}", nome, fails, AIRCBaseFile.COM_FAILURES_MAX);
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	public static boolean tryToCloseFile(AIRCFile aircFile) {
		ActiveXComponent axc = null;
		try {
			ComThread.InitMTA();

			axc = ActiveXComponent.connectToActiveInstance("com.sun.star.ServiceManager");
			if (axc == null) {
				axc = ActiveXComponent.createNewInstance("com.sun.star.ServiceManager");
			}
			if (axc == null) {
				return false;
			}

			Dispatch serviceManager = axc.getObject();
			Dispatch desktop = Dispatch.call(serviceManager, "createInstance", "com.sun.star.frame.Desktop").toDispatch();
			Dispatch xEnumerationAccess = Dispatch.call(desktop, "getComponents").toDispatch();
			Dispatch xEnumeration = Dispatch.call(xEnumerationAccess, "createEnumeration").toDispatch();

			Dispatch xModel = null;
			while (Dispatch.call(xEnumeration, "hasMoreElements").getBoolean()) {
				Dispatch nextElement = Dispatch.call(xEnumeration, "nextElement").toDispatch();
				if (!Dispatch.call(nextElement, "hasLocation").getBoolean()) {
					continue;
				}

				String location = Dispatch.call(nextElement, "getLocation").getString();
				if (location.equalsIgnoreCase(aircFile.getURL())) {
					xModel = nextElement;
					break;
				}
			}

			if (xModel != null) {
				// store writes the document to its own location before close, so edits made in the
				// office suite are kept.
				Dispatch.call(xModel, "store");
				Dispatch.call(xModel, "close", new Variant(true));
			}

			// True is returned both after closing a match and when no open document matched the
			// URL; false comes only from the catch or a null component.
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception occurred while closing a file open using OpenOffice/LibreOffice", e);
			return false;
		} finally {
			if (axc != null) {
				axc.safeRelease();
			}
			ComThread.Release();
		}
	}

	public static void recuperarDocumento(AIRCFile aircFile) {
		LOGGER.info("[recuperarDocumento] A tentar recuperar: {}", aircFile.getFilenameCheckout());

		// 1. Fecho COM via tryToCloseFile
		try {
			// tryToCloseFile catches its own exceptions and returns false, so its boolean is
			// ignored and this step always continues to the lock-file removal.
			CtrlOpenOffice.tryToCloseFile(aircFile);
			LOGGER.info("[recuperarDocumento] Fecho COM executado.");
		} catch (Exception e) {
			LOGGER.warn("[recuperarDocumento] Fecho COM falhou: {}", e.getMessage());
		}

		// 2. Remoção forçada do lock file
		if (aircFile.getTempFile() != null) {
			// Example: a temp file C:\tmp\doc.odt gives the lock file C:\tmp\.~lock.doc.odt# in
			// the same folder; a failed delete is only logged.
			File lockFile = new File(aircFile.getTempFile().getParentFile(),
					".~lock." + aircFile.getTempFile().getName() + "#");
			if (lockFile.exists()) {
				boolean deleted = lockFile.delete();
				LOGGER.info("[recuperarDocumento] Lock file apagado: {} ({})", lockFile.getName(), deleted);
			}
		}

		// 3. Matar processo LibreOffice / OpenOffice como último recurso
		try {
			// taskkill /f /im ends every process with the soffice.bin image name, not only the one
			// holding this document, and waitFor blocks until the command exits.
			Process kill = Runtime.getRuntime().exec("taskkill /f /im soffice.bin");
			kill.waitFor();
			LOGGER.info("[recuperarDocumento] taskkill soffice.bin executado.");
		} catch (Exception e) {
			LOGGER.warn("[recuperarDocumento] taskkill falhou: {}", e.getMessage());
		}

		// 4. Resetar TODOS os campos de estado para deixar o ficheiro limpo
		aircFile.setOpen(false);
		aircFile.setWasClosed(false);
		aircFile.setWasCheckedIn(false);
		aircFile.setErrorCount(0);
		aircFile.setInError(false);
		aircFile.setRenewSessionAttempted(false);
		aircFile.setNewSessionAttempted(false);

		// 5. Reabrir numa thread separada
		new Thread(() -> {
			LOGGER.info("[recuperarDocumento] A reabrir ficheiro: {}", aircFile.getFilenameCheckout());
			boolean resultado = aircFile.openFile();
			LOGGER.info("[recuperarDocumento] Reabertura {}: {}", aircFile.getFilenameCheckout(), resultado ? "OK" : "FALHOU");
		}, "recuperar-" + aircFile.getFilenameCheckout()).start();
	}
}
