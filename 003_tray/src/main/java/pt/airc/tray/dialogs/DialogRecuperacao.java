/*
 * Shows a modal window that lists the given files that were not checked in, and lets the user
 * open, ignore or ignore all of them, one press at a time. The constructor builds a null-layout
 * window and fills a one-column, read-only table with the file objects themselves. It ends with
 * setVisible(true), which for a modal dialog blocks until the dialog is disposed, so getResult is
 * read after construction returns. actionPerformed reads the selected row, acts on it, and
 * disposes the dialog once the table is empty.
 */
package pt.airc.tray.dialogs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.SwingUtil;

public class DialogRecuperacao extends JDialog implements ActionListener {

	/**
	 * Values stored in result; result starts at 0, so closing the window before pressing any
	 * button leaves it equal to ABRIR.
	 */
	public static final int ABRIR = 0;
	public static final int IGNORAR = 1;
	public static final int IGNORAR_TODOS = 2;
	
	private static final String ICON_MGD = "/mgd.gif";
	private static final String ICON_AVISO = "/aviso.gif";
	
	private JLabel iconLabel;
	private JLabel titleLabel;
	private JLabel line1Label;
	private JLabel line2Label;
	private JLabel line3Label;
	private DefaultTableModel tableModel;
	private JTable filesTable;
	private JPanel buttonPanel;
	private JButton openButton;
	private JButton ignoreButton;
	private JButton ignoreAllButton;
	private int result;

