package com.mivalio.api.server;

/**
 * Constraints on vector (curl) elements: per group of the entities of dimension edim, the
 * constraint expressions (constr), their test form (constrf) and the constraint shape (cshape).
 */
public class ElCurlConstr extends Elem {
    private static final long serialVersionUID = 1L;

    public ElCurlConstr(int edim, int nsdims, int[] ind) {
        this("elcurlconstr", edim, ind);
        addVar("sdim", String.valueOf(nsdims));
    }

    ElCurlConstr(String name, int edim, int[] ind) {
        super(name);
        Equ e = new Equ(edim);
        e.setInd(ind);
        e.set("constr", new Coeff("constr", new FullCoeffSpec(1, 1, "Constraint")));
        e.set("constrf", new Coeff("constrf", new FullCoeffSpec(1, 1, "Constraint_force")));
        e.set("cshape", new Coeff("cshape", new ScalarCoeffSpec("Constraint_shape")));
        addEqu(e, edim);
    }
}
