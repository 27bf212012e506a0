/*
 * Builds, as expression strings, the coefficients of the temperature equation for the heat modes.
 * spec declares which coefficients exist at the domain and boundary levels, and equations returns
 * the Boundary and Domain settings that read them. Each compute fills the FemEqu coefficients per
 * group: da, c, be and f on domains, and h, r, q and g on boundaries. addStabilizationVars derives
 * the stabilization time scale and residual from the same domain settings, reusing the
 * viscous-heating and pressure-work builders that Domain.compute also calls.
 */
package com.mivalio.heat;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;

/**
 * Heat transfer by conduction and convection, shared by the heat modes: the coefficients of
 * the temperature equation da*dT/dt - div(k grad T) + rho*C*u.grad T = Q (times the radial
 * coordinate in axisymmetric models) and its boundary conditions, and source terms for coupled
 * flow (viscous heating, pressure work).
 */
public final class HeatComputeUtil {

    private HeatComputeUtil() {
    }

    /** The coefficients of a heat mode: domain material and flow, boundary conditions. */
    public static AppSpec spec(ApplMode mode) {
        // Domain coefficients are declared at sd and boundary coefficients at sd - 1, the same
        // levels the Domain and Boundary constructors use.
        int sd = mode.getSDimMax();
        AppSpec s = new AppSpec(sd, mode.getDim().length);
        s.add(sd, "k", "Thermal_conductivity", "thermal conductivity");
        s.add(sd, "kT", "Turbulent_thermal_conductivity", "thermal conductivity");
        s.add(sd, "rho", "Density", "density");
        s.add(sd, "C", "Heat_capacity_at_constant_pressure", "heat capacity");
        s.add(sd, "Q", "Heat_source", "volumetric heat source");
        String[] x = mode.getSDim().sDimCompute();
        String[] vel = {"u", "v", "w"};
        // All three velocity components are declared even in 1D or 2D; a component beyond the
        // computed coordinates is labeled with the geometry coordinate name instead.
        for (int i = 0; i < 3; i++)
            s.add(sd, vel[i], "Velocity_field_x#" + (i < x.length ? x[i] : mode.getSDim().getSDim()[i]), "speed");
        s.add(sd, "p", "Pressure", "pressure");
        s.add(sd, "pA", "Absolute_pressure", "pressure");
        s.add(sd, "eta", "Dynamic_viscosity", "viscosity");
        s.add(sd, "etaT", "Turbulent_viscosity", "viscosity");
        s.add(sd, "convOn", "Convection");
        s.add(sd, "QviscOn", "Viscous_heating");
        s.add(sd, "QpworkOn", "Pressure_work");
        s.add(sd, "sdon", "Streamline_diffusion");
        s.add(sd, "sdtype", new ScalarCoeffSpec("Streamline_diffusion_type"));
        s.add(sd, "cdon", "Crosswind_diffusion");
        s.add(sd, "cdtypesystem", new ScalarCoeffSpec("Crosswind_diffusion_type"));
        s.add(sd - 1, "type", new ScalarCoeffSpec("Boundary_condition"));
        s.add(sd - 1, "T0", "Temperature", "temperature");
        s.add(sd - 1, "q0", "Inward_heat_flux", "heat flux");
        s.add(sd - 1, "h", "Heat_transfer_coefficient", "heat transfer coefficient");
        s.add(sd - 1, "Tinf", "External_temperature", "temperature");
        s.add(sd - 1, "Tplus", "Dimensionless_wall_temperature"); // turbulent wall functions' q0 divides by it
        return s;
    }

    /** The settings of a heat mode: boundaries, then domains. */
    public static ApplEqu[] equations(ApplMode mode, AppSpec spec) {
        return new ApplEqu[] {new Boundary(mode, spec), new Domain(mode, spec)};
    }

    /** The domain settings and the temperature equation. */
    public static class Domain extends ApplEqu {
        private static final long serialVersionUID = 1L;

        public Domain(ApplMode mode, AppSpec spec) {
            super(mode, spec, mode.getSDimMax());
        }

