/*
 * Windows helpers built on JNA bindings: one turns handle text into an HWND, and the others force
 * a window into the foreground. Both forceForegroundWindow variants follow the same sequence. They
 * set the foreground lock timeout to zero, then try SetForegroundWindow. If that is refused, they
 * attach this thread's input to the thread that owns the current foreground window, raise and
 * restore the target window, and then detach. The class-name and title variants first locate the
 * window with FindWindow.
 */
package pt.airc.tray.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.w32.Kernel32;
import pt.airc.tray.w32.User32;

public class W32Util
{
    private static final Logger LOGGER = LoggerFactory.getLogger(W32Util.class.getCanonicalName());
    
    private W32Util()
    {
        throw new UnsupportedOperationException();
    }
    
    public static WinDef.HWND handleToHwnd(String handle)
    {
        WinDef.HWND hWnd = null;
        try
        {
            if (handle != null)
            {
                long hwndValue;
                if (handle.startsWith("0x") || handle.startsWith("0X"))
                {
                    // Hex text is parsed in base 16, so "0x1A2B" gives 6699. Any other text is
                    // parsed as decimal.
                    hwndValue = Long.parseLong(handle.substring(2), 16);
                }
                else
                {
                    hwndValue = Long.parseLong(handle);
                }

                // Pointer.createConstant wraps the raw number as an opaque handle value, and no
                // native memory is read.
                hWnd = new WinDef.HWND(Pointer.createConstant(hwndValue));
            }
        }
        catch(Exception ex)
        {
            // Unparsable text such as "abc" ends here, and null is returned.
            LOGGER.error("Exception occurred while obtaining the window handle", ex);
        }
        
        return hWnd;
    }
    
    public static void forceForegroundWindow(String lpClassName)
    {
        final User32 user32 = User32.instance;
        final Kernel32 kernel32 = Kernel32.instance;
        
        // Passing null for the title matches a window of that class with any title. If no window
        // is found, the method does nothing.
        WinDef.HWND hWnd = user32.FindWindow(lpClassName, null);
        
        if(hWnd != null)
        {
            // A zero timeout is written to the user profile and broadcast as a setting change.
            user32.SystemParametersInfo(User32.SPI_SETFOREGROUNDLOCKTIMEOUT, 0, 0, User32.SPIF_UPDATEINIFILE | User32.SPIF_SENDWININICHANGE);
            
            if(!user32.SetForegroundWindow(hWnd))
            {
                WinDef.DWORD foregroundThread = user32.GetWindowThreadProcessId(user32.GetForegroundWindow(), new BaseTSD.DWORD_PTR(0));
                WinDef.DWORD appThread = kernel32.GetCurrentThreadId();

                // While the input queues are attached, the focus calls are allowed to act on hWnd.
                // The detach after them must always follow, or the two threads stay linked.
                user32.AttachThreadInput(foregroundThread, appThread, true);
                user32.BringWindowToTop(hWnd);
                // SW_RESTORE un-minimizes the window, restoring its previous size and position.
                user32.ShowWindow(hWnd, User32.SW_RESTORE);
                user32.AttachThreadInput(foregroundThread, appThread, false);
            }
        }
    }
    
    public static void forceForegroundWindowByTitle(String lpWindowName)
    {
        final User32 user32 = User32.instance;
        
        WinDef.HWND hWnd = user32.FindWindow(null, lpWindowName);
        
        // A null result from the title search is passed on and ignored by the null check in that
        // overload.
        forceForegroundWindow(hWnd);
    }
    
    public static void forceForegroundWindow(WinDef.HWND hWnd)
    {
        final User32 user32 = User32.instance;
        final Kernel32 kernel32 = Kernel32.instance;
        
        if(hWnd != null)
        {
            // This follows the same foreground-forcing steps as the class-name overload, but acts
            // on a handle the caller already has.
            user32.SystemParametersInfo(User32.SPI_SETFOREGROUNDLOCKTIMEOUT, 0, 0, User32.SPIF_UPDATEINIFILE | User32.SPIF_SENDWININICHANGE);
            
            if(!user32.SetForegroundWindow(hWnd))
            {
                WinDef.DWORD foregroundThread = user32.GetWindowThreadProcessId(user32.GetForegroundWindow(), new BaseTSD.DWORD_PTR(0));
                WinDef.DWORD appThread = kernel32.GetCurrentThreadId();

                user32.AttachThreadInput(foregroundThread, appThread, true);
                user32.BringWindowToTop(hWnd);
                user32.ShowWindow(hWnd, User32.SW_RESTORE);
                user32.AttachThreadInput(foregroundThread, appThread, false);
            }
        }
    }
}
