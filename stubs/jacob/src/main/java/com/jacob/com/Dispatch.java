// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package com.jacob.com;

/**
 * Substituto (stand-in) do com.jacob.com.Dispatch: em vez da ponte COM nativa (só existe em
 * Windows), cada objeto é um objeto Java dos programas Office simulados em pt.airc.stubs.jacob,
 * que responde a chamar/ler/escrever. Como em COM, os nomes dos membros não distinguem maiúsculas.
 */
public class Dispatch {

	/** Uma chamada de cada vez em toda a JVM, como um apartamento COM único. */
	private static final Object LOCK = new Object();

	/** Método COM: as subclasses respondem aos que conhecem. */
	protected Variant chamar(String nome, Object[] args) {
		throw new IllegalArgumentException("Membro COM desconhecido: " + nome + " em " + getClass().getSimpleName());
	}

	/** Propriedade COM (get); por omissão um método sem argumentos. */
	protected Variant ler(String nome) {
		return chamar(nome, new Object[0]);
	}

	/** Propriedade COM (put). */
	protected void escrever(String nome, Object valor) {
		throw new IllegalArgumentException("Propriedade COM desconhecida: " + nome + " em " + getClass().getSimpleName());
	}

	public static Variant call(Dispatch dispatch, String nome, Object... args) {
		Object[] valores = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			valores[i] = Variant.valorDe(args[i]);
		}
		synchronized (LOCK) {
			return dispatch.chamar(nome, valores);
		}
	}

	public static Variant get(Dispatch dispatch, String nome) {
		synchronized (LOCK) {
			return dispatch.ler(nome);
		}
	}

	public static void put(Dispatch dispatch, String nome, Object valor) {
		synchronized (LOCK) {
			dispatch.escrever(nome, Variant.valorDe(valor));
		}
	}
}
