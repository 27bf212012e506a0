/*
 * Supplies the boundary-level acoustics equation, one spatial dimension below the model's maximum.
 * It gives default coefficient values and rewrites the FEM coefficients q, g, h, r, weak, constr
 * and constrf as expression strings for each boundary group k. Each group's "type" value selects
 * the expression. The formulation (harmonic or wave), the "scatter" property ("ps" or "p"), PML
 * settings read from the bulk equation, and the UW mode of the owning AcoPressure app also shape
 * the strings. In UW mode the per-group values QUW and gUW go into the FEM variable equation.
 * compute handles ordinary and pair boundaries, slaveCompute handles pair boundaries, and
 * backCompatibility checks far-field settings loaded from a file.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;

import java.util.HashMap;

/**
 * Index k in the loops below addresses one boundary group, and length() is the number of groups.
 * get(name) reads this equation's own settings, such as "type", while equ.get(name) reads the
 * FEM-side coefficients that are written back.
 */
public class Acoustics_Bnd extends ApplEqu
{

    public Acoustics_Bnd(ApplMode mode, AppSpec app)
    {
        // The equation dimension is the maximum space dimension minus one, so a 3D model gives 2
        // and these coefficients live on surfaces.
        super(mode, app, mode.getSDimMax() - 1);
    }

    /**
     * Only default values are set here, so a group with its own setting keeps it. Several defaults
     * are conditional: srcaxis needs at least three space dimensions, wavetype at least two, and
     * the k1, k2, p0type, Ztype, mu, dh, sigma, deltah and far-field defaults need app.isModule().
     */
    public void defaults(SDim sdim)
    {
        String sdims[] = sdim.sDimCompute();
        int nsdims = sdim.getNSDims();
        int sdmax = app.getSDimMax();
        // One default direction entry per computed space dimension, each the dimension name
        // prefixed with "-n". Dimensions x and y give {"-nx", "-ny"}.
        String kdir[] = new String[nsdims];
        for(int i = 0; i < nsdims; i++)
            kdir[i] = "-n" + sdims[i];

        get("kdir").setDefault(new CoeffValue(kdir));
        if(sdmax > 2)
            get("srcaxis").setDefault(new CoeffValue(new String[] {
                "0", "0", "1"
            }));
        get("Z").setDefault(new CoeffValue("1.25*343"));
        get("type").setDefault(new CoeffValue("SH"));
        get("type").setDefault(3, new CoeffValue("cont"));
        get("type").setDefault(50, new CoeffValue("cont"));
        if(sdmax > 1)
            get("wavetype").setDefault(new CoeffValue("PL"));
        if(app.isModule())
        {
            get("k1").setDefault(new CoeffValue(getAssign("k")));
            get("k2").setDefault(new CoeffValue(getAssign("k")));
            get("p0type").setDefault(new CoeffValue("p0"));
            get("Ztype").setDefault(new CoeffValue("Z"));
            get("mu").setDefault(new CoeffValue("1.8e-5"));
            get("dh").setDefault(new CoeffValue("1e-3"));
            get("sigma").setDefault(new CoeffValue("0.1"));
            if(app.farField() != null)
            {
                // The loop uses the default SDim's names rather than the computed ones, so
                // symmetry and symtype defaults exist for every default direction even when the
                // computed set is smaller.
                String defsdims[] = app.getSDim().defaultSDim().sDimCompute();
                for(int i = 0; i < defsdims.length; i++)
                {
                    get("symmetry" + defsdims[i]).setDefault(new CoeffValue("0"));
                    get("symtype" + defsdims[i]).setDefault(new CoeffValue("1"));
                }

                get("fartype").setDefault(new CoeffValue("inf"));
            }
            get("deltah").setDefault(new CoeffValue("0.25*" + getAssign("dh")));
        }
    }

    public void computeCommon(Fem fem, FemEqu equ)
        throws FlException
    {
        // The superclass runs first, and the gporder change below applies only in module mode.
        super.computeCommon(fem, equ);
        if(!app.isModule())
            return;
        Coeff gporder = equ.get("gporder");
        Coeff shape = equ.get("shape");
        // shape is read without a null check, so this step needs the FEM equation to carry "shape"
        // whenever it carries "gporder".
        if(gporder != null)
        {
            for(int i = 0; i < length(); i++)
            {
                CoeffValue shapeval = shape.get(i);
                CoeffValue order = gporder.get(i);
                // The j-th shape entry and the j-th gporder entry are paired by position. Any
                // shape whose first plain value starts with "shuwhelm" gets its integration order
                // forced to "30".
                for(int j = 0; j < shapeval.length(); j++)
                    if(shapeval.length(j) > 0 && shapeval.getPlain(j, 0).startsWith("shuwhelm"))
                        order.set(j, "30");

            }

        }
    }

    /**
     * Works on pair boundaries: expressions from the other side of pair k are written by wrapping
     * them in the name of the pair's source operator, as pdotname(expr). The weak, constr and
     * constrf coefficients come out of this method. Every throwable, checked or not, leaves
     * through rethrowUnchecked.
     */
    protected void slaveCompute(Fem fem, FemEqu equ)
        throws FlException
    {
        try
        {
            super.slaveCompute(fem, equ);
            // Nothing beyond the superclass work happens when the computed space has fewer
            // dimensions than the maximum, for example in a reduced or axisymmetric setup where
            // getNSDims() is smaller.
            if(app.getSDimMax() != app.getNSDims())
                return;
            String eqf = ((AcoPressure)app).getEquationFormulation();
            boolean harmonic = eqf.equals("harmonic");
            boolean wave = eqf.equals("wave");
            // A missing "scatter" property becomes "", so every scatter.equals test below is false
            // and no incident-field terms are added.
            String scatter = app.getProp("scatter") == null ? "" : app.getProp("scatter").get();
            Equ var = equ.getVar();
            Coeff g = equ.get("g");
            Coeff weak = equ.get("weak");
            Coeff constr = equ.get("constr");
            Coeff constrf = equ.get("constrf");
            Coeff type = get("type");
            Coeff Ztype = get("Ztype");
            String sdims[] = app.getSDim().sDimCompute();
            int nsd = app.getNSDims();
            // The first name from dimCompute() is the field that all weak and constraint strings
            // are written in. Suffixes such as "t", "_test" and "T"+dim are appended to it to
            // build related names.
            String times = dimCompute()[0];
            ApplEqu bulkequ = app.getEqu(nsd);
            // Without a PML, detJ stays the radial-axis expression from the SDim.
            String detJ = app.getSDim().getRadialAxis();
            String delta = harmonic ? getAssign("delta") : "1";
            String normalp = "";
            String PML[] = sdims.clone();
            Coeff PMLtype = bulkequ.get("PMLtype");
            // The first bulk group whose PMLtype is not "none" switches detJ to the assigned
            // "detJbnd" and fills PML with the assigned per-dimension PML names. The loop then
            // stops. A missing PMLtype counts as "none", and the wave formulation never switches.
            for(int i = 0; i < bulkequ.length(); i++)
            {
                String pt = PMLtype == null ? "none" : PMLtype.get(i).getPlain(0, 0);
                if(pt.equals("none") || wave)
                    continue;
                detJ = getAssign("detJbnd");
                for(int j = 0; j < sdims.length; j++)
                    PML[j] = getAssign("PML" + sdims[j]);

                break;
            }

            boolean isUW = ((AcoPressure)app).isUW();
            // For "ps" scattering, normalp is a sum of "+" terms, one per dimension: the assigned
            // normal component times FlApiUtil.diffOrZero of the incident pressure along that
            // axis. The leading "+" sits inside the parentheses where normalp is used.
            if(scatter.equals("ps"))
                for(int i = 0; i < nsd; i++)
                    normalp = normalp + "+" + getAssign("n" + sdims[i]) + "*" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]);

