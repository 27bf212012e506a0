/*
 * Couples a Navier-Stokes mode, at index 0, with a second mode, at index 1. It offers five shared
 * element choices, with LagP2P1C2 as the default, and splits the chosen short description into the
 * part each mode uses. For the second mode's domain equation, it adds a default group whose u, v
 * and, in 3D, w coefficients name the first mode's velocity variables.
 */
package com.mivalio.chem;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsCplElemInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.cfd.NavierStokes;

public class NavierStokesCoupling extends MultiphysicsCpl {

    public NavierStokesCoupling(NavierStokes appl1, ApplMode appl2, String name) {
        // The coupling is registered against the two mode classes, not the instances passed in.
        super(new Class[]{appl1.getClass(), appl2.getClass()}, name);
    }

    public ElemInfo getElemInfo() {
        return new MultiphysicsCplElemInfo() {
            public String[] getDescriptions() {
                return new String[]{"Lagrange_Linear", "Lagrange_P2P1_C1",
                        "Lagrange_P2P1_C2", "Lagrange_P3P2_C2", "Lagrange_P3P2_C3"};
            }

            public String[] getShortDescr() {
                return new String[]{"Lag1", "LagP2P1C1", "LagP2P1C2", "LagP3P2C2",
                        "LagP3P2C3"};
            }

            public String getDefault() {
                return "LagP2P1C2";
            }
        };
    }

    /**
     * Index 0 keeps the flow pair and other indices keep the C order; "LagP2P1C2" maps to
     * "Lagp2p1" for index 0 and to "Lag2" for index 1, while "Lag1" matches nothing and is
     * returned unchanged.
     */
    public String getMappedShortDescr(int index, String descr) {
        if (index == 0) {
            if (descr.indexOf("P2P1") > 0) {
                descr = "Lagp2p1";
            } else if (descr.indexOf("P3P2") > 0) {
                descr = "Lagp3p2";
            }
        } else if (descr.indexOf("C1") > 0) {
            descr = "Lag1";
        } else if (descr.indexOf("C2") > 0) {
            descr = "Lag2";
        } else if (descr.indexOf("C3") > 0) {
            descr = "Lag3";
        }
        return descr;
    }

    public void addNamedIndGroups(int index, ApplEqu applEqu, ApplMode[] appls) {
        // Only the second mode's domain-level equation gets the default group; every other index
        // or dimension is left untouched.
        if (index == 1 && applEqu.getEDim() == appls[index].getSDimMax()) {
            String u = appls[0].getDim()[0];
            String v = appls[0].getDim()[1];
            String w = "";
            // The third velocity name and the w coefficient are only used when the flow mode has
            // more than two space dimensions.
            if (appls[0].getNSDims() > 2) {
                w = appls[0].getDim()[2];
            }
            int iGrp = applEqu.addDefaultIndGroup();
            applEqu.get("name").get(iGrp).set("default");
            CoeffValue uCV = applEqu.get("u").get(iGrp);
            CoeffValue vCV = applEqu.get("v").get(iGrp);
            CoeffValue wCV = null;
            if (appls[0].getNSDims() > 2) {
                wCV = applEqu.get("w").get(iGrp);
            }
            // Every entry of the new group receives the same velocity names.
            for (int i = 0; i < uCV.length(); ++i) {
                uCV.set(i, u);
                vCV.set(i, v);
                if (wCV != null) {
                    wCV.set(i, w);
                }
            }
        }
    }

}
