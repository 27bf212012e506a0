/*
 * Runs reaction-model solver and evaluation steps on the server, chosen by an integer type. Types
 * 0 and 7 start a time-dependent or static solve in a new background runner, 4 reads the running
 * solver's stop message, and 5 stores its solution under the tag. Type 6 calls clearRel on the
 * workspace, 8 evaluates global expressions and 9 returns the mesh's dof version. The solution tag
 * is read at construction, and the solver properties are built then only for type 0. Types 4 and 5
 * depend on a runner started by type 0 or 7.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PostPlot;
import com.mivalio.reaction.Reactions;
import com.mivalio.reaction.RelData;
import com.mivalio.reaction.Species;
import com.mivalio.reaction.Species_Equ;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.solver.FemStatic;
import com.mivalio.solver.FemTime;
import com.mivalio.solver.FlSolver;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class ReactionCommand extends FlCommand {

  private int type;

  private String solTag;
  private FlProperties solvProps;
  private String[] exprs;
  
  public ReactionCommand(int type) {
    this(type, null);
  }
  
  public ReactionCommand(int type, String[] exprs) {
    this.type = type;
    this.exprs = exprs;
    this.solTag = RelData.getRelGuiData().getPostModel().getSolTag();
    // Solver properties are built from GUI data here, before the command runs on the server, and
    // only type 0 uses them.
    if (this.type == 0)
      solvProps = this.buildSolverProps();
  }
  
  public CommandOutput evalOnServer() throws FlException {
    CommandOutput out = null;
    switch (type) {
      case 0:
        runTime();
        break;
      case 4:
        Prop info = ((FlSolver) FL.getRunner().getRunnable()).getOutProp();
        // A message is returned only when the solver reports a positive stop code together with a
        // message; otherwise out stays null.
        if (info.got("stop") && (info.getInt("stop") > 0) && info.got("msg")) {
          String[] msg = info.getVectorString("msg");
          out = new CommandOutput(1);
          out.set(0, msg);
        }
        break;
      case 5:
        storeSolution();
        break;
      case 6:
        FL.getWorkSpace().clearRel();
        break;
      case 7:
        runStatic();
        break;
      case 8:
        // Extract global results
        Prop data = new Prop();
        Xmesh xmesh = FL.getWorkSpace().getXmesh(solTag);
        Solution sol = FL.getWorkSpace().getSolution(solTag);
        data.initXmesh("xmesh", xmesh);
        data.initSolution("u", sol);
        double[][][] result = PostPlot.globalEval(exprs, data);
        int nExprs = exprs.length;
        double[] globResults = new double[nExprs];
        // Keeps the first value of each expression's result, giving one number per expression.
        for (int i = 0; i < nExprs; i++) {
          globResults[i] = result[i][0][0];
        }
        out = new CommandOutput(1);
        out.set(0, globResults);
        break;
      case 9:
        out = new CommandOutput(1);
        out.set(0, FL.getWorkSpace().getXmesh(solTag).getDofVersion());
        break;
      // Unknown types do nothing and return null.
      default:
        break;
    }
    return out;
  }
  
  private void runTime() throws FlException {
    Prop subProp = this.solvProps.toProp();
    Prop additional = new Prop();
    // Both solvers run on the mesh stored under "relxfem", not the one under solTag.
    Xmesh xmesh = FL.getWorkSpace().getXmesh("relxfem");
    FemTime femTime = new FemTime(xmesh, subProp, additional);
    FL.setRunner(new FlRunner(femTime));
    FL.getRunner().start();
  }
  
  private void runStatic() throws FlException {
    Prop subProp = new Prop(new String[] { "nonlin", 
        "on" });
    Prop additional = new Prop();
    Xmesh xmesh = FL.getWorkSpace().getXmesh("relxfem");
    FemStatic femStatic = new FemStatic(xmesh, subProp, additional);
    FL.setRunner(new FlRunner(femStatic));
    FL.getRunner().start();
  }
  
  private void storeSolution() throws FlException {
    // The runner's runnable is cast to FlSolver, so a solve must have been started by type 0 or 7.
    Solution sol = ((FlSolver) FL.getRunner().getRunnable()).getSolution();
    FL.getWorkSpace().setSolution(solTag, sol);
  }

  private FlProperties buildSolverProps() {
    FlProperties classicProps =
      (FlProperties)  RelData.getRelGuiData().getSolverProps().clone();

    // Set up stop condition 
    if (classicProps.getString("stopatss").equals("on")) {
      Reactions reactionModel = RelData.getReactionModel().getReactions();
      Species species = RelData.getReactionModel().getSpecies();
      // Active species are all species minus the inert ones.
      int[] vAss = FlArrayUtil.setdiff(species.getIndices(), reactionModel.getInertSpecies());
      Species_Equ eq = species.getEquationNames();
      // Builds (t>0)*(t^2*(N1t^2+...+0)-sstol^2*(N1^2+...+0)), where each N comes from getVarName
      // with prefix F for a plug-flow reactor and c otherwise; the trailing 0 closes each sum
      // after its last +.
      StringBuffer fpStr = new StringBuffer("(t>0)*(t^2*(");
      if (RelData.getReactionModel().getProps().getString("reactor").equals("plug-flow")) {
        for (int k=0; k<vAss.length; k++)
          fpStr.append(eq.getVarName("F", vAss[k])).append("t^2+");
      } else {
        for (int k=0; k<vAss.length; k++)
          fpStr.append(eq.getVarName("c", vAss[k])).append("t^2+");
      }
      fpStr.append("0)-").append(classicProps.getString("sstol")).append("^2*(");
      for (int k=0; k<vAss.length; k++)
        fpStr.append(eq.getVarName(RelData.getReactionModel().getProps().getString("reactor").equals("plug-flow") ? "F" : "c", vAss[k])).append("^2+");
      fpStr.append("0))");
      classicProps.init("stopcond", fpStr.toString());
      classicProps.init("stopcondgrowth", "1.5", 3);
      classicProps.init("stopcondwarn", "off");
    } else {
      classicProps.removeProp("stopcond");
      classicProps.removeProp("stopcondgrowth");
    }

    // stopatss and sstol have been used above and are dropped from the solver properties.
    classicProps.removeProp("stopatss");
    classicProps.removeProp("sstol");

    // Step size settings are kept only when manual stepping is on.
    if (classicProps.getString("manualstep").equals("off")) {
      classicProps.removeProp("initialstep");
      classicProps.removeProp("maxstep");
    }

    classicProps.removeProp("manualstep");
    classicProps.removeProp("slaveinit");
    
    return classicProps;
  }
}
