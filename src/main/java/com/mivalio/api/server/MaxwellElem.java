package com.mivalio.api.server;

/** The Maxwell kernel element: the electromagnetic far field from boundary fields. */
public class MaxwellElem extends KernelElem {
    private static final long serialVersionUID = 1L;

    public MaxwellElem() {
        super("elmaxwell");
    }

    /**
     * @param type    the kernel type
     * @param fields  the field components
     * @param gpOrder the integration order
     * @param k       the wave number
     * @param sym     the symmetry of each direction
     * @param edim    the entity dimension the kernel integrates over
     */
    public void setMaxwell(String type, String[] fields, int gpOrder, String k, int[] sym, int edim) {
        addVar("type", type);
        addVar("fields", fields);
        addVar("gporder", String.valueOf(gpOrder));
        addVar("k", k);
        setParam("sym", sym.clone());
        addVar("edim", String.valueOf(edim));
    }
}
