package com.mivalio.api.server;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A scalar coupling: variables (the global map: name to the source coefficient that defines it)
 * whose values are integrals over source entities, available on destination entities (of any
 * geometry) or everywhere.
 */
public class ScalarElemCpl extends Elem {
    private static final long serialVersionUID = 1L;
    private final ArrayList<Equ> sources = new ArrayList<Equ>();
    private final ArrayList<Integer> sourceDims = new ArrayList<Integer>();

    public ScalarElemCpl() {
        this("elcplscalar");
    }

    protected ScalarElemCpl(String name) {
        super(name);
    }

    /** The spec of the coefficients of a source: the integrand per group. */
    public CoeffSpec srcCoeffSpec() {
        return new MatrixCoeffSpec(1, 1, "Integrand");
    }

    /** The spec of the coefficients of a destination: where the variable is defined. */
    public CoeffSpec dstCoeffSpec() {
        return new MatrixCoeffSpec(1, 1, "Destination");
    }

    /**
     * Adds the integrands on the entities of the set's own dimension (the callers' dim is often
     * their space dimension, not the set's); returns the source's number.
     */
    public int addSource(Equ equ, int dim) {
        sources.add(equ);
        sourceDims.add(Integer.valueOf(equ.getEDim()));
        addEqu(equ, equ.getEDim());
        return sources.size() - 1;
    }

    /** The source set added for entity dimension edim, null if none. */
    public Equ getSource(int edim) {
        int i = sourceDims.indexOf(Integer.valueOf(edim));
        return i < 0 ? null : sources.get(i);
    }

    /** The destination entities (of the set's own dimension) in geometry geomNr. */
    public void addDestination(int geomNr, Equ equ, int dim) {
        setParam("dstgeom" + equ.getEDim(), Integer.valueOf(geomNr + 1));
        setParam("dst" + equ.getEDim(), equ);
    }

    /** The variables defined everywhere: name to the source coefficient name. */
    public void setGlobal(HashMap global) {
        setParam("global", global);
    }

    public HashMap getGlobal() {
        return (HashMap) getParam("global");
    }

    /** Variables defined as the maximum instead of the integral. */
    public void setMaxvars(HashMap maxvars) {
        setParam("maxvars", maxvars);
    }
}
