/*
 * Drives the running main window. Before each test, on the Swing event thread, it starts the
 * program if no main window exists, opens a new 2D model, draws a rectangle through the command
 * manager and fires the Mesh menu's meshinit action. It then checks that no error was recorded and
 * that a current mesh tag exists. The plot test renders that mesh through a MeshPlotManager, reads
 * the plot lines the view panel lists, hides the filled plot, and carries the settings through XML
 * into a second manager. The import test writes a geometry-only file, starts the import command
 * and polls the runner until it stops.
 */
package com.mivalio.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.MeshImportCmd;
import com.mivalio.commands.RunnerCmd;
import com.mivalio.controls.FlMenu;
import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MenuManager;
import com.mivalio.gui.MeshImportParameters;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.ParseNode;
import com.mivalio.parser.ParsedProperties;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunInfo;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.util.xml.MivalioXMLWriter;
import com.mivalio.view.ViewPanel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Mesh jobs of the main window: a 2D model with a rectangle meshed by the Mesh menu's Initialize
 * Mesh item, its mesh plot (the Plot Mesh item's MeshPlotManager) with the plot settings, and the
 * import of a file that holds no mesh.
 */
class MeshWindowJobsTest {

    /**
     * A fresh directory for each test, used for the geometry-only file.
     */
    @TempDir
    Path dir;

    /**
     * Unlike Runnable, a step may throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs a step on the event thread, as the window runs its menu items. */
    static void onEdt(Step step) throws Exception {
        // The one-slot array carries an exception out of the lambda. invokeAndWait blocks until
        // the step has run, so the slot is settled when it is read.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Checked exceptions are rethrown on the test thread. Errors such as failed assertions are
        // not caught here and leave invokeAndWait wrapped in an InvocationTargetException.
        if (failure[0] != null)
            throw failure[0];
    }

    @BeforeEach
    void meshARectangle() throws Exception {
        onEdt(() -> {
            MessageDlg.setIgnoreNext(true);
            // Clears any error left by an earlier test, so the check after setup sees only errors
            // from this setup.
            MessageDlg.clearLastError();
            if (Gui.getMainGui() == null) // the program may run already (Desktop.start)
                Mivalio.start();
            Mivalio.initFem("geom1", 1, false);
            JPrim2D r = new JPrim2D(JPrim2D.RECT, true, "2", "1", JPrim2D.CORNER, "0", "0", "0");
            // The label is made unique from "R", so repeated setups in one running program do not
            // reuse a taken label.
            run(new GeomCreateCmd(r, "Rectangle", Gui.getDrawLayer().x().getUniqueLabel("R")));
            // The action is invoked directly with no event, just as picking the menu item would
            // run it.
            menuItem("Mesh", "meshinit").actionPerformed(null);
        });
        // These checks run on the test thread after the event-thread work has finished.
        assertNull(MessageDlg.lastError());
        assertNotNull(CoreUtil.getCurrMeshTag());
    }

    static CommandOutput run(FlCommand cmd) throws FlException {
        return Gui.getCommandManager().execute(cmd);
    }

    /**
     * Matches items by action id, not by visible label. A missing id fails the test and names the
     * id.
     */
    static FlAction menuItem(String menu, String id) {
        FlMenu m = MenuManager.getMenu(menu, 2);
        for (int i = 0; i < m.getItemCount(); i++) {
            FlAction a = (FlAction) m.getItem(i).getAction();
            if (a.getId().equals(id))
                return a;
        }
        throw new AssertionError("no item " + id);
    }

    static Mesh currentMesh() {
        return FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag());
    }

    /** The plots the view area lists, one line each. */
    static List<String> shownPlots() throws Exception {
        // The refresh and the read both happen on the event thread. The listed plots are the text
        // of the text area inside the panel's first scroll pane.
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel.get().refresh();
            text[0] = ((JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView()).getText();
        });
        List<String> plots = new ArrayList<String>();
        // Only trimmed lines beginning with "Meshplot " are kept; everything else in the panel
        // text is ignored.
        for (String line : text[0].split("\n"))
            if (line.trim().startsWith("Meshplot "))
                plots.add(line.trim());
        return plots;
    }

    /**
     * The quote and colon after the key keep "meshvisplot2" from also matching
     * "meshvisplot2_wireframe". Returns null when no line has the key.
     */
    static String plot(List<String> plots, String key) {
        for (String p : plots)
            if (p.startsWith("Meshplot '" + key + "':"))
                return p;
        return null;
    }

    /** The settings group of a model file, as the model file reader gives it for the XML written. */
    static ParsedProperties parsed(String xml) throws Exception {
        // The root element's name becomes the group name, and each child element becomes a string
        // node holding its text. The group is then nested under a "model" group, which is the
        // shape loadFrom is given.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        ParsedProperties group = new ParsedProperties(root.getNodeName());
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                group.add(new ParseNode(n.getNodeName(), ModelFileNode.STRING, n.getTextContent()));
        ParsedProperties model = new ParsedProperties("model");
        model.add(group);
        return model;
    }

    @Test
    void meshPlotShowsTheMeshAndKeepsItsSettings() throws Exception {
        Mesh mesh = currentMesh();
        MeshPlotManager plots = new MeshPlotManager(Gui.getModelManager().b());
        // updatePlots must report true for the meshed layer.
        onEdt(() -> assertTrue(plots.updatePlots(Gui.getMeshLayer(), false)));
        List<String> shown = shownPlots();
        // the 2D elements filled and as a wireframe, and the boundary elements
        assertEquals(3, shown.size(), shown.toString());
        String elements = plot(shown, "meshvisplot2");
        assertTrue(elements.contains(mesh.getNumElemEdim(2) + " elements"), elements);
        assertNotNull(plot(shown, "meshvisplot2_wireframe"));
        assertTrue(plot(shown, "meshvisplot1").contains(mesh.getNumElemEdim(1) + " elements"));

        // wireframe only: the elements are no longer filled
        onEdt(() -> {
            // Hiding the mesh drops only the filled element plot; the wireframe stays listed.
            plots.setMeshVisible(false);
            assertTrue(plots.updatePlots(Gui.getMeshLayer(), false));
        });
        shown = shownPlots();
        assertNull(plot(shown, "meshvisplot2"), shown.toString());
        assertNotNull(plot(shown, "meshvisplot2_wireframe"));

        // the settings as a model file keeps them: a new plot manager loaded from them plots the same
        StringWriter xml = new StringWriter();
        // Writes the changed settings, with the filled plot hidden, as XML.
        plots.writeXML(new MivalioXMLWriter(xml));
        MeshPlotManager reopened = new MeshPlotManager(Gui.getModelManager().b());
        // A fresh manager differs from the changed one, so the equality after loading shows the
        // settings came through the XML.
        assertFalse(reopened.toMatlab("fem.").equals(plots.toMatlab("fem.")));
        reopened.loadFrom(parsed(xml.toString()), null, "");
        assertEquals(plots.toMatlab("fem."), reopened.toMatlab("fem."));
        onEdt(() -> assertTrue(reopened.updatePlots(Gui.getMeshLayer(), false)));
        // The reloaded manager lists the same plot lines as the changed one.
        assertEquals(shown, shownPlots());
    }

    @Test
    void importingAFileWithoutMeshesSaysSo() throws Exception {
        // a model file of the program's own format holding only a geometry
        File file = dir.resolve("geometry.mphbin").toFile();
        FlNativeSerializable[] geom = {MeshingJobsTest.rect()};
        // The geometry-only file is written with the geometry export runnable, so it holds no mesh
        // at all.
        new GeomImportRunnable(file.getAbsolutePath(), geom, new String[] {"g1"}, new String[] {"R1"}, new Prop()).run();

        // The command only starts the import. The loop below asks the runner for its run info
        // every 10 ms until it is no longer running, and requires that it finished without an
        // error.
        run(new MeshImportCmd(new MeshImportParameters(), new String[] {file.getAbsolutePath()}, file));
        while (true) {
            FlRunInfo info = (FlRunInfo) run(new RunnerCmd(1)).get(0);
            if (!info.isRunning()) {
                assertNull(info.getError());
                break;
            }
            Thread.sleep(10);
        }
        // The finished import found no meshes in the file.
        assertEquals(0, ((MeshImportRunnable) FL.getRunner().getRunnable()).getMeshes().length);
        // This second command form, run after an import that found nothing, fails with the no-mesh
        // message.
        FlException e = assertThrows(FlException.class, () -> run(new MeshImportCmd(4, 2)));
        assertEquals("Imported_file_contained_no_mesh", e.getMessage().trim());
    }
}
