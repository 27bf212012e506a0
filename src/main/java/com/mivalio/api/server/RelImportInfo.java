package com.mivalio.api.server;

import java.io.Serializable;

/**
 * What a mode takes from a reaction model: the kind of balance (mass or momentum) and the short
 * name of the mode it is imported as.
 */
public class RelImportInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String MASSBAL = "massbal";
    public static final String MOMMBAL = "mombal";
    private final String type;
    private final String shortName;

    public RelImportInfo(String type, String shortName) {
        this.type = type;
        this.shortName = shortName;
    }

    public String getType() {
        return type;
    }

    public String getShortName() {
        return shortName;
    }
}
