/*
 * Holds the potential flow domain equations and turns their coefficients into c, da and f entries
 * of the FEM equation, one per domain. The second f entry is the relation shown by
 * PotentialFlow_EquDescr, moved to one side and multiplied by the radial coordinate.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class PotentialFlow_Equ extends ApplEqu {
  public PotentialFlow_Equ(ApplMode app,
                 AppSpec aspec) {
    super(app, aspec, app.getSDimMax());
  }

  public void defaults(SDim sDim)
  {
    get("gamma").setDefault(new CoeffValue("1.4"));
    get("init").setDefault(new CoeffValue(new String[]{"0", app.getAssign("rho0")}));
  }

  public void compute(Fem fem, FemEqu femEqu) throws FlException
  {
    Coeff coeffC = femEqu.get("c");
    Coeff coeffDa = femEqu.get("da");
    Coeff coeffF = femEqu.get("f");

    boolean trans = app.getAnalysisProp().equals("trans");
    String d0 = app.getDim()[0];
    String d1 = app.getDim()[1];
    String[] shortdim = app.getSDim().sDimCompute();
    String rsym = app.getSDim().getRadialAxis();

    String v0 = getAssign("v0");
    String p0 = getAssign("p0");
    String rho0 = getAssign("rho0");
    String psi0 = getAssign("psi0");
    
    for (int i = 0; i < length(); ++i) {
      String gamma = getAssignOrZero("gamma", i);
      if (trans) {
        // da is set only for transient analysis; it places the radial factor in the two
        // off-diagonal entries.
        coeffDa.set(i, new CoeffValue(new String[]{"0", rsym, rsym, "0"}));
      }
      // c acts only on the first entry, with a coefficient of minus the radial coordinate times
      // density.
      coeffC.set(i, new CoeffValue(new String[]{
                   "-" + rsym + "*" + d1, "0",
                   "0", "0"}));
      String e = "(-((";
      // With d0 = "P" and components x, y, the expression starts (-((+Px^2+Py^2)/2+..., which is
      // the squared gradient magnitude.
      for (int k = 0; k < shortdim.length; ++k) {
        e += "+" + d0 + shortdim[k] + "^2";
      }
      e += ")/2+" + getAssign("p0") + "/" + getAssign("rho0") + "^" + 
           gamma + "*" + gamma + "*" + d1 + "^(" + gamma + "-1)/(" + gamma +"-1)+"+ 
           getAssignOrZero("Psi", i) + ")+(" +
           v0 + "^2/2+" + p0 + "*" + gamma + "/(" + rho0 + "*(" + gamma + 
           "-1))+" + psi0 + "))*" + rsym;
      coeffF.set(i, new CoeffValue(new String[] {"0", e}));
    }
  }

}
