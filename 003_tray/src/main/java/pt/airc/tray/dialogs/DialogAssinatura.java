/*
 * Runs a modal Swing dialog in which the user picks a signing certificate, a blank signature field
 * or a page position, a reason and a locality, then signs one PDF or a list of PDFs through the
 * n_assinapdf field. The serial and issuer of each certificate sit in certInfoList. That list is
 * index-aligned with the labels in certificatesAux and with the certificate combo index minus one.
 * The Sign button branches on the position checkbox, on a chosen sector and on whether the issuer
 * marks a physical citizen card. It then calls of_assinaMultiplosPdfsex with a calculaSector
 * number or of_assinaex with a position string. Callers construct the dialog, then call
 * showDialog, which blocks and returns returnObj.
 */
package pt.airc.tray.dialogs;

import fenlevex.n_pbni_airc_cc;

import ralrinix.n_assinapdf;
import ralrinix.n_digsignexception;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jdesktop.swingx.border.DropShadowBorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.config.ParametrosAIRCtray;
import pt.airc.tray.dialogs.internals.ComboBoxTooltipRenderer;
import pt.airc.tray.dialogs.internals.DummyFrame;
import pt.airc.tray.dialogs.internals.RoundedCornerBorder;
import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.DialogAssinaturaReturn;
import pt.airc.tray.models.DocumentoPosicao;
import pt.airc.tray.models.ParametrosAssinatura;
import pt.airc.tray.ui.BotaoModerno;
import pt.airc.tray.util.PdfFieldPositionExtractor;

/**
 * A JDialog whose two constructors build the whole UI and its listeners, so after construction
 * only showDialog is needed. The instance fields below hold state that several listeners read and
 * write, which is why they are fields rather than constructor locals.
 */
