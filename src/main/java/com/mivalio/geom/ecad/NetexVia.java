/*
 * A via: a NetexBoundary that also reads a target layer from field 2 and a diameter from field 3,
 * stored as a radius in SI units. getGeoms gives a circle of that radius centred on the boundary's
 * first point for any requested layer between its own layer and the target, inclusive.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Circ;
import com.mivalio.util.FlException;

public class NetexVia extends NetexBoundary {
    protected int toLayer;
    protected double radius;

    public NetexVia(String[] as, ECADObject parent) throws FlException {
        super(as, parent);
        if (as.length > 3)
            try {
                toLayer = Integer.parseInt(as[2]);
                // Example: a diameter of 10 with SIUnit 1e-6 gives a radius of 5e-6.
                radius = SIUnit * Double.parseDouble(as[3]) / 2.0D;
            } catch (Exception _ex) {
                // A target layer or diameter that is not a number rejects the record, and so does
                // a record with fewer than four fields.
                throw new FlException("Geometry_file_is_corrupt");
            } else
            throw new FlException("Geometry_file_is_corrupt");
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        if (matchesLayer(layer)) {
            EquGeom circ = new EquGeom(new Circ(2, radius, "center",
                                                new double[]{x[0], y[0]}, 0.0D,
                                                null));
            ECADUtil.initCoeffs(circ, layer);
            return (new EquGeom[]{circ});
        } else {
            return (new EquGeom[0]);
        }
    }

    // True if no layer is requested or the requested layer lies between the via's two layers.
    protected boolean matchesLayer(int targetLayer) {
        // Ordering the two layers lets a via given top-down or bottom-up match the same range; for
        // example, layer 4 to 2 matches 2, 3 and 4.
        int l1 = layer > toLayer ? toLayer : layer;
        int l2 = layer > toLayer ? layer : toLayer;
        return targetLayer < 0 ||
                (l1 <= targetLayer && l2 >= targetLayer);
    }
}
