/*
 * Modal dialog that lists the files still being edited and asks the user to close them, then
 * records whether Verificar or Cancelar was pressed. The constructor builds an absolute layout in
 * which every design coordinate is scaled by the screen DPI divided by 72. It then calls
 * setVisible(true) itself, and because the dialog is modal, construction returns only after the
 * dialog is disposed. The caller can therefore read getResult right after new. actionPerformed
 * maps the clicked button to a result constant and disposes the dialog.
 */
package pt.airc.tray.dialogs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.util.SwingUtil;

public class DialogDependencias extends JDialog implements ActionListener {
	
    /**
     * Equal to the default value of an int field. Closing the dialog with the window's close
     * control, without pressing a button, leaves result at CANCELAR.
     */
    public static final int CANCELAR = 0;
    public static final int VERIFICAR = 1;

    /** Nome(s) do(s) ficheiro(s) de icone */
    private static final String ICON_MGD = "/mgd.gif";

    private static final String ICON_AVISO = "/aviso.gif";

    private JLabel lblAviso;
    private JLabel lblTitulo;
    private JLabel lblInstrucao1;
    private JLabel lblInstrucao2;
    private DefaultTableModel modeloTabela;
    private JTable tabelaFicheiros;
    private JPanel painelBotoes;
    private JButton btnVerificar;
    private JButton btnCancelar;

    /**
     * Set only by actionPerformed. It stays 0, which is CANCELAR, unless Verificar is pressed.
     */
    private int result;

