package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

/**
 * Variables for a flow driven by the pressure gradient: the velocity from -k/eta*grad(p), its
 * magnitude and the gradient magnitude.
 */
public class TurbulenceVarData extends VarData {

    private ApplMode mode;
    private SDim sDim;
    private int nDims;

    /**
     * Defines the velocity, velocity magnitude and pressure gradient
     * variables, with the velocity computed from the pressure gradient
     * as -k/eta*grad(p).
     *
     * @param f the FEM which the mode belongs to
     * @param am the mode for which the variables are described.
     * @param isRef passed on to the superclass.
     */
    public TurbulenceVarData(Fem f, ApplMode am, boolean isRef) {
        super(f, am, isRef);

        // General values needed
        mode = am;
        sDim = am.getSDim();
        nDims = am.getSDimMax();
        // Gradient names are the first dependent variable followed by a coordinate, such as px.
        String sdiff = am.getDim()[0];
        String[] scoords = sDim.sDimCompute();
        // Only three component names exist, so nDims must not exceed 3.
        String[] coords = new String[]{"u", "v", "w"};


        String expr, v;

        // The magnitude of the velocity field
        v = am.getAssign("k")+"/"+am.getAssign("eta")+"*sqrt(";
        for (int i = 0; i < nDims; i++) {
            v = v + "+"+sdiff+scoords[i]+"^2";
        }
        expr = v +")";
        addVar("U", nDims, "Velocity_field", new String[]{expr});

        for (int i = 0; i < nDims; i++) {
            addVar(coords[i], nDims, "x-velocity#" + scoords[i],
                   new String[]{"-"+am.getAssign("k")+"/"+am.getAssign("eta")+"*"+sdiff+scoords[i]});
        }

        // Magnitude of the pressure gradient
        v = "sqrt(";
        for (int i = 0; i < nDims; i++) {
            v = v + "+"+sdiff+scoords[i]+"^2";
        }
        expr = v +")";
        addVar("gradP", nDims, "Pressure_gradient", new String[]{expr});
    }

    /**
     * Returns variables to plot, given a submodel (flow shape).
     * @param flowShape an integer representing the flow shape.
     */
    public Variables getVectorPlotData(int flowShape) {
        Variables vars = new Variables();
        String[] mainComp = sDim.sDimCompute();

        // Other flow shapes get an empty set of variables.
        if (flowShape == nDims) {

            // Velocity field
            String[] coords = new String[]{"u", "v", "w"};
            // poscoords is reused for the pressure gradient, so each set takes a copy before the
            // array is overwritten.
            String[] poscoords = new String[nDims];
            for (int i = 0; i < nDims; i++) {
                poscoords[i] = coords[i];
            }
            vars.set("Velocity_field", poscoords.clone());

            // Pressure gradient
            for (int i = 0; i < nDims; i++) {
                poscoords[i] = mode.getDim()[0]+mainComp[i];
            }
            vars.set("Pressure_gradient", poscoords.clone());

        }

        return vars;
    }

    /**
     * Returns the name of the default vector plot variable, given a submodel
     * (flow shape).
     * @param flowShape an integer representing the flow shape.
     */
    public String getVectorPlotDefaults(int flowShape) {
        String vectPlot = null;

        if (flowShape == nDims) {

            // Velocity field
            vectPlot = "Velocity_field";
        }

        return vectPlot;
    }

    /**
     * Returns names of variables for which scalar data can be shown, given a
     * submodel (flow shape).
     * @param flowShape an integer representing the flow shape.
     */
    public String[] getScalarPlotNames(int flowShape) {
        FlStringList l = new FlStringList();
        String[] coords = new String[]{"u", "v", "w"};

        // Domains and boundaries list the same variables; other flow shapes get none.
        if (flowShape == nDims) {
            l.add("U");
            l.add("gradP");
            
            for (int i = 0; i < nDims; i++) {
                l.add(coords[i]);
            }
            l.add(mode.getDim()[0]);
        } else if (flowShape == nDims - 1) {
            l.add("U");
            l.add("gradP");
            
            for (int i = 0; i < nDims; i++) {
                l.add(coords[i]);
            }
            l.add(mode.getDim()[0]);
        }

        return l.toArray();
    }

    /**
     * Returns name of the default variable for scalar plots, given a submodel
     * (flow shape).
     * @param flowShape an integer representing the flow shape.
     */
    public String getScalarPlotDefaults(int flowShape) {

        // U is the default for every flow shape.
        return "U";
    }

    /**
     * Returns descriptions of the pressure and, when weak constraints are
     * on, of the Lagrange multiplier.
     */
    public Variables getDimDescr() {
        Variables dims = new Variables();
        dims.set(mode.getDim()[0], "", "Pressure");
        dims.setDimension(mode.getDim()[0], "pressure");
        ApplProp wcProp = mode.getProp("weakconstr");
        if (!wcProp.equals("off")) {
            // In axisymmetric geometry the first dimension exponent is -1 instead of -2. The
            // multiplier name is the first entry for the last dimension, and weakconstr must
            // exist.
            int axiMult = mode.getSDim().isAxisymmetric() ? 1 : 0;
            String lmName = wcProp.dimCompute(mode, nDims - 1)[0];
            dims.set(lmName, "", "Lagrange_multiplier");
            dims.setBaseDimPowers(
                    lmName, new int[]{-2 + axiMult, 1, -1, 0, 0, 0, 0, 0});
        }
        return dims;
    }
}
