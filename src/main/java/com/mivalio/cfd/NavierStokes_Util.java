/*
 * Builds rows of the Navier-Stokes subdomain settings dialog and defines k-epsilon variables as
 * expression strings. addToTwoPhaseSourceTab writes a header, an optional sigma row and gravity
 * rows, then passes its running row index to addTabRows. addTabRows appends force, kappadv,
 * Brinkman, thickness and artificial-diffusion rows, so all rows stay in one consecutive order.
 * turbVar reads assigned coefficient and variable names from the application mode and adds
 * turbulent viscosity, production, diffusion, source and residual expressions to a VarData object;
 * it adds nothing unless the turbulence model is k-epsilon.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.VarData;

import java.util.ArrayList;

public class NavierStokes_Util {
    /**
     * Row index i starts at 0 for the header, and each addRow uses i++, so the next free index is
     * handed to addTabRows. The sigma row appears only when the turbulence model is "None" or the
     * twophase property is "pfcons" or "pfnoncons".
     */
    public static void addToTwoPhaseSourceTab(EquTab F, EquDlg D, NavierStokes appl) {
        int sdim = appl.getSDimMax();
        /**
         * Boolean indicating whether axialsymmetry is used
         */
        boolean isAsm = appl.getSDim().isAxisymmetric();
        String sindex[] = appl.getSDim().sDimCompute();

        int i=0;
        boolean tTwoPhase = 
            appl.getProp("twophase").equals("pfcons") ||
            appl.getProp("twophase").equals("pfnoncons");
                
        F.addHeaders(i++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});

        if (appl.getTurbulenceModel().equals("None") || tTwoPhase) {
            F.addRow(i++, null, "#<html>\u03c3", new EquEdit(D, "sigma_edit", "sigma"), appl.getCoeffDescr(sdim, "sigma"));
        }
        // Axisymmetric models get a single gravity row, bound to component 0 of g but labelled
        // with sindex[1]. Otherwise there is one row per spatial dimension; for example, sdim 3
        // gives g_edit1 to g_edit3 for components 0 to 2.
        if (isAsm){
            F.addRow(i++, null, "#<html>g<sub>" + sindex[1], new EquEdit(D,"g_edit1", "g", new int[] {0} ), "Gravity_x" + '#' + sindex[1]);
        }
        else{
            for (int j = 0; j < sdim; ++j) 
                F.addRow(i++, null, "#<html>g<sub>" + sindex[j], new EquEdit(D, "g_edit" + (j + 1), "g", new int[] {j}), "Gravity_x" + '#' + sindex[j]);
        }
        addTabRows(F, D, appl, i);
    }
    /**
     * Appends rows from index i, which the caller must set past its own rows. Because i is a local
     * copy, the caller's counter is not advanced.
     */
    public static void addTabRows(EquTab F, EquDlg D, NavierStokes appl, int i) {
        int sdim = appl.getSDimMax();

        String sindex[] = appl.getSDim().sDimCompute();
        // Force coefficient names come from the default space dimension, as in F_ + outerX[0],
        // while the labels use the current names in sindex. Both arrays therefore need at least
        // two entries.
        String outerX[] = appl.getSDim().defaultSDim().sDimCompute();

        // The kappadv row needs both no turbulence model and a kappadv coefficient in the equation
        // data; a missing coefficient hides the row.
        if ((appl.getTurbulenceModel().equals("None") && appl.getEqu(sdim).get("kappadv") != null)) {
            F.addRow(i++, null, "#<html>\u03ba<sub>dv</sub>", new EquEdit(D, "kappadv_edit", "kappadv"), "Dilatational_viscosity");
        }
        F.addRow(i++, null, "#<html>F<sub>" + sindex[0] + "</sub>", new EquEdit(D, "Fx_edit", "F_" + outerX[0]), appl.getCoeffDescr(sdim, "F_" + outerX[0]));
        F.addRow(i++, null, "#<html>F<sub>" + sindex[1] + "</sub>", new EquEdit(D, "Fy_edit", "F_" + outerX[1]), appl.getCoeffDescr(sdim, "F_" + outerX[1]));

        // A missing swirl property counts as "Off". With swirl on, the third force row uses the
        // out-of-plane name instead of outerX[2]. Because of the else branch, a 3D model with
        // swirl gets only that row.
        String swirl = appl.getProp("swirl")!=null ? appl.getProp("swirl").get() : "Off";

        if (swirl.equals("On")) {
            F.addRow(i++, null, "#<html>F<sub>\u03c6</sub>", new EquEdit(D, "Fz_edit", "F_" + appl.getSDim().defaultSDim().getOutOfPlane()), appl.getCoeffDescr(sdim, "F_" + appl.getSDim().defaultSDim().getOutOfPlane()));
        } else if (sdim == 3) {
            F.addRow(i++, null, "#<html>F<sub>" + sindex[2] + "</sub>", new EquEdit(D, "Fz_edit", "F_" + outerX[2]), appl.getCoeffDescr(sdim, "F_" + outerX[2]));
        }
        if (appl.hasBrinkman()) {
            // The checkbox bound to brinkmaneqns names the porosity, permeability and source edits
            // as the controls it enables. A second setEnableControls call names kappadv_edit when
            // the weakcompflow property is not "On".
            EquCheck cb = new EquCheck(D, "brinkmaneqns_check", "brinkmaneqns", "");
            cb.setEnableControls(new String[] {"k_edit", "epsilonp_edit", "Q_edit"});
            if (!appl.getProp("weakcompflow").equals("On")) {
                cb.setEnableControls(new String[] {"kappadv_edit"});
            }
            // The checkbox row carries no edit control; the three rows after it hold the controls
            // it toggles.
            F.addRow(i++, cb, "Flow_in_porous_media_(Brinkman_equations)", (EquControl)null, "");
            F.addRow(i++, null, "#<html>\u03b5<sub>p</sub>", new EquEdit(D, "epsilonp_edit", "epsilonp"), "Porosity");
            F.addRow(i++, null, "#<html>\u03ba", new EquEdit(D, "k_edit", "k"), "Permeability");
            F.addRow(i++, null, "#Q", new EquEdit(D, "Q_edit", "Q"), "Source_term");

        }

        // Thickness
        if (appl.getSDim().getSDimType().equals("2D") && appl.isMems()) {
            // Only 2D MEMS models get the thickness edit and the SCHAON checkbox row.
            F.addRow(i++, null, "Thickness", new EquEdit(D, "thickness_edit", "thickness"), "Channel_thickness");
            EquCheck cb = new EquCheck(D, "SCHAON_edit", "SCHAON", "Shallow_Channel_Approximation");
            F.addRow(i++, null, cb, null, (EquControl)null, null);
        }
        if (appl.isMems() || appl.isPhaseField()) {
            F.addSpacing(i++);
            ArrayList my = new ArrayList();
            Object jntd=null;
            Object jntp=null;
            
            // The Navier-Stokes diffusion tab receives 6 when the inertial term is "Off" and 0
            // otherwise; the value goes straight to ArtStabEquTab.
            int cnt = (appl.getInertialTerm().equals("Off")) ? 6 : 0;

            ArtStabEquTab stab = new ArtStabEquTab(D, "adTabNS", 
                   "Navier-Stokes_Equations", "Artificial_diffusion_for_Navier-Stokes_equations", appl, cnt, 0);
            // Tabs are collected in a fixed order: level set (twophase cons or noncons), then
            // turbulence (k-epsilon or any k-omega variant), and the Navier-Stokes tab last. With
            // both extras, jnt holds three tabs in that order.
            if (appl.getTwophase().equals("cons") || appl.getTwophase().equals("noncons")) {
                my.add(new ArtStabEquTab(
                    D, "adTabTwoPhase", 
                    "Level_Set_Equation",
                    "Artificial_diffusion_for_Level_Set_equations", appl, 8, 0));                
            }
            if (appl.getTurbulenceModel().equals("k-epsilon") || appl.getTurbulenceModel().startsWith("k-omega")) {
                my.add(new ArtStabEquTab(
                    D, "adTabTurb", 
                    "Turbulence_Equations",
                    "Artificial_diffusion_for_turbulence_equations", appl, 2, 0));
            }
            
            my.add(stab);

            
            // The array is sized to the list, so toArray fills it in place as a typed array for
            // the button.
            ArtStabEquTab jnt[] = new ArtStabEquTab[my.size()];
            my.toArray(jnt);

            F.addRow(i++, null,
                new BrinkmanEnabledButton(
                    appl,
                    D, "artstab_button",
                    jnt, "Artificial_Diffusion", "Artificial_Diffusion..."), null, (EquControl)null, null);
        }
    }

    /**
     * srcetaT scales the viscosity, wall offset, destruction and time-scale terms. D is added to
     * etaT/sigma in both diffusion coefficients and divides the wall-offset expression. Kexpr and
     * Dexpr are appended to the k and epsilon residuals. mApplMode must be a CfdApplMode, since it
     * is cast for the model check.
     */
    public static void turbVar(ApplMode mApplMode, VarData F, String srcetaT, String D, String Kexpr, String Dexpr) {
        int sdim = mApplMode.getSDimMax();
        String sdimstrs[] = mApplMode.getSDim().sDimCompute();
        String axirsymmx = mApplMode.getSDim().getRadialAxis();
        String equindex[] = mApplMode.getEqu(sdim).dimCompute();
        // The first two or three dependent-variable names serve as velocity components in the
        // strain and convection terms.
        String us[] = sdim > 2? new String[] {equindex[0], equindex[1], equindex[2]} : new String[] {equindex[0], equindex[1]};
        // Mainly k-epsilon related expressions
        if (((CfdApplMode)mApplMode).getTurbulenceModel().equals("k-epsilon")) {
            CfdDimInfo dimInfo = ((CfdApplMode)mApplMode).getDimInfo();
            // Equation indices 2 and 3 locate the k and epsilon variables in equindex; only the
            // first returned index of each is used.
            int kdim = dimInfo.getEquIndices((CfdApplMode)mApplMode, 2, sdim)[0];
            int epsdim = dimInfo.getEquIndices((CfdApplMode)mApplMode, 3, sdim)[0];
            String kvar = equindex[kdim];
            String epsvar = equindex[epsdim];

            // eta_t
            String expr = srcetaT + "*" + 
                          mApplMode.getAssign("Cmu") + "*" + "exp(2*"+kvar +
                          "-" + epsvar +")";
            // The k and epsilon variables are logarithms, so exp(2*k-eps) gives k^2/epsilon. The
            // full expression reads srcetaT*Cmu*exp(2*k-eps).
            F.addVar("etaT", sdim, "Turbulent_viscosity", new String[] {expr});
            F.setDimension("etaT", sdim, "viscosity");

            // dwPlus
            Coeff dwTypeC = F.getEqu(sdim-1).get("dwType");
            // dwType and dwplus are read at the boundary level sdim-1. dwplus must have at least
            // as many entries as dwType.
            Coeff dwPlusC = F.getEqu(sdim-1).get("dwplus");
            String dwPlusVal[] = new String[dwTypeC.length()];
            for (int i=0; i<dwTypeC.length(); i++) {
                // Entries of type "(dw)" get the computed offset
                // srcetaT*dw*Cmu^(1/4)*exp(0.5*k)/D, where exp(0.5*k) is sqrt of the kinetic
                // energy. All other entries keep the user's dwplus value.
                if (dwTypeC.get(i).get().equals("(dw)")) {
                    dwPlusVal[i] = srcetaT + "*" + mApplMode.getAssign("dw") + "*" +  mApplMode.getAssign("Cmu") + "^(1/4)*exp(0.5*" + kvar + ")/" + D;
                } else {
                    dwPlusVal[i] = dwPlusC.get(i).get();
                }                 
            } 

            // The merged values are registered as the dwplus coefficient variable with its
            // existing coefficient spec.
            F.addCoeffVar("dwplus", sdim-1, "Wall_offset_in_viscous_units", 
                          mApplMode.getCoeffSpec(sdim-1, "dwplus"), dwPlusVal);

            //"Dlogd"
            // Effective turbulence diffusion coeffieients for "d"
            String dlogdExp1 = "(" + mApplMode.getAssign("etaT") + "/" + mApplMode.getAssign("sigmad") + "+" + D + ")";
                                
            // etader equals etaT*pT/k, since exp(-k) undoes the log variable; it is shared by both
            // log source terms.
            String etader = mApplMode.getAssign("etaT") + "*exp(" + 
                                 "-" + kvar + ")*" +
                                 mApplMode.getAssign("pT");
            //"Slogd"
            // source term for "log(d)" equation
            String dlogdExp2 = 
                             mApplMode.getAssign("Cd1") + "*(" +  
                             etader + 
                             ")" + "-" + 
                             mApplMode.getAssign("Cd2") + "*" +
                             srcetaT + 
                             "*exp(" + epsvar + 
                             "-" + kvar + ")";

            // Slogd is Cd1*etaT*pT/k - Cd2*srcetaT*exp(eps-k), where exp(eps-k) is epsilon/k.
            F.addVar("Dlogd", sdim, 
                     "Effective_turbulence_diffusion_coefficient_for_C#"  + epsvar,
                     new String[] {dlogdExp1});
            F.addVar("Slogd", sdim, "Source_term_for_C#"  + epsvar,
                     new String[] {dlogdExp2});
            F.setDimension("Dlogd", sdim, "viscosity");
            F.setBaseDimPowers("Slogd", sdim, new int[] {-3,1,-1,0,0,0,0,0});

            // pT
            // Turbulence kinetic energy production
            // Here it is assumed that the strain tensor is symmetric,
            // which gives
            // S_ij = 1/2*(grad(u_i)_j + grad(u_j)_i).
            String StS = "";
            // Worked example: in 2D Cartesian with sdimstrs {x,y} and us {u,v}, StS becomes
            // +2*ux^2+2*vy^2+(uy+vx)^2, which is 2*S:S for the symmetric strain.
            for (int i=0; i<sdim; ++i) {
                StS = StS +                             
                              "+2*"+us[i] + "" + sdimstrs[i] + "^2";
            }
            StS = StS +
                          "+(" + us[0] + sdimstrs[1] + "+" + us[1] + sdimstrs[0] + ")^2";

            // Axisymmetric models add the hoop term 2*u^2/r^2, with r being sdimstrs[0].
            if ( mApplMode.getSDim().isAxisymmetric() ) { 
                StS = StS +
                      "+2*" + us[0] + "^2/" + 
                      sdimstrs[0] + "^2";
            }
            // 3D adds the two cross terms that involve the third direction.
            if (sdim == 3) {
                StS = StS + 
                              "+(" + us[0] + sdimstrs[2] + "+" + us[2] + sdimstrs[0] + ")^2" +
                              "+(" + us[1] + sdimstrs[2] + "+" + us[2] + sdimstrs[1] + ")^2";
            }
            expr = StS;
            
            // pT holds only the strain product; the etaT factor is applied through etader.
            F.addVar("pT", sdim, "Turbulent_energy_production", new String[] {expr});
            F.setBaseDimPowers("pT", sdim, new int[] {0,0,-2,0,0,0,0,0});
            
            String k0s = "exp(" + kvar + ")";
            
            // Effective turbulence diffusion coeffieients for "k"
            String dlogkExp1 = "(" + mApplMode.getAssign("etaT") + "/" + mApplMode.getAssign("sigmak") + "+" + D + ")";


            // source term for "log(k)" equation
            String dlogkExp2 = 
                               etader + 
                               "-" + srcetaT + 
                             "*exp(" + epsvar + 
                               "-" + kvar + ")";

            // Slogk is etaT*pT/k - srcetaT*exp(eps-k), production minus destruction in log form.
            F.addVar("k0", sdim, "Turbulent_kinetic_energy", new String[] {k0s});
            F.addVar("Dlogk", sdim, "Effective_turbulence_diffusion_coefficient_for_C#" + kvar,
                     new String[] {dlogkExp1});
            F.addVar("Slogk", sdim, "Source_term_for_C#" + kvar,
                     new String[] {dlogkExp2});

            F.setDimension("k0", sdim, "turbulent kinetic energy");
            F.setDimension("Dlogk", sdim, "viscosity");
            F.setBaseDimPowers("Slogk", sdim, new int[] {-3,1,-1,0,0,0,0,0});

            // turbulent sources for k and eps
            String Sk = "";
            String Sd = "";
            // Sk and Sd sum d(-axirsymmx*Dlog*var_x, x) over each direction, the divergence of the
            // diffusive flux.
            for (int i=0; i<sdim; ++i) {
                Sk = Sk + "+d(-" + axirsymmx + "*" + mApplMode.getAssign("Dlogk") + "*" + 
                               kvar + "" + sdimstrs[i] + "," +
                               sdimstrs[i]+")";
                Sd = Sd + "+d(-" + axirsymmx + "*" + mApplMode.getAssign("Dlogd") + "*" + 
                               epsvar + "" + sdimstrs[i] + "," +
                               sdimstrs[i]+")";
            }
            String SgradUTgradk = "";
            String SgradUTgradd = "";
            String SgradUTgradk_factor = 
                axirsymmx + "*(-" + mApplMode.getAssign("rho") + "*(";
            String SgradUTgradd_factor = 
                axirsymmx + "*(-" + mApplMode.getAssign("rho") + "*(";
            
            // In 2D the k term becomes axirsymmx*(-rho*(+u*kx+v*ky)+Dlogk*(+kx^2+ky^2)+Slogk), and
            // the epsilon term is built the same way.
            for (int i=0; i<sdim; ++i) {
                SgradUTgradk_factor = SgradUTgradk_factor + 
                    "+" + us[i] + "*" + kvar + sdimstrs[i];
                SgradUTgradd_factor = SgradUTgradd_factor + 
                    "+" + us[i] + "*" + epsvar + sdimstrs[i];
            }
            SgradUTgradk = SgradUTgradk_factor + ")+" + mApplMode.getAssign("Dlogk") + "*(";
             
            SgradUTgradd = SgradUTgradd_factor + ")+" +  mApplMode.getAssign("Dlogd") + "*(";
             
            for (int i=0; i<sdim; ++i) {
                SgradUTgradk = SgradUTgradk + "+" + kvar + sdimstrs[i] + "^2";
                SgradUTgradd = SgradUTgradd + "+" + epsvar + sdimstrs[i] + "^2";
            }
            SgradUTgradk = SgradUTgradk + ")+" + mApplMode.getAssign("Slogk") + ")";
            SgradUTgradd = SgradUTgradd + ")+" + mApplMode.getAssign("Slogd") + ")";
                  
            String Ek = SgradUTgradk + "+" + Kexpr;
            String Ed = SgradUTgradd + "+" + Dexpr;
            // Each residual is the divergence sum minus the convection, gradient-square and source
            // terms plus the caller's extra expression, e.g. Sk-(SgradUTgradk+Kexpr).
            String res_k = Sk + "-(" + Ek + ")";
            String res_d = Sd + "-(" + Ed + ")";
            F.addVar("res_" + kvar, sdim, "Equation_residual_for_C#"+kvar, new String[] {res_k});
            F.addVar("res_" + epsvar, sdim, "Equation_residual_for_C#"+epsvar, new String[] {res_d});
            // The time-scale factor carries the same axirsymmx factor as the flux and source
            // terms.
            F.addVar("da", sdim, "Total_time_scale_factor", new String[] {axirsymmx + "*" + srcetaT});
            F.setBaseDimPowers("res_" + kvar, sdim, new int[] {-3,1,-1,0,0,0,0,0});
            F.setBaseDimPowers("res_" + epsvar, sdim, new int[] {-3,1,-1,0,0,0,0,0});
        }

    }
}
