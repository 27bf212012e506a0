/*
 * Defines the "slip" property with values "explicit" and "SN", defaulting to "explicit", and
 * converts stored slip coefficients when the value changes. propConvert passes the equation at
 * index getSDimMax() to applySNSlip, which acts only when switching from "SN" to "explicit".
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class SlipModelProp extends ApplProp {
    public SlipModelProp() {
        super("slip", "Slip_model", new String[] {"explicit", "SN"},
                new String[] {"Explicit", "Schiller-Naumann(Implicit)"}, "explicit");
    }

    public boolean needElementReset() {
        return true;
    }

    public void propConvert(Fem prevFem, ApplMode appl, String oldProp,
                            HashMap notUsedMergedObjs) {
        ApplEqu turbEqu = appl.getEqu(appl.getSDimMax());

        applySNSlip(appl, turbEqu, oldProp);

    }

    private void applySNSlip(ApplMode appl, ApplEqu turbEqu, String oldProp) {
        Coeff sTypeC = turbEqu.get("slipStype");
        Coeff lTypeC = turbEqu.get("slipLtype");

        // In every domain entry, slipStype and slipLtype values equal to "SN" are replaced by
        // "uslip0". Other values, and any other change of the property, are left as they are.
        if (get().equals("explicit") &&
            oldProp.equals("SN")) {
            for (int i = 0; i < turbEqu.length(); i++) {

                if (sTypeC.get(i).getPlain(0, 0).equals("SN")) {
                    sTypeC.set(i, new CoeffValue("uslip0"));
                }
                if (lTypeC.get(i).getPlain(0, 0).equals("SN")) {
                    lTypeC.set(i, new CoeffValue("uslip0"));
                }
            }
        }
    }
}
