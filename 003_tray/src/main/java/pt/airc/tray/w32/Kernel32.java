package pt.airc.tray.w32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32 extends W32APIOptions {
	/**
	 * Bound once when the interface is first used; DEFAULT_OPTIONS chooses the W or A entry points
	 * and maps String accordingly.
	 */
	Kernel32 instance = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class, DEFAULT_OPTIONS);

	
	WinDef.DWORD GetCurrentThreadId();
	
}
