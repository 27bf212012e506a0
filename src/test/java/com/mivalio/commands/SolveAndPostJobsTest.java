/*
 * Checks the solve and postprocessing jobs on a steady diffusion model of the unit square, which
 * is built, meshed and solved before every test. solve rebuilds each active geometry's fem with
 * multiphysics, extends the mesh as "xfem" and keeps the degree-of-freedom count in ndofs, then
 * runs SolveCommand and waits for the runner. The tests then query the solution info, force a
 * failing solve, integrate and interpolate expressions, and run plot, export and animation range
 * commands. Each command takes its settings as FlProperties made by props.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.post.PlotType;
import com.mivalio.post.PostDeformData;
import com.mivalio.post.PostGeneralData;
import com.mivalio.post.PostMovieParam;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.PlotMesh;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Solve and Postprocessing menus' jobs on a steady diffusion model of the unit square, run as
 * their items run them.
 */
class SolveAndPostJobsTest extends JobTestBase {

    /**
     * The degree-of-freedom count of the last extended mesh, written by solve and compared with
     * the stored solution's size.
     */
    private int ndofs;

    /**
     * Pairs the arguments as name then value: props("expr", "1", "edim", "2") adds expr=1 and
     * edim=2.
     */
    private static FlProperties props(String... pairs) {
        FlProperties p = new FlProperties();
        for (int k = 0; k < pairs.length; k += 2)
            p.addProp(pairs[k], pairs[k + 1]);
        return p;
    }

    /** A steady diffusion model of the unit square, solved. */
    @BeforeEach
    void solveADiffusionModel() throws Exception {
        // The last navigator entry tagged diffusion_stat is the one the model is created from.
        ModelNavigator.Entry diffusion = null;
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(sdimType("2D")))
            if (e.node.getTag().equals("diffusion_stat"))
                diffusion = e;
        ModelNavigator.newModel(diffusion, sdimType("2D"));
        rect("1", "1", "0", "0");
        MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        solve();
    }

    /** As Solve > Solve Problem: extend the mesh with the equations, solve, store the solution. */
    private void solve() throws Exception {
        int[] mcases = CoreUtil.getXFem().getXMeshCases();
        int[] geoms = CoreUtil.getXFem().getActiveGeoms(true, mcases);
        // setFem makes each geometry's rebuilt fem current, so equation changes made before solve
        // is called reach the extended mesh.
        for (int g : geoms)
            CoreUtil.setFem(CoreUtil.getXFem().getFem()[g].multiphysics());
        // Output 0 of the extend command is the degree-of-freedom count; it must be positive.
        ndofs = run(new MeshExtendCommand(1, CoreUtil.getXFem(), geoms, "xfem", mcases, -1, -1, -1)).getInt(0);
        assertTrue(ndofs > 0);
        SolveCommand solve = new SolveCommand(Gui.getSolveModel().getCurrSolver(), 1, mcases);
        // setupStoredSolutions is given the current extended fem before the command runs, and the
        // run is awaited before solution info is requested.
        solve.setupStoredSolutions(CoreUtil.getXFem());
        run(solve);
        waitForRunner();
        run(new SolutionInfoCmd(1));
    }

    @Test
    void solvingStoresASolution() throws Exception {
        // Output 0 of the info for "xfem" says a solution exists, and output 1 gives its size,
        // which must equal ndofs.
        CommandOutput info = run(new SolutionInfoCmd(3, "xfem"));
        assertTrue(info.getBoolean(0));
        assertEquals(ndofs, info.getInt(1));
        assertNotNull(FL.getWorkSpace().getXmesh("fem0"));
    }

    /** A solve that stops (a NaN system) leaves no solution: Point Evaluation says so. */
    @Test
    void aFailedSolveLeavesNoSolutionToEvaluate() throws Exception {
        // Boundary group 1 becomes a constraint type C with c0 = 0/0, so the repeated solve throws
        // Undefined_value_found, and a later point evaluation finds no solution.
        CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("type").set(0, new CoeffValue("C"));
        CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("c0").set(0, new CoeffValue("0/0"));
        FlException solve = assertThrows(FlException.class, this::solve);
        assertEquals("Undefined_value_found", solve.getMessage());
        FlException eval = assertThrows(FlException.class, () -> run(new PostInterpCmd(new String[] {"c"}, new double[][] {{0.5}, {0.5}},
                                                                                        props("geomnum", "1"))));
        assertEquals("No_solution_exists.", eval.getMessage());
    }

    @Test
    void integrateAndInterpolateGiveValues() throws Exception {
        // Integrating 1 over the 2D elements gives the square's area, 1. Interpolating x+2*y at
        // x=0.5, y=0.25 gives 0.5 + 0.5 = 1; the points are passed as one row of x values and one
        // row of y values.
        double[][][] area = (double[][][]) run(new PostIntCommand(props("expr", "1", "edim", "2"), false)).get(0);
        assertEquals(1, area[0][0][0], 1e-9);
        double[][] x = (double[][]) run(new PostInterpCmd(new String[] {"x+2*y"}, new double[][] {{0.5}, {0.25}},
                                                          props("geomnum", "1"))).get(0);
        assertEquals(1, x[0][0], 1e-9);
    }

    @Test
    void plotExportAndAnimationEvaluateTheExpression() throws Exception {
        // A surface plot of x coloured by x, with refine 1 on geometry 1; the movie range command
        // below reuses the same plot type and settings.
        PlotType surface = new PlotType("Surface", 1, 2, new FlProperties[] {props("expr", "x", "colorexpr", "x")});
        PostGeneralData general = new PostGeneralData(props("refine", "1", "geomnum", "1"),
                                                      new PostMovieParam(new int[] {0}, null, new double[] {0}),
                                                      2, null, null);
        PlotMesh plot = (PlotMesh) run(new PlotCommand(surface, "surf", "surf", general,
                                                       new PostDeformData(false, null, null), Gui.getMeshLayer(),
                                                       false, false)).get(0);
        assertTrue(!plot.isEmpty());

        PlotMesh export = (PlotMesh) run(new PostExportCmd(props("expr", "x", "edim", "2", "refine", "1"), null)).get(0);
        assertTrue(!export.isEmpty());

        ArrayList<PlotType> types = new ArrayList<PlotType>();
        types.add(surface);
        double[][] minmax = (double[][]) run(new PostMovieParamCmd(types, general, null)).get(0);
        // Row 2 of the returned ranges must be {0, 1}, the range of x over the unit square.
        assertArrayEquals(new double[] {0, 1}, minmax[2], 1e-9);
    }
}
