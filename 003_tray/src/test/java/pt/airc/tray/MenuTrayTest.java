/*
 * Drives the real tray icon inside this JVM. iniciarTray loads AIRCtray.cfg into
 * Application.appProps and puts one AIRCFile into Application.FILE_VECTOR. It then invokes the
 * private startSystemTray by reflection and keeps the first icon's PopupMenu in a static field
 * that every test reads. The tests run in a fixed order because state carries over: the three logo
 * clicks in test 2 add the "Debug" item that test 3 chooses. Menu items are fired through their
 * first ActionListener and buttons through doClick on the Swing thread, while windows are found by
 * scanning Window.getWindows and walking component trees for a given text.
 */
package pt.airc.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.models.AIRCFile;

/**
 * The tray icon and the windows of its menu, in this JVM: the icon is made by Application's own
 * startSystemTray (with AIRCtray.cfg of the module folder), and each menu item is used through the
 * listener the program gave it. Needs a display with a system tray (trayer).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTrayTest {

	/**
	 * Popup menu of the first tray icon, set once in iniciarTray. itens and escolher read it at
	 * call time, so items added later, such as "Debug", are seen.
	 */
	private static PopupMenu menu;
	/**
	 * The one file placed in FILE_VECTOR, so the list window of test 4 has the row "relatorio.odt"
	 * by "ana" to show. It is removed again in retirarFicheiro.
	 */
	private static final AIRCFile FICHEIRO = new AIRCFile();
	/** O que as ações do menu lançam no thread do Swing (onde ninguém mais o vê). */
	private static final List<Throwable> ERROS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void iniciarTray() throws Exception {
		assertTrue(SystemTray.isSupported(), "sem área de notificação no DISPLAY: arranque o trayer");
		// Installed before the tray starts, so exceptions left uncaught on any thread, including
		// those from menu actions on the Swing thread, land in ERROS. The handler is process-wide
		// and is reset in retirarFicheiro.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ERROS.add(e));
		// A relative path, resolved against the working directory, so the test must run from the
		// module folder that holds AIRCtray.cfg.
		try (FileInputStream fis = new FileInputStream("AIRCtray.cfg")) {
			Application.appProps.load(fis);
		}
		// The checkout name, extension and login set here are what test 4 expects in columns 1 and
		// 2 of the list window.
		FICHEIRO.setFilenameCheckout("relatorio");
		FICHEIRO.setFilenameCheckoutExtension("odt");
		FICHEIRO.setLogin("ana");
		Application.FILE_VECTOR.add(FICHEIRO);
		// startSystemTray is private, so it is reached by reflection on a new Application. The
		// call must return before the icon is read below.
		Method m = Application.class.getDeclaredMethod("startSystemTray");
		m.setAccessible(true);
		m.invoke(new Application());
		// Takes index 0, which holds the icon just added only while this JVM has no other tray
		// icon.
		TrayIcon icone = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals("AIRCtray (25.1.0)", icone.getToolTip());
		menu = icone.getPopupMenu();
	}

	@AfterEach
	void semErros() {
		// Comparing with an empty List puts every collected throwable in the failure message.
		// ERROS is never cleared, so a single error also fails every test that follows.
		assertEquals(List.of(), ERROS);
	}

	@AfterAll
	static void retirarFicheiro() {
		// Undoes the global changes made in iniciarTray, so later test classes in the same JVM see
		// neither the extra file nor the handler.
		Application.FILE_VECTOR.remove(FICHEIRO);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	@Order(1)
	void iconeComMenuEBalaoDeArranque() throws Exception {
		// Separators come back from getLabel as "-". The list must match exactly, so any new or
		// reordered item breaks this test.
		assertEquals(List.of("Sobre AIRCtray v25.1.0", "-", "Lista de ficheiros e operações", "-",
				"Reiniciar AIRCtray", "Apagar cache", "-", "Fechar"), itens());
		// The startup balloon is found as an ordinary visible window by its label text, with
		// janela waiting up to 10 s.
		janela(w -> procurar(w, c -> "AIRCtray iniciado com sucesso.".equals(texto(c))) != null);
	}

	@Test
	@Order(2)
	void sobreMostraVersaoETresCliquesAtivamDebug() throws Exception {
		escolher("Sobre AIRCtray v25.1.0");
		Window sobre = janela(w -> procurar(w, c -> "Versão 25.1.0".equals(texto(c))) != null);
		Component logo = procurar(sobre, c -> c instanceof JLabel && ((JLabel) c).getIcon() != null);
		for (int i = 0; i < 3; i++) {
			// Each iteration dispatches a separate MOUSE_CLICKED event with a click count of 1 on
			// the event thread. The result is three single clicks, not one triple click.
			SwingUtilities.invokeAndWait(() -> logo.dispatchEvent(new MouseEvent(logo, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		}
		// After the third click the menu gains "Debug" at index 1, right after the about item, and
		// test 3 chooses it.
		assertEquals("Debug", itens().get(1));
		janela(w -> w == DebugWindow.getInstance());
		// The debug window is hidden rather than disposed, because test 3 reopens the same
		// instance through the menu.
		SwingUtilities.invokeAndWait(() -> {
			DebugWindow.getInstance().setVisible(false);
			sobre.dispose();
		});
	}

	@Test
	@Order(3)
	void debugEOsSeusBotoes() throws Exception {
		escolher("Debug");
		DebugWindow debug = (DebugWindow) janela(w -> w == DebugWindow.getInstance());
		JTextComponent log = (JTextComponent) procurar(debug, c -> c instanceof JTextComponent);
		// The appended line is polled for with esperar instead of being read at once.
		debug.appendLine("10:00:00", "TESTE", "linha de teste", DebugWindow.Nivel.INFO);
		esperar(() -> log.getText().contains("linha de teste"));
		clicar(debug, "Copiar tudo");
		// Reads the system clipboard, so the test needs a display that provides one.
		assertTrue(((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))
				.contains("linha de teste"));
		clicar(debug, "Limpar");
		assertEquals("", log.getText());
		// The first click turns the errors-only filter on, so only the ERRO line may appear. The
		// second click below turns it off again, so the state does not leak into the alert checks.
		clicar(debug, "Só erros");
		debug.appendLine("10:00:01", "TESTE", "só informação", DebugWindow.Nivel.INFO);
		debug.appendLine("10:00:02", "TESTE", "um erro", DebugWindow.Nivel.ERRO);
		esperar(() -> log.getText().contains("um erro"));
		assertFalse(log.getText().contains("só informação"));
		clicar(debug, "Só erros");
		// Os três alertas abrem cada um a sua janela, que se fecha pelo seu botão
		String[][] alertas = { { "Alerta substituição", "ALERTA", "Abrir o ficheiro local existente" },
				{ "Alerta login", "Autenticação necessária", "Fechar" },
				{ "Alerta atenção", "AIRCtray precisa da sua atenção", "Fechar" } };
		// Each entry holds the debug button to press, a label the alert window shows, and the
		// button that closes that window.
		for (String[] a : alertas) {
			clicar(debug, a[0]);
			Window toast = janela(w -> procurar(w, c -> a[1].equals(texto(c))) != null);
			clicar(toast, a[2]);
			// Waits until the alert is gone before the next one, so janela cannot pick up the
			// previous window again.
			esperar(() -> !toast.isShowing());
		}
		SwingUtilities.invokeAndWait(() -> debug.setVisible(false));
	}

	@Test
	@Order(4)
	void listaDeFicheirosMostraOsFicheiros() throws Exception {
		escolher("Lista de ficheiros e operações");
		// The list window is found by a label equal to the menu item's own text.
		Window lista = janela(w -> procurar(w, c -> "Lista de ficheiros e operações".equals(texto(c))) != null);
		JTable tabela = (JTable) procurar(lista, c -> c instanceof JTable);
		// A row count of 1 holds only while FICHEIRO is the sole entry in FILE_VECTOR.
		esperar(() -> tabela.getRowCount() == 1);
		assertEquals("relatorio.odt", tabela.getValueAt(0, 1));
		assertEquals("ana", tabela.getValueAt(0, 2));
		for (String t : new String[] { "Afixar no topo", "Abrir pasta de trabalho", "Mostrar lista de operações" }) {
			assertNotNull(procurar(lista, c -> t.equals(texto(c))), t);
		}
		SwingUtilities.invokeAndWait(() -> lista.setVisible(false));
	}

	/**
	 * Returns the labels in menu order, separators included as "-".
	 */
	private static List<String> itens() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			r.add(menu.getItem(i).getLabel());
		}
		return r;
	}

	/** Usa o item do menu do tray como o clique do utilizador: pelo listener que o programa lhe deu. */
	private static void escolher(String item) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem mi = menu.getItem(i);
			if (item.equals(mi.getLabel())) {
				// Only the first listener is called, with an id above RESERVED_ID_MAX, and it runs
				// on the test thread, not the event thread.
				mi.getActionListeners()[0].actionPerformed(new ActionEvent(mi, AWTEvent.RESERVED_ID_MAX + 1, item));
				return;
			}
		}
		throw new AssertionError("item inexistente no menu: " + item);
	}

	private static void clicar(Container c, String texto) throws Exception {
		// The cast follows the instanceof filter. A missing button gives null, and the assert then
		// names the text that was sought.
		AbstractButton b = (AbstractButton) procurar(c, x -> x instanceof AbstractButton && texto.equals(texto(x)));
		assertNotNull(b, texto);
		// invokeAndWait makes the click's listeners finish before the next check runs.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private static String texto(Component c) {
		// Only JLabel, Swing buttons and AWT Label yield text here. Any other component gives
		// null, which never equals a searched string.
		return c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof Label ? ((Label) c).getText() : null;
	}

	/**
	 * Searches depth-first, parent before children, and returns the first match in component
	 * order, or null.
	 */
	private static Component procurar(Component c, Predicate<Component> p) {
		if (p.test(c)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component f : ((Container) c).getComponents()) {
				Component r = procurar(f, p);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** A janela visível que satisfaz a condição, esperando até 10 s. */
	private static Window janela(Predicate<Window> p) throws Exception {
		// The one-element array lets the lambda hand the window back. When several windows match,
		// the last one in getWindows order is kept.
		Window[] r = new Window[1];
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					r[0] = w;
				}
			}
			return r[0] != null;
		});
		return r[0];
	}

	/**
	 * Checks the condition up to 100 times, 100 ms apart, so it gives up after about 10 s plus the
	 * time spent checking.
	 */
	private static void esperar(java.util.function.BooleanSupplier condicao) throws Exception {
		for (int i = 0; i < 100; i++) {
			boolean[] ok = new boolean[1];
			// Running the check through invokeAndWait keeps every read of Swing state on the event
			// thread.
			SwingUtilities.invokeAndWait(() -> ok[0] = condicao.getAsBoolean());
			if (ok[0]) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("condição não cumprida em 10 s");
	}
}
