package com.mivalio.mems;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.cfd.ASCompute;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.util.FlArrayUtil;

import java.util.HashMap;

/**
 * The level-set part of two-phase flow: the level-set function phi is 0 in fluid 1 and 1 in fluid
 * 2, and the interface is where it is 0.5. It is moved with the flow and kept a smooth step of
 * thickness epsilon by the reinitialization term:
 * d(phi)/dt + u.grad(phi) = gamma*div(epsilon*grad(phi) - phi*(1-phi)*n), n = grad(phi)/|grad(phi)|,
 * with div(u*phi) instead of u.grad(phi) for the conservative form. In the initialization analysis
 * (init_time) only the reinitialization term acts.
 */
public class LevelSetUtil {

    /**
     * Writes the level-set equation of every group into row ls of equ (general form); prop names
     * the two-phase property ("cons" or "noncons"), vel the velocity components.
     */
    public static void equCompute(Fem fem, FemEqu equ, ApplEqu nsEqu, ApplMode app, int ls, String prop,
                                  String[] vel) {
        String[] dim = equ.getDim();
        String phi = dim[ls];
        String[] x = app.getSDim().sDimCompute();
        String r = app.getSDim().getRadialAxis();
        boolean transport = !app.getAnalysisProp().equals("init_time");
        boolean cons = app.getProp(prop).equals("cons");
        String gamma = app.getAssign("gamma");
        String eps = app.getAssign("epsilon");
        String h = app.getSizeName(fem);
        String[] ueff = new String[x.length];
        String sdTest = "";
        String convection = "";
        for (int j = 0; j < x.length; j++) {
            ueff[j] = app.getAssign(new String[] {"u_eff", "v_eff", "w_eff"}[j]);
            sdTest += (j > 0 ? "+" : "") + "nojac(" + ueff[j] + ")*" + phi + x[j];
            convection += "+" + vel[j] + "*" + phi + x[j];
        }
        for (int g = 0; g < equ.length(); g++) {
            if (!app.getAnalysisProp().equals("static"))
                equ.get("da").get(g).set(FlArrayUtil.rowCol2Idx(dim.length, ls, ls), r);
            CoeffValue ga = equ.get("ga").get(g);
            for (int j = 0; j < x.length; j++) {
                String flux = gamma + "*(" + phi + "*(1-" + phi + ")*nojac(" + app.getAssign("norm" + x[j]) + ")-"
                    + eps + "*" + phi + x[j] + ")";
                if (transport && cons)
                    flux = vel[j] + "*" + phi + "+" + flux;
                ga.set(ls, j, r + "*(" + flux + ")");
            }
            equ.get("f").get(g).set(ls, transport && !cons ? "-" + r + "*(" + convection + ")" : "0");

            CoeffValue weak = equ.get("weak").get(g);
            String res = app.getAssign("res_" + phi);
            if (nsEqu.get("sdlson").get(g).get().equals("(1)"))
                weak.set(ls, weak.getPlain(ls, 0) + "+" + ASCompute.compute(phi, x, "(gls)", res, sdTest, null,
                    null, null, ueff, null, h, "1", app.getAssign("tau_ls"))[0]);
            if (nsEqu.get("cdlson").get(g).get().equals("(1)"))
                weak.set(ls, weak.getPlain(ls, 0) + "+" + ASCompute.compute(phi, x, "(sc)", res, res,
                    r + "*" + gamma + "*" + eps, null, ueff, nsEqu.get("delcd").get(g).get(), h)[0]);
        }
    }

    /** The initial level set of each group: 0 where fluid 1 starts (startfluid 1), 1 for fluid 2. */
    public static void computeInit(FemEqu equ, ApplEqu nsEqu, int ls) {
        for (int g = 0; g < equ.length(); g++)
            equ.get("init").get(g).set(ls, nsEqu.get("startfluid").get(g).getPlain().equals("2") ? "1" : "0");
    }

    /**
     * The maximum mesh element size hmax of the mode's domains (a global maximum coupling), the
     * scale of the default interface thickness.
     */
    public static Elem elemCompute(Fem fem, NavierStokes app) {
        ApplEqu eqn = app.getEqu(app.getSDimMax());
        String name = "hmaxcoeff_" + app.getAbbrev();
        Coeff c = new Coeff(name, new FullCoeffSpec(4, 1, ""));
        for (int g = 0; g < eqn.length(); g++)
            c.set(g, new CoeffValue(new String[] {app.getAssign("hmax"), "nojac(" + app.getSizeName(fem) + ")", "0",
                fem.getReferenceTag()}));
        CplEqu src = new CplEqu(app.getSDimMax());
        src.set(name, c);
        src.setInd(eqn.getInd());
        ScalarElemCpl cpl = new ScalarElemCpl();
        cpl.addSource(src, app.getSDimMax());
        HashMap global = new HashMap();
        global.put(name, Boolean.TRUE);
        cpl.setGlobal(global);
        cpl.setMaxvars(new HashMap(global));
        return cpl;
    }

    /** The level-set variables: gradient, interface normal and curvature of phi. */
    public static void varData(NavierStokes app, String phi, VarData vd) {
        addInterfaceVars(app, phi, vd);
    }

    /**
     * Adds grad[phi][x] (the gradient), grad[phi] (its norm), norm[x] (the unit normal of the
     * interface, pointing into fluid 2) and, without a turbulence model (whose kappa is the von
     * Karman constant), the curvature kappa = -div(n).
     */
    static void addInterfaceVars(NavierStokes app, String phi, VarData vd) {
        int top = app.getSDimMax();
        int n = app.getEqu(top).length();
        String[] x = app.getSDim().sDimCompute();
        String sq = "";
        for (int j = 0; j < x.length; j++) {
            vd.addVar("grad" + phi + x[j], top, "Gradient_of_x_component#" + phi + "#" + x[j], fill(n, phi + x[j]));
            vd.setBaseDimPowers("grad" + phi + x[j], top, new int[] {-1, 0, 0, 0, 0, 0, 0, 0});
            sq += "+" + phi + x[j] + "^2";
        }
        vd.addVar("grad" + phi, top, "Norm_of_gradient_of#" + phi, fill(n, "sqrt(" + sq + "+eps)"));
        vd.setBaseDimPowers("grad" + phi, top, new int[] {-1, 0, 0, 0, 0, 0, 0, 0});
        String div = "";
        for (int j = 0; j < x.length; j++) {
            vd.addVar("norm" + x[j], top, "Interface_normal_component#" + x[j],
                fill(n, app.getAssign("grad" + phi + x[j]) + "/" + app.getAssign("grad" + phi)));
            div += "+d(" + app.getAssign("norm" + x[j]) + "," + x[j] + ")";
        }
        if (app.getSDim().isAxisymmetric())
            div += "+" + app.getAssign("norm" + x[0]) + "/" + x[0];
        if (app.getTurbulenceModel().equals("None")) {
            vd.addVar("kappa", top, "Interface_curvature", fill(n, "-(" + div + ")"));
            vd.setBaseDimPowers("kappa", top, new int[] {-1, 0, 0, 0, 0, 0, 0, 0});
        }
    }

    static String[] fill(int n, String s) {
        String[] r = new String[n];
        java.util.Arrays.fill(r, s);
        return r;
    }
}