public class DialogAssinatura extends JDialog {
    private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DialogAssinatura.class.getCanonicalName());

	/**
	 * Display labels of the listed certificates in combo order, without the placeholder. Label i
	 * is combo item i+1 and describes certInfoList entry i. The position button reads it to show
	 * the signer part of the selected label. Both rebuild paths clear and refill it together with
	 * certInfoList.
	 */
	ArrayList<String> certificatesAux = new ArrayList<String>();
	/**
	 * One {serial, issuer DN} pair per listed certificate, filled in the same order and under the
	 * same filter as certificatesAux. The Sign button loads the certificate by element 0 and
	 * classifies it by element 1, so any change to the filtering has to touch both lists alike.
	 */
	ArrayList<String[]> certInfoList = new ArrayList<String[]>();
	/**
	 * Parent for DialogPosAssinatura and for every JOptionPane here. It starts as this dialog and
	 * can be replaced through setMainDialog.
	 */
	private JDialog mainDialog = this;

	String topleft = "";
	String bottomleft = "";
	String topright = "";
	String bottomright = "";
	/**
	 * Position string used by the single-file constructor when the position checkbox is on and no
	 * sector is chosen. When it is non-null it wins over getSignPosicao. It is set through
	 * setPosicaoVisual and is cleared to null whenever a sector is picked or the position checkbox
	 * is unchecked.
	 */
	String posicaoVisual = null;
	int sectorVisual = 0;

	/**
	 * One-element holder that carregaCampoAssinaturaCasoExista hands to
	 * of_listaCamposAssinaBranco, which writes a field-name array into index 0. The list
	 * constructor builds its field combo from that array.
	 */
	String[][] campoAssinatura = { null };

	/**
	 * Result handed back by showDialog. The Sign button stores the signing return code or an
	 * exception message here, while Cancel leaves it untouched.
	 */
	private DialogAssinaturaReturn returnObj = new DialogAssinaturaReturn();
	
	n_pbni_airc_cc cc = new n_pbni_airc_cc();
	/**
	 * The field has the same name as its class, so every n_assinapdf.of_... call in this class
	 * goes to this one instance. That instance keeps the certificate loaded by
	 * of_carregaCertificadoSerial until of_libertaCertificado is called.
	 */
	n_assinapdf n_assinapdf = new n_assinapdf();
	
	/**
	 * Single-file constructor, and its order matters. It lists the certificates first, then reads
	 * the blank fields of fileToSign, then auto-detects SignPosicao, and only then builds, wires
	 * and lays out the components. It writes SignDefaultSignField and SignPosicao back into
	 * parametrosAssinatura before the dialog is shown, so the caller's object can change even when
	 * the user then cancels.
	 */
	public DialogAssinatura(File fileToSign, ParametrosAssinatura parametrosAssinatura, AIRCFile aircfileprops) {
		// The dialog is owned by a fresh DummyFrame. Cancel and a finished signing both dispose
		// that frame, and disposing a window also disposes the windows it owns. That closes this
		// dialog and lets showDialog return. showDialog later switches the modality to
		// APPLICATION_MODAL.
		super(new DummyFrame("AIRCtray"), Dialog.ModalityType.TOOLKIT_MODAL);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		try {
			// The look and feel is set before any component is created, because Swing components
			// take the current look and feel when they are built. A failure is only logged and the
			// previous look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			LOGGER.error("Exception occurred while setting look and feel", e);
		}
		
		// One-element holder: of_listaCertificadosSerials writes the certificate array into index
		// 0. If the call throws, the list is taken as empty.
		final String[][] certificates = { null };
		try {
			n_assinapdf.of_listaCertificadosSerials(certificates, true);
		} catch (n_digsignexception e) {
			LOGGER.error("Exception occurred while obtaining certificate list", e);
			// With an empty array certificatesCount becomes 0 and the loop below adds nothing. The
			// certificate combo then holds only the placeholder, so pressing Sign does nothing.
			certificates[0] = new String[0];
		}

		// Token that normalizaParams puts in place of the DN separators and that
		// carregaDadosHashMap splits on. String.split reads it as a regular expression, but it
		// contains no special characters, so it matches literally.
		final String separador = "_SEPARADOR_";
		// Kept in a final local so the show-all listener can rerun the same loop over the same raw
		// array later.
		final int certificatesCount = certificates[0].length;
		
		// Every size below is given in points and turned into pixels as points × dpi / 72,
		// rounded. At 96 dpi a size of 8 becomes round(10.67) = 11, and 480 becomes 640.
		int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		
		final JLabel label1 = new JLabel("SELECIONAR CERTIFICADO");
		label1.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label1.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

		// Starts unchecked, so the first pass below always takes the filtered branch. Its listener
		// rebuilds the lists on each toggle.
		final JCheckBox checkbox_mostraCertificados = new JCheckBox("Mostrar todos os certificados", false);
		checkbox_mostraCertificados.setSelected(false);
		checkbox_mostraCertificados.setOpaque(false);

		// Each raw entry is split on a literal '|', escaped because split takes a regular
		// expression, and must have at least three parts. Index 0 is used as the issuer DN, index
		// 1 as the signer DN and index 2 as the serial.
		for (int i = 0; i < certificatesCount; i++) {
			String originalS = certificates[0][i];
			LOGGER.debug(originalS);
			LOGGER.debug("^^^^^^^^^^^^^^^^^^^^^^^ORIGINAL^^^^^^^^^^^^^^^^^^^^^^^^");
			String[] issuerPlusSignerParams = originalS.split("\\|");
			LOGGER.debug("::::::>String[0]"+issuerPlusSignerParams[0]);
			LOGGER.debug("::::::>String[1]"+issuerPlusSignerParams[1]);
			LOGGER.debug("::::::>String[2]"+issuerPlusSignerParams[2]);

			// filtraCertificado returns true when the issuer does not contain the given word. So
			// with the box unchecked, an entry whose issuer contains 'Autenticação' is skipped
			// here and in the label step below; with the box checked, every entry is kept.
			if(!checkbox_mostraCertificados.isSelected()){
				if(filtraCertificado(issuerPlusSignerParams[0], "Autenticação")){
					certInfoList.add(new String[]{ issuerPlusSignerParams[2] != null ? issuerPlusSignerParams[2]:"erro de certificado",issuerPlusSignerParams[0] });
				}		
			}else{
				certInfoList.add(new String[]{ issuerPlusSignerParams[2] != null ? issuerPlusSignerParams[2]:"erro de certificado",issuerPlusSignerParams[0] });
			}

			LOGGER.debug("^^^^^^^^^^^^^^^^^^^^^^^SERIAL CERTIFICADO^^^^^^^^^^^^^^^^^^^^^^^^"+issuerPlusSignerParams[2]);

			// normalizaParams turns the DN separators into the separator token, so 'CN=Example,
			// O=Org' becomes 'CN=Example_SEPARADOR_O=Org'. carregaDadosHashMap then splits that
			// into key=value pairs.
			String issuerParamsReplaced = normalizaParams(issuerPlusSignerParams[0], separador);
			String signerParamsReplaced = normalizaParams(issuerPlusSignerParams[1], separador);
			String certSerial = issuerPlusSignerParams[2];

			LOGGER.debug(issuerParamsReplaced);
			LOGGER.debug(signerParamsReplaced);
			LOGGER.debug(certSerial);

			LOGGER.debug("::::::>issuerParamsReplaced::"+issuerParamsReplaced);
			LOGGER.debug("::::::>signerParamsReplaced::"+signerParamsReplaced);
			LOGGER.debug("::::::>certSerial::"+certSerial);
			LOGGER.debug("^^^^^^^^^^^^^^^^^^^^^^^REPLACED^^^^^^^^^^^^^^^^^^^^^^^^");

			// The label is the issuer's CN (else its O, else the raw DN) passed through
			// decideAssinaturaAutenticacao, then ' - ', then the signer's CN, O or raw DN. An
			// issuer CN containing 'Assinatura' and a signer CN 'Example User' give 'Certificado
			// de Assinatura - Example User'. The same filter test decides whether a label is
			// added, which keeps this list aligned with certInfoList.
			try {
				if(!checkbox_mostraCertificados.isSelected()){
					if(filtraCertificado(issuerPlusSignerParams[0], "Autenticação")){
						certificatesAux.add(decideAssinaturaAutenticacao(cnOuDescricao(carregaDadosHashMap(issuerParamsReplaced, separador),issuerPlusSignerParams[0]))
								+ " - " + cnOuDescricao(carregaDadosHashMap(signerParamsReplaced, separador),issuerPlusSignerParams[1]));
					}
				}else{
					certificatesAux.add(decideAssinaturaAutenticacao(cnOuDescricao(carregaDadosHashMap(issuerParamsReplaced, separador),issuerPlusSignerParams[0]))
							+ " - " + cnOuDescricao(carregaDadosHashMap(signerParamsReplaced, separador),issuerPlusSignerParams[1]));
				}
			} catch (Exception e) {
				// A fixed error label is added instead of dropping the entry, because its
				// certInfoList pair was already added and the indexes must stay aligned.
				certificatesAux.add("Ocorreu um erro na leitura da designação do certicado");
			}
			
			
			LOGGER.debug("::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");

			LOGGER.debug("::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");

			LOGGER.debug("::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
		}

		// The array constructor of DefaultComboBoxModel preselects the first certificate, and
		// inserting the placeholder at 0 does not change that selection. So with at least one
		// certificate, index 1 starts selected. From here on, combo index i stands for
		// certInfoList and certificatesAux index i - 1.
		final JComboBox<String> combobox_certificados = new JComboBox<String>(certificatesAux.toArray(new String[] {}));
		combobox_certificados.setBorder(new RoundedCornerBorder());
		combobox_certificados.setFont(new Font("Segoe UI", Font.PLAIN, (int) Math.round(10 * screenResolution / 72d)));
		combobox_certificados.insertItemAt("<Sem Certificado Selecionado>", 0);

		// Criar o ComboBoxTooltipRenderer e definir os tooltips
		ComboBoxTooltipRenderer comboBox1Renderer = new ComboBoxTooltipRenderer();
		// One tooltip per item, index for index, each being the item's own text. The list is
		// rebuilt whenever the items change so the indexes keep matching.
		ArrayList<String> comboBox1Tooltips = new ArrayList<String>(combobox_certificados.getItemCount());
		for (int i = 0; i < combobox_certificados.getItemCount(); i++) {
			comboBox1Tooltips.add(i, combobox_certificados.getItemAt(i));
		}
		comboBox1Renderer.setTooltips(comboBox1Tooltips);
		combobox_certificados.setRenderer(comboBox1Renderer);

		// Rebuilds the combo items, certInfoList and certificatesAux together, in the same order and
		// with the same filter, to keep index alignment. The selection changes made here also reach
		// the certificate combo's item listener further down, which moves the field combo to its
		// first real field.
		checkbox_mostraCertificados.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
					// The items are rebuilt from the raw certificate array captured in the
					// constructor; the certificates are not listed again from the library.
					combobox_certificados.removeAllItems();
					combobox_certificados.addItem("<Sem Certificado Selecionado>");

					certInfoList.clear();
					
					for (int i = 0; i < certificatesCount; i++) {
						String originalS = certificates[0][i];

						String[] issuerPlusSignerParams = originalS.split("\\|");

						if(!checkbox_mostraCertificados.isSelected()){
							if(filtraCertificado(issuerPlusSignerParams[0], "Autenticação")){
								certInfoList.add(new String[]{ issuerPlusSignerParams[2] != null ? issuerPlusSignerParams[2]:"erro de certificado",issuerPlusSignerParams[0] });
							}
							
						}else{
							certInfoList.add(new String[]{ issuerPlusSignerParams[2] != null ? issuerPlusSignerParams[2]:"erro de certificado",issuerPlusSignerParams[0] });
						}

						String issuerParamsReplaced = normalizaParams(issuerPlusSignerParams[0], separador);
						String signerParamsReplaced = normalizaParams(issuerPlusSignerParams[1], separador);
						
						LOGGER.debug(issuerParamsReplaced);
						LOGGER.debug(signerParamsReplaced);
						LOGGER.debug("^^^^^^^^^^^^^^^^^^^^^^^REPLACED REFRESH^^^^^^^^^^^^^^^^^^^^^^^^");

						try {
							if(!checkbox_mostraCertificados.isSelected()){
								if(filtraCertificado(issuerPlusSignerParams[0], "Autenticação")){
									combobox_certificados.addItem(decideAssinaturaAutenticacao(cnOuDescricao(carregaDadosHashMap(issuerParamsReplaced, separador),issuerPlusSignerParams[0]))
											+ " - " + cnOuDescricao(carregaDadosHashMap(signerParamsReplaced, separador),issuerPlusSignerParams[1]));
								}
							}else{
								combobox_certificados.addItem(decideAssinaturaAutenticacao(cnOuDescricao(carregaDadosHashMap(issuerParamsReplaced, separador),issuerPlusSignerParams[0]))
										+ " - " + cnOuDescricao(carregaDadosHashMap(signerParamsReplaced, separador),issuerPlusSignerParams[1]));
							}
						} catch (Exception ex) {
							combobox_certificados.addItem("Ocorreu um erro na leitura da designação do certicado");	
						}
						
					}
					// certificatesAux is copied back from combo items 1 onward, so it matches
					// exactly the labels just added, error labels included.
					certificatesAux.clear();
					for (int i = 1; i < combobox_certificados.getItemCount(); i++) certificatesAux.add(combobox_certificados.getItemAt(i));
					// The placeholder is selected first; the loop below may then move the
					// selection to a matching label.
					combobox_certificados.setSelectedIndex(0);

					// Criar o ComboBoxTooltipRenderer e definir os tooltips
					ComboBoxTooltipRenderer comboBox1Renderer = new ComboBoxTooltipRenderer();
					ArrayList<String> comboBox1Tooltips = new ArrayList<String>(combobox_certificados.getItemCount());
					for (int i = 0; i < combobox_certificados.getItemCount(); i++) {
						comboBox1Tooltips.add(i, combobox_certificados.getItemAt(i));
					}
					comboBox1Renderer.setTooltips(comboBox1Tooltips);
					combobox_certificados.setRenderer(comboBox1Renderer);

					// getSignCertId is compared with the displayed label text, not with a serial,
					// and case is ignored. The loop does not stop on a match, so if several labels
					// match, the last one ends up selected.
					for (int i = 0; i < combobox_certificados.getItemCount(); i++) {
						if (combobox_certificados.getItemAt(i).toLowerCase().equalsIgnoreCase(parametrosAssinatura.getSignCertId().toLowerCase())) {
							combobox_certificados.setSelectedIndex(i);
						}
					}

			}
		});

		final JCheckBox checkbox_definirPosicao = new JCheckBox("Definir por posição", false);
		checkbox_definirPosicao.setSelected(false);
		checkbox_definirPosicao.setOpaque(false);

		final JCheckBox checkbox_reduzida = new JCheckBox("Reduzida", false);
		// Boolean.parseBoolean gives true only for 'true' in any letter case, so null or any other
		// text leaves the box unchecked.
		checkbox_reduzida.setSelected(Boolean.parseBoolean(parametrosAssinatura.getSignAssinaturaReduzida()));
		checkbox_reduzida.setOpaque(false);
		
		// Holder that of_listaCamposAssinaBranco fills with the names of the blank signature
		// fields. On an exception the list is taken as empty.
		String[][] signatures = { null };
		
		// lista os campos de assinatura em branco do ficheiro pdf recebido
		try {
			final String caminhoFicheiro = fileToSign.getAbsolutePath();
			
			LOGGER.debug("CAMINHO DO FICHEIRO A ASSINAR: "+caminhoFicheiro);

			n_assinapdf.of_listaCamposAssinaBranco(caminhoFicheiro, signatures);

		} catch (n_digsignexception e) {
			LOGGER.error("Exception occurred while obtaining signature fields", e);
			// With an empty array, the auto-detection below takes the no-field branch and the
			// field combo holds only its placeholder.
			signatures[0] = new String[0];
		}
		
		// Auto-detectar SignPosicao se não estiver definida
		if (parametrosAssinatura.getSignPosicao() == null || parametrosAssinatura.getSignPosicao().trim().isEmpty()) {
			LOGGER.debug("SignPosicao is null or empty, attempting to auto-detect from PDF signature fields");
			
			// A configured default field is used even if it is not among the blank fields found.
			// Otherwise the first blank field is chosen and written back into
			// parametrosAssinatura, so the preselection loop further down selects it in the combo.
			if (signatures[0] != null && signatures[0].length > 0) {
				LOGGER.info("Found " + signatures[0].length + " signature field(s) in PDF");
				
				String targetField = null;
				
				// Verificar se há um SignDefaultSignField definido
				if (parametrosAssinatura.getSignDefaultSignField() != null 
						&& !parametrosAssinatura.getSignDefaultSignField().trim().isEmpty()) {
					// Usar o campo de assinatura configurado
					targetField = parametrosAssinatura.getSignDefaultSignField();
					LOGGER.info("Using existing SignDefaultSignField: " + targetField);
				} else {
					// Usar o primeiro campo de assinatura encontrado
					targetField = signatures[0][0];
					parametrosAssinatura.setSignDefaultSignField(targetField);
					LOGGER.info("Auto-selected first signature field: " + targetField);
				}
				
				// Tentar extrair as coordenadas do campo
				try {
					// PdfFieldPositionExtractor gives the field's position string or null. A null
					// result or an exception falls back to a fixed string starting with '_First_',
					// and with no blank fields the fallback starts with '_Last_'. The Sign button
					// treats both prefixes as placeholders and extracts the position again for the
					// field actually chosen.
					String extractedPosition = PdfFieldPositionExtractor.extractFieldPositionByName(fileToSign, targetField);
					if (extractedPosition != null) {
						parametrosAssinatura.setSignPosicao(extractedPosition);
						LOGGER.info("Extracted signature field position: " + extractedPosition);
					} else {
						// Fallback: usar posição padrão
						parametrosAssinatura.setSignPosicao("_First_Left_Bottom_PesqHori");
						LOGGER.warn("Could not extract field coordinates, using default position");
					}
				} catch (Exception e) {
					LOGGER.error("Error extracting field position from PDF", e);
					// Fallback: usar posição padrão
					parametrosAssinatura.setSignPosicao("_First_Left_Bottom_PesqHori");
				}
			} else {
				// Nenhum campo de assinatura encontrado - usar posição padrão
				LOGGER.warn("No signature fields found in PDF, using default position");
				parametrosAssinatura.setSignPosicao("_Last_Left_Bottom_PesqHori");
			}
		} else {
			// A SignPosicao given by the caller is kept as it is. At signing time it is only
			// replaced when it starts with '_First_' or '_Last_'.
			LOGGER.debug("SignPosicao already set: " + parametrosAssinatura.getSignPosicao());
		}

		final JTextField localidade = new JTextField();
		localidade.setText(parametrosAssinatura.getSignLocalidade());

		final JTextArea motivoass = new JTextArea();
		motivoass.setText(parametrosAssinatura.getSignMotivo());

		// Botão para abrir dialog de posição de assinatura
		final BotaoModerno btnDefinirPosicaoS = new BotaoModerno("Definir posição");
		btnDefinirPosicaoS.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));
		btnDefinirPosicaoS.setEnabled(false);
		// One-element array, so the lambdas can change the chosen sector while the local stays
		// effectively final; 0 means no sector. It holds the number DialogPosAssinatura returns,
		// which the Sign button later maps with mapSector9To18 or passes to sectorToPosition with
		// 3 rows.
		final int[] sectorEscolhidoS = {0};

		final JLabel lblModoPosicaoS = new JLabel("");
		lblModoPosicaoS.setFont(new Font("Segoe UI", Font.ITALIC, (int) Math.round(8 * screenResolution / 72d)));
		lblModoPosicaoS.setForeground(new Color(140, 140, 140));
		lblModoPosicaoS.setVisible(false);

		// Opens DialogPosAssinatura on this file with the current posicaoVisual and reads
		// getSector once setVisible returns. For the preview it passes the text after the last ' -
		// ' of the selected label, so 'Certificado de Assinatura - Example User' gives 'Example
		// User'. The bounds check skips the preview for the placeholder.
		btnDefinirPosicaoS.addActionListener(e -> {
			DialogPosAssinatura dialog = new DialogPosAssinatura(mainDialog, fileToSign.getAbsolutePath(), posicaoVisual);
			int selIdxS = combobox_certificados.getSelectedIndex();
			if (selIdxS > 0 && selIdxS - 1 < certificatesAux.size()) {
				String full = certificatesAux.get(selIdxS - 1);
				int di = full.lastIndexOf(" - ");
				dialog.setNomeCertificadoPreview(di >= 0 ? full.substring(di + 3).trim() : full);
			}
			dialog.setLocalidadePreview(localidade.getText());
			// If a sector was picked before, the position dialog opens straight in sector mode.
			if (sectorEscolhidoS[0] > 0) dialog.iniciarEmSectores();
			dialog.setVisible(true);
			int s = dialog.getSector();
			// A positive sector clears posicaoVisual, so a sector and a manual position never both
			// apply. Any other result resets the sector to 0, and the label then shows 'Posição
			// manual' only if posicaoVisual is still set.
			if (s > 0) {
				sectorEscolhidoS[0] = s;
				posicaoVisual = null;
				lblModoPosicaoS.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
				lblModoPosicaoS.setText("Setor " + s);
			} else {
				sectorEscolhidoS[0] = 0;
				if (posicaoVisual != null) {
					lblModoPosicaoS.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
					lblModoPosicaoS.setText("Posição manual");
				} else {
					lblModoPosicaoS.setText("");
					lblModoPosicaoS.setForeground(new Color(140, 140, 140));
				}
			}
		});

		final JLabel label2 = new JLabel("SELECIONE O CAMPO DE ASSINATURA DO DOCUMENTO");
		label2.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label2.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		
		// Built from the blank field names with a placeholder at index 0, which is then selected.
		// Choosing index 0 sends the Sign button to the branch that names no chosen field.
		final JComboBox<String> combobox_camposAssinatura = new JComboBox<String>(signatures[0]);
		combobox_camposAssinatura.setBorder(new RoundedCornerBorder());
		combobox_camposAssinatura.setFont(new Font("Segoe UI", Font.PLAIN, (int) Math.round(10 * screenResolution / 72d)));
		combobox_camposAssinatura.insertItemAt("<Adicionar Outro Campo de Assinatura>", 0);
		combobox_camposAssinatura.setSelectedIndex(0);
		
		// Criar o ComboBoxTooltipRenderer e definir os tooltips
		ComboBoxTooltipRenderer comboBox2Renderer = new ComboBoxTooltipRenderer();
		ArrayList<String> comboBox2Tooltips = new ArrayList<String>(combobox_camposAssinatura.getItemCount());
		for (int i = 0; i < combobox_camposAssinatura.getItemCount(); i++) {
			comboBox2Tooltips.add(i, combobox_camposAssinatura.getItemAt(i));
		}
		comboBox2Renderer.setTooltips(comboBox2Tooltips);
		combobox_camposAssinatura.setRenderer(comboBox2Renderer);

		// Preselects the configured default field, ignoring case. equalsIgnoreCase returns false
		// for null, so with no default the placeholder stays selected. With duplicate names the
		// last match wins.
		for (int i = 0; i < combobox_camposAssinatura.getItemCount(); i++) {
			LOGGER.debug("CAMPO ASSINATURA ["+i+"]: "+combobox_camposAssinatura.getItemAt(i));
			if (combobox_camposAssinatura.getItemAt(i).equalsIgnoreCase(parametrosAssinatura.getSignDefaultSignField())) {
				combobox_camposAssinatura.setSelectedIndex(i);
			}
		}

		// The Sign action runs in this order: confirm a missing position, load the certificate of
		// the selected item, optionally warn about sector conversion, sign through one of several
		// branches, release the certificate, then either close the dialog or keep it open for a
		// retry.
		final BotaoModerno btnAssinar = new BotaoModerno("Assinar");
		btnAssinar.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));
		btnAssinar.addActionListener(event -> {
			
			// This line forces the JDialog to lose the alwaysOnTop behavior and be closed behind other windows
			this.setAlwaysOnTop(false);

			// Guard: warn if per-position is enabled but no position was chosen
			if (checkbox_definirPosicao.isSelected() && sectorEscolhidoS[0] == 0 && posicaoVisual == null) {
				// Declining restores alwaysOnTop and returns before anything is loaded or signed,
				// leaving the dialog open.
				int opt = JOptionPane.showConfirmDialog(mainDialog,
					"Não foi definida uma posição de assinatura.\n\n" +
					"Se continuar, a assinatura será colocada no canto inferior esquerdo por defeito.\n\n" +
					"Deseja continuar?",
					"Posição não definida", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.YES_OPTION) {
					this.setAlwaysOnTop(true);
					return;
				}
			}

			// Seleciona o certificado selecionado na combobox para assinar
			if (combobox_certificados.getSelectedIndex() > 0) {

				// When the placeholder is selected this whole block is skipped, so pressing Sign
				// signs nothing and the dialog stays open. A failed load below is only logged, and
				// the code still goes on to the signing calls.
				try {
					// define o certificado para assinar
					LOGGER.error("CERTIFICADO A CARREGAR of_carregaCertificadoSerial:"+certInfoList.get(combobox_certificados.getSelectedIndex()-1)[0]);
			        n_assinapdf.of_carregaCertificadoSerial(certInfoList.get(combobox_certificados.getSelectedIndex()-1)[0]);
			        LOGGER.error("CERTIFICADO CARREGADO of_obtemIdCertificadoSel:"+n_assinapdf.of_obtemIdCertificadoSel());
				} catch (n_digsignexception e1) {
					LOGGER.error("Exception occurred while loading selected certificate", e1);
				}
				
				// The issuer DN decides the branch. isCC is true when the DN contains 'Cartão de
				// Cidadão', and the physical-card flag also requires that it does not contain
				// 'Chave Móvel Digital'.
				final String issuerDNS = certInfoList.get(combobox_certificados.getSelectedIndex()-1)[1];
				final boolean isCC = isCertificadoCartaoCidadao(issuerDNS);
				final boolean isCartaoCidadaoFisicoS = isCartaoCidadaoFisico(issuerDNS);
				LOGGER.debug("Certificado selecionado é Cartão de Cidadão (single): " + isCC + " | Físico: " + isCartaoCidadaoFisicoS);

				// Aviso se setor selecionado mas certificado não é CC físico
				if (sectorEscolhidoS[0] > 0 && checkbox_definirPosicao.isSelected() && !isCartaoCidadaoFisicoS) {
					// Shown only when a sector is chosen under the position checkbox and the
					// certificate is not a physical card. In that case the sector goes through
					// sectorToPosition instead of of_assinaMultiplosPdfsex.
					int optSector = JOptionPane.showConfirmDialog(mainDialog,
						"Com este certificado a assinatura não será efetuada com Cartão de Cidadão.\n" +
						"A posição de setor será convertida para coordenadas PDF.\n\n" +
						"Deseja continuar? Pode alterar o certificado antes de proceder.",
						"Aviso - Assinatura por Setor", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (optSector != JOptionPane.YES_OPTION) {
						this.setAlwaysOnTop(true);
						return;
					}
				}

				// inSectorCC is set just before the physical-card sector call. If that call throws
				// a library exception, the dialog shows a card-reader message and sets keepOpen,
				// leaving the dialog open for another try. Any other failure stores its message in
				// returnObj and the dialog closes.
				boolean inSectorCC = false;
				boolean keepOpen = false;
				// Seleccionou o campo de assinatura para o documento a assinar
				if (combobox_camposAssinatura.getSelectedIndex() > 0) {
					try {

						int returnValue = -1;
						// A chosen field always signs visibly, whatever visibility the caller
						// configured. The chosen name also replaces SignDefaultSignField for the
						// calls below.
						parametrosAssinatura.setSignVisibilidade(true);
						
						// Update SignDefaultSignField with the selected field
						String selectedField = combobox_camposAssinatura.getSelectedItem().toString();
						parametrosAssinatura.setSignDefaultSignField(selectedField);
						LOGGER.debug("Updated SignDefaultSignField to selected field: " + selectedField);
						
						// Extract and update position for the selected field
						if (parametrosAssinatura.getSignPosicao() == null 
								|| parametrosAssinatura.getSignPosicao().trim().isEmpty()
								|| parametrosAssinatura.getSignPosicao().startsWith("_First_")
								|| parametrosAssinatura.getSignPosicao().startsWith("_Last_")) {
							// The position is extracted for the chosen field only when SignPosicao
							// is empty or still one of the '_First_'/'_Last_' fallbacks; a
							// position given by the caller is kept. A null result or an exception
							// leaves the current value.
							try {
								String extractedPosition = PdfFieldPositionExtractor.extractFieldPositionByName(fileToSign, selectedField);
								if (extractedPosition != null) {
									parametrosAssinatura.setSignPosicao(extractedPosition);
									LOGGER.info("Extracted position for selected field '" + selectedField + "': " + extractedPosition);
								}
							} catch (Exception e) {
								LOGGER.error("Error extracting position for selected field: " + selectedField, e);
								// Continue with existing position or default
							}
						}

						// With the position checkbox on there are three cases: a sector with a
						// physical card, a sector with any other certificate, and a manual or
						// configured position.
						if (checkbox_definirPosicao.isSelected()) {
							// The 3×3 sector is moved onto the 3×6 grid and then through
							// calculaSector. Sector 5 is row 1, column 1, so (1×2+1)×3+1+1 = 11.
							// With 'Reduzida' checked, calculaSector turns 11 into 23; otherwise
							// it stays 11.
							if (sectorEscolhidoS[0] > 0 && isCartaoCidadaoFisicoS) {
								// Assinatura por setor com Cartão de Cidadão físico
								int s18 = mapSector9To18(sectorEscolhidoS[0]);
								LOGGER.debug("Assinatura por setor (A - CC físico): setor9=" + sectorEscolhidoS[0] + " -> setor18=" + s18);
								inSectorCC = true;
								// A one-file array is passed as input and the file's own folder as
								// output.
								returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
									new String[]{fileToSign.getAbsolutePath()},
									fileToSign.getParent(),
									parametrosAssinatura.getSignVisibilidade(),
									true, calculaSector(String.valueOf(s18), checkbox_reduzida), false,
									checkbox_reduzida.isSelected(), motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (A - CC físico setor): " + returnValue);
							} else if (sectorEscolhidoS[0] > 0) {
								// Assinatura por setor (sem CC físico) — converter setor → coordenadas PDF
								String posSetor = sectorToPosition(sectorEscolhidoS[0],
										fileToSign, checkbox_reduzida.isSelected(), 3);
								// The position above is read on a 3-row grid of the last page,
								// whereas the list constructor uses 6 rows for its sectors.
								LOGGER.debug("Assinatura por setor (A - CMD/não-CC): setor=" + sectorEscolhidoS[0] + " posição=" + posSetor);
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posSetor,
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("of_assinaex RESULTADO DA ASSINATURA (A - setor CMD/não-CC): " + returnValue);
							} else {
								// posicaoVisual, when set, wins over the configured position.
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posicaoVisual != null ? posicaoVisual : parametrosAssinatura.getSignPosicao(),
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("of_assinaex RESULTADO DA ASSINATURA (A): " + (returnValue == 0 ? "false" : "true"));
							}
						} else {
							// Without the position checkbox, the configured SignPosicao (possibly
							// just extracted above) and the chosen field are used.
							LOGGER.debug("MARCADOR ASSINATURA: "+ combobox_camposAssinatura.getSelectedItem().toString());
							LOGGER.debug("POSICAO ASSINATURA: "+parametrosAssinatura.getSignPosicao());
							// assina o documento e retorna o estado do processo de assinatura
							returnValue = n_assinapdf.of_assinaex(fileToSign.getAbsolutePath(), parametrosAssinatura.getSignVisibilidade(), parametrosAssinatura.getSignDescricao(), new Date(), parametrosAssinatura.getSignPathImgAssin(), parametrosAssinatura.getSignPathImgAssinFundo(),parametrosAssinatura.getSignPosicao(),parametrosAssinatura.getSignDefaultSignField(),motivoass.getText(),localidade.getText().equals("") ? "Portugal" : localidade.getText());
							
							LOGGER.debug("of_assinaMultiplosPdfsPosField RESULTADO DA ASSINATURA (B): " + (returnValue == 0 ? "false" : "true"));
						}

						// Reached only when the call returned. showDialog later turns a 0 with no
						// message into a cancellation message.
						returnObj.setReturnValue(returnValue);
					} catch (n_digsignexception e1) {
						LOGGER.error("Exception occurred while signing", e1);
						if (inSectorCC) {
							JOptionPane.showMessageDialog(mainDialog,
								"Ocorreu um erro na assinatura por setor.\n" +
								"A assinatura por setor requer a leitura do Cartão de Cidadão físico.\n" +
								"Certifique-se de que o cartão está inserido no leitor e tente novamente.",
								"Erro de assinatura por setor",
								JOptionPane.WARNING_MESSAGE);
							keepOpen = true;
						} else {
							returnObj.setException(e1.getMessage());
						}
					} catch (Exception e1) {
						LOGGER.error("Erro inesperado na assinatura (A/B)", e1);
						returnObj.setException(e1.getMessage());						
					} finally {
						// Libertar o certificado
						try {
							// Runs after success and failure alike, so the next press of Sign
							// loads the certificate again from scratch.
							n_assinapdf.of_libertaCertificado();
						} catch (n_digsignexception e1) {
							LOGGER.error("Exception occurred while releasing certificate", e1);
						}
					}

				} else {
					// Placeholder field chosen: SignDefaultSignField and visibility stay as
					// configured and no position is extracted. The same three position cases apply
					// under the checkbox.
					LOGGER.debug("Posição assinatura enviada::"+parametrosAssinatura.getSignPosicao());
					LOGGER.debug("Posição assinatura visual: " + posicaoVisual);
					try {
						int returnValue = -1;
						// Assina o documento e retorna o estado do processo de assinatura
						if (checkbox_definirPosicao.isSelected()) {
							if (sectorEscolhidoS[0] > 0 && isCartaoCidadaoFisicoS) {
								// Assinatura por setor com Cartão de Cidadão físico
								int s18 = mapSector9To18(sectorEscolhidoS[0]);
								LOGGER.debug("Assinatura por setor (C - CC físico): setor9=" + sectorEscolhidoS[0] + " -> setor18=" + s18);
								inSectorCC = true;
								returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
									new String[]{fileToSign.getAbsolutePath()},
									fileToSign.getParent(),
									parametrosAssinatura.getSignVisibilidade(),
									true, calculaSector(String.valueOf(s18), checkbox_reduzida), false,
									checkbox_reduzida.isSelected(), motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (C - CC físico setor): " + returnValue);
							} else if (sectorEscolhidoS[0] > 0) {
								// Assinatura por setor (sem CC físico) — converter setor → coordenadas PDF
								String posSetor = sectorToPosition(sectorEscolhidoS[0],
										fileToSign, checkbox_reduzida.isSelected(), 3);
								LOGGER.debug("Assinatura por setor (C - CMD/não-CC): setor=" + sectorEscolhidoS[0] + " posição=" + posSetor);
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posSetor,
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("of_assinaex RESULTADO DA ASSINATURA (C - setor CMD/não-CC): " + returnValue);
							} else {
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posicaoVisual != null ? posicaoVisual : parametrosAssinatura.getSignPosicao(),
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								LOGGER.debug("n_assinapdf RESULTADO DA ASSINATURA (C): " + (returnValue == 0 ? "false" : "true"));
							}
						} else {
							if (checkbox_reduzida.isSelected()) {
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									parametrosAssinatura.getSignPosicao(),
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
							} else {
								returnValue = n_assinapdf.of_assinaex(
									fileToSign.getAbsolutePath(),
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									parametrosAssinatura.getSignPosicao(),
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
							}

							LOGGER.debug("of_assinaMultiplosPdfsPosField RESULTADO DA ASSINATURA (D): " + (returnValue == 0 ? "false" : "true"));
						}

						returnObj.setReturnValue(returnValue);
					} catch (n_digsignexception e1) {
						LOGGER.error("Exception occurred while signing", e1);
						if (inSectorCC) {
							JOptionPane.showMessageDialog(mainDialog,
								"Ocorreu um erro na assinatura por setor.\n" +
								"A assinatura por setor requer a leitura do Cartão de Cidadão físico.\n" +
								"Certifique-se de que o cartão está inserido no leitor e tente novamente.",
								"Erro de assinatura por setor",
								JOptionPane.WARNING_MESSAGE);
							keepOpen = true;
						} else {
							returnObj.setException(e1.getMessage());
						}
					} catch (Exception e1) {
						LOGGER.error("Erro inesperado na assinatura (C/D)", e1);
						returnObj.setException(e1.getMessage());						
					} finally {
						// Libertar o certificado
						try {
							n_assinapdf.of_libertaCertificado();
						} catch (n_digsignexception e1) {
							LOGGER.error("Exception occurred while releasing certificate", e1);
						}
					}
				}

				// Disposing the DummyFrame also disposes this owned dialog, which lets showDialog
				// return. When keepOpen is set, the dialog stays and regains alwaysOnTop.
				if (!keepOpen) ((DummyFrame) this.getParent()).dispose();
				else this.setAlwaysOnTop(true);
			}
		});
		// Any selection change in the field combo enables Sign once the combo has at least one
		// real field.
		combobox_camposAssinatura.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (combobox_camposAssinatura.getItemCount() > 1) {
					btnAssinar.setEnabled(true);
				}
			}

		});

		// A certificate change, including those made by the show-all rebuild, moves the field
		// combo to its first real field, replacing a preselected default field. Swing sends one
		// event for the deselected item and one for the selected item, and both set the same
		// index.
		combobox_certificados.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (combobox_camposAssinatura.getItemCount() > 1) {
					combobox_camposAssinatura.setSelectedIndex(1);
					btnAssinar.setEnabled(true);
				}
			}

		});

		// Cancel disposes the owner frame, which closes this dialog. returnObj is not touched, so
		// showDialog decides the result from whatever it already holds.
		final BotaoModerno button2 = new BotaoModerno("Cancelar");
		button2.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));
		button2.addActionListener((event) -> {
			((DummyFrame) this.getParent()).dispose();
		});

		final JLabel label3 = new JLabel("MOTIVO");
		label3.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label3.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		
		final DropShadowBorder shadow = new DropShadowBorder();
		shadow.setShadowColor(Color.BLACK);
		shadow.setShowLeftShadow(true);
		shadow.setShowRightShadow(true);
		shadow.setShowBottomShadow(true);
		shadow.setShowTopShadow(true);

		motivoass.setColumns(5);
		motivoass.setRows(5);
		motivoass.setLineWrap(true);
		motivoass.setWrapStyleWord(true);
		motivoass.setSize(motivoass.getPreferredSize().width, motivoass.getPreferredSize().height);
		// keyTyped runs before the typed character is inserted. At 25000 characters a key still
		// passes, giving 25001, and at 25001 further keys are consumed. If the text has grown past
		// 25001, for example by a paste, the next key is consumed and the text is cut to 25000.
		motivoass.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {

				int max = 25000;
				if (motivoass.getText().length() > max + 1) {
					e.consume();
					motivoass.setText(motivoass.getText().substring(0, max));
				} else if (motivoass.getText().length() > max) {
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		
		motivoass.setBackground(new Color(255, 255, 255));
		// The text area is placed inside the scroll pane, so the scroll pane's bounds decide where
		// it appears.
		JScrollPane scrollpane = new JScrollPane(motivoass);
		scrollpane.setViewportView(motivoass);

		final JLabel label5 = new JLabel("LOCALIDADE");
		label5.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label5.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		

		localidade.setSize(localidade.getPreferredSize().width, localidade.getPreferredSize().height);
		// Same rule as the reason field, with a limit of 250: a key passes at 250, is consumed at
		// 251, and past 251 the text is cut to 250.
		localidade.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {

				int max = 250;
				if (localidade.getText().length() > max + 1) {
					e.consume();
					localidade.setText(localidade.getText().substring(0, max));
				} else if (localidade.getText().length() > max) {
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		localidade.setBackground(new Color(255, 255, 255));

		// Checking the box enables the position button and shows its label. Unchecking clears the
		// sector and posicaoVisual, so the Sign button falls back to the branches that ignore
		// positions chosen here.
		checkbox_definirPosicao.addItemListener(e -> {
			boolean sel = checkbox_definirPosicao.isSelected();
			btnDefinirPosicaoS.setEnabled(sel);
			lblModoPosicaoS.setVisible(sel);
			if (!sel) {
				sectorEscolhidoS[0] = 0;
				posicaoVisual = null;
				lblModoPosicaoS.setText("");
				lblModoPosicaoS.setForeground(new Color(140, 140, 140));
			}
		});

		// With at least one real field, Sign starts enabled only if a field other than the
		// placeholder is preselected. With no fields, the button keeps its initial state.
		if (combobox_camposAssinatura.getItemCount() > 1) {
			btnAssinar.setEnabled(combobox_camposAssinatura.getSelectedIndex() != 0);
		}

		// Montar o componente no JDialog
		this.setLayout(null);
		// The layout is absolute: each setBounds below scales point values by dpi/72 and adds the
		// insets. At 96 dpi the Sign button lands at x = 428 plus the left inset and y = 357 plus
		// the top inset, with a size of 107 × 27 pixels.
		this.add(label1);
		this.add(combobox_certificados);
		this.add(checkbox_mostraCertificados);
		this.add(checkbox_definirPosicao);
		this.add(checkbox_reduzida);
		this.add(label2);
		this.add(combobox_camposAssinatura);
		this.add(label3);
		this.add(scrollpane);
		this.add(btnAssinar);
		this.add(button2);
		this.add(btnDefinirPosicaoS);
		this.add(lblModoPosicaoS);
		this.add(label5);
		this.add(localidade);

		// The insets are read once here and added to every position below.
		Insets insets = getInsets();
		
		lblModoPosicaoS.setBounds((int) Math.round(221 * screenResolution / 72d) + insets.left, (int) Math.round(254 * screenResolution / 72d) + insets.top, (int) Math.round(165 * screenResolution / 72d), (int) Math.round(12 * screenResolution / 72d));

		btnAssinar.setBounds((int) Math.round(321 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(80 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		button2.setBounds((int) Math.round(406 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(80 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		btnDefinirPosicaoS.setBounds((int) Math.round(221 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(95 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		combobox_certificados.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(30 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		combobox_camposAssinatura.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(230 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		label1.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left,(int) Math.round(5 * screenResolution / 72d) + insets.top,(int) Math.round(480 * screenResolution / 72d),(int) Math.round(20 * screenResolution / 72d));
		label2.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(300 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		label3.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left,(int) Math.round(70 * screenResolution / 72d) + insets.top,(int) Math.round(240 * screenResolution / 72d),(int) Math.round(20 * screenResolution / 72d));
		label5.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left,(int) Math.round(170 * screenResolution / 72d) + insets.top,(int) Math.round(480 * screenResolution / 72d),(int) Math.round(20 * screenResolution / 72d));
		
		checkbox_mostraCertificados.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(55 * screenResolution / 72d) + insets.top, (int) Math.round(130 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		checkbox_reduzida.setBounds((int) Math.round(330 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(60 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		checkbox_definirPosicao.setBounds((int) Math.round(393 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(90 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		motivoass.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(90 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(75 * screenResolution / 72d));
		scrollpane.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(90 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(80 * screenResolution / 72d));
		
		localidade.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left,(int) Math.round(190 * screenResolution / 72d) + insets.top,(int) Math.round(480 * screenResolution / 72d),(int) Math.round(20 * screenResolution / 72d));
		
		// showDialog sets a fixed size afterwards, so that size, not the one from pack, is what
		// the user sees.
		this.pack();
		this.setResizable(false);
		
	}

	/**
	 * Builds a two-by-two grid of unlabeled radio buttons in jPanel and adds them to group with
	 * the action commands LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM and RIGHT_BOTTOM, preselecting
	 * LEFT_BOTTOM. It gives the panel a drop shadow and returns the same panel.
	 * getLocalizacaoManual reads the chosen command from the group.
	 */
	private JPanel getConstrutorLocalizacaoSimples(JPanel jPanel, ButtonGroup group) {

		JRadioButton jrb1 = new JRadioButton("");
		jrb1.setToolTipText("Canto superior esquerdo");
		jrb1.setActionCommand("LEFT_TOP");

		JRadioButton jrb2 = new JRadioButton("");
		jrb2.setToolTipText("Canto superior direito");
		jrb2.setActionCommand("RIGHT_TOP");

		group.add(jrb1);
		group.add(jrb2);

		Box box1 = Box.createHorizontalBox();
		box1.add(jrb1);
		box1.add(jrb2);
		box1.setBackground(new Color(238, 238, 238));

		JRadioButton jrb3 = new JRadioButton("");
		jrb3.setToolTipText("Canto inferior esquerdo");
		jrb3.setActionCommand("LEFT_BOTTOM");
		jrb3.setSelected(true);

		JRadioButton jrb4 = new JRadioButton("");
		jrb4.setToolTipText("Canto inferior direito");
		jrb4.setActionCommand("RIGHT_BOTTOM");

		group.add(jrb3);
		group.add(jrb4);

		Box box2 = Box.createHorizontalBox();
		box2.add(jrb3);
		box2.add(jrb4);
		box2.setBackground(new Color(238, 238, 238));

		jPanel.setLayout(new GridLayout(2, 1));
		jPanel.add(box1);
		jPanel.add(box2);

		final DropShadowBorder shadow = new DropShadowBorder();
		shadow.setShadowColor(Color.BLACK);
		shadow.setShowLeftShadow(true);
		shadow.setShowRightShadow(true);
		shadow.setShowBottomShadow(true);
		shadow.setShowTopShadow(true);

		jPanel.setBorder(shadow);
		jPanel.setBackground(new Color(238, 238, 238));

		return jPanel;
	}

	/**
	 * Builds six rows of three unlabeled radio buttons in jPanel, all in one group, with action
	 * commands '1' to '18' in row-major order. It preselects '16', the first button of the last
	 * row, adds a drop shadow and returns the same panel.
	 */
	private JPanel getConstrutorLocalizacaoMultiplo(JPanel jPanel, ButtonGroup group) {

		JRadioButton jrb1 = new JRadioButton("");
		jrb1.setActionCommand("1");

		JRadioButton jrb2 = new JRadioButton("");
		jrb2.setActionCommand("2");

		JRadioButton jrb3 = new JRadioButton("");
		jrb3.setActionCommand("3");

		group.add(jrb1);
		group.add(jrb2);
		group.add(jrb3);

		Box box1 = Box.createHorizontalBox();
		box1.add(jrb1);
		box1.add(jrb2);
		box1.add(jrb3);
		box1.setBackground(new Color(238, 238, 238));

		JRadioButton jrb4 = new JRadioButton("");
		jrb4.setActionCommand("4");

		JRadioButton jrb5 = new JRadioButton("");
		jrb5.setActionCommand("5");

		JRadioButton jrb6 = new JRadioButton("");
		jrb6.setActionCommand("6");

		group.add(jrb4);
		group.add(jrb5);
		group.add(jrb6);

		Box box2 = Box.createHorizontalBox();
		box2.add(jrb4);
		box2.add(jrb5);
		box2.add(jrb6);
		box2.setBackground(new Color(238, 238, 238));

		JRadioButton jrb7 = new JRadioButton("");
		jrb7.setActionCommand("7");

		JRadioButton jrb8 = new JRadioButton("");
		jrb8.setActionCommand("8");

		JRadioButton jrb9 = new JRadioButton("");
		jrb9.setActionCommand("9");

		group.add(jrb7);
		group.add(jrb8);
		group.add(jrb9);

		Box box3 = Box.createHorizontalBox();
		box3.add(jrb7);
		box3.add(jrb8);
		box3.add(jrb9);
		box3.setBackground(new Color(238, 238, 238));

		JRadioButton jrb10 = new JRadioButton("");
		jrb10.setActionCommand("10");

		JRadioButton jrb11 = new JRadioButton("");
		jrb11.setActionCommand("11");

		JRadioButton jrb12 = new JRadioButton("");
		jrb12.setActionCommand("12");

		group.add(jrb10);
		group.add(jrb11);
		group.add(jrb12);

		Box box4 = Box.createHorizontalBox();
		box4.add(jrb10);
		box4.add(jrb11);
		box4.add(jrb12);
		box4.setBackground(new Color(238, 238, 238));

		JRadioButton jrb13 = new JRadioButton("");
		jrb13.setActionCommand("13");

		JRadioButton jrb14 = new JRadioButton("");
		jrb14.setActionCommand("14");

		JRadioButton jrb15 = new JRadioButton("");
		jrb15.setActionCommand("15");

		group.add(jrb13);
		group.add(jrb14);
		group.add(jrb15);

		Box box5 = Box.createHorizontalBox();
		box5.add(jrb13);
		box5.add(jrb14);
		box5.add(jrb15);
		box5.setBackground(new Color(238, 238, 238));

		JRadioButton jrb16 = new JRadioButton("");
		jrb16.setSelected(true);
		jrb16.setActionCommand("16");

		JRadioButton jrb17 = new JRadioButton("");
		jrb17.setActionCommand("17");

		JRadioButton jrb18 = new JRadioButton("");
		jrb18.setActionCommand("18");

		group.add(jrb16);
		group.add(jrb17);
		group.add(jrb18);

		Box box6 = Box.createHorizontalBox();
		box6.add(jrb16);
		box6.add(jrb17);
		box6.add(jrb18);
		box6.setBackground(new Color(238, 238, 238));

		jPanel.setLayout(new GridLayout(6, 1));
		jPanel.add(box1);
		jPanel.add(box2);
		jPanel.add(box3);
		jPanel.add(box4);
		jPanel.add(box5);
		jPanel.add(box6);

		final DropShadowBorder shadow = new DropShadowBorder();
		shadow.setShadowColor(Color.BLACK);
		shadow.setShowLeftShadow(true);
		shadow.setShowRightShadow(true);
		shadow.setShowBottomShadow(true);
		shadow.setShowTopShadow(true);

		jPanel.setBorder(shadow);
		jPanel.setBackground(new Color(238, 238, 238));

		return jPanel;
	}

	/**
	 * Returns the action command of the selected button in the group, or null when none is
	 * selected.
	 */
	private String getLocalizacaoManual(ButtonGroup buttonGroup) {

		for (Enumeration<AbstractButton> buttons = buttonGroup.getElements(); buttons.hasMoreElements();) {
			AbstractButton button = buttons.nextElement();

			if (button.isSelected()) {
				return button.getActionCommand();
			}
		}

		return null;
	}

	/**
	 * List constructor. It mirrors the single-file one, but takes the blank fields from the first
	 * document that has any, lets the position dialog give one position or sector per document,
	 * and signs into signedFilesPath. Labels and certInfoList come from
	 * carregaCertificadosNaComboBox, which fills both in step.
	 */
	public DialogAssinatura(List<String> localFilePaths, final ParametrosAssinatura parametrosAssinatura, final String signedFilesPath, final AIRCFile aircfileprops) {

		super(new DummyFrame("AIRCtray"), Dialog.ModalityType.TOOLKIT_MODAL);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			LOGGER.error("Exception occurred while setting look and feel", e);
		}
		int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		final String[][] certificates = { null };
		try {
			n_assinapdf.of_listaCertificadosSerials(certificates, true);
		} catch (n_digsignexception e) {
			LOGGER.error("Exception occurred while obtaining certificate list", e);
			certificates[0] = new String[0];
		}

		final int certificatesCount = certificates[0].length;

		final String separador = "_SEPARADOR_";

		final JLabel label_selecionarCertificado = new JLabel("SELECIONAR CERTIFICADO");
		label_selecionarCertificado.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label_selecionarCertificado.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		
		final JCheckBox checkbox_mostraCertificados = new JCheckBox("Mostrar todos os certificados", false);
		checkbox_mostraCertificados.setSelected(false);
		checkbox_mostraCertificados.setOpaque(false);
		
		// carregaCertificadosNaComboBox also appends to certInfoList, so this single call fills
		// both lists in the same order. The box is unchecked here, so the 'Autenticação' filter
		// applies.
		certificatesAux.addAll(carregaCertificadosNaComboBox(certificates[0], separador, checkbox_mostraCertificados.isSelected()));

		// As in the single-file dialog, the first certificate stays selected and the placeholder
		// sits at 0, so combo index i maps to list index i - 1.
		final JComboBox<String> comboBox_certificados = new JComboBox<String>(certificatesAux.toArray(new String[] {}));
		comboBox_certificados.setBorder(new RoundedCornerBorder());
		comboBox_certificados.setFont(new Font("Segoe UI", Font.PLAIN, (int) Math.round(10 * screenResolution / 72d)));
		comboBox_certificados.insertItemAt("<Sem Certificado Selecionado>", 0);

		// Criar o ComboBoxTooltipRenderer e definir os tooltips
		ComboBoxTooltipRenderer comboBox1Renderer = new ComboBoxTooltipRenderer();
		ArrayList<String> comboBox1Tooltips = new ArrayList<String>(comboBox_certificados.getItemCount());
		for (int i = 0; i < comboBox_certificados.getItemCount(); i++) {
			comboBox1Tooltips.add(i, comboBox_certificados.getItemAt(i));
		}
		comboBox1Renderer.setTooltips(comboBox1Tooltips);
		comboBox_certificados.setRenderer(comboBox1Renderer);

		checkbox_mostraCertificados.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				comboBox_certificados.removeAllItems();
				comboBox_certificados.addItem("<Sem Certificado Selecionado>");

				// Clear and repopulate certInfoList and certificatesAux
				certInfoList.clear();
				certificatesAux.clear();
				// certInfoList has to be empty before this call because the helper appends to it.
				// Each returned label goes both to the combo and to certificatesAux, keeping the
				// three aligned.
				for (String label : carregaCertificadosNaComboBox(certificates[0], separador,
						checkbox_mostraCertificados.isSelected())) {
					comboBox_certificados.addItem(label);
					certificatesAux.add(label);
				}

				comboBox_certificados.setSelectedIndex(0);

				// Criar o ComboBoxTooltipRenderer e definir os tooltips
				ComboBoxTooltipRenderer comboBox1Renderer = new ComboBoxTooltipRenderer();
				ArrayList<String> comboBox1Tooltips = new ArrayList<String>(comboBox_certificados.getItemCount());
				for (int i = 0; i < comboBox_certificados.getItemCount(); i++) {
					comboBox1Tooltips.add(i, comboBox_certificados.getItemAt(i));
				}
				comboBox1Renderer.setTooltips(comboBox1Tooltips);
				comboBox_certificados.setRenderer(comboBox1Renderer);

				// As in the single-file dialog, getSignCertId is matched against the label text
				// and the last match wins.
				for (int i = 0; i < comboBox_certificados.getItemCount(); i++) {
					if (comboBox_certificados.getItemAt(i).toLowerCase()
							.equalsIgnoreCase(parametrosAssinatura.getSignCertId().toLowerCase())) {
						comboBox_certificados.setSelectedIndex(i);
					}
				}
			}
		});

		final JCheckBox checkbox_definirposicao = new JCheckBox("Definir por posição", false);
		checkbox_definirposicao.setSelected(false);
		checkbox_definirposicao.setOpaque(false);

		final JCheckBox checkbox_reduzida = new JCheckBox("Reduzida", false);
		checkbox_reduzida.setSelected(Boolean.parseBoolean(parametrosAssinatura.getSignAssinaturaReduzida()));
		checkbox_reduzida.setOpaque(false);
		
		// Carrega o campo a assinar na caixa de texto da combo caso exista no/s documento/s
		try {
			// Fills campoAssinatura from the first document that has a blank field. A failure is
			// only printed, and the field list is then taken as empty: the documents read before
			// it had no blank field.
			carregaCampoAssinaturaCasoExista(localFilePaths);
		} catch (n_digsignexception e) {
			e.printStackTrace();
			campoAssinatura[0] = new String[0];
		}
		
		final JTextField localidade = new JTextField();
		localidade.setText(parametrosAssinatura.getSignLocalidade());

		final JTextArea motivoass = new JTextArea();
		motivoass.setText(parametrosAssinatura.getSignMotivo());

		final JLabel label2 = new JLabel("SELECIONE O CAMPO DE ASSINATURA DO DOCUMENTO");
		label2.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label2.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
		
		// Built from whatever array the helper left in campoAssinatura[0], with the placeholder
		// inserted at index 0 and selected.
		final JComboBox<String> comboBox_camposAssinatura = new JComboBox<String>(campoAssinatura[0]);
		comboBox_camposAssinatura.setBorder(new RoundedCornerBorder());
		comboBox_camposAssinatura.setFont(new Font("Segoe UI", Font.PLAIN, (int) Math.round(10 * screenResolution / 72d)));
		comboBox_camposAssinatura.insertItemAt("<Adicionar Outro Campo de Assinatura>", 0);
		comboBox_camposAssinatura.setSelectedIndex(0);
		
		// Criar o ComboBoxTooltipRenderer e definir os tooltips
		ComboBoxTooltipRenderer comboBox2Renderer = new ComboBoxTooltipRenderer();
		ArrayList<String> comboBox2Tooltips = new ArrayList<String>(comboBox_camposAssinatura.getItemCount());
		for (int i = 0; i < comboBox_camposAssinatura.getItemCount(); i++) {
			comboBox2Tooltips.add(i, comboBox_camposAssinatura.getItemAt(i));
		}
		comboBox2Renderer.setTooltips(comboBox2Tooltips);
		comboBox_camposAssinatura.setRenderer(comboBox2Renderer);

		for (int i = 0; i < comboBox_camposAssinatura.getItemCount(); i++) {
			if (comboBox_camposAssinatura.getItemAt(i)
					.equalsIgnoreCase(parametrosAssinatura.getSignDefaultSignField())) {
				comboBox_camposAssinatura.setSelectedIndex(i);
			}
		}

		// Botão para abrir o dialog de posição multi-doc
		final List<DocumentoPosicao> posicoesPorDocumento = new ArrayList<>();
		// One entry per path, in the same order as localFilePaths, with no position. The list
		// itself is handed to DialogPosAssinatura. Afterwards the code only reads each entry's
		// getPosicao, and choosing a sector clears the positions again.
		for (String path : localFilePaths) {
			posicoesPorDocumento.add(new DocumentoPosicao(path, null));
		}
		final BotaoModerno btnDefinirPosicao = new BotaoModerno("Definir posição");
		btnDefinirPosicao.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));

		// Estado de setor escolhido (preenchido pelo dialog de posições)
		final int[] sectorEscolhido = {0};
		// Sectores individuais por documento (preenchido pelo dialog de posições)
		final int[][] sectoresIndividuaisPorDoc = {null};
		// Label de modo de posição (mostra setor escolhido ou "Posição manual")
		final JLabel lblModoPosicao = new JLabel("");
		lblModoPosicao.setFont(new Font("Segoe UI", Font.ITALIC, (int) Math.round(8 * screenResolution / 72d)));
		lblModoPosicao.setForeground(new Color(140, 140, 140));
		lblModoPosicao.setVisible(false);

		// Opens the multi-document position dialog. After setVisible returns, it reads an optional
		// per-document sector array and a common sector. The certificate preview text is taken as
		// in the single-file dialog.
		btnDefinirPosicao.addActionListener(e -> {
			DialogPosAssinatura dialog = new DialogPosAssinatura(mainDialog, posicoesPorDocumento);
			int selIdxM = comboBox_certificados.getSelectedIndex();
			if (selIdxM > 0 && selIdxM - 1 < certificatesAux.size()) {
				String full = certificatesAux.get(selIdxM - 1);
				int di = full.lastIndexOf(" - ");
				dialog.setNomeCertificadoPreview(di >= 0 ? full.substring(di + 3).trim() : full);
			}
			dialog.setLocalidadePreview(localidade.getText());
			if (sectorEscolhido[0] > 0) dialog.iniciarEmSectores();
			dialog.setVisible(true);

			int[] indiv = dialog.getSectoresIndividuais();
			int s = dialog.getSector();

			// Per-document sectors take priority. The common sector becomes the returned one, or
			// 16 when that is 0 or less, so the sector > 0 tests at signing still pass and
			// documents beyond the array get that value. A sector of 0 with the array {4, 9}
			// therefore stores 16.
			if (indiv != null) {
				// Sectores individuais por documento
				sectoresIndividuaisPorDoc[0] = indiv;
				sectorEscolhido[0] = (s > 0) ? s : 16;
				posicoesPorDocumento.forEach(dp -> dp.setPosicao(null));
				lblModoPosicao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
				lblModoPosicao.setText("Sectores individuais");
				lblModoPosicao.setVisible(true);
			} else if (s > 0) {
				sectorEscolhido[0] = s;
				sectoresIndividuaisPorDoc[0] = null;
				posicoesPorDocumento.forEach(dp -> dp.setPosicao(null));
				lblModoPosicao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
				lblModoPosicao.setText("Setor " + s);
				lblModoPosicao.setVisible(true);
			} else {
				// With no sector, the label reports manual positions only if at least one document
				// has one.
				sectorEscolhido[0] = 0;
				sectoresIndividuaisPorDoc[0] = null;
				if (posicoesPorDocumento.stream().anyMatch(dp -> dp.getPosicao() != null)) {
					lblModoPosicao.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);
					lblModoPosicao.setText("Posição manual");
					lblModoPosicao.setVisible(true);
				} else {
					lblModoPosicao.setText("");
					lblModoPosicao.setForeground(new Color(140, 140, 140));
					lblModoPosicao.setVisible(false);
				}
			}
		});

		final BotaoModerno btnAssinar = new BotaoModerno("Assinar");
		btnAssinar.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));
		// Same flow as the single-file Sign action, applied to every path in localFilePaths and
		// writing the results into signedFilesPath.
		btnAssinar.addActionListener(event -> {

			// This line forces the JDialog to lose the alwaysOnTop behavior and be closed escondida atras das outras janelas
			this.setAlwaysOnTop(false);

			// Guard: warn if per-position is enabled but no position was chosen
			if (checkbox_definirposicao.isSelected()
					&& sectorEscolhido[0] == 0
					&& posicoesPorDocumento.stream().allMatch(dp -> dp.getPosicao() == null)) {
				// The prompt appears only when no sector was chosen and no document has a
				// position. Per-document sectors always set a common sector, so they never trigger
				// it.
				int opt = JOptionPane.showConfirmDialog(mainDialog,
					"Não foi definida uma posição de assinatura.\n\n" +
					"Se continuar, a assinatura será colocada no canto inferior esquerdo por defeito.\n\n" +
					"Deseja continuar?",
					"Posição não definida", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.YES_OPTION) {
					this.setAlwaysOnTop(true);
					return;
				}
			}

			// Seleciona o certificado selecionado na combobox para assinar
			if (comboBox_certificados.getSelectedIndex() > 0) {

				try {
					// define o certificado para assinar
					LOGGER.error("CERTIFICADO A CARREGAR of_carregaCertificadoSerial:"+certInfoList.get(comboBox_certificados.getSelectedIndex()-1)[0]);
			        // Loads the certificate by the serial in certInfoList at combo index minus
			        // one; a failure is only logged.
			        n_assinapdf.of_carregaCertificadoSerial(certInfoList.get(comboBox_certificados.getSelectedIndex()-1)[0]);
			        LOGGER.error("CERTIFICADO CARREGADO of_obtemIdCertificadoSel:"+n_assinapdf.of_obtemIdCertificadoSel());
				} catch (n_digsignexception e1) {
					LOGGER.error("Exception occurred while loading selected certificate", e1);
				}
				
				// isCC alone selects the plain multi-file call further down, while sector signing
				// through of_assinaMultiplosPdfsex also needs the physical-card flag.
				final String issuerDNM = certInfoList.get(comboBox_certificados.getSelectedIndex()-1)[1];
				final boolean isCC = isCertificadoCartaoCidadao(issuerDNM);
				final boolean isCartaoCidadaoFisicoM = isCartaoCidadaoFisico(issuerDNM);
				LOGGER.debug("Certificado selecionado e Cartao de Cidadao: " + isCC + " | Fisico: " + isCartaoCidadaoFisicoM);

				// Aviso se setor selecionado mas certificado não é CC físico
				if (sectorEscolhido[0] > 0 && checkbox_definirposicao.isSelected() && !isCartaoCidadaoFisicoM) {
					int optSector = JOptionPane.showConfirmDialog(mainDialog,
						"Com este certificado a assinatura não será efetuada com Cartão de Cidadão.\n" +
						"A posição de setor será convertida para coordenadas PDF.\n\n" +
						"Deseja continuar? Pode alterar o certificado antes de proceder.",
						"Aviso - Assinatura por Setor", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (optSector != JOptionPane.YES_OPTION) {
						this.setAlwaysOnTop(true);
						return;
					}
				}

				// Same roles as in the single-file dialog: inSectorCCM marks the physical-card
				// sector call, and keepOpenM keeps the dialog open for a retry after that call
				// fails.
				boolean inSectorCCM = false;
				boolean keepOpenM = false;
				// Seleccionou o campo de assinatura para o documento a assinar
				if (comboBox_camposAssinatura.getSelectedIndex() > 0) {
					try {

						parametrosAssinatura.setSignVisibilidade(true);
						
						// Update SignDefaultSignField with the selected field
						String selectedField = comboBox_camposAssinatura.getSelectedItem().toString();
						parametrosAssinatura.setSignDefaultSignField(selectedField);
						LOGGER.debug("Updated SignDefaultSignField to selected field: " + selectedField);
						
						// Extract and update position for the selected field
						if (parametrosAssinatura.getSignPosicao() == null 
								|| parametrosAssinatura.getSignPosicao().trim().isEmpty()
								|| parametrosAssinatura.getSignPosicao().startsWith("_First_")
								|| parametrosAssinatura.getSignPosicao().startsWith("_Last_")) {
							// The position is extracted from the first document only and then used
							// for every document.
							try {
								if (!localFilePaths.isEmpty()) {
									File firstFile = new File(localFilePaths.get(0));
									String extractedPosition = PdfFieldPositionExtractor.extractFieldPositionByName(firstFile, selectedField);
									if (extractedPosition != null) {
										parametrosAssinatura.setSignPosicao(extractedPosition);
										LOGGER.info("Extracted position for selected field '" + selectedField + "': " + extractedPosition);
									}
								}
							} catch (Exception e) {
								LOGGER.error("Error extracting position for selected field: " + selectedField, e);
								// Continue with existing position or default
							}
						}
	
						// populates the array of files
						String[] ficheirosLocaisAassinar = localFilePaths.toArray(new String[0]);

						LOGGER.debug("PASTA TEMPORARIA DE ASSINATURA: " + signedFilesPath);
						LOGGER.debug("VISIBILIDADE: " + parametrosAssinatura.getSignVisibilidade());

						int returnValue = -1;

						// The common sector, or each document's own when per-document sectors
						// were chosen, is passed straight to calculaSector, with no 9→18 step. It
						// is read on the same 6-row grid given to sectorToPosition below.
						if (checkbox_definirposicao.isSelected() && sectorEscolhido[0] > 0 && isCartaoCidadaoFisicoM) {
							// Assinatura por setor com CC físico (setor comum, ou o de cada documento com sectores individuais)
							LOGGER.debug("Assinatura por setor (MULTI A/B - CC físico): setor=" + sectorEscolhido[0]);
							// With per-document sectors, one call is made per document, each with
							// a one-file array and its own sector. Otherwise the loop runs once
							// with all files and the common sector. returnValue starts at 1 and
							// the loop stops at the first other result. With three documents and
							// sectors {4, 9}, the third document gets the common sector.
							inSectorCCM = true;
							boolean individual = sectoresIndividuaisPorDoc[0] != null;
							returnValue = 1;
							for (int fi = 0; returnValue == 1 && fi < (individual ? localFilePaths.size() : 1); fi++) {
								int setor = (individual && fi < sectoresIndividuaisPorDoc[0].length)
										? sectoresIndividuaisPorDoc[0][fi] : sectorEscolhido[0];
								returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
									individual ? new String[]{localFilePaths.get(fi)} : ficheirosLocaisAassinar,
									signedFilesPath,
									parametrosAssinatura.getSignVisibilidade(),
									true, calculaSector(String.valueOf(setor), checkbox_reduzida), false,
									checkbox_reduzida.isSelected(), motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
							}
							LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (MULTI A/B - CC físico setor): " + returnValue);
						} else if (checkbox_definirposicao.isSelected() && sectorEscolhido[0] > 0) {
							// Assinatura por setor (sem CC físico) — converter setor → coordenadas PDF por documento
							boolean individual = sectoresIndividuaisPorDoc[0] != null;
							// Each document gets its own position from sectorToPosition on a 6-row
							// grid of its last page, is signed in place and is then copied into
							// signedFilesPath. The first result other than 1 is returned and ends
							// the loop before that document's copy.
							LOGGER.debug("Assinatura por setor (MULTI A/B - CMD/não-CC): setor=" + sectorEscolhido[0] + " individual=" + individual);
							returnValue = 1;
							for (int fi = 0; fi < localFilePaths.size(); fi++) {
								String filePath = localFilePaths.get(fi);
								int setor = (individual && fi < sectoresIndividuaisPorDoc[0].length)
										? sectoresIndividuaisPorDoc[0][fi] : sectorEscolhido[0];
								String posSetor = sectorToPosition(setor, new File(filePath),
										checkbox_reduzida.isSelected(), 6);
								LOGGER.debug("  setor→posição [doc " + fi + "]: setor=" + setor + " pos=" + posSetor);
								int r = n_assinapdf.of_assinaex(
									filePath,
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posSetor,
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								if (r != 1) { returnValue = r; break; }
								// The copy takes the file at filePath after signing. replace is
								// case-sensitive and changes every ".pdf" in the name, e.g.
								// "a.pdf" becomes "a_signed.pdf". A copy failure gives 0 and stops
								// the loop, as in assinaFicheirosComPosicoes.
								String dest = signedFilesPath + File.separator +
										new File(filePath).getName().replace(".pdf", "_signed.pdf");
								try { Files.copy(Paths.get(filePath), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING); }
								catch (Exception ex) { LOGGER.error("Erro ao copiar ficheiro assinado", ex); returnValue = 0; break; }
							}
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI A/B - setor CMD/não-CC): " + returnValue);
						} else if (checkbox_definirposicao.isSelected()) {
							// Assinatura por posição visual por documento
							LOGGER.debug("Assinatura por posição visual por documento (MULTI A/B)");
							// Visual positions: each document is signed at its own position, or at
							// the fallback string when it has none, as in
							// assinaFicheirosComPosicoes.
							returnValue = assinaFicheirosComPosicoes(posicoesPorDocumento, parametrosAssinatura,
									signedFilesPath, motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText());
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI A/B - por documento): " + (returnValue == 1 ? "true" : "false"));
						} else if (isCC) {
							// Certificados de CC
							returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
								ficheirosLocaisAassinar,
								signedFilesPath,
								parametrosAssinatura.getSignVisibilidade(),
								true, calculaSector("16", checkbox_reduzida), false, checkbox_reduzida.isSelected(),
								motivoass.getText(),
								localidade.getText().equals("") ? "Portugal" : localidade.getText()
							);
							// The call above serves any certificate whose issuer contains 'Cartão
							// de Cidadão' when no position was chosen. It signs all files at once
							// at sector 16, which calculaSector turns into 34 when 'Reduzida' is
							// checked.
							LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (MULTI A/B - CC): " + (returnValue == 0 ? "false" : "true"));
						} else {
							// of_assinaex for non-CC certificates
							String posicaoCfg = parametrosAssinatura.getSignPosicao();
							// Other certificates sign file by file at SignPosicao, or at the fixed
							// fallback when SignPosicao is null or empty.
							String posicao = (posicaoCfg != null && !posicaoCfg.isEmpty())
								? posicaoCfg
								: "_Last_Left_Bottom_PesqHori";
							LOGGER.debug("Posicao usada para of_assinaex (MULTI A/B - nao CC): "+posicao);
							returnValue = assinaFicheirosNaoCC(localFilePaths, parametrosAssinatura,
									signedFilesPath, posicao, motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText());
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI A/B - nao CC): " + (returnValue == 1 ? "true" : "false"));
						}

						// Stored only when the chosen branch returned; an exception skips this
						// line and leaves the value already in returnObj.
						returnObj.setReturnValue(returnValue);

					} catch (n_digsignexception e) {
						LOGGER.error("Exception occurred while signing 1", e);
						if (inSectorCCM) {
							JOptionPane.showMessageDialog(mainDialog,
								"Ocorreu um erro na assinatura por setor.\n" +
								"A assinatura por setor requer a leitura do Cartão de Cidadão físico.\n" +
								"Certifique-se de que o cartão está inserido no leitor e tente novamente.",
								"Erro de assinatura por setor",
								JOptionPane.WARNING_MESSAGE);
							keepOpenM = true;
						} else {
							returnObj.setException(e.getMessage());
						}
					} catch (Exception e) {
						LOGGER.error("Erro inesperado na assinatura (MULTI A/B)", e);
						returnObj.setException(e.getMessage());						
					} finally {
						// Libertar o certificado
						try {
							// A release failure also overwrites returnObj's message, even after a
							// successful signing, and showDialog then returns that message.
							n_assinapdf.of_libertaCertificado();
						} catch (n_digsignexception e) {
							LOGGER.error("Exception occurred while releasing certificate", e);
							LOGGER.error("Error message", e.getMessage());
							returnObj.setException(e.getMessage());
						}
					}
				} else { // comboBox_camposAssinatura.getSelectedIndex() == 0
					// Placeholder field chosen: unlike the branch above, SignDefaultSignField and
					// visibility keep their configured values and no position is extracted. The
					// signing cases are otherwise the same.
					LOGGER.debug("Posição assinatura enviada::"+parametrosAssinatura.getSignPosicao());
					try {
						// populates the array of files
						String[] ficheirosLocaisAassinar = localFilePaths.toArray(new String[0]);

						LOGGER.debug("PASTA TEMPORARIA DE ASSINATURA: " + signedFilesPath);
						LOGGER.debug("VISIBILIDADE: " + parametrosAssinatura.getSignVisibilidade());
						LOGGER.debug("Posição visual: " + posicaoVisual + " | Setor visual: " + sectorVisual);

						int returnValue = -1;

						if (checkbox_definirposicao.isSelected() && sectorEscolhido[0] > 0 && isCartaoCidadaoFisicoM) {
							// Assinatura por setor com CC físico (setor comum, ou o de cada documento com sectores individuais)
							LOGGER.debug("Assinatura por setor (MULTI C/D - CC): setor=" + sectorEscolhido[0]);
							inSectorCCM = true;
							boolean individual = sectoresIndividuaisPorDoc[0] != null;
							returnValue = 1;
							// Same loop as in the branch above: one call per document when
							// per-document sectors exist, otherwise a single call for all files.
							for (int fi = 0; returnValue == 1 && fi < (individual ? localFilePaths.size() : 1); fi++) {
								int setor = (individual && fi < sectoresIndividuaisPorDoc[0].length)
										? sectoresIndividuaisPorDoc[0][fi] : sectorEscolhido[0];
								returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
									individual ? new String[]{localFilePaths.get(fi)} : ficheirosLocaisAassinar,
									signedFilesPath,
									parametrosAssinatura.getSignVisibilidade(),
									true, calculaSector(String.valueOf(setor), checkbox_reduzida), false,
									checkbox_reduzida.isSelected(), motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
							}
							LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (MULTI C/D - CC setor): " + returnValue);
						} else if (checkbox_definirposicao.isSelected() && sectorEscolhido[0] > 0) {
							// Assinatura por setor (sem CC físico) — converter setor → coordenadas PDF por documento
							boolean individual = sectoresIndividuaisPorDoc[0] != null;
							LOGGER.debug("Assinatura por setor (MULTI C/D - CMD/não-CC): setor=" + sectorEscolhido[0] + " individual=" + individual);
							returnValue = 1;
							for (int fi = 0; fi < localFilePaths.size(); fi++) {
								String filePath = localFilePaths.get(fi);
								int setor = (individual && fi < sectoresIndividuaisPorDoc[0].length)
										? sectoresIndividuaisPorDoc[0][fi] : sectorEscolhido[0];
								String posSetor = sectorToPosition(setor, new File(filePath),
										checkbox_reduzida.isSelected(), 6);
								LOGGER.debug("  setor→posição [doc " + fi + "]: setor=" + setor + " pos=" + posSetor);
								int r = n_assinapdf.of_assinaex(
									filePath,
									parametrosAssinatura.getSignVisibilidade(),
									parametrosAssinatura.getSignDescricao(),
									new Date(),
									parametrosAssinatura.getSignPathImgAssin(),
									parametrosAssinatura.getSignPathImgAssinFundo(),
									posSetor,
									parametrosAssinatura.getSignDefaultSignField(),
									motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText()
								);
								if (r != 1) { returnValue = r; break; }
								// Same copy step as above: '.pdf' in the name becomes
								// '_signed.pdf', and a failed copy returns 0.
								String dest = signedFilesPath + File.separator +
										new File(filePath).getName().replace(".pdf", "_signed.pdf");
								try { Files.copy(Paths.get(filePath), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING); }
								catch (Exception ex) { LOGGER.error("Erro ao copiar ficheiro assinado (MULTI C/D setor CMD)", ex); returnValue = 0; break; }
							}
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI C/D - CMD/não-CC setor): " + returnValue);
						} else if (checkbox_definirposicao.isSelected()) {
							// Assinatura por posição visual por documento
							LOGGER.debug("Assinatura por posição visual por documento (MULTI C/D)");
							returnValue = assinaFicheirosComPosicoes(posicoesPorDocumento, parametrosAssinatura,
									signedFilesPath, motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText());
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI C/D - por documento): " + (returnValue == 1 ? "true" : "false"));
						} else if (isCC) {
							// Certificados de CC
							returnValue = n_assinapdf.of_assinaMultiplosPdfsex(
								ficheirosLocaisAassinar,
								signedFilesPath,
								parametrosAssinatura.getSignVisibilidade(),
								true, calculaSector("16", checkbox_reduzida), false, checkbox_reduzida.isSelected(),
								motivoass.getText(),
								localidade.getText().equals("") ? "Portugal" : localidade.getText()
							);

							LOGGER.debug("of_assinaMultiplosPdfsex RESULTADO DA ASSINATURA (MULTI C/D - CC): " + (returnValue == 0 ? "false" : "true"));

						} else {
							// of_assinaex for non-CC certificates
							String posicaoCfg = parametrosAssinatura.getSignPosicao();
							String posicao = (posicaoCfg != null && !posicaoCfg.isEmpty())
								? posicaoCfg
								: "_Last_Left_Bottom_PesqHori";
							LOGGER.debug("Posicao usada para of_assinaex (MULTI C/D - nao CC): "+posicao);
							returnValue = assinaFicheirosNaoCC(localFilePaths, parametrosAssinatura,
									signedFilesPath, posicao, motivoass.getText(),
									localidade.getText().equals("") ? "Portugal" : localidade.getText());
							LOGGER.debug("RESULTADO DA ASSINATURA (MULTI C/D - nao CC): " + (returnValue == 1 ? "true" : "false"));
						}

						returnObj.setReturnValue(returnValue);

					} catch (n_digsignexception e) {
						LOGGER.error("Exception occurred while signing 1", e);
						if (inSectorCCM) {
							JOptionPane.showMessageDialog(mainDialog,
								"Ocorreu um erro na assinatura por setor.\n" +
								"A assinatura por setor requer a leitura do Cartão de Cidadão físico.\n" +
								"Certifique-se de que o cartão está inserido no leitor e tente novamente.",
								"Erro de assinatura por setor",
								JOptionPane.WARNING_MESSAGE);
							keepOpenM = true;
						} else {
							returnObj.setException(e.getMessage());
						}
					} catch (Exception e) {
						LOGGER.error("Erro inesperado na assinatura (MULTI C/D)", e);
						returnObj.setException(e.getMessage());						
					} finally {
						// Libertar o certificado
						try {
							n_assinapdf.of_libertaCertificado();
						} catch (n_digsignexception e) {
							LOGGER.error("Exception occurred while releasing certificate", e);
							LOGGER.error("Error message", e.getMessage());
							returnObj.setException(e.getMessage());
						}
					}
				}

				// Disposing the owner frame closes this dialog and lets showDialog return.
				if (!keepOpenM) ((DummyFrame) this.getParent()).dispose();
				else this.setAlwaysOnTop(true);
			}
		});
		comboBox_camposAssinatura.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (comboBox_camposAssinatura.getItemCount() > 1) {
					btnAssinar.setEnabled(true);
				}
			}

		});

		// Any certificate change, including the rebuild after the show-all toggle, selects the
		// first real field.
		comboBox_certificados.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (comboBox_camposAssinatura.getItemCount() > 1) {
					comboBox_camposAssinatura.setSelectedIndex(1);
					btnAssinar.setEnabled(true);
				}
			}

		});

		final BotaoModerno button2 = new BotaoModerno("Cancelar");
		button2.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(10 * screenResolution / 72d)));
		button2.addActionListener((event) -> {
			((DummyFrame) this.getParent()).dispose();
		});

		final JLabel label3 = new JLabel("MOTIVO");
		label3.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label3.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

		final DropShadowBorder shadow = new DropShadowBorder();
		shadow.setShadowColor(Color.BLACK);
		shadow.setShowLeftShadow(true);
		shadow.setShowRightShadow(true);
		shadow.setShowBottomShadow(true);
		shadow.setShowTopShadow(true);

		motivoass.setColumns(5);
		motivoass.setRows(5);
		motivoass.setLineWrap(true);
		motivoass.setWrapStyleWord(true);
		motivoass.setSize(motivoass.getPreferredSize().width, motivoass.getPreferredSize().height);
		motivoass.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {

				int max = 25000;
				if (motivoass.getText().length() > max + 1) {
					e.consume();
					motivoass.setText(motivoass.getText().substring(0, max));
				} else if (motivoass.getText().length() > max) {
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		motivoass.setBackground(new Color(255, 255, 255));
		
		JScrollPane scrollpane = new JScrollPane(motivoass);
		scrollpane.setViewportView(motivoass);

		final JLabel label5 = new JLabel("LOCALIDADE");
		label5.setFont(new Font("Segoe UI", Font.BOLD, (int) Math.round(8 * screenResolution / 72d)));
		label5.setForeground(ParametrosAIRCtray.COR_TEXTO_APP);

		localidade.setSize(localidade.getPreferredSize().width, localidade.getPreferredSize().height);
		localidade.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {

				int max = 250;
				if (localidade.getText().length() > max + 1) {
					e.consume();
					localidade.setText(localidade.getText().substring(0, max));
				} else if (localidade.getText().length() > max) {
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		localidade.setBackground(new Color(255, 255, 255));

		// The position button stays disabled until the position checkbox is checked.
		btnDefinirPosicao.setEnabled(false);

		// Unchecking clears the common sector and every document position. The per-document sector
		// array is left as it is, but with the common sector at 0 the sector branches are skipped
		// until a new choice is made.
		checkbox_definirposicao.addItemListener(e -> {
			boolean sel = checkbox_definirposicao.isSelected();
			btnDefinirPosicao.setEnabled(sel);
			lblModoPosicao.setVisible(sel);
			if (!sel) {
				sectorEscolhido[0] = 0;
				posicoesPorDocumento.forEach(dp -> dp.setPosicao(null));
				lblModoPosicao.setText("");
				lblModoPosicao.setForeground(new Color(140, 140, 140));
			}
		});

		if (comboBox_camposAssinatura.getItemCount() > 1) {
			btnAssinar.setEnabled(comboBox_camposAssinatura.getSelectedIndex() != 0);
		}

		// Montar o componente no JDialog
		this.setLayout(null);
		// Same absolute layout and dpi/72 scaling as the single-file dialog.
		this.add(label_selecionarCertificado);
		this.add(comboBox_certificados);
		this.add(checkbox_mostraCertificados);
		this.add(checkbox_definirposicao);
		this.add(checkbox_reduzida);
		this.add(label2);
		this.add(comboBox_camposAssinatura);
		this.add(label3);
		this.add(scrollpane);
		this.add(btnAssinar);
		this.add(button2);
		this.add(btnDefinirPosicao);
		this.add(lblModoPosicao);
		this.add(label5);
		this.add(localidade);

		Insets insets = getInsets();

		btnAssinar.setBounds((int) Math.round(321 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(80 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		button2.setBounds((int) Math.round(406 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(80 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		comboBox_certificados.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(30 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		comboBox_camposAssinatura.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(230 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		label_selecionarCertificado.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(5 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		label2.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(300 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		label3.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(70 * screenResolution / 72d) + insets.top, (int) Math.round(240 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		label5.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(170 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		checkbox_mostraCertificados.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(55 * screenResolution / 72d) + insets.top, (int) Math.round(130 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		checkbox_reduzida.setBounds((int) Math.round(330 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(60 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		checkbox_definirposicao.setBounds((int) Math.round(393 * screenResolution / 72d) + insets.left, (int) Math.round(210 * screenResolution / 72d) + insets.top, (int) Math.round(90 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));
		
		motivoass.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(90 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(75 * screenResolution / 72d));
		scrollpane.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left, (int) Math.round(90 * screenResolution / 72d) + insets.top, (int) Math.round(480 * screenResolution / 72d), (int) Math.round(80 * screenResolution / 72d));
		
		lblModoPosicao.setBounds((int) Math.round(221 * screenResolution / 72d) + insets.left, (int) Math.round(254 * screenResolution / 72d) + insets.top, (int) Math.round(165 * screenResolution / 72d), (int) Math.round(12 * screenResolution / 72d));
		btnDefinirPosicao.setBounds((int) Math.round(221 * screenResolution / 72d) + insets.left, (int) Math.round(268 * screenResolution / 72d) + insets.top, (int) Math.round(95 * screenResolution / 72d), (int) Math.round(20 * screenResolution / 72d));

		localidade.setBounds((int) Math.round(5 * screenResolution / 72d) + insets.left,(int) Math.round(190 * screenResolution / 72d) + insets.top,(int) Math.round(480 * screenResolution / 72d),(int) Math.round(20 * screenResolution / 72d));
		
		this.pack();
		this.setResizable(false);

	}

	/**
	 * Percorre todos os documentos e carrega o marcador do campo de assinatura
	 * que irá ser alvo do processo de assinatura no primeiro documento em que
	 * encontrar pelo menos um marcador.<br>
	 * Se não existem nenhum marcador nos documentos então o campo do combo com a descrição
	 * dos marcadores disponíveis no processo de assinatura estão vazios.<br>
	 */
	private void carregaCampoAssinaturaCasoExista(List<String> localFilePaths) throws n_digsignexception {
		// Each call overwrites campoAssinatura[0]. The loop stops at the first document with at
		// least one blank field, so the combo lists only that document's fields. When no document
		// has any, the array from the last document stays. An exception from any document ends the
		// loop and reaches the caller.
		for (String caminhoFicheiro : localFilePaths) {
			LOGGER.debug("CAMINHO DO FICHEIRO A VERIFICAR CAMPO ASSINATURA>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>: "+caminhoFicheiro);

			//Verifica campos de assinatura e carrega em campoAssinatura
			n_assinapdf.of_listaCamposAssinaBranco(caminhoFicheiro, campoAssinatura);
			
			if(campoAssinatura[0].length > 0) {
				LOGGER.debug("ENCONTROU UM CAMPO DE ASSINATURA NO DOC: "+Paths.get(caminhoFicheiro).getFileName().toString());
				LOGGER.debug("SALTA DO CICLO, NÃO VERIFICA CAMPOS ASSINATURA NOS DOCUMENTOS SEGUINTES...");
				break;
			}
		}		
	}

    /** Mapeia setor 9 (grelha 3×3) para a célula equivalente na grelha 3×6.
     *  Mapeamento: col=(s9-1)%3, row=(s9-1)/3 → s18=(row*2+1)*3+col+1. */
    private static int mapSector9To18(int s9) {
        // Worked values: 1 gives row 0, column 0, so 1×3+0+1 = 4. 5 gives 11. 9 gives row 2,
        // column 2, so 5×3+2+1 = 18. Inputs 1–3, 4–6 and 7–9 land on 4–6, 10–12 and 16–18.
        int row = (s9 - 1) / 3;   // linha 0, 1 ou 2 na grelha 3×3
        int col = (s9 - 1) % 3;   // coluna 0, 1 ou 2
        return (row * 2 + 1) * 3 + col + 1; // célula da linha equivalente 3×6
    }

    /**
     * Parses the sector text; a non-numeric value throws NumberFormatException. When the given
     * checkbox is selected, it remaps 1–18 to 6×((s−1)/3) + (s−1)%3 + 4, so 16 becomes 34 and 11
     * becomes 23. Values outside 1–18 pass through unchanged, as every value does when the box is
     * not selected.
     */
    public int calculaSector(String setor_Escolhido,JCheckBox ass_reduzida)
    {
        int setor=0;
       int setorCheckBoxRetornado= Integer.parseInt(setor_Escolhido);
       if (ass_reduzida.isSelected()) { //Se o checkbox estiver selecionado, é peciso efetuar o setor com o mapeamento certo
           setor=setorCheckBoxRetornado;

           switch (setor){
               case 1: setor=4;
                   break;
               case 2: setor=5;
                   break;
               case 3: setor=6;
                   break;
               case 4: setor=10;
                   break;
               case 5: setor=11;
                   break;
               case 6: setor=12;
                   break;
               case 7: setor=16;
                   break;
               case 8: setor=17;
                   break;
               case 9: setor=18;
                   break;
               case 10: setor=22;
                   break;
               case 11: setor=23;
                   break;
               case 12: setor=24;
                   break;
               case 13: setor=28;
                   break;
               case 14: setor=29;
                   break;
               case 15: setor=30;
                   break;
               case 16: setor=34;
                   break;
               case 17: setor=35;
                   break;
               case 18: setor=36;
                   break;
               default: break;
           }
       }
       else setor=setorCheckBoxRetornado;

        LOGGER.debug("SECTOR REDUZIDO SELECIONADO: " + setor);

        return setor;
    }

	/**
	 * Collects every descendant of c depth-first, each component followed by its own children.
	 * Swing components extend Container, so the recursion also walks into them.
	 */
	public List<Component> getAllComponents(final Container c) {
		final Component[] comps = c.getComponents();
		final List<Component> compList = new ArrayList<Component>();
		for (final Component comp : comps) {
			compList.add(comp);
			if (comp instanceof Container) {
				compList.addAll(getAllComponents((Container) comp));
			}
		}
		return compList;
	}

	/**
	 * Sets the manual position used by the single-file Sign action; null means none.
	 */
	public void setPosicaoVisual(String posicao) { posicaoVisual = posicao; }

	public void setSectorVisual(int sector) { sectorVisual = sector; }

	/**
	 * Shows the built dialog, blocks until it closes, then returns returnObj. title must not be
	 * null, and an empty title gives the default one. The modality is set to APPLICATION_MODAL
	 * before showing.
	 */
	public DialogAssinaturaReturn showDialog(String title) {

		int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		
		if (title.equals("")) {
			this.setTitle("Assinar documento(s)");
		} else { 
			this.setTitle(title);
		}
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		DummyFrame.aplicarIcone(this);
		this.getContentPane().setBackground(Color.WHITE);
		
		// Fixed size in points scaled by dpi/72: at 96 dpi it is 667 × 433 pixels, replacing the
		// size chosen by pack.
		this.setSize((int) Math.round(500 * screenResolution / 72d), (int) Math.round(325 * screenResolution / 72d));
		this.setAlwaysOnTop(true);
		this.setLocationRelativeTo(this.getParent());
		// Because the dialog is modal, setVisible does not return until the dialog is disposed by
		// Sign, by Cancel or by the close box.
		this.setVisible(true);

		((DummyFrame) this.getParent()).dispose();

		//Fluxo do processo de assinatura cancelado deixar a possibilidade de tratar a mensagem de erro depois
		if (returnObj.getReturnValue() == 0) {
			// A 0 result with no message is reported as a cancellation. A message that is already
			// set, for example from a failed signing, is kept.
			if(returnObj.getException() == null || returnObj.getException().isEmpty()) {
				returnObj.setException("Assinatura cancelada pelo utilizador.");
			} 
		}
		
		return returnObj;
		
	}

	/**
	 * Splits on the separator token and keeps each part that has an '=' after its first character,
	 * with the key trimmed and the value as written after the first '='. 'CN=Example
	 * User_SEPARADOR_O=Org' gives {CN=Example User, O=Org}. Parts with no '=' or with a leading
	 * '=' are skipped, and a repeated key keeps its last value.
	 */
	private Map<String, String> carregaDadosHashMap(String str, String spliter) {
		String[] params = str.split(spliter);
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			int idx = param.indexOf('=');
			if (idx > 0) {
				String name = param.substring(0, idx).trim();
				String value = (idx < param.length() - 1) ? param.substring(idx + 1) : "";
				map.put(name, value);
			}
		}
		LOGGER.debug("^^^^^^^^^^^^^^^^^^^^^^^"+str+"^^^^^^^^^^^^^^^^^^^^^^^^");
		return map;
	}

	/**
	 * Prefers CN, then O, then the raw DN, or an empty string when that is null. The lookups are
	 * case-sensitive, so a 'cn=' key is not found.
	 */
	private String cnOuDescricao(Map<String, String> dnMap, String dnOriginal) {
		String cn = dnMap.get("CN");
		if (cn != null && !cn.isEmpty()) return cn;
		String o = dnMap.get("O");
		if (o != null && !o.isEmpty()) return o;
		return (dnOriginal != null) ? dnOriginal : "";
	}
	/**
	 * Checks in this order: 'Autenticação' anywhere, then 'Assinatura' without 'Chave Móvel
	 * Digital', then 'Chave Móvel Digital'; otherwise the text is returned as it is. Text
	 * containing both 'Autenticação' and 'Assinatura' therefore gives the authentication label.
	 */
	private String decideAssinaturaAutenticacao(String str) {

		String aux="";

		if(str.contains("Autenticação")){
			aux="Certificado de Autenticação";
		}
		else if(str.contains("Assinatura")&&!str.contains("Chave Móvel Digital"))
		{
			aux="Certificado de Assinatura";
		}else if(str.contains("Chave Móvel Digital")){
			aux="Chave Móvel Digital";
		}else aux=str;

		return aux;
	}

	/**
	 * Returns true when str does not contain tipo, so callers use it as a keep test that drops
	 * certificates of that type.
	 */
	private boolean filtraCertificado(String str, String tipo){
		boolean b=true;

		if(str.contains(tipo)){
			b=false;
		}

		return b;
	}
	
	/**
	 * Plain substring test on the issuer DN; it returns false for null, as does the test below.
	 */
	private boolean isCertificadoCartaoCidadao(String issuerDN) {
		return issuerDN != null && issuerDN.contains("Cartão de Cidadão");
	}
	
	private boolean isCertificadoCMD(String issuerDN) {
		return issuerDN != null && issuerDN.contains("Chave Móvel Digital");
	}
	
	/**
	 * True for an issuer that mentions 'Cartão de Cidadão' but not 'Chave Móvel Digital'. This
	 * flag is what routes sector signing to of_assinaMultiplosPdfsex.
	 */
	private boolean isCartaoCidadaoFisico(String issuerDN) {
		return isCertificadoCartaoCidadao(issuerDN) && !isCertificadoCMD(issuerDN);
	}

	/**
	 * Converte número de setor para string de posição PDF na última página.
	 * O tamanho do bloco depende de a assinatura ser reduzida.
	 */
	private String sectorToPosition(int sector, File pdfFile, boolean reduzida, int rows) {
		final int cols = 3;
		double blockW = reduzida ? 140 : 200;
		double blockH = reduzida ? 45  :  80;
		int col = (sector - 1) % cols;
		int row = (sector - 1) / cols;
		// try-with-resources closes the document on both the return path and the exception path.
		try (PDDocument doc = PDDocument.load(pdfFile)) {
			int pageCount = doc.getNumberOfPages();
			PDPage page = doc.getPage(pageCount - 1);
			PDRectangle mb = page.getMediaBox();
			double W = mb.getWidth(), H = mb.getHeight();
			double cx = (col + 0.5) * (W / cols);
			double cy = H - (row + 0.5) * (H / rows);
			double left   = Math.max(0, cx - blockW / 2);
			double right  = Math.min(W, cx + blockW / 2);
			double bottom = Math.max(0, cy - blockH / 2);
			double top    = Math.min(H, cy + blockH / 2);
			return String.format("position_Page=%d_Left=%d_Bottom=%d_Right=%d_Top=%d",
					pageCount,
					(int) Math.round(left), (int) Math.round(bottom),
					(int) Math.round(right), (int) Math.round(top));
		} catch (Exception e) {
			LOGGER.error("Erro ao calcular posicao de setor", e);
			return "_Last_Left_Bottom_PesqHori";
		}
	}

	/**
	 * Returns the label list and, as a side effect, appends one {serial, issuer DN} pair to
	 * certInfoList for each kept entry, so a caller rebuilding the list has to clear certInfoList
	 * first. mostraTodos true keeps every entry; false drops those whose issuer contains
	 * 'Autenticação'. Labels are built as in the single-file constructor.
	 */
	private List<String> carregaCertificadosNaComboBox(String[] certificatesRaw, String separador, boolean mostraTodos) {
		List<String> labels = new ArrayList<String>();
		for (String originalS : certificatesRaw) {
			String[] issuerPlusSignerParams = originalS.split("\\|");
			if (mostraTodos || filtraCertificado(issuerPlusSignerParams[0], "Autenticação")) {
				certInfoList.add(new String[]{ issuerPlusSignerParams[2] != null ? issuerPlusSignerParams[2] : "erro de certificado", issuerPlusSignerParams[0] });
				String issuerParamsReplaced = normalizaParams(issuerPlusSignerParams[0], separador);
				String signerParamsReplaced = normalizaParams(issuerPlusSignerParams[1], separador);
				try {
					labels.add(decideAssinaturaAutenticacao(cnOuDescricao(carregaDadosHashMap(issuerParamsReplaced, separador), issuerPlusSignerParams[0])) + " - "
							+ cnOuDescricao(carregaDadosHashMap(signerParamsReplaced, separador), issuerPlusSignerParams[1]));
				} catch (Exception e) {
					labels.add("Ocorreu um erro na leitura da designação do certicado");
				}
			}
		}
		return labels;
	}

	/**
	 * Assina cada documento na sua posição individual (definida por visualização gráfica),
	 * copiando o resultado para a pasta de ficheiros assinados.
	 */
	private int assinaFicheirosComPosicoes(List<DocumentoPosicao> posicoes, ParametrosAssinatura parametrosAssinatura,
			String signedFilesPath, String motivo, String localidadeText) throws n_digsignexception {
		// Starts at 1 and returns it when every document is signed and copied, so an empty list
		// also gives 1. The first of_assinaex result other than 1 is returned as it is, and a
		// blank path or a failed copy gives 0. Documents before the failing one stay signed and
		// copied.
		int returnValue = 1;
		for (DocumentoPosicao dp : posicoes) {
			String caminho = dp.getCaminhoFicheiro();
			if (caminho == null || caminho.trim().isEmpty()) {
				LOGGER.error("assinaFicheirosComPosicoes: caminho nulo/vazio - a abortar.");
				returnValue = 0; break;
			}
			String posicao = (dp.getPosicao() != null) ? dp.getPosicao() : "_Last_Left_Bottom_PesqHori";
			LOGGER.debug("Assinatura por posição [" + caminho + "]: " + posicao);
			int r = n_assinapdf.of_assinaex(caminho, parametrosAssinatura.getSignVisibilidade(),
					parametrosAssinatura.getSignDescricao(), new Date(),
					parametrosAssinatura.getSignPathImgAssin(), parametrosAssinatura.getSignPathImgAssinFundo(),
					posicao, parametrosAssinatura.getSignDefaultSignField(), motivo, localidadeText);
			LOGGER.debug("of_assinaex resultado [" + caminho + "]: " + r);
			if (r != 1) { returnValue = r; break; }
			File srcFile = new File(caminho);
			// Only the last extension is dropped: 'report.v2.pdf' becomes 'report.v2_signed.pdf',
			// and a name without a dot is kept whole. The copy overwrites an existing file of that
			// name.
			String nameWithoutExt = srcFile.getName().contains(".") ? srcFile.getName().substring(0, srcFile.getName().lastIndexOf(".")) : srcFile.getName();
			File destFile = new File(signedFilesPath + File.separator + nameWithoutExt + "_signed.pdf");
			try { Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING); }
			catch (IOException ioe) { LOGGER.error("Erro ao copiar ficheiro assinado: " + caminho, ioe); returnValue = 0; break; }
		}
		return returnValue;
	}

	/**
	 * Signs each path in place at the same position string, then copies it into signedFilesPath as
	 * the name without its extension plus '_signed.pdf'. It returns 1 when all succeed (also for
	 * an empty list), the first result other than 1, or 0 on a blank path or a failed copy; the
	 * loop stops at the first problem.
	 */
	private int assinaFicheirosNaoCC(List<String> localFilePaths, ParametrosAssinatura parametrosAssinatura,
			String signedFilesPath, String posicao, String motivo, String localidadeText) throws n_digsignexception {
		int returnValue = 1;
		for (String filePath : localFilePaths) {
			if (filePath == null || filePath.trim().isEmpty()) {
				LOGGER.error("assinaFicheirosNaoCC: caminho de ficheiro nulo/vazio na lista - documento sem checkout local. A abortar assinatura.");
				returnValue = 0;
				break;
			}
			int singleReturn = n_assinapdf.of_assinaex(
					filePath,
					parametrosAssinatura.getSignVisibilidade(),
					parametrosAssinatura.getSignDescricao(),
					new Date(),
					parametrosAssinatura.getSignPathImgAssin(),
					parametrosAssinatura.getSignPathImgAssinFundo(),
					posicao,
					parametrosAssinatura.getSignDefaultSignField(),
					motivo,
					localidadeText
				);
			LOGGER.debug("of_assinaex singleReturn [" + filePath + "]: " + singleReturn);
			if (singleReturn != 1) {
				returnValue = singleReturn;
				break;
			}
			File srcFile = new File(filePath);
			String nameWithoutExt = srcFile.getName().contains(".") ? srcFile.getName().substring(0, srcFile.getName().lastIndexOf(".")) : srcFile.getName();
			File destFile = new File(signedFilesPath + File.separator + nameWithoutExt + "_signed.pdf");
			LOGGER.debug("A copiar ficheiro assinado: " + srcFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());
			try {
				Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ioe) {
				LOGGER.error("Erro ao copiar ficheiro assinado: " + filePath, ioe);
				returnValue = 0;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * When the DN contains ', ', every ', ' becomes the separator; otherwise every ' + ' does.
	 * 'CN=Example, O=Org' gives 'CN=Example_SEPARADOR_O=Org'. The plus sign is escaped because
	 * replaceAll takes a regular expression.
	 */
	private String normalizaParams(String dn, String separador) {
		if (contaOcorrenciasSubStrings(dn, ", ") > 0) {
			return dn.replaceAll(", ", separador);
		}
		return dn.replaceAll(" \\+ ", separador);
	}

	/**
	 * Counts non-overlapping matches by moving past each one, so 'aaaa' with 'aa' counts 2. Within
	 * this class it is called only with ', '.
	 */
	private int contaOcorrenciasSubStrings(String original, String substring) {
		int index = 0;
		int count = 0;
		int length = substring.length();
		while ((index = original.indexOf(substring, index)) != -1) {
			index += length;
			count++;
		}
		LOGGER.debug("Encontrou " + count + " ocorrências da substring a substituir");
		return count;
	}

	public JDialog getMainDialog() { return mainDialog; }
	public void setMainDialog(JDialog dialog) { mainDialog = dialog; }

	public String getTopleft() { return topleft; }
	public void setTopleft(String topleft) { this.topleft = topleft; }

	public String getBottomleft() { return bottomleft; }
	public void setBottomleft(String bottomleft) { this.bottomleft = bottomleft; }

	public String getTopright() { return topright; }
	public void setTopright(String topright) { this.topright = topright; }

	public String getBottomright() { return bottomright; }
	public void setBottomright(String bottomright) { this.bottomright = bottomright; }

	public static Logger getLogger() { return LOGGER; }
}