        public void defaults(SDim sdim) {
            get("k").setDefault(new CoeffValue("0.6"));
            get("rho").setDefault(new CoeffValue("1000"));
            get("C").setDefault(new CoeffValue("4200"));
            get("pA").setDefault(new CoeffValue("101325"));
            get("init").setDefault(new CoeffValue("293.15"));
            get("convOn").setDefault(new CoeffValue("0"));
            get("cdtypesystem").setDefault(new CoeffValue("system"));
            get("sdtype").setDefault(new CoeffValue("gls"));
            // sdiff and udl are not declared by spec, so they exist only when a mode adds them;
            // their defaults are set only when the coefficient is present.
            if (get("sdiff") != null)
                get("sdiff").setDefault(new CoeffValue("off"));
            if (get("udl") != null)
                get("udl").setDefault(new CoeffValue("1"));
        }

        public void compute(Fem fem, FemEqu fe) {
            String r = app.getSDim().getRadialAxis();
            // Transient terms apply only when the analysis property exists and equals time.
            boolean time = app.getAnalysisProp() != null && app.getAnalysisProp().equals("time");
            String[] x = app.getSDim().sDimCompute();
            String[] vel = {"u", "v", "w"};
            for (int g = 0; g < length(); g++) {
                // Builds the volumetric heat capacity as a product string; for example, rho 1000
                // and C 4200 give 1000*4200.
                String rhoC = getAssignOrZero("rho", g) + "*" + getAssignOrZero("C", g);
                // A pseudo mode's time is a coordinate moving at the dimensionless velocity udl.
                boolean pseudo = get("udl") != null;
                // In a pseudo mode da is r*udl*rho*C; otherwise it is r*rho*C when transient and 0
                // when stationary.
                fe.get("da").set(g, new CoeffValue(pseudo ? r + "*" + getAssignOrZero("udl", g) + "*" + rhoC
                    : time ? r + "*" + rhoC : "0"));
                String k = getAssignOrZero("k", g);
                String kt = getAssignOrZero("kT", g);
                // A turbulent conductivity of "0" is left out, so k 0.6 with kT 0 gives r*(0.6);
                // any other kT is added, giving r*(k+kT).
                fe.get("c").set(g, new CoeffValue(r + "*(" + k + (kt.equals("0") ? "" : "+" + kt) + ")"));
                String[] be = new String[x.length];
                // Convection is off in a pseudo mode regardless of convOn, and then every entry of
                // be is 0.
                boolean conv = !pseudo && get("convOn").get(g).getInt() != 0;
                for (int i = 0; i < x.length; i++)
                    be[i] = conv ? r + "*" + rhoC + "*" + getAssignOrZero(vel[i], g) : "0";
                fe.get("be").set(g, new CoeffValue(new String[][] {be}));
                String f = r + "*" + getAssignOrZero("Q", g);
                // A missing sdiff counts as off, and the values off and -1 both add no species
                // enthalpy.
                String sdiff = get("sdiff") == null ? "off" : get("sdiff").get(g).getPlain();
                if (!sdiff.equals("off") && !sdiff.equals("-1")) // the enthalpy the species carry
                    f += "+" + r + "*" + getAssign("Q_spec_diff");
                if (get("QviscOn").get(g).getInt() != 0)
                    f += "+" + r + "*" + getQviscExpr(app, this, g);
                // Pressure work contains the time derivative of pressure, so it is added only in a
                // transient analysis.
                if (time && get("QpworkOn").get(g).getInt() != 0)
                    f += "+" + r + "*" + getQpWorkExpr(app, fem, velocity(g), "(lowmach)", false);
                fe.get("f").get(g).set(0, f); // the row of T; J (a radiosity) keeps its zero
            }
        }

        /**
         * Has one entry per space dimension of the mode, so unlike the be row in compute it is
         * sized by getNSDims rather than by the computed coordinates.
         */
        private String[] velocity(int g) {
            String[] vel = {"u", "v", "w"};
            String[] r = new String[app.getNSDims()];
            for (int i = 0; i < r.length; i++)
                r[i] = getAssignOrZero(vel[i], g);
            return r;
        }
    }

    /**
     * The boundary conditions: T (temperature T0), q (heat flux q0 + h*(Tinf - T)), qw (the heat
     * flux q0 a turbulent flow's wall function gives), q0 (thermal insulation), cont (continuity)
     * and ax (axial symmetry).
     */
    public static class Boundary extends ApplEqu {
        private static final long serialVersionUID = 1L;

        public Boundary(ApplMode mode, AppSpec spec) {
            super(mode, spec, mode.getSDimMax() - 1);
        }

