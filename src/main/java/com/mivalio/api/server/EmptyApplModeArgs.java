package com.mivalio.api.server;

import java.io.Serializable;

/** What a template of an application mode is made from: a space-dimension type. */
public class EmptyApplModeArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    /** An index into SDim.sDimTypesShort. */
    public int sdimtype;
}
