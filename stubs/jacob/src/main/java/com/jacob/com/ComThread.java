// Stand-in (substituto) do com.jacob e dos programas Office (Word, Excel, LibreOffice): ver README, "Stand-ins".
package com.jacob.com;

/**
 * Substituto (stand-in) do com.jacob.com.ComThread: os programas Office simulados vivem nesta JVM
 * e guardam o seu estado sob o seu próprio lock, por isso não há apartamentos COM a iniciar nem a
 * libertar.
 */
public class ComThread {

	private ComThread() {
	}

	public static void InitMTA() {
		// sem apartamento COM
	}

	public static void Release() {
		// sem apartamento COM
	}
}
