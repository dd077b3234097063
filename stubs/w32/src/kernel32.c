/*
 * Stand-in for the Windows kernel32 library, loaded by JNA through jna.library.path as
 * pt.airc.tray.w32.Kernel32: the id of the calling thread.
 */
#define _GNU_SOURCE
#include <stdint.h>
#include <unistd.h>
#include <sys/syscall.h>

uint32_t GetCurrentThreadId(void) { return (uint32_t) syscall(SYS_gettid); }
