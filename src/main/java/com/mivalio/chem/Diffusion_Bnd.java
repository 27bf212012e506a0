/*
 * Boundary-condition part of a diffusion model. It keeps a condition type and coefficients for
 * each boundary group and each dependent variable, and turns them into the general-form boundary
 * coefficients q, g, h and r of the FEM structure. compute makes one pass per boundary group and
 * chooses each variable's terms from its type string. slaveCompute adds thin-layer handling for
 * pair boundaries. The three update methods convert coefficients read from older model files to
 * the current names and enumerated types, before and after expansion.
 */
package com.mivalio.chem;

import com.mivalio.api.ThinLayerSlitBnd;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class Diffusion_Bnd extends ApplEqu {
    public Diffusion_Bnd(ChemApplMode mode, AppSpec spec) {
        // The equation acts on boundaries, so it is declared one space dimension below the mode's
        // geometry.
        super(mode, spec, mode.getNSDims() - 1);
    }

    public void defaults(SDim sDim) {
        String[] types = new String[this.app.getDim().length];

        int i;
        for(i = 0; i < types.length; ++i) {
            // Every variable starts with the "N0" type; the two keyed defaults below replace it
            // with "cont" for the keys 3 and 50 passed to setDefault.
            types[i] = "N0";
        }

        this.get("type").setDefault(new CoeffValue(types));

        for(i = 0; i < types.length; ++i) {
            types[i] = "cont";
        }

        this.get("type").setDefault(3, new CoeffValue(types));
        this.get("type").setDefault(50, new CoeffValue(types));
        this.get("d").setDefault(new CoeffValue("1"));
    }

    public void compute(Fem fem, FemEqu equ) {
        Coeff typeCoeff = this.get("type");
        Coeff qCoeff = equ.get("q");
        Coeff gCoeff = equ.get("g");
        Coeff hCoeff = equ.get("h");
        Coeff rCoeff = equ.get("r");
        Coeff weakCoeff = equ.get("weak");
        String[] dims = this.app.getDim();
        int nDims = dims.length;
        String radialAxis = this.app.getSDim().getRadialAxis();

        int i;
        // One pass per boundary group. q starts as an nDims-by-nDims matrix of zeros and g as one
        // zero per variable, so a type that is not handled below adds nothing.
        for(i = 0; i < this.length(); ++i) {
            String[] q = FlApiUtil.zeroStringArray(nDims * nDims);
            String[] g = FlApiUtil.zeroStringArray(nDims);
            // h, r and weak are reset to their defaults before the per-variable loop, so the (C)
            // edits below start from the default rather than from an earlier result.
            hCoeff.set(i, hCoeff.getDefault());
            rCoeff.set(i, rCoeff.getDefault());
            weakCoeff.set(i, weakCoeff.getDefault());

            for(int j = 0; j < dims.length; ++j) {
                String type = typeCoeff.get(i).get(j);
                String kcTerm;
                CoeffValue hValue;
                CoeffValue rValue;
                // Flux types put radialAxis times kc on the variable's own diagonal of q and build
                // g from the inward flux. For a variable "c", g becomes
                // radialAxis*(N_c+kc_c*cb_c), using the names that getAssignOrZero returns.
                if (type.equals("(N)") || type.equals("(dN)")) {
                    kcTerm = radialAxis + "*" + this.getAssignOrZero("kc_" + dims[j], i);
                    q[FlArrayUtil.rowCol2Idx(nDims, j, j)] = kcTerm;
                    g[j] = radialAxis + "*(" + this.getAssignOrZero("N_" + dims[j], i) + "+" + this.getAssignOrZero("kc_" + dims[j], i) + "*" + this.getAssignOrZero("cb_" + dims[j], i) + ")";
                } else if (!type.equals("(N0)") && !type.equals("(ax)") && !type.equals("(cont)")) {
                    // Reached only for types other than (N0), (ax) and (cont), which leave q and g
                    // at zero; of the remaining types, only (C) is handled.
                    if (type.equals("(C)")) {
                        // Concentration condition: unit diagonal entry in h, c0 in r
                        hValue = hCoeff.get(i);
                        rValue = rCoeff.get(i);
                        // j*(1+nDims) is the row-major diagonal index of the nDims-by-nDims h
                        // matrix. With two variables, j=1 gives index 3, the second diagonal
                        // entry, while r gets c0 at position j.
                        hValue.set(j * (1 + dims.length), "1");
                        rValue.set(j, this.getAssignOrZero("c0_" + dims[j], i));
                        hCoeff.set(i, hValue);
                        rCoeff.set(i, rValue);
                    }
                }
            }

            gCoeff.set(i, new CoeffValue(g));
            qCoeff.set(i, new CoeffValue(q));
        }

    }

    protected void slaveCompute(Fem fem, FemEqu equ) throws FlException {
        super.slaveCompute(fem, equ);
        // Dbnd names follow the names from dimCompute, so "c" becomes "Dbnd_c". ThinLayerSlitBnd
        // receives them together with the "type" coefficient, "tl" as the type value, the radial
        // axis and the "d" coefficient.
        String[] dimNames = this.dimCompute();
        String[] dbndNames = new String[dimNames.length];

        for(int i = 0; i < dbndNames.length; ++i) {
            dbndNames[i] = "Dbnd_" + dimNames[i];
        }

        ThinLayerSlitBnd.slaveCompute(this.app, this, equ, "type", "tl", dimNames, this.app.getSDim().getRadialAxis(), dbndNames, "d");
    }

    protected void updateBeforeExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
        // An old model may hold the concentration under "c". Its length is checked against the
        // longest coefficient, with "0" as default, before updateCoeffToNewName renames it to
        // "c0".
        Coeff oldCoeff = (Coeff)map.get("c");
        int maxCoeffLen = this.getMaxCoeffLen(map);
        if (oldCoeff != null) {
            this.checkCoeffLength(oldCoeff, importer, new CoeffValue("0"), maxCoeffLen, false, name + ".c");
        }

        Coeff c0Coeff = this.get("c0");
        c0Coeff.verifyExpand(importer, name + "." + "c0");
        this.checkCoeffLength(c0Coeff, importer, c0Coeff.getDefault(), maxCoeffLen, this.isField("c0"), name + "." + "c0");
        UpdateModelUtil.updateCoeffToNewName(this, importer, "c", "c0", map, name);
        Coeff typeCoeff = this.get("type");
        // The type's length is checked only when it has a single entry whose first value reads
        // "c0" in any letter case.
        if (typeCoeff.length() == 1 && typeCoeff.get(0).getPlain(0, 0).toLowerCase().equals("c0")) {
            this.checkCoeffLength(typeCoeff, importer, typeCoeff.getDefault(), maxCoeffLen, this.isField("type"), name + "." + "type");
        }

    }

    protected Object[][] updateEnumerated(XFemImporter importer, HashMap map, Fem fem, String name) {
        Coeff typeCoeff = this.get("type");
        Coeff c0Coeff = this.get("c0");
        boolean madeFrom23Model = this.app.madeFrom23Model(importer);
        boolean c0Updated = false;

        for(int i = 0; i < typeCoeff.length(); ++i) {
            // Boundaries whose old type was "c0" get c0 set to "0". This must run before the
            // renaming below, which turns "c0" into "C". Only the first entry of each type value
            // is tested.
            if (typeCoeff.get(i).getPlain(0, 0).toLowerCase().equals("c0")) {
                c0Coeff.set(i, new CoeffValue("0"));
                c0Updated = true;
            }
        }

        if (c0Updated) {
            this.markAsUpdated("c0");
        }

        // The old concentration types "c" and "c0" both become "C".
        UpdateModelUtil.updateEnumeratedValue(typeCoeff, "c", "C");
        UpdateModelUtil.updateEnumeratedValue(typeCoeff, "c0", "C");
        // Old type names map position by position onto the two arrays passed next to them: "qg"
        // becomes "N" or "dN", while "qg0" and "No" become "N0" or "cont". When madeFrom23Model is
        // true, "N" itself is also remapped.
        if (madeFrom23Model) {
            return new Object[][]{UpdateModelUtil.updateBoundaryBorder(this, this.app, typeCoeff, new String[]{"qg0", "qg", "No", "N"}, new String[]{"N0", "N", "N0", "N"}, new String[]{"cont", "dN", "cont", "dN"}, fem)};
        } else {
            return new Object[][]{UpdateModelUtil.updateBoundaryBorder(this, this.app, typeCoeff, new String[]{"qg0", "qg", "No"}, new String[]{"N0", "N", "N0"}, new String[]{"cont", "dN", "cont"}, fem)};
        }
    }

    protected void updateAfterExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
        // After expansion, the old flux coefficients q and g are renamed to kc and N.
        UpdateModelUtil.updateCoeffToNewName(this, importer, "q", "kc", map, name);
        UpdateModelUtil.updateCoeffToNewName(this, importer, "g", "N", map, name);
    }
}
