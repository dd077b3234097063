// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package pt.airc.stubs.jacob;

import com.jacob.com.Dispatch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (substituto) dos programas Office que o AIRCtray comanda por COM: Word
 * (Word.Application), Excel (Excel.Application) e LibreOffice (com.sun.star.ServiceManager), que
 * estas máquinas não têm. Cada programa guarda os documentos abertos através dele até serem
 * fechados através dele; o estado é um só para toda a JVM.
 *
 * Cada programa em execução é um processo com o nome da imagem do programa real (WINWORD.EXE,
 * EXCEL.EXE, soffice.bin), um cat ligado a esta JVM, para que o taskkill (stubs/bin/taskkill, na
 * mesma sessão) o possa terminar como em Windows: terminado o processo, o programa deixa de correr e
 * os seus documentos ficam fechados sem guardar. Termina também com a JVM.
 * As alterações a um documento fazem-se no próprio ficheiro; o programa não guarda outras.
 */
public final class ProgramaOffice {

	private static final Map<String, ProgramaOffice> ATIVOS = new HashMap<>();

	private final Process processo;
	private final Dispatch objeto;

	private ProgramaOffice(Process processo, Dispatch objeto) {
		this.processo = processo;
		this.objeto = objeto;
	}

	/** O objeto de automação do programa, ou null quando o programa não está a correr. */
	public static synchronized Dispatch ativo(String progId) {
		ProgramaOffice programa = ATIVOS.get(progId);
		return programa != null && programa.processo.isAlive() ? programa.objeto : null;
	}

	/** Arranca o programa, se ainda não corre, e devolve o seu objeto de automação. */
	public static synchronized Dispatch iniciar(String progId) {
		Dispatch ativo = ativo(progId);
		if (ativo != null) {
			return ativo;
		}
		Dispatch objeto;
		String imagem;
		switch (progId) {
			case "Word.Application":
				objeto = new MicrosoftOffice.Aplicacao("Documents");
				imagem = "WINWORD.EXE";
				break;
			case "Excel.Application":
				objeto = new MicrosoftOffice.Aplicacao("Workbooks");
				imagem = "EXCEL.EXE";
				break;
			case "com.sun.star.ServiceManager":
				objeto = new LibreOffice.ServiceManager();
				imagem = "soffice.bin";
				break;
			default:
				throw new IllegalArgumentException("ProgID não registado: " + progId);
		}
		ProgramaOffice programa = new ProgramaOffice(arrancarProcesso(imagem), objeto);
		ATIVOS.put(progId, programa);
		programa.processo.onExit().thenRun(() -> terminado(progId, programa));
		return objeto;
	}

	private static synchronized void terminado(String progId, ProgramaOffice programa) {
		ATIVOS.remove(progId, programa);
	}

	/**
	 * O processo corre /bin/cat através de uma ligação simbólica com o nome da imagem, que é o nome
	 * que o sistema lhe dá; o cat lê da JVM e termina com ela.
	 */
	private static Process arrancarProcesso(String imagem) {
		try {
			Path tmp = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir")));
			Path pasta = Files.createTempDirectory(tmp, "office");
			Path ligacao = Files.createSymbolicLink(pasta.resolve(imagem), Paths.get("/bin/cat"));
			try {
				return new ProcessBuilder(ligacao.toString()).start();
			} finally {
				Files.delete(ligacao);
				Files.delete(pasta);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível iniciar " + imagem, e);
		}
	}
}
