/*
 * Turns a surface feature into geometry by collecting its polygons as children. Polygons started
 * under element 38 get polarity P, and those under 39 get N. getGeoms takes the first geometry
 * from the inherited getGeoms, applies the surface's own POL (defaulting to P) and adds layer and
 * net coefficients.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

public class ODBppSurfaceObject
extends ODBppFeatureGroup {
    public ODBppSurfaceObject(ECADObject file, int layer) throws FlException {
        super(file, layer);
    }

    public ODBppObject startElement(String name, HashMap attrs) throws FlException {
        int id = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name);
        String pol = "N";
        if (this.hierarchy.size() > 0) {
            switch (this.hierarchy.get(this.hierarchy.size() - 1)) {
                // Case 38 falls through into 39 after setting P, so both parents create polygons
                // and differ only in polarity.
                case 38: {
                    pol = "P";
                }
                case 39: {
                    switch (id) {
                        case 23: {
                            ODBppPolygon poly = new ODBppPolygon(this);
                            poly.setAttr.put("POL", pol);
                            this.addChild(poly);
                            // The polygon receives the following events, and its start id is not
                            // pushed here.
                            return poly;
                        }
                    }
                }
            }
        }
        this.hierarchy.add(id);
        return this;
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        if (this.getFile().getProp().getInt("ignoretext") == 1 && this.hasAttr("TEXT") && !this.getAttr("TEXT").equals("")) {
            return new EquGeom[0];
        }
        // The inherited getGeoms is called with layer -1. Only the first geometry it returns is
        // tagged and returned, and an empty result passes through unchanged.
        EquGeom[] poly = super.getGeoms(-1);
        if (poly.length == 0) {
            return poly;
        }
        EquGeom ret = poly[0];
        if (this.hasAttr("POL")) {
            ECADUtil.initPolCoeffs(ret, this.getAttr("POL"));
        } else {
            ECADUtil.initPolCoeffs(ret, "P");
        }
        if (layer >= 0) {
            ECADUtil.initCoeffs(ret, layer);
            ECADUtil.initNetCoeff(ret, this.hasAttr("NET") ? this.getAttr("NET") : "");
        }
        return new EquGeom[]{ret};
    }
}
