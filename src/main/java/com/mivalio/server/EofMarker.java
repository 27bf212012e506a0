package com.mivalio.server;

import java.io.Serializable;

/** Ends a transfer of byte chunks; tells whether the sender read all its data. */
public class EofMarker implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean ok;

    public EofMarker(boolean ok) {
        this.ok = ok;
    }

    /** True when the transfer is complete. */
    public boolean isComplete() {
        return ok;
    }
}
