package com.mivalio.api.server;

import com.mivalio.api.WeakConstrProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The variables an application mode defines in a model: per entity dimension, an expression per
 * domain group of the mode's settings; and global variables. Subclasses add them in their
 * constructors. The equation step then adds the coefficient variables (each variable coefficient
 * of the spec, components of vectors as name+coordinate) and copies everything into the model
 * under the mode's assigned names.
 */
public class VarData {
    /** The application mode. */
    protected ApplMode app;
    private final Fem fem;
    private final ArrayList<LinkedHashMap<String, Var>> levels = new ArrayList<LinkedHashMap<String, Var>>();
    private final Variables globals = new Variables();

    /** A variable of one entity dimension. */
    private static final class Var {
        String descr;
        String[] values;
        String unit;
        int[] powers;
        boolean coeff;

        Var(String descr, String[] values) {
            this.descr = descr;
            this.values = values;
        }
    }

    public VarData(Fem fem, ApplMode app, boolean flag) {
        this.fem = fem;
        this.app = app;
        for (int i = 0; i <= Math.max(app.getSDimMax(), 0); i++)
            levels.add(new LinkedHashMap<String, Var>());
    }

    /** The mode's settings of an entity dimension. */
    public ApplEqu getEqu(int edim) {
        return app.getEqu(edim);
    }

    private LinkedHashMap<String, Var> level(int edim) {
        return levels.get(edim);
    }

    /** Defines a variable of an entity dimension, one expression per group of the settings. */
    public void addVar(String name, int edim, String descr, String[] perGroup) {
        // A variable defined as itself (a name the elements define, e.g. a vector element's
        // curl) is no variable: skipped, so that it neither loops nor overwrites a definition.
        if (perGroup.length > 0 && java.util.Arrays.stream(perGroup).allMatch(app.getAssign(name)::equals))
            return;
        Var v = level(edim).get(name);
        if (v == null) {
            level(edim).put(name, new Var(descr, perGroup.clone()));
        } else {
            v.descr = descr;
            v.values = perGroup.clone();
        }
    }

    /** Defines a global variable. */
    public void addVar(String name, String descr, String expr) {
        globals.set(name, expr, descr);
    }

    public void addGlobalVar(String name, String descr, String expr) {
        addVar(name, descr, expr);
    }

    /** A variable of the boundaries given per domain group of the mode. */
    public void addBndVar(String name, String descr, String[] perDomainGroup) {
        addVar(name, app.getSDimMax(), descr, perDomainGroup);
    }

    /** A coefficient variable: defined like addVar, with the unit quantity of the coefficient. */
    public void addCoeffVar(String name, int edim, String descr, String unit, String[] perGroup) {
        addVar(name, edim, descr, perGroup);
        level(edim).get(name).unit = unit;
        level(edim).get(name).coeff = true;
    }

    public void addCoeffVar(String name, int edim, String descr, int[] powers, String[] perGroup) {
        addVar(name, edim, descr, perGroup);
        level(edim).get(name).powers = powers == null ? null : powers.clone();
        level(edim).get(name).coeff = true;
    }

    public void addCoeffVar(String name, int edim, String descr, CoeffSpec spec, String[] perGroup) {
        addCoeffVar(name, edim, descr, spec == null ? null : spec.getUnit(), perGroup);
        if (spec != null)
            level(edim).get(name).powers = spec.getBasePowers();
    }

    /** The coefficient variable of the mode's coefficient name: its plain value in each group. */
    public void addCoeffVar(String name, int edim, CoeffSpec spec) {
        Coeff c = getEqu(edim).get(name);
        String[] values = new String[getEqu(edim).length()];
        for (int g = 0; g < values.length; g++)
            values[g] = c == null ? "0" : c.get(g).getPlain(0, 0);
        addCoeffVar(name, edim, spec == null ? "" : spec.getDescr(), spec, values);
    }

    public void removeCoeffVar(String name, int edim) {
        level(edim).remove(name);
    }

    /**
     * Defines the components name+coordinate of a vector coefficient of the mode, one row per
     * coordinate.
     */
    public void addVector(String name, int edim, String descr) {
        String[] coords = app.getSDim().sDimCompute();
        ApplEqu equ = getEqu(edim);
        Coeff c = equ.get(name);
        String[] comps = new String[coords.length];
        for (int k = 0; k < coords.length; k++) {
            comps[k] = name + coords[k];
            if (c == null)
                continue;
            String[] values = new String[equ.length()];
            for (int g = 0; g < values.length; g++) {
                CoeffValue v = c.get(g);
                values[g] = k < v.length() ? v.getPlain(k, 0) : "0";
            }
            addCoeffVar(comps[k], edim, descr + "#" + coords[k], c.getSpec(), values);
        }
    }

