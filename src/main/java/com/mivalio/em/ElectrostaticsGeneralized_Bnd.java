/*
 * Defines the boundary equation: defaults for the d and type coefficients, and compute, which
 * turns each boundary's type into expression strings for the solver coefficients q, g, h and r.
 * Three update hooks convert coefficients read by the importer from older models: they shrink J0
 * and D0, check coefficient lengths and rename J, V, D, r and g to J0, V0, D0, rhos and g0. Old
 * "J" boundaries with a non-zero q are rewritten as "ss". When borders are split, Jn or rhos is
 * filled in from J0 or D0.
 */
package com.mivalio.em;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class ElectrostaticsGeneralized_Bnd extends ApplEqu {

    public ElectrostaticsGeneralized_Bnd(ApplMode mode, AppSpec app) {
        // The boundary level is one below the number of space dimensions.
        super(mode, app, mode.getNSDims() - 1);
    }

    public void defaults(SDim sdim) {
        this.get("d").setDefault(new CoeffValue("1"));
        this.get("type").setDefault(new CoeffValue("V0"));
        // type defaults to "V0", with overrides at keys 3 and 50 that set "cont".
        this.get("type").setDefault(3, new CoeffValue("cont"));
        this.get("type").setDefault(50, new CoeffValue("cont"));
    }

    /**
     * Type strings are compared in parenthesised form such as "(J)". Each flux term is multiplied
     * by the radial-axis expression rad.
     */
    public void compute(Fem fem, FemEqu femequ) {
        Coeff type = this.get("type");
        Coeff q = femequ.get("q");
        Coeff g = femequ.get("g");
        Coeff h = femequ.get("h");
        Coeff r = femequ.get("r");
        String[] nxyz = this.app.getSDim().sDimCompute();
        int spDim = this.app.getNSDims();
        String rad = this.app.getSDim().getRadialAxis();

        for (int i = 0; i < this.length(); ++i) {
            // Every boundary first gets all four coefficients reset to their defaults, so a type
            // branch only has to set the ones it changes.
            q.set(i, q.getDefault());
            g.set(i, g.getDefault());
            h.set(i, h.getDefault());
            r.set(i, r.getDefault());
            String s = type.get(i).get();
            String fs;
            int j;
            // With spDim 2 and nxyz {x, y}, g becomes rad*(-<nx>*<J0x>-<ny>*<J0y>), where <..>
            // stands for the assigned name or value.
            if (s.equals("(J)")) {
                fs = rad + "*(";

                for (j = 0; j < spDim; ++j) {
                    fs = fs + "-" + this.getAssign("n" + nxyz[j]) + "*" + this.getAssignOrZero("J0" + nxyz[j], i);
                }

                fs = fs + ")";
                g.set(i, new CoeffValue(fs));
            }

            if (s.equals("(nJ)") || s.equals("(dnJ)") ) {
                g.set(i, new CoeffValue(rad + "*" + this.getAssignOrZero("Jn", i)));
            }

            // q is rad*sigmabnd/d, and g is the same product times Vref.
            if (s.equals("(ss)")) {
                q.set(i, new CoeffValue( rad + "*" + this.getAssignOrZero("sigmabnd", i) +
                                        "/" + this.getAssignOrZero("d", i)) );
                g.set(i, new CoeffValue( rad + "*" + this.getAssignOrZero("sigmabnd", i) +
                                        "/" + this.getAssignOrZero("d", i) +
                                        "*" + this.getAssignOrZero("Vref", i)));
            }

            if (s.equals("(D)")) {
                fs = rad + "*(";

                for (j = 0; j < spDim; ++j) {
                    fs = fs + "-" + this.getAssign("n" + nxyz[j]) + "*" + this.getAssignOrZero("D0" + nxyz[j], i);
                }

                // The D0 form is the same as the J0 form but divided by the assigned T.
                fs = fs + ")/" + this.getAssign("T");
                g.set(i, new CoeffValue(fs));
            }

            if (s.equals("(r)")) {
                fs = rad + "*" + this.getAssignOrZero("rhos", i) + "/" + this.getAssign("T");
                g.set(i, new CoeffValue(fs));
            }

            if (s.equals("(n)") || s.equals("(dn)")) {
                fs = rad + "*" + this.getAssignOrZero("q", i);
                q.set(i, new CoeffValue(fs));
                fs = rad + "*" + this.getAssignOrZero("g0", i);
                g.set(i, new CoeffValue(fs));
            }

            // "(V)" sets h to 1 and r to V0, while "(V0)" sets only h, so r keeps its default.
            if (s.equals("(V)")) {
                h.set(i, new CoeffValue("1"));
                r.set(i, new CoeffValue(this.getAssignOrZero("V0", i)));
            }

            if (s.equals("(V0)")) {
                h.set(i, new CoeffValue("1"));
            }
        }
    }

    /**
     * Shrinks J0 and D0, and the old J and D if present, with coeffLevel3ToLevel2 before any
     * length check. It then pads or checks Vref, q, J and J0 against nCoeff, the largest length
     * found in oldEdit.
     */
    protected void updateBeforeExpanding(XFemImporter imp, HashMap oldEdit, String group) throws FlException {
        int nCoeff = this.getMaxCoeffLen(oldEdit);
        UpdateModelUtil.coeffLevel3ToLevel2(this.get("J0"));
        UpdateModelUtil.coeffLevel3ToLevel2(this.get("D0"));
        Coeff coef = (Coeff)oldEdit.get("J");
        if (coef != null) {
            UpdateModelUtil.coeffLevel3ToLevel2(coef);
        }

        coef = (Coeff)oldEdit.get("D");
        if (coef != null) {
            UpdateModelUtil.coeffLevel3ToLevel2(coef);
        }

        coef = this.get("Vref");
        coef.verifyExpand(imp, group + "." + "Vref");
        this.checkCoeffLength(coef, imp, coef.getDefault(), nCoeff, this.isField("Vref"), group + "." + "Vref");
        coef = this.get("q");
        coef.verifyExpand(imp, group + "." + "q");
        this.checkCoeffLength(coef, imp, coef.getDefault(), nCoeff, this.isField("q"), group + "." + "q");
        coef = (Coeff)oldEdit.get("J");
        if (coef != null) {
            // The old J is padded with "0" and treated as not a field.
            this.checkCoeffLength(coef, imp, new CoeffValue("0"), nCoeff, false, group + '.' + "J");
        }

        coef = this.get("J0");
        coef.verifyExpand(imp, group + "." + "J0");
        this.checkCoeffLength(coef, imp, coef.getDefault(), nCoeff, this.isField("J0"), group + "." + "J0");
        // J is renamed to J0 only after both coefficients have been brought to nCoeff.
        UpdateModelUtil.updateCoeffToNewName(this, imp, "J", "J0", oldEdit, group);

        coef = this.get("sigmabnd");
        coef.verifyExpand(imp, group + "." + "sigma" + "bnd");
        this.checkCoeffLength(coef, imp, coef.getDefault(), nCoeff, this.isField("sigmabnd"), group + "." + "sigma" + "bnd");
        coef = this.get("type");
        // type is length-checked only when it holds a single entry whose plain value, uppercased,
        // is "J".
        if (coef.length() == 1 && coef.get(0).getPlain(0, 0).toUpperCase().equals("J")) {
            this.checkCoeffLength(coef, imp, coef.getDefault(), nCoeff, this.isField("type"), group + "." + "type");
        }

    }

    /**
     * Only models for which madeFrom23Model holds are rewritten; all others get an empty array.
     */
    protected Object[][] updateEnumerated(XFemImporter imp, HashMap oldEdit, Fem fem, String group) {
        boolean old = this.app.madeFrom23Model(imp);
        Coeff type = this.get("type");
        Coeff q = this.get("q");
        Coeff J0 = this.get("J0");
        Coeff sigmabnd = this.get("sigmabnd");
        Coeff Vref = this.get("Vref");
        String[] nxyz = this.app.getSDim().sDimCompute();
        if (old) {
            boolean sigmabndFieldChanged = false;
            boolean VrefFieldChanged = false;

            // The loop runs over the shorter of type and q, so neither get goes out of range.
            for (int i = 0; i < type.length() && i < q.length(); ++i) {
                String typ = type.get(i).getPlain(0, 0).toUpperCase();
                String qv = q.get(i).get();
                // A "J" boundary whose q is not "(0)" becomes "ss". sigmabnd takes the old q, and
                // Vref becomes (-nx*J0x-ny*J0y)/q for nxyz {x, y}.
                if (typ.equals("J") && !qv.equals("(0)")) {
                    type.set(i, new CoeffValue("ss"));
                    CoeffValue j0v = J0.get(i);
                    VrefFieldChanged = true;
                    sigmabndFieldChanged = true;
                    String v = "(";

                    for (int j = 0; j < nxyz.length; ++j) {
                        v = v + "-n" + nxyz[j] + "*" + j0v.get(j, 0);
                    }

                    v = v + ")/" + qv;

                    try {
                        v = CoreUtil.simplify(v);
                    } catch (FlException e) {
                    }

                    Vref.set(i, new CoeffValue(v));
                    sigmabnd.set(i, q.get(i));
                }
            }

            // The flags ensure that each coefficient is marked only once, however many boundaries
            // changed.
            if (VrefFieldChanged) {
                this.markAsUpdated("Vref");
            }

            if (sigmabndFieldChanged) {
                this.markAsUpdated("sigmabnd");
            }

            // The same type list n0, n, J, D is passed twice, along with the list cont, dn, dnJ,
            // r, which lines up with it position by position; the result is returned as a single
            // row.
            Object[] updatedMatieral = UpdateModelUtil.updateBoundaryBorder(this, this.app, type, new String[]{"n0", "n", "J", "D"}, new String[]{"n0", "n", "J", "D"}, new String[]{"cont", "dn", "dnJ", "r"}, fem);
            return new Object[][]{updatedMatieral};
        } else {
            return new Object[0][0];
        }
    }

    /**
     * Renames the remaining old coefficients to the names that compute reads.
     */
    protected void updateAfterExpanding(XFemImporter imp, HashMap oldEdit, String group) throws FlException {
        UpdateModelUtil.updateCoeffToNewName(this, imp, "V", "V0", oldEdit, group);
        UpdateModelUtil.updateCoeffToNewName(this, imp, "D", "D0", oldEdit, group);
        UpdateModelUtil.updateCoeffToNewName(this, imp, "r", "rhos", oldEdit, group);
        UpdateModelUtil.updateCoeffToNewName(this, imp, "g", "g0", oldEdit, group);
    }

    /**
     * For each split border, a "dnJ" boundary gets Jn = -n·J0 and an "r" boundary gets rhos =
     * -n·D0. These are built like Vref in updateEnumerated, but with no parentheses and no
     * division.
     */
    protected void updateCoeffsOnSplitBorders(XFemImporter imp, int[] splitBorders) {
        Coeff type = this.get("type");
        Coeff J0 = this.get("J0");
        Coeff Jn = this.get("Jn");
        Coeff D0 = this.get("D0");
        Coeff rhos = this.get("rhos");
        String[] nxyz = this.app.getSDim().sDimCompute();
        boolean JnFieldChanged = false;
        boolean rhosFieldChanged = false;

        int bnd;
        String v;
        CoeffValue j0v;
        for (int iBnd = 0; iBnd < splitBorders.length; ++iBnd) {
            bnd = splitBorders[iBnd];
            // Unlike updateEnumerated, the type here is compared without uppercasing.
            if (type.get(bnd).getPlain(0, 0).equals("dnJ")) {
                j0v = J0.get(bnd);
                v = "";

                for (int j = 0; j < nxyz.length; ++j) {
                    v = v + "-n" + nxyz[j] + "*" + j0v.get(j, 0);
                }

                try {
                    v = CoreUtil.simplify(v);
                } catch (FlException e) {
                }

                Jn.set(bnd, new CoeffValue(v));
                JnFieldChanged = true;
            }

            if (type.get(bnd).getPlain(0, 0).equals("r")) {
                // j0v is reused here to hold the D0 value.
                j0v = D0.get(bnd);
                v = "";

                for (int j = 0; j < nxyz.length; ++j) {
                    v = v + "-n" + nxyz[j] + "*" + j0v.get(j, 0);
                }

                try {
                    v = CoreUtil.simplify(v);
                } catch (FlException e) {
                }

                rhos.set(bnd, new CoeffValue(v));
                rhosFieldChanged = true;
            }
        }

        if (JnFieldChanged) {
            this.markAsUpdated("Jn");
        }

        if (rhosFieldChanged) {
            this.markAsUpdated("rhos");
        }

    }
}
