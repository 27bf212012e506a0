package com.mivalio.api.server;

import com.mivalio.util.FlVersion;

/** Reads the multi-geometry model (XFem) of an earlier version, geometry by geometry. */
public class XFemImporter extends ModelImporter {

    public XFemImporter(FlVersion version, boolean toGUI) {
        super(version, toGUI);
    }
}
