package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;

public class NonNewtonian_Spec extends NavierStokes_Spec {

    /**
     * Constructor for NonNewtonian_Spec.
     * @param sdimmax
     * @param subtype
     * @param applMode
     */
    public NonNewtonian_Spec(int sdimmax, int subtype, NavierStokes applMode) {
        super(sdimmax, subtype, applMode);
    }
    /**
     * Get vector with old coefficient names.
     * @param applMode  an API to all user data relating to this application
     * @param eqIndex  equation index
     * @return  vector with old coefficient names
     */
    public String[] oldCoefficients(ApplMode applMode, int eqIndex) {
        // Old names depend on the equation index and the number of Navier-Stokes dimensions; any
        // other mix gives an empty array, never null.
        if (eqIndex==3)
            return new String[] {"Fx", "Fy", "Fz", "eta_0", "eta_user", "n_C", "delta"};
        else if (eqIndex==2 && applMode.getNSDims()==3)
            return new String[] {"u", "v", "w", "p"};
        else if (eqIndex==2 && applMode.getNSDims()==2)
            return new String[] {"Fx", "Fy", "eta_0", "eta_user", "n_C", "delta"};
        else if (eqIndex==1 && applMode.getNSDims()==2)
            return new String[] {"u", "v", "p"};
        else
            return new String[] {};
    }

}
