/*
 * Shows a single non-modal window with the application logo, name, version, developer lines and a
 * clickable site link, plus a close button. mostrar is the only way in. It builds a new window
 * when none exists or the held one is no longer displayable, and otherwise raises the existing
 * window. The constructor shows the window itself, and the dispose override clears the shared
 * instance, so the next mostrar after closing builds a fresh window. Three quick clicks on the
 * logo switch on debug mode.
 */
package pt.airc.tray.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import pt.airc.tray.Application;
import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.ui.BotaoModerno;
import pt.airc.tray.util.SwingUtil;

public class DialogSobreApp extends JFrame implements ActionListener {

	/**
	 * Shared across calls, set by mostrar and cleared by dispose; null when no window is open.
	 */
	private static DialogSobreApp instance;

	public static void mostrar() {
		if (instance == null || !instance.isDisplayable()) {
			instance = new DialogSobreApp();
		} else {
			instance.toFront();
			instance.requestFocus();
		}
	}

	private JButton closeButton;

	private DialogSobreApp() {
		super("Sobre o AIRCtray");
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();

		DummyFrame.aplicarIcone(this);

		// If the image resource is not found, the window is built without a logo, and the debug
		// shortcut is then unavailable.
		URL logoUrl = DialogSobreApp.class.getResource("/MyNet_Mun_AIRCtray.png");
		ImageIcon logoIcon = logoUrl != null ? new ImageIcon(logoUrl) : null;

		int w = s(450, dpi), h = s(320, dpi);
		setSize(w, h);
		// The starting size is also the minimum, so the window can grow but not shrink below it;
		// at 96 dpi that is 600 × 427 pixels.
		setMinimumSize(new Dimension(w, h));
		setResizable(true);
		SwingUtil.centrarNoEcra(this, null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		getContentPane().setBackground(Color.WHITE);
		getContentPane().setLayout(new BorderLayout());

		// Logo no topo, à esquerda
		JPanel painelLogo = new JPanel(new BorderLayout());
		painelLogo.setBackground(Color.WHITE);
		painelLogo.setBorder(new EmptyBorder(s(14, dpi), s(20, dpi), s(4, dpi), s(20, dpi)));

		if (logoIcon != null) {
			JLabel logoLabel = new JLabel(logoIcon);

			// Três cliques no logo, com menos de 1,5 s entre cliques, ativam o modo de depuração
			int[] clickCount = {0};
			long[] lastClickTime = {0};
			logoLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					long now = System.currentTimeMillis();
					if (now - lastClickTime[0] > 1500) clickCount[0] = 0;
					lastClickTime[0] = now;
					clickCount[0]++;
					if (clickCount[0] >= 3) {
						clickCount[0] = 0;
						Application.ativarDebug();
					}
				}
			});
			painelLogo.add(logoLabel, BorderLayout.WEST);
		}

		// Linha divisória
		JSeparator separator = new JSeparator();
		separator.setForeground(new Color(210, 210, 210));

		// Informação da aplicação
		JPanel painelConteudo = new JPanel();
		painelConteudo.setBackground(Color.WHITE);
		// Null layout: each label is placed at x = cx and at the running offset cy, which grows as
		// labels are added.
		painelConteudo.setLayout(null);
		painelConteudo.setBorder(new EmptyBorder(0, 0, 0, 0));

		int cx = s(20, dpi), cy = 0;

		JLabel nameLabel = new JLabel("AIRCtray");
		nameLabel.setBounds(cx, cy, s(370, dpi), s(26, dpi));
		nameLabel.setFont(new Font("Segoe UI", Font.BOLD, s(14, dpi)));
		nameLabel.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		painelConteudo.add(nameLabel);
		cy += s(26, dpi);

		// Shows "-" when app.version is missing from the properties.
		String versao = Application.getAppProps().getProperty("app.version", "-");
		JLabel versionLabel = new JLabel("Versão " + versao);
		versionLabel.setBounds(cx, cy, s(370, dpi), s(22, dpi));
		versionLabel.setFont(new Font("Segoe UI", Font.PLAIN, s(12, dpi)));
		versionLabel.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		painelConteudo.add(versionLabel);
		cy += s(22, dpi);

		JLabel devLabel = new JLabel("<html>Desenvolvido por <b>Exemplo</b></html>");
		devLabel.setBounds(cx, cy, s(370, dpi), s(22, dpi));
		devLabel.setFont(new Font("Segoe UI", Font.PLAIN, s(12, dpi)));
		devLabel.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		painelConteudo.add(devLabel);
		cy += s(20, dpi);

		JLabel subDevLabel = new JLabel("<html>&nbsp;&nbsp;<b>E</b>xemplo <b>S</b>oftware</html>");
		subDevLabel.setBounds(cx, cy, s(370, dpi), s(22, dpi));
		subDevLabel.setFont(new Font("Segoe UI", Font.PLAIN, s(12, dpi)));
		subDevLabel.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		painelConteudo.add(subDevLabel);
		cy += s(20, dpi);

		JLabel siteLabel = new JLabel("<html>&nbsp;&nbsp;<u>www.exemplo.example</u></html>");
		siteLabel.setBounds(cx, cy, s(370, dpi), s(22, dpi));
		siteLabel.setFont(new Font("Segoe UI", Font.PLAIN, s(12, dpi)));
		siteLabel.setForeground(ParametrosAIRCtray.COR_BOTAO_PRIMARIO);
		siteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		siteLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any failure, such as a platform without browse support, is swallowed, so the
				// click then does nothing.
				try { Desktop.getDesktop().browse(new URI("http://www.exemplo.example")); } catch (Exception ignored) {}
			}
		});
		painelConteudo.add(siteLabel);

		// Painel inferior com separador e botão Fechar centrado
		JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.CENTER));
		painelBotoes.setBackground(Color.WHITE);
		painelBotoes.setBorder(new CompoundBorder(
				new MatteBorder(1, 0, 0, 0, new Color(210, 210, 210)),
				new EmptyBorder(s(10, dpi), 0, s(10, dpi), 0)));
		closeButton = new BotaoModerno("Fechar");
		closeButton.setPreferredSize(new Dimension(s(110, dpi), s(34, dpi)));
		closeButton.setFont(new Font("Segoe UI", Font.BOLD, s(12, dpi)));
		closeButton.addActionListener(this);
		painelBotoes.add(closeButton);

		JPanel painelCentro = new JPanel(new BorderLayout());
		painelCentro.setBackground(Color.WHITE);
		painelCentro.add(separator, BorderLayout.NORTH);
		painelCentro.add(painelConteudo, BorderLayout.CENTER);

		getContentPane().add(painelLogo, BorderLayout.NORTH);
		getContentPane().add(painelCentro, BorderLayout.CENTER);
		getContentPane().add(painelBotoes, BorderLayout.SOUTH);

		setVisible(true);
	}

	/** Converte pt tipográficos para px ajustados ao DPI do ecrã. */
	private static int s(double pt, int dpi) {
		return (int) Math.round(pt * dpi / 72.0);
	}

	@Override
	public void dispose() {
		// DISPOSE_ON_CLOSE also goes through this method, so closing from the title bar clears the
		// instance as well.
		instance = null;
		super.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
