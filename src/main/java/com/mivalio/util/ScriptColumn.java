package com.mivalio.util;

/**
 * The column of the script line being written, so that {@link CommandUtil} can break long
 * arrays onto continuation lines. Made with the column the array starts at.
 */
public class ScriptColumn {
    /** Longest script line before an array is continued on the next line. */
    static final int WIDTH = 75;
    int col;

    public ScriptColumn(int col) {
        this.col = col;
    }
}
