/*
 * Domain part of the diffusion model. For each subdomain group it writes the FEM coefficients da,
 * c and f for every dependent variable, and the Anisotropy helper supplies the diffusion tensor
 * defaults and upgrades. Each variable gets its own diagonal block, and the blocks that cross
 * variables are zero. The import methods upgrade old anisotropy data and rename old coefficients.
 * getMaterialParams links material tensors to dtensor.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class Diffusion_Equ extends ApplEqu {
    /**
     * Anisotropy handling for the diffusion coefficient: it sets defaults, upgrades old data and
     * expands per space dimension.
     */
    protected Anisotropy D;

    public Diffusion_Equ(ChemApplMode mode, AppSpec spec, Anisotropy anisotropy) {
        super(mode, spec, mode.getNSDims());
        this.D = anisotropy;
    }

    public void defaults(SDim sDim) {
        int nDims = this.app.getDim().length;
        this.D.setDefaultValue(this, nDims, sDim.getNSDims());
        String[] dts = new String[nDims];

        // Dts defaults to "1" for every variable; compute uses it only in time-dependent analyses.
        for(int i = 0; i < nDims; ++i) {
            dts[i] = "1";
        }

        this.get("Dts").setDefault(new CoeffValue(dts));
    }

    public void compute(Fem fem, FemEqu equ) {
        int nsDims = fem.getNSDims();
        String[] sDims = new String[nsDims];
        // In 1D the single space name is empty, so the diffusion name reduces to "D_" plus the
        // variable. Otherwise sDimCompute supplies the names, and its array replaces the one
        // allocated above.
        if (nsDims != 1) {
            sDims = this.app.getSDim().sDimCompute();
        } else {
            sDims[0] = "";
        }

        String radialAxis = this.app.getSDim().getRadialAxis();
        String[] dims = this.app.getDim();
        int nDims = dims.length;
        Coeff daCoeff = equ.get("da");
        Coeff fCoeff = equ.get("f");
        Coeff cCoeff = equ.get("c");
        new String();
        String[] da = FlApiUtil.zeroStringArray(nDims * nDims);
        String[] f = new String[nDims];
        // c holds an nsDims-by-nsDims block for each pair of variables; nDims*j+k selects the
        // block.
        String[][] c = new String[nDims * nDims][nsDims * nsDims];

        for(int i = 0; i < this.length(); ++i) {
            for(int j = 0; j < nDims; ++j) {
                String dimName = dims[j];

                for(int k = 0; k < nDims; ++k) {
                    // The time-derivative coefficient goes only on the variable diagonal and only
                    // when the analysis is "time"; otherwise da stays all zero.
                    if (j == k && this.app.getAnalysisProp().equals("time")) {
                        da[j * nDims + k] = radialAxis + "*" + this.getAssignOrZero("Dts_" + dimName, i);
                    }

                    for(int m = 0; m < nsDims; ++m) {
                        for(int n = 0; n < nsDims; ++n) {
                            String entry;
                            // Only the variable's own block gets the tensor. Entry nsDims*m+n
                            // takes its name from sDims[n] followed by sDims[m]. With names
                            // {"x","y"} and variable "c", m=0 and n=1 give radialAxis*(assignment
                            // of "Dyx_c").
                            if (j == k) {
                                entry = radialAxis + "*(" + this.app.getAssign("D" + sDims[n] + sDims[m] + "_" + dimName) + ")";
                            } else {
                                entry = "0";
                            }

                            c[nDims * j + k][nsDims * m + n] = entry;
                        }
                    }
                }

                ApplProp equilibrium = this.app.getProp("equilibrium");
                // With the equilibrium property on, f is "0". When the property is absent, the R
                // source is used.
                if (equilibrium == null || !equilibrium.get().equals("on")) {
                    f[j] = radialAxis + "*" + this.getAssignOrZero("R_" + dimName, i);
                } else {
                    f[j] = "0";
                }
            }

            daCoeff.set(i, new CoeffValue(da));
            cCoeff.set(i, new CoeffValue(c));
            fCoeff.set(i, new CoeffValue(f));
        }

    }

    protected void updateBeforeExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
        // Old D data is upgraded only for multi-dimensional geometries whose variable set is not
        // variable.
        if (this.app.getNSDims() > 1 && !this.app.isVarDims()) {
            int maxCoeffLen = this.getMaxCoeffLen(map);
            this.D.updateOldModelLevel3(importer, this, map, "D", maxCoeffLen, name);
        }
    }

    protected void updateAfterExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
        // Q and Ri both map to R, and Di maps to D. Tensor and type names are renamed only above
        // 1D. expandSDim runs after all renames.
        UpdateModelUtil.updateCoeffToNewName(this, importer, "Q", "R", map, name);
        UpdateModelUtil.updateCoeffToNewName(this, importer, "Ri", "R", map, name);
        UpdateModelUtil.updateCoeffToNewName(this, importer, "Di", "D", map, name);
        if (this.app.getNSDims() > 1) {
            UpdateModelUtil.updateCoeffToNewName(this, importer, "Ditensor", "dtensor", map, name);
            UpdateModelUtil.updateCoeffToNewName(this, importer, "Ditype", "dtype", map, name);
        }

        this.D.expandSDim(this, this.spec);
    }

    public FlHashMap getMaterialParams() {
        FlHashMap params = new FlHashMap();
        // A 2D model maps the material's dtensor2D to dtensor and a 3D model maps dtensor3D. In 1D
        // the map stays empty.
        if (this.app.getSDimMax() == 2) {
            params.put("dtensor2D", "dtensor");
        }

        if (this.app.getSDimMax() == 3) {
            params.put("dtensor3D", "dtensor");
        }

        return params;
    }
}
