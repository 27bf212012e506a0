package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.SDim;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.chem.ConvDiff;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.util.CoreUtil;

import java.awt.Container;
import java.awt.Window;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A model of the navigator's flow with convection and diffusion entries, drawn and solved from the desktop. */
class CoupledSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A rectangle, Solve; the solution stored, with its number of solutions. */
    private static int rectangleSolved() throws Exception {
        assertEquals(ConvDiff.class, CoreUtil.getCurrFem().getAppl()[1].getClass(), "flow with convection and diffusion");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        CommandOutput info = Desktop.run(new SolutionInfoCmd(3, "xfem"));
        assertTrue(info.getBoolean(0), "a solution is stored");
        assertTrue(CoreUtil.getCurrFem().isSolValid(), "the solution is of the model's equations");
        return info.getInt(2);
    }

    @Test
    void theStationaryFlowWithConvectionAndDiffusionIsSolved() throws Exception {
        Desktop.newModel(NavierStokes.class); // the first entry: Navier-Stokes with convection and diffusion
        assertEquals(1, rectangleSolved());
    }

    @Test
    void theTransientOneIsSolvedAtTheDefaultOutputTimes() throws Exception {
        Desktop.click("File", "new");
        Desktop.onEdt(() -> {
            Window nav = Desktop.showing("modelnavigator");
            Desktop.find((Container) nav, JComboBox.class, null).setSelectedItem(SDim.sDimTypesShort[1]);
            JTree tree = Desktop.find((Container) nav, JTree.class, null);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                ModNavNode node = n.getUserObject() instanceof ModelNavigator.Entry ? ((ModelNavigator.Entry) n.getUserObject()).node : null;
                if (node != null && node.getTag().equals("reactingflow_time"))
                    tree.setSelectionPath(new TreePath(n.getPath()));
            }
            Desktop.find((Container) nav, JButton.class, "OK").doClick(0);
        });
        assertEquals(11, rectangleSolved(), "the times 0:0.1:1");
    }
}
