package com.mivalio.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/**
 * The non-conservative form across identity pairs: two unit squares side by side, a flow crossing
 * their touching sides, the concentration given at x = 0 and x = 2. Drawn as an assembly (Draw >
 * Use Assembly, continuous pairs) the solution is the one of the drawing's union.
 */
class PairNonConservativeTest {

    /**
     * The mode's solution var at a few points, the squares drawn as an assembly or not; the flow u
     * and the boundary settings at x = 0 (left) and x = 2 (right) as name, value, ...
     */
    private static double[] solve(Class<? extends ApplMode> mode, boolean assembly, String var, String[] u,
                                  String[][] left, String[][] right) throws Exception {
        Desktop.start();
        Desktop.newModel(mode);
        ApplMode m = Desktop.squares(2, assembly);
        assertEquals(assembly ? 1 : 0, CoreUtil.getCurrFem().getPairs(1).length);
        if (m.getProp("analysis") != null)
            m.getProp("analysis").set("static");
        ApplEqu sub = m.getEqu(2);
        sub.get("u").set(0, new CoeffValue(u[0]));
        sub.get("v").set(0, new CoeffValue(u[1]));
        ApplEqu bnd = m.getEqu(1);
        int n = bnd.length() - 2;
        for (int k = 0; k < 2; k++) {
            String[][] s = k == 0 ? left : right;
            for (int i = 0; i < s.length; i++)
                bnd.get(s[i][0]).set(n + k, new CoeffValue(java.util.Arrays.copyOfRange(s[i], 1, s[i].length)));
        }
        Desktop.click("Solve", "solve");
        double[] r = new double[4];
        for (int i = 0; i < r.length; i++)
            r[i] = Desktop.at(var, 0.4 + 0.4 * i, 0.3 + 0.1 * i);
        return r;
    }

    private static void same(Class<? extends ApplMode> mode, String var, String[][] left, String[][] right)
        throws Exception {
        String[] u = {"1", "0.3"};
        double[] union = solve(mode, false, var, u, left, right);
        double[] pairs = solve(mode, true, var, u, left, right);
        for (int i = 0; i < union.length; i++)
            assertEquals(union[i], pairs[i], 1e-6, mode.getSimpleName() + ", point " + i);
    }

    @Test
    void theFlowAcrossThePairIsTheUnionsFlow() throws Exception {
        same(ConvDiff.class, "c", new String[][] {{"type", "C"}, {"c0", "1"}}, new String[][] {{"type", "C"}, {"c0", "0"}});
        same(NernstPl.class, "c1", new String[][] {{"sType", "C", "C"}, {"c0", "1", "0.5"}},
             new String[][] {{"sType", "C", "C"}, {"c0", "0", "0.2"}});
    }
}
