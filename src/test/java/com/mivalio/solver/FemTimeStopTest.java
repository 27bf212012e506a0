package com.mivalio.solver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.RunnerCmd;
import com.mivalio.commands.StaticRunLogCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stop of a time-dependent solve: it ends at the next step and keeps the steps it reached. A
 * client's own progress log in the run (StaticRunLogCmd) is shown and sees a cancel.
 */
class FemTimeStopTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void stoppedTimeDependentSolveKeepsTheStepsReached() throws Exception {
        // A diffusion model on a rectangle, solved once so that its equations are extended on the mesh.
        Desktop.newModel(Diffusion.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");

        // Far more output times than the test could wait for.
        double[] times = new double[20001];
        for (int k = 0; k < times.length; k++)
            times[k] = 0.01 * k;
        Prop prop = new Prop();
        prop.initVectorDouble("tlist", times);
        FemTime solver = new FemTime(FL.getWorkSpace().getXmesh(), prop, new Prop());
        FL.setRunner(new FlRunner(solver));
        FL.getRunner().start();

        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            while (FL.getRunner().getRunInfo().getProgress() < 0.0005) // ten steps reached
                Thread.sleep(10);
            Desktop.run(new StaticRunLogCmd(1, "Reaction_run", 0, 1, null));
            assertEquals("Reaction_run", FL.getRunner().getRunInfo().getDescription());
            Desktop.run(new RunnerCmd(2)); // Stop, as the progress dialog sends it
            FL.getRunner().join();
        }, "the solve ends once stopped");
        Desktop.run(new RunnerCmd(3)); // Cancel, as the progress dialog sends it
        assertEquals(true, Desktop.run(new StaticRunLogCmd(2)).get(0), "the client's log sees the cancel");

        assertEquals(null, FL.getRunner().getRunInfo().getError());
        Solution sol = solver.getSolution();
        int n = sol.sizeTList();
        assertTrue(n > 10 && n < times.length, "the steps reached are kept: " + n);
        assertArrayEquals(Arrays.copyOf(times, n), sol.getTListRe(), "at the times reached");
        assertEquals(1, solver.getOutProp().getInt("stop"), "the solver reports the stop");
    }
}
