package com.mivalio.em;

import com.mivalio.api.server.ApplProp;

/**
 * Solve-for choice between electric and magnetic field. Changing it always requests an element
 * reset.
 */
public class SolveForEHProp extends ApplProp {
    
    public SolveForEHProp(String guiName) {
        super("solvefor",
              "Solve_for",
              new String[]{"E", "H"},
              new String[]{"Electric_field", "Magnetic_field"},
              guiName);
    }


    /* returns true if the property need element reset, or false otherwise. */
    public boolean needElementReset() {
        return true;
    }

}
