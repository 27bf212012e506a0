/*
 * Builds the boundary-condition formulas shown as HTML rows in the mixture model's equation
 * dialog. The row count is fixed in the constructor from the turbulence and interfacial settings,
 * and update must pass setEqu the same number of rows. update reads the dialog's local equation
 * for the first selected boundary. It picks the velocity and turbulence rows from the boundary
 * type and subtype, and the phase and number density rows from the phase type, then emits them in
 * that order.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.util.FlStringList;

public class MixtureModel_BndDescr extends EquDescription
{
    private ApplMode app;
    private EquDlg dlg;

    /**
     * Row count: with k-epsilon and interfacial both on it is 4, with both off it is 2, and with
     * exactly one on it is 3, matching the rows update adds.
     */
    public MixtureModel_BndDescr(ApplMode app, EquDlg dlg) {
        // One row for the flow, one for the dispersed phase, plus turbulence and number density rows when active
        super((
                app.getProp("interfacial").equals("on") && ((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon") ? 4 : (!((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon") && !app.getProp("interfacial").equals("on") ? 2 : 3)
        ));
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // Every formula starts empty, so a case with no match still yields a row, just a blank
        // one.
        String velEqu = "";
        String turbEqu = "";
        String phaseEqu = "";
        String phaseType = "";
        String type = "";
        String subType = "";
        String turbInletType = "";
        String wallDistType = "";
        String numberType = "";
        String interiorTurbType = "";
        String numberEqu = "";
        boolean turbulent = ((CfdApplMode) this.app).getTurbulenceModel().equals("k-epsilon");
        Equ localEqu = this.dlg.getLocalEqu();
        int[] selInd = this.dlg.getSelInd();
        String viscosity;
        // Under k-epsilon the viscosity shown adds the turbulent part to the molecular one.
        if (turbulent)
            viscosity = "(η + η<sub>T</sub>)";
        else
            viscosity = "η";
        String phi = "\u0278";
        // With nothing selected, no coefficient is read and every row stays empty.
        if (selInd.length > 0) {
            Coeff typeCoeff = localEqu.get("type");
            Coeff phaseCoeff = localEqu.get("gtype");
            Coeff numberCoeff = localEqu.get("gctype");
            Coeff wallDistCoeff = localEqu.get("dwType");
            Coeff turbInletCoeff = localEqu.get("TinType");
            Coeff interiorTurbCoeff = localEqu.get("turbtype");
            if (typeCoeff != null)
                type = typeCoeff.get(selInd[0]).get();
            if (typeCoeff != null)
                type = typeCoeff.get(selInd[0]).get();
            Coeff subTypeCoeff;
            // The boundary type decides which coefficient holds the subtype. For (sym) with no
            // symtype coefficient, the subtype falls back to (sym) itself.
            if (type.equals("(walltype)"))
                subTypeCoeff = localEqu.get("walltype");
            else if (type.equals("(inlet)"))
                subTypeCoeff = localEqu.get("intype");
            else if (type.equals("(outlet)"))
                subTypeCoeff = localEqu.get("outtype");
            else if (type.equals("(open)"))
                subTypeCoeff = localEqu.get("opentype");
            else if (type.equals("(sym)"))
                subTypeCoeff = localEqu.get("symtype");
            else if (type.equals("(stress)"))
                subTypeCoeff = localEqu.get("stresstype");
            else if (type.equals("(int)"))
                subTypeCoeff = localEqu.get("inttype");
            else
                subTypeCoeff = null;
            if (subTypeCoeff != null) {
                subType = subTypeCoeff.get(selInd[0]).get();
            } else if (type.equals("(sym)")) {
                subType = "(sym)";
            }
            if (phaseCoeff != null) {
                phaseType = phaseCoeff.get(selInd[0]).get();
            }
            if (wallDistCoeff != null) {
                // These four settings use only the first entry, getPlain(0, 0), of the selected
                // boundary's value.
                wallDistType = wallDistCoeff.get(selInd[0]).getPlain(0, 0);
            }
            if (turbInletCoeff != null) {
                turbInletType = turbInletCoeff.get(selInd[0]).getPlain(0, 0);
            }
            if (numberCoeff != null) {
                numberType = numberCoeff.get(selInd[0]).getPlain(0, 0);
            }
            if (interiorTurbCoeff != null) {
                interiorTurbType = interiorTurbCoeff.get(selInd[0]).getPlain(0, 0);
            }
        }
        // Slip and symmetry share the normal-velocity formula and the zero-flux turbulence
        // formulas.
        if (subType.equals("(slip)") || subType.equals("(sym)")) {
            velEqu = "<b>u</b>∙<b>n</b> = 0";
            turbEqu = "<b>n</b>∙[(" + viscosity + "/σ<sub>k</sub>)" + "∇" + "k - " + "ρ" + "<b>u</b>k" + "] = 0, <b>n</b>" + '∙' + "[(" + viscosity + "/σ<sub>" + "ε" + "</sub>)" + "∇" + "ε" + " - " + "ρ" + "<b>u</b>" + "ε" + "] = 0";
        } else if (subType.equals("(noslip)")) {
            velEqu = "<b>u</b> = 0";
        } else if (subType.equals("(uv)")) {
            velEqu = "<b>u</b> = <b>u</b><sub>0</sub>";
            turbEqu = "<b>n</b>∙∇k = 0, <b>n</b>∙∇" + "ε" + " = 0";
            // Zero-gradient turbulence is the default. Inlet boundaries, or interior boundaries
            // marked inlet, instead fix k and epsilon: from k0 and epsilon0 when k0d0 is chosen,
            // and otherwise from intensity I_T and length scale L_T.
            if ((type.equals("(int)") && interiorTurbType.equals("inlet")) || type.equals("(inlet)")) {
                if (turbInletType.equals("k0d0")) {
                    turbEqu = "k = k<sub>0</sub>, " + "ε" + " = " + "ε" + "<sub>0</sub>";
                } else {
                    String turbIntensity = "(3I<sub>T</sub><sup>2</sup>/2)(<b>u</b><sub>0</sub>∙<b>u</b><sub>0</sub>)";
                    turbEqu = "k = " + turbIntensity + ", " + "ε" + " = C<sub>" + "μ" + "</sub><sup>0.75</sup>[" + turbIntensity + "]<sup>1.5</sup>/L<sub>T</sub>";
                }
            }
        } else if (subType.equals("(p)")) {
            velEqu = "[" + viscosity + "(" + '∇' + "<b>u</b> + " + '∇' + "<b>u</b><sup>T</sup>)]<b>n</b> = 0, p = p<sub>0</sub>";
            // For pressure conditions, only a boundary of type (inlet) fixes k and epsilon; an
            // interior boundary does not, unlike in the velocity case.
            if (type.equals("(inlet)")) {
                if (turbInletType.equals("k0d0")) {
                    turbEqu = "k = k<sub>0</sub>, " + "ε" + " = " + "ε" + "<sub>0</sub>";
                } else {
                    String turbIntensity = "(3I<sub>T</sub><sup>2</sup>/2U<sub>ref</sub><sup>2</sup>)";
                    turbEqu = "k = " + turbIntensity + ", " + "ε" + " = C<sub>" + "μ" + "</sub><sup>0.75</sup>[" + turbIntensity + "]<sup>1.5</sup>/L<sub>T</sub>";
                }
            } else {
                turbEqu = "<b>n</b>∙∇k = 0, <b>n</b>∙∇" + "ε" + " = 0";
            }
        } else if (subType.equals("(novisc)")) {
            velEqu = "[" + viscosity + "(" + '∇' + "<b>u</b> + " + '∇' + "<b>u</b><sup>T</sup>)]<b>n</b> = 0";
            turbEqu = "<b>n</b>∙∇k = 0, <b>n</b>∙∇" + "ε" + " = 0";
        } else if (subType.equals("(ax)")) {
            velEqu = this.app.getSDim().getRadialAxis() + " = 0";
        } else if (subType.equals("(wall)")) {
            // velEqu is still empty here, so it becomes just the wall formula. The epsilon row
            // depends on whether the wall distance type is dw, which also appends the definition
            // of the scaled wall distance.
            velEqu = velEqu + "<b>n</b>∙<b>u</b> = 0, <b>K</b> = [" + "ρ" + "C<sub>" + "μ" + "</sub><sup>0.25</sup>k<sup>0.5</sup>/(ln(δ<sub>w</sub><sup>+</sup>)/" + "κ" + " + 5.5)]<b>u</b>";
            String epsilonPrefix = "<b>n</b>∙∇k = 0,   " + "ε" + " = ";
            String epsilonEqu;
            if (wallDistType.equals("dw")) {
                epsilonEqu = epsilonPrefix + "C<sub>" + "μ" + "</sub><sup>0.75</sup>k<sup>1.5</sup>/(" + "κ" + "δ<sub>w</sub>)";
            } else {
                epsilonEqu = epsilonPrefix + "ρC<sub>" + "μ" + "</sub>k<sup>2</sup>/(" + "κ" + "δ<sub>w</sub><sup>+</sup>" + viscosity + ")";
            }
            turbEqu = epsilonEqu + ",  where <b>K</b> = [" + viscosity + "(" + '∇' + "<b>u</b> + (" + '∇' + "<b>u</b>)<sup>T</sup>)]<b>n</b>";
            if (wallDistType.equals("dw")) {
                turbEqu = turbEqu + ", and δ<sub>w</sub><sup>+</sup> = δ<sub>w</sub> ρC<sub>" + "μ" + "</sub><sup>0.25</sup>k<sup>0.5</sup>/" + viscosity;
            }
        } else if (subType.equals("(cont)")) {
        }
        // Type (C) fixes the fraction and gives the number density either as n0 or from the
        // fraction and diameter d. (Nc) sets rows only under turbulence, and (N) prescribes the
        // fluxes N_phi and N_n.
        if (phaseType.equals("(C)")) {
            phaseEqu = phi + "<sub>d</sub> = " + phi + "<sub>d</sub><sup>0</sup>";
            if (numberType.equals("n"))
                numberEqu = "n = n<sub>0</sub>";
            else
                numberEqu = "n = 6" + phi + "<sub>d</sub><sup>0</sup>/(" + "π" + "d<sup>3</sup>)";
        } else if (phaseType.equals("(Nc)")) {
            if (turbulent) {
                phaseEqu = "∇" + phi + "<sub>d</sub>" + '∙' + "<b>n</b> = 0";
                numberEqu = "∇n∙<b>n</b> = 0";
            }
        } else if (phaseType.equals("(N0)")) {
            phaseEqu = "<b>u</b><sub>d</sub>∙<b>n</b> = 0";
        } else if (phaseType.equals("(ax)")) {
            phaseEqu = this.app.getSDim().getRadialAxis() + " = 0";
        } else if (phaseType.equals("(N)")) {
            phaseEqu = "-<b>n</b>∙(" + phi + "<sub>d</sub><b>u</b><sub>d</sub>) = N<sub>" + phi + "</sub>";
            numberEqu = "-<b>n</b>∙(n<b>u</b><sub>d</sub>) = N<sub>n</sub>";
        }
        // Rows go in the order velocity, turbulence, phase, number density. The turbulence row is
        // added only under k-epsilon and the number density row only with interfacial on, as
        // counted in the constructor.
        FlStringList list = new FlStringList(new String[]{velEqu});
        if (turbulent)
            list.add(turbEqu);
        list.add(phaseEqu);
        if (this.app.getProp("interfacial").equals("on"))
            list.add(numberEqu);
        this.setEqu(list.toArray());
    }
}
