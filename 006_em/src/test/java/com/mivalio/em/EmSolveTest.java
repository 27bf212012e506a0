package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Electromagnetics models drawn and solved from the desktop, with answers known. */
class EmSolveTest {

    /** The value of expr at a point of the solution. */
    private static double at(String expr, double... x) throws Exception {
        double[][] p = new double[x.length][];
        for (int k = 0; k < x.length; k++)
            p[k] = new double[] {x[k]};
        FlProperties pr = new FlProperties();
        pr.addProp("geomnum", "1");
        return ((double[][]) Desktop.run(new PostInterpCmd(new String[] {expr}, p, pr)).get(0))[0][0];
    }

    /** Electrostatics with quasi-statics added on a unit cube (six unknowns a node, complex) solves in time. */
    @Test
    void electrostaticsWithQuasiStaticsInThreeDimensionsSolvesInTime() throws Exception {
        Desktop.start();
        Desktop.onEdt(() -> ModelNavigator.newModel(entry("3D", "electrostatics"), type("3D"))); // File > New
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        final ApplMode qs = ModelNavigator.createModes(entry("3D", "quasistatics"), type("3D"))[0];
        Desktop.onEdt(() -> ModelNavigator.addModes(new ApplMode[] {qs})); // the navigator's Add
        Desktop.click("Physics", "subdomainsettings"); // the model takes the drawn geometry
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> dlg.dispose());
        ApplEqu bnd = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getEqu(2);
        bnd.setInd(new int[] {0, 1, 1, 1, 1, 2}); // the faces at x = 0 and x = 1 first and last
        set(bnd, "type", 0, "V");
        set(bnd, "V0", 0, "1");
        set(bnd, "type", 1, "n0");
        set(bnd, "type", 2, "V0");
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Desktop.click("Solve", "solve"));
        assertEquals(0.5, at("V", 0.5, 0.5, 0.5), 1e-3);
    }
}
