package com.mivalio.api;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;

/**
 * A thin resistive layer (slit) on identity pairs: where the pair's type is the given value, the
 * two sides are not continuous but exchange the flux factor*D/d*(u_source - u), with D the layer's
 * conductivity and d its thickness.
 */
public class ThinLayerSlitBnd {

    /**
     * Writes the layer terms on the destination side of the pairs of equ (group k is pair k) into
     * femEqu: for each dependent variable dims[i] the weak flux with the variable cond[i], into the
     * destination side and out of the source side.
     */
    public static void slaveCompute(ApplMode app, ApplEqu equ, FemEqu femEqu, String typeCoeff, String type,
                                    String[] dims, String factor, String[] cond, String thickness) {
        slaveCompute(app, equ, femEqu, typeCoeff, type, dims, factor, cond, thickness, null);
    }

    /**
     * Like the other form, with an external normal field (null: none) that the layer carries in
     * addition to the potential difference: flux factor*D*((u_source - u)/d + external).
     */
    public static void slaveCompute(ApplMode app, ApplEqu equ, FemEqu femEqu, String typeCoeff, String type,
                                    String[] dims, String factor, String[] cond, String thickness,
                                    String external) {
        Coeff t = equ.get(typeCoeff);
        Coeff weak = femEqu.get("weak");
        Coeff constr = femEqu.get("constr");
        Coeff constrf = femEqu.get("constrf");
        Pair[] pairs = equ.getPairs();
        for (int k = 0; k < equ.length() && k < pairs.length; k++) {
            if (t == null || !t.get(k).get().equals("(" + type + ")"))
                continue;
            String op = pairs[k].getSrcOperator().getName();
            String[] w = new String[dims.length];
            String[] z = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                String jump = "(" + op + "(" + dims[i] + ")-" + dims[i] + ")/" + app.getAssign(thickness);
                if (external != null)
                    jump += "+(" + external + ")";
                w[i] = factor + "*" + app.getAssign(cond[Math.min(i, cond.length - 1)]) + "*(" + jump
                    + ")*(test(" + dims[i] + ")-test(" + op + "(" + dims[i] + ")))";
                z[i] = "0";
            }
            weak.set(k, new CoeffValue(w));
            constr.set(k, new CoeffValue(z));
            constrf.set(k, new CoeffValue(z));
        }
    }
}
