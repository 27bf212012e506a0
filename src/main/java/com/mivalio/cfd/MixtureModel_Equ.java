/*
 * Builds string-valued PDE coefficients (da, ga, f, weak) for a two-phase mixture model, one set
 * per entry k of the coefficient lists. The rows cover mixture momentum, mixture continuity and
 * transport of the dispersed volume fraction, plus an algebraic slip equation, an interfacial-area
 * equation and k-epsilon terms when those options are set. dimCompute decides which dependent
 * variables are active, and so fixes the matrix sizes and row indices that compute writes into.
 * defaults seeds the user coefficients, and getMaterialParams links the mixture properties rho and
 * eta to their per-phase counterparts.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

/**
 * Equation assembler for the MixtureModel application mode.
 */

public class MixtureModel_Equ extends CfdApplEqu {

    /**
     * Passes the number of space dimensions to the base assembler together with the application
     * mode and spec kit.
     */
    public MixtureModel_Equ(ApplMode appl, AppSpec speckit) {
        super(appl, speckit, appl.getNSDims());
    }

    /**
     * Fills the coefficient lists in place for every index k. Row layout: rows 0..nc-1 are
     * momentum, row nc is continuity, row nc+1 is the volume fraction, row nc+2 is slip when it is
     * active, and the last row is interfacial area when that option is on.
     */
    public void compute(Fem fem, FemEqu equ) throws FlException {
        Coeff da = equ.get("da"); // PDE coefficients
        Coeff ga = equ.get("ga");
        Coeff f = equ.get("f");
        Coeff weak = equ.get("weak");

        // Size of every coefficient matrix, equal to the number of active dependent variables
        // after pruning.
        int tdim = dimCompute().length;
        int nc = app.getNSDims();
        String[] dim = dimCompute();
        String[] sndim = app.getSDim().sDimCompute();
        // Multiplies every term, so axisymmetric forms get the r-weighting from the same code path
        // used for planar geometry.
        String r = app.getSDim().getRadialAxis();
        boolean isaxi = app.getSDim().isAxisymmetric();
        // Mass (da) entries are written only for time-dependent analysis; otherwise they stay at
        // the zero entry.
        boolean transientPID = app.getAnalysisProp().equals("time");

        // slip velocity components
        String[] uslip = {getAssign("uslip"), getAssign("vslip"), getAssign("wslip")};
        // The first nc dependent variables are the velocity components handed to the stabilization
        // terms.
        String[] vel = {dim[0], dim[1]};
        if (nc > 2) {
            vel = new String[]{dim[0], dim[1], dim[2]};
        }
        // velocity of the dispersed phase
        String[] mixVel = new String[nc];
        for (int i = 0; i < nc; i++) {
            // For example, with the first variable u this gives "(u+(1-cd)*uslip)". The same
            // expression is reused as the convective velocity of the volume-fraction and
            // interfacial-area rows.
            mixVel[i] = "(" + dim[i] + "+(1-" + getAssign("cd") + ")*" + uslip[i] + ")";
        }

        String eta = getAssign("eta");
        // Under k-epsilon the turbulent viscosity is added to eta, so every viscous and
        // stabilization term below uses the effective viscosity.
        if (((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon")) {
            eta = eta + "+" + getAssign("etaT");
        }
        String hSize = app.getSizeName(fem);

        // Each k gets fresh arrays, so no expression from one index carries over to the next.
        for (int k = 0; k < length(); k++) {
            // da is flattened row-major: entry (row i, column j) sits at i*tdim+j.
            String[] daVals = FlApiUtil.zeroStringArray(tdim * tdim);
            String[][] gaVals = FlApiUtil.zeroStringArray(tdim, nc);
            String[] fVals = FlApiUtil.zeroStringArray(tdim);
            String[] weakVals = FlApiUtil.zeroStringArray(tdim);

            // momentum equations
            for (int i = 0; i < nc; i++) {
                if (transientPID) {
                    // Index i*tdim+i is the diagonal, so each velocity equation has r*rho as its
                    // time-derivative coefficient.
                    daVals[i * tdim + i] = r + "*" + getAssign("rho");
                }
                // The pressure variable (index nc) goes only on the diagonal of the flux tensor.
                // The j loop then appends to every column, including that diagonal.
                gaVals[i][i] = r + "*" + dim[nc];
                for (int j = 0; j < nc; j++) {
                    // Appends the slip-induced stress rho*cd*(1-cd)*uslip_i*uslip_j and subtracts
                    // the symmetric viscous stress eta*(du_i/dx_j+du_j/dx_i), all scaled by r.
                    gaVals[i][j] = gaVals[i][j] + "+" + r + "*" + getAssign("rho") + "*" + getAssign("cd")
                            + "*(1-" + getAssign("cd") + ")*" + uslip[i] + "*" + uslip[j] + "-" + r + "*("
                            + eta + ")*(" + dim[i] + sndim[j] + "+" + dim[j] + sndim[i] + ")";
                }
                // Opens two parentheses for the convective term. The branch below closes them
                // differently depending on geometry.
                fVals[i] = "-" + getAssign("rho") + "*" + r + "*((";
                for (int j = 0; j < nc; j++) {
                    fVals[i] = fVals[i] + "+" + dim[j] + "*" + dim[i] + sndim[j];
                }
                // For the radial row in axisymmetric geometry the gravity term is not added.
                // Instead, pressure and the hoop-stress term -2*eta*u/r are appended. For a 2D
                // planar case, row 0 becomes "-rho*r*((+u*ux+v*uy)-gx)+r*Fx" with the assigned
                // names substituted.
                if (i == 0 && isaxi) {
                    fVals[i] = fVals[i] + "))+" + dim[nc] + "-2*(" + eta + ")*" + dim[i] + "/" + r;
                } else {
                    fVals[i] = fVals[i] + ")-" + getAssignOrZero("g" + sndim[i], k) + ")";
                }
                // Volume force is added to every momentum row, with a zero entry when no F
                // component is assigned for this k.
                fVals[i] = fVals[i] + "+" + r + "*" + getAssignOrZero("F" + sndim[i], k);

                // isotropic diffusion
                if (get("idon").get(k).getInt() == 1) {
                    // Isotropic diffusion of type "(h1)" is written first. Streamline diffusion
                    // below appends to it, so both can be active together.
                    weakVals[i] = r + "*(" + ASCompute.compute(dim[i], sndim, "(h1)",
                            getAssign("res_" + dim[i]), null, null, null, vel, get("delid").get(k).get(),
                            hSize + "*abs(" + getAssignOrZero("rho", k) + ")")[0] + ")";
                }
                // streamline diffusion
                if (get("sdon").get(k).getInt() == 1) {
                    String sdType = get("sdtype").get(k).get();
                    // Only the "(ad)" type scales the element size by abs(rho); other types use
                    // the bare element size.
                    String sdScale = hSize + (sdType.equals("(ad)") ? "*abs(" + getAssign("rho") + ")" : "");
                    weakVals[i] = weakVals[i] + "+" + r + "*(" + ASCompute.compute(dim[i], sndim, sdType,
                            getAssign("res_" + dim[i]), null, null, "(" + eta + ")", "1", vel,
                            get("delsd").get(k).get(), sdScale, getAssign("rho"), "1")[0] + ")";
                }
            }

            // continuity equation of the mixture
            fVals[nc] = "(" + getAssignOrZero("rhoc", k) + "-" + getAssignOrZero("rhod", k) + ")*(";
            // Adds the divergence of the slip flux r*phi*(1-cd)*uslip, where phi is the variable
            // at index nc+1. The whole bracket is weighted by the density difference.
            for (int i = 0; i < nc; i++) {
                fVals[nc] = fVals[nc] + "+d(" + r + "*" + dim[nc + 1] + "*(1-" + getAssign("cd") + ")*"
                        + uslip[i] + "," + sndim[i] + ")";
            }
            // Mass transfer divided by the dispersed density closes the density-difference
            // bracket. The mixture velocity divergence is then added, weighted by the
            // continuous-phase density.
            fVals[nc] = fVals[nc] + "+" + r + "*" + getAssign("masstrans") + "/" + getAssignOrZero("rhod", k)
                    + ")+" + r + "*" + getAssignOrZero("rhoc", k) + "*(";
            for (int i = 0; i < nc; i++) {
                fVals[nc] = fVals[nc] + "+" + dim[i] + sndim[i];
            }
            fVals[nc] = fVals[nc] + ")";
            // Extra axisymmetric term for the divergence, written without the r factor.
            if (isaxi) {
                fVals[nc] = fVals[nc] + "+" + getAssignOrZero("rhoc", k) + "*" + dim[0];
            }

            // transport of the dispersed phase volume fraction
            if (transientPID) {
                // Diagonal entry of row nc+1, the volume-fraction time derivative.
                daVals[(nc + 1) * tdim + nc + 1] = r;
            }
            for (int i = 0; i < nc; i++) {
                // Convective flux of the volume fraction, phi*r*(u_i+(1-cd)*uslip_i), one entry
                // per space direction.
                gaVals[nc + 1][i] = dim[nc + 1] + "*" + r + "*(" + dim[i] + "+(1-" + getAssign("cd") + ")*"
                        + uslip[i] + ")";
            }
            fVals[nc + 1] = "-" + r + "*" + getAssign("masstrans") + "/" + getAssignOrZero("rhod", k);
            if (get("idGon").get(k).getInt() == 1) {
                String idType = get("idGtype").get(k).get();
                String del1 = get("delGid1").get(k).get();
                String del2 = get("delGid2").get(k).get();
                // With type "(h2)" the tuning parameter is delGid1/delGid2; any other type uses
                // delGid1 alone.
                String delta = idType.equals("(h2)") ? del1 + "/" + del2 : del1;
                weakVals[nc + 1] = r + "*(" + ASCompute.compute(dim[nc + 1], sndim, idType,
                        getAssign("res_" + dim[nc + 1]), null, null, null, mixVel, delta, hSize)[0] + ")";
            }
            if (get("sdGon").get(k).getInt() == 1) {
                String sdType = get("sdGtype").get(k).get();
                weakVals[nc + 1] = weakVals[nc + 1] + "+" + r + "*(" + ASCompute.compute(dim[nc + 1], sndim,
                        sdType, getAssign("res_" + dim[nc + 1]), null, "(" + eta + ")", "1", mixVel,
                        get("delGsd").get(k).get(), hSize)[0] + ")";
            }

            // algebraic slip velocity equation
            if (app.getProp("slip").equals("SN")) {
                // Algebraic slip row, present only when slip is "SN", which is also the only case
                // where dimCompute keeps that variable at index nc+2. It balances
                // abs(rho-rhod)/rho times the magnitude of the gradient of variable nc against the
                // drag term.
                fVals[nc + 2] = "abs(" + getAssign("rho") + "-" + getAssignOrZero("rhod", k) + ")/"
                        + getAssign("rho") + "*sqrt(";
                for (int i = 0; i < nc; i++) {
                    fVals[nc + 2] = fVals[nc + 2] + "+" + dim[nc] + sndim[i] + "^2";
                }
                // Drag term 3/4*Cdrag/diam*rhoc times the slip variable.
                fVals[nc + 2] = fVals[nc + 2] + ")-3/4*" + getAssign("Cdrag") + "/" + getAssignOrZero("diam", k)
                        + "*" + getAssignOrZero("rhoc", k) + "*" + dim[nc + 2];
            }

            // interfacial area transport (last dependent variable)
            if (app.getProp("interfacial").equals("on")) {
                if (get("idGon").get(k).getInt() == 1) {
                    String idType = get("idGtype").get(k).get();
                    String del1 = get("delGid1").get(k).get();
                    String del3 = get("delGid3").get(k).get();
                    // Same as the volume-fraction row, except the "(h2)" divisor is delGid3.
                    String delta = idType.equals("(h2)") ? del1 + "/" + del3 : del1;
                    weakVals[dim.length - 1] = r + "*(" + ASCompute.compute(dim[dim.length - 1], sndim, idType,
                            getAssign("res_" + dim[dim.length - 1]), null, null, null, mixVel, delta,
                            hSize)[0] + ")";
                }
                if (get("sdGon").get(k).getInt() == 1) {
                    String sdType = get("sdGtype").get(k).get();
                    weakVals[dim.length - 1] = weakVals[dim.length - 1] + "+" + r + "*("
                            + ASCompute.compute(dim[dim.length - 1], sndim, sdType,
                            getAssign("res_" + dim[dim.length - 1]), null, "(" + eta + ")", "1", mixVel,
                            get("delGsd").get(k).get(), hSize)[0] + ")";
                }
                if (transientPID) {
                    // The last element of the flattened matrix is the last diagonal entry. For
                    // example, with tdim=6 it is index 35 = 5*6+5.
                    daVals[daVals.length - 1] = r;
                }
                for (int i = 0; i < nc; i++) {
                    // Interfacial area is convected with the same dispersed-phase velocity as the
                    // volume fraction.
                    gaVals[dim.length - 1][i] = dim[dim.length - 1] + "*" + r + "*(" + dim[i] + "+(1-"
                            + getAssign("cd") + ")*" + uslip[i] + ")";
                }
            }

            // turbulence contributions
            if (((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon")) {
                // Index of the first of the two turbulence variables; the second sits at itur+1.
                int itur = ((CfdApplMode) app).getDimInfo().getEquIndices((CfdApplMode) app, 2, nc)[0];
                for (int j = 0; j < nc; j++) {
                    // Adds 2/3*rho*exp(k-variable) to each normal stress. The turbulence variable
                    // enters through exp, so it is stored in exponent form.
                    gaVals[j][j] = gaVals[j][j] + "+2/3*" + r + "*" + getAssign("rho") + "*exp(" + dim[itur] + ")";
                    // Turbulent dispersion: subtracts a diffusive flux Dmd times the
                    // volume-fraction gradient.
                    gaVals[nc + 1][j] = gaVals[nc + 1][j] + "-" + r + "*" + getAssign("Dmd") + "*" + dim[nc + 1]
                            + sndim[j];
                    if (app.getProp("interfacial").equals("on")) {
                        // Scales the same dispersive flux by interfacial area over volume
                        // fraction.
                        gaVals[dim.length - 1][j] = gaVals[dim.length - 1][j] + "-" + r + "*" + getAssign("Dmd") + "*"
                                + dim[nc + 1] + sndim[j] + "*" + dim[dim.length - 1] + "/" + dim[nc + 1];
                    }
                }
                // Adds the divergence of the dispersive flux to the continuity row, weighted by
                // the density difference like the slip flux.
                fVals[nc] = fVals[nc] + "+(" + getAssignOrZero("rhoc", k) + "-" + getAssignOrZero("rhod", k)
                        + ")*(";
                for (int j = 0; j < nc; j++) {
                    fVals[nc] = fVals[nc] + "+d(-" + r + "*" + getAssign("Dmd") + "*" + dim[nc + 1] + sndim[j]
                            + "," + sndim[j] + ")";
                }
                fVals[nc] = fVals[nc] + ")";
                if (isaxi) {
                    // Axisymmetric counterpart of the normal-stress term, written only on the
                    // radial row.
                    fVals[0] = fVals[0] + "+2/3*" + getAssign("rho") + "*exp(" + dim[itur] + ")";
                }
                if (app.getAnalysisProp().equals("time")) {
                    // Both turbulence equations get r*rho as their time-derivative coefficient.
                    daVals[itur * tdim + itur] = r + "*" + getAssignOrZero("rho", k);
                    daVals[(itur + 1) * tdim + (itur + 1)] = r + "*" + getAssignOrZero("rho", k);
                }
            }

            // Wraps the arrays and stores them at index k, overwriting any previous value.
            da.set(k, new CoeffValue(daVals));
            ga.set(k, new CoeffValue(gaVals));
            f.set(k, new CoeffValue(fVals));
            weak.set(k, new CoeffValue(weakVals));
        }

        if (((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon")) {
            // Runs once after every k has been filled, using the velocity names and offset nc+1
            // with density "rho".
            setTurbulenceCoeffs(fem, equ, vel, nc + 1, "rho");
        }
    }

    /**
     * Sets default coefficient values, including a default initial-value vector.
     */
    public void defaults(SDim sd) {
        int nc = app.getNSDims();
        get("rhoc").setDefault(new CoeffValue("1000"));
        get("etac").setDefault(new CoeffValue("1e-3"));
        get("rhod").setDefault(new CoeffValue("1000"));
        get("etad").setDefault(new CoeffValue("1e-3"));
        get("diam").setDefault(new CoeffValue("1e-3"));
        get("disptype").setDefault(new CoeffValue("solid"));
        get("slipLtype").setDefault(new CoeffValue("uslip0"));
        get("slipStype").setDefault(new CoeffValue("uslip0"));
        get("viscLtype").setDefault(new CoeffValue("krieger"));
        get("viscStype").setDefault(new CoeffValue("krieger"));
        get("phimax").setDefault(new CoeffValue("0.62"));
        get("masstype").setDefault(new CoeffValue("no"));
        get("delid").setDefault(new CoeffValue("0.5"));
        get("sdtype").setDefault(new CoeffValue("ad"));
        get("delsd").setDefault(new CoeffValue("0.25"));
        get("delGid1").setDefault(new CoeffValue("0.25"));
        get("delGid2").setDefault(new CoeffValue("0.01"));
        get("delGid3").setDefault(new CoeffValue("1000"));
        get("idGtype").setDefault(new CoeffValue("h2"));
        get("sdGtype").setDefault(new CoeffValue("ad"));
        get("delGsd").setDefault(new CoeffValue("0.25"));
        get("delidT").setDefault(new CoeffValue("0.25"));
        get("delsdT").setDefault(new CoeffValue("0.5"));
        get("sdTtype").setDefault(new CoeffValue("ad"));
        get("idTon").setDefault(new CoeffValue("1"));
        get("sdTon").setDefault(new CoeffValue("1"));
        get("sdon").setDefault(new CoeffValue("1"));
        get("idGon").setDefault(new CoeffValue("1"));
        get("sdGon").setDefault(new CoeffValue("1"));
        // Sized by the full, unpruned variable list, so the indices below refer to that list.
        String[] initVals = FlApiUtil.zeroStringArray(app.getDim().length);
        // Positions nc+3 and nc+4 of the full list are the two entries dimCompute drops without
        // k-epsilon. Since compute uses exp of the turbulence variable, -8 there corresponds to
        // exp(-8).
        initVals[nc + 3] = "-8";
        initVals[nc + 4] = "-8";
        get("init").setDefault(new CoeffValue(initVals));
    }

    /**
     * Returns the active dependent variables by deleting entries from a copy of the full list.
     * Each removal shifts the later indices, so the order of the steps matters.
     */
    public String[] dimCompute() {
        try {
            String[] sndim = app.getDim().clone();

            // remove vs if no slip
            int ns = app.getNSDims();
            int k = 0;

            // k records whether the slip entry at ns+2 survived, so the turbulence pair sits at
            // ns+2+k.
            if (app.getProp("slip").equals("SN"))
                k++;
            else
                sndim = FlStringUtil.removeString(sndim, ns + 2);

            // remove the turbulence variables unless k-epsilon is used
            if (app.getProp("turbmodel") != null &&
                    !((CfdApplMode) app).getTurbulenceModel().equals("k-epsilon")) {
                // Removing the same index twice drops two consecutive entries. With ns=2 and no
                // slip, index 4 is removed three times, taking the original entries 4, 5 and 6.
                sndim = FlStringUtil.removeString(sndim, ns + 2 + k);
                sndim = FlStringUtil.removeString(sndim, ns + 2 + k);
            }

            // remove interfacial force if non-interfacial
            if (app.getProp("interfacial").equals("off"))
                sndim = FlStringUtil.removeString(sndim, sndim.length - 1);

            // Any failure in the lookups is rethrown unchanged by the catch below, without being
            // wrapped.
            return sndim;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's check
            // that the method ends.
            throw sneakyThrow(t);
        }
    }

    /**
     * Maps each mixture property to its two phase properties, listing the dispersed phase first.
     */
    public FlHashMap getMaterialParams() {
        FlHashMap mm = new FlHashMap();

        String[] time = {"rhod", "rhoc"};
        mm.put("rho", time);

        String[] geo = {"etad", "etac"};
        mm.put("eta", geo);
        return mm;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable, checked or not,
        // propagates without appearing in any throws clause.
        throw (T) thrown;
    }

}
