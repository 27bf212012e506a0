/*
 * Defines the solvefor property with values Vm and VmR, shown as total and reduced potential;
 * changing it requires an element reset, and propConvert rewrites boundary type coefficients.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class SolveForPotentialProp extends ApplProp {
    
    public SolveForPotentialProp(String guiName) {
        super("solvefor",
              "Solve_for",
              new String[]{"Vm", "VmR"},
              new String[]{"Total_potential", "Reduced_potential"},
              guiName);
    }


    /* returns true if the property need element reset, or false otherwise. */
    public boolean needElementReset() {
        return true;
    }

    /* converts the boundary types of the equations and pair equations */
    public void propConvert(Fem fem, ApplMode mode, String opt,
                            HashMap wildMap) {
        
        // The same mapping is applied to the ordinary and pair equations of dimension
        // getSDimMax()-1.
        mapPotentialType(mode, mode.getEqu(mode.getSDimMax()-1), opt);
        mapPotentialType(mode, mode.getPairEqu(mode.getSDimMax()-1), opt);

    }
    
    private void mapPotentialType(ApplMode mode, ApplEqu appl, String opt) {
        
        int i;
        Coeff current = appl.get("type");
        int len = current.length();
        String coeffConstant;
        
        // Only a switch to VmR while the value is Vm changes anything: each group typed (rednB0)
        // becomes Vm0, other types stay.
        if (opt.equals("VmR") && get().equals("Vm")) {
            for (i = 0; i < len; i++) {
                coeffConstant = current.get(i).get();
                if (coeffConstant.equals("(rednB0)")) {
                    current.set(i, new CoeffValue("Vm0"));
                }
            }
        }

    }

    
    
}
