/*
 * Collects the contour of one polygon, element by element, and turns it into a geometry.
 * startElement keeps the current point in lastx and lasty and appends one curve for each segment
 * or arc. getGeoms joins all the collected curves, using a repair tolerance when the file's repair
 * property is 1, and applies the polygon's POL, which defaults to P.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Geom;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.util.ArrayList;
import java.util.HashMap;

public class ODBppPolygon extends ODBppBaseObject {
    /**
     * Current pen position, used as the start point of the next segment or arc.
     */
    private double lastx;
    private double lasty;
    /**
     * Curve data in arrival order, consumed by getGeoms.
     */
    private ArrayList curves = new ArrayList();

    public ODBppPolygon(ECADObject file) {
        super(file);
    }

    public ODBppObject startElement(String name, HashMap attrs) throws FlException {
        int id = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name);
        String pol = null;
        if (this.hasAttr("POL")) pol = this.getAttr("POL");
        // Each element replaces the attribute map, so a POL given at creation is put back into the
        // new map.
        this.setAttr = attrs;
        if (pol != null) this.setAttr.put("POL", pol);
        FlDoubleList xlist = new FlDoubleList();
        FlDoubleList ylist = new FlDoubleList();
        boolean isNotch = false;
        // An arc adds its center, arcs and segments add the previous point, then all add the end point
        switch (id) {
            case 37: {
                // For an arc, CW=YES sets the flag passed with the curve.
                isNotch = this.getAttr("CW").equals("YES");
                xlist.add(FlParser.parseDouble(this.getAttr("XC")));
                ylist.add(FlParser.parseDouble(this.getAttr("YC")));
            }
            case 26: {
                xlist.add(this.lastx);
                ylist.add(this.lasty);
            }
            case 24: {
                this.lastx = FlParser.parseDouble(this.getAttr("X"));
                this.lasty = FlParser.parseDouble(this.getAttr("Y"));
                // Element 24 only moves the point, since both lists are still empty. For example,
                // from (0,0) a segment to (2,0) adds the curve x={0,2}, y={0,0}.
                if (xlist.size() <= 0) break;
                xlist.add(this.lastx);
                ylist.add(this.lasty);
                this.curves.add(ECADUtil.getCurveData(xlist.toArray(), ylist.toArray(), isNotch));
                xlist.clear();
                ylist.clear();
                break;
            }
        }
        // Every element id is recorded, including the curve elements handled above.
        this.hierarchy.add(id);
        return this;
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        Prop statProp = this.getFile().getProp();
        Prop prop = Geom.getEmptyInProp();
        // The tolerance is copied only when repair is on; otherwise the default properties are
        // used.
        if (statProp.getInt("repair") == 1) {
            prop.init("repairtol", statProp.getDouble("repairtol"));
        }
        EquGeom ret = new EquGeom(ECADUtil.polygon(this.curves, 2, prop));
        if (this.hasAttr("POL")) {
            ECADUtil.initPolCoeffs(ret, this.getAttr("POL"));
        } else {
            ECADUtil.initPolCoeffs(ret, "P");
        }
        return new EquGeom[]{ret};
    }
}
