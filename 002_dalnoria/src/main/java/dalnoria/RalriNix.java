/*
 * Drives the card-reading and PDF-signing wrappers from the command line, printing every return
 * value so their behaviour can be checked by eye. main maps each argument to one static routine.
 * With no arguments it runs all of them in a fixed order. Each routine builds its own
 * n_pbni_airc_cc or n_assinapdf instance, so no state passes between routines. Out parameters use
 * one-element holder arrays that the wrapper calls are given and whose slot 0 the code then reads.
 * Each routine catches its own exceptions and ends with a System.gc() request, so one failure does
 * not stop the routines after it.
 */
package dalnoria;

import fenlevex.n_ccexception;
import fenlevex.n_pbni_airc_cc;
import fenlevex.n_pteid_addr;
import fenlevex.n_pteid_id;
import fenlevex.n_pteid_pic;
import fenlevex.n_pteid_pin;

import ralrinix.n_assinapdf;
import ralrinix.n_digsignexception;

import java.util.Arrays;
import java.util.Date;

public class RalriNix {

    /**
     * Every argument is compared, ignoring case, against each of the names below. Unknown
     * arguments do nothing. A repeated argument runs its routine again. Several arguments run in
     * the order given, for example "cc digsign" runs teste_CC then teste_DigSign. The name
     * "DigSign_numPagina" selects teste_DigSign_NumPaginas.
     */
    public static void main(String[] args) {
		// An empty argument list falls through to the else branch, which runs all eleven routines.
		// Their order there differs from the order of the checks, with the certificate operations
		// running before the signing calls.
		if (args.length > 0) {
			for (String arg : args) {
				if (arg.equalsIgnoreCase("CC_LIE")) {
					RalriNix.teste_CC_LIE();
				}
				if (arg.equalsIgnoreCase("CC")) {
					RalriNix.teste_CC();
				}
				if (arg.equalsIgnoreCase("DigSign")) {
					RalriNix.teste_DigSign();
				}
				if (arg.equalsIgnoreCase("DigSign_Mult")) {
					RalriNix.teste_DigSign_Mult();
				}
				if (arg.equalsIgnoreCase("DigSign_OutPutArgs")) {
					RalriNix.teste_DigSign_OutPutArgs();
				}
				if (arg.equalsIgnoreCase("DigSign_OPCert")) {
					RalriNix.teste_DigSign_OPCert();
				}
				if (arg.equalsIgnoreCase("DigSign_InsCampo")) {
					RalriNix.teste_DigSign_InsCampo();
				}
				if (arg.equalsIgnoreCase("DigSign_numPagina")) {
					RalriNix.teste_DigSign_NumPaginas();
				}
				if (arg.equalsIgnoreCase("DigSign_posicaoCampo")) {
					RalriNix.teste_DigSign_PosicaoCampoAssinatura();
				}
				if (arg.equalsIgnoreCase("DigSign_confTimeStamp")) {
					RalriNix.teste_DigSign_confTimeStamp();
				}
				if (arg.equalsIgnoreCase("DigSign_setTimeStampConf")) {
					RalriNix.teste_DigSign_setTimeStampConf();
				}
			}
		} else {
			RalriNix.teste_CC_LIE();
			RalriNix.teste_CC();
			RalriNix.teste_DigSign_OPCert();
			RalriNix.teste_DigSign_OutPutArgs();
			RalriNix.teste_DigSign_InsCampo();
			RalriNix.teste_DigSign();
			RalriNix.teste_DigSign_Mult();
			RalriNix.teste_DigSign_NumPaginas();
			RalriNix.teste_DigSign_PosicaoCampoAssinatura();
			RalriNix.teste_DigSign_confTimeStamp();
			RalriNix.teste_DigSign_setTimeStampConf();
		}
    }
    
