package com.mivalio.heat;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.VarData;

/** The ideal gas law for the density of a gas in heat transfer. */
public final class IdealGas {
    /** The universal gas constant. */
    static final String R = "8.314472";

    private IdealGas() {
    }

    /**
     * Defines the ideal-gas density rho_ig+suffix = p*Mw/(R*T) per group, with p the absolute
     * pressure (pressure, or the mode's pA if null) and the molar mass Mw (air if the mode has
     * none), and the ratio of specific heats gamma_ig+suffix = C*Mw/(C*Mw-R).
     */
    public static void idealGasVarData(ApplMode mode, VarData vd, ApplEqu equ, String t, String pressure,
                                       String suffix, boolean pseudo, boolean useCond) {
        int n = equ.length();
        String[] rho = new String[n];
        String[] gamma = new String[n];
        for (int g = 0; g < n; g++) {
            String p = pressure != null ? pressure : equ.get("pA") != null ? equ.getAssign("pA") : "101325";
            String mw = equ.get("Mw") != null ? equ.getAssign("Mw") : "0.02897";
            String c = equ.get("C") != null ? equ.getAssign("C") : "1005";
            rho[g] = p + "*" + mw + "/(" + R + "*" + t + ")";
            gamma[g] = c + "*" + mw + "/(" + c + "*" + mw + "-" + R + ")";
        }
        vd.addVar("rho_ig" + suffix, mode.getSDimMax(), "Density_ideal_gas", rho);
        vd.setDimension("rho_ig" + suffix, mode.getSDimMax(), "density");
        if (!pseudo && !useCond)
            vd.addVar("gamma_ig" + suffix, mode.getSDimMax(), "Ratio_of_specific_heats", gamma);
    }
}
