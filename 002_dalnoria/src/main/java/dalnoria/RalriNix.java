package dalnoria;

import fenlevex.n_ccexception;
import fenlevex.n_pbni_airc_cc;
import fenlevex.n_pteid_pin;

import ralrinix.n_assinapdf;
import ralrinix.n_digsignexception;

import java.util.Arrays;
import java.util.Date;

/**
 * Console driver for the card and PDF signing wrappers. Each test catches its own failures and
 * prints them, so the remaining tests still run.
 */
public class RalriNix {
	public static void main(String[] args) {
		if (args.length > 0) {
			// Arguments are matched case-insensitively and run in the order given. A repeated
			// argument runs its test again, and an unknown one is ignored.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("CC_LIE")) {
					teste_CC_LIE();
				}
				if (args[i].equalsIgnoreCase("CC")) {
					teste_CC();
				}
				if (args[i].equalsIgnoreCase("DigSign")) {
					teste_DigSign();
				}
				if (args[i].equalsIgnoreCase("DigSign_Mult")) {
					teste_DigSign_Mult();
				}
				if (args[i].equalsIgnoreCase("DigSign_OutPutArgs")) {
					teste_DigSign_OutPutArgs();
				}
				if (args[i].equalsIgnoreCase("DigSign_OPCert")) {
					teste_DigSign_OPCert();
				}
				if (args[i].equalsIgnoreCase("DigSign_InsCampo")) {
					teste_DigSign_InsCampo();
				}
				if (args[i].equalsIgnoreCase("DigSign_numPagina")) {
					teste_DigSign_NumPaginas();
				}
			}
		} else {
			// With no arguments every test runs, in an order that differs from the argument list
			// above. Both InsCampo and DigSign insert a field into the same hello.pdf.
			teste_CC_LIE();
			teste_CC();
			teste_DigSign_OPCert();
			teste_DigSign_OutPutArgs();
			teste_DigSign_InsCampo();
			teste_DigSign();
			teste_DigSign_Mult();
			teste_DigSign_NumPaginas();
		}
	}

	static void teste_CC_LIE() {
		// Teste das funções de loadCC, init, exit, etc
		try {
			long ll_ret = 0L;
			System.out.println("Inicio dos testes do CC Load, Init, Exit, Etc. (ret = " + ll_ret + ")");
			n_pbni_airc_cc cc = new n_pbni_airc_cc();

			// Leitores inslados
			String[][] readerNames = new String[1][];
			ll_ret = cc.of_getSCardReaderNameList(readerNames);
			System.out.println("Leitores instalados (ret = " + ll_ret + "):" + Arrays.toString(readerNames[0]));

			// Cartões instalados
			String[][] cardNames = new String[1][];
			ll_ret = cc.of_getSCardNameList(cardNames);
			System.out.println("Cartões instalados (ret = " + ll_ret + "):" + Arrays.toString(cardNames[0]));

			String[] refReaderName = new String[1];
			if (cc.of_loadCC()) {
				System.out.println("Ligação à aplicação do CC iniciada.");
				String ReaderName = "";
				if (readerNames[0] != null && readerNames[0].length > 0)
					ReaderName = readerNames[0][0];
				// The reader that ends up holding a card is written into refReaderName[0]. A null
				// there sends the run to the "no card" branch below.
				ll_ret = cc.of_waitForSCard(readerNames[0], 100000L, refReaderName);
				System.out.println("Wait for SCard (ret = " + ll_ret + ") no leitor:" + refReaderName[0]);
				ReaderName = refReaderName[0];
				if (ReaderName != null) {
					// With auto init off, each session is opened and closed by hand. The repeated
					// init/exit pairs check that the same reader can be reopened, and the identity
					// read happens only inside the last open session.
					cc.of_setAutoInit(false);
					cc.of_setCardReaderName(ReaderName);
					System.out.println(" getCardReaderName = " + cc.of_getCardReaderName());
					ll_ret = cc.of_init(ReaderName);
					System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
					ll_ret = cc.of_exit(0L);
					System.out.println("Exit (ret = " + ll_ret + ")");
					ll_ret = cc.of_init(ReaderName);
					System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
					ll_ret = cc.of_exit(0L);
					System.out.println("Exit (ret = " + ll_ret + ")");
					ll_ret = cc.of_init(ReaderName);
					System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
					System.out.println("Obter a indentificação");
					cc.of_getPTEID_IdObj();
					ll_ret = cc.of_exit(0L);
					System.out.println("Exit (ret = " + ll_ret + ")");
					System.out.println("Fim do teste do CC");
				} else {
					System.out.println("Não existe nenhum cartão para ler.");
				}
			} else {
				System.out.println("Não foi possivel iniciar a ligação à aplicação do CC.");
			}
		} catch (n_ccexception e) {
			System.out.println("n_ccexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println("Erro:");
			System.out.println(exc);
		} finally {
			// Runs after the test body whether it finished or failed.
			System.gc();
		}
	}

	static void teste_CC() {
		try {
			System.out.println("Inicio dos testes do CC em java");
			n_pbni_airc_cc cc = new n_pbni_airc_cc();
			// Unlike teste_CC_LIE, this test turns auto init on and calls the getters without an
			// explicit init or exit.
			cc.of_setAutoInit(true);
			System.out.println("Obter a indentificação");
			cc.of_getPTEID_IdObj();
			System.out.println("Obter a Morada");
			cc.of_getPTEID_AddrObj();
			System.out.println("Obter a a foto");
			cc.of_getPTEID_PicObj();
			System.out.println("Obter informação dos pins");
			n_pteid_pin[] pins = cc.of_getPTEID_PinsObj();
			System.out.println("Numero de pins lidos " + pins.length);
		} catch (n_ccexception e) {
			System.out.println("n_ccexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign_Mult() {
		String NomeFile = "hello.pdf";
		String[] files2Sign = new String[]{NomeFile};
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java de multiplos documentos");
			n_assinapdf dig = new n_assinapdf();
			System.out.println("Carregar certificado = " + dig.of_carregaCertificadoCC());
			System.out.println(
					"Assinar multiplos " + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfs(files2Sign, "signed_test", true));
			System.out.println(
					"Assinar multiplo com excepção " + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfsex(files2Sign, "signed_test", true));
			// The reason and location strings contain "ç" so that non-ASCII text is passed through
			// the wrapper.
			System.out.println("Assinar multiplo com excepção e motivo" + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfsex(files2Sign,
					"signed_test", true, true, 0, false, false, "Motivo com ç a mais alguma coisa", "Local ç nome1"));
			System.out.println("Fim dos testes das assinaturas em java de multiplos documentos");
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign_OutPutArgs() {
		String NomeFile = "hello.pdf";
		// Each list is a one-element array whose slot starts as null and is meant to be filled by
		// the matching call.
		String[][] lista0 = new String[][]{null}, lista1 = new String[][]{null}, lista2 = new String[][]{null}, lista3 = new String[][]{null};
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java Argumentos de output");
			n_assinapdf dig = new n_assinapdf();
			System.out.println("Numero de certificados " + dig.of_listaCertificados(lista1));
			for (String item : lista1[0]) {
				System.out.println("Certificado: [" + item + "]");
			}
			System.out.println("Numero de certificados " + dig.of_listaCertificados(lista2, true));
			for (String item : lista2[0]) {
				System.out.println("Certificado: [" + item + "]");
			}
			System.out.println("Número de campos em branco em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista0));
			for (int i = 0; i < lista0[0].length; i++) {
				System.out.println("Campo: [" + lista0[0][i] + "]");
			}
			System.out.println("Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssina(NomeFile, lista3));
			for (int i = 0; i < lista3[0].length; i++) {
				System.out.println("Campo: [" + lista3[0][i] + "]");
			}
			System.out.println("Fim dos testes das assinaturas em java argumentos de output");
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign_OPCert() {
		String idCert = "CN=utilizador.teste, E=utilizador.teste@empresa.example, C=PT";
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java operações sobre certificados");
			n_assinapdf dig = new n_assinapdf();
			System.out.println("Pede certificado false " + dig.of_setPedeCertificado(false));
			System.out.println("Pede certificado true " + dig.of_setPedeCertificado(true));
			System.out.println("Carregar certificado = " + dig.of_carregaCertificado());
			String serial = dig.of_obtemSerialCertificadoSel();
			System.out.println("Serial do certificado carregado = " + serial);
			// Reloads the certificate through the serial just read, so both load paths should
			// select the same certificate.
			System.out.println("Carregar certificado Serial " + serial + " = " + dig.of_carregaCertificadoSerial(serial));
			// Loads by a subject distinguished-name string rather than by serial.
			System.out.println("Carregar certificado ID " + idCert + " = " + dig.of_carregaCertificado(idCert));
			System.out.println("Certificado seleccionado " + dig.of_obtemIdCertificadoSel());
			System.out.println("Liberta certificado  = " + dig.of_libertaCertificado());
			System.out.println("Fim dos testes das assinaturas em java operações sobre certificados");
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign_InsCampo() {
		String NomeFile = "hello.pdf";
		String[][] lista3 = new String[][]{null};
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java Campos em branco");
			n_assinapdf dig = new n_assinapdf();
			System.out.println("Antes -> Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista3));
			// The call may leave the slot null, so printing is skipped in that case.
			if (lista3[0] != null) {
				for (int i = 0; i < lista3[0].length; i++) {
					System.out.println("Campo: [" + lista3[0][i] + "]");
				}
			}
			System.out.println("Inserir Campo em " + NomeFile + " = " + dig.of_assinainserecampoex(NomeFile));
			// The same holder is reused, so this call replaces the list taken before the insert
			// and the two printouts can be compared.
			System.out.println("Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista3));
			if (lista3[0] != null) {
				for (int i = 0; i < lista3[0].length; i++) {
					System.out.println("Campo: [" + lista3[0][i] + "]");
				}
			}
			System.out.println("Fim dos testes das assinaturas em java  Campos em branco");
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign() {
		String NomeFile = "hello.pdf";
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java");
			n_assinapdf dig = new n_assinapdf();
			// A single Date is passed to every signing call so they all carry the same time.
			Date d = new Date();
			System.out.println("Inserir Campo em " + NomeFile + " = " + dig.of_assinainserecampoex(NomeFile));
			System.out.println("O " + NomeFile + " e:" + (dig.of_isAssinadoex(NomeFile) ? "Assinado" : "Não Assinado"));
			System.out.println("Carregar certificado = " + dig.of_carregaCertificado());
			System.out.println("Pede seritficado false " + dig.of_setPedeCertificado(false));
			System.out.println("Assinar " + NomeFile + " com resultado = " + dig.of_assina(NomeFile, true, true, d));
			System.out.println("Assinar com excepção " + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d));
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null, null, null,
					"Motivo Java"));
			// This overload writes to a separate file, so "hello.pdf" becomes
			// "hello.pdf_outJava.pdf". The other assina calls act on hello.pdf itself.
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf", true, true, d,
					null, null, null, null, "Motivo Java"));
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf",
					true, true, d, null, null, null, null, "Motivo Java", "em casa"));
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null,
					null, null, "Motivo Java", "em casa"));
			System.out.println("Fim dos testes das assinaturas em java");
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

	static void teste_DigSign_NumPaginas() {
		String NomeFile = "hello.pdf";
		try {
			System.out.println("Inicio dos testes das assinaturas digitais em java > número de paginas");
			n_assinapdf dig = new n_assinapdf();
			System.out.println("Número de paginas do PDF em " + NomeFile + " é " + dig.of_numPaginasPdf(NomeFile));
		} catch (n_digsignexception e) {
			System.out.println("n_digsignexception -> " + e.getMessage());
		} catch (Exception | UnsatisfiedLinkError exc) {
			System.out.println(exc);
		} finally {
			System.gc();
		}
	}

}