    /**
     * Lists readers and cards, waits for a card, then opens and closes the card link several times
     * with auto-init off, reading the id once. ll_ret holds the latest return code, so the first
     * message always shows 0.
     */
    static void teste_CC_LIE() {
		//Variaveis
        long ll_ret = 0;

        try {
            //Inicio
            System.out.println("Inicio dos testes do CC Load, Init, Exit, Etc. (ret = " + ll_ret + ")");
            // Instancia do Objeto
            n_pbni_airc_cc cc = new n_pbni_airc_cc();
            // Ler a lista de leitores
            String[][] readerNames = new String[1][];
            // readerNames is a holder: the call gets the outer array and slot 0 is read
            // afterwards, possibly still null.
            ll_ret = cc.of_getSCardReaderNameList(readerNames);
            // Arrays.toString prints "null" when slot 0 was left null, so this line does not throw
            // on an empty result.
            System.out.println("Leitores instalados (ret = " + ll_ret + ")" + ":" + Arrays.toString(readerNames[0]));
            // Ler a lista de cartoes
            String[][] cardNames = new String[1][];
            ll_ret = cc.of_getSCardNameList(cardNames);
            System.out.println("Cartões instalados (ret = " + ll_ret + ")" + ":" + Arrays.toString(cardNames[0]));
            //Ler um cartão
            String refReaderName[] = new String[1];
            // Everything after this depends on of_loadCC returning true; false only prints a
            // message, with no init or exit attempted.
            if (cc.of_loadCC()) {
                System.out.println("Ligação à aplicação do CC iniciada.");
                //Obter o nome do leitor
                String ReaderName = "";
                // The guard keeps an empty or null reader list from throwing, leaving ReaderName
                // as the empty string.
                if (readerNames[0] != null && readerNames[0].length > 0) {
                    ReaderName = readerNames[0][0];
                }
                System.out.println("ReaderName = " + ReaderName);
                //Esperar por um cartão
                ll_ret = cc.of_waitForSCard(readerNames[0], 100000, refReaderName);
                // The wait receives the whole reader list, which may be null, and reports the
                // chosen reader through refReaderName[0].
                System.out.println("Wait for SCard (ret = " + ll_ret + ") no leitor:" + refReaderName[0]);
                // The reader found by the wait replaces the one taken from the list, so the
                // earlier value is used only for the message above.
                ReaderName = refReaderName[0];
                // A null here means the wait reported no reader, and the card steps are skipped.
                if (ReaderName != null) {
                    //Testar o load, init e o exit
                    cc.of_setAutoInit(false);
                    // Set the card reader name
                    cc.of_setCardReaderName(ReaderName);
                    // With auto-init switched off, each init below is explicit and paired with
                    // exit(0). The cycle runs three times, and the id read sits inside the last
                    // pair.
                    System.out.println(" getCardReaderName = " + cc.of_getCardReaderName());
                    //Init
                    ll_ret = cc.of_init(ReaderName);
                    System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
                    //Exit
                    ll_ret = cc.of_exit(0);
                    System.out.println("Exit (ret = " + ll_ret + ")");
                    //Init
                    ll_ret = cc.of_init(ReaderName);
                    System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
                    //Exit
                    ll_ret = cc.of_exit(0);
                    System.out.println("Exit (ret = " + ll_ret + ")");
                    //Init
                    ll_ret = cc.of_init(ReaderName);
                    System.out.println("Init (ret = " + ll_ret + ") no leitor:" + ReaderName);
                    System.out.println("Obter a indentificação");
                    //Ler o id
                    n_pteid_id id = cc.of_getPTEID_IdObj();
                    System.out.println("id = " + id + ")");
                    //Exit
                    ll_ret = cc.of_exit(0);
                    System.out.println("Exit (ret = " + ll_ret + ")");
                    // The end
                    System.out.println("Fim do teste do CC");
                } else {
                    System.out.println("Não existe nenhum cartão para ler.");
                }
            } else {
                System.out.println("Não foi possivel iniciar a ligação à aplicação do CC.");
            }
        } catch (n_ccexception ex) {
            // Card errors print only their message. Any other Exception, or an
            // UnsatisfiedLinkError that the JVM raises when a native method cannot be linked,
            // prints in full. Either way main goes on to its next routine.
            System.err.println("n_ccexception -> " + ex.getMessage());
        } catch (Exception | UnsatisfiedLinkError ex) {
            System.err.println("Erro:");
            System.err.println(ex);
        } finally {
            // Only requests a collection once the routine's objects are out of use; the JVM may
            // ignore it.
            System.gc();
        }
	}

