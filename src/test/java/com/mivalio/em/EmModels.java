package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.EvalConst;

import java.util.Arrays;

/**
 * The electromagnetics models of the tests, made as the program makes them: a navigator entry
 * of a space dimension creates the modes, they are added to a model of the unit square (or cube),
 * their settings are set in the ApplEqu and the equation step (Fem.multiphysics) writes the
 * equations that the tests read.
 */
final class EmModels {

    private EmModels() {
    }

    static int type(String sdim) {
        return Arrays.asList(SDim.sDimTypesShort).indexOf(sdim);
    }

    static ModelNavigator.Entry entry(String sdim, String tag) {
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(type(sdim)))
            if (e.node.getTag().equals(tag))
                return e;
        throw new AssertionError("no navigator entry " + tag + " for " + sdim);
    }

    /**
     * The modes of the navigator entry tag; a multiphysics entry's coupling then adds its named
     * groups to each mode's settings.
     */
    static ApplMode[] modes(String sdim, String tag) throws Exception {
        ModelNavigator.Entry e = entry(sdim, tag);
        return ModelNavigator.createModes(e, type(sdim));
    }

    static ApplMode mode(String sdim, String tag) throws Exception {
        return modes(sdim, tag)[0];
    }

    /** Lets a multiphysics entry's coupling add its settings to the modes of the model. */
    static void couple(String sdim, String tag, ApplMode[] modes) {
        MultiphysicsCpl cpl = ((MultiphysicsNode) entry(sdim, tag).node).getCoupling();
        for (int k = 0; k < modes.length; k++)
            for (int edim : modes[k].getEDims())
                if (modes[k].getEqu(edim) != null)
                    cpl.addNamedIndGroups(k, modes[k].getEqu(edim), modes);
    }

    /** A model of the unit square (unit cube in 3D) with the modes. */
    static Fem model(String sdim, ApplMode... modes) throws Exception {
        Geom g = sdim.equals("3D")
            ? new Block(3, "1", "1", "1", "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0",
                        new EvalConst(), null)
            : new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
        Fem fem = new Fem("geom1", new SDim(type(sdim)));
        fem.setGeomInfo(new GeomInfo(g, null));
        for (ApplMode m : modes)
            fem.addAppl(m);
        return fem;
    }

    /** Sets a setting of a group: one value per row. */
    static void set(ApplEqu equ, String coeff, int group, String... values) {
        equ.get(coeff).set(group, new CoeffValue(values));
    }

    /** Row i of an equation coefficient of a group. */
    static String value(Fem fem, int edim, String coeff, int group, int i) {
        return fem.getEqu(edim).get(coeff).get(group).getPlain(i, 0);
    }

    static String value(Fem fem, int edim, String coeff, int group) {
        return value(fem, edim, coeff, group, 0);
    }

    /** Row i of an equation coefficient at entity k (of dimension edim), whatever its group. */
    static String valueAt(Fem fem, int edim, String coeff, int k, int i) {
        return value(fem, edim, coeff, fem.getEqu(edim).getInd()[k], i);
    }

    static String valueAt(Fem fem, int edim, String coeff, int k) {
        return valueAt(fem, edim, coeff, k, 0);
    }

    /** The expression of a model variable of an entity dimension in a group. */
    static String var(Fem fem, int edim, String name, int group) {
        Equ v = fem.getEqu(edim).getVar();
        assertNotNull(v.get(name), name);
        return v.get(name).get(group).getPlain(0, 0);
    }

    /** The model's elements of a type, as text, one after the other. */
    static String elems(Fem fem, String type) {
        StringBuilder sb = new StringBuilder();
        Elem[] el = fem.getElem();
        for (int i = 0; el != null && i < el.length; i++)
            if (el[i].getName().equals(type))
                sb.append(el[i]).append('\n');
        return sb.toString();
    }
}
