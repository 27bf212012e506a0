/*
 * Checks which chemical-engineering entries the model navigator offers for each space dimension,
 * and which mode class each one creates. The pseudo entries appear only in 1D and 2D. Modes
 * created from the stationary and time-dependent entries carry the matching analysis setting and
 * solver default. Modes created from pseudo entries have no analysis property at all.
 */
package com.mivalio.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;
import com.mivalio.gui.ModelNavigator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The model navigator offers the chemical-engineering modes for their space dimensions. */
class NavigatorTest {

    /** Entry tag and the mode class it creates; the pseudo modes are last. */
    static final Object[][] ENTRIES = {
        {"convdiffChem", ConvDiff.class}, {"convdiffMems", ConvDiff.class}, {"convdiff", FlConvDiff.class},
        {"diffusionChem", Diffusion.class}, {"diffusion", FlDiffusion.class},
        {"Electrokinetic_Flow", ElectroKF.class}, {"MEMS_Electrokinetic_Flow", ElectroKF.class},
        {"Electrokinetic_Flow_2", ElectroKF_NernstPl.class}, {"maxwstef", MaxwStef.class}, {"nernstpl", NernstPl.class},
        {"convdiff_pseudo", ConvDiffPseudo.class}, {"electrokf_pseudo", ElectroKFPseudo.class},
        {"electrokf_pseudo_2", ElectroKFPseudo_NernstPl.class}, {"maxwstef_pseudo", MaxwStefPseudo.class},
        {"nernstpl_pseudo", NernstPlPseudo.class}, {"convcond_pseudo", ConvCondPseudo.class}};
    /**
     * Index in ENTRIES of convdiff_pseudo. Every entry from here on is a pseudo-dimension entry.
     */
    static final int FIRST_PSEUDO = 10;

    /**
     * Index of the short space-dimension name in SDim.sDimTypesShort, or -1 for an unknown name.
     */
    static int type(String name) {
        return Arrays.asList(SDim.sDimTypesShort).indexOf(name);
    }

    /**
     * Entries keyed by node tag. For a repeated tag, the later entry replaces the earlier one.
     */
    static Map<String, ModelNavigator.Entry> entries(String sdim) {
        Map<String, ModelNavigator.Entry> m = new HashMap<String, ModelNavigator.Entry>();
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(type(sdim)))
            m.put(e.node.getTag(), e);
        return m;
    }

    @Test
    void modesAreOfferedForTheirSpaceDimensionsWithTheirAnalysis() throws Exception {
        for (String sdim : new String[] {"1D", "2D", "3D", "axi2d"}) {
            Map<String, ModelNavigator.Entry> e = entries(sdim);
            // Pseudo entries are expected only in 1D and 2D, not in 3D or axi2d.
            boolean pseudo = sdim.equals("1D") || sdim.equals("2D");
            for (int k = 0; k < ENTRIES.length; k++) {
                ModelNavigator.Entry en = e.get(ENTRIES[k][0]);
                // A pseudo entry must be missing where pseudo is false; in every other case the
                // entry must exist and create the listed class.
                if (k >= FIRST_PSEUDO && !pseudo) {
                    assertEquals(null, en, ENTRIES[k][0] + " is a pseudo-dimension entry, not in " + sdim);
                    continue;
                }
                assertNotNull(en, ENTRIES[k][0] + " in " + sdim);
                assertEquals(ENTRIES[k][1], en.modeClass, (String) ENTRIES[k][0]);
                assertTrue(en.node instanceof NewApplNode, (String) ENTRIES[k][0]);
            }
        }

        Map<String, ModelNavigator.Entry> e = entries("2D");
        // The folder holding the pseudo entries, which must be absent in 3D, as checked at the
        // end.
        assertEquals("Pseudo 3D", e.get("chem_pseudo").node.getLabel());
        assertEquals("Nernst-Planck without Electroneutrality", e.get("Electrokinetic_Flow_2").node.getLabel());
        // The stationary variant sits under the entry convdiffChem.
        assertEquals("convdiffChem", e.get("convdiffstatChem").node.getParent());
        assertEquals("time", ((NewApplNode) e.get("convcond_pseudo").node).getGuiDefaults().getSolver());

        // createModes builds the modes from a navigator entry for the given space-dimension type;
        // here only the first is used.
        ApplMode stat = ModelNavigator.createModes(e.get("maxwstefstat"), type("2D"))[0];
        assertEquals("static", stat.getProp("analysis").get());
        assertEquals("nonlin", ((NewApplNode) e.get("maxwstefstat").node).getGuiDefaults().getSolver());
        ApplMode time = ModelNavigator.createModes(e.get("Electrokinetic_Flow_2_time"), type("2D"))[0];
        assertEquals("time", time.getProp("analysis").get());
        // The time-dependent variant of Electrokinetic_Flow_2 gives its mode the abbreviation
        // chekf.
        assertEquals("chekf", time.getAbbrev());
        ApplMode pseudo = ModelNavigator.createModes(e.get("convcond_pseudo"), type("2D"))[0];
        assertTrue(((ChemApplMode) pseudo).isPseudo());
        // The pseudo dimension is solved with the time solver, as the convcond_pseudo default
        // above shows. For this reason no analysis property exists.
        assertEquals(null, pseudo.getProp("analysis"), "no analysis: the pseudo dimension is solved as time");
        assertFalse(entries("3D").containsKey("chem_pseudo"));
    }
}
