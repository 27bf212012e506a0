package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.fail;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.EvalConst;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Models of the fluid-flow modes as the program makes them: the modes of a model navigator entry
 * on a unit square (cube in 3D), settings changed in their equations, the equation step run.
 */
final class CfdModel {

    private CfdModel() {
    }

    /** The frame of a space-dimension type named as in SDim.sDimTypesShort ("2D", "axi2d", "3D"). */
    static SDim sdim(String type) {
        int k = Arrays.asList(SDim.sDimTypesShort).indexOf(type);
        if (k < 0)
            fail("no space dimension type " + type);
        return new SDim(k);
    }

    /** The navigator's entry with the tag for the space-dimension type. */
    static ModelNavigator.Entry entry(String tag, String type) {
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(sdim(type).getSDimTypeNum()))
            if (e.node.getTag().equals(tag))
                return e;
        return fail("no navigator entry " + tag + " in " + type);
    }

    /**
     * The modes of the navigator entry for a model: each made for the model's frame with the
     * entry's properties; the modes of a multiphysics entry are handed to its coupling.
     */
    static ApplMode[] modes(String tag, String type) throws Exception {
        ModelNavigator.Entry e = entry(tag, type);
        if (e.node instanceof MultiphysicsNode) {
            MultiphysicsNode mn = (MultiphysicsNode) e.node;
            Class<?>[] classes = mn.getCoupling().getModeClasses();
            ApplMode[] modes = new ApplMode[classes.length];
            for (int k = 0; k < classes.length; k++)
                modes[k] = mode(classes[k], type, mn.getModeProps()[k]);
            mn.getCoupling().setModes(modes);
            return modes;
        }
        return new ApplMode[] {mode(e.modeClass, type, ((NewApplNode) e.node).getApplProps())};
    }

    /**
     * A model of a multiphysics entry: its modes in the model (with the model's unique names),
     * then the coupling's named groups added to each mode's settings.
     */
    static Fem coupled(String tag, String type) throws Exception {
        MultiphysicsCpl cpl = ((MultiphysicsNode) entry(tag, type).node).getCoupling();
        ApplMode[] modes = modes(tag, type);
        Fem fem = model(type, modes);
        for (int k = 0; k < modes.length; k++)
            for (int edim : modes[k].getEDims())
                if (modes[k].getEqu(edim) != null)
                    cpl.addNamedIndGroups(k, modes[k].getEqu(edim), modes);
        return fem;
    }

    /** The mode of a navigator entry that makes one mode. */
    static ApplMode mode(String tag, String type) throws Exception {
        return modes(tag, type)[0];
    }

    private static ApplMode mode(Class<?> c, String type, ApplProp[] props) throws Exception {
        ApplMode am = (ApplMode) c.getConstructor(ApplModeArgs.class).newInstance(new ApplModeArgs(sdim(type)));
        for (int k = 0; props != null && k < props.length; k++) {
            ApplProp own = am.getProp(props[k].getName());
            if (own != null)
                own.set(props[k].get());
        }
        return am;
    }

    /** A model of the modes on a unit square (a unit cube in 3D). */
    static Fem model(String type, ApplMode... modes) throws Exception {
        SDim s = sdim(type);
        Fem fem = new Fem("geom1", s);
        Geom g = s.getNSDims() == 3
            ? new Block(3, "1", "1", "1", "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0",
                        new EvalConst(), null)
            : new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
        fem.setGeomInfo(new GeomInfo(g, null));
        for (ApplMode am : modes)
            fem.addAppl(am);
        return fem;
    }

    /** A model of the entry's modes, its equations built. */
    static Fem built(String tag, String type) throws Exception {
        return model(type, modes(tag, type)).multiphysics();
    }

    /**
     * Sets a property of the mode as the Physics menu does: the property converts the model from
     * its old value, the elements are reset where it asks for it.
     */
    static void setProp(Fem fem, ApplMode am, String name, String value) {
        HashMap<String, String> before = new HashMap<String, String>();
        for (ApplProp p : am.getApplProps())
            before.put(p.getName(), p.get());
        ApplProp p = am.getProp(name);
        String old = p.get();
        p.set(value);
        p.propConvert(fem, am, old, before);
        if (p.needElementReset())
            CoreUtil.resetElements(am);
    }

    /** Sets a coefficient of a settings group. */
    static void set(ApplEqu equ, String coeff, int group, String... values) {
        equ.get(coeff).set(group, new CoeffValue(values));
    }

    /** The entries of a coefficient of an equation group, one per dependent variable (first column). */
    static String[] rows(FemEqu equ, String coeff, int group) {
        CoeffValue v = equ.get(coeff).get(group);
        String[] r = new String[v.length()];
        for (int i = 0; i < r.length; i++)
            r[i] = v.length(i) == 0 ? "" : v.getPlain(i, 0);
        return r;
    }

    /** Entry i (first column) of a coefficient of an equation group. */
    static String row(FemEqu equ, String coeff, int group, int i) {
        return equ.get(coeff).get(group).getPlain(i, 0);
    }

    /** The value of an equation variable (an assigned setting) in a group. */
    static String var(FemEqu equ, String name, int group) {
        return equ.getVar().get(name).get(group).getPlain();
    }

    /** The index of the group called name in the settings (also a group that no domain uses yet). */
    static int group(ApplEqu equ, String name) {
        com.mivalio.api.server.Coeff names = equ.get("name");
        for (int g = 0; g < names.length(); g++)
            if (names.get(g).getPlain().equals(name))
                return g;
        return fail("no group " + name);
    }
}
