/*
 * Drives the running desktop through the Desktop helpers the way a user does, then checks the
 * results of File, Solve, Postprocessing and Options jobs. Most tests make a new model from a
 * navigator entry with a 2-by-1 rectangle, solve it through menu items and read the outcome in one
 * of two places: text appended to the message log, or the text listing of the view panel. Log
 * checks first take a mark, which is the log's length before the step, and then read only what was
 * appended after it, so earlier output never enters an assertion. Every test starts by making a
 * new model instead of reusing the previous one.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.FL;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.view.ViewPanel;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the File, Solve, Postprocessing and Options menus on a solved model, as a user does them. */
class SolvePostJobsTest {

    /**
     * One desktop is started for the whole class, and each test below works on its current model.
     */
    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A new 2D model of the navigator entry with a 2-by-1 rectangle. */
    private static void rectangle(String entry) throws Exception {
        // A new model from the entry replaces the current one, so each test starts without an
        // earlier solution or plots.
        Desktop.newModel(entry, "2D");
        // The rectangle spans (0,0) to (2,1): area 2 and perimeter 6, the values that the integral
        // and geometric-property tests expect.
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
    }

    /** The message log's text after the mark (its length before a step). */
    private static String logSince(int mark) {
        // The mark must not exceed the log's current length, or substring throws; this holds only
        // while the log is appended to and never cleared between logMark and this call.
        return Gui.getMainGui().getMessageLog().getText().substring(mark);
    }

    private static int logMark() {
        return Gui.getMainGui().getMessageLog().getText().length();
    }

