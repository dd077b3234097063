// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package pt.airc.stubs.jacob;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in (substituto) do LibreOffice pela ponte de automação (com.sun.star.ServiceManager): o
 * ServiceManager (createInstance, Bridge_GetStruct), o Desktop (loadComponentFromURL,
 * getComponents), cada documento (hasLocation, getLocation, getCurrentController, store, close) e a
 * sua janela (getFrame, getContainerWindow, activate, setVisible, toFront, getWindowHandle).
 */
final class LibreOffice {

	private LibreOffice() {
	}

	static final class ServiceManager extends Dispatch {
		private final Desktop desktop = new Desktop();

		@Override
		protected Variant chamar(String nome, Object[] args) {
			String servico = args.length > 0 ? String.valueOf(args[0]) : "";
			if ("createInstance".equalsIgnoreCase(nome) && "com.sun.star.frame.Desktop".equals(servico)) {
				return new Variant(desktop);
			}
			if ("createInstance".equalsIgnoreCase(nome) && "com.sun.star.task.InteractionHandler".equals(servico)) {
				return new Variant(new Dispatch());
			}
			if ("Bridge_GetStruct".equalsIgnoreCase(nome) && "com.sun.star.beans.PropertyValue".equals(servico)) {
				return new Variant(new PropertyValue());
			}
			return super.chamar(nome, args);
		}
	}

	/** com.sun.star.beans.PropertyValue (Name, Value); sem ecrã, as opções de carga não mudam nada. */
	static final class PropertyValue extends Dispatch {
		@Override
		protected void escrever(String nome, Object valor) {
			if (!"Name".equals(nome) && !"Value".equals(nome)) {
				super.escrever(nome, valor);
			}
		}
	}

	static final class Desktop extends Dispatch {
		private final List<Documento> componentes = new ArrayList<>();
		private long proximaJanela = 0x10000;

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "loadcomponentfromurl":
					return new Variant(carregar((String) args[0]));
				case "getcomponents":
					return new Variant(new Dispatch() {
						@Override
						protected Variant chamar(String nome, Object[] args) {
							return "createEnumeration".equalsIgnoreCase(nome)
									? new Variant(new Enumeracao(new ArrayList<>(componentes).iterator()))
									: super.chamar(nome, args);
						}
					});
				default:
					return super.chamar(nome, args);
			}
		}

		/** Um URL já carregado devolve o documento já aberto, como o LibreOffice faz. */
		private Documento carregar(String url) {
			File ficheiro = url.regionMatches(true, 0, "file:", 0, 5)
					? new File("/" + url.substring(5).replaceFirst("^/+", "")) : null;
			if (ficheiro == null || !ficheiro.isFile()) {
				throw new IllegalArgumentException("URL não suportado: " + url);
			}
			for (Documento documento : componentes) {
				if (documento.url.equalsIgnoreCase(url)) {
					return documento;
				}
			}
			Documento documento = new Documento(this, url, ficheiro, proximaJanela++);
			componentes.add(documento);
			return documento;
		}
	}

	static final class Enumeracao extends Dispatch {
		private final Iterator<Documento> restantes;

		Enumeracao(Iterator<Documento> restantes) {
			this.restantes = restantes;
		}

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "hasmoreelements":
					return new Variant(restantes.hasNext());
				case "nextelement":
					return new Variant(restantes.next());
				default:
					return super.chamar(nome, args);
			}
		}
	}

	static final class Documento extends Dispatch {
		private final Desktop desktop;
		private final String url;
		private final File ficheiro;
		private final Janela janela;

		Documento(Desktop desktop, String url, File ficheiro, long handle) {
			this.desktop = desktop;
			this.url = url;
			this.ficheiro = ficheiro;
			this.janela = new Janela(handle);
		}

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "haslocation":
					return new Variant(true);
				case "getlocation":
					return new Variant(url);
				case "getcurrentcontroller":
					return new Variant(janela);
				case "store":
					// Grava o documento no seu local: o conteúdo é o do próprio ficheiro
					try {
						Files.write(ficheiro.toPath(), Files.readAllBytes(ficheiro.toPath()));
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					return new Variant(null);
				case "close":
					desktop.componentes.remove(this);
					return new Variant(null);
				default:
					return super.chamar(nome, args);
			}
		}
	}

	/** O controlador, a frame e a janela do documento. */
	static final class Janela extends Dispatch {
		private final long handle;

		Janela(long handle) {
			this.handle = handle;
		}

		@Override
		protected Variant chamar(String nome, Object[] args) {
			switch (nome.toLowerCase()) {
				case "getframe":
				case "getcontainerwindow":
					return new Variant(this);
				case "activate":
				case "setvisible":
				case "tofront":
					// sem ecrã: a janela do documento não tem onde aparecer
					return new Variant(null);
				case "getwindowhandle":
					return new Variant(handle);
				default:
					return super.chamar(nome, args);
			}
		}
	}
}
