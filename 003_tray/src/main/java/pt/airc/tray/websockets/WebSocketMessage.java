/*
 * Mutable data holder for one websocket message, with a property per field and no validation.
 * Every field starts as null, except isIntranet, which starts as false. A message can carry any
 * mix of file models, signing parameters, session strings and status text, and the class does not
 * require any of them. Reading code has to null-check each field it uses.
 */
package pt.airc.tray.websockets;

import pt.airc.tray.models.AIRCFile;
import pt.airc.tray.models.AIRCFileGen;
import pt.airc.tray.models.AIRCFileModeloFormOdt;
import pt.airc.tray.models.AIRCMovFile;
import pt.airc.tray.models.ParametrosAssinatura;

public class WebSocketMessage {

	private AIRCFile aircFile;
	private AIRCMovFile aircMovFile;
	private AIRCFileGen aircFileGen;
	private AIRCFileModeloFormOdt aircFileModeloFormOdt;
	private String contextPath;
	/**
	 * A primitive boolean, so an unset value reads as false rather than null.
	 */
	private boolean isIntranet;
	private String ecmsi;
	private String form;
	private String host;
	private ParametrosAssinatura parametrosAssinatura;
	private String type;
	private String version;
	/**
	 * Boxed, so null (not set) is distinct from false; unboxing a null here throws.
	 */
	private Boolean tipodadoscc;
	private String dadoscc;
	private String casocc;
	private String login;
	private String exception;
	private String updateUrl;
	private String progressMessage;
	/**
	 * Boxed like tipodadoscc, with the same null-versus-false distinction.
	 */
	private Boolean documentoEmEdicao;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * The AIRCFile accessors use upper-case "AIRC", while the other file models use "Aircâ€¦";
	 * tools that derive property names from accessors see those spellings.
	 */
	public AIRCFile getAIRCFile() {
		return aircFile;
	}

	public void setAIRCFile(AIRCFile aircFile) {
		this.aircFile = aircFile;
	}

	public AIRCFileGen getAircFileGen() {
		return aircFileGen;
	}

	public void setAircFileGen(AIRCFileGen aircFileGen) {
		this.aircFileGen = aircFileGen;
	}

	public AIRCFileModeloFormOdt getAircFileModeloFormOdt() {
		return aircFileModeloFormOdt;
	}

	public void setAircFileModeloFormOdt(AIRCFileModeloFormOdt aircFileModeloFormOdt) {
		this.aircFileModeloFormOdt = aircFileModeloFormOdt;
	}

	public AIRCMovFile getAIRCMovFile() {
		return aircMovFile;
	}

	/**
	 * The setter is named setAIRCMov while the getter is getAIRCMovFile, so under JavaBeans naming
	 * they map to different property names ("AIRCMov" and "AIRCMovFile").
	 */
	public void setAIRCMov(AIRCMovFile aircMovFile) {
		this.aircMovFile = aircMovFile;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Under JavaBeans naming, this getter yields property "intranet" while setIsIntranet yields
	 * "isIntranet".
	 */
	public boolean isIntranet() {
		return isIntranet;
	}

	public void setIsIntranet(boolean isIntranet) {
		this.isIntranet = isIntranet;
	}

	public String getEcmsi() {
		return ecmsi;
	}

	public void setEcmsi(String ecmsi) {
		this.ecmsi = ecmsi;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public ParametrosAssinatura getParametrosAssinatura() {
		return parametrosAssinatura;
	}

	public void setParametrosAssinatura(ParametrosAssinatura parametrosAssinatura) {
		this.parametrosAssinatura = parametrosAssinatura;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}
	
	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getProgressMessage() {
		return progressMessage;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	public Boolean getDocumentoEmEdicao() {
		return documentoEmEdicao;
	}

	public void setDocumentoEmEdicao(Boolean documentoEmEdicao) {
		this.documentoEmEdicao = documentoEmEdicao;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Boolean getTipodadoscc() {
		return tipodadoscc;
	}

	public void setTipodadoscc(Boolean tipodadoscc) {
		this.tipodadoscc = tipodadoscc;
	}

	public String getDadoscc() {
		return dadoscc;
	}

	public void setDadoscc(String dadoscc) {
		this.dadoscc = dadoscc;
	}

	public String getCasocc() {
		return casocc;
	}

	public void setCasocc(String casocc) {
		this.casocc = casocc;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	/**
	 * Covers only a subset of the fields: aircFileGen, aircFileModeloFormOdt, dadoscc, updateUrl,
	 * progressMessage and documentoEmEdicao are not printed. Login and the other printed values
	 * appear in plain text wherever this string is logged.
	 */
	@Override
	public String toString() {
		return "WebSocketMessage [aircFile=" + aircFile + ", login=" + login + ", aircMovFile=" + aircMovFile
				+ ", tipodadoscc=" + tipodadoscc + ", casocc=" + casocc + ", contextPath=" + contextPath
				+ ", isIntranet=" + isIntranet + ", ecmsi=" + ecmsi + ", form=" + form + ", host=" + host
				+ ", parametrosAssinatura=" + parametrosAssinatura + ", type=" + type + ", version=" + version
				+ ", exception=" + exception + "]";
	}

	

	
}
