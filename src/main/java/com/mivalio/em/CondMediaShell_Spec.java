/*
 * Reuses the DC conductive-media spec, changing only how legacy coefficients are handled:
 * oldCoefficients reports none at any level, while oldSpec registers sigmatensor and sigtype.
 */
package com.mivalio.em;

import com.mivalio.api.ConductiveMediaDC_Spec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;

public class CondMediaShell_Spec extends ConductiveMediaDC_Spec
{
    public CondMediaShell_Spec(ApplMode applmode, int i, int j)
    {
        super(applmode, i, j);
    }

    public String[] oldCoefficients(ApplMode applmode, int i)
    {
        return new String[0];
    }

    public void oldSpec(ApplMode applmode)
    {
        // The tensor size follows getNSDims, e.g. 3 in a 3D geometry, while the level it is stored
        // at is getSDimMax.
        addOld(applmode.getSDimMax(), "sigmatensor", new TensorCoeffSpec(applmode.getNSDims(), false, "Electrical_conductivity"));
        addOld(applmode.getSDimMax(), "sigtype", new ScalarCoeffSpec());
    }
}