    public DialogDependencias(Vector<AIRCFile> aircFiles) {
        // Dots per inch of the screen. The layout below is designed in 72-dpi units and multiplied
        // by screenResolution/72.
        int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();

        setIconImage(new ImageIcon(DialogDependencias.class.getResource(ICON_MGD)).getImage());

        setModal(true);
        // For example, at 96 dpi the width is round(400*96/72) = 533 and the height is
        // round(300*96/72) = 400.
        setSize((int) Math.round(400.0 * screenResolution / 72.0), (int) Math.round(300.0 * screenResolution / 72.0));

        // Centrar a dialog no ecra.
        SwingUtil.centrarNoEcra(this, null);

        setTitle("MyDOC WEB - Gestão Documental");

        //Label com icone de aviso
        lblAviso = new JLabel("");
        lblAviso.setBounds((int) Math.round(30.0 * screenResolution / 72.0), (int) Math.round(30.0 * screenResolution / 72.0), (int) Math.round(30.0 * screenResolution / 72.0), (int) Math.round(30.0 * screenResolution / 72.0));
        lblAviso.setIcon(new ImageIcon(DialogDependencias.class.getResource(ICON_AVISO)));

        //Label com titulo
        lblTitulo = new JLabel("Existem ficheiros em edição!");
        lblTitulo.setBounds((int) Math.round(80.0 * screenResolution / 72.0), (int) Math.round(10.0 * screenResolution / 72.0), (int) Math.round(280.0 * screenResolution / 72.0), (int) Math.round(24.0 * screenResolution / 72.0));
        lblTitulo.setFont(new Font("Tahoma", Font.BOLD, (int) Math.round(12.0 * screenResolution / 72.0)));
        lblTitulo.setForeground(Color.BLUE);

        //Label com mensagem de instrucao 1
        lblInstrucao1 = new JLabel("Guarde o seu trabalho e feche os seguintes documentos");
        lblInstrucao1.setBounds((int) Math.round(80.0 * screenResolution / 72.0), (int) Math.round(40.0 * screenResolution / 72.0), (int) Math.round(280.0 * screenResolution / 72.0), (int) Math.round(24.0 * screenResolution / 72.0));
        lblInstrucao1.setFont(new Font("Arial", Font.PLAIN, (int) Math.round(11.0 * screenResolution / 72.0)));

        //Label com mensagem de instrucao 2
        lblInstrucao2 = new JLabel("antes de continuar:");
        lblInstrucao2.setBounds((int) Math.round(80.0 * screenResolution / 72.0), (int) Math.round(55.0 * screenResolution / 72.0), (int) Math.round(280.0 * screenResolution / 72.0), (int) Math.round(24.0 * screenResolution / 72.0));
        lblInstrucao2.setFont(new Font("Arial", Font.PLAIN, (int) Math.round(11.0 * screenResolution / 72.0)));

        //Tabela com ficheiros que estao a ser utilizados
        modeloTabela = new DefaultTableModel();
        // Single-column model. The header doesn't appear because the table is added directly, not
        // inside a JScrollPane.
        modeloTabela.addColumn(new Object[]{""});

        // Only files whose wasCheckedIn is false get a row, each showing the name of the file's
        // temporary copy. If the vector is empty or every file is checked in, the table is empty
        // but the dialog is still shown.
        aircFiles.forEach(aircFile -> {
            if (!aircFile.wasCheckedIn()) {
                modeloTabela.addRow(new Object[]{aircFile.getTempFile().getName()});
            }
        });

        tabelaFicheiros = new JTable(modeloTabela);
        tabelaFicheiros.setBorder(new LineBorder(new Color(0, 0, 0)));
        tabelaFicheiros.setBounds((int) Math.round(80.0 * screenResolution / 72.0), (int) Math.round(85.0 * screenResolution / 72.0), (int) Math.round(280.0 * screenResolution / 72.0), (int) Math.round(120.0 * screenResolution / 72.0));
        // Selection and grid lines are turned off, so the table acts as a plain read-only list.
        tabelaFicheiros.setRowSelectionAllowed(false);
        tabelaFicheiros.setShowGrid(false);
        tabelaFicheiros.setShowHorizontalLines(false);
        tabelaFicheiros.setShowVerticalLines(false);

        //Painel com botoes de verificar e cancelar
        painelBotoes = new JPanel();
        painelBotoes.setBorder(new LineBorder(Color.LIGHT_GRAY));
        painelBotoes.setBounds((int) Math.round(0.0 * screenResolution / 72.0), (int) Math.round(223.0 * screenResolution / 72.0), (int) Math.round(392.0 * screenResolution / 72.0), (int) Math.round(50.0 * screenResolution / 72.0));
        // Null layout, so the two buttons' setBounds values are relative to this panel.
        painelBotoes.setLayout(null);

        //Botao de verificar
        btnVerificar = new JButton("Verificar");
        btnVerificar.addActionListener(this);
        btnVerificar.setBounds((int) Math.round(220.0 * screenResolution / 72.0), (int) Math.round(15.0 * screenResolution / 72.0), (int) Math.round(75.0 * screenResolution / 72.0), (int) Math.round(23.0 * screenResolution / 72.0));

        //Botao de cancelar
        btnCancelar = new JButton("Cancelar");
        btnCancelar.addActionListener(this);
        btnCancelar.setBounds((int) Math.round(300.0 * screenResolution / 72.0), (int) Math.round(15.0 * screenResolution / 72.0), (int) Math.round(80.0 * screenResolution / 72.0), (int) Math.round(23.0 * screenResolution / 72.0));

        painelBotoes.add(btnVerificar);
        painelBotoes.add(btnCancelar);

        getContentPane().setBackground(Color.WHITE);
        // Null layout, so each component appears only at its setBounds rectangle. Nothing resizes
        // with the dialog.
        getContentPane().setLayout(null);
        getContentPane().add(lblAviso);
        getContentPane().add(lblTitulo);
        getContentPane().add(lblInstrucao1);
        getContentPane().add(lblInstrucao2);
        getContentPane().add(tabelaFicheiros);
        getContentPane().add(painelBotoes);

        // Mostrar a caixa de dialogo.
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two buttons register this listener. Either button sets its constant and then
        // disposes the dialog, which ends the modal wait in the constructor.
        if (e.getSource() == btnVerificar) {
            result = VERIFICAR;
        }

        if (e.getSource() == btnCancelar) {
            result = CANCELAR;
        }

        // Destruir a caixa de dialogo.
        dispose();
    }

    /**
     * Meaningful after the constructor has returned, since the dialog has already been closed by
     * then.
     */
    public int getResult() {
        return result;
    }

}
