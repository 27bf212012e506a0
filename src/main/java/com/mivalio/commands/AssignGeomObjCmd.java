/*
 * Builds, once in the constructor, the script text that assigns one geometry's drawing to a named
 * variable, read from the current model's geometry list, and hands it back unchanged from
 * toMatlab.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Fem;
import com.mivalio.util.CoreUtil;

public class AssignGeomObjCmd extends FlCommand {

    String matlabText;

    public AssignGeomObjCmd(String geomName, int geomIdx) {
        super(true, false, "");
        if (geomName == null)
            geomName = getFemName();
        gidx = geomIdx;
        Fem[] fems = CoreUtil.getXFem().getFem();
        boolean multiGeom = fems.length > 1;
        StringBuffer sb = new StringBuffer();
        sb.append("\n% Geometry");
        // The geometry number appears only when the model holds several geometries and is
        // one-based, so index 0 prints as 1.
        sb.append(multiGeom ? " " + (geomIdx + 1) : "");
        sb.append("\n");
        sb.append(fems[gidx].getDrawInfo().toMatlabAssign(geomName));
        matlabText = sb.toString();
    }

    @Override
    public String toMatlab() {
        return matlabText;
    }

    @Override
    public boolean isFemFemLevel() {
        return true;
    }

}
