package com.mivalio.api.server;

/** The Helmholtz kernel element: the acoustic far field of a pressure from boundary values. */
public class HelmholtzElem extends KernelElem {
    private static final long serialVersionUID = 1L;

    public HelmholtzElem() {
        super("elhelmholtz");
    }

    /**
     * @param type   the kernel type (dimension, "axi" for axisymmetry)
     * @param space  the variable the kernel is written for
     * @param gpOrder the integration order
     * @param k      the wave number
     * @param ind    the symmetry of each direction
     * @param order  the order of the element
     */
    public void setHelmholtz(String type, String space, int gpOrder, String k, int[] ind, int order) {
        addVar("type", type);
        addVar("space", space);
        addVar("gporder", String.valueOf(gpOrder));
        addVar("k", k);
        setParam("sym", ind.clone());
        addVar("order", String.valueOf(order));
    }
}
