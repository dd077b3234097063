package pt.airc.tray;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: finds the tray's windows (toasts, dialogs) on the screen by the text they show,
 * clicks their buttons and shortens their countdowns.
 */
public final class Janelas {

	private Janelas() {
	}

	/** The first showing window holding a label or button with this text, waiting up to the given seconds. */
	public static Window esperar(String texto, int segundos) throws Exception {
		for (long fim = System.currentTimeMillis() + segundos * 1000L; System.currentTimeMillis() < fim; Thread.sleep(100)) {
			AtomicReference<Window> achada = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && componente(w, texto) != null) {
						achada.set(w);
					}
				}
			});
			if (achada.get() != null) {
				return achada.get();
			}
		}
		throw new AssertionError("nenhuma janela com \"" + texto + "\" em " + segundos + " s");
	}

	/**
	 * Closes by their "Fechar" the toasts that other tests of this JVM left on the screen: only one
	 * "authentication needed" toast shows at a time.
	 */
	public static void fecharToasts() throws Exception {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && (componente(w, "Autenticação necessária") != null || componente(w, "precisa da sua atenção") != null)) {
				clicar(w, "Fechar");
			}
		}
	}

	/** Waits until the window is no longer displayable (disposed). */
	public static void esperarFechada(Window w, int segundos) throws InterruptedException {
		for (long fim = System.currentTimeMillis() + segundos * 1000L; w.isDisplayable(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > fim) {
				throw new AssertionError("a janela continua aberta ao fim de " + segundos + " s");
			}
		}
	}

	/** The label or button whose text contains this text, or null. */
	public static Component componente(Container c, String texto) {
		return procurar(c, texto, false);
	}

	public static AbstractButton botao(Window w, String texto) {
		Component c = procurar(w, texto, true);
		if (c == null) {
			throw new AssertionError("sem botão \"" + texto + "\"");
		}
		return (AbstractButton) c;
	}

	private static Component procurar(Container c, String texto, boolean soBotoes) {
		for (Component filho : c.getComponents()) {
			String t = filho instanceof AbstractButton ? ((AbstractButton) filho).getText()
					: filho instanceof JLabel && !soBotoes ? ((JLabel) filho).getText() : null;
			if (t != null && t.contains(texto)) {
				return filho;
			}
			if (filho instanceof Container) {
				Component achado = procurar((Container) filho, texto, soBotoes);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	/** Clicks the button on the event thread, as the user does (nothing happens while it is disabled). */
	public static void clicar(Window w, String texto) throws Exception {
		AbstractButton b = botao(w, texto);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Fails unless the window sits 16 px from the bottom-right corner of the work area. */
	public static void noCantoInferiorDireito(Window w) {
		Dimension ecra = Toolkit.getDefaultToolkit().getScreenSize();
		Insets margens = Toolkit.getDefaultToolkit().getScreenInsets(w.getGraphicsConfiguration());
		if (w.getX() + w.getWidth() != ecra.width - 16 - margens.right
				|| w.getY() + w.getHeight() != ecra.height - 16 - margens.bottom) {
			throw new AssertionError("janela em " + w.getBounds() + ", ecrã " + ecra + ", margens " + margens);
		}
	}

	/** Makes the window's one-second countdown tick every millisecond, so its time runs out at once. */
	public static void acelerar(Window w, String textoBotao) throws Exception {
		for (ActionListener l : botao(w, textoBotao).getActionListeners()) {
			for (Field f : l.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				if (f.get(l) instanceof Timer) {
					((Timer) f.get(l)).setDelay(1);
					return;
				}
			}
		}
		throw new AssertionError("sem contagem decrescente no botão \"" + textoBotao + "\"");
	}
}
