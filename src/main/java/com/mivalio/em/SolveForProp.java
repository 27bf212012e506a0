package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

/**
 * Choice of the field solved for: full or scattered, electric or magnetic.
 */
public class SolveForProp extends ApplProp {
    
    public SolveForProp(String guiPath) {
        super("solvefor", "Solve_for", 
              new String[]{"E", "H", "ESC", "HSC"},
              new String[]{"Electric_field", 
                           "Magnetic_field", 
                           "Scattered_electric_field", 
                           "Scattered_magnetic_field"}, 
              guiPath);
    }    

    /**
     * Switching the solved-for field always requires the elements to be reset.
     */
    public boolean needElementReset() {
        return true;
    }
    
    public void propConvert(Fem fem, ApplMode app, String newId, HashMap modProperties) {
        // Remove the assignments of three field components and their tangential variables
        String[] names = app.getDim();
        // Only "H" and "HSC" clear names 0-2; every other id clears 3-5. getDim() must therefore hold at
        // least six names. Example: "H" clears names[0..2] and their "t"-prefixed variants.
        int start = (newId.equals("H") || newId.equals("HSC")) ? 0 : 3;
        for (int i = start; i < start + 3; i++) {
            app.unSetAssign(names[i]);
            app.unSetAssign("t" + names[i]);
        }
    }    
}
