package pt.airc.tray;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.debug.DebugWindow;
import pt.airc.tray.dialogs.DialogSobreApp;
import pt.airc.tray.dialogs.OperacoesWindow;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.Version;
import pt.airc.tray.threads.CleanupThread;
import pt.airc.tray.util.SocketUtil;
import pt.airc.tray.util.VectorUtil;
import pt.airc.tray.webserver.WebServer;
import pt.airc.tray.websockets.WebSocketServer;

public class Application extends javafx.application.Application {

	public static final Vector<AIRCFile> FILE_VECTOR = VectorUtil.loadVectorFromFile();
	private static final Logger LOGGER = LoggerFactory.getLogger(Application.class.getCanonicalName());

	private static final int MIN_PORT_WS = 43125;
	private static final int MAX_PORT_WS = 43135;
	private static final int FIXED_PORT_WSS = 43124;
	private static final int FIXED_PORT_HTTP = 43123;
	private static final int FIXED_PORT_HTTPS = 43122;

	// Semáforo público partilhado pela aplicação (uma única licença)
	public static Semaphore semaphore = new Semaphore(1);

	private static ExecutorService executorWS;
	private static ExecutorService executorWSS;
	private static ExecutorService executorHTTP;
	private static ExecutorService executorHTTPS;

	// Mantém o trinco de instância única (e o seu ficheiro) aberto enquanto a aplicação corre
	private static FileLock instanceLock;

	public static Properties appProps = new Properties();
	public static Version currentVersionApp = null;
	public static int versionMinor;
	public static int versionBuild;

	private SystemTray tray;
	private TrayIcon trayIcon;

	// Referências estáticas usadas por ativarDebug() e showBalloon()
	private static TrayIcon staticTrayIcon;
	private static PopupMenu staticPopup;
	private static MenuItem staticDebugItem;
	private static boolean debugAtivo = false;

	public static Version getCurrentVersionApp() {
		return currentVersionApp;
	}

	public static void setCurrentVersionApp(Version versionApp) {
		Application.currentVersionApp = versionApp;
	}

	/**
	 * Ativa o modo debug: adiciona a opção "Debug" ao menu do tray icon e abre a
	 * janela de debug. Se já estiver ativo, apenas abre a janela.
	 * A janela é aberta no Swing thread (usa invokeLater).
	 */
	public static synchronized void ativarDebug() {
		if (staticPopup == null || staticDebugItem == null)
			return;
		if (debugAtivo) {
			// Já ativo: apenas abre a janela
			SwingUtilities.invokeLater(() -> DebugWindow.getInstance().mostrar());
			return;
		}
		debugAtivo = true;
		// Inserir no tray menu
		staticPopup.insert(staticDebugItem, 1);
		// Abrir a janela no Swing thread
		SwingUtilities.invokeLater(() -> DebugWindow.getInstance().mostrar());

	}

	/**
	 * Mostra uma balão de notificação no system tray, se o tray icon já
	 * estiver criado.
	 *
	 * @param title    título do balão
	 * @param message  corpo da mensagem
	 * @param type     um de MessageType.INFO, MessageType.ERROR,
	 *                 MessageType.WARNING, MessageType.NONE
	 */
	public static void showBalloon(String title, String message, TrayIcon.MessageType type) {
		if (staticTrayIcon != null) {
			staticTrayIcon.displayMessage(title, message, type);
		}
	}

	public static void main(String[] args) {
		launch(args);
	}

	public static Properties getAppProps() {
		return appProps;
	}

