package com.mivalio.chem;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.util.EvalConst;
import com.mivalio.util.Prop;

import java.util.Arrays;

/**
 * Models for the tests, made as the program makes them: a geometry, the modes added to the
 * model, coefficients set in the modes' ApplEqu, then the equation step (Fem.multiphysics).
 */
final class Models {

    private Models() {
    }

    /** The space-dimension type called name ("1D", "2D", "3D", "axi1d", "axi2d"). */
    static SDim sdim(String name) {
        return new SDim(Arrays.asList(SDim.sDimTypesShort).indexOf(name));
    }

    /** A mode of class c in a frame of type name. */
    static <T extends ApplMode> T mode(Class<T> c, String name) throws Exception {
        return c.getConstructor(ApplModeArgs.class).newInstance(new ApplModeArgs(sdim(name)));
    }

    /** The unit square: one subdomain, boundaries 0..3. */
    static Geom square() throws Exception {
        return new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
    }

    /** The unit cube. */
    static Geom cube() throws Exception {
        return new Block(3, "1", "1", "1", "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0",
                         new EvalConst(), null);
    }

    /**
     * Two unit squares side by side: subdomains 0 and 1, boundary 3 between them, the other six
     * boundaries exterior.
     */
    static Geom twoSquares() throws Exception {
        Geom r2 = new Rect(2, 1.0, 1.0, "corner", new double[] {1, 0}, 0, null);
        return Geom.comp(new Geom[] {square(), r2}, 2, new Prop(), new Prop());
    }

    /** A model of geometry g with the modes added (their settings fitted to it). */
    static Fem fem(Geom g, ApplMode... modes) throws Exception {
        Fem fem = new Fem("geom1", modes[0].getSDim());
        fem.setGeomInfo(new GeomInfo(g, null));
        for (ApplMode m : modes)
            fem.addAppl(m);
        return fem;
    }

    /** Sets coefficient name of group g of the mode's equation of level edim. */
    static void set(ApplMode m, int edim, String name, int g, String... perDim) {
        ApplEqu e = m.getEqu(edim);
        e.get(name).set(g, perDim.length == 1 ? new CoeffValue(perDim[0]) : new CoeffValue(perDim));
    }

    /** Entry (row, col) of coefficient name of group g of the model's equations. */
    static String at(FemEqu e, String name, int g, int row, int col) {
        return e.get(name).get(g).getPlain(row, col);
    }

    /** Row row of coefficient name of group g, the components joined by ",". */
    static String row(FemEqu e, String name, int g, int row) {
        return String.join(",", e.get(name).get(g).getPlain(row));
    }

    /** The value of model variable name of group g (the coefficients' values are variables). */
    static String var(FemEqu e, String name, int g) {
        return e.getVar().get(name).get(g).getPlain(0, 0);
    }
}
