/*
 * Checks, for each listed chemical mode in 2D, that every scalar and vector plot variable offered
 * by its VarData names something the equation step defined. The defined set consists of the model
 * variables of the level, the global variables, the dependent variables and their first spatial
 * derivatives. The vector plot data and the plot defaults are reached by reflection on the runtime
 * class of the VarData. A second test checks the axis descriptions of the shared velocity in 3D.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The post-processing variable sets of the modes: what they offer to plot are variables the
 * equation step defined (or dependent variables and their derivatives).
 */
class PlotVariablesTest {

    @Test
    void everyOfferedPlotVariableIsDefined() throws Exception {
        List<Class<? extends ApplMode>> modes = List.of(ConvDiff.class, ConvDiffPseudo.class, Diffusion.class, ElectroKF.class,
            ElectroKFPseudo.class, MaxwStef.class, MaxwStefPseudo.class, NernstPl.class, NernstPlPseudo.class);
        for (Class<? extends ApplMode> c : modes) {
            ApplMode m = mode(c, "2D");
            // multiphysics returns the Fem, so the model is built and its equations generated in
            // one expression.
            Fem fem = fem(square(), m).multiphysics();
            VarData vd = m.getVarData();
            // Level 1 is the boundaries and level 2 the subdomains; both scalar plot name lists
            // are checked.
            for (int edim = 1; edim <= 2; edim++) {
                Set<String> defined = defined(fem, m, edim);
                // getAssign turns a plot name into the model's name for it, and that name must be
                // in the defined set.
                for (String n : vd.getScalarPlotNames(edim))
                    assertTrue(defined.contains(m.getAssign(n)), c.getSimpleName() + " scalar " + n + " on level " + edim);
            }
            Set<String> defined = defined(fem, m, 2);
            // The vector plot data are looked up by method name on vd's runtime class and called
            // for level 2.
            Variables vectors = (Variables) vd.getClass().getMethod("getVectorPlotData", int.class).invoke(vd, 2);
            String def = (String) vd.getClass().getMethod("getVectorPlotDefaults", int.class).invoke(vd, 2);
            assertTrue(vectors.contains(def), c.getSimpleName() + " default vector " + def);
            for (String v : vectors.getNames())
                for (String comp : vectors.getVectorValue(v))
                    assertTrue(defined.contains(m.getAssign(comp)), c.getSimpleName() + " " + v + ": " + comp);
            String s = (String) vd.getClass().getMethod("getScalarPlotDefaults", int.class).invoke(vd, 2);
            // The default scalar plot must be the mode's first dependent variable.
            assertEquals(m.getDim()[0], s, c.getSimpleName() + " default scalar");
        }
    }

    /** Model variables of level edim, global variables, dependent variables and their first derivatives. */
    private static Set<String> defined(Fem fem, ApplMode m, int edim) {
        // Starts from the variables that the equation step defined on level edim.
        Set<String> s = new HashSet<String>(Arrays.asList(fem.getEqu(edim).getVar().getNames()));
        s.addAll(Arrays.asList(fem.getVar().getNames()));
        for (String d : m.getDim()) {
            s.add(d);
            // Appending each coordinate name forms the derivative names; for example, a variable c
            // with coordinate x gives cx.
            for (String x : m.getSDim().sDimCompute())
                s.add(d + x);
        }
        return s;
    }

    /** The velocity components of the modes with one velocity for all species are told apart. */
    @Test
    void velocityComponentsAreDescribedByTheirAxis() throws Exception {
        // Both modes use one velocity for all species; level 3 in the 3D cube is the subdomain.
        for (Class<? extends ApplMode> c : List.of(MaxwStef.class, NernstPl.class)) {
            ApplMode m = mode(c, "3D");
            fem(cube(), m).multiphysics();
            VarData vd = m.getVarData();
            assertEquals("x-velocity,y-velocity,z-velocity",
                         vd.getDescr(3, "u") + "," + vd.getDescr(3, "v") + "," + vd.getDescr(3, "w"), c.getSimpleName());
        }
    }
}
