/*
 * Builds a 2D TE scattered-field wave mode on two adjacent unit squares and makes the second
 * domain group a coordinate-type layer. It then reads the boundary variable Qsj1_rfweh that the
 * multiphysics step generates. Its component expressions are joined into one string. That string
 * must name the incident field Hix or Hiy through up() or down(), and must not contain the token
 * OP.
 */
package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.util.Prop;

import org.junit.jupiter.api.Test;

/** The scattered-field RF waves: the incident field enters where the scattering domain meets the PML. */
class ScatteredWavesTest {

    @Test
    void theBoundarySourceAtAPerfectlyMatchedLayerTakesTheIncidentFieldFromItsSide() throws Exception {
        ApplMode rfweh = mode("2D", "in_plane_waves_TE_scatter");
        // Two squares side by side, the right one a perfectly matched layer.
        Geom g = Geom.comp(new Geom[] {new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null),
            new Rect(2, 1.0, 1.0, "corner", new double[] {1, 0}, 0, null)}, 2, new Prop(), new Prop());
        Fem fem = new Fem("geom1", new SDim(type("2D")));
        fem.setGeomInfo(new GeomInfo(g, null));
        fem.addAppl(rfweh);
        ApplEqu dom = rfweh.getEqu(2);
        // The first domain keeps group 0; the second becomes group 1, the group set to Stype coord
        // below.
        dom.setInd(new int[] {0, 1});
        set(dom, "Stype", 1, "coord");
        set(dom, "coordOn", 1, "1", "0");
        Equ vars = fem.multiphysics().getEqu(1).getVar();
        StringBuilder qsj = new StringBuilder();
        // Components are joined with ';' so the two regex checks below run over all of them at
        // once.
        for (int k = 0; k < vars.get("Qsj1_rfweh").length(); k++)
            qsj.append(vars.get("Qsj1_rfweh").get(k).getPlain(0, 0)).append(';');
        assertTrue(qsj.toString().matches(".*(up|down)\\(Hi[xy]_rfweh\\).*"), qsj.toString());
        assertFalse(qsj.toString().matches(".*OP\\b.*"), qsj.toString());
    }
}
