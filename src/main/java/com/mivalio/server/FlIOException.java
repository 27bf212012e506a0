package com.mivalio.server;

import java.io.IOException;

/**
 * A stream of the program's own objects that this version cannot read, because it was written by
 * a later version (a class in it has changed).
 */
public class FlIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public FlIOException(String message) {
        super(message);
    }
}