    /** What the view lists. */
    private static String view() throws Exception {
        // The view is refreshed first so that the listing includes the latest plot; the cast chain
        // requires the panel's first component to be a scroll pane around a text area.
        Desktop.onEdt(() -> ViewPanel.get().refresh());
        return ((JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView()).getText();
    }

    /** Postprocessing > Point Evaluation of expr at the point: what it logs. */
    private static String pointEvaluation(String expr, String point) throws Exception {
        int mark = logMark();
        Desktop.answer("Postprocessing", "interpolate", "Expression", expr, "Point", point);
        // A single value comes back in nested brackets, e.g. "[[0.25]]", which callers strip or
        // normalise.
        return logSince(mark).trim();
    }

    @Test
    void aSolvedModelSavedThenOpenedAfterNewGivesItsValuesBack(@TempDir Path dir) throws Exception {
        rectangle("diffusion_time"); // insulated, from c = 0.25: c stays 0.25
        // Equation settings index 2 holds the initial value; with insulated boundaries and a
        // uniform start, c is 0.25 at every point and time, so the reopened model must still
        // evaluate to 0.25.
        Desktop.onEdt(() -> CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("init").set(0, new CoeffValue("0.25")));
        Desktop.click("Solve", "solve");
        Desktop.answer("Postprocessing", "plot", "Expression", "c");
        File f = dir.resolve("solved.mvl").toFile();
        Desktop.answer("File", "save", "File", f.getAbsolutePath());

        rectangle("diffusion_stat");
        // A stationary New model must clear the solution and the plots; otherwise the values
        // checked after opening could be left over and prove nothing about the file.
        assertNull(FL.getWorkSpace().getSolution(), "New leaves no solution");
        assertFalse(view().contains("Surface"), "nor plots");

        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        assertTrue(CoreUtil.getCurrFem().isSolValid());
        // The regex turns round-off into 0.25, e.g. "[[0.2499999997]]" or "[[0.25000001]]" become
        // "[[0.25]]", so the comparison does not depend on the printed digits.
        assertEquals("[[0.25]]", pointEvaluation("c", "1.5 0.5").replaceAll("0\\.2500*\\d*|0\\.249999+\\d*", "0.25"));
        // The current solver follows the opened model's analysis ("time"), not the stationary
        // model that was current before opening.
        assertEquals("time", Gui.getSolveModel().getCurrSolver().getType(), "the solver of the model's analysis");
    }

    @Test
    void theOutputTimesTypedIntoSolverParametersAreUsed() throws Exception {
        rectangle("diffusion_time");
        // "0:0.5:2" is start:step:end, giving the five output times 0, 0.5, 1, 1.5 and 2 that the
        // solution's time list must match.
        Desktop.answer("Solve", "solverparams", "Output_times", "0:0.5:2");
        Desktop.click("Solve", "solve");
        assertArrayEquals(new double[] {0, 0.5, 1, 1.5, 2}, FL.getWorkSpace().getSolution().getTListRe(), 1e-12);
    }

    @Test
    void aLongSolveIsStoppedFromItsProgressWindowKeepingItsStepsPlottedWhileSolvingOrCancelled() throws Exception {
        solvedRectangle();
        Desktop.answer("Postprocessing", "plot", "Expression", "t");
        Desktop.click("Solve", "plotwhilesolving");
        // 0:0.01:200 asks for 20001 output times, enough that the run is still going when stop is
        // pressed.
        Desktop.answer("Solve", "solverparams", "Output_times", "0:0.01:200");
        // A one-element array so that the lambda in solveShowingProgress can set the flag when the
        // solve call returns.
        final boolean[] done = {false};
        Window progress = solveShowingProgress(done);
        String v = view();
        // Polls up to 100 times at 50 ms for a surface plot of t whose data runs from a value to
        // the same value with a nonzero digit, e.g. "data 0.37 to 0.37,"; the backreference
        // demands min equal to max, and [1-9] rules out the initial "0.0 to 0.0".
        for (int k = 0; k < 100 && !v.matches("(?s).*'surf': [^\\n]*data (0\\.\\d*[1-9]\\d*) to \\1,.*"); k++) {
            Thread.sleep(50);
            v = view();
        }
        assertTrue(v.matches("(?s).*'surf': [^\\n]*data (0\\.\\d*[1-9]\\d*) to \\1,.*"), "the plot of t shows a time the run reached: " + v);
        JButton stop = Desktop.find(progress, JButton.class, "stop");
        Desktop.onEdt(() -> stop.doClick(0));
        // Waits up to 3000 × 10 ms for the solve call on the event thread to return after stop.
        for (int k = 0; k < 3000 && !done[0]; k++)
            Thread.sleep(10);
        Desktop.onEdt(() -> { });
        int n = FL.getWorkSpace().getSolution().sizeTList();
        // More than one step but fewer than all 20001 times shows that the run stopped midway and
        // kept the steps it had reached.
        assertTrue(done[0] && n > 1 && n < 20001, "stopped, with the steps reached: " + n);
        assertTrue(CoreUtil.getCurrFem().isSolValid());
        // Clicking the item a second time turns plotting while solving off before the cancel run.
        Desktop.click("Solve", "plotwhilesolving");

        // Cancel ends the run with an error that reaches the user
        MessageDlg.clearLastError();
        // The flag is reset because solveShowingProgress only ever sets it to true.
        done[0] = false;
        JButton cancel = Desktop.find(solveShowingProgress(done), JButton.class, "cancel");
        SwingUtilities.invokeLater(() -> cancel.doClick(0));
        for (int k = 0; k < 3000 && !done[0]; k++)
            Thread.sleep(10);
        // String.valueOf turns a null last error into "null", so a missing error fails the check
        // with its message instead of throwing NullPointerException.
        assertTrue(done[0] && String.valueOf(MessageDlg.lastError()).startsWith("Cancelled"), "cancelled: " + MessageDlg.lastError());
        MessageDlg.clearLastError();
    }

    /** Solve > Solve started on the event thread (done[0] set once it returns): its progress window. */
    private static Window solveShowingProgress(final boolean[] done) throws Exception {
        // The solve is queued on the event thread so that the test thread stays free to find the
        // progress window and press its buttons while the solve runs.
        SwingUtilities.invokeLater(() -> {
            Desktop.menuItem("Solve", "solve").doClick(0);
            done[0] = true;
        });
        Window progress = null;
        // Polls up to 1000 × 10 ms over every open window; the ternary keeps an earlier match, so
        // the last showing window named "progress" in the list is returned.
        for (int k = 0; k < 1000 && progress == null; k++) {
            Thread.sleep(10);
            for (Window w : Window.getWindows())
                progress = "progress".equals(w.getName()) && w.isShowing() ? w : progress;
        }
        assertTrue(progress != null, "the solve shows its progress");
        return progress;
    }

    @Test
    void anEigenSolveLogsItsEigenfrequenciesAndTheChosenOneIsEvaluatedAlsoOpened(@TempDir Path dir) throws Exception {
        Desktop.newModel("Acoustics_eigen", "2D"); // sound-hard 1 x 0.5 box: 0, 171.5, 343, 343 Hz
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        // Four eigenvalues are requested; the solution must then hold exactly four, one per
        // eigenvalue.
        Desktop.answer("Solve", "solverparams", "Number_of_eigenvalues", "4");
        int mark = logMark();
        Desktop.click("Solve", "solve");
        String log = logSince(mark);
        assertTrue(log.matches("(?s).*Eigenvalues: [^\\n]*171\\.6.*"), log);
        assertEquals(4, FL.getWorkSpace().getSolution().sizeTList(), "the number of eigenvalues typed");
        Desktop.answer("Postprocessing", "solnum", "Solution_number", "3");
        // Brackets are stripped from the logged "[[...]]" so the eigenfrequency parses as a
        // double.
        double f = Double.parseDouble(pointEvaluation("freq_aco", "0.1 0.1").replaceAll("[\\[\\]]", ""));
        // Compared by magnitude within 0.5 Hz of the expected 171.6.
        assertEquals(171.6, Math.abs(f), 0.5, "the chosen eigenfrequency's mode");
        File file = dir.resolve("eigen.mvl").toFile();
        Desktop.answer("File", "save", "File", file.getAbsolutePath());
        rectangle("diffusion_stat");
        Desktop.answer("File", "open", "File", file.getAbsolutePath());
        Desktop.answer("Postprocessing", "solnum", "Solution_number", "3");
        // Opened into a different model, the same solution number must give the stored value back
        // to within 1e-9.
        assertEquals(f, Double.parseDouble(pointEvaluation("freq_aco", "0.1 0.1").replaceAll("[\\[\\]]", "")), 1e-9, "its eigenvalue stored");
    }

    /** The diffusion model of the rectangle, insulated, from c = 0.25 (so c stays 0.25), solved at the times 0:0.1:1. */
    private static void solvedRectangle() throws Exception {
        rectangle("diffusion_time");
        Desktop.onEdt(() -> CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("init").set(0, new CoeffValue("0.25")));
        Desktop.click("Solve", "solve");
    }

    /** The number the item logs (its last line, brackets dropped). */
    private static double logged(String menu, String id, String... keyValues) throws Exception {
        int mark = logMark();
        Desktop.answer(menu, id, keyValues);
        // Only the last appended line is parsed, e.g. "[[6.0]]" becomes 6.0; any other text on
        // that line makes parseDouble throw.
        String[] lines = logSince(mark).trim().split("\n");
        return Double.parseDouble(lines[lines.length - 1].replaceAll("[\\[\\]]", ""));
    }

    @Test
    void exportWritesTheValuesOfTheExpressionToTheFileNamed(@TempDir Path dir) throws Exception {
        solvedRectangle();
        File f = dir.resolve("c.txt").toFile();
        Desktop.answer("Postprocessing", "postexport", "Expression", "c", "File", f.getAbsolutePath());
        List<String> lines = Files.readAllLines(f.toPath());
        // The export starts with a "% c" header line, and in every following line the third
        // space-separated field is the value of c, which must be 0.25.
        assertEquals("% c", lines.get(0));
        assertTrue(lines.size() > 10);
        for (String l : lines.subList(1, lines.size()))
            assertEquals(0.25, Double.parseDouble(l.split(" ")[2]), 1e-6, l);
    }

    @Test
    void animateMakesTheFramesOfTheChosenSolutions() throws Exception {
        solvedRectangle();
        // Solutions 1, 6 and 11 of the eleven output times 0:0.1:1; frame 11 is t = 1, where c*t =
        // 0.25 × 1.
        Desktop.answer("Postprocessing", "animate", "Expression", "c*t", "Solution_numbers", "1 6 11");
        String v = view();
        assertTrue(v.contains("'frame1'") && v.contains("'frame6'") && v.contains("'frame11'"), v);
        assertTrue(v.matches("(?s).*'frame11': [^\\n]*data 0\\.25 to 0\\.25.*"), "the last frame at t = 1: " + v);
    }

    @Test
    void theBoundaryIntegralOfOneIsTheBoundaryLength() throws Exception {
        solvedRectangle();
        // Integrating 1 over the boundary gives the perimeter 2 + 1 + 2 + 1 = 6.
        assertEquals(6, logged("Postprocessing", "bndintegrate", "Expression", "1"), 1e-9);
    }

    @Test
    void theDataSumOfOneOverTheNodesIsTheNodeCount() throws Exception {
        solvedRectangle();
        // The node count of the current mesh; summing 1 over element dimension 2 must give the
        // same number.
        int nodes = FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag()).getNumMeshVtx();
        assertEquals(nodes, logged("Postprocessing", "datasum", "Expression", "1", "Element_dimension", "2"), 1e-9);
    }

