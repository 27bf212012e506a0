/*
 * Evaluates expressions on a stored solution at every time step and hands the results to MATLAB as
 * a struct variable. The solution and its extended mesh are fetched by the same tag and put into a
 * property set with the step numbers. The values are then evaluated globally, transposed into one
 * row per step and written into a script that the MATLAB evaluator runs.
 */
package com.mivalio.commands;

import com.mivalio.post.PostPlot;
import com.mivalio.server.FL;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class RelExportSimDataCmd extends FlCommand {
  private String varName;
  private String solTag;
  private String[] exprs;

  public RelExportSimDataCmd(String varName, String solTag, String[] exprs) {
    this.varName = varName;
    this.solTag = solTag;
    this.exprs = exprs;
  }

  public CommandOutput evalOnServer() throws FlException {
    Prop curProp = new Prop();

    //Get Xmesh
    Xmesh xm = FL.getWorkSpace().getXmesh(this.solTag);
    Solution sol = FL.getWorkSpace().getSolution(this.solTag);
    curProp.initXmesh("xmesh", xm);
    curProp.initSolution("u", sol);

    //Evaluate for all time steps
    double[] tlist = sol.getTListRe();
    int nsteps = tlist.length;
    curProp.initVectorInt("solnum", FlArrayUtil.range(0, 1, nsteps - 1));
    double[][][] vals = PostPlot.globalEval(this.exprs, curProp);

    // globalEval's result is read as [expression][0][step], and this turns it into
    // [step][expression]; for example, 2 expressions over 3 steps give a 3x2 matrix.
    double[][] valsFlip = new double[nsteps][this.exprs.length];

    for (int i = 0; i < nsteps; i++) {
      for (int j = 0; j < this.exprs.length; j++)
        valsFlip[i][j] = vals[j][0][i];
    }

    StringBuffer script = new StringBuffer();

    // The struct gets the times as field x, the value matrix as y and the expressions as a legend
    // cell array.
    script.append(this.varName + "=struct(");
    script.append("'x',");
    script.append(CommandUtil.array(tlist));
    script.append("'" + "," + "'y',");
    script.append(CommandUtil.matrix(valsFlip));
    script.append("," + "'legend',");
    script.append("{" + CommandUtil.cellArrayOfStrings(this.exprs) + "}" + ");");
    MatlabEvaluator.eval("eval", new Object[]{script.toString()}, 0);

    return null;
  }
}
