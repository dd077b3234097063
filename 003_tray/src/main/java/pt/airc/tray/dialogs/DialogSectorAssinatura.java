/*
 * Lets the user pick one numbered sector from a grid of radio buttons and keeps the choice in a
 * field that the caller reads with getSector after the dialog closes. The constructor builds and
 * packs the window but does not show it. The caller shows it, and because the dialog is
 * application-modal, that call blocks until Confirmar or Cancelar disposes it.
 */
package pt.airc.tray.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.ui.BotaoModerno;

/**
 * Dialog modal para seleção do setor da posição de assinatura. Apresenta uma
 * grelha de setores com 3 colunas (6 linhas quando há 18 setores, 3 linhas nos
 * restantes casos).
 */
public class DialogSectorAssinatura extends JDialog {

	/**
	 * Stays 0 unless Confirmar finds a selected button, so 0 means cancelled or closed from the
	 * title bar.
	 */
	private int sectorResultado = 0;
	private final int numSectors;

	public DialogSectorAssinatura(Window owner, int numSectors) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		this.numSectors = numSectors;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Sets the look and feel for the whole application and affects components created after
		// this call; a failure is ignored and the current look stays.
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch (Exception ignored) {}

		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		// With the rows fixed, GridLayout derives the column count from the number of buttons: 18
		// gives 6 × 3, 9 gives 3 × 3, and 12 gives 3 rows of 4. For 18 and 9 sectors, the default
		// is the first cell of the last row (16 and 7).
		int rows = (numSectors == 18) ? 6 : 3;
		int defaultSector = (numSectors == 18) ? 16 : 7;

		getContentPane().setBackground(Color.WHITE);
		getContentPane().setLayout(new BorderLayout(0, s(6, dpi)));

		// ── Título ──
		JLabel lblTitulo = new JLabel("POSIÇÃO DE ASSINATURA");
		lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, s(8, dpi)));
		lblTitulo.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		lblTitulo.setBackground(Color.WHITE);
		lblTitulo.setOpaque(true);
		lblTitulo.setBorder(BorderFactory.createEmptyBorder(s(10, dpi), s(12, dpi), s(4, dpi), s(12, dpi)));
		getContentPane().add(lblTitulo, BorderLayout.NORTH);

		// ── Grelha de setores ──
		JPanel gridPanel = new JPanel(new GridLayout(rows, 3, s(2, dpi), s(2, dpi)));
		gridPanel.setBackground(new Color(240, 246, 255));
		gridPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(180, 210, 240), 1),
				BorderFactory.createEmptyBorder(s(4, dpi), s(4, dpi), s(4, dpi), s(4, dpi))));

		ButtonGroup group = new ButtonGroup();
		// Index 0 is unused so that buttons[i] is sector i.
		JRadioButton[] buttons = new JRadioButton[numSectors + 1];
		for (int i = 1; i <= numSectors; i++) {
			JRadioButton rb = new JRadioButton(String.valueOf(i));
			rb.setFont(new Font("Segoe UI", Font.PLAIN, s(8, dpi)));
			rb.setBackground(new Color(240, 246, 255));
			rb.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
			rb.setActionCommand(String.valueOf(i));
			if (i == defaultSector) rb.setSelected(true);
			group.add(rb);
			gridPanel.add(rb);
			buttons[i] = rb;
		}

		// Envolver a grelha num painel com margens laterais para alargar
		JPanel gridWrapper = new JPanel(new BorderLayout());
		gridWrapper.setBackground(Color.WHITE);
		gridWrapper.setBorder(BorderFactory.createEmptyBorder(0, s(12, dpi), 0, s(12, dpi)));
		gridWrapper.add(gridPanel, BorderLayout.CENTER);
		getContentPane().add(gridWrapper, BorderLayout.CENTER);

		// ── Botões ──
		BotaoModerno btnConfirmar = new BotaoModerno("Confirmar");
		btnConfirmar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnConfirmar.addActionListener(e -> {
			// The group keeps at most one button selected; if the default sector exceeds
			// numSectors and the user picks none, the loop finds nothing and the result stays 0.
			for (int i = 1; i <= numSectors; i++) {
				if (buttons[i].isSelected()) { sectorResultado = i; break; }
			}
			dispose();
		});

		BotaoModerno btnCancelar = new BotaoModerno("Cancelar");
		btnCancelar.setFont(new Font("Segoe UI", Font.BOLD, s(9, dpi)));
		btnCancelar.addActionListener(e -> dispose());

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, s(8, dpi), s(8, dpi)));
		btnPanel.setBackground(Color.WHITE);
		btnPanel.add(btnConfirmar);
		btnPanel.add(btnCancelar);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);

		setTitle("Posição de Assinatura");
		DummyFrame.aplicarIcone(this);
		setAlwaysOnTop(true);
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Setor selecionado (1 a numSectors). Retorna 0 se cancelado. */
	public int getSector() { return sectorResultado; }

	/** Converte pontos tipográficos para pixéis ajustados ao DPI do ecrã. */
	private static int s(int pts, int dpi) {
		// pts × dpi is computed in int before the division; at 96 dpi, 8 points give round(10.67)
		// = 11 pixels.
		return (int) Math.round(pts * dpi / 72.0);
	}
}
