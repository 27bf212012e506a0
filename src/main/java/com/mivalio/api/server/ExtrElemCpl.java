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

    /** The source values on the entities of the set's own dimension (dim: see ScalarElemCpl). */
    public void addSource(Equ equ, int dim) {
        addEqu(equ, equ.getEDim());
    }

    /** The destination entities (of the set's own dimension) in geometry geomNr. */
    public void addDestination(int geomNr, Equ equ, int dim) {
        setParam("dstgeom" + equ.getEDim(), Integer.valueOf(geomNr + 1));
        setParam("dst" + equ.getEDim(), equ);
    }

    public void setTransType(HashMap transType) {
        setParam("transtype", transType);
    }

    public HashMap getTransType() {
        return (HashMap) getParam("transtype");
    }
}
