/*
 * Describes a form template file that is opened with write access and no application type. It adds
 * a form number and a file path to the inherited fields and builds a temporary directory name from
 * the login and the current time.
 */
package pt.airc.tray.models;

import java.io.File;

import pt.airc.tray.enums.ApplicationType;

public class AIRCFileModeloFormOdt extends AIRCFile {

	private static final String TEMPORARY_DIRECTORY_MODELO_FORM = "AIRC" + File.separator + "AIRCtray"
			+ File.separator + "MODELO_FORM_%1$s%2$d" + File.separator;

	private String chNumForm;
	private String chXAircFilepath;

	public AIRCFileModeloFormOdt() {
		super();
		setAccessType("W"); // Write access
		setApplicationType(ApplicationType.NONE); // Default to no application type
	}

	/**
	 * Falls back to unknown when there is no login. With login user1 at millisecond 1700000000000
	 * the name part is MODELO_FORM_user11700000000000, so calls made in different milliseconds get
	 * different directories.
	 */
	public String buildTempDirectory() {
		String username = (getLogin() != null) ? getLogin() : "unknown";
		return String.format(TEMPORARY_DIRECTORY_MODELO_FORM, username, System.currentTimeMillis());
	}



	public String getChNumForm() {
		return chNumForm;
	}

	public void setChNumForm(String chNumForm) {
		this.chNumForm = chNumForm;
	}

	public String getChXAircFilepath() {
		return chXAircFilepath;
	}

	public void setChXAircFilepath(String chXAircFilepath) {
		this.chXAircFilepath = chXAircFilepath;
	}

	@Override
	public String toString() {
		return "AIRCFileModeloFormOdt [chNumForm=" + chNumForm + ", chXAircFilepath=" + chXAircFilepath + ", host="
				+ getHost() + ", contextPath=" + getContextPath() + ", ecmsi=" + getEcmsi() + ", login=" + getLogin()
				+ ", tempFile=" + getTempFile() + ", exception=" + getException() + "]";
	}
}
