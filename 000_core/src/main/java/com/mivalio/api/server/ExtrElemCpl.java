package com.mivalio.api.server;

import java.util.HashMap;

/**
 * An extrusion coupling: source values mapped point by point onto destination entities (of any
 * geometry); the transformation type per variable ("linear", "general", ...).
 */
public class ExtrElemCpl extends Elem {
    private static final long serialVersionUID = 1L;

    public ExtrElemCpl() {
        super("elcplextr");
        setParam("transtype", new HashMap());
    }

    public CoeffSpec srcCoeffSpec() {
        return new MatrixCoeffSpec(1, 1, "Source_expression");
    }

    public CoeffSpec dstCoeffSpec() {
        return new MatrixCoeffSpec(1, 1, "Destination_map");
    }

    public void addSource(Equ equ, int edim) {
        addEqu(equ, edim);
    }

    public void addDestination(int geomNr, Equ equ, int edim) {
        setParam("dstgeom" + edim, Integer.valueOf(geomNr + 1));
        setParam("dst" + edim, equ);
    }

    public void setTransType(HashMap transType) {
        setParam("transtype", transType);
    }

    public HashMap getTransType() {
        return (HashMap) getParam("transtype");
    }
}