	/**
	 * Reads id, address, picture and PIN data with auto-init on, so unlike teste_CC_LIE there is
	 * no explicit init or exit here.
	 */
	static void teste_CC() {
		try {
			//Inicio
			System.out.println("Inicio dos testes do CC em java");
			//Instancia do Objeto
			n_pbni_airc_cc cc = new n_pbni_airc_cc();
			//Automatic Read
			cc.of_setAutoInit(true);
			//Ler o id
			System.out.println("Obter a indentificação");
			// No reader name is set before this read; it relies only on the auto-init flag set
			// just above.
			n_pteid_id id = cc.of_getPTEID_IdObj();
			System.out.println("Id = " + id);
			//Ler a Morada
			System.out.println("Obter a Morada");
			n_pteid_addr addr = cc.of_getPTEID_AddrObj();
			System.out.println("Addr = " + addr);
			//Ler a foto
			System.out.println("Obter a a foto");
			n_pteid_pic pic = cc.of_getPTEID_PicObj();
			System.out.println("Pic = " + pic);
			//Ler a informação dos pins
			System.out.println("Obter informação dos pins");
			n_pteid_pin[] pins = cc.of_getPTEID_PinsObj();
			// A null array here would throw NullPointerException, which the generic catch below
			// prints.
			System.out.println("Numero de pins lidos " + pins.length);

		} catch (n_ccexception ex) {
			System.err.println("n_ccexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Loads the card certificate and then signs the same one-file list three ways, each time with
	 * output name "signed_test".
	 */
	static void teste_DigSign_Mult() {
		String NomeFile = "hello.pdf";
		// The list holds one file, so each of the multiple-file calls below handles exactly
		// "hello.pdf".
		String[] files2Sign = new String[]{NomeFile};
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java de multiplos documentos");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Carregar o certificado do CC
			System.out.println("Carregar certificado = " + dig.of_carregaCertificadoCC());
			//Assinar varios PDF´s
			System.out.println("Assinar multiplos " + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfs(files2Sign, "signed_test", true));
			//Assinar varios PDF´s exception
			System.out.println("Assinar multiplo com exceção " + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfsex(files2Sign, "signed_test", true));
			//Assinar varios PDF´s exception com motivo
			System.out.println("Assinar multiplo com exceção e motivo" + NomeFile + " com resultado = " + dig.of_assinaMultiplosPdfsex(files2Sign, "signed_test", true, true, 0, false, false, "Motivo com ç a mais alguma coisa", "Local ç nome1"));
			//The End
			System.out.println("Fim dos testes das assinaturas em java de multiplos documentos");
		} catch (n_digsignexception ex) {
			// Signing errors print their message; other failures, including link errors, print in
			// full.
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Fills four holder arrays through the listing calls and prints each returned count followed
	 * by the entries left in slot 0.
	 */
	static void teste_DigSign_OutPutArgs() {
		String NomeFile = "hello.pdf";
		//variaveis de output
		String[][] lista0 = {null};
		// Each holder starts as {null}, so slot 0 stays null unless the call it is passed to sets
		// it.
		String[][] lista1 = {null};
		String[][] lista2 = {null};
		String[][] lista3 = {null};
		// The for-each loops below read slot 0 without a null check. If a call leaves its slot
		// null, the loop throws NullPointerException, the generic catch prints it, and the
		// remaining steps are skipped.
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java Argumentos de output");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Lista de Certificados Validos
			System.out.println("Numero de certificados " + dig.of_listaCertificados(lista1));
			//Apresentar a Lista
			for (String item : lista1[0]) {
				System.out.println("Certificado: [" + item + "]");
			}
			//Lista de Certificados Todos
			System.out.println("Numero de certificados " + dig.of_listaCertificados(lista2, true));
			//Apresentar a Lista
			for (String item : lista2[0]) {
				System.out.println("Certificado: [" + item + "]");
			}
			//Numero de campos de assinatura em branco
			System.out.println("Número de campos em branco em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista0));
			//Apresentar a Lista
			for (String item : lista0[0]) {
				System.out.println("Campo: [" + item + "]");
			}
			//Numero de campos de assinatura
			System.out.println("Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssina(NomeFile, lista3));
			// lista0 holds only the blank signature fields, while lista3 holds what
			// of_listaCamposAssina returns for the same file.
			for (String item : lista3[0]) {
				System.out.println("Campo: [" + item + "]");
			}
			//The End
			System.out.println("Fim dos testes das assinaturas em java argumentos de output");
		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Exercises certificate selection: turns the selection prompt off and then on, loads through
	 * the prompt, reloads by serial, loads by id string, shows the selection and releases it.
	 */
	static void teste_DigSign_OPCert() {
		// Identifier string passed unchanged to of_carregaCertificado(String) further down.
		String idCert = "CN=joao.exemplo, E=joao.exemplo@empresa.example, C=PT";
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java operações sobre certificados");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Pedir/mostrar  a lista de seleção de certificados false
			System.out.println("Pede certificado false " + dig.of_setPedeCertificado(false));
			//Pedir/mostrar  a lista de seleção de certificados true
			System.out.println("Pede certificado true " + dig.of_setPedeCertificado(true));
			//Carregar o certificado atraves da lista de seleção
			System.out.println("Carregar certificado = " + dig.of_carregaCertificado());
			//Obter o certificado carregado
			String serial = dig.of_obtemSerialCertificadoSel();
			// The serial read back here is fed straight into of_carregaCertificadoSerial, so a
			// certificate is loaded twice by two different routes.
			System.out.println("Serial do certificado carregado = " + serial);
			//Carregar um certificado atra´ves do seu serial
			System.out.println("Carregar certificado Serial " + serial + " = " + dig.of_carregaCertificadoSerial(serial));
			//Carregar um certificado atra´ves do seu "id".
			System.out.println("Carregar certificado ID " + idCert + " = " + dig.of_carregaCertificado(idCert));
			//Obter o certificado carregado
			System.out.println("Certificado seleccionado " + dig.of_obtemIdCertificadoSel());
			//Liberta o certifiado
			System.out.println("Liberta certificado  = " + dig.of_libertaCertificado());
			//The End
			System.out.println("Fim dos testes das assinaturas em java operações sobre certificados");
		} catch (n_digsignexception ex) {
			// Certificate or signing errors stop the remaining steps and print only their message.
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Lists blank signature fields, inserts one with of_assinainserecampoex, then lists them again
	 * so the two printed counts can be compared.
	 */
	static void teste_DigSign_InsCampo() {
		String NomeFile = "hello.pdf";
		//variaveis de output
		String[][] lista3 = {null};
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java Campos em branco");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Numero de campos de assinatura em branco
			System.out.println("Antes -> Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista3));
			// Unlike teste_DigSign_OutPutArgs, the listing is guarded, so a null slot just prints
			// nothing.
			if (lista3[0] != null) {
				//Apresentar a Lista
				for (String item : lista3[0]) {
					System.out.println("Campo: [" + item + "]");
				}
			}
			//Inserir um campo de assinatura
			System.out.println("Inserir Campo em " + NomeFile + " = " + dig.of_assinainserecampoex(NomeFile));
			//Numero de campos de assinatura em branco
			System.out.println("Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, lista3));
			// The same holder is reused. The list printed here is whatever slot 0 holds after the
			// second call.
			if (lista3[0] != null) {
				//Apresentar a Lista
				for (String item : lista3[0]) {
					System.out.println("Campo: [" + item + "]");
				}
			}
			//The End
			System.out.println("Fim dos testes das assinaturas em java  Campos em branco");
		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Inserts a field, checks the signed flag, loads a certificate, then signs in place and to a
	 * separate file. For the file-to-file calls the output name is NomeFile + "_outJava.pdf", so
	 * "hello.pdf" gives "hello.pdf_outJava.pdf". The four nulls fill the same argument slots in
	 * each extended call.
	 */
	static void teste_DigSign() {
		String NomeFile = "hello.pdf";
		// d is taken once before the calls, so every signing call below receives the same Date
		// value.
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Data/hora atual
			Date d = new Date();
			//Inserir um campo de assinatura
			System.out.println("Inserir Campo em " + NomeFile + " = " + dig.of_assinainserecampoex(NomeFile));
			//O PDF esta assinado?
			System.out.println("O " + NomeFile + " e:" + ((dig.of_isAssinadoex(NomeFile)) ? "Assinado" : "Não Assinado"));
			//Carregar o certificado
			System.out.println("Carregar certificado = " + dig.of_carregaCertificado());
			//Pedir certificado
			System.out.println("Pede seritficado false " + dig.of_setPedeCertificado(false));
			//Assinar um PDF
			System.out.println("Assinar " + NomeFile + " com resultado = " + dig.of_assina(NomeFile, true, true, d));
			//Assinar um PDF exception
			System.out.println("Assinar com exceção " + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d));
			//Assinar um PDF com motvo
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null, null, null, "Motivo Java"));
			//Assinar um PDF i,o e com motvo
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf", true, true, d, null, null, null, null, "Motivo Java"));
			//Assinar um PDF i,o e com motvo e localização
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf", true, true, d, null, null, null, null, "Motivo Java", "em casa"));
			//Assinar com localização
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null, null, null, "Motivo Java", "em casa"));
			//The End
			System.out.println("Fim dos testes das assinaturas em java");
		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Prints only the page count that of_numPaginasPdf returns for "hello.pdf".
	 */
	static void teste_DigSign_NumPaginas() {
		String NomeFile = "hello.pdf";
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java > número de paginas");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//numero de paginas do PDF
			System.out.println("Número de paginas do PDF em " + NomeFile + " é " + dig.of_numPaginasPdf(NomeFile));
		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * For each signature field of "hello.pdf", prints the page number returned and the float array
	 * of position data.
	 */
	static void teste_DigSign_PosicaoCampoAssinatura() {
		String NomeFile = "hello.pdf";
		String[][] nomesCampos = {null};
		// Both holders are shared across all fields. nomesCampos is filled once; posicaoCampo is
		// passed again for each field.
		float[][] posicaoCampo = {null};
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais em java > Posição campo de assinatura");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Antes 
			System.out.println("Antes -> Número de campos de assinatura brancos em " + NomeFile + " é " + dig.of_listaCamposAssinaBranco(NomeFile, nomesCampos));
			// Falls back to listing every signature field only when no blank ones come back,
			// whether slot 0 is null or empty. The result goes into the same holder.
			if ((nomesCampos[0] == null) || (nomesCampos[0].length == 0)) {
				System.out.println("Antes -> Número de campos de assinatura em " + NomeFile + " é " + dig.of_listaCamposAssina(NomeFile, nomesCampos));
			}
			if (nomesCampos[0] != null) {
				//Percorrer a lista
				for (String nomeDoCampo : nomesCampos[0]) {
					// The page comes back as the return value, while the coordinates come back
					// through posicaoCampo[0].
					int pagina = dig.of_posicaoCampoAssinaturaPdf(NomeFile, nomeDoCampo, posicaoCampo);
					System.out.println("--" + "Número da pagina do campo " + nomeDoCampo + " no PDF " + NomeFile + " é a pagina é " + pagina + "--- INICIO");
					if (posicaoCampo[0] != null) {
						// The labelled output assumes this layout: 0 page, 1–2 lower-left x and y,
						// 3–4 upper-right x and y, 5 page count, 6–7 page width and height.
						// Elements past index 7 are not printed.
						if (posicaoCampo[0].length >= 8) {
							System.out.println("Pagina do campo: " + posicaoCampo[0][0]);
							System.out.println("Canto inferior esquero(x,y): " + posicaoCampo[0][1] + ", " + posicaoCampo[0][2]);
							System.out.println("Canto superior direito(x,y): " + posicaoCampo[0][3] + ", " + posicaoCampo[0][4]);
							System.out.println("Número de paginas do PDF: " + posicaoCampo[0][5]);
							System.out.println("Tamanho da pagina on está o campo(x,y): " + posicaoCampo[0][6] + ", " + posicaoCampo[0][7]);
						} else {
							//Apresentar o resultado
							for (int j = 0; j < posicaoCampo[0].length; j++) {
								// Arrays shorter than eight are dumped by index; a length of 5,
								// for example, prints positions 0 to 4 with no labels.
								System.out.println("Valor lido na posição " + j + ": [" + posicaoCampo[0][j] + "]");
							}
						}
						// The closing marker prints only when a position array came back, so a
						// field with none shows only the opening line.
						System.out.println("--" + "Número da pagina do campo " + nomeDoCampo + " no PDF " + NomeFile + " é a pagina é " + pagina + "--- FIM");
					}
				}
			}
		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Interleaves signing calls with timestamp settings. The first signs run with whatever default
	 * the instance has. Then the timestamp flag is switched off and back on, the URL list is set
	 * and read back, and the TSA timeout is set to 3000 and read back.
	 */
	static void teste_DigSign_confTimeStamp() {
		String NomeFile = "hello.pdf";
		try {
			//Inicio
			System.out.println("Inicio dos testes das assinaturas digitais com timestamps em java");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			//Data/hora atual
			Date d = new Date();
			// Two entries for the same server path, one over HTTPS and one over HTTP, passed as
			// one array to of_setTimeStampUrl.
			String[] urls = {"https://ts.cartaodecidadao.pt/tsa/server", "http://ts.cartaodecidadao.pt/tsa/server"};
			//Inserir um campo de assinatura
			System.out.println("Inserir Campo em " + NomeFile + " = " + dig.of_assinainserecampoex(NomeFile));
			//Pedir certificado
			System.out.println("Pede certificado false " + dig.of_setPedeCertificado(false));
			//Assinar um PDF
			System.out.println("Assinar " + NomeFile + " com resultado = " + dig.of_assina(NomeFile, true, true, d));
			//setInsertTimeStamp false
			System.out.println("Inserir timstamp false " + dig.of_setInsertTimeStamp(false));
			//Assinar um PDF com exception
			System.out.println("Assinar com exceção " + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d));
			//setInsertTimeStamp true
			System.out.println("Inserir timstamp true " + dig.of_setInsertTimeStamp(true));
			//Assinar um PDF com motivo
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null, null, null, "Motivo Java"));
			//Set url´s
			System.out.println("Inserir urls " + dig.of_setTimeStampUrl(urls));
			//Assinar um PDF i/o com motivo
			System.out.println("Assinar com motivo" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf", true, true, d, null, null, null, null, "Motivo Java"));
			//Get url´s
			for (String url : dig.of_getTimeStampUrl()) {
				// Iterates the array returned directly; a null return would throw
				// NullPointerException and end the routine through the generic catch.
				System.out.println("Obter url " + url);
			}
			//Assinar um PDF com motivo e localização
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaioex(NomeFile, NomeFile + "_outJava.pdf", true, true, d, null, null, null, null, "Motivo Java", "em casa"));
			//Inserir um valor de timeout
			System.out.println("Inserir timeout a 3000 " + dig.of_setTsaTimeOut(3000));
			//Assinar um PDF com motivo e localização
			System.out.println("Assinar com motivo e localização" + NomeFile + " com resultado = " + dig.of_assinaex(NomeFile, true, true, d, null, null, null, null, "Motivo Java", "em casa"));
			//Ober um valor de timeout
			System.out.println("Obter o valor de timeout" + dig.of_getTsaTimeOut());
			//The End
			System.out.println("Fim dos testes das assinaturas em java");
		} catch (n_digsignexception ex) {
			// Any failure skips the remaining steps, so the later settings take effect only when
			// the earlier signing calls succeed.
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			System.gc();
		}
	}

	/**
	 * Round-trips each timestamp setting through its setter and getter with no signing, so the
	 * printed values show what each setter stored.
	 */
	static void teste_DigSign_setTimeStampConf() {
		try {
			//Inicio
			System.out.println("Inicio dos testes das configurações assinaturas digitais com timestamps em java");
			//Instancia do Objeto
			n_assinapdf dig = new n_assinapdf();
			// The same two URLs as in teste_DigSign_confTimeStamp, so the two routines report
			// comparable results.
			String[] urls = {"https://ts.cartaodecidadao.pt/tsa/server", "http://ts.cartaodecidadao.pt/tsa/server"};

			//setInsertTimeStamp false
			System.out.println("Inserir timstamp false " + dig.of_setInsertTimeStamp(false));
			//getInsertTimeStamp
			System.out.println("Obter timstamp " + dig.of_getInsertTimeStamp());
			//setInsertTimeStamp true
			System.out.println("Inserir timstamp true " + dig.of_setInsertTimeStamp(true));
			//getInsertTimeStamp
			System.out.println("Obter timstamp " + dig.of_getInsertTimeStamp());
			//Set url´s
			System.out.println("Inserir urls " + dig.of_setTimeStampUrl(urls));

			//Get url´s
			for (String url : dig.of_getTimeStampUrl()) {
				// Prints what the getter returns, which can then be compared with the two URLs
				// just set.
				System.out.println("Obter url " + url);
			}
			//Ober um valor de timeout por defeito
			System.out.println("Obter o valor de timeout por defeito " + dig.of_getTsaTimeOut());
			//Inserir um valor de timeout
			System.out.println("Inserir timeout a 3000 " + dig.of_setTsaTimeOut(3000));
			//Ober um valor de timeout
			System.out.println("Obter o valor de timeout " + dig.of_getTsaTimeOut());
			//The End
			System.out.println("Fim dos testes das configurações assinaturas em java");

		} catch (n_digsignexception ex) {
			System.err.println("n_digsignexception -> " + ex.getMessage());
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.err.println(ex);
		} finally {
			// Runs whether or not the steps above threw, so the collection request is made even
			// after a failure.
			System.gc();
		}
	}
}
