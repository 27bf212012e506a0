package com.mivalio.api.server;

/**
 * The default element of an application mode ("elemdefault"): one of the short names of its
 * element information; the shape functions of new domain groups follow it.
 */
public class ElemDefaultProp extends ApplProp {
    private static final long serialVersionUID = 1L;

    public ElemDefaultProp(String[] shortDescr, String[] descr, String def) {
        super("elemdefault", "Element_type", shortDescr, descr, def);
    }
}