    /**
     * Defines component k (an index into the three coordinate names) of a vector coefficient of
     * the mode as the variable name+coordinate.
     */
    public void addVectorComponent(String name, int edim, String descr, int k) {
        String x = app.getSDim().getSDim()[k];
        ApplEqu equ = getEqu(edim);
        Coeff c = equ.get(name);
        String[] values = new String[equ.length()];
        for (int g = 0; g < values.length; g++) {
            CoeffValue v = c == null ? null : c.get(g);
            values[g] = v == null || k >= v.length() ? "0" : v.getPlain(k, 0);
        }
        addCoeffVar(name + x, edim, descr + "#" + x, c == null ? null : c.getSpec(), values);
    }

    /** The assigned name of a variable in a group, "0" where it is zero there. */
    public String getAssignOrZero(String name, int group, int edim) {
        return new VarDataAssignOrZero(this, group, edim).getAssignOrZero(name);
    }

    /** Like addVector, for a complex amplitude in time-harmonic analysis. */
    public void addVectorWithPhase(String name, int edim, String descr) {
        addVector(name, edim, descr);
    }

    /**
     * The expressions of a variable, one per group; null if it is not defined. This is the stored
     * array: callers write into it to change the variable.
     */
    public String[] getExpr(int edim, String name) {
        Var v = level(edim).get(name);
        return v == null ? null : v.values;
    }

    public String getDescr(int edim, String name) {
        Var v = level(edim).get(name);
        return v == null ? null : v.descr;
    }

    public void setDimension(String name, int edim, String unit) {
        if (edim < 0) {
            globals.setDimension(name, unit);
            return;
        }
        Var v = level(edim).get(name);
        if (v != null)
            v.unit = unit;
    }

    public String getDimension(int edim, String name) {
        Var v = level(edim).get(name);
        return v == null ? null : v.unit;
    }

    public void setGlobalDimension(String name, String unit) {
        globals.setDimension(name, unit);
    }

    public void setBaseDimPowers(String name, int edim, int[] powers) {
        if (edim < 0) {
            globals.setBaseDimPowers(name, powers);
            return;
        }
        Var v = level(edim).get(name);
        if (v != null)
            v.powers = powers.clone();
    }

    /** The names of all variables of all entity dimensions, and the global ones. */
    public String[] getNames() {
        ArrayList<String> n = new ArrayList<String>();
        for (int i = 0; i < levels.size(); i++)
            for (String s : levels.get(i).keySet())
                if (!n.contains(s))
                    n.add(s);
        for (String s : globals.getNames())
            if (!n.contains(s))
                n.add(s);
        return n.toArray(new String[0]);
    }

    public String[] getNames(int edim) {
        return level(edim).keySet().toArray(new String[0]);
    }

    /** Regroups the variables of an entity dimension like Equ.reorder. */
    public void reorder(int edim, int[] map) {
        for (Var v : level(edim).values()) {
            if (v.values.length == 1)
                continue; // one value for all groups stays so
            String[] n = new String[map.length];
            for (int g = 0; g < map.length; g++)
                n[g] = map[g] >= 0 && map[g] < v.values.length ? v.values[map[g]] : "0";
            v.values = n;
        }
    }

    /** Whether the mode's boundary settings are the ones for identity pairs. */
    public boolean isHandlingPair() {
        ApplEqu e = app.getSDimMax() > 0 ? app.getEqu(app.getSDimMax() - 1) : null;
        return e != null && e.handlingPairs();
    }

    /** The frame whose coordinates spatial derivatives are taken in: the mode's frame. */
    public String getFrameForDerivatives() {
        return fem.getReferenceTag();
    }

    /**
     * Sets the unit quantity of the mode's weak-constraint multipliers (the dependent variables
     * its weak-constraint property adds) in vars.
     */
    public void setWeakContraintDims(Variables vars, String unit) {
        String[] lm = weakConstraintDims();
        for (int i = 0; i < lm.length; i++)
            vars.setDimension(lm[i], unit);
    }

    /** Like setWeakContraintDims, one unit quantity per multiplier from index start on. */
    public void setWeakContraintDims(Variables vars, int start, String[] units) {
        String[] lm = weakConstraintDims();
        for (int i = 0; i < units.length && start + i < lm.length; i++)
            vars.setDimension(lm[start + i], units[i]);
    }

    private String[] weakConstraintDims() {
        WeakConstrProp p = app.getWeakConstrProp();
        if (p == null || p.get().equals("off"))
            return new String[0];
        return p.getDim(app);
    }

    /**
     * Which dependent variables have first spatial derivatives (the subclasses exclude those whose
     * elements have none); all by default.
     */
    protected boolean[] addDerivativeVariable(String[] dims) {
        boolean[] b = new boolean[dims.length];
        java.util.Arrays.fill(b, true);
        return b;
    }

    /** Which dependent variables have second spatial derivatives; all by default. */
    protected boolean[] addDerivativeDerivativeVariable(String[] dims) {
        boolean[] b = new boolean[dims.length];
        java.util.Arrays.fill(b, true);
        return b;
    }

    /** The unit quantities of the dependent variables and variables, for plots. */
    public Variables getDimDescr() {
        return new Variables();
    }

    public String[] getScalarPlotNames(int edim) {
        return new String[0];
    }

    public String[] getScalarPlotDescr(int edim) {
        return new String[0];
    }

