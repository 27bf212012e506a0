/*
 * Defines the domain equation of the magnetic scalar potential model. defaults sets relative
 * permeability through Anisotropy and the magnetic constitutive relation before the base defaults.
 * compute writes the same weak Poisson form in Vm, linking B and H, into every domain, and guesses
 * scaling when the application is a module. The import hooks convert older isotropic and
 * anisotropic permeability data on load.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

import java.util.HashMap;

public class MagnetostaticsNoCurrents_Equ extends AcdcApplMode_Equ {
    /**
     * A single static descriptor shared by all instances ties mur, murtensor and mutype together
     * with default "1".
     */
    private static final Anisotropy anisotropy =
          new Anisotropy("mur", "murtensor", "mutype", "Relative_permeability", "1", null);

    public MagnetostaticsNoCurrents_Equ(ApplMode app_, AppSpec spec_) {
        super(app_, spec_, app_.getNSDims());
    }

    public void defaults(SDim sDim_) {
        get("mur").setDefault(Anisotropy.getDefaultValue(sDim_.getNSDims(), "1"));
        ConstitutiveRelationMagnetic.InstanceFaraday().setDefault(app, this);
        super.defaults(sDim_);
    }

    public void oldDefaults(SDim sDim_) {
        get("mutype").setDefault(new CoeffValue("iso"));
    }

    // Compute the weak contribution
    public void compute(Fem fem_, FemEqu equ) {
        Coeff weak = equ.get("weak");
        // The array is sized by the coefficient dimensions; only its first entry gets the weak
        // expression, the rest stay zero.
        String[] wk = FlApiUtil.zeroStringArray(app.getCoeffDims(app.getSDimMax()));
        wk[0] = computeWeakPoisson(app, "B", "H", "", "Vm", true);
        for (int i = 0; i < length(); i++) {
            weak.set(i, new CoeffValue(wk));
        }
        if (app.isModule())
            Scaling.guessDefaultSettings(app, fem_, equ);
    }

    protected void updateBeforeExpanding(
          XFemImporter xf, HashMap curCons, String newVars) throws FlException {
        // The largest coefficient length found in curCons sets the row count for converting the
        // old permeability model.
        int nrows = getMaxCoeffLen(curCons);
        anisotropy.updateOldModel(xf, this, curCons, anisotropy.getIsotropic(),
                                  nrows, newVars);
    }

    /**
     * Runs the Maxwell error check and the source-point update before the iso-to-aniso conversion
     * of mur.
     */
    protected void backCompatibility(Fem fem, XFemImporter xf, String newVars) throws FlException {
        errorCheckMaxwell(xf, newVars);
        updateSrcpnt();
        Anisotropy.updateIsoToAnisoCoeff(this, "mur", "murtensor", "mutype");
    }

    public FlHashMap getMaterialParams() {
        // Both the isotropic and the 3D tensor material names map to the same "*mur" target.
        FlHashMap pMap = new FlHashMap();
        pMap.put("mur", "*mur");
        pMap.put("murtensor3D", "*mur");
        return pMap;
    }
}
