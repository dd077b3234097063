package pt.airc.tray.w32;

import java.util.HashMap;
import java.util.Map;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32 extends W32APIOptions {
	/**
	 * DEFAULT_OPTIONS no Windows; fora dele não há stdcall, e as bibliotecas que fazem de user32 e
	 * kernel32 (stubs/w32) são chamadas com a convenção de C.
	 */
	Map<String, Object> OPCOES = Platform.isWindows() ? DEFAULT_OPTIONS
			: new HashMap<String, Object>(DEFAULT_OPTIONS) {{ put(OPTION_CALLING_CONVENTION, Function.C_CONVENTION); }};

	/**
	 * Bound once when the interface is first used; DEFAULT_OPTIONS chooses the W or A entry points
	 * and maps String accordingly.
	 */
	Kernel32 instance = Native.loadLibrary("kernel32", Kernel32.class, OPCOES);

	
	WinDef.DWORD GetCurrentThreadId();
	
}