	@Override
	public void start(final Stage stage) throws Exception {
		LOGGER.debug("Aplicação iniciada");
		final String lockFilePath = System.getProperty("java.io.tmpdir") + "AIRC" + File.separator + "AIRCtray"
				+ File.separator
				+ "lock";

		// Load properties file
		try (FileInputStream fis = new FileInputStream(new File("AIRCtray.cfg"))) {
			appProps.load(fis);
		}

		// Garantir que debug.enabled existe no ficheiro; se não existir, escrever false
		if (!appProps.containsKey("debug.enabled")) {
			try (FileWriter fw = new FileWriter(new File("AIRCtray.cfg"), true)) {
				fw.write("\ndebug.enabled=false\n");
			} catch (Exception ex) {
				LOGGER.warn("Não foi possível persistir debug.enabled no AIRCtray.cfg: {}", ex.getMessage());
			}
			appProps.setProperty("debug.enabled", "false");
		}

		setCurrentVersionApp(new Version(getAppProps().getProperty("app.version")));
		LOGGER.debug("Versão AIRCtray:" + getCurrentVersionApp());

		// Tornar a aplicação efetivamente singleton
		File lockFile = new File(lockFilePath);
		lockFile.getParentFile().mkdirs();
		RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
		final FileLock fileLock = randomAccessFile.getChannel().tryLock();
		instanceLock = fileLock;

		if (fileLock == null)
			System.exit(0);

		Platform.runLater(() -> {
			// Cookies das ligações aos servidores
			setConfigurationCookieManager();
			// Iniciar SystemTray
			startSystemTray();

			// Inicializar servidor da ficheirosDownload via websockets (WS - porta 43125 -
			// 43135)
			startWebSocketServerWS();

			// Inicializar servidor da ficheirosDownload via websockets (WSS - porta 43124)
			startWebSocketServerWSS();

			// Inicializar servidor web (HTTP - porta 43123)
			startWebServerHTTP();

			// Inicializar servidor web (HTTPS - porta 43122)
			startWebServerHTTPS();
		});

		// Garantir que todos os servidores são terminados no encerramento da aplicação
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Terminar apenas as threads existentes
			if (executorWS != null)
				executorWS.shutdownNow();
			if (executorWSS != null)
				executorWSS.shutdownNow();
			if (executorHTTP != null)
				executorHTTP.shutdownNow();
			if (executorHTTPS != null)
				executorHTTPS.shutdownNow();
		}));

		stage.setOnCloseRequest((event) -> {
			try {
				fileLock.release();
				randomAccessFile.close();
			} catch (Exception ex) {
				LOGGER.error("", ex);
			}
		});
	}

	private void startSystemTray() {
		// Carregar info do ficheiro AIRCtray.cfg diretamente para uso no tray menu
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(new File("AIRCtray.cfg"))) {
			props.load(fis);
		} catch (Exception ex) {
			LOGGER.error("", ex);
		}

		try {
			// Check the SystemTray support
			if (!SystemTray.isSupported())
				System.exit(0);

			// Obter versão da aplicação do AIRCtray.cfg
			String version = props.containsKey("app.version") ? 
				props.getProperty("app.version", "25.00.00") : 
				"25.00.00";

			// Create a SystemTray
			tray = SystemTray.getSystemTray();

			// Create the tray icon
			trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(
					Application.class.getResource("/AIRCtray.png")), "AIRCtray" + " (" + version + ")", null);

			// Create a pop-up menu components
			PopupMenu popup = new PopupMenu();

			// Definir fonte maior para o menu
			java.awt.Font menuFont = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 16);
			popup.setFont(menuFont);

			// Sobre AIRCtray
			MenuItem aboutItem = new MenuItem("Sobre AIRCtray v" + version);
			aboutItem.addActionListener((event) -> javax.swing.SwingUtilities.invokeLater(() -> DialogSobreApp.mostrar()));

			// Reiniciar AIRCtray
			MenuItem reiniciarItem = new MenuItem("Reiniciar AIRCtray");
			reiniciarItem.addActionListener((event) -> {
				try {
					LOGGER.info("Reiniciar AIRCtray: a iniciar processo de reinicio...");
					String appDir = System.getProperty("user.dir");
					String javaHome = System.getProperty("java.home");
					LOGGER.info("Reiniciar AIRCtray: java.home={}", javaHome);
					LOGGER.info("Reiniciar AIRCtray: user.dir={}", appDir);
					
					// Usar o .exe como lançador onde está instalado (ao lado do java/)
					File exeFile = new File(new File(javaHome).getParentFile(), "AIRCtray.exe");
					LOGGER.info("Reiniciar AIRCtray: appExe={}, exists={}", exeFile.getAbsolutePath(), exeFile.exists());

					List<String> comando = new ArrayList<>();

					if (exeFile.exists()) {
						comando.add(exeFile.getAbsolutePath());
					} else {
						String javaBin = javaHome + File.separator + "bin" + File.separator + "java.exe";
						LOGGER.info("Reiniciar AIRCtray: fallback javaExecutable={}", javaBin);
						List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
						String classpath = ManagementFactory.getRuntimeMXBean().getClassPath();
						String mainClass = System.getProperty("sun.java.command");
						LOGGER.info("Reiniciar AIRCtray: jvmArgs={}", jvmArgs);
						LOGGER.info("Reiniciar AIRCtray: classPath={}", classpath);
						LOGGER.info("Reiniciar AIRCtray: sun.java.command={}", mainClass);
						comando.add(javaBin);
						comando.addAll(jvmArgs);
						comando.add("-cp");
						comando.add(classpath);
						if (mainClass != null)
							comando.addAll(Arrays.asList(mainClass.split(" ")));
					}

					LOGGER.info("Reiniciar AIRCtray: comando completo={}", comando);

					new ProcessBuilder(comando)
						.inheritIO()
						.directory(new File(appDir))
						.start();

					tray.remove(trayIcon);
					VectorUtil.dumpVectorToFile(FILE_VECTOR);
					System.exit(0);
				} catch (Exception ex) {
					LOGGER.error("Erro ao reiniciar AIRCtray", ex);
				}
			});

			// Lista de operacoes e ficheiros
			MenuItem operationsItem = new MenuItem("Lista de ficheiros e operações");
			operationsItem.addActionListener((event) -> javax.swing.SwingUtilities.invokeLater(() -> OperacoesWindow.getInstance().mostrar()));

			// Apagar cache
			MenuItem apagarCacheItem = new MenuItem("Apagar cache");
			apagarCacheItem.addActionListener((event) -> javax.swing.SwingUtilities.invokeLater(() -> DebugWindow.apagarCacheComConfirmacao(null)));

			// Exit
			MenuItem exitItem = new MenuItem("Fechar");
			exitItem.addActionListener((event) -> {
				tray.remove(trayIcon);
				VectorUtil.dumpVectorToFile(FILE_VECTOR);
				System.exit(0);
			});

			// Debug item — criado sempre, mas inserido no menu apenas se debug ativo
			final MenuItem debugItem = new MenuItem("Debug");
			debugItem.addActionListener((event) -> javax.swing.SwingUtilities.invokeLater(() -> DebugWindow.getInstance().mostrar()));

			// Guardar referências no campo estático (para uso via ativarDebug())
			staticDebugItem = debugItem;
			staticPopup = popup;

			// Menu items

			// ─── Item: nome e versão da aplicação (no topo) ───
			popup.add(aboutItem);
			popup.addSeparator();

			// ─── Item: Lista de ficheiros e operações ───
			popup.add(operationsItem);
			popup.addSeparator();

			// Inserir item de debug se debugging estiver ativo
			boolean debugEnabled = "true".equalsIgnoreCase(props.getProperty("debug.enabled", "false"));
			if (debugEnabled) {
				popup.add(debugItem);
				popup.addSeparator();
				debugAtivo = true;
			}

			popup.add(reiniciarItem);
			popup.add(apagarCacheItem);
			popup.addSeparator();
			popup.add(exitItem);

			// Add components to popup menu
			trayIcon.setPopupMenu(popup);
			tray.add(trayIcon);

			// Guardar referência estática para notificações balloon
			staticTrayIcon = trayIcon;

			// Mostrar notificação de arranque após breve delay (1.5s)
			new Thread(() -> {
				try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
				if (debugAtivo) {
					showBalloon("AIRCtray - Debug", "Aplicação iniciada em modo debug.",
							TrayIcon.MessageType.INFO);
				} else {
					showBalloon("AIRCtray", "AIRCtray iniciado com sucesso.",
							TrayIcon.MessageType.INFO);
				}
			}).start();

		} catch (Exception ex) {
			LOGGER.error("", ex);
			showBalloon("AIRCtray - Erro", "Não foi possível iniciar a aplicação AIRCtray",
					TrayIcon.MessageType.ERROR);
		}
	}

	/**
	 * Inicializa o servidor web socket em: [43125 - 43135]
	 */
	private void startWebSocketServerWS() {

		WebSocketServer websocketServer = null;

		int retries = 0;
		int port = MIN_PORT_WS;

		do {

			port = MIN_PORT_WS + retries;

			LOGGER.info("Attempting to start websocket server at port " + port);

			if (!SocketUtil.isPortAvailable(port)) {
				LOGGER.info("Port " + port + " is not available");
				retries++;
				continue;
			}

			try {
				websocketServer = new WebSocketServer(port, false);
			} catch (Exception ex) {
				LOGGER.error("Could not initialise WebSocketServer on port " + port, ex);
				retries++;
			}

		} while (websocketServer == null && port < MAX_PORT_WS);

		if (websocketServer == null) {
			LOGGER.info("Could not start websocket server, exiting...");
			System.exit(0);
		}

		executorWS = Executors.newSingleThreadExecutor();
		executorWS.execute(websocketServer::run);

		LOGGER.info("Started websocket server at port " + port);

		// Iniciar thread de limpeza dos ficheiros que já não existem
		new Thread(new CleanupThread(false)).start();

		LOGGER.info("Scheduled cleanup thread to run every 5 seconds");
	}

	/**
	 * Inicializa o servidor web socket em: [43124]
	 */
	private void startWebSocketServerWSS() {

		WebSocketServer websocketServer = null;

		int retries = 0;
		int port = FIXED_PORT_WSS;

		do {

			port += retries;

			LOGGER.info("Attempting to start secure websocket server at port " + port);

			if (!SocketUtil.isPortAvailable(port)) {
				LOGGER.info("Port " + port + " is not available on secure websocket");
				retries++;
				continue;
			}

			try {
				websocketServer = new WebSocketServer(port, true);
			} catch (Exception ex) {
				LOGGER.error("Could not initialise secure WebSocketServer on port " + port, ex);
				retries++;
			}

		} while (websocketServer == null && port < FIXED_PORT_WSS);

		if (websocketServer == null) {
			LOGGER.info("Could not start websocket server, exiting...");
			System.exit(0);
		}

		executorWSS = Executors.newSingleThreadExecutor();
		executorWSS.execute(websocketServer::run);

		LOGGER.info("Started secure websocket server at port " + port);
	}

	/**
	 * Inicializa o servidor web em: 43123
	 */
	private void startWebServerHTTP() {

		WebServer webServerObj = null;

		int port = FIXED_PORT_HTTP;

		LOGGER.info("A tentar iniciar o servidor HTTP na porta " + port);

		try {
			if (!SocketUtil.isPortAvailable(port)) {
				LOGGER.info("Porta HTTP " + port + " não está disponível no servidor HTTP");
				throw new Exception("Porta HTTP " + port + " não está disponível no servidor HTTP");
			}
			webServerObj = new WebServer(FIXED_PORT_HTTP, false);
		} catch (Exception ex) {
			LOGGER.error("Não foi possível inicializar o servidor HTTP na porta " + port + ": {}", ex.getLocalizedMessage());
		}

		if (webServerObj == null) {
			LOGGER.info("Não foi possível iniciar o servidor HTTP, a continuar execução...");
			showBalloon("AIRCtray - Aviso", "Não foi possível iniciar o servidor HTTP (porta " + port + ").",
					TrayIcon.MessageType.WARNING);
			return;
		}

		executorHTTP = Executors.newSingleThreadExecutor();
		executorHTTP.execute(webServerObj::run);

		LOGGER.info("Servidor HTTP iniciado na porta " + port);
	}

	/**
	 * Inicializa o servidor web em: 43122
	 */
	private void startWebServerHTTPS() {

		WebServer webServerObj = null;

		int port = FIXED_PORT_HTTPS;

		LOGGER.info("A tentar iniciar o servidor HTTPS na porta " + port);

		try {
			if (!SocketUtil.isPortAvailable(port)) {
				LOGGER.info("Porta HTTPS " + port + " não está disponível no servidor HTTPS");
				throw new Exception("Porta HTTPS " + port + " não está disponível no servidor HTTPS");
			}
			webServerObj = new WebServer(FIXED_PORT_HTTPS, true);
		} catch (Exception ex) {
			LOGGER.error("Não foi possível inicializar o servidor HTTPS na porta " + port + ": {}", ex.getLocalizedMessage());
		}

		if (webServerObj == null) {
			LOGGER.info("Não foi possível iniciar o servidor HTTPS, a continuar execução...");
			showBalloon("AIRCtray - Aviso", "Não foi possível iniciar o servidor HTTPS (porta " + port + ").",
					TrayIcon.MessageType.WARNING);
			return;
		}

		executorHTTPS = Executors.newSingleThreadExecutor();
		executorHTTPS.execute(webServerObj::run);

		LOGGER.info("Servidor HTTPS iniciado na porta " + port);
	}

	/**
	 * Define um CookieManager por omissão. Os certificados e hostnames dos servidores HTTPS
	 * são verificados pelo SSL por omissão do Java.
	 */
	private void setConfigurationCookieManager() {

		// Adicionar e configurar um cookie manager
		LOGGER.debug("ECMSI:A configurar cookieManager");
		CookieHandler.setDefault(new CookieManager());
	}
}
