package com.mivalio.server;

import com.mivalio.util.FlException;

/** An expression that {@link FlParser} cannot evaluate; the key names the fault. */
public class FlParserException extends FlException {
    public FlParserException(String key) {
        super(key);
    }
}
