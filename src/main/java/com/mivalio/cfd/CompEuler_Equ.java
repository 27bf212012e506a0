/*
 * Generates the per-subdomain coefficient expressions, as text, for a four-equation inviscid
 * compressible flow system in coefficient form. For each subdomain, compute writes a mass matrix
 * (in time analysis), a right-hand side built from the convective, pressure, force and heat terms,
 * and optional streamline and isotropic diffusion terms in the weak and dweak coefficients.
 * Variable names come from the dependent-variable list and axis names from the space dimension, so
 * every expression follows renamed variables or axes. The two import hooks rename or copy
 * coefficients stored by older models.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class CompEuler_Equ extends ApplEqu {
    public CompEuler_Equ(ApplMode model, AppSpec appl) {
        super(model, appl, model.getNSDims());
    }

    @Override
    public void defaults(SDim sdim) {
        get("gamma").setDefault(new CoeffValue("1.4"));
        get("sdon").setDefault(new CoeffValue("1"));
        get("delsd").setDefault(new CoeffValue("h"));
        get("delid").setDefault(new CoeffValue("0.01*h"));
        get("init").setDefault(new CoeffValue(new String[]{"1", "0", "0", "1", "0"}));
    }

    @Override
    public void compute(Fem fem, FemEqu equ) {
        // Default axis names key the stored force coefficients (F_ plus the default name), while
        // current axis names are appended to variable names to form derivative names; with axes
        // x,y and density rho, rho+x gives rhox.
        String[] defaultsd = app.getSDim().defaultSDim().sDimCompute();
        String[] datasd = app.getSDim().sDimCompute();
        String xdefaultsd = defaultsd[0];
        String ydefaultsd = defaultsd[1];
        String xduplicate = datasd[0];
        String yduplicate = datasd[1];
        // Space-dimension count used to look up the subdomain-level equation that holds the sdon
        // and idon switches.
        int sdim = fem.getNSDims();
        String r0 = app.getSDim().getRadialAxis();
        // The first four dependent variables are taken as density, the two velocity components and
        // e, in that order; entries past the fourth keep the values zeroStringArray gave them.
        String rho = app.getDim()[0];
        String ux = app.getDim()[1];
        String uy = app.getDim()[2];
        String e = app.getDim()[3];
        int ndim = app.getDim().length;
        Coeff da = equ.get("da");
        Coeff f = equ.get("f");
        Coeff weak = equ.get("weak");
        Coeff dweak = equ.get("dweak");
        // One pass per subdomain group, rebuilding all four arrays each time, so weak and dweak
        // terms accumulate only within a pass by concatenation onto the initial zero entries.
        for (int i = 0; i < length(); i++) {
            String[] dav = FlApiUtil.zeroStringArray(ndim * ndim);
            String[] fv = FlApiUtil.zeroStringArray(ndim);
            String[] weakv = FlApiUtil.zeroStringArray(ndim);
            String[] dweakv = FlApiUtil.zeroStringArray(ndim);
            if (app.getAnalysisProp().equals("time")) {
                // Diagonal mass entries for the first four dependent variables
                String v = r0;
                // For a five-variable list these indices are k*5+k for k = 0..3, the row-major
                // diagonal of the 5x5 matrix, so the fifth variable gets no mass term.
                dav[0] = v;
                dav[6] = v;
                dav[12] = v;
                dav[18] = v;
            }
            // Continuity right-hand side -(u·∇)rho - rho∇·u; with names rho, ux, uy and axes x, y
            // it reads -ux*rhox-uy*rhoy-rho*(uxx+uyy).
            fv[0] = new StringBuffer().append("-").append(ux).append("*").append(rho).append(xduplicate).append("-").append(uy).append("*").append(rho).append(yduplicate).append("-").append(rho).append("*(").append(ux).append(xduplicate).append("+").append(uy).append(yduplicate).append(")").toString();
            // Momentum right-hand sides: convection of each velocity component and the gradient of
            // e over density, plus the force component over density, looked up under the default
            // axis name.
            fv[1] = new StringBuffer().append("-(").append(ux).append("*").append(ux).append(xduplicate).append("+").append(uy).append("*").append(ux).append(yduplicate).append("+").append(e).append(xduplicate).append("/").append(rho).append(")+").append(getAssignOrZero(new StringBuffer().append("F_").append(xdefaultsd).toString(), i)).append("/").append(rho).toString();
            fv[2] = new StringBuffer().append("-(").append(ux).append("*").append(uy).append(xduplicate).append("+").append(uy).append("*").append(uy).append(yduplicate).append("+").append(e).append(yduplicate).append("/").append(rho).append(")+").append(getAssignOrZero(new StringBuffer().append("F_").append(ydefaultsd).toString(), i)).append("/").append(rho).toString();
            // Energy right-hand side -(u·∇)e - gamma*e*∇·u + (gamma-1)*(Q - u·F), with gamma, Q
            // and the forces read for subdomain i.
            fv[3] = new StringBuffer().append("-(").append(ux).append("*").append(e).append(xduplicate).append("+").append(uy).append("*").append(e).append(yduplicate).append("+").append(getAssignOrZero("gamma", i)).append("*").append(e).append("*(").append(ux).append(xduplicate).append("+").append(uy).append(yduplicate).append("))+").append("(").append(getAssignOrZero("gamma", i)).append("-1)*(").append(getAssignOrZero("Q", i)).append("-").append(ux).append("*").append(getAssignOrZero(new StringBuffer().append("F_").append(xdefaultsd).toString(), i)).append("-").append(uy).append("*").append(getAssignOrZero(new StringBuffer().append("F_").append(ydefaultsd).toString(), i)).append(")").toString();
            // In axisymmetric geometry each expression is multiplied by r0, and the continuity and
            // energy ones gain -rho*ux and -gamma*e*ux outside that factor; this must come before
            // the stabilization block, which embeds the final fv strings.
            if (app.getSDim().isAxisymmetric()) {
                fv[0] = new StringBuffer().append(r0).append("*(").append(fv[0]).append(")-").append(rho).append("*").append(ux).toString();
                fv[1] = new StringBuffer().append(r0).append("*(").append(fv[1]).append(")").toString();
                fv[2] = new StringBuffer().append(r0).append("*(").append(fv[2]).append(")").toString();
                fv[3] = new StringBuffer().append(r0).append("*(").append(fv[3]).append(")-").append(getAssignOrZero("gamma", i)).append("*").append(e).append("*").append(ux).toString();
            }
            // Streamline diffusion is added only when the stored switch text is exactly "(1)"; any
            // other text leaves it off.
            if (app.getEqu(sdim).get("sdon").get(i).get().equals("(1)")) {
                String delsd = getAssignOrZero("delsd", i);
                // Each diag is delsd times that equation's convective operator applied to the test
                // functions (names ending in _test); the weak term works out to diag*fv, the
                // steady residual weighted by it, and the dweak term diag*r0*<var>t carries the
                // time-derivative part.
                String diag = new StringBuffer().append("").append(delsd).append("*(").append(ux).append("*").append(rho).append(xduplicate).append("_test+").append(uy).append("*").append(rho).append(yduplicate).append("_test+").append(rho).append("*(").append(ux).append(xduplicate).append("_test+").append(uy).append(yduplicate).append("_test))").toString();
                String sdweak = new StringBuffer().append("-").append(diag).append("*(-(").append(fv[0]).append("))").toString();
                String sddweak = new StringBuffer().append("").append(diag).append("*").append(r0).append("*").append(rho).append("t").toString();
                String diag2 = new StringBuffer().append("").append(delsd).append("*(").append(ux).append("*").append(ux).append(xduplicate).append("_test+").append(uy).append("*").append(ux).append(yduplicate).append("_test+").append(e).append(xduplicate).append("_test/").append(rho).append(")").toString();
                String sdweak2 = new StringBuffer().append("-").append(diag2).append("*(-(").append(fv[1]).append("))").toString();
                String sddweak2 = new StringBuffer().append("").append(diag2).append("*").append(r0).append("*").append(ux).append("t").toString();
                String diag3 = new StringBuffer().append("").append(delsd).append("*(").append(ux).append("*").append(uy).append(xduplicate).append("_test+").append(uy).append("*").append(uy).append(yduplicate).append("_test+").append(e).append(yduplicate).append("_test/").append(rho).append(")").toString();
                String sdweak3 = new StringBuffer().append("-").append(diag3).append("*(-(").append(fv[2]).append("))").toString();
                String sddweak3 = new StringBuffer().append("").append(diag3).append("*").append(r0).append("*").append(uy).append("t").toString();
                String diag4 = new StringBuffer().append("").append(delsd).append("*(").append(ux).append("*").append(e).append(xduplicate).append("_test+").append(uy).append("*").append(e).append(yduplicate).append("_test+").append(getAssignOrZero("gamma", i)).append("*").append(e).append("*(").append(ux).append(xduplicate).append("_test+").append(uy).append(yduplicate).append("_test))").toString();
                String sdweak4 = new StringBuffer().append("-").append(diag4).append("*(-(").append(fv[3]).append("))").toString();
                String sddweak4 = new StringBuffer().append("").append(diag4).append("*").append(r0).append("*").append(e).append("t").toString();
                weakv[0] = new StringBuffer().append(weakv[0]).append("+").append(sdweak).toString();
                weakv[1] = new StringBuffer().append(weakv[1]).append("+").append(sdweak2).toString();
                weakv[2] = new StringBuffer().append(weakv[2]).append("+").append(sdweak3).toString();
                weakv[3] = new StringBuffer().append(weakv[3]).append("+").append(sdweak4).toString();
                // The time-derivative part is added only in time analysis, matching the mass
                // matrix.
                if (app.getAnalysisProp().equals("time")) {
                    dweakv[0] = new StringBuffer().append(dweakv[0]).append("+").append(sddweak).toString();
                    dweakv[1] = new StringBuffer().append(dweakv[1]).append("+").append(sddweak2).toString();
                    dweakv[2] = new StringBuffer().append(dweakv[2]).append("+").append(sddweak3).toString();
                    dweakv[3] = new StringBuffer().append(dweakv[3]).append("+").append(sddweak4).toString();
                }
            }
            // Isotropic diffusion adds -r0*delid*(∇v·∇v_test) for each of the four variables,
            // under the same exact "(1)" test applied to idon.
            if (app.getEqu(sdim).get("idon").get(i).get().equals("(1)")) {
                String delid = getAssignOrZero("delid", i);
                String idweak = new StringBuffer().append("-").append(r0).append("*").append(delid).append("*(").append(rho).append(xduplicate).append("*").append(rho).append(xduplicate).append("_test+").append(rho).append(yduplicate).append("*").append(rho).append(yduplicate).append("_test)").toString();
                String idweak2 = new StringBuffer().append("-").append(r0).append("*").append(delid).append("*(").append(ux).append(xduplicate).append("*").append(ux).append(xduplicate).append("_test+").append(ux).append(yduplicate).append("*").append(ux).append(yduplicate).append("_test)").toString();
                String idweak3 = new StringBuffer().append("-").append(r0).append("*").append(delid).append("*(").append(uy).append(xduplicate).append("*").append(uy).append(xduplicate).append("_test+").append(uy).append(yduplicate).append("*").append(uy).append(yduplicate).append("_test)").toString();
                String idweak4 = new StringBuffer().append("-").append(r0).append("*").append(delid).append("*(").append(e).append(xduplicate).append("*").append(e).append(xduplicate).append("_test+").append(e).append(yduplicate).append("*").append(e).append(yduplicate).append("_test)").toString();
                weakv[0] = new StringBuffer().append(weakv[0]).append("+").append(idweak).toString();
                weakv[1] = new StringBuffer().append(weakv[1]).append("+").append(idweak2).toString();
                weakv[2] = new StringBuffer().append(weakv[2]).append("+").append(idweak3).toString();
                weakv[3] = new StringBuffer().append(weakv[3]).append("+").append(idweak4).toString();
            }
            da.set(i, new CoeffValue(dav));
            f.set(i, new CoeffValue(fv));
            weak.set(i, new CoeffValue(weakv));
            dweak.set(i, new CoeffValue(dweakv));
        }
    }

    /**
     * Maps coefficient names from older models to current ones: Fx and Fy become F_ plus the
     * current axis names, adon becomes idon, etaa becomes delid and delta becomes delsd.
     */
    @Override
    protected void updateAfterExpanding(XFemImporter im, HashMap model, String prefix) throws FlException {
        String[] datasd = this.app.getSDim().sDimCompute();
        UpdateModelUtil.updateCoeffToNewName(this, im, "Fx", new StringBuffer().append("F_").append(datasd[0]).toString(), model, prefix);
        UpdateModelUtil.updateCoeffToNewName(this, im, "Fy", new StringBuffer().append("F_").append(datasd[1]).toString(), model, prefix);
        UpdateModelUtil.updateCoeffToNewName(this, im, "adon", "idon", model, prefix);
        UpdateModelUtil.updateCoeffToNewName(this, im, "etaa", "delid", model, prefix);
        UpdateModelUtil.updateCoeffToNewName(this, im, "delta", "delsd", model, prefix);
    }

    @Override
    protected void backCompatibility(Fem fem, XFemImporter im, String prefix) throws FlException {
        String[] defaultsd = this.app.getSDim().defaultSDim().sDimCompute();
        String[] datasd = this.app.getSDim().sDimCompute();
        FlVersion vers = im.getMivalioVersion();
        // Runs only when the import's version passes the old-release check; a null version or a
        // newer release returns with no changes.
        if (vers == null || !(vers.isMivalio31Orolder() || (vers.isMivalio32() && vers.build() < 182))) {
            return;
        }
        // Older models stored the force coefficients under the renamed space dimension names
        FlStringList oldname = new FlStringList();
        FlStringList newname = new FlStringList();
        // Collects a name pair for each axis whose current name differs from its default; if
        // defaults were x,y and current names r,z it pairs F_r with F_x and F_z with F_y, and with
        // unrenamed axes both lists stay empty.
        for (int i = 0; i < datasd.length; i++) {
            if (!defaultsd[i].equals(datasd[i])) {
                oldname.add(new StringBuffer().append("F_").append(datasd[i]).toString());
                newname.add(new StringBuffer().append("F_").append(defaultsd[i]).toString());
            }
        }
        // Pairs go in matching order, moving the forces toward the default-name keys that compute
        // reads.
        UpdateModelUtil.copyCoeffients(this, oldname.toArray(), newname.toArray());
    }
}
