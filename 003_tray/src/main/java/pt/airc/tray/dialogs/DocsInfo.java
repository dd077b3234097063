/*
 * Holds the outcome of a document operation: local file paths, JSON data for signed documents, a
 * send-or-receive flag and a success flag, all read and set through plain accessors.
 */
package pt.airc.tray.dialogs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DocsInfo {
	
	/**
	 * Both lists start empty, so a fresh object never returns null for them. The getters hand out
	 * the same list, and the setters store the given list itself, null included.
	 */
	List<String> localFilePaths = new ArrayList<>();
	List<JsonObject> dadosDocsAssinados = new ArrayList<>();
	boolean enviaOuRecebe = false;
	boolean success = false;
	
	/**
	 * Para obter o(s) caminho(s) locais dos ficheiros.
	 */
	public List<String> getLocalFilePaths() {
		return localFilePaths;
	}

	public void setLocalFilePaths(List<String> localFilePaths) {
		this.localFilePaths = localFilePaths;
	}

	/**
	 * Para obter os dados dos documentos assinados.
	 */
	public List<JsonObject> getDadosDocsAssinados() {
		return dadosDocsAssinados;
	}

	public void setDadosDocsAssinados(List<JsonObject> dadosDocsAssinados) {
		this.dadosDocsAssinados = dadosDocsAssinados;
	}

	/**
	 * Para saber se a operação foi bem sucedida.
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isEnviaOuRecebe() {
		return enviaOuRecebe;
	}

	public void setEnviaOuRecebe(boolean enviaOuRecebe) {
		this.enviaOuRecebe = enviaOuRecebe;
	}

	@Override
	public String toString() {
		return "DocsInfo [localFilePaths=" + localFilePaths + ", dadosDocsAssinados=" + dadosDocsAssinados
				+ ", enviaOuRecebe=" + enviaOuRecebe + ", success=" + success + "]";
	}
}
