/*
 * JNA binding to a subset of the user32 window functions, with constant codes for
 * SystemParametersInfo and ShowWindow. The library is loaded once into the shared instance. It
 * takes its options from Kernel32, so the same calling-convention choice applies on and off
 * Windows.
 */
package pt.airc.tray.w32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface User32 extends W32APIOptions {

	int SPI_GETFOREGROUNDLOCKTIMEOUT = 0x2000;
	int SPI_SETFOREGROUNDLOCKTIMEOUT = 0x2001;
	int SPIF_UPDATEINIFILE = 0x0001;
	int SPIF_SENDWININICHANGE = 0x0002;

	int SW_MAXIMIZE = 3;
	int SW_SHOW = 5;
	int SW_MINIMIZE = 6;
	int SW_RESTORE = 9;
	
	/**
	 * Reading Kernel32.OPCOES initializes the Kernel32 interface, which also loads kernel32 before
	 * user32.
	 */
	User32 instance = Native.loadLibrary("user32", User32.class, Kernel32.OPCOES);

	WinDef.HWND FindWindow(String lpClassName, String lpWindowName);

	boolean BringWindowToTop(WinDef.HWND hWnd);
	
	WinDef.DWORD GetWindowThreadProcessId(WinDef.HWND hWnd, BaseTSD.DWORD_PTR lpdwProcessId);

	boolean AttachThreadInput(WinDef.DWORD idAttach, WinDef.DWORD idAttachTo, boolean fAttach);
	
	WinDef.HWND GetForegroundWindow();
	
	boolean ShowWindow(WinDef.HWND hWnd, int nCmdShow);
	
	boolean SetForegroundWindow(WinDef.HWND hWnd);
	
	boolean SystemParametersInfo(int uiAction, int uiParam, int pvParam, int fWinIni);
}
