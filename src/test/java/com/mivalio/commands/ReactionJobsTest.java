package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reaction engineering runs, as their client sends them: the model's equations extended on
 * the server as "relxfem", solved, the solution stored and its global values evaluated, exchanged
 * with MATLAB; the session saved and loaded.
 */
class ReactionJobsTest extends JobTestBase {

    @TempDir
    File dir;

    @Test
    void aReactionRunSolvesStoresAndEvaluates() throws Exception {
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(sdimType("2D")))
            if (e.node.getTag().equals("diffusion_stat"))
                ModelNavigator.newModel(e, sdimType("2D"));
        rect("1", "1", "0", "0");
        MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        // c = 2 on every boundary
        CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("type").set(0, new CoeffValue("C"));
        CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("c0").set(0, new CoeffValue("2"));
        int[] mcases = CoreUtil.getXFem().getXMeshCases();
        int[] geoms = CoreUtil.getXFem().getActiveGeoms(true, mcases);
        CoreUtil.setFem(CoreUtil.getCurrFem().multiphysics());
        run(new MeshExtendCommand(1, CoreUtil.getXFem(), geoms, "relxfem", mcases, -1, -1, -1));

        run(new ReactionCommand(7));
        waitForRunner();
        run(new ReactionCommand(5));
        double[] values = (double[]) run(new ReactionCommand(8, new String[] {"c"})).get(0);
        assertEquals(2, values[0], 1e-9);
        // the data exchange with MATLAB: its stand-in refuses, and the refusal reaches the client
        assertTrue(assertThrows(FlException.class, () -> run(new RelExportSimDataCmd("sim", "relxfem", new String[] {"c"})))
                   .getMessage().startsWith("MATLAB_is_not_available"));
        assertTrue(assertThrows(FlException.class, () -> run(new ImportedDataCmd("data"))).getMessage()
                   .startsWith("MATLAB_is_not_available"));
        int dofVersion = FL.getWorkSpace().getXmesh("relxfem").getDofVersion();
        assertEquals(dofVersion, run(new ReactionCommand(9)).getInt(0));

        // the session saved, cleared and loaded again: reaction model, settings and the solution
        File file = new File(dir, "rxn.mph");
        run(new RelSaveCommand(file));
        run(new ReactionCommand(6));
        assertNull(FL.getWorkSpace().getSolution("relxfem"));
        CommandOutput loaded = run(new RelLoadCommand(LoadCommand.READFILE, file));
        assertEquals("rxnmod", loaded.get(1));
        assertTrue(String.join("", (String[]) loaded.get(2)).contains("batch"), "the reactor type");
        assertTrue(String.join("", (String[]) loaded.get(4)).contains("relxfem"), "the solution tag");
        assertEquals(dofVersion, loaded.getInt(7));
    }
}
