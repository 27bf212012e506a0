package com.mivalio.api.server;

/** A kernel element: a field evaluated through an integral kernel over boundaries (far field). */
public class KernelElem extends Elem {
    private static final long serialVersionUID = 1L;

    protected KernelElem(String name) {
        super(name);
    }
}
