package com.mivalio.api.server;

/**
 * The element choices of an application mode: short names (e.g. Lag2) with descriptions, a
 * default, and for a chosen element the shape functions of the dependent variables and their
 * integration (GP) and constraint (CP) orders. The base orders read the element order from the
 * trailing digit of the name: Lagrange elements of order k use shlag(k,'u'), integration order
 * 2k and constraint order k.
 */
public abstract class ElemInfo {

    public abstract String getDefault();

    public abstract String[] getShortDescr();

    public abstract String[] getDescriptions();

    /** All element names, including those only kept for models of earlier versions. */
    public String[] getAllShortDescr() {
        return getShortDescr();
    }

    public String[] getAllDescriptions() {
        return getDescriptions();
    }

    public String[] getShape(String elem, String[] dims) {
        String[] s = new String[dims.length];
        for (int i = 0; i < dims.length; i++)
            s[i] = "shlag(" + getOrder(elem) + ",'" + dims[i] + "')";
        return s;
    }

    public int[] getGPOrder(String elem, int n) {
        int[] r = new int[n];
        java.util.Arrays.fill(r, 2 * getOrder(elem));
        return r;
    }

    public int[] getCPOrder(String elem, int n) {
        int[] r = new int[n];
        java.util.Arrays.fill(r, getOrder(elem));
        return r;
    }

    /** The element names a user may choose. */
    public String[] allowedValues() {
        return getShortDescr();
    }

    /** The order at the end of an element name, 1 if there is none. */
    protected int getOrder(String elem) {
        int i = elem.length();
        while (i > 0 && Character.isDigit(elem.charAt(i - 1)))
            i--;
        return i == elem.length() ? 1 : Integer.parseInt(elem.substring(i));
    }
}