	public DialogRecuperacao(Vector<AIRCFile> aircFiles) {
		
		// Every size below is given in points and turned into pixels as points × dpi / 72,
		// rounded; at 96 dpi the 500 × 325 window becomes 667 × 433 pixels.
		int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();

		setIconImage(new ImageIcon(DialogRecuperacao.class.getResource(ICON_MGD)).getImage());
		setModal(true);
		setSize((int)Math.round(500d*screenResolution/72), (int)Math.round(325d*screenResolution/72));
		SwingUtil.centrarNoEcra(this, null);
		setTitle("MyDOC WEB - Gestão Documental");

		iconLabel = new JLabel("");
		iconLabel.setBounds((int)Math.round(30d*screenResolution/72), (int)Math.round(30d*screenResolution/72), (int)Math.round(30d*screenResolution/72), (int)Math.round(30d*screenResolution/72));
		iconLabel.setIcon(new ImageIcon(DialogRecuperacao.class.getResource(ICON_AVISO)));
		
		titleLabel = new JLabel("Existem ficheiros em edição!");
		titleLabel.setBounds((int)Math.round(80d*screenResolution/72), (int)Math.round(10d*screenResolution/72), (int)Math.round(364d*screenResolution/72), (int)Math.round(24d*screenResolution/72));
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, (int)Math.round(12d*screenResolution/72)));
		titleLabel.setForeground(Color.BLUE);
		
		line1Label = new JLabel("Foram detetados ficheiros que ficaram em edição desde a última vez");
		line1Label.setBounds((int)Math.round(80d*screenResolution/72), (int)Math.round(40d*screenResolution/72), (int)Math.round(364d*screenResolution/72), (int)Math.round(24d*screenResolution/72));
		line1Label.setFont(new Font("Arial", Font.PLAIN, (int)Math.round(11d*screenResolution/72)));
		
		line2Label = new JLabel("que usou a aplicação. Antes de continuar verifique a lista e abra os");
		line2Label.setBounds((int)Math.round(80d*screenResolution/72), (int)Math.round(55d*screenResolution/72), (int)Math.round(364d*screenResolution/72), (int)Math.round(24d*screenResolution/72));
		line2Label.setFont(new Font("Arial", Font.PLAIN, (int)Math.round(11d*screenResolution/72)));
		
		line3Label = new JLabel("documentos que pretenda continuar a editar ou ignore:");
		line3Label.setBounds((int)Math.round(80d*screenResolution/72), (int)Math.round(70d*screenResolution/72), (int)Math.round(364d*screenResolution/72), (int)Math.round(24d*screenResolution/72));
		line3Label.setFont(new Font("Arial", Font.PLAIN, (int)Math.round(11d*screenResolution/72)));

		// Cells are read-only because editing would store the typed text in place of the AIRCFile,
		// which the casts in actionPerformed depend on.
		tableModel = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
			   return false;
			}
		};
		tableModel.addColumn(new Object[]{ "" });
		
		aircFiles.forEach(f -> {
			if (! f.wasCheckedIn()) {
				// Só os ficheiros sem "check-in" são mostrados ao utilizador.
				int rowIndex = tableModel.getRowCount();
				// The row is added with a placeholder and the file object is then put into its
				// only cell; the default renderer shows it through its text form, and the handlers
				// read it back as an AIRCFile.
				tableModel.addRow(new Object[]{ "" });
				tableModel.setValueAt(f, rowIndex, 0);
			}
		});

		filesTable = new JTable(tableModel);
		filesTable.setBorder(new LineBorder(new Color(0, 0, 0)));
		filesTable.setBounds((int)Math.round(80d*screenResolution/72), (int)Math.round(100d*screenResolution/72), (int)Math.round(385d*screenResolution/72), (int)Math.round(125d*screenResolution/72));
		// One selection at a time, so each Abrir or Ignorar press acts on exactly one file.
		filesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filesTable.setShowGrid(false);
		filesTable.setShowHorizontalLines(false);
		filesTable.setShowVerticalLines(false);
		
		buttonPanel = new JPanel();
		buttonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		buttonPanel.setBounds((int)Math.round(0d*screenResolution/72), (int)Math.round(248d*screenResolution/72), (int)Math.round(492d*screenResolution/72), (int)Math.round(50d*screenResolution/72));
		buttonPanel.setLayout(null);
		
		openButton = new JButton("Abrir");
		openButton.addActionListener(this);
		openButton.setBounds((int)Math.round(235d*screenResolution/72), (int)Math.round(14d*screenResolution/72), (int)Math.round(60d*screenResolution/72), (int)Math.round(23d*screenResolution/72));

		ignoreButton = new JButton("Ignorar");
		ignoreButton.addActionListener(this);
		ignoreButton.setBounds((int)Math.round(300d*screenResolution/72), (int)Math.round(14d*screenResolution/72), (int)Math.round(70d*screenResolution/72), (int)Math.round(23d*screenResolution/72));

		ignoreAllButton = new JButton("Ignorar Todos");
		ignoreAllButton.addActionListener(this);
		ignoreAllButton.setBounds((int)Math.round(375d*screenResolution/72), (int)Math.round(14d*screenResolution/72), (int)Math.round(105d*screenResolution/72), (int)Math.round(23d*screenResolution/72));

		buttonPanel.add(openButton);
		buttonPanel.add(ignoreButton);
		buttonPanel.add(ignoreAllButton);

		getContentPane().setBackground(Color.WHITE);
		getContentPane().setLayout(null);
		getContentPane().add(iconLabel);
		getContentPane().add(titleLabel);
		getContentPane().add(line1Label);
		getContentPane().add(line2Label);
		getContentPane().add(line3Label);
		getContentPane().add(filesTable);
		getContentPane().add(buttonPanel);

		// Blocks here until dispose runs; the dialog opens even when every file was checked in and
		// the table is empty.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		AIRCFile aircFile = null;
		// getSelectedRow is -1 when nothing is selected; view and model indices match because no
		// row sorter is installed.
		int rowIndex = filesTable.getSelectedRow();
		
		if (rowIndex > -1) {
			aircFile = (AIRCFile)tableModel.getValueAt(rowIndex, 0);
		}

		
		if (e.getSource() == openButton) {
			
			// result is set before the selection check, so a press with no file selected still
			// records the action.
			result = ABRIR;
			if (aircFile != null) {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				final AIRCFile fileToOpen = aircFile;
				// openFile runs off the event thread so the dialog keeps repainting. Removing the
				// row and resetting the cursor go back through invokeLater because the table model
				// is a Swing model. This thread disposes the dialog itself, because the check at
				// the end of actionPerformed runs before the row is removed.
				// A linha procura-se pelo ficheiro no fim da abertura: entretanto outros botões
				// podem ter tirado linhas e mudado o índice (ou tirado esta).
				new Thread(() -> {
					fileToOpen.openFile();
					SwingUtilities.invokeLater(() -> {
						for (int i = 0; i < tableModel.getRowCount(); i++) {
							if (tableModel.getValueAt(i, 0) == fileToOpen) {
								tableModel.removeRow(i);
								break;
							}
						}
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						if (filesTable.getRowCount() == 0) {
							dispose();
						}
					});
				}, "open-file-recuperacao").start();
			} else {
				JOptionPane.showMessageDialog(null, "Selecione o ficheiro que pretende recuperar.",
											  "Alerta!", JOptionPane.WARNING_MESSAGE);
			}
	    }
		if (e.getSource() == ignoreButton) {
			
			result = IGNORAR;
			if (aircFile != null) {
				// The ignored file is marked with access type "R" and as closed, then its row is
				// removed by the index read above, which is still valid because this runs on the
				// event thread.
				aircFile.setAccessType("R");
				aircFile.setWasClosed(true);
				tableModel.removeRow(rowIndex);
			} else {
				JOptionPane.showMessageDialog(null, "Selecione o ficheiro que pretende recuperar.",
						  					  "Alerta!", JOptionPane.WARNING_MESSAGE);
			}
		}
		if (e.getSource() == ignoreAllButton) {
			
			result = IGNORAR_TODOS;
			// Walks from the last row down so that each removeRow only shifts rows already
			// visited: with rows A, B, C it removes C, then B, then A. Every remaining file is
			// marked as Ignorar does, whether selected or not.
			for (int i = filesTable.getRowCount() - 1; i >= 0; i--) {
				aircFile = (AIRCFile)tableModel.getValueAt(i, 0);
				aircFile.setAccessType("R");
				aircFile.setWasClosed(true);
				tableModel.removeRow(i);
			}
		}
		if (filesTable.getRowCount() == 0) {
			dispose();
		}
	}
	
	/**
	 * Last action pressed; meaningful once the constructor has returned.
	 */
	public int getResult() {
		return result;
	}
}
