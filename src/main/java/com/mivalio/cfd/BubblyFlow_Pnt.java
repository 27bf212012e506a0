/*
 * Point-level equation that turns each point's pressure setting into a constraint vector and takes
 * its dimension list from the equation at the highest space dimension; defaults sets nothing.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;

public class BubblyFlow_Pnt extends ApplEqu {
  public BubblyFlow_Pnt(ApplMode mode, AppSpec spec) {
    super(mode, spec, 0);
  }

  public String[] dimCompute() {
    return this.app.getEqu(this.app.getSDimMax()).dimCompute();
  }

  public void defaults(SDim dim) {
  }

  public void compute(Fem fem, FemEqu equ) throws FlException {
    Coeff constr = equ.get("constr");
    String[] dim = this.app.getDim();
    int nsDims = this.app.getNSDims();

    // Each point index gets one constraint entry per name in dim, and only a pnton value of
    // exactly "(1)" replaces entry nsDims. For example, with dim {u, v, p}, nsDims 2 and p0 "1e5",
    // entry 2 becomes "-p+1e5". dim must be longer than nsDims.
    for (int i = 0; i < this.length(); ++i) {
      String[] constraints = FlApiUtil.zeroStringArray(dim.length);
      // Points with a pressure constraint fix the pressure variable to p0.
      if (this.get("pnton").get(i).get().equals("(1)")) {
        constraints[nsDims] = (new StringBuffer()).append("-").append(dim[nsDims]).append("+").append(this.getAssignOrZero("p0", i)).toString();
      }

      constr.set(i, new CoeffValue(constraints));
    }

  }
}
