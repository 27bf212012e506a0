package com.mivalio.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.jni.FlNativeException;
import com.mivalio.util.EvalConst;

import org.junit.jupiter.api.Test;

/**
 * The rules of the expressions that the commands parse from what users type: distances, sizes,
 * angles (parseDouble), counts (parseInt), element layers and extrusion distances (evalVector)
 * and solver component lists (parseStringVector).
 */
class FlParserTest {

    private static void assertVector(double[] expected, String expr) throws Exception {
        assertArrayEquals(expected, FlParser.evalVector(expr, ""), 1e-12, expr);
    }

    @Test
    void ranges() throws Exception {
        assertVector(new double[] {1, 2, 3}, "1:3");
        assertVector(new double[] {3, 2, 1}, "3:-1:1");
        assertVector(new double[] {}, "3:1");
        // A range inside an expression, as element layers are written.
        assertVector(new double[] {0, 0.25, 0.5, 0.75, 1}, "(0:4)/4");
        // The range ends on its end value, not a rounding error beside it.
        double[] v = FlParser.evalVector("0:0.1:0.7", "");
        assertEquals(8, v.length);
        assertEquals(0.7, v[7], 0.0);
    }

    @Test
    void vectors() throws Exception {
        // In brackets a space separates elements, and a sign glued to a number starts one.
        assertVector(new double[] {1, -2}, "[1 -2]");
        assertVector(new double[] {-1}, "[1 - 2]");
        assertVector(new double[] {1, 2, 3}, "1,2,3");
        assertVector(new double[] {1, 2, 3}, "[[1 2] 3]");
        assertVector(new double[] {2, 4, 6}, "2*[1 2 3]");
        // The element-wise operators of the expressions that the model history writes.
        assertVector(new double[] {0.1, 1, 10}, "10.^(-1:1)");
        assertVector(new double[] {3, 8}, "[1 2].*[3 4]");
        assertThrows(FlParserException.class, () -> FlParser.evalVector("[1 2]+[1 2 3]", ""));
    }

    @Test
    void unitsInBrackets() throws Exception {
        assertEquals(0.002, FlParser.parseDouble("2[mm]"), 1e-15);
        assertEquals(1001, FlParser.parseDouble("1[km]+1[m]"), 1e-9);
        assertEquals(3e-4, FlParser.parseDouble("3[cm^2]"), 1e-15);
        assertEquals(Math.PI / 2, FlParser.parseDouble("90[deg]"), 1e-15);
        assertEquals(60, FlParser.parseDouble("1[min]"), 0);
        assertVector(new double[] {1, 0.002}, "[1[m] 2[mm]]");
        assertThrows(FlParserException.class, () -> FlParser.parseDouble("1[furlong]"));
    }

    @Test
    void faultsAreReportedWithTheExpression() {
        for (String bad : new String[] {"1+", "(1", "[1 2", "1]", "foo", "", "1..2"}) {
            FlParserException e = assertThrows(FlParserException.class, () -> FlParser.parseDouble(bad), bad);
            assertTrue(e.getMessage().length() > 0, bad);
        }
        FlParserException e = assertThrows(FlParserException.class, () -> FlParser.evalVector("2*", "distance"));
        assertTrue(e.getMessage().contains("distance: 2*"), e.getMessage());
        // A scalar is one value, a count a whole number.
        assertThrows(FlParserException.class, () -> FlParser.parseDouble("1 2"));
        assertThrows(FlParserException.class, () -> FlParser.parseInt("2.5"));
        assertThrows(FlParserException.class, () -> FlParser.parseDouble("sqrt(-4)"));
    }

    @Test
    void namedConstants() throws Exception {
        // A primitive sized by the model's constants (JPrim2D through the workspace's EvalConst).
        EvalConst ec = new EvalConst(new String[] {"r", "2[mm]", "d", "2*r", "z", "1+2*i"});
        assertEquals(0.005, ec.eval("d+1[mm]"), 1e-15);
        assertArrayEquals(new double[] {-2, 1}, ec.evalComplex("z*i"), 1e-15);
        assertThrows(FlNativeException.class, () -> ec.eval("q"));
    }

    @Test
    void infinityTimesANumberStaysReal() throws Exception {
        // 0 times infinity in the imaginary part must not turn a real product into a complex one.
        assertEquals(Double.NEGATIVE_INFINITY, FlParser.parseDouble("-inf"));
        assertEquals(Double.POSITIVE_INFINITY, FlParser.parseDouble("2*inf"));
    }

    @Test
    void nameLists() throws Exception {
        for (String s : new String[] {"u v", "u,v", "{'u','v'}", "[u v]"})
            assertArrayEquals(new String[] {"u", "v"}, FlParser.parseStringVector(s), s);
    }
}
