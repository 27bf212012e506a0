package com.mivalio.api.server;

import java.io.Serializable;

/**
 * An identity pair: source and destination entities (of one entity dimension) that lie on each
 * other, with the two operators that map a field across: getSrcOperator() evaluated on the
 * destination gives the source side's value, getDstOperator() the other way.
 */
public class Pair implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String type;
    private final int edim;
    private final int[] src;
    private final int[] dst;

    /** An operator of a pair, named in expressions as name(expr). */
    public static class Operator implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        Operator(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    Pair(String name, String type, int edim, int[] src, int[] dst) {
        this.name = name;
        this.type = type;
        this.edim = edim;
        this.src = src.clone();
        this.dst = dst.clone();
    }

    public String getName() {
        return name;
    }

    /** The kind of pair (e.g. "identity"). */
    public String getType() {
        return type;
    }

    public int getEDim() {
        return edim;
    }

    public int[] getSrcDomains() {
        return src.clone();
    }

    public int[] getDstDomains() {
        return dst.clone();
    }

    public Operator getSrcOperator() {
        return new Operator("src2dst_" + name);
    }

    public Operator getDstOperator() {
        return new Operator("dst2src_" + name);
    }

    public String toString() {
        return name + " " + type + " src=" + java.util.Arrays.toString(src) + " dst=" + java.util.Arrays.toString(dst);
    }
}
