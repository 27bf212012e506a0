package com.mivalio.api.server;

/** An integer order (integration or constraint order) per dependent variable. */
public class OrderCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;
    private final int order;

    public OrderCoeffSpec(int n, String descr, int order) {
        super(n, 1, descr);
        this.order = order;
    }

    public boolean isVariable() {
        return false;
    }

    String defaultEntry() {
        return String.valueOf(order);
    }
}
