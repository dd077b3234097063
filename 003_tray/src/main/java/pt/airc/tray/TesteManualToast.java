package pt.airc.tray;

import pt.airc.tray.dialogs.CtrlWindowsInterfaceToast;

/**
 * Utilitário de teste manual da toast "Autenticação necessária".
 * Mostra a toast imediatamente sem esperar por 401 real.
 *
 * A toast aparece no canto inferior direito do ecrã.
 */
public class TesteManualToast {

	public static void main(String[] args) {

		System.out.println("A mostrar toast de autenticação necessária...");

		CtrlWindowsInterfaceToast.mostrarAutenticacaoNecessaria(
				"utilizador.teste",
				"http://www.portal.example",
				"MyNet",
				null   // sem WebSocket connection no teste manual
		);

		System.out.println("Toast mostrada (canto inferior direito do ecrã). A aplicação fica viva até fechar a janela ou passarem 10 minutos.");
	}
}
