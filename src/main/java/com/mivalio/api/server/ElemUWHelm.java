package com.mivalio.api.server;

/**
 * The ultraweak Helmholtz element: plane-wave basis functions with ndir directions for the
 * dependent variable, with density, wave number, source and coordinates per group.
 */
public class ElemUWHelm extends Elem {
    private static final long serialVersionUID = 1L;

    /** nbnd: the number of boundary groups the element starts after (0 on boundaries). */
    public ElemUWHelm(int nbnd, String ndir, String dim) {
        super("eluwhelm");
        setParam("nbnd", Integer.valueOf(nbnd));
        setParam("ndir", ndir);
        addVar("dim", dim);
    }

    /** The entities (equ) and the density, wave number, source and coordinates coefficients. */
    public void addEqu(Equ equ, int edim, Coeff rho, Coeff k, Coeff q, Coeff[] coords) {
        equ.set("rho", rho);
        equ.set("k", k);
        equ.set("Q", q);
        for (int i = 0; i < coords.length; i++)
            equ.set(coords[i].getName(), coords[i]);
        addEqu(equ, edim);
    }

    public void setSDim(SDim sdim) {
        addVar("sdim", sdim.sDimCompute());
    }
}