        /**
         * Every boundary defaults to thermal insulation, while the indexed defaults 3 and 50 are
         * set to continuity; both temperatures default to 293.15.
         */
        public void defaults(SDim sdim) {
            get("type").setDefault(new CoeffValue("q0"));
            get("type").setDefault(3, new CoeffValue("cont"));
            get("type").setDefault(50, new CoeffValue("cont"));
            get("T0").setDefault(new CoeffValue("293.15"));
            get("Tinf").setDefault(new CoeffValue("293.15"));
        }

        public void compute(Fem fem, FemEqu fe) {
            String r = app.getSDim().getRadialAxis();
            Coeff type = get("type");
            for (int g = 0; g < length(); g++) {
                // Type values are compared in the parenthesized form that get returns, for example
                // "(T)". The conditions q0, cont and ax set nothing here, leaving those FemEqu
                // coefficients unchanged.
                String ty = type.get(g).get();
                if (ty.equals("(T)")) {
                    // h becomes 1, and only the first row of r, the one for T, receives T0.
                    fe.get("h").set(g, new CoeffValue("1"));
                    fe.get("r").get(g).set(0, getAssign("T0"));
                } else if (ty.equals("(q)") || ty.equals("(qw)")) { // qw: a wall function's q0
                    String h = getAssignOrZero("h", g);
                    // Both q and g are scaled by r. For example, q0 0, h 5 and Tinf 300 give q r*5
                    // and g r*(0+5*300): the flux q0 + h*(Tinf - T) split into its part in T and
                    // its constant part.
                    fe.get("q").set(g, new CoeffValue(r + "*" + h));
                    fe.get("g").get(g).set(0, r + "*(" + getAssignOrZero("q0", g) + "+" + h + "*"
                        + getAssignOrZero("Tinf", g) + ")");
                }
            }
        }
    }

    /**
     * The GLS time scale taue and the equation residual res of the temperature equation (named
     * with the suffix, e.g. "_T"), which a coupled flow's stabilization reads; a pseudo mode has
     * no convection.
     */
    public static void addStabilizationVars(ApplMode mode, Fem fem, VarData vd, String suffix, boolean pseudo) {
        int sd = mode.getSDimMax();
        ApplEqu q = mode.getEqu(sd);
        String[] x = mode.getSDim().sDimCompute();
        String T = mode.getDim()[0], r = mode.getSDim().getRadialAxis(), frame = mode.getProp("frame").get();
        boolean time = mode.getAnalysisProp() != null && mode.getAnalysisProp().equals("time");
        // The element order is capped at 5 so it can index the five columns of codes; the row of
        // codes is chosen by the number of computed coordinates.
        int order = Math.min(mode.maxSOrder(fem), 5);
        int[][] codes = {{3, 6, 30, 85, 124}, {3, 12, 56, 86, 124}, {3, 12, 27, 48, 75}};
        String[] vel = {"u", "v", "w"};
        String[] taue = new String[q.length()], res = new String[q.length()];
        for (int g = 0; g < taue.length; g++) {
            String rhoC = q.getAssignOrZero("rho", g) + "*" + q.getAssignOrZero("C", g);
            String kt = q.getAssignOrZero("kT", g);
            String k = "(" + q.getAssignOrZero("k", g) + (kt.equals("0") ? "" : "+" + kt) + ")";
            // As in Domain.compute, convection counts only outside a pseudo mode and only when
            // convOn is set.
            boolean conv = !pseudo && q.get("convOn").get(g).getInt() != 0;
            StringBuilder u = new StringBuilder(), cf = new StringBuilder(), df = new StringBuilder();
            String[] ug = new String[x.length];
            for (int j = 0; j < x.length; j++) {
                // uj is the convecting velocity, which is zero without convection, while ug keeps
                // the assigned velocity for the pressure-work term.
                String uj = conv ? q.getAssignOrZero(vel[j], g) : "0";
                ug[j] = q.getAssignOrZero(vel[j], g);
                // Outside the reference frame, the coordinate's time derivative, for example xt,
                // is subtracted from each velocity component.
                u.append(j > 0 ? "," : "").append(uj).append(frame.equals(fem.getReferenceTag()) ? "" : "-" + x[j] + "t");
                // cf collects the convective terms Tx*(rhoC*u) and df the diffusive terms -k*Txx,
                // one per coordinate; in 2D, df is -(k)*Txx-(k)*Tyy.
                cf.append("+").append(T).append(x[j]).append("*(").append(rhoC).append("*").append(uj).append(")");
                df.append("-").append(k).append("*").append(T).append(x[j]).append(x[j]);
            }
            // taue is nonzero only with streamline diffusion of type gls or supg, or with
            // crosswind diffusion. It is 1/max of a convective term 2*rhoC*sqrt(metric of u) and a
            // diffusive term, 4*k divided by the squared element size times 1/code, all wrapped in
            // nojac.
            taue[g] = q.get("sdon").get(g).getInt() != 0 && q.get("sdtype").get(g).getPlain().matches("gls|supg")
                || q.get("cdon").get(g).getInt() != 0 ? "nojac(1/max(2*" + rhoC + "*sqrt(" + fem.getEmetricName(frame)
                + "(" + u + ")),4*" + k + "/(" + mode.getSizeName(fem) + "^2*(1/" + codes[x.length - 1][order - 1] + "))))" : "0";
            // The residual moves the sources to the left side: r*(convection - Q), then minus
            // viscous heating and, when transient, minus pressure work.
            String s = r + "*(" + cf + "-" + q.getAssignOrZero("Q", g) + ")";
            if (q.get("QviscOn").get(g).getInt() != 0)
                s += "-" + r + "*" + getQviscExpr(mode, q, g);
            if (time && q.get("QpworkOn").get(g).getInt() != 0)
                s += "-" + r + "*" + getQpWorkExpr(mode, fem, ug, "(lowmach)", false);
            // The second-derivative diffusion terms are added only when the order is not 1, and
            // the time term r*rhoC*Tt only when the analysis is transient.
            res[g] = "(" + (order != 1 ? "+" + r + "*(" + df + ")" : "") + "+" + s
                + (time ? "+" + r + "*" + rhoC + "*" + T + "t" : "") + ")";
        }
        vd.addVar("taue" + suffix, sd, "GLS_time-scale", taue);
        // Records the physical dimension of taue as powers of the base units.
        vd.setBaseDimPowers("taue" + suffix, sd, new int[] {1, -1, 3, 0, 1, 0, 0, 0});
        vd.addVar("res" + suffix, sd, "Equation_residual_for_C#" + T, res);
    }

