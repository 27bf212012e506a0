/*
 * Draws two unit squares that touch along x = 1, sets the draw.assembly flag and meshes, then
 * checks that the shared side becomes one identity pair. nodesOn collects the nodes of one
 * boundary from the mesh's edge elements, both as indices and as sorted coordinate text. The two
 * sides of the pair are compared by coordinates, which must match, and by node indices, which must
 * not overlap.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.Pair;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshParameters;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Draw > Use Assembly: the drawing's objects are the parts of an assembly, paired where they touch. */
class AssemblyPairsTest extends JobTestBase {

    /** The sorted positions "x y" of the mesh nodes on boundary b (0-based); the nodes go into nodes. */
    private static List<String> nodesOn(Mesh m, int b, List<Integer> nodes) throws Exception {
        // p[0] and p[1] hold the x and y coordinates, indexed by node.
        double[][] p = m.getP();
        // The edge element type is found by its name, and its index i selects both the edges' node
        // lists and their boundary numbers.
        int i = java.util.Arrays.asList(m.getTypes()).indexOf("edg");
        // el[q][k] is end node q (0 or 1) of edge k, and dom[k] is that edge's boundary.
        int[][] el = m.getElem(i);
        int[] dom = m.getGeomDom(i);
        List<String> at = new ArrayList<String>();
        // The inner loop runs only for edges on boundary b; a node shared by two neighbouring
        // edges is recorded once, so a boundary of 3 edges gives 4 nodes.
        for (int k = 0; k < dom.length; k++)
            for (int q = 0; q < 2 && dom[k] == b; q++)
                if (!nodes.contains(el[q][k])) {
                    // The caller's list keeps the node indices so that the two sides can later be
                    // intersected.
                    nodes.add(el[q][k]);
                    at.add(p[0][el[q][k]] + " " + p[1][el[q][k]]);
                }
        // Both sides are sorted the same way, so equal positions line up even when the edges come
        // in another order.
        java.util.Collections.sort(at);
        return at;
    }

    @Test
    void touchingRectanglesArePairedAndMeshedApart() throws Exception {
        rect("1", "1", "0", "0");
        rect("1", "1", "1", "0");
        // The flag is set before meshing, so the analysis that meshing triggers sees it.
        Gui.getModelManager().b().i().putBoolean("draw.assembly", true);
        MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        // Entering draw mode and then mesh mode analyzes the drawing again; the pair checked below
        // must still be there afterwards.
        assertTrue(Gui.getModeManager().enter("draw") && Gui.getModeManager().enter("mesh"), "analyzed again");
        Pair[] pairs = CoreUtil.getCurrFem().getPairs(1);
        // Only the side at x = 1 is shared, so there is exactly one pair.
        assertEquals(1, pairs.length);
        assertEquals("identity", pairs[0].getType());
        Mesh m = FL.getWorkSpace().getMesh(MeshJobsTest.meshTag());
        List<Integer> src = new ArrayList<Integer>();
        List<Integer> dst = new ArrayList<Integer>();
        List<String> a = nodesOn(m, pairs[0].getSrcDomains()[0], src);
        List<String> b = nodesOn(m, pairs[0].getDstDomains()[0], dst);
        // More than two nodes means the shared side was split into several mesh edges, and every
        // node lies at x = 1.0.
        assertTrue(a.size() > 2 && a.stream().allMatch(x -> x.startsWith("1.0 ")), "x = 1: " + a);
        assertArrayEquals(a.toArray(), b.toArray(), "the two sides' nodes lie on each other");
        // retainAll keeps only node indices present on both sides; an empty result means each side
        // has its own nodes.
        src.retainAll(dst);
        assertEquals(0, src.size(), "no node is on both sides");
    }
}
