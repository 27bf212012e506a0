/*
 * Evaluates one expression of a single variable at sample points on the server side and returns
 * the values. It builds a minimal mesh from the given element names, then a synthetic solution
 * with no degrees of freedom whose time list holds the sample points, and asks PostPlot for a
 * global evaluation. With extrapolation on, it also samples beyond each end of the domain and
 * shortens each extension where the function leaves a band around its end value.
 */
package com.mivalio.commands;

import com.mivalio.post.PostPlot;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;
import com.mivalio.util.VMatrixExch;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class FunctionPlotEvalCommand extends FlCommand {
    private String expr;
    private String variable;
    private double[] domain;
    private String[] elems;
    private boolean extrapolate;
    /**
     * Number of samples used for each extension.
     */
    private final int extrap_resol;
    /**
     * Length of each extension as a fraction of the domain width.
     */
    private final double extrap_dom_frac;

    /**
     * Uses the no-argument base constructor, so no history is recorded and no model name is set.
     */
    public FunctionPlotEvalCommand(String[] elems, String expr, String variable, double[] domain, boolean extrapolate, int extrap_resol, double extrap_dom_frac) {
        this.elems = elems;
        this.expr = expr;
        this.domain = domain;
        this.variable = variable;
        this.extrapolate = extrapolate;
        this.extrap_resol = extrap_resol;
        this.extrap_dom_frac = extrap_dom_frac;
    }

    public CommandOutput evalOnServer() throws FlException {
        Xmesh xmesh = new Xmesh();
        // The variable is set as the mesh's time name, and buildSolution puts the sample points in
        // the solution's time list.
        xmesh.setTimeNames(this.variable, new String[0]);
        xmesh.init();
        xmesh.addElems(this.elems);
        Prop prop = new Prop();
        prop.setVectorInt("sorder", new int[0]);
        xmesh.meshExtend(prop);
        double[] values = this.evaluate(xmesh, this.domain);
        if (!this.extrapolate) {
            return new CommandOutput(values);
        } else {
            // Five slots: 0 for the domain values, 1 and 2 for the left x and y, 3 and 4 for the
            // right x and y.
            CommandOutput output = new CommandOutput(5);
            output.set(0, values);
            double start = this.domain[0];
            double end = this.domain[this.domain.length - 1];
            double min = FlArrayUtil.min(values);
            double max = FlArrayUtil.max(values);
            double domainWidth = end - start;
            double valueRange = max - min;
            if (this.extrapolate) {
                // Example: domain 0 to 10 with fraction 0.2 gives an extension of 2, so the left
                // samples run from -2 to 0.
                double extension = domainWidth * this.extrap_dom_frac;
                double[] leftPoints = FlArrayUtil.uniform(start - extension, start, this.extrap_resol);
                double[] leftValues = this.evaluate(xmesh, leftPoints);

                // Walk outwards until the function departs too far from its value at the domain start
                int left;
                // Starts next to the sample treated as the domain start and stops at the first
                // sample differing from it by more than twice the domain's value range, or at
                // index 0. Example with 5 samples -2, -1.5, -1, -0.5, 0 and a jump at index 1:
                // left is 1.
                for(left = leftValues.length - 2; left > 0 && !(Math.abs(leftValues[left] - leftValues[leftValues.length - 1]) > 2.0 * valueRange); --left) {
                }

                // Resamples from the last accepted point up to the start at the same resolution.
                double[] leftRange = FlArrayUtil.uniform(leftPoints[left + 1], start, this.extrap_resol);
                double[] leftRangeValues = this.evaluate(xmesh, leftRange);
                // The final sample is dropped because it is the domain start, which slot 0 already
                // covers.
                double[] leftX = new double[leftRange.length - 1];
                System.arraycopy(leftRange, 0, leftX, 0, leftX.length);
                double[] leftY = new double[leftRangeValues.length - 1];
                System.arraycopy(leftRangeValues, 0, leftY, 0, leftY.length);
                output.set(1, leftX);
                output.set(2, leftY);
                double[] rightPoints = FlArrayUtil.uniform(end, end + extension, this.extrap_resol);
                double[] rightValues = this.evaluate(xmesh, rightPoints);
                int right;
                // Mirror of the left scan: it moves outward from index 1 and stops at the first
                // large difference from the end value, or at the last index.
                for(right = 1; right < rightValues.length - 1 && !(Math.abs(rightValues[right] - rightValues[0]) > 2.0 * valueRange); ++right) {
                }

                double[] rightRange = FlArrayUtil.uniform(end, rightPoints[right - 1], this.extrap_resol);
                double[] rightRangeValues = this.evaluate(xmesh, rightRange);
                double[] rightX = new double[rightRange.length - 1];
                // Copying from index 1 drops the first sample, which is the domain end.
                System.arraycopy(rightRange, 1, rightX, 0, rightX.length);
                double[] rightY = new double[rightRangeValues.length - 1];
                System.arraycopy(rightRangeValues, 1, rightY, 0, rightY.length);
                output.set(3, rightX);
                output.set(4, rightY);
            }

            return output;
        }
    }

    /**
     * Builds a solution for the given points and returns the first row of the first expression's
     * result.
     */
    private double[] evaluate(Xmesh xmesh, double[] points) throws FlException {
        Solution solution = this.buildSolution(points);
        Prop prop = new Prop();
        prop.initXmesh("xmesh", xmesh);
        prop.initSolution("u", solution);
        prop.initVectorInt("solnum", FlArrayUtil.range(0, 1, points.length - 1));
        return PostPlot.globalEval(new String[]{this.expr}, prop)[0][0];
    }

    /**
     * The solution has zero degrees of freedom, empty static data, one empty dynamic slot per
     * point, and a time list holding the points under the parameter name "t".
     */
    private Solution buildSolution(double[] points) throws FlException {
        Solution solution = new Solution();
        int length = points.length;
        int ngdof = 0;
        Prop prop = new Prop();
        prop.setInt("solType", 2);
        prop.setInt("interpOK", 1);
        prop.setVectorInt("dofStat", new int[0]);
        MatrixExch valStat = new MatrixExch(new int[]{ngdof}, true);
        valStat.setVal(new double[0]);
        prop.setMatrixExch("valStat", valStat);
        prop.setVectorInt("dofDyn", new int[0]);
        VMatrixExch valDyn = new VMatrixExch(1, length);

        int i;
        for(i = 0; i < length; ++i) {
            valDyn.setDim(new int[]{0}, true, i);
            valDyn.setVal(new double[0], i);
        }

        prop.setVMatrixExch("valDyn", valDyn);
        prop.setVectorInt("dofDyn1", new int[0]);
        VMatrixExch valDyn1 = new VMatrixExch(1, length);
        VMatrixExch dvalDyn1 = new VMatrixExch(1, length);

        for(i = 0; i < length; ++i) {
            valDyn1.setDim(new int[]{0}, true, i);
            valDyn1.setVal(new double[0], i);
            dvalDyn1.setDim(new int[]{0}, true, i);
            dvalDyn1.setVal(new double[0], i);
        }

        prop.setVMatrixExch("valDyn1", valDyn1);
        prop.setVMatrixExch("dvalDyn1", dvalDyn1);
        MatrixExch tlist = new MatrixExch(new int[]{length}, true);
        tlist.setVal(points);
        prop.setMatrixExch("tlist", tlist);
        prop.setString("pname", "t");
        prop.setInt("ngdofFull", ngdof);
        prop.setInt("mCase", 0);
        solution.setExch(prop);
        return solution;
    }
}