    /** The viscous heating eta*(2*sum(u_i,i^2) + sum_{i<j}(u_i,j + u_j,i)^2) of a group. */
    public static String getQviscExpr(ApplMode mode, ApplEqu equ, int group) {
        // In 2D with velocities u and v and viscosity eta, this gives
        // eta*(2*d(u,x)^2+2*d(v,y)^2+(d(u,y)+d(v,x))^2); only pairs with i<j add shear terms.
        String[] x = mode.getSDim().sDimCompute();
        String[] vel = {"u", "v", "w"};
        String[] u = new String[x.length];
        for (int i = 0; i < x.length; i++)
            u[i] = equ.getAssignOrZero(vel[i], group);
        StringBuilder sb = new StringBuilder(equ.getAssignOrZero("eta", group)).append("*(");
        for (int i = 0; i < x.length; i++)
            sb.append(i > 0 ? "+" : "").append("2*d(").append(u[i]).append(",").append(x[i]).append(")^2");
        for (int i = 0; i < x.length; i++)
            for (int j = i + 1; j < x.length; j++)
                sb.append("+(d(").append(u[i]).append(",").append(x[j]).append(")+d(").append(u[j]).append(",")
                    .append(x[i]).append("))^2");
        return sb.append(")").toString();
    }

    /**
     * The pressure work alpha_p*T*(dp/dt + u.grad p), alpha_p = -d(rho,T)/rho; in the low-Mach
     * formulation with the absolute pressure.
     */
    public static String getQpWorkExpr(ApplMode mode, Fem fem, String[] vel, String formulation, boolean ref) {
        String[] x = mode.getSDim().sDimCompute();
        String t = mode.getDim()[0];
        // The low-Mach formulation uses the absolute pressure pA and any other formulation uses p;
        // rho is read from the mode's assignments, not per group.
        String p = mode.getAssign(formulation.equals("(lowmach)") ? "pA" : "p");
        String rho = mode.getAssign("rho");
        StringBuilder sb = new StringBuilder("(-d(").append(rho).append(",").append(t).append(")/").append(rho)
            .append(")*").append(t).append("*(d(").append(p).append(",t)");
        // Adds only as many convective terms as both the coordinates and the given velocities
        // allow, so a shorter vel array drops the rest.
        for (int i = 0; i < x.length && i < vel.length; i++)
            sb.append("+").append(vel[i]).append("*d(").append(p).append(",").append(x[i]).append(")");
        return sb.append(")").toString();
    }
}
