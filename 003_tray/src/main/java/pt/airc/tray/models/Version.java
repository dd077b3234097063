/*
 * Parses a dotted version text into integer major, minor and build parts. Versions are ordered by
 * comparing those parts in that sequence.
 */
package pt.airc.tray.models;

import pt.airc.tray.util.Conversor;

public class Version implements Comparable<Version> {

	int major;
	int minor;
	int build;

	public Version(String version) throws Exception {

		// The text must yield exactly three non-empty pieces from Conversor.split, otherwise the
		// constructor throws. A piece such as "x" passes that check but makes parseInt throw
		// NumberFormatException.
		String[] arrVersions = Conversor.split(version, ".");

		if (isValidVersion(arrVersions)) {
			this.major = Integer.parseInt(arrVersions[0]);
			this.minor = Integer.parseInt(arrVersions[1]);
			this.build = Integer.parseInt(arrVersions[2]);
		} else {
			throw new Exception("Não foi possível efetuar o parse da versão");
		}

	}

	@Override
	public String toString() {
		return "Version [major=" + major + ", minor=" + minor + ", bild=" + build + "]";
	}

	@Override
	public int compareTo(Version versionToCompare) {

		// Returns only -1, 0 or 1, decided by the first part that differs. For example, 2.0.0
		// against 1.9.9 gives 1 at major, and equal parts give 0.
		int res = 0;
		
		if (this.major > versionToCompare.major) {
			res = 1;
		} else if (this.major < versionToCompare.major) {
			res = -1;
		} else if (this.minor > versionToCompare.minor) {
			res = 1;
		} else if (this.minor < versionToCompare.minor) {
			res = -1;
		} else if (this.build > versionToCompare.build) {
			res = 1;
		} else if (this.build < versionToCompare.build) {
			res = -1;
		}

		return res;

	}

	public boolean isValidVersion(String[] version) {

		boolean res = false;

		// The null and length checks run before any indexing, so a short array never reaches
		// version[2].
		if (version == null || version.length != 3 || version[0] == null || version[1] == null || version[2] == null
				|| version[0].length() <= 0 || version[1].length() <= 0 || version[2].length() <= 0) {
			return res;
		} else {
			res = true;
		}

		return res;

	}
}
