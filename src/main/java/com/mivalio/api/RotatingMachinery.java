package com.mivalio.api;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;

/**
 * Rotating machinery: a physics mode on a mesh that turns. The moving-mesh mode gets a
 * "Rotating_domain" group whose displacement is the rotation by the angle rotang (about the
 * origin, in the plane of the first two coordinates).
 */
public class RotatingMachinery extends MultiphysicsCpl {
    /** The index of the physics mode among the coupled modes; the moving mesh follows it. */
    protected int physind = 0;

    public RotatingMachinery(ApplMode physics, ApplMode mesh, String sdimType) {
        super(new Class[] {physics.getClass(), mesh.getClass()}, "Rotating_Machinery");
    }

    public void setSolverDefaults(GuiDefaults gd, String solver, String segregated) {
        gd.setSolver(solver);
    }

    public void addNamedIndGroups(int modeIdx, ApplEqu equ, ApplMode[] modes) {
        super.addNamedIndGroups(modeIdx, equ, modes);
        if (modeIdx == physind || equ.getEDim() != modes[modeIdx].getSDimMax() || equ.get("d0") == null)
            return;
        String[] x = modes[modeIdx].getSDim().sDimCompute();
        int g = equ.addDefaultIndGroup();
        equ.get("name").get(g).set("Rotating_domain");
        equ.get("type").get(g).set("prescribed");
        String a = "rotang";
        String[] d = new String[x.length];
        d[0] = x[0] + "*cos(" + a + ")-" + x[1] + "*sin(" + a + ")-" + x[0];
        d[1] = x[0] + "*sin(" + a + ")+" + x[1] + "*cos(" + a + ")-" + x[1];
        for (int i = 2; i < d.length; i++)
            d[i] = "0";
        equ.get("d0").set(g, new CoeffValue(d));
    }
}
