package com.mivalio.api.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * What an application mode is made from in a model: its frames (the first is the one it is
 * defined in).
 */
public class ApplModeArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    public Vector<SDim> frames = new Vector<SDim>();

    public ApplModeArgs(SDim frame) {
        frames.add(frame);
    }
}
