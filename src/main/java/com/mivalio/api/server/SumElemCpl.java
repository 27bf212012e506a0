package com.mivalio.api.server;

/** A scalar coupling whose values are sums over source points instead of integrals. */
public class SumElemCpl extends ScalarElemCpl {
    private static final long serialVersionUID = 1L;

    public SumElemCpl() {
        super("elcplsum");
    }
}
