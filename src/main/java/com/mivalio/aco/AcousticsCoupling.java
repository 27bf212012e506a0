/*
 * Fills in the default named group of the coupling for the second application mode. Mean-flow
 * velocity components, density and speed of sound are assigned as variable names taken from the
 * first mode. This happens only on the equation whose dimension matches that mode's top space
 * dimension.
 */
package com.mivalio.aco;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;

public class AcousticsCoupling extends MultiphysicsCpl {
    public AcousticsCoupling(ApplMode base, ApplMode aco, String mphName) {
        super(new Class[] { base.getClass(), aco.getClass() }, mphName);
    }
    
    public void addNamedIndGroups(int id, ApplEqu equ, ApplMode[] modes) {
        // Only id 1 is handled, and only at that mode's top dimension; every other call returns
        // without changes.
        if (id!=1 || equ.getEDim()!=modes[id].getSDimMax())
            return;

        String density = modes[0].getDim()[1];
        String[] vCoordNames = modes[1].getSDim().sDimCompute();
        String[] vNames = new String[vCoordNames.length];
        String csName = "cs" + modes[0].getAssignSuffix();

        int i = equ.addDefaultIndGroup();
        equ.get("name").get(i).set("default");

        for (int k=0; k<vNames.length; k++) {
            // Each name is "v", then a coordinate, then the first mode's suffix, stored in row k,
            // column 0 of V.
            vNames[k] = "v" + vCoordNames[k] + modes[0].getAssignSuffix();
            equ.get("V").get(i).set(k, 0, vNames[k]);
        }
        equ.get("rho").get(i).set(density);
        equ.get("cs").get(i).set(csName);
    }
}
