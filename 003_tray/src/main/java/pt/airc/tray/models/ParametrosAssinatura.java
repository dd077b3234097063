/*
 * Holds signing options as plain fields: two booleans and eleven strings. The first seven setters
 * return this so they can be chained, while the rest return void and must come after a chain ends.
 * The two image path getters check the file system on every call and return an empty string when
 * the path does not exist. This means callers get either an existing path or empty, and the result
 * can change between calls if the file appears or disappears.
 */
package pt.airc.tray.models;

import java.io.File;

public class ParametrosAssinatura {

	private boolean signVisibilidade;
	private boolean signDescricao;
	private String signPathImgAssin;
	private String signPathImgAssinFundo;

	private String signPosicao;
	private String signCertId;
	private String signDefaultSignField;
	private String signDefaultSerial;
	private String signMotivo;
	private String signLocalidade;

	private String signSeloTemporal;
	private String signAssinaturaReduzida;
	private String signUsarCC;
	


	public boolean getSignVisibilidade() {
		return this.signVisibilidade;
	}

	public ParametrosAssinatura setSignVisibilidade(boolean signVisibilidade) {
		this.signVisibilidade = signVisibilidade;
		return this;
	}

	public boolean getSignDescricao() {
		return signDescricao;
	}

	public ParametrosAssinatura setSignDescricao(boolean signDescricao) {
		this.signDescricao = signDescricao;
		return this;
	}

	public String getSignPathImgAssin() {

		// setSignPathImgAssin must have been called with a non-null value first, because new File
		// throws NullPointerException on a null path. A relative path is resolved against the
		// process working directory.
		File f = new File(this.signPathImgAssin);

		if (!f.exists()) {
			return "";
		}

		return signPathImgAssin;
	}

	public ParametrosAssinatura setSignPathImgAssin(String signPathImgAssin) {
		this.signPathImgAssin = signPathImgAssin;
		return this;
	}

	public String getSignPathImgAssinFundo() {

		// The same rules apply as for the other image path: a null field makes new File throw, and
		// a missing file yields an empty string.
		File f = new File(this.signPathImgAssinFundo);

		if (!f.exists()) {
			return "";
		}

		return signPathImgAssinFundo;
	}

	public ParametrosAssinatura setSignPathImgAssinFundo(String signPathImgAssinFundo) {
		this.signPathImgAssinFundo = signPathImgAssinFundo;
		return this;
	}

	public String getSignPosicao() {
		return signPosicao;
	}

	public ParametrosAssinatura setSignPosicao(String signPosicao) {
		this.signPosicao = signPosicao;
		return this;
	}

	public String getSignCertId() {
		return signCertId;
	}

	public ParametrosAssinatura setSignCertId(String signCertId) {
		this.signCertId = signCertId;
		return this;
	}

	public String getSignDefaultSignField() {
		return signDefaultSignField;
	}

	public ParametrosAssinatura setSignDefaultSignField(String signDefaultSignField) {
		this.signDefaultSignField = signDefaultSignField;
		return this;
	}

	public String getSignMotivo() {
		return signMotivo;
	}

	/**
	 * From here on the setters return void, so a fluent chain such as new
	 * ParametrosAssinatura().setSignCertId(x).setSignMotivo(y) compiles only when this call is the
	 * last link.
	 */
	public void setSignMotivo(String signMotivo) {
		this.signMotivo = signMotivo;
	}

	public String getSignLocalidade() {
		return signLocalidade;
	}

	public void setSignLocalidade(String signLocalidade) {
		this.signLocalidade = signLocalidade;
	}

	public String getSignDefaultSerial() {
		return signDefaultSerial;
	}

	public void setSignDefaultSerial(String signDefaultSerial) {
		this.signDefaultSerial = signDefaultSerial;
	}

	public String getSignSeloTemporal() {
		return signSeloTemporal;
	}

	public void setSignSeloTemporal(String signSeloTemporal) {
		this.signSeloTemporal = signSeloTemporal;
	}
	
	
	public String getSignAssinaturaReduzida() {
		return signAssinaturaReduzida;
	}

	public void setSignAssinaturaReduzida(String signAssinaturaReduzida) {
		this.signAssinaturaReduzida = signAssinaturaReduzida;
	}
	
	public String getSignUsarCC() {
		return signUsarCC;
	}

	public void setSignUsarCC(String signUsarCC) {
		this.signUsarCC = signUsarCC;
	}

	@Override
	public String toString() {
		// Prints the raw fields, so image paths appear here even when their getters would return
		// empty for a missing file.
		return "ParametrosAssinatura [signVisibilidade=" + signVisibilidade + ", signDescricao=" + signDescricao
				+ ", signPathImgAssin=" + signPathImgAssin + ", signPathImgAssinFundo=" + signPathImgAssinFundo
				+ ", signPosicao=" + signPosicao + ", signCertId=" + signCertId + ", signDefaultSignField="
				+ signDefaultSignField + ", signMotivo=" + signMotivo + ", signLocalidade=" + signLocalidade
				+ ", signDefaultSerial=" + signDefaultSerial + ", signSeloTemporal=" + signSeloTemporal
				+ ", signAssinaturaReduzida=" + signAssinaturaReduzida + ", signUsarCC=" + signUsarCC + "]";
	}
	
}
