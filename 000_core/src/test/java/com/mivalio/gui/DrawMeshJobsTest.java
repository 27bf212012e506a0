package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.view.ViewPanel;

import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

/** The jobs of the Draw and Mesh menus' items that the drawing and the mesh view rest on. */
class DrawMeshJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    private static Mesh mesh() {
        return FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag());
    }

    private static String view() throws Exception {
        Desktop.onEdt(() -> ViewPanel.get().refresh());
        return ((JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView()).getText();
    }

    @Test
    void aNewMeshIsPlottedAtOnce() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        assertTrue(view().contains("Meshplot 'meshvisplot2': ") && view().contains(mesh().getNumElemEdim(2) + " elements"), view());
        Desktop.click("Mesh", "meshrefine");
        assertTrue(view().contains(mesh().getNumElemEdim(2) + " elements"), "the refined mesh: " + view());
    }

    @Test
    void meshingAfterRedrawingMeshesTheCurrentDrawing() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 5, 0), "Rectangle", "R2"));
        Desktop.click("Mesh", "meshinit");
        assertEquals(3, Arrays.stream(mesh().getVolume()).sum(), 1e-9, "both rectangles are meshed");
        Desktop.answer("Draw", "move", "Objects", "R1", "Displacement", "10 0");
        Desktop.click("Mesh", "meshinit");
        assertEquals(5, Arrays.stream(mesh().getVtxCoord()[0]).min().getAsDouble(), 1e-9, "the moved rectangle is meshed where it is");
    }

    /** The number of elements of the type (e.g. "prism") of the mesh. */
    private static int count(Mesh m, String type) throws Exception {
        int n = 0;
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getTypes()[t].equals(type))
                n += m.getNumElem(t);
        return n;
    }

    @Test
    void revolvingTheMeshAboutAnAxisGivesTheLayersAskedFor() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        int tris = count(mesh(), "tri");
        String model3D = CoreUtil.getXFem().getNextFemTag();
        Desktop.answer("Mesh", "meshrevolve", "Angles", "0 90", "Axis_point", "-1 0", "Axis_direction", "0 1", "Element_layers", "4");
        Mesh m = FL.getWorkSpace().getMesh(model3D + ".0");
        assertEquals(4 * tris, count(m, "prism"), "four layers of prisms about the line x = -1");
        assertEquals(0, count(m, "tet"), "no element on the axis");
    }

    @Test
    void cadLiveLinkReportsThatNoCadProgramRuns() throws Exception {
        Desktop.newModel(Diffusion.class, "3D");
        assertThrows(AssertionFailedError.class, () -> Desktop.answer("Draw", "cadsync", "CAD_program", "SolidWorks"));
        assertTrue(MessageDlg.lastError().contains("The_CAD_program_is_not_running"), MessageDlg.lastError());
    }
}
