// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import pt.airc.stubs.jacob.ProgramaOffice;

/**
 * Substituto (stand-in) do com.jacob.activeX.ActiveXComponent: liga o AIRCtray a um dos programas
 * Office simulados (Word.Application, Excel.Application, com.sun.star.ServiceManager), partilhados
 * por toda a JVM. Só tem os membros que o AIRCtray chama.
 */
public class ActiveXComponent extends Dispatch {

	private final Dispatch objeto;

	private ActiveXComponent(Dispatch objeto) {
		this.objeto = objeto;
	}

	/** O programa já em execução, ou null quando não está a correr (como o GetActiveObject do COM). */
	public static ActiveXComponent connectToActiveInstance(String progId) {
		Dispatch objeto = ProgramaOffice.ativo(progId);
		return objeto == null ? null : new ActiveXComponent(objeto);
	}

	/** Arranca o programa (ou liga-se ao que já corre, como o Office faz). */
	public static ActiveXComponent createNewInstance(String progId) {
		return new ActiveXComponent(ProgramaOffice.iniciar(progId));
	}

	public Variant getProperty(String nome) {
		return Dispatch.get(objeto, nome);
	}

	public void setProperty(String nome, Variant valor) {
		Dispatch.put(objeto, nome, valor);
	}

	public Dispatch getObject() {
		return objeto;
	}

	public void safeRelease() {
		// só a referência é largada; o programa continua a correr
	}
}
