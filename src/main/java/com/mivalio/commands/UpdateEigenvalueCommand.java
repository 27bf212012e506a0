package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlException;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;

public class UpdateEigenvalueCommand extends FlCommand {
  private int type;
  private String xfemTag; 
  private double[] reLambda;
  private double[] imLambda;
  
  public UpdateEigenvalueCommand(int type, String xfemtag) {
    this.type = type;
    this.xfemTag = xfemtag;
    this.reLambda = new double[0];
    this.imLambda = new double[0];
  }
  
  public UpdateEigenvalueCommand(int type, String xfemtag, double[] reLam,
                                 double[] imLam) {
    this.type = type;
    this.xfemTag = xfemtag;
    this.reLambda = reLam;
    this.imLambda = imLam;
  }
  
  /**
   * Master execution method. Run on server only. Returns null for any
   * other command type.
   */
  public CommandOutput evalOnServer() throws FlException {
    switch (type) {
      case 1:
        return getEigenvalues();
      case 2:
        return isEigenSolution();
      case 3:
        return updateLambda();
      default:
        return null;
    }
  }

  /**
   * Gets the eigenvalues (real and imaginary tlist parts) of the solution.
   * @return real and imaginary parts, empty if there is no solution
   * @throws FlException on error
   */
  private CommandOutput getEigenvalues() throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    Solution sol = ws.getSolution(xfemTag);
    
    double[] re, im;
    if (sol == null) {
      re = new double[0];
      im = new double[0];
    } else {
      re = sol.getTListRe(); 
      im = sol.getTListIm();
    }
    
    CommandOutput cmo = new CommandOutput(2);
    cmo.set(0, re);
    cmo.set(1, im);
    return cmo;
  }
  
  /**
   * Checks if a solution is an eigenvalue solution.
   * @return whether the solution is an eigenvalue solution
   * @throws FlException on error
   */
  private CommandOutput isEigenSolution() throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    Solution sol = ws.getSolution(xfemTag);
    
    CommandOutput ret = new CommandOutput(1);
    ret.set(0, sol != null && sol.getType() == 3);
    return ret;
  }
  
  /**
   * Updates lambda (i.e., the tlist vector) in a specified solution object.
   * @return whether the update was done
   * @throws FlException on error
   */
  private CommandOutput updateLambda() throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    Solution sol = ws.getSolution(xfemTag);
    
    CommandOutput ret = new CommandOutput(1);
    if (sol != null) {
      Prop p = new Prop();
      p.initVector("lambda", reLambda, imLambda);
      p.check("lambda");
      if (p.got("lambda")) {
        MatrixExch lam = p.getMatrixExch("lambda");
        Prop sp = sol.getExch();
        sp.setMatrixExch("tlist", lam);
        sol.setExch(sp);
        ret.set(0, true);
      } else {
        ret.set(0, false);
      }    
    } else {
      ret.set(0, false);
    }
    return ret;
  }

}
