package com.mivalio.mems;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.VarData;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.util.FlArrayUtil;

/**
 * The phase-field part of two-phase flow (Cahn-Hilliard): the phase-field function phi is -1 in
 * fluid 1 and 1 in fluid 2, with the help variable psi:
 * d(phi)/dt + u.grad(phi) = div(gamma*lam/epsilon^2*grad(psi)), gamma = chi*epsilon^2,
 * psi = -div(epsilon^2*grad(phi)) + (phi^2-1)*phi + epsilon^2/lam*df/dphi,
 * lam = 3*epsilon*sigma/sqrt(8) the mixing energy density; div(u*phi) instead of u.grad(phi) for
 * the conservative form. The chemical potential G = lam*psi/epsilon^2 gives the surface tension
 * force G*grad(phi). In the initialization analysis (init_time) the flow does not act.
 */
public class PhaseFieldUtil {

    /**
     * Writes the phase-field equations of every group into rows pf[0] (phi) and pf[1] (psi) of equ
     * (general form); prop names the two-phase property ("pfcons" or "pfnoncons").
     */
    public static void equCompute(FemEqu equ, ApplEqu nsEqu, ApplMode app, int[] pf, String prop, String[] vel) {
        String[] dim = equ.getDim();
        String phi = dim[pf[0]];
        String psi = dim[pf[1]];
        String[] x = app.getSDim().sDimCompute();
        String r = app.getSDim().getRadialAxis();
        boolean transport = !app.getAnalysisProp().equals("init_time");
        boolean cons = app.getProp(prop).equals("pfcons");
        // gamma*lam/epsilon^2 = chi*lam
        String mobility = app.getAssign("chi") + "*" + app.getAssign("lam");
        String eps2 = app.getAssign("epsilon") + "^2";
        String convection = "";
        for (int j = 0; j < x.length; j++)
            convection += "+" + vel[j] + "*" + phi + x[j];
        for (int g = 0; g < equ.length(); g++) {
            if (!app.getAnalysisProp().equals("static")) {
                equ.get("da").get(g).set(FlArrayUtil.rowCol2Idx(dim.length, pf[0], pf[0]), r);
                equ.get("da").get(g).set(FlArrayUtil.rowCol2Idx(dim.length, pf[1], pf[1]), "0");
            }
            CoeffValue ga = equ.get("ga").get(g);
            for (int j = 0; j < x.length; j++) {
                ga.set(pf[0], j, r + "*(" + (transport && cons ? vel[j] + "*" + phi : "") + "-" + mobility + "*" + psi
                    + x[j] + ")");
                ga.set(pf[1], j, "-" + r + "*" + eps2 + "*" + phi + x[j]);
            }
            CoeffValue f = equ.get("f").get(g);
            f.set(pf[0], transport && !cons ? "-" + r + "*(" + convection + ")" : "0");
            f.set(pf[1], r + "*(" + psi + "-(" + phi + "^2-1)*" + phi + "-" + eps2 + "/" + app.getAssign("lam") + "*"
                + nsEqu.getAssignOrZero("dfdphi", g) + ")");
        }
    }

    /** The initial phase field of each group: -1 where fluid 1 starts (startfluid 1), 1 for fluid 2. */
    public static void computeInit(FemEqu equ, ApplEqu nsEqu, int[] pf) {
        for (int g = 0; g < equ.length(); g++) {
            equ.get("init").get(g).set(pf[0], nsEqu.get("startfluid").get(g).getPlain().equals("2") ? "1" : "-1");
            equ.get("init").get(g).set(pf[1], "0");
        }
    }

    /** The maximum mesh element size hmax, as for the level set. */
    public static Elem elemCompute(Fem fem, NavierStokes app) {
        return LevelSetUtil.elemCompute(fem, app);
    }

    /**
     * The phase-field variables: lam, the chemical potential G, the volume fraction Vf of fluid 2,
     * the surface tension force Fst and the external force Fext (the part of G*grad(phi) from
     * df/dphi), and the interface normal and curvature.
     */
    public static void varData(NavierStokes app, String[] phipsi, VarData vd) {
        int top = app.getSDimMax();
        int n = app.getEqu(top).length();
        String phi = phipsi[0];
        String[] x = app.getSDim().sDimCompute();
        vd.addVar("lam", top, "Mixing_energy_density", LevelSetUtil.fill(n,
            "3*" + app.getAssign("epsilon") + "*" + app.getAssign("sigma") + "/sqrt(8)"));
        vd.addVar("G", top, "Chemical_potential", LevelSetUtil.fill(n,
            app.getAssign("lam") + "*" + phipsi[1] + "/" + app.getAssign("epsilon") + "^2"));
        vd.addVar("Vf", top, "Volume_fraction_of_fluid_x#2", LevelSetUtil.fill(n, "min(max((1+" + phi + ")/2,0),1)"));
        for (int j = 0; j < x.length; j++) {
            vd.addVar("Fst" + x[j], top, "Surface_tension_force_x#" + x[j], LevelSetUtil.fill(n,
                "(" + app.getAssign("G") + "-" + app.getAssign("dfdphi") + ")*" + phi + x[j]));
            vd.setDimension("Fst" + x[j], top, "force/volume");
            vd.addVar("Fext" + x[j], top, "External_force_x#" + x[j], LevelSetUtil.fill(n,
                app.getAssign("dfdphi") + "*" + phi + x[j]));
            vd.setDimension("Fext" + x[j], top, "force/volume");
        }
        LevelSetUtil.addInterfaceVars(app, phi, vd);
    }
}