    public String[] getGlobalPlotNames() {
        return new String[0];
    }

    /** The default expression of the plots on entity dimension edim; none by default. */
    public String getScalarPlotDefaults(int edim) {
        return null;
    }

    /** The vector plots on entity dimension edim: name to components; none by default. */
    public Variables getVectorPlotData(int edim) {
        return new Variables();
    }

    /** The name of the default vector plot on entity dimension edim; none by default. */
    public String getVectorPlotDefaults(int edim) {
        return null;
    }

    /**
     * For each group of the boundary settings b: "u" or "d" when all its boundaries lie between two
     * domains and the mode is on in only the up or only the down one, else "".
     */
    private String[] sides(ApplEqu b) {
        String[] side = new String[b.length()];
        ApplEqu dom = app.getSDimMax() > b.getEDim() ? app.getEqu(b.getEDim() + 1) : null;
        int[][] ud = fem == null || dom == null ? new int[2][0] : fem.getUD(); // down, up
        boolean[] used = dom == null ? null : dom.getUsage();
        int[] ind = b.getInd();
        for (int i = 0; i < ind.length; i++) {
            if (ind[i] < 0 || ind[i] >= side.length)
                continue;
            String s = "";
            if (i < ud[0].length && Math.min(ud[0][i], ud[1][i]) >= 0 && Math.max(ud[0][i], ud[1][i]) < used.length
                    && used[ud[0][i]] != used[ud[1][i]])
                s = used[ud[1][i]] ? "u" : "d";
            side[ind[i]] = side[ind[i]] == null || side[ind[i]].equals(s) ? s : "";
        }
        for (int g = 0; g < side.length; g++)
            if (side[g] == null)
                side[g] = "";
        return side;
    }

    /**
     * Completes the variables for the equation step: the coefficient variables of every variable
     * coefficient not defined yet (vector components named name+coordinate), and on the
     * boundaries the components n+coordinate of the outward unit normal (the solver's nx, ny, nz;
     * on a border between a domain of the mode and one where it is off, the outward normal of the
     * mode's side, unx or dnx, so that a coupling's two modes have opposite normals there).
     * The derivatives of the dependent variables (ux, uxy, ...) are the solver's own names and
     * need no definition.
     */
    void addStandardVariables() {
        String[] coords = app.getSDim().sDimCompute();
        int bnd = app.getNSDims() - 1;
        ApplEqu b = bnd >= 0 && bnd < levels.size() ? app.getEqu(bnd) : null;
        String[] side = b == null ? null : sides(b);
        for (int k = 0; b != null && k < coords.length; k++) {
            String[] values = new String[b.length()];
            for (int g = 0; g < values.length; g++)
                values[g] = side[g] + "n" + coords[k];
            if (!level(bnd).containsKey("n" + coords[k]))
                addVar("n" + coords[k], bnd, "Normal_vector#" + coords[k], values);
        }
        for (int edim = 0; edim < levels.size(); edim++) {
            ApplEqu equ = app.getEqu(edim);
            if (equ == null)
                continue;
            String[] names = equ.getNames();
            for (int i = 0; i < names.length; i++) {
                Coeff c = equ.get(names[i]);
                if (!c.getSpec().isVariable() || level(edim).containsKey(names[i]))
                    continue;
                int rows = c.getDefault().length();
                if (rows == 1) {
                    addCoeffVar(names[i], edim, c.getSpec());
                } else if (rows == coords.length) {
                    for (int k = 0; k < coords.length; k++) {
                        if (level(edim).containsKey(names[i] + coords[k]))
                            continue;
                        String[] values = new String[equ.length()];
                        for (int g = 0; g < values.length; g++) {
                            CoeffValue v = c.get(g);
                            values[g] = k < v.length() ? v.getPlain(k, 0) : "0";
                        }
                        addCoeffVar(names[i] + coords[k], edim, c.getSpec().getDescr() + "#" + coords[k],
                            c.getSpec(), values);
                    }
                }
            }
        }
    }

    /** Copies the variables of an entity dimension into an equation system under assigned names. */
    void copyTo(int edim, Equ var) {
        for (String name : level(edim).keySet()) {
            Var v = level(edim).get(name);
            Coeff c = new Coeff(app.getAssign(name), new ScalarCoeffSpec(v.descr));
            for (int g = 0; g < Math.max(v.values.length, var.length()); g++) {
                // a one-value variable holds for every group
                String e = g < v.values.length ? v.values[g] : v.values.length == 1 ? v.values[0] : null;
                c.set(g, new CoeffValue(e == null ? "0" : e));
            }
            var.set(app.getAssign(name), c);
        }
    }

    /** The global variables under assigned names. */
    Variables getGlobalVariables() {
        Variables r = new Variables();
        for (String n : globals.getNames()) {
            r.set(app.getAssign(n), globals.getScalarValue(n), globals.getDescr(n));
            if (globals.getDimension(n) != null)
                r.setDimension(app.getAssign(n), globals.getDimension(n));
        }
        return r;
    }
}
