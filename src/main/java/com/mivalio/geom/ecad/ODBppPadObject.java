/*
 * Turns one pad feature into a placed geometry. Attributes are copied at construction, and nested
 * elements are rejected. getGeoms either draws a standard symbol from its numeric parameters or
 * combines the geometries of a symbol defined in the file. It then mirrors, rotates and scales the
 * result about the origin, sets polarity, layer and net coefficients, and finally moves it to
 * (X,Y).
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Geom;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ODBppPadObject
extends ODBppFeatureGroup {
    public ODBppPadObject(ECADObject file, int layer, HashMap attr) throws FlException {
        super(file, layer);
        this.hierarchy = null;
        this.children = null;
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
        // With the repair property at 1, pads that carry a non-empty TEXT produce nothing.
        if (this.getFile().getProp().getInt("repair") == 1 && this.hasAttr("TEXT") && !this.getAttr("TEXT").equals("")) {
            return new EquGeom[0];
        }
        double x = FlParser.parseDouble(this.getAttr("X"));
        double y = FlParser.parseDouble(this.getAttr("Y"));
        String symVal = this.getAttr("SYM");
        String[][] symVals = FlStringUtil.strSplitNumbers(symVal);
        EquGeom ret;
        // The name part of SYM decides the path. A standard symbol is drawn from its numeric
        // parts; any other symbol must be defined in the file under its full SYM string, or
        // reading fails with that name attached.
        if (FlStringUtil.contains(ODBppXFormat.ODX_SYMBOLS, symVals[0][0])) {
            double[] symParams = FlParser.parseDouble(symVals[1]);
            ret = new EquGeom(ECADUtil.drawODBppSymbol(symVals[0], symParams), new int[]{1, 2});
        } else {
            ODBppObject symbol = this.getSymbol(this.getAttr("SYM"));
            if (symbol == null) {
                FlException e = new FlException("Error_reading_ODB++(X)_file");
                e.addParameterPair("Undefined symbol", this.getAttr("SYM"));
                throw e;
            }
            // The file-defined symbol is drawn with layer -1, so its parts get no layer or net
            // coefficients before they are combined into one geometry.
            ret = EquGeom.csg(symbol.getGeoms(-1), 2, Geom.getEmptyInProp(), new ArrayList()).del();
        }
        // All transforms act about the origin before the final move. With ANGLE 90 at X=5, Y=0,
        // the pad turns in place and its origin then lands at (5,0).
        if (this.hasAttr("MIRROR") && this.getAttr("MIRROR").equals("YES")) {
            ret = ret.mirror(ECADFormat.ORIGIN_2D, ECADFormat.EX_2D);
        }
        if (this.hasAttr("ANGLE")) {
            ret = ret.rotate(FlParser.parseDouble(this.getAttr("ANGLE")), null, ECADFormat.ORIGIN_2D);
        }
        if (this.hasAttr("RESIZE")) {
            double s = FlParser.parseDouble(this.getAttr("RESIZE"));
            ret = ret.scale(new double[]{s, s}, ECADFormat.ORIGIN_2D);
        }
        if (this.hasAttr("POL")) {
            ECADUtil.initPolCoeffs(ret, this.getAttr("POL"));
        } else {
            ECADUtil.initPolCoeffs(ret, "P");
        }
        if (layer >= 0) {
            ECADUtil.initCoeffs(ret, layer);
            ECADUtil.initNetCoeff(ret, this.hasAttr("NET") ? this.getAttr("NET") : "");
        }
        // The move comes last and places the pad at its position.
        return new EquGeom[]{ret.move(new double[]{x, y})};
    }
}