            // g and weak go back to their defaults for every group first, so a group whose type
            // sets neither one does not keep a string from an earlier run.
            for(int i = 0; i < length(); i++)
            {
                g.set(i, g.getDefault());
                weak.set(i, weak.getDefault());
            }

            // The "_c" material names (rho_c, c_c) are used only when the formulation is not wave,
            // the space has full dimension and the app is a module. Otherwise plain rho and cs are
            // used.
            boolean compreq = !wave && app.getSDimMax() == nsd && app.isModule();
            String rho_eq = compreq ? getAssign("rho_c") : getAssign("rho");
            String cs_eq = compreq ? getAssign("c_c") : getAssign("cs");
            for(int k = 0; k < length(); k++)
            {
                // The comparisons below expect get() to return the type wrapped in parentheses, so
                // the default "SH" is matched as "(SH)".
                String ct = type.get(k).get();
                String cw = weak.get(k).getPlain(0, 0);
                // constr is not reset above, so cc keeps the group's current constraint unless a
                // type branch below replaces it.
                String cc = constr.get(k).getPlain(0, 0);
                String pdotname = pairs[k].getSrcOperator().getName();
                String uzUW = getAssign("uzUW");
                String dzUW = getAssign("dzUW");
                String QUW = "0";
                String gUW = "0";
                // An "(SH)" group drops any constraint (cc = "0"). Only with "ps" does it get a g
                // term. In UW mode it sets QUW to "1" and gUW from the same normal-derivative sum.
                if(ct.equals("(SH)"))
                {
                    if(scatter.equals("ps"))
                        g.set(k, new CoeffValue("-" + detJ + "*" + delta + "/" + rho_eq + "*(" + normalp + ")"));
                    if(isUW)
                    {
                        if(scatter.equals("ps"))
                            gUW = "-2/" + rho_eq + "*(" + normalp + ")";
                        else
                            gUW = "0";
                        QUW = "1";
                    }
                    cc = "0";
                }
                // For "(cont)" with "ps", the constraint is p_t minus its value on the other side
                // of the pair, so it is zero when the two sides agree.
                if(ct.equals("(cont)") && scatter.equals("ps"))
                    cc = getAssign("p_t") + "-" + pdotname + "(" + getAssign("p_t") + ")";
                // "(SS)" is handled here only in UW mode. QUW becomes "-1", and gUW is built from
                // sigmaUW and p_i when scattering is "ps".
                if(ct.equals("(SS)") && isUW)
                {
                    if(scatter.equals("ps"))
                        gUW = "-2*i*" + getAssign("sigmaUW") + "*" + getAssign("p_i");
                    else
                        gUW = "0";
                    QUW = "-1";
                    cc = "0";
                }
                if(ct.equals("(pIMP)"))
                {
                    String Zi = "";
                    // Zi is either the group's Z, or, when Ztype is not "(Z)", an expression built
                    // from mu, rho, omega, sigma, tp, dh, theta, k and deltah. Entries missing for
                    // group k become zero through getAssignOrZero.
                    if(Ztype.get(k).get().equals("(Z)"))
                        Zi = getAssignOrZero("Z", k);
                    else
                        Zi = rho_eq + "*" + cs_eq + "*(sqrt(8*" + getAssignOrZero("mu", k) + "*" + rho_eq + "*" + getAssign("omega") + ")/(" + rho_eq + "*" + cs_eq + "*" + getAssignOrZero("sigma", k) + ")*(1+" + getAssignOrZero("tp", k) + "/" + getAssignOrZero("dh", k) + ")+" + getAssignOrZero("theta", k) + "+i*" + getAssign("k") + "/" + getAssignOrZero("sigma", k) + "*(" + getAssignOrZero("tp", k) + "+" + getAssignOrZero("deltah", k) + "))";
                    // The three weak forms share one structure: a jump term (pdotname(field) minus
                    // field) scaled by 1/Z or iomega/Zi. It is tested on this side with field_test
                    // and on the other side with test(pdotname(field)), so both sides of the pair
                    // receive the coupling.
                    if(wave)
                        cw = "-(" + times + "t-" + pdotname + "(" + times + "t))/" + getAssignOrZero("Z", k) + "*(" + times + "_test-test(" + pdotname + "(" + times + ")))";
                    else
                    if(scatter.equals("ps"))
                        cw = detJ + "*" + delta + "*(-(1/" + rho_eq + "*(" + normalp + "))+" + getAssign("iomega") + "/(" + Zi + ")*(" + pdotname + "(" + times + ")-" + times + "))*" + times + "_test+" + pdotname + "(" + detJ + "*" + delta + ")*((-" + pdotname + "((" + normalp + ")/" + rho_eq + "))-" + getAssign("iomega") + "/" + pdotname + "(" + Zi + ")*(" + pdotname + "(" + times + ")-" + times + "))*test(" + pdotname + "(" + times + "))";
                    else
                        cw = "(" + pdotname + "(" + times + ")-" + times + ")*((" + getAssign("iomega") + "*" + detJ + "*" + delta + "/(" + Zi + "))*" + times + "_test-" + getAssign("iomega") + "*" + pdotname + "(" + detJ + "*" + delta + "/(" + Zi + "))*test(" + pdotname + "(" + times + ")))";
                    if(isUW)
                    {
                        QUW = "1";
                        gUW = "2*i*" + getAssign("omega") + "*(" + pdotname + "(" + times + ")-" + times + ")/" + Zi;
                        if(scatter.equals("ps"))
                            gUW += "+2/" + rho_eq + "*(" + normalp + ")";
                    }
                    cc = "0";
                }
                // In UW mode the weak string built above is always replaced. "(cont)" groups get
                // the sigmaUW coupling form and every other type gets buildUwTerm(), so the non-UW
                // weak strings apply only when isUW is false.
                if(isUW)
                {
                    String uzIMP = buildUwTerm();
                    if(ct.equals("(cont)"))
                        cw = "-1/" + getAssign("sigmaUW") + "*(" + getAssign("zUW") + "*test(" + pdotname + "(" + getAssign("zUW") + "))+" + pdotname + "(" + getAssign("zUW") + ")*test(" + getAssign("zUW") + ")+(" + getAssign("gUW") + ")*test(" + getAssign("zUW") + ")+(" + getAssign("gUW") + ")*test(" + pdotname + "(" + getAssign("zUW") + ")))";
                    else
                        cw = uzIMP;
                    // QUW and gUW are written only when the variable equation defines QUW. gUW is
                    // assumed present alongside it.
                    if(var.get(getAssign("QUW")) != null)
                    {
                        var.get(getAssign("QUW")).set(k, new CoeffValue(QUW));
                        var.get(getAssign("gUW")).set(k, new CoeffValue(gUW));
                    }
                }
                weak.set(k, new CoeffValue(cw));
                constr.set(k, new CoeffValue(cc));
                // The constraint force is test(cc), or "0" when there is no constraint.
                String constrfc = cc.equals("0") ? "0" : "test(" + cc + ")";
                constrf.set(k, new CoeffValue(constrfc));
            }
        }
        catch(Throwable thrown)
        {
            // rethrowUnchecked always throws, and the "throw" keyword here only lets the method
            // end without a return.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds the ordinary boundary conditions for each group from its type: q, g, h and r for the
     * non-UW formulation, or QUW, gUW and a UW weak term when isUW. Unlike slaveCompute, it runs
     * for every dimension setup. A group whose type matches no branch keeps the defaults set in
     * the reset loop.
     */
    public void compute(Fem fem, FemEqu equ)
    {
        try
        {
            String eqf = ((AcoPressure)app).getEquationFormulation();
            boolean harmonic = eqf.equals("harmonic");
            boolean wave = eqf.equals("wave");
            boolean module = app.isModule();
            String scatter = app.getProp("scatter") == null ? "" : app.getProp("scatter").get();
            Coeff type = get("type");
            Coeff wavetype = get("wavetype");
            Coeff p0type = get("p0type");
            Coeff q = equ.get("q");
            Coeff g = equ.get("g");
            Coeff h = equ.get("h");
            Coeff r = equ.get("r");
            Coeff weak = equ.get("weak");
            Equ var = equ.getVar();
            String sdims[] = app.getSDim().sDimCompute();
            int nsd = app.getNSDims();
            String times = dimCompute()[0];
            ApplEqu bulkequ = app.getEqu(nsd);
            boolean compreq = !wave && app.getSDimMax() == nsd && app.isModule();
            String rho_eq = compreq ? getAssign("rho_c") : getAssign("rho");
            String cs_eq = compreq ? getAssign("c_c") : getAssign("cs");
            boolean ax = app.getSDim().isAxisymmetric();
            String radialAxis = app.getSDim().getRadialAxis();
            String delta = harmonic ? getAssign("delta") : "1";
            String normalp = "";
            // detJ and rad both start as the radial-axis expression. The PML loop below replaces
            // detJ with "detJbnd" and rad with the PML name of the radial axis.
            String detJ = radialAxis;
            String rad = radialAxis;
            Coeff PMLtype = bulkequ.get("PMLtype");
            String PML[] = sdims.clone();
            Coeff Ztype = get("Ztype");
            boolean isUW = ((AcoPressure)app).isUW();
            for(int i = 0; i < bulkequ.length(); i++)
            {
                String pt = PMLtype == null ? "none" : PMLtype.get(i).getPlain(0, 0);
                if(pt.equals("none") || wave)
                    continue;
                detJ = getAssign("detJbnd");
                rad = getAssign("PML" + radialAxis);
                for(int j = 0; j < sdims.length; j++)
                    PML[j] = getAssign("PML" + sdims[j]);

                break;
            }

            // Extra transverse wavenumber term: 2D non-axisymmetric gives "-ikz^2", 2D
            // axisymmetric gives "(m/rad)^2", and any other case gives "0" (names shown as
            // assigned).
            String AxnkTerm = nsd == 2 && !ax ? "-" + getAssign("ikz") + "^2" : nsd == 2 && ax ? "(" + getAssign("m") + "/" + rad + ")^2" : "0";
            // Effective wavenumber string. 1D axisymmetric gives sqrt(k^2+ikz^2-(m/radialAxis)^2),
            // 3D gives k, and the rest give sqrt(k^2-AxnkTerm). For 2D non-axisymmetric this
            // becomes "sqrt(k^2--ikz^2)", so ikz^2 is added to k^2.
            String knk = nsd == 1 && ax ? "sqrt(" + getAssign("k") + "^2+" + getAssign("ikz") + "^2-" + "(" + getAssign("m") + "/" + radialAxis + ")^2)" : nsd == 3 ? getAssign("k") : "sqrt(" + getAssign("k") + "^2-" + AxnkTerm + ")";
            if(scatter.equals("ps"))
            {
                // Same normal-derivative sum as in slaveCompute, except each derivative is wrapped
                // in mean(...).
                for(int i = 0; i < nsd; i++)
                    normalp = normalp + "+" + getAssign("n" + sdims[i]) + "*mean(" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]) + ")";

                // When this equation handles pairs, the FEM equation and this equation are
                // reordered by merging their index lists with one index per pair. Both then take
                // that list as their index, so the group k used below lines up with pairs[k].
                if(handlingPairs())
                {
                    int pairInd[] = FlArrayUtil.range(0, 1, pairs.length - 1);
                    int ind[][] = Equ.mergeInds(new int[][] {
                        equ.getInd(), getInd(), pairInd
                    });
                    equ.reorder(ind[1]);
                    equ.setInd(pairInd);
                    reorder(ind[2]);
                    setInd(pairInd);
                }
            }
            // All five coefficients are reset to defaults for every group before the per-group
            // branches, so only what a type sets survives.
            for(int k = 0; k < length(); k++)
            {
                q.set(k, q.getDefault());
                g.set(k, g.getDefault());
                h.set(k, h.getDefault());
                r.set(k, r.getDefault());
                weak.set(k, weak.getDefault());
            }

            for(int k = 0; k < length(); k++)
            {
                String ct = type.get(k).get();
                String qc = q.get(k).getPlain(0, 0);
                String gc = g.get(k).getPlain(0, 0);
                String hc = h.get(k).getPlain(0, 0);
                String rc = r.get(k).getPlain(0, 0);
                String cw = weak.get(k).getPlain(0, 0);
                String QUW = "0";
                String gUW = "0";
                if(!isUW)
                {
                    if(ct.equals("(SH)") && scatter.equals("ps"))
                        gc = "-" + detJ + "*" + delta + "/" + rho_eq + "*(" + normalp + ")";
                    // "(SS)" sets h to 1. For "ps", r is the negated incident pressure; otherwise
                    // r keeps its default.
                    if(ct.equals("(SS)"))
                    {
                        hc = "1";
                        if(scatter.equals("ps"))
                            rc = "-" + getAssign("p_i");
                    }
                    // "(P0)" sets h to 1 and r to the group's p0, minus p_i for "ps". With p0
                    // assigned "p0", the "ps" case gives r = "p0-p_i".
                    if(ct.equals("(P0)"))
                    {
                        hc = "1";
                        if(scatter.equals("ps"))
                            rc = getAssignOrZero("p0", k) + "-" + getAssign("p_i");
                        else
                            rc = getAssignOrZero("p0", k);
                    }
                    // Outside the wave formulation, "(IMP)" puts detJ*delta*iomega/Z into q and
                    // adds a g term only for "ps". In the wave formulation, g gets -radialAxis/Z
                    // times the time-derivative name (field+"t"), plus the time derivative of p_i
                    // for "ps". With detJ D, delta d, iomega W and Z Z, the plain harmonic case
                    // gives q = "D*d*W/Z" and g = "0".
                    if(ct.equals("(IMP)"))
                    {
                        String ic = "0";
                        if(!wave)
                        {
                            qc = detJ + "*" + delta + "*" + getAssign("iomega") + "/" + getAssignOrZero("Z", k);
                            if(scatter.equals("ps"))
                                ic = "-" + detJ + "*" + delta + "*" + getAssign("iomega") + "/" + getAssignOrZero("Z", k) + "*" + getAssign("p_i");
                        } else
                        {
                            String tmp = "-" + radialAxis + "/" + getAssignOrZero("Z", k) + "*(" + times + "t";
                            if(scatter.equals("ps"))
                                tmp += "+" + FlApiUtil.timeDerivative(app, fem, getAssign("p_i"));
                            ic = tmp + ")";
                        }
                        if(scatter.equals("ps"))
                            ic += "-" + delta + "/" + rho_eq + "*(" + normalp + ")";
                        gc = ic;
                    }
                    if(ct.equals("(NA)"))
                    {
                        // "(NA)" puts delta*detJ*nacc into g, and for "ps" subtracts the
                        // normal-derivative term divided by rho.
                        String ic = delta + "*" + detJ + "*" + getAssignOrZero("nacc", k);
                        if(scatter.equals("ps"))
                            ic = ic + "-" + detJ + "*" + delta + "/" + rho_eq + "*(" + normalp + ")";
                        gc = ic;
                    }
                    if(ct.equals("(RAD)") && !wave)
                    {
                        String ic = "";
                        // Missing wavetype or p0type coefficients give "", which matches no shape,
                        // so the plane-wave form is used.
                        String shapec = wavetype != null ? wavetype.get(k).get() : "";
                        String p0c = p0type != null ? p0type.get(k).get() : "";
                        String ksq = DistanceExpressions.distanceExpression(app, k, shapec);
                        String nknk = getAssign("nk");
                        String Axnk = projectedWavenumber(k, knk);
                        String knknk = waveNumberMagnitude(k);
                        String AxpAx = "";
                        // Inside this non-wave branch, usep holds only for a harmonic module with
                        // p0type "(pi)". Then Ap is the incident pressure p_i; otherwise it is
                        // p0*exp(-i*Axnk), built from projectedWavenumber.
                        boolean usep = p0c.equals("(pi)") && ct.equals("(RAD)") && (wave || harmonic && module);
                        String Ap = usep ? getAssign("p_i") : getAssignOrZero("p0", k) + "*exp(-i*" + Axnk + ")";
                        if(usep)
                        {
                            for(int i = 0; i < nsd; i++)
                                AxpAx = AxpAx + "+" + getAssign("n" + sdims[i]) + "*mean(" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]) + ")";

                        } else
                        {
                            AxpAx = "-i*" + knk + "*(" + nknk + ")*" + Ap;
                        }
                        // q is detJ*delta*(i*knk plus a shape term)/rho. "(SPH)" adds 1/(ksq),
                        // while "(CYL)" or 1D axisymmetric adds 1/(2*ksq), further scaled by
                        // (1-1/4/(1+i*knk*ksq)) in a harmonic module. A plane wave with detJ D,
                        // delta d, knk K and rho R gives "D*d*(i*K)/R".
                        ic = detJ + "*" + delta + "*(i*" + knk;
                        if(shapec.equals("(SPH)"))
                            ic = ic + "+1/(" + ksq + ")";
                        else
                        if(shapec.equals("(CYL)") || nsd == 1 && ax)
                        {
                            ic = ic + "+1/(2*" + ksq + ")";
                            if(module && harmonic)
                                ic = ic + "*(1-1/4/(1+i*" + knk + "*" + ksq + "))";
                        }
                        qc = ic + ")/" + rho_eq;
                        // For anything other than "ps", g repeats the q factor applied to Ap and
                        // adds AxpAx before dividing by rho. For "ps", g keeps its default.
                        if(!scatter.equals("ps"))
                        {
                            ic = detJ + "*" + delta + "*((i*" + knk;
                            if(shapec.equals("(SPH)"))
                                ic = ic + "+1/" + ksq;
                            else
                            if(shapec.equals("(CYL)") || nsd == 1 && ax)
                            {
                                ic = ic + "+1/(2*" + ksq + ")";
                                if(module && harmonic)
                                    ic = ic + "*(1-1/4/(1+i*" + knk + "*" + ksq + "))";
                            }
                            ic = ic + ")*" + Ap + "+(" + AxpAx + "))/" + rho_eq;
                            gc = ic;
                        }
                        // In a harmonic module, the weak string adds one term per dimension
                        // pairing field+"T"+dim with its test function. The prefactor uses
                        // 1/(2*(i*knk+1/ksq)) for curved shapes and 1/(2*knk) otherwise. For
                        // scatter "p", each term also adds the incident normal part and either the
                        // p_i derivative or the kdir-projected Ap.
                        if(module && harmonic)
                        {
                            if(shapec.equals("(CYL)") || nsd == 1 && ax || shapec.equals("(SPH)"))
                                ic = "-" + delta + "*" + detJ + "/(" + rho_eq + "*2*(i*" + knk + "+1/(" + ksq + "))";
                            else
                                ic = delta + "*" + detJ + "*i/(" + rho_eq + "*2*" + knk;
                            ic = ic + ")*(";
                            for(int i = 0; i < nsd; i++)
                            {
                                ic = ic + "+" + times + "T" + sdims[i] + "_test*(" + times + "T" + sdims[i];
                                if(scatter.equals("p"))
                                {
                                    ic = ic + "+(" + AxpAx + ")*" + getAssign("n" + sdims[i]);
                                    if(usep)
                                        ic = ic + "-mean(" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]) + ")";
                                    else
                                        ic = ic + "+i*" + knk + "*" + getAssignOrZero("kdir" + sdims[i], k) + "/" + knknk + "*" + Ap;
                                }
                                ic += ")";
                            }

                            ic += ")";
                            cw = ic;
                        }
                    }
                    if(ct.equals("(RAD)") && wave)
                    {
                        String ic = "";
                        String shapec = wavetype != null ? wavetype.get(k).get() : "";
                        String p0c = p0type != null ? p0type.get(k).get() : "";
                        // In this wave-only branch, usep reduces to p0type being "(pi)".
                        boolean usep = p0c.equals("(pi)") && !eqf.equals("eigen") && !eqf.equals("mode");
                        String ksq = DistanceExpressions.distanceExpression(app, k, shapec);
                        String nknk = getAssign("nk");
                        String Ap = usep ? getAssign("p_i") : getAssignOrZero("p0", k);
                        // pdot is the incident-field driving term. With usep it is the time
                        // derivative of p_i plus cs times the normal-derivative sum (closed
                        // below). Otherwise it is (1-(nk)) times the time derivative of p0.
                        String pdot = usep ? FlApiUtil.timeDerivative(app, fem, Ap) + "+" + cs_eq + "*(" : "(1-(" + nknk + "))*" + FlApiUtil.timeDerivative(app, fem, Ap);
                        if(usep)
                        {
                            for(int i = 0; i < nsd; i++)
                                pdot = pdot + "+" + getAssign("n" + sdims[i]) + "*mean(" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]) + ")";

                            pdot += ")";
                        }
                        // g is radialAxis/(rho*cs)*(-field_t [+pdot for "p"]). Curved shapes and
                        // 1D axisymmetric add radialAxis*([Ap]-field)/(ksq*rho), with an extra
                        // factor 2 in the denominator for every shape except "(SPH)".
                        ic = radialAxis + "/(" + rho_eq + "*" + cs_eq + ")*(-" + times + "t";
                        if(scatter.equals("p"))
                            ic = ic + "+" + pdot;
                        ic += ")";
                        if(shapec.equals("(CYL)") || shapec.equals("(SPH)") || nsd == 1 && ax)
                        {
                            ic = ic + "+" + radialAxis + "*(";
                            if(scatter.equals("p"))
                                ic += Ap;
                            ic = ic + "-" + times + ")/(" + ksq + "*" + rho_eq + (shapec.equals("(SPH)") ? ")" : "*2)");
                        }
                        gc = ic;
                    }
                    if(ct.equals("(M)") && !wave)
                    {
                        String ic = "";
                        String knknk = waveNumberMagnitude(k);
                        String k1 = getAssignOrZero("k1", k);
                        String k2 = getAssignOrZero("k2", k);
                        String nknk = getAssign("nk");
                        String Axnk = projectedWavenumber(k, knk);
                        // ic is left with one bracket open so it can be reused. Closing it gives q
                        // = delta*detJ*(i/(rho*(k1+k2))*(knk^2+k1*k2)). For "p", g extends the
                        // same open string with the incident term before closing.
                        ic = delta + "*" + detJ + "*(i/(" + rho_eq + "*(" + k1 + "+" + k2 + "))*(" + knk + "^2+" + k1 + "*" + k2 + ")";
                        qc = ic + ")";
                        if(scatter.equals("p"))
                        {
                            ic = ic + "-i/" + rho_eq + "*" + knk + "*(" + nknk + ")" + ")*" + getAssignOrZero("p0", k) + "*exp(-i*" + Axnk + ")";
                            gc = ic;
                        }
                        // The tangential weak terms are added only for a harmonic module with at
                        // least two computed dimensions.
                        if(module && harmonic && nsd > 1)
                        {
                            ic = delta + "*" + detJ + "*i/(" + rho_eq + "*(" + k1 + "+" + k2 + ")" + ")*(";
                            for(int i = 0; i < nsd; i++)
                            {
                                ic = ic + "+" + times + "T" + sdims[i] + "_test*(" + times + "T" + sdims[i];
                                if(scatter.equals("p"))
                                    ic = ic + "-" + knk + "*(" + getAssignOrZero("kdir" + sdims[i], k) + "/" + knknk + "-(" + nknk + ")*" + getAssign("n" + sdims[i]) + ")*" + getAssignOrZero("p0", k) + "*exp(-i*" + Axnk + ")";
                                ic += ")";
                            }

                            ic += ")";
                            cw = ic;
                        }
                    }
                } else
                {
                    // In UW mode no q, g, h or r is set, so they keep their defaults. Each type
                    // only picks QUW (1, -1 or 0) and gUW, and the weak string is the shared
                    // buildUwTerm() term, except for "(cont)" handled below.
                    String uzIMP = buildUwTerm();
                    if(ct.equals("(SH)") || ct.equals("(cont)"))
                    {
                        QUW = "1";
                        if(scatter.equals("ps"))
                            gUW = "-2/" + rho_eq + "*(" + normalp + ")";
                    }
                    if(ct.equals("(SS)"))
                    {
                        QUW = "-1";
                        if(scatter.equals("ps"))
                            gUW = "-2*i*" + getAssign("sigmaUW") + "*" + getAssign("p_i");
                    }
                    if(ct.equals("(P0)"))
                    {
                        QUW = "-1";
                        if(scatter.equals("ps"))
                            gUW = "2*i*" + getAssign("sigmaUW") + "*(" + getAssignOrZero("p0", k) + "-" + getAssign("p_i") + ")";
                        else
                            gUW = "2*i*" + getAssign("sigmaUW") + "*" + getAssignOrZero("p0", k);
                    }
                    if(ct.equals("(IMP)"))
                    {
                        QUW = "1";
                        if(scatter.equals("ps"))
                            gUW = "2*" + getAssign("iomega") + "/" + getAssignOrZero("Z", k) + "*(" + times + "+" + getAssign("p_i") + ")+2/" + rho_eq + "*(" + normalp + ")";
                        else
                            gUW = "2*" + getAssign("iomega") + "/" + getAssignOrZero("Z", k) + "*" + times;
                    }
                    if(ct.equals("(pIMP)"))
                    {
                        String Zi = "";
                        if(Ztype.get(k).get().equals("(Z)"))
                            Zi = getAssignOrZero("Z", k);
                        else
                            Zi = rho_eq + "*" + cs_eq + "*(sqrt(8*" + getAssignOrZero("mu", k) + "*" + rho_eq + "*" + getAssign("omega") + ")/(" + rho_eq + "*" + cs_eq + "*" + getAssignOrZero("sigma", k) + ")*(1+" + getAssignOrZero("tp", k) + "/" + getAssignOrZero("dh", k) + ")+" + getAssignOrZero("theta", k) + "+i*" + getAssign("k") + "/" + getAssignOrZero("sigma", k) + "*(" + getAssignOrZero("tp", k) + "+" + getAssignOrZero("deltah", k) + "))";
                        // Here the pair's destination operator is used, whereas slaveCompute uses
                        // the source operator.
                        String pdotname = pairs[k].getDstOperator().getName();
                        QUW = "1";
                        gUW = "2*i*" + getAssign("omega") + "*(" + pdotname + "(" + times + ")-" + times + ")/" + Zi;
                        if(scatter.equals("ps"))
                            gUW += "+2/" + rho_eq + "*(" + normalp + ")";
                    }
                    if(ct.equals("(NA)"))
                    {
                        QUW = "1";
                        gUW = "2*" + getAssignOrZero("nacc", k);
                        if(scatter.equals("ps"))
                            gUW += "-2/" + rho_eq + "*(" + normalp + ")";
                    }
                    if(ct.equals("(RAD)") && !wave)
                    {
                        QUW = "0";
                        String ic = "";
                        String shapec = wavetype != null ? wavetype.get(k).get() : "";
                        String p0c = p0type != null ? p0type.get(k).get() : "";
                        String ksq = DistanceExpressions.distanceExpression(app, k, shapec);
                        String nknk = getAssign("nk");
                        String Axnk = projectedWavenumber(k, knk);
                        String AxpAx = "";
                        boolean usep = p0c.equals("(pi)") && ct.equals("(RAD)") && (wave || harmonic && module);
                        String Ap = usep ? getAssign("p_i") : getAssignOrZero("p0", k) + "*exp(-i*" + Axnk + ")";
                        if(usep)
                        {
                            for(int i = 0; i < nsd; i++)
                                AxpAx = AxpAx + "+" + getAssign("n" + sdims[i]) + "*mean(" + FlApiUtil.diffOrZero(getAssign("p_i"), sdims[i]) + ")";

                        } else
                        {
                            AxpAx = "-i*" + knk + "*(" + nknk + ")*" + Ap;
                        }
                        // gUW starts at "0" and gains only the curvature term, e.g.
                        // "0-1/(ksq)*field/rho" for "(SPH)". For "ps" this is the final value;
                        // otherwise it is wrapped into the full expression with Ap and AxpAx.
                        if(shapec.equals("(SPH)"))
                            gUW += "-1/(" + ksq + ")*" + times + "/" + rho_eq;
                        else
                        if(shapec.equals("(CYL)") || nsd == 1 && ax)
                            gUW += "-1/(2*" + ksq + ")*" + times + "/" + rho_eq;
                        if(!scatter.equals("ps"))
                        {
                            ic = gUW + "+((i*" + knk;
                            if(shapec.equals("(SPH)"))
                                ic = ic + "+1/" + ksq;
                            else
                            if(shapec.equals("(CYL)") || nsd == 1 && ax)
                                ic = ic + "+1/(2*" + ksq + ")";
                            gUW = ic + ")*" + Ap + "+(" + AxpAx + "))/" + rho_eq;
                        }
                    }
                    if(ct.equals("(M)") && !wave)
                    {
                        String k1 = getAssignOrZero("k1", k);
                        String nknk = getAssign("nk");
                        String Axnk = projectedWavenumber(k, knk);
                        QUW = "1";
                        gUW = "-i/" + rho_eq + "*" + k1 + "*" + times;
                        if(scatter.equals("p"))
                            gUW = gUW + "+(i/" + rho_eq + "*" + k1 + "-i/" + rho_eq + "*" + knk + "*(" + nknk + "))*" + getAssignOrZero("p0", k) + "*exp(-i*" + Axnk + ")";
                    }
                    if(ct.equals("(cont)"))
                    {
                        // A "(cont)" group contributes no UW source. It keeps the UW weak term
                        // only when pairs are not handled here; with pairs its weak form is "0".
                        if(!handlingPairs())
                        {
                            gUW = "0";
                            QUW = "0";
                            cw = uzIMP;
                        } else
                        {
                            gUW = "0";
                            cw = "0";
                            QUW = "0";
                        }
                    } else
                    {
                        cw = uzIMP;
                    }
                }
                // The variable equation gets QUW and gUW only when it defines QUW, and gUW is
                // assumed to be present with it.
                if(var.get(getAssign("QUW")) != null)
                {
                    var.get(getAssign("QUW")).set(k, new CoeffValue(QUW));
                    var.get(getAssign("gUW")).set(k, new CoeffValue(gUW));
                }
                q.set(k, new CoeffValue(qc));
                g.set(k, new CoeffValue(gc));
                r.set(k, new CoeffValue(rc));
                h.set(k, new CoeffValue(hc));
                weak.set(k, new CoeffValue(cw));
            }

            // For non-pair UW boundaries, dups marks with 1 each destination domain of a used,
            // usage-connected "(cont)" pair. Domain numbers index dups directly, so they must be
            // smaller than getInd().length.
            if(!handlingPairs() && isUW)
            {
                ApplEqu pairequ = app.getPairEqu(nsd - 1);
                Coeff ptype = pairequ.get("type");
                // This local array shadows the pairs field and holds the pair equation's pairs,
                // not this equation's.
                Pair pairs[] = pairequ.getPairs();
                boolean use[] = app.getUsage(fem, app.getEqu(app.getSDimMax()), getEDim());
                boolean usep[] = pairequ.getPairUsage();
                int dups[] = new int[getInd().length];
                for(int i = 0; i < pairequ.length(); i++)
                {
                    if(!ptype.get(i).get().equals("(cont)"))
                        continue;
                    int pairinds[] = FlArrayUtil.find(pairequ.getInd(), i);
                    for(int j = 0; j < pairinds.length; j++)
                        if(usep[pairinds[j]] && app.pairConnectedByUsage(pairs[pairinds[j]], use))
                        {
                            int dstDomains[] = pairs[pairinds[j]].getDstDomains();
                            for(int d = 0; d < dstDomains.length; d++)
                                dups[dstDomains[d]] = 1;
                        }

                }

                // Merging the two index lists with the dups marks splits groups so that marked
                // domains get their own group. ind[0] becomes the shared index, ind[1] and ind[2]
                // reorder this equation and the FEM equation, and ind[3] flags each new group that
                // came from a marked domain.
                int ind[][] = mergeInds(new int[][] {
                    getInd(), equ.getInd(), dups
                });
                setInd(ind[0]);
                reorder(ind[1]);
                equ.setInd(ind[0]);
                equ.reorder(ind[2]);
                // Each flagged group has its weak coefficient rebuilt from its first plain entry.
                for(int i = 0; i < length(); i++)
                {
                    if(ind[3][i] != 1)
                        continue;
                    String cw = weak.get(i).getPlain(0, 0);
                    weak.set(i, new CoeffValue(cw));
                }

            }
            // Boundary volume scaling is applied only for non-pair, non-wave module models above
            // 1D. The axisymmetric case passes the PML name of the first computed dimension.
            if(!handlingPairs() && module && app.getSDimMax() > 1 && !wave)
                Scaling.setBoundaryDvolAco(app, fem, equ, "detJbnd", "PMLtype", ax ? getAssign("PML" + sdims[0]) : null);
        }
        catch(Throwable thrown)
        {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Runs the far-field length and consistency checks first. Then, for non-pair module models
     * above 1D that still carry "symPlane" properties, the loop below copies those values into
     * every group's symmetry and symtype coefficients.
     */
    protected void backCompatibility(Fem fem, XFemImporter imp, String state)
        throws FlException
    {
        checkFarfieldLengths(imp, state);
        if(app.getSDimMax() > 1 && app.isModule() && !handlingPairs())
        {
            boolean ax = app.getSDim().isAxisymmetric();
            // Axisymmetric models skip the first direction, so loops start at index 1 and leave
            // entry 0 of sym and beta null.
            int start = ax ? 1 : 0;
            String dirs[] = app.getSDim().defaultSDim().sDimCompute(); // the names of the old properties and the settings
            if(app.getProp("symPlane" + dirs[start]) != null)
            {
                int ndim = app.getSDimMax();
                String sym[] = new String[ndim];
                String beta[] = new String[ndim];
                for(int i = start; i < ndim; i++)
                {
                    // sym is "1" for "on" and "0" otherwise. beta is "-1" for "anti", "1" for
                    // "sym" and "0" for any other value, and it is read only when a "farfieldList"
                    // property exists for the starting direction.
                    sym[i] = app.getProp("symPlane" + dirs[i]).equals("on") ? "1" : "0";
                    if(app.getProp("farfieldList" + dirs[start]) != null)
                        beta[i] = app.getProp("farfieldList" + dirs[i]).equals("anti") ? "-1" : app.getProp("farfieldList" + dirs[i]).equals("sym") ? "1" : "0";
                }

                for(int i = 0; i < length(); i++)
                {
                    for(int j = start; j < ndim; j++)
                    {
                        get("symmetry" + dirs[j]).set(i, new CoeffValue(sym[j]));
                        if(app.getProp("farfieldList" + dirs[start]) != null)
                            get("symtype" + dirs[j]).set(i, new CoeffValue(beta[j]));
                    }

                }

            }
        }
    }

    /**
     * Returns knk*(+kdir1*dim1+kdir2*dim2...)/magnitude, the wavenumber projected on the group's
     * direction. With kdir entries a, b and dimensions x, y it gives
     * "K*(+a*x+b*y)/sqrt(+a^2+b^2)".
     */
    private String projectedWavenumber(int k, String knk)
    {
        String Axnk = "";
        String dirs[] = app.getSDim().sDimCompute();
        int nsd = app.getNSDims();
        Axnk = knk + "*(";
        for(int i = 0; i < nsd; i++)
            Axnk = Axnk + "+" + getAssignOrZero("kdir" + dirs[i], k) + "*" + dirs[i];

        return Axnk + ")/" + waveNumberMagnitude(k);
    }

    /**
     * Returns "sqrt(" plus one "+kdir^2" term per computed dimension plus ")". With kdir entries a
     * and b this is "sqrt(+a^2+b^2)". A missing entry contributes "0^2" through getAssignOrZero.
     */
    private String waveNumberMagnitude(int k)
    {
        String ksq = "";
        String dirs[] = app.getSDim().sDimCompute();
        int nsd = app.getNSDims();
        ksq = "sqrt(";
        for(int i = 0; i < nsd; i++)
            ksq = ksq + "+" + getAssignOrZero("kdir" + dirs[i], k) + "^2";

        ksq += ")";
        return ksq;
    }

    /**
     * Returns -1/sigmaUW*((gUW)*test(dzUW)+(gUW)*test(uzUW)) using the assigned names, so the
     * value of gUW written per group is carried into the weak form.
     */
    public String buildUwTerm()
    {
        String uzUW = getAssign("uzUW");
        String dzUW = getAssign("dzUW");
        return "-1/" + getAssign("sigmaUW") + "*((" + getAssign("gUW") + ")*test(" + dzUW + ")+(" + getAssign("gUW") + ")*test(" + uzUW + "))";
    }

    /**
     * Enforces two rules per group i, reporting each breach through imp.error and repairing the
     * data in place. First, fartype, symmetry and symtype must have one entry per farfield name.
     * Second, a far-field name used in several groups must have the same fartype, symmetry and
     * symtype everywhere, taking the values from the first group that uses it.
     */
    private void checkFarfieldLengths(XFemImporter imp, String state)
    {
        boolean ax = app.getSDim().isAxisymmetric();
        int start = ax ? 1 : 0;
        Coeff farfield = get("farfield");
        Coeff fartype = get("fartype");
        String dirs[] = app.getSDim().defaultSDim().sDimCompute();
        Coeff symmetry[] = new Coeff[dirs.length];
        Coeff symtype[] = new Coeff[dirs.length];
        for(int i = start; i < dirs.length; i++)
        {
            symmetry[i] = get("symmetry" + dirs[i]);
            symtype[i] = get("symtype" + dirs[i]);
        }

        // The symmetry and symtype coefficients are looked up before this early return. A missing
        // or empty farfield skips all checks.
        if(farfield == null || farfield.length() <= 0)
            return;
        FlUniqueStrList farnames = new FlUniqueStrList();
        for(int i = 0; i < farfield.length(); i++)
        {
            int flength = farfield.get(i).length();
            // A length mismatch is an error unless farfield is empty and the other coefficient has
            // exactly one entry. With 3 names and 1 fartype entry, the array is rebuilt with 3
            // rows: row 0 is kept and rows 1 and 2 take the first row of the default. With 0 names
            // and 2 entries, it is rebuilt with one row.
            if((flength != 0 || fartype.get(i).length() != 1) && fartype.get(i).length() != flength)
            {
                imp.error("X_must_have_the_same_length_as_Y#" + state + "." + "fartype" + "{" + String.valueOf(i + 1) + "}" + "#" + state + "." + "farfield" + "{" + String.valueOf(i + 1) + "}");
                String vals[][] = new String[Math.max(1, flength)][2];
                CoeffValue arr = fartype.get(i);
                for(int j = 0; j < vals.length; j++)
                    if(arr.length() > j)
                        vals[j] = arr.getPlain(j);
                    else
                        vals[j] = fartype.getDefault().getPlain(0);

                fartype.set(i, new CoeffValue(vals));
            }
            for(int j = start; j < dirs.length; j++)
            {
                if((flength != 0 || symmetry[j].get(i).length() != 1) && symmetry[j].get(i).length() != flength)
                {
                    imp.error("X_must_have_the_same_length_as_Y#" + state + "." + "symmetry" + dirs[j] + "{" + String.valueOf(i + 1) + "}" + "#" + state + "." + "farfield" + "{" + String.valueOf(i + 1) + "}");
                    String vals[][] = new String[Math.max(1, flength)][2];
                    CoeffValue arr = symmetry[j].get(i);
                    for(int k = 0; k < vals.length; k++)
                        if(arr.length() > k)
                            vals[k] = arr.getPlain(k);
                        else
                            vals[k] = symmetry[j].getDefault().getPlain(0);

                    symmetry[j].set(i, new CoeffValue(vals));
                }
                if((flength != 0 || symtype[j].get(i).length() != 1) && symtype[j].get(i).length() != flength)
                {
                    imp.error("X_must_have_the_same_length_as_Y#" + state + "." + "symtype" + dirs[j] + "{" + String.valueOf(i + 1) + "}" + "#" + state + "." + "farfield" + "{" + String.valueOf(i + 1) + "}");
                    String vals[][] = new String[Math.max(1, flength)][2];
                    CoeffValue arr = symtype[j].get(i);
                    for(int k = 0; k < vals.length; k++)
                        if(arr.length() > k)
                            vals[k] = arr.getPlain(k);
                        else
                            vals[k] = symtype[j].getDefault().getPlain(0);

                    symtype[j].set(i, new CoeffValue(vals));
                }
            }

            // Each farfield name is collected once in farnames, so the consistency pass below
            // visits each name once.
            for(int j = 0; j < farfield.get(i).length(); j++)
                farnames.add(farfield.get(i).getPlain(j, 0));

        }

        HashMap fardefaults = new HashMap();
        HashMap symmdefaults[] = new HashMap[dirs.length];
        HashMap symtdefaults[] = new HashMap[dirs.length];
        for(int j = start; j < dirs.length; j++)
        {
            symmdefaults[j] = new HashMap();
            symtdefaults[j] = new HashMap();
        }

        for(int j = 0; j < farnames.size(); j++)
        {
            String fname = farnames.get(j);
            for(int i = 0; i < farfield.length(); i++)
            {
                CoeffValue farc = farfield.get(i);
                String names[] = new String[farc.length()];
                for(int k = 0; k < farc.length(); k++)
                    names[k] = farc.getPlain(k, 0);

                // k is the position of the name within group i. Groups that do not list the name
                // are skipped.
                int k = FlStringUtil.indexOf(names, fname);
                if(k <= -1)
                    continue;
                // The first group listing a name records its fartype as the reference. A later
                // group with a different value is reported and overwritten with the reference. The
                // symmetry and symtype loop below follows the same rule per direction.
                String def = (String)fardefaults.get(fname);
                if(def != null && !fartype.get(i).getPlain(k, 0).equals(def))
                {
                    imp.error("X_must_have_the_same_value_for_each_far-field_name#" + state + "." + "fartype");
                    fartype.get(i).set(k, def);
                } else
                if(def == null)
                    fardefaults.put(fname, fartype.get(i).getPlain(k, 0));
                for(int l = start; l < dirs.length; l++)
                {
                    String symmdef = (String)symmdefaults[l].get(fname);
                    if(symmdef != null && !symmetry[l].get(i).getPlain(k, 0).equals(symmdef))
                    {
                        imp.error("X_must_have_the_same_value_for_each_far-field_name#" + state + "." + "symmetry" + dirs[l]);
                        symmetry[l].get(i).set(k, symmdef);
                    } else
                    if(symmdef == null)
                        symmdefaults[l].put(fname, symmetry[l].get(i).getPlain(k, 0));
                    String symtdef = (String)symtdefaults[l].get(fname);
                    if(symtdef != null && !symtype[l].get(i).getPlain(k, 0).equals(symtdef))
                    {
                        imp.error("X_must_have_the_same_value_for_each_far-field_name#" + state + "." + "symtype" + dirs[l]);
                        symtype[l].get(i).set(k, symtdef);
                    } else
                    if(symtdef == null)
                        symtdefaults[l].put(fname, symtype[l].get(i).getPlain(k, 0));
                }

            }

        }

    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
        throws T
    {
        // The cast to T is unchecked and erased at run time, so the original throwable is rethrown
        // unchanged, and T lets checked exceptions pass without a throws clause on the caller.
        throw (T)thrown;
    }
}