    @Test
    void geometricPropertiesGiveTheVolumeAndCenterOfMass() throws Exception {
        rectangle("diffusion_stat");
        int mark = logMark();
        Desktop.answer("Postprocessing", "geomprops", "Density", "3");
        String log = logSince(mark);
        // For the 2-by-1 rectangle: area 2, centre (1, 0.5), and a surface area equal to the
        // perimeter 6.
        assertTrue(log.contains("volume=2") && log.contains("centerofmass=(1, 0.5)") && log.contains("surfacearea=6"), log);
        // the mass-weighted moment about the x axis: 3 * 2 * 1^2 / 12
        assertEquals(0.5, Double.parseDouble(log.replaceAll("(?s).*I00=([0-9.]+).*", "$1")), 0.01, log);
        // revolved into a geometry without modes: the ring of radii 1 to 3 and height 1
        Desktop.answer("Draw", "revolve", "Objects", "R1", "Angles", "0 360", "Axis_point", "-1 0", "Axis_direction", "0 1");
        mark = logMark();
        Desktop.answer("Postprocessing", "geomprops", "Density", "1");
        log = logSince(mark);
        // Revolved about x = -1, the rectangle sweeps radii 1 to 3 with height 1: π(3² − 1²)·1 =
        // 8π, checked to 1%.
        double v = Double.parseDouble(log.replaceAll("(?s).*volume=([0-9.]+).*", "$1"));
        assertEquals(8 * Math.PI, v, 0.01 * 8 * Math.PI, log);
    }

