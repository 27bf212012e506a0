/*
 * Turns one line or arc feature into a geometry. The constructor copies the enclosing group's SYM
 * first and then the feature's own attributes, so the feature's own SYM wins. The object keeps no
 * children and rejects nested elements. getGeoms builds a segment from (XS,YS) to (XE,YE), or an
 * arc around (XC,YC) when both are given, and tags it with polarity, symbol, layer and net.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Geom;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ODBppLineObject extends ODBppFeatureGroup {
    public ODBppLineObject(ECADObject file, int layer, HashMap attr) throws FlException {
        super(file, layer);
        // No nested elements are tracked, so both collections are dropped.
        this.hierarchy = null;
        this.children = null;
        this.setAttr.put("SYM", this.getParentAttr("SYM"));
        Iterator it = attr.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            this.setAttr.put(key, attr.get(key));
        }
    }

    public ODBppObject startElement(String name, HashMap attrs) throws FlException {
        throw new FlException("Error_reading_ODB++(X)_file");
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        // With the ignoretext property at 1, features that carry a non-empty TEXT produce nothing.
        if (this.getFile().getProp().getInt("ignoretext") == 1 && this.hasAttr("TEXT") && !this.getAttr("TEXT").equals("")) {
            return new EquGeom[0];
        }
        String pol = this.hasAttr("POL") ? this.getAttr("POL") : "P";
        String symVal = this.getAttr("SYM");
        String[][] symVals = FlStringUtil.strSplitNumbers(symVal);
        // Only the leading name part of SYM is matched against the standard symbol list; an
        // unknown name gives an empty result.
        int symbol = FlStringUtil.indexOf(ODBppXFormat.ODX_SYMBOLS, symVals[0][0]);
        EquGeom ret = null;
        if (symbol >= 0) {
            double xs = FlParser.parseDouble(this.getAttr("XS"));
            double ys = FlParser.parseDouble(this.getAttr("YS"));
            double xe = FlParser.parseDouble(this.getAttr("XE"));
            double ye = FlParser.parseDouble(this.getAttr("YE"));
            boolean circle = this.hasAttr("XC") && this.hasAttr("YC");
            double xc = circle ? FlParser.parseDouble(this.getAttr("XC")) : 0.0;
            double yc = circle ? FlParser.parseDouble(this.getAttr("YC")) : 0.0;
            ArrayList curves = new ArrayList();
            if (circle) {
                // The arc gets its center, start and end points, with CW=YES as the direction
                // flag.
                curves.add(ECADUtil.getCurveData(new double[]{xc, xs, xe}, new double[]{yc, ys, ye}, this.getAttr("CW").equals("YES")));
            } else {
                curves.add(ECADUtil.getCurveData(new double[]{xs, xe}, new double[]{ys, ye}, false));
            }
            ret = new EquGeom(ECADUtil.polygon(curves, 1, Geom.getEmptyInProp()));
            ECADUtil.initPolCoeffs(ret, pol);
            // The full SYM string is kept as a coefficient on the geometry.
            ret.addCoeff(ret.getEqu().getEDim(), "symbol", this.getAttr("SYM"));
            // A negative layer, as passed when symbol definitions are drawn, skips the layer and
            // net coefficients; a missing NET gives an empty net name.
            if (layer >= 0) {
                ECADUtil.initCoeffs(ret, layer);
                ECADUtil.initNetCoeff(ret, this.hasAttr("NET") ? this.getAttr("NET") : "");
            }
        } else {
            return new EquGeom[0];
        }
        return new EquGeom[]{ret};
    }
}
