/*
 * Builds acoustics application modes through the helpers from AcousticsModesTest, changes their
 * equation coefficients or properties, and checks what the mode produces: weak expressions,
 * variables, default elements and boundary types. Each test follows the same order: edit the
 * mode's equations first, then call multiphysics, then read the result from the Fem it returns.
 * twoSquares supplies a geometry of two touching squares, and values takes a name-to-value
 * snapshot of a mode's properties for the property and conversion calls.
 */
package com.mivalio.aco;

import static com.mivalio.aco.AcousticsModesTest.model;
import static com.mivalio.aco.AcousticsModesTest.modes;
import static com.mivalio.aco.AcousticsModesTest.value;
import static com.mivalio.aco.AcousticsModesTest.var;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.util.Prop;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Rules the acoustics jobs rest on, each where a slip was once seen. */
class AcousticsRulesTest {

    @Test
    void axisymmetricBoundaryModeWeightsTheCircumferentialTermByR() throws Exception {
        Fem fem = model("axi2d", modes("axi2d", "boundary_mode")).multiphysics();
        String weak = value(fem, 1, "weak", 0);
        // startsWith pins only the leading term, and it requires r to multiply both the omega^2
        // part and the (m/r)^2 part.
        assertTrue(weak.startsWith("(r*omega_acbm^2/(rho_acbm*cs_acbm^2)-r*(m_acbm/r)^2/rho_acbm)*p*test(p)"), weak);
    }

    @Test
    void transientAeroacousticsKeepsItsGroupsAndPlainCoordinatesInPmlDomains() throws Exception {
        ApplMode acae = modes("2D", "transaeroaco")[0];
        // Two squares side by side, both in the one PML group.
        Fem fem = twoSquares(acae);
        // PML settings are written before multiphysics, because the weak form is built from them
        // then.
        acae.getEqu(2).get("PMLtype").set(0, new CoeffValue("coord"));
        fem = fem.multiphysics();
        // Both subdomains must still point to group 0 after multiphysics, so the PML group is
        // neither split nor renumbered.
        assertArrayEquals(new int[] {0, 0}, acae.getEqu(2).getInd());
        String weak = value(fem, 2, "weak", 0);
        assertTrue(weak.contains("phix_test*(rho_acae*phix"), weak);
        // Plain coordinates mean that no PML-stretched or Jacobian-scaled variables show up in the
        // weak form.
        assertFalse(weak.contains("PML") || weak.contains("detJ"), weak);
    }

    @Test
    void aGroupAfterAPmlGroupKeepsThePlainCoordinates() throws Exception {
        // The same check runs for two modes, because each builds its PML terms on its own.
        for (String tag : new String[] {"harmAeroaco", "pressureAco_harmonic"}) {
            ApplMode m = modes("2D", tag)[0];
            Fem fem = twoSquares(m);
            // The left square goes to group 0, which is made PML, and the right square to group 1,
            // which is not.
            m.getEqu(2).setInd(new int[] {0, 1});
            m.getEqu(2).get("PMLtype").set(0, new CoeffValue("coord"));
            m.getEqu(2).get("PMLtype").set(1, new CoeffValue("none"));
            // get returns null where the mode has no dampType coefficient, and the damping step is
            // then skipped.
            if (m.getEqu(2).get("dampType") != null)
                m.getEqu(2).get("dampType").set(1, new CoeffValue("alpha"));
            fem = fem.multiphysics();
            // Group 1's expression is read, the ordinary group that follows the PML group.
            String weak = value(fem, 2, "weak", 1);
            assertFalse(weak.contains("PML") || weak.contains("detJ"), tag + ": " + weak);
        }
    }

    @Test
    void the3DPmlDerivativesUseTheInverseOfTheJacobianNotItsTranspose() throws Exception {
        ApplMode acpr = modes("3D", "pressureAco_harmonic")[0];
        Fem fem = model("3D", acpr);
        acpr.getEqu(3).get("PMLtype").set(0, new CoeffValue("coord"));
        fem = fem.multiphysics();
        // (J^-1)xy is the cofactor of Jyx over detJ.
        assertEquals("(Jzy_acpr*Jxz_acpr-Jzz_acpr*Jxy_acpr)/detJ_acpr", var(fem, 3, "invJxy_acpr", 0));
    }

    @Test
    void elementDefaultFollowsTheUltraWeakPropertyWhereTheModeHasOne() throws Exception {
        AcoPressure planar = (AcoPressure) modes("2D", "pressureAco_uw")[0];
        // propDefault and disableProp read the UW setting from this map, so changing the map alone
        // changes their answers.
        HashMap<String, String> props = values(planar);
        assertEquals("Uwhelm20", planar.propDefault("elemdefault", props));
        assertTrue(planar.disableProp("elemdefault", "Lag2", props));
        // With UW off, the default and the disabled element swap.
        props.put("UW", "off");
        assertEquals("Lag2", planar.propDefault("elemdefault", props));
        assertTrue(planar.disableProp("elemdefault", "Uwhelm20", props));
        // Axisymmetric models have no UW property.
        AcoPressure axi = (AcoPressure) modes("axi2d", "pressureAco_harmonic")[0];
        assertEquals("Lag2", axi.propDefault("elemdefault", values(axi)));
    }

    @Test
    void simpleAcousticsEigenanalysisTurnsOpenBoundariesIntoWalls() throws Exception {
        ApplMode aco = modes("2D", "Acoustics_harmonic")[0];
        Fem fem = model("2D", aco);
        // Four boundaries in three groups, with the last two sharing group 2.
        aco.getEqu(1).setInd(new int[] {0, 1, 2, 2});
        aco.getEqu(1).get("type").set(0, new CoeffValue("RAD"));
        aco.getEqu(1).get("type").set(1, new CoeffValue("P0"));
        aco.getEqu(1).get("type").set(2, new CoeffValue("IMP"));
        // The snapshot is taken before the analysis changes, so propConvert gets the harmonic
        // values to convert from.
        HashMap<String, String> before = values(aco);
        ApplProp analysis = aco.getProp("analysis");
        analysis.set("eigen");
        analysis.propConvert(fem, aco, "harmonic", before);
        fem = fem.multiphysics();
        // RAD and IMP both turn into sound-hard walls, and P0 into a sound-soft boundary.
        assertEquals("(SH)", aco.getEqu(1).get("type").get(0).get());
        assertEquals("(SS)", aco.getEqu(1).get("type").get(1).get());
        assertEquals("(SH)", aco.getEqu(1).get("type").get(2).get());
        assertEquals("0", value(fem, 1, "q", 0));
        assertEquals("1", value(fem, 1, "h", 1));
    }

    /** A model of two unit squares side by side with the mode. */
    private static Fem twoSquares(ApplMode m) throws Exception {
        // Unit squares with corners at (0,0) and (1,0) share the edge x = 1, which gives an
        // interior boundary.
        Geom g = Geom.comp(new Geom[] {new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null),
            new Rect(2, 1.0, 1.0, "corner", new double[] {1, 0}, 0, null)}, 2, new Prop(), new Prop());
        Fem fem = new Fem("geom1", new SDim(AcousticsModesTest.type("2D")));
        fem.setGeomInfo(new GeomInfo(g, null));
        fem.addAppl(m);
        return fem;
    }

    private static HashMap<String, String> values(ApplMode m) {
        HashMap<String, String> v = new HashMap<String, String>();
        // A later property with the same name would overwrite the earlier one in the map.
        for (ApplProp p : m.getApplProps())
            v.put(p.getName(), p.get());
        return v;
    }
}
