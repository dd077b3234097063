package pt.airc.tray;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Test helper run in place of Application.main by ReinicioIT: starts the tray as installed, then, as
 * its user, chooses the menu item args[0] of its icon and clicks, in order, the buttons args[1..] of
 * the windows that item opens (a JWindow takes no keys, and xdotool can't find its buttons).
 */
public class UtilizadorDoTray {

	public static void main(String[] args) throws Exception {
		Thread utilizador = new Thread(() -> {
			try {
				PopupMenu menu = null;
				for (int i = 0; i < 600 && menu == null; i++) {
					Thread.sleep(100);
					if (SystemTray.getSystemTray().getTrayIcons().length > 0) {
						menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
					}
				}
				for (int i = 0; i < menu.getItemCount(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getLabel().equals(args[0])) {
						for (ActionListener l : item.getActionListeners()) {
							EventQueue.invokeLater(() -> l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, args[0])));
						}
					}
				}
				for (int i = 1; i < args.length; i++) {
					Janelas.clicar(Janelas.esperar(args[i], 30), args[i]);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(2);
			}
		}, "utilizador");
		utilizador.setDaemon(true);
		utilizador.start();
		Application.main(args);
	}
}