    @Test
    void boundaryContourAndDeformedShapePlotsAreShown() throws Exception {
        solvedRectangle();
        Desktop.answer("Postprocessing", "bndplot", "Expression", "c*x");
        Desktop.answer("Postprocessing", "contour", "Expression", "c");
        Desktop.answer("Postprocessing", "deform", "Expression", "2*c", "x_component", "c");
        String v = view();
        // c*x = 0.25·x with x from 0 to 2 gives 0 to 0.5 on the boundary; the deformed surface
        // shows 2*c = 0.5 everywhere.
        assertTrue(v.contains("Boundary 'bnd': 214 points, 46 elements, data 0.0 to 0.5"), v); // 46 boundary edges
        assertTrue(v.contains("Contour 'contour': 214 points, 380 elements, data 0.25 to 0.25"), v);
        assertTrue(v.contains("Surface 'surf': 214 points, 380 elements, data 0.5 to 0.5"), v);
    }

    @Test
    void crossSectionPlotsGiveTheValuesAlongTheLineAndAtThePoint() throws Exception {
        solvedRectangle();
        Desktop.answer("Postprocessing", "crossline", "Expression", "c*x", "Line_start", "0 0.5", "Line_end", "2 0.5");
        // Along y = 0.5 from x = 0 to 2, c*x runs from 0 to 0.5 over 100 sample points.
        assertTrue(view().contains("'crossdomain' (axis labels): 100 points, 99 elements, data 0.0 to 0.5"), view());
        Desktop.answer("Postprocessing", "crosspoint", "Expression", "c*t", "Point", "1 0.5");
        // At one point, c*t has a value for each of the 11 output times, from 0 at t = 0 to 0.25
        // at t = 1.
        assertTrue(view().contains("'crossdomain' (axis labels): 11 points, 10 elements, data 0.0 to 0.25"), "one value per output time");
    }

    @Test
    void aGlobalVariablesPlotGraphsEachExpressionOverTheOutputTimes() throws Exception {
        solvedRectangle();
        Desktop.answer("Postprocessing", "globalplot", "Expressions", "t 2*t");
        String v = view();
        // Over the times 0 to 1, t spans 0 to 1 and 2*t spans 0 to 2, with one graph and legend
        // for each expression.
        assertTrue(v.contains("'crossdomain_0' (axis labels): 11 points, 10 elements, data 0.0 to 1.0, legend [t]"), v);
        assertTrue(v.contains("'crossdomain_1' (axis labels): 11 points, 10 elements, data 0.0 to 2.0, legend [2*t]"), v);
    }

