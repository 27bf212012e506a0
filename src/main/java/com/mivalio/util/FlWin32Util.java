package com.mivalio.util;

/** Queries of the Windows process the program runs in (only on Windows). */
public class FlWin32Util {
    /** The process's memory and time figures, from the native library. */
    public static native long[] getProcessInfo() throws FlException;
}
