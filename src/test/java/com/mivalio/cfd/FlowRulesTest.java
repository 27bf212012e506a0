/*
 * Checks rules the assembled flow equations follow: which dependent variables options drop or add,
 * how inlets on separate sides get separate integrals, and how switching the interfacial area off
 * undoes two-film mass transfer. Each test makes a mode with mode and a model with model, changes
 * properties or groups, then calls multiphysics and reads the result.
 */
package com.mivalio.cfd;

import static com.mivalio.cfd.CfdModel.mode;
import static com.mivalio.cfd.CfdModel.model;
import static com.mivalio.cfd.CfdModel.set;
import static com.mivalio.cfd.CfdModel.setProp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ScalarElemCpl;

import org.junit.jupiter.api.Test;

/** Rules the flow equations rest on. */
class FlowRulesTest {

    @Test
    void inactiveVariablesAreDroppedWithoutShiftingTheOthers() throws Exception {
        // Full list: u v p logk logd logw phi psi nxw nyw; every option drops its own names.
        ApplMode ns = mode("kepsilon", "2D");
        Fem fem = model("2D", ns);
        // The noncons two-phase option brings in phi.
        setProp(fem, ns, "twophase", "noncons");
        fem.multiphysics();
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logd", "phi"}, fem.getEqu(2).getDim());
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logd", "phi"}, fem.getEqu(1).getDim(),
                          "the boundaries drop the corner smoothing names first");

        ApplMode cs = mode("komegalogk", "2D");
        fem = model("2D", cs);
        // With corner smoothing on, nxw and nyw appear only in the boundary names.
        setProp(fem, cs, "cornersmoothing", "On");
        fem.multiphysics();
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logw"}, fem.getEqu(2).getDim());
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logw", "nxw", "nyw"}, fem.getEqu(1).getDim(),
                          "corner smoothing lives on the boundaries");
    }

    @Test
    void eachLaminarInletGetsItsOwnIntegrals() throws Exception {
        ApplMode ns = mode("NavierStokesChem", "2D");
        Fem fem = model("2D", ns);
        ApplEqu bnd = ns.getEqu(1);
        int inlet = bnd.addDefaultIndGroup();
        set(bnd, "type", inlet, "inlet");
        set(bnd, "intype", inlet, "laminar");
        set(bnd, "flowtype", inlet, "velocity");
        // Two opposite sides: they share no point, so they are two inlets.
        int[] first = fem.getGeomInfo().getAdj().getAdjacent(1, 0, 0);
        // The search looks for the boundary that shares neither end point of boundary 0. On the
        // rectangle's four sides exactly one qualifies, the opposite side.
        int opposite = -1;
        for (int b = 1; b < 4 && opposite < 0; b++) {
            int[] pts = fem.getGeomInfo().getAdj().getAdjacent(1, 0, b);
            if (pts[0] != first[0] && pts[0] != first[1] && pts[1] != first[0] && pts[1] != first[1])
                opposite = b;
        }
        // Boundaries left out stay in group 0; only boundary 0 and its opposite get the inlet
        // group.
        int[] ind = new int[4];
        ind[0] = inlet;
        ind[opposite] = inlet;
        bnd.setInd(ind);
        fem.multiphysics();

        // The coupling element sought is the one whose boundary source defines bndarea0; if
        // several match, the last one is kept.
        ScalarElemCpl cpl = null;
        for (Elem e : fem.getElem())
            if (e instanceof ScalarElemCpl && ((ScalarElemCpl) e).getSource(1) != null
                && ((ScalarElemCpl) e).getSource(1).get("bndarea0") != null)
                cpl = (ScalarElemCpl) e;
        assertNotNull(cpl, "the inlet integrals");
        Equ src = cpl.getSource(1);
        // For inlet k the integrand is set only on source group k+1. For k=0, bndarea0 is "1" on
        // group 1 and "" on group 2, and bndvol0 is the inflow there.
        for (int k = 0; k < 2; k++) {
            Coeff area = src.get("bndarea" + k);
            Coeff vol = src.get("bndvol" + k);
            for (int g = 1; g <= 2; g++) {
                String integrand = g == k + 1 ? "1" : "";
                assertEquals(integrand, area.get(g).getPlain(1, 0), "area of inlet " + k + " on inlet group " + g);
                assertEquals(g == k + 1 ? "-1*(u*nx_chns+v*ny_chns)" : "", vol.get(g).getPlain(1, 0),
                             "flow of inlet " + k + " on inlet group " + g);
            }
        }
        // Though both sides share one inlet group in the settings, the coupling source gives them
        // groups 1 and 2.
        int[] inlets = src.getInd();
        assertEquals(1, inlets[0], "the first side is inlet 0");
        assertEquals(2, inlets[opposite], "the opposite side is inlet 1");
    }

    @Test
    void interfacialAreaOffDropsTwoFilmMassTransfer() throws Exception {
        ApplMode bf = mode("bubblyflow", "2D");
        Fem fem = model("2D", bf);
        // Interfacial area on together with two-film transfer adds nbub to the variables.
        setProp(fem, bf, "interfacial", "on");
        ApplEqu dom = bf.getEqu(2);
        set(dom, "masstype", 0, "twofilm");
        assertArrayEquals(new String[] {"ul", "vl", "p", "rhogeff", "nbub"}, fem.multiphysics().getEqu(2).getDim());

        setProp(fem, bf, "interfacial", "off");
        // Setting the property off resets masstype of group 0 to "no" at once, before any
        // assembly.
        assertEquals("no", dom.get("masstype").get(0).getPlain(), "two-film transfer needs the interfacial area");
        assertArrayEquals(new String[] {"ul", "vl", "p", "rhogeff"}, fem.multiphysics().getEqu(2).getDim());
    }
}