    @Test
    void aFunctionPlotGraphsTheExpressionOverItsVariable() throws Exception {
        rectangle("diffusion_stat");
        Desktop.answer("Postprocessing", "functionplot", "Expression", "x^2", "From", "0", "To", "2", "Points", "5");
        // Five points from 0 to 2 are 0, 0.5, 1, 1.5 and 2, so x^2 spans 0 to 4.
        assertTrue(view().contains("function 'crossdomain': 5 points, 4 elements, data 0.0 to 4.0, legend [x^2]"), view());
    }

    @Test
    void symbolsShowTheValuesAtTheBoundaryPoints() throws Exception {
        rectangle("diffusion_stat");
        Desktop.answer("Postprocessing", "symbols", "Expressions", "x+y", "Element_dimension", "1");
        // x + y over the boundary runs from 0 at (0,0) to 3 at (2,1).
        assertTrue(view().contains("Symbol 'symbols': 214 points, 0 elements, data 0.0 to 3.0, legend [x+y]"), view());
    }

    @Test
    void anOlderVersionsEigenfrequencyModelOpensWithTheEigenSolver(@TempDir Path dir) throws Exception {
        File f = dir.resolve("old_eigen.mvl").toFile();
        // The file is written by hand: a header object with an older version, then the model's
        // script lines, whose analysis is 'eigen'.
        ModelFileHeader header = new ModelFileHeader(new FlVersion("3.2", 0, 300));
        header.a("fem", "femstruct");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(header);
            out.writeObject(new String[] {"fem.sdim = {'x','y'};", "fem.appl{1}.mode.class = 'AcoPressure';", "fem.appl{1}.dim = {'p'};",
                                          "fem.appl{1}.prop.analysis = 'eigen';"});
        }
        rectangle("diffusion_stat"); // a stationary solver current
        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        // Opening must switch the current solver from stationary to the eigenvalue solver "eig".
        assertEquals("eig", Gui.getSolveModel().getCurrSolver().getType());
    }

    @Test
    void aParameterListTypedIntoSolverParametersIsSolvedFor() throws Exception {
        rectangle("diffusion_stat"); // every boundary at c = k
        Desktop.onEdt(() -> {
            // Boundary type "C" with c0 = k fixes c to k on every boundary, so c equals k
            // everywhere and each solution is easy to predict.
            CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("type").set(0, new CoeffValue("C"));
            CoreUtil.getCurrFem().getAppl()[0].getEqu(1).get("c0").set(0, new CoeffValue("k"));
        });
        Desktop.answer("Solve", "solverparams", "Solver", "param", "Parameter_name", "k", "Parameter_values", "1 2 5");
        Desktop.click("Solve", "solve");
        // The parameter values take the place of the time list, one solution per value.
        assertArrayEquals(new double[] {1, 2, 5}, FL.getWorkSpace().getSolution().getTListRe(), 1e-12);
        // Without a chosen solution number the last one, k = 5, is evaluated.
        assertEquals(5, logged("Postprocessing", "interpolate", "Expression", "c", "Point", "1 0.5"), 1e-6, "the last parameter's");
        Desktop.answer("Postprocessing", "solnum", "Solution_number", "2");
        assertEquals(2, logged("Postprocessing", "interpolate", "Expression", "k", "Point", "1 0.5"), 1e-9, "the chosen solution's parameter");
        // With solution 2 chosen, k = 2 integrated over the perimeter 6 gives 12.
        assertEquals(2 * 6, logged("Postprocessing", "bndintegrate", "Expression", "k"), 1e-9, "integrated too");
    }

    @Test
    void aConstantSetInOptionsIsUsedByTheSolve() throws Exception {
        rectangle("diffusion_time");
        // k1 is defined through k0, so k1 = 2 × 0.5 = 1 and the insulated model stays at c = 1.
        Desktop.answer("Options", "constants", "Constants", "k0=0.5; k1=2*k0");
        Desktop.onEdt(() -> CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("init").set(0, new CoeffValue("k1")));
        Desktop.click("Solve", "solve");
        assertEquals(1, logged("Postprocessing", "interpolate", "Expression", "c", "Point", "1 0.5"), 1e-6);
    }
}
