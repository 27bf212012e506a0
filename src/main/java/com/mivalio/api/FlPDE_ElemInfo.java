package com.mivalio.api;

import com.mivalio.api.server.ElemInfo;

/** The Lagrange elements of general PDE modes, orders 1 to 5; quadratic by default. */
public class FlPDE_ElemInfo extends ElemInfo {

    public String getDefault() {
        return "Lag2";
    }

    public String[] getShortDescr() {
        return new String[] {"Lag1", "Lag2", "Lag3", "Lag4", "Lag5"};
    }

    public String[] getDescriptions() {
        return new String[] {"Lagrange_Linear", "Lagrange_Quadratic", "Lagrange_Cubic",
            "Lagrange_Quartic", "Lagrange_Quintic"};
    }
}
