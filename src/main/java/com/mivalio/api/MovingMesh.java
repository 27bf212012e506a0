/*
 * Sets up a moving-mesh mode whose dependent variables are displacements: "d" followed by each
 * space coordinate. It works on two levels, boundaries (one below the space dimension) and
 * domains. appSpec declares a type and a prescribed displacement d0 on both levels. applEqu builds
 * one Settings per level in the order getEDims reports them. Settings.defaults makes domains free
 * and boundaries fixed, with a zero d0. Settings.compute turns each group's type into a Laplace
 * coefficient c or into constr and constrf expressions.
 */
package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;

/**
 * Moving mesh (arbitrary Lagrangian-Eulerian): the mesh displacements dx, dy, dz, smoothed by a
 * Laplace equation in free domains and given in prescribed domains and on boundaries.
 */
public class MovingMesh extends ApplMode {
    private static final long serialVersionUID = 1L;

    public MovingMesh(EmptyApplModeArgs args) {
        // The number of space dimensions comes from the space-dimension type here, and from the
        // first frame in the other constructor; defaultDim and appSpec size everything from it.
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public MovingMesh(ApplModeArgs args) {
        super(args, args.frames.get(0).getNSDims());
    }

    public String getName() {
        return "Moving_Mesh";
    }

    public String defaultAbbrev() {
        return "ale";
    }

    public String[] defaultDim(int n) {
        // One displacement per space coordinate, each prefixed with d: coordinates x, y give dx,
        // dy.
        String[] x = getSDim().sDimCompute();
        String[] d = new String[x.length];
        for (int i = 0; i < d.length; i++)
            d[i] = "d" + x[i];
        return d;
    }

    public int[] getEDims() {
        // The boundary level comes first and then the domain level, e.g. {2, 3} in 3D; applEqu
        // creates its Settings in this same order.
        return new int[] {getSDimMax() - 1, getSDimMax()};
    }

    public ApplProp[] defaultApplProp() {
        return applProps("transient", "laplace");
    }

    /** The analysis (static or transient) and the mesh smoothing. */
    public ApplProp[] applProps(String analysis, String smoothing) {
        return new ApplProp[] {
            new ApplProp("analysis", "Analysis_type", new String[] {"static", "transient"},
                new String[] {"Stationary", "Transient"}, analysis),
            new ApplProp("smoothing", "Smoothing_method", new String[] {"laplace"},
                new String[] {"Laplace"}, smoothing)};
    }

    /** Like applProps, with the constraint type (ideal or non-ideal) instead of weak constraints. */
    public ApplProp[] applPropNoWeakConstr(String analysis, String smoothing, String constrType) {
        ApplProp[] p = applProps(analysis, smoothing);
        // The constraint-type property is set to constrType and appended after the analysis and
        // smoothing properties, giving three properties.
        ApplProp c = getConstrTypeProp();
        c.set(constrType);
        return new ApplProp[] {p[0], p[1], c};
    }

    public AppSpec appSpec() {
        int sd = getSDimMax();
        AppSpec s = new AppSpec(sd, getDim().length);
        s.add(sd, "type", new ScalarCoeffSpec("Domain_type"));
        // d0 is a single column with one entry per space dimension, in length units, on both
        // domains and boundaries.
        s.add(sd, "d0", new FullCoeffSpec(getNSDims(), 1, "Prescribed_displacement"), "length");
        s.add(sd - 1, "type", new ScalarCoeffSpec("Boundary_condition"));
        s.add(sd - 1, "d0", new FullCoeffSpec(getNSDims(), 1, "Prescribed_displacement"), "length");
        return s;
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        return new ApplEqu[] {new Settings(this, spec, getSDimMax() - 1), new Settings(this, spec, getSDimMax())};
    }

    /**
     * Domains of type free smooth the displacement (Laplace: c = 1); domains and boundaries of
     * type prescribed constrain it to d0; fixed boundaries to zero; free boundaries get nothing.
     */
    static class Settings extends ApplEqu {
        private static final long serialVersionUID = 1L;

        Settings(ApplMode mode, AppSpec spec, int edim) {
            super(mode, spec, edim);
        }

        public void defaults(SDim sdim) {
            int n = app.getNSDims();
            get("type").setDefault(new CoeffValue(getEDim() == app.getSDimMax() ? "free" : "fixed"));
            // d0 defaults to a zero vector, so a group set to prescribed without editing d0 holds
            // the displacement at zero.
            String[] z = new String[n];
            java.util.Arrays.fill(z, "0");
            get("d0").setDefault(new CoeffValue(z));
        }

        public void compute(Fem fem, FemEqu fe) {
            String[] d = dimCompute();
            Coeff type = get("type");
            // Only domains can take the free branch; a boundary whose type is free matches neither
            // branch and gets no coefficients.
            boolean dom = getEDim() == app.getSDimMax();
            for (int g = 0; g < length(); g++) {
                String t = type.get(g).get();
                // Type values are compared in the parenthesized form that get() returns, not as
                // stored in defaults.
                if (dom && t.equals("(free)")) {
                    // Identity c of size d.length squared gives the Laplace smoothing; in 2D with
                    // dx, dy it is {1, 0, 0, 1} in row-major order.
                    String[] c = new String[d.length * d.length];
                    for (int i = 0; i < d.length; i++)
                        for (int j = 0; j < d.length; j++)
                            c[i * d.length + j] = i == j ? "1" : "0";
                    fe.get("c").set(g, new CoeffValue(c));
                } else if (t.equals("(prescribed)") || t.equals("(fixed)")) {
                    String[] c = new String[d.length];
                    String[] cf = new String[d.length];
                    CoeffValue d0 = get("d0").get(g);
                    for (int i = 0; i < d.length; i++) {
                        // Fixed ignores d0 and always uses 0; a d0 with fewer entries than
                        // variables also fills the missing components with 0.
                        String v = t.equals("(fixed)") || i >= d0.length() ? "0" : d0.getPlain(i, 0);
                        // Each constraint reads value minus variable, which is zero when
                        // satisfied: prescribed d0 = {0.1, 0} in 2D gives 0.1-dx and 0-dy, and
                        // constrf wraps each of them in test(...).
                        c[i] = v + "-" + d[i];
                        cf[i] = "test(" + c[i] + ")";
                    }
                    fe.get("constr").set(g, new CoeffValue(c));
                    fe.get("constrf").set(g, new CoeffValue(cf));
                }
            }
        }
    }
}
