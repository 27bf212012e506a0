package com.mivalio.api;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;

/**
 * Joule heating: a heat transfer mode whose heat source is the resistive heating Q of a
 * conductive media mode. The coupled modes are, in order, the heat mode and the electric mode.
 */
public class JouleHeatCpl extends MultiphysicsCpl {

    public JouleHeatCpl(ApplMode electric, ApplMode heat, String sdimType) {
        super(new Class[] {heat.getClass(), electric.getClass()}, "Joule_Heating");
    }

    /** The heat source of every domain group of the heat mode is the resistive heating. */
    public void addNamedIndGroups(int modeIdx, ApplEqu equ, ApplMode[] modes) {
        super.addNamedIndGroups(modeIdx, equ, modes);
        Coeff q = equ.get("Q");
        if (modeIdx != 0 || modes.length < 2 || equ.getEDim() != modes[0].getSDimMax() || q == null)
            return;
        CoeffValue v = new CoeffValue(modes[1].getAssign("Q"));
        q.setDefault(v);
        for (int g = 0; g < equ.length(); g++)
            q.set(g, (CoeffValue) v.clone());
    }
}
