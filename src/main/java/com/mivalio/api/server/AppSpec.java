package com.mivalio.api.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The coefficients an application mode has at each entity dimension, with their specs. Every
 * spec starts with the element and initial-value coefficients of the top dimension (shape,
 * gporder, cporder, init, dinit, usage) and the group names (name) of every dimension; a mode's
 * spec adds its own. Old coefficients are known
 * only to read models of earlier versions and never become equation coefficients.
 */
public class AppSpec implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList<LinkedHashMap<String, CoeffSpec>> levels = new ArrayList<LinkedHashMap<String, CoeffSpec>>();
    private final ArrayList<LinkedHashMap<String, CoeffSpec>> old = new ArrayList<LinkedHashMap<String, CoeffSpec>>();

    /**
     * @param sdimMax the top entity dimension of the mode
     * @param ndims   the number of dependent variables
     */
    public AppSpec(int sdimMax, int ndims) {
        for (int i = 0; i <= Math.max(sdimMax, 0); i++) {
            levels.add(new LinkedHashMap<String, CoeffSpec>());
            old.add(new LinkedHashMap<String, CoeffSpec>());
        }
        add(sdimMax, "shape", new ShapeCoeffSpec());
        add(sdimMax, "gporder", new OrderCoeffSpec(ndims, "Integration_order", 2));
        add(sdimMax, "cporder", new OrderCoeffSpec(ndims, "Constraint_order", 1));
        add(sdimMax, "init", new TensorCoeffSpec(ndims, false, "Initial_value"));
        add(sdimMax, "dinit", new TensorCoeffSpec(ndims, false, "Initial_time_derivative"));
        add(sdimMax, "usage", new OrderCoeffSpec(1, "Active_in_this_domain", 1));
        for (int i = 0; i < levels.size(); i++)
            add(i, "name", new EmptyStringScalarCoeffSpec("Group_name"));
    }

    /** The top entity dimension. */
    int getSDimMax() {
        return levels.size() - 1;
    }

    public void add(int edim, String name, CoeffSpec spec) {
        level(levels, edim).put(name, spec);
    }

    public void add(int edim, String name, CoeffSpec spec, String unit) {
        spec.setUnit(unit);
        add(edim, name, spec);
    }

    public void add(int edim, String name, CoeffSpec spec, int[] basePowers) {
        spec.setBasePowers(basePowers);
        add(edim, name, spec);
    }

    /** A scalar coefficient with a description and no unit. */
    public void add(int edim, String name, String descr) {
        add(edim, name, new ScalarCoeffSpec(descr));
    }

    /** A scalar coefficient with a description and the quantity of its unit. */
    public void add(int edim, String name, String descr, String unit) {
        add(edim, name, new ScalarCoeffSpec(descr), unit);
    }

    /** A scalar coefficient with a description and the powers of the base dimensions of its unit. */
    public void add(int edim, String name, String descr, int[] basePowers) {
        add(edim, name, new ScalarCoeffSpec(descr), basePowers);
    }

    public void addOld(int edim, String name, CoeffSpec spec) {
        level(old, edim).put(name, spec);
    }

    public void addOld(int edim, String name, String descr) {
        addOld(edim, name, new ScalarCoeffSpec(descr));
    }

    public void remove(int edim, String name) {
        level(levels, edim).remove(name);
    }

    /** The old coefficient names of an entity dimension (addOld). */
    String[] getOldNames(int edim) {
        return edim < 0 || edim >= old.size() ? new String[0] : old.get(edim).keySet().toArray(new String[0]);
    }

    /** The spec of a coefficient, or of an old coefficient; null if there is none. */
    public CoeffSpec getSpec(int edim, String name) {
        if (edim < 0 || edim >= levels.size())
            return null;
        CoeffSpec s = levels.get(edim).get(name);
        return s != null ? s : old.get(edim).get(name);
    }

    /** The current coefficient names of an entity dimension, in the order they were added. */
    String[] getNames(int edim) {
        if (edim < 0 || edim >= levels.size())
            return new String[0];
        return levels.get(edim).keySet().toArray(new String[0]);
    }

    /**
     * Gives interior boundaries their own material data: each variable coefficient of dimension
     * edim gets a twin named with the suffix one dimension below.
     */
    public void interiorBnd(int edim, int ndims, String suffix) {
        String[] names = getNames(edim);
        for (int i = 0; i < names.length; i++) {
            CoeffSpec s = levels.get(edim).get(names[i]);
            if (s.isVariable())
                add(edim - 1, names[i] + suffix, (CoeffSpec) s.clone());
        }
    }

    /**
     * The allowed values of an enumerated coefficient, {values, labels}; domainType is 0 for
     * exterior boundaries, 3 for interior and 50 for pair boundaries. Null where any text is
     * allowed.
     */
    public String[][] getValidValues(ApplMode mode, int edim, String name, int domainType) {
        return null;
    }

    /** The coefficients whose valid values depend on the domain type. */
    public String[] getDomainDiffValues(ApplMode mode, int edim) {
        return new String[0];
    }

    /** Names of coefficients of earlier versions that a loaded model may still hold. */
    public String[] oldCoefficients(ApplMode mode, int edim) {
        return new String[0];
    }

    /** Registers the old coefficients (addOld) a loaded model may hold. */
    public void oldSpec(ApplMode mode) {
    }

    private static LinkedHashMap<String, CoeffSpec> level(ArrayList<LinkedHashMap<String, CoeffSpec>> l, int edim) {
        if (edim < 0 || edim >= l.size())
            throw new IllegalArgumentException("Invalid_dimension#" + edim);
        return l.get(edim);
    }
}
