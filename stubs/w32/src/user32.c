/*
 * Stand-in for the Windows user32 library (window manager), loaded by JNA through
 * jna.library.path as pt.airc.tray.w32.User32. It stands for a desktop where FindWindow finds no
 * window: no handle is ever valid, so the calls on a window do nothing and answer FALSE.
 */
#include <stddef.h>
#include <stdint.h>

static int foregroundLockTimeout = 200000;

void *FindWindow(const void *lpClassName, const void *lpWindowName) { return NULL; }

int BringWindowToTop(void *hWnd) { return 0; }

uint32_t GetWindowThreadProcessId(void *hWnd, uintptr_t lpdwProcessId) { return 0; }

int AttachThreadInput(uint32_t idAttach, uint32_t idAttachTo, int fAttach) { return 0; }

void *GetForegroundWindow(void) { return NULL; }

int ShowWindow(void *hWnd, int nCmdShow) { return 0; }

int SetForegroundWindow(void *hWnd) { return 0; }

/* Only the foreground lock timeout is kept (SPI_SETFOREGROUNDLOCKTIMEOUT = 0x2001). */
int SystemParametersInfo(int uiAction, int uiParam, int pvParam, int fWinIni)
{
    if (uiAction != 0x2001)
        return 0;
    foregroundLockTimeout = pvParam;
    return 1;
}
