package com.mivalio.gui;

import com.mivalio.view.u;

import java.util.HashMap;
import java.util.Map;

/**
 * The clipboard of draw objects, one per clip code (the space dimension of the drawing).
 */
public class FlClipboard {
    private static final Map<Integer, u[]> contents = new HashMap<Integer, u[]>();

    private FlClipboard() {
    }

    /** Puts objs on the clipboard of clipCode, replacing what it held. */
    public static void add(u[] objs, int clipCode) {
        contents.put(clipCode, objs.clone());
    }

    /** The objects on the clipboard of clipCode; none when it is empty. */
    public static u[] getGeomModels(int clipCode) {
        u[] objs = contents.get(clipCode);
        return objs == null ? new u[0] : objs.clone();
    }
}
