package com.mivalio.api.server;

/**
 * The eigenvalue property ("eigtype"): which quantity the eigenvalues of an eigenvalue analysis
 * are reported as.
 */
public class EigTypeProp extends ApplProp {
    private static final long serialVersionUID = 1L;

    /** Lambda information of a plain eigenvalue: {kind, description, value expr, inverse expr}. */
    public static final String[] EIGVALUE_LAMBDAINFO = {"Eigenvalue", "Eigenvalue", "lambda", "lambda"};

    public EigTypeProp(String[] keys, String[] names, String def) {
        super("eigtype", "Eigenvalue_type", keys, names, def);
    }
}
