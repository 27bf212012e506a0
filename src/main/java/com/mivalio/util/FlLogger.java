package com.mivalio.util;

/** The program's log: messages and stack traces go to the standard error stream. */
public class FlLogger {
    public static void println(String msg) {
        System.err.println(msg);
    }

    public static void printStackTrace(Throwable t) {
        if (t instanceof FlException)
            println(((FlException) t).toString2());
        t.printStackTrace();
    }
}
