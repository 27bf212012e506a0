package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.SDim;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.server.FL;
import com.mivalio.xmesh.Solution;

import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Eigenfrequency and mode-analysis models of the navigator, drawn as a 1 m x 0.5 m rectangle and solved from the desktop. */
class EigenSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** File > New with the 2D navigator entry tag, a 1 x 0.5 rectangle, Solve; the eigenvalues solved. */
    private static Solution solved(final String tag) throws Exception {
        Desktop.click("File", "new");
        Desktop.onEdt(() -> {
            Window nav = Desktop.showing("modelnavigator");
            Desktop.find((Container) nav, JComboBox.class, null).setSelectedItem(SDim.sDimTypesShort[1]);
            JTree tree = Desktop.find((Container) nav, JTree.class, null);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                ModNavNode node = n.getUserObject() instanceof ModelNavigator.Entry ? ((ModelNavigator.Entry) n.getUserObject()).node : null;
                if (node != null && node.getTag().equals(tag))
                    tree.setSelectionPath(new TreePath(n.getPath()));
            }
            Desktop.find((Container) nav, JButton.class, "OK").doClick(0);
        });
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        assertEquals(3, sol.getType(), "an eigenvalue solution");
        assertEquals(6, sol.sizeTList(), "the default number of eigenvalues");
        return sol;
    }

    @Test
    void theSoundHardRectangleRingsAtHalfWavelengthsOfItsSides() throws Exception {
        Solution sol = solved("pressureAco_eigen");
        // lambda = -i*omega (iomega = -lambda): the frequency i*lambda/(2*pi) of each eigenvalue
        double[] im = sol.getTListIm();
        double[] f = new double[im.length];
        for (int k = 0; k < im.length; k++)
            f[k] = -im[k] / (2 * Math.PI);
        double[] positive = Arrays.stream(f).filter(x -> x > 1).sorted().toArray();
        assertTrue(positive.length >= 2, Arrays.toString(f));
        assertEquals(343 / 2.0, positive[0], 343 / 2.0 * 0.03, "c/(2*1 m)");
        assertEquals(343, positive[1], 343 * 0.03, "c/(2*0.5 m) and c/(1 m)");
    }

    @Test
    void theWaveguideModesOfTheRectangleAreSolved() throws Exception {
        Solution sol = solved("perp_waves_TE_mode");
        double[] re = sol.getTListRe();
        double[] im = sol.getTListIm();
        for (int k = 0; k < re.length; k++) {
            // a lossless guide: lambda^2 is real, each constant propagating (imaginary) or evanescent (real)
            double mag = Math.hypot(re[k], im[k]);
            assertTrue(mag > 0 && Math.abs(re[k] * im[k]) < 1e-6 * mag * mag, re[k] + " " + im[k]);
        }
    }
}
