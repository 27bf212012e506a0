package com.mivalio.util;

import com.mivalio.jni.FlNativeException;
import com.mivalio.server.FlParser;
import com.mivalio.server.FlParserException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Named constants of a model (name, expression pairs; an expression may use the constants
 * before it) and the evaluation of expressions that use them. As with the kernel's evaluator,
 * whose role this takes, a failure is an {@link FlNativeException}.
 */
public class EvalConst implements Serializable {
    private final HashMap<String, double[][]> values = new HashMap<String, double[][]>();

    public EvalConst() {
    }

    /** Constants as pairs: <code>{"r", "2", "d", "2*r"}</code>. */
    public EvalConst(String[] pairs) throws FlNativeException {
        if (pairs == null)
            return;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            try {
                values.put(pairs[i], new FlParser(pairs[i + 1], values).parseAll());
            } catch (FlParserException e) {
                throw failure(pairs[i + 1], e);
            }
        }
    }

    /** The real value of a scalar expression. */
    public double eval(String expr) throws FlNativeException {
        try {
            return FlParser.evalReal(expr, values);
        } catch (FlParserException e) {
            throw failure(expr, e);
        }
    }

    /** The value of a scalar expression that may be complex, as {re, im}. */
    public double[] evalComplex(String expr) throws FlNativeException {
        try {
            double[][] v = new FlParser(expr, values).parseAll();
            if (v[0].length != 1)
                throw new FlParserException("Scalar_expected#" + expr);
            return new double[] {v[0][0], v[1][0]};
        } catch (FlParserException e) {
            throw failure(expr, e);
        }
    }

    private static FlNativeException failure(String expr, FlParserException e) {
        FlNativeException ne = new FlNativeException(e.getMessage());
        ne.addParameterPair("Expression", expr);
        return ne;
    }
}
