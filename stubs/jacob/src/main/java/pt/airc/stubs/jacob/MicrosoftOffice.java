// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package pt.airc.stubs.jacob;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (substituto) do Word e do Excel por automação: a aplicação, a sua coleção de documentos
 * (Documents/Workbooks: Open, Count, Item) e cada documento (Activate, FullName, close).
 */
final class MicrosoftOffice {

	private MicrosoftOffice() {
	}

	static final class Aplicacao extends Dispatch {
		private final String nomeColecao;
		private final Colecao colecao = new Colecao();

		Aplicacao(String nomeColecao) {
			this.nomeColecao = nomeColecao;
		}

		@Override
		protected Variant ler(String nome) {
			return nome.equalsIgnoreCase(nomeColecao) ? new Variant(colecao) : super.ler(nome);
		}

		/** Visible e WindowState: sem ecrã onde mostrar o programa, são aceites e não mudam nada. */
		@Override
		protected void escrever(String nome, Object valor) {
			if (!"Visible".equalsIgnoreCase(nome) && !"WindowState".equalsIgnoreCase(nome)) {
				super.escrever(nome, valor);
			}
		}
	}

	/** Os documentos abertos, numerados a partir de 1 como nas coleções do Office. */
	static final class Colecao extends Dispatch {
		private final List<Documento> abertos = new ArrayList<>();

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "open":
					return new Variant(abrir((String) args[0]));
				case "count":
					return new Variant(abertos.size());
				case "item":
					return new Variant(abertos.get(((Number) args[0]).intValue() - 1));
				default:
					return super.chamar(nome, args);
			}
		}

		/** Um ficheiro já aberto não abre segunda vez: devolve-se o documento que já está aberto. */
		private Documento abrir(String caminho) {
			File ficheiro = new File(caminho).getAbsoluteFile();
			if (!ficheiro.isFile()) {
				throw new IllegalArgumentException("Não foi possível encontrar o ficheiro: " + caminho);
			}
			for (Documento documento : abertos) {
				if (documento.ficheiro.equals(ficheiro)) {
					return documento;
				}
			}
			Documento documento = new Documento(this, ficheiro);
			abertos.add(documento);
			return documento;
		}
	}

	static final class Documento extends Dispatch {
		private final Colecao colecao;
		private final File ficheiro;

		Documento(Colecao colecao, File ficheiro) {
			this.colecao = colecao;
			this.ficheiro = ficheiro;
		}

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "activate":
					return new Variant(null);
				case "fullname":
					return new Variant(ficheiro.getPath());
				case "close":
					// SaveChanges: as alterações já estão no ficheiro, não há outras a guardar
					colecao.abertos.remove(this);
					return new Variant(null);
				default:
					return super.chamar(nome, args);
			}
		}
	}
}
