// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package com.jacob.com;

/**
 * Substituto (stand-in) do com.jacob.com.Variant: o valor COM que passa entre o AIRCtray e os
 * programas Office simulados em pt.airc.stubs.jacob. Só tem os membros que o AIRCtray chama.
 */
public class Variant {

	private final Object valor;

	public Variant(Object valor) {
		this.valor = valor instanceof Variant ? ((Variant) valor).valor : valor;
	}

	/** O valor Java guardado (os argumentos chegam aos objetos simulados já desembrulhados). */
	public static Object valorDe(Object o) {
		return o instanceof Variant ? ((Variant) o).valor : o;
	}

	public Dispatch toDispatch() {
		return (Dispatch) valor;
	}

	public int getInt() {
		return ((Number) valor).intValue();
	}

	public boolean getBoolean() {
		return (Boolean) valor;
	}

	public String getString() {
		return (String) valor;
	}

	@Override
	public String toString() {
		return String.valueOf(valor);
	}
}
