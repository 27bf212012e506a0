/*
 * Holds the boundary-condition settings of the compressible Euler mode and turns each boundary
 * group's chosen type into constraint and weak expressions of the solver's boundary equation.
 * defaults selects slip in general and neutral for keys 3 and 50. compute rewrites r and weak
 * group by group, and updateAfterExpanding renames the prescribed-value coefficients when a model
 * is imported.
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
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class CompEuler_Bnd extends ApplEqu {
  public CompEuler_Bnd(ApplMode app, AppSpec spec) {
    // Attached one dimension below the space, that is, to boundaries.
    super(app, spec, app.getNSDims() - 1);
  }
  
  public void defaults(SDim sdim) {
    get("type").setDefault(new CoeffValue("slip"));
    get("type").setDefault(3, new CoeffValue("neutral"));
    get("type").setDefault(50, new CoeffValue("neutral"));
  }
  
  public void compute(Fem fem, FemEqu femEqu) {
    Coeff type = get("type");
    Coeff r = femEqu.get("r");
    Coeff weak = femEqu.get("weak");
    String[] dim = this.app.getDim();
    String[] d = this.app.getSDim().sDimCompute();
    // Each group is reset to its defaults first, so switching a type leaves no expressions from an
    // earlier computation.
    for (int i = 0; i < length(); i++) {
      r.set(i, r.getDefault());
      weak.set(i, weak.getDefault());
      String typeStr = type.get(i).get();
      // Type values come back wrapped in parentheses, hence "(slip)" rather than "slip".
      if (typeStr.equals("(slip)")) {
        CoeffValue weakVal = weak.get(i);
        String u = dim[1];
        String v = dim[2];
        String n1 = d[0];
        String n2 = d[1];
        // Weak slip condition written into component 4, the multiplier's slot. With variables rho,
        // u, v, p, lmn and coordinates x, y it builds
        // (u_test*nx+v_test*ny)*lmn/rho+lmn_test/rho*(u*nx+v*ny), with nx and ny passed through
        // getAssign.
        weakVal.set(4, new StringBuffer().append("(").append(u).append("_test*").append(getAssign(new StringBuffer().append("n").append(n1).toString())).append("+").append(v).append("_test*").append(getAssign(new StringBuffer().append("n").append(n2).toString())).append(")*").append(dim[4]).append("/").append(dim[0]).append("+").append(dim[4]).append("_test/").append(dim[0]).append("*(").append(u).append("*").append(getAssign(new StringBuffer().append("n").append(n1).toString())).append("+").append(v).append("*").append(getAssign(new StringBuffer().append("n").append(n2).toString())).append(")").toString());
        weak.set(i, weakVal);
      } else if (typeStr.equals("(ruvp)")) {
        CoeffValue rVal = r.get(i);
        // Only quantities whose checkbox reads "(1)" get a fixed value, for example -rho+rho0 for
        // density. Unchecked components keep their default.
        if (get("rho_a").get(i).get().equals("(1)"))
          rVal.set(0, new StringBuffer().append("-").append(dim[0]).append("+").append(getAssignOrZero("rho0", i)).toString()); 
        if (get("u_a").get(i).get().equals("(1)"))
          rVal.set(1, new StringBuffer().append("-").append(dim[1]).append("+").append(getAssignOrZero("u0", i)).toString()); 
        if (get("v_a").get(i).get().equals("(1)"))
          rVal.set(2, new StringBuffer().append("-").append(dim[2]).append("+").append(getAssignOrZero("v0", i)).toString()); 
        if (get("p_a").get(i).get().equals("(1)"))
          rVal.set(3, new StringBuffer().append("-").append(dim[3]).append("+").append(getAssignOrZero("p0", i)).toString()); 
        r.set(i, rVal);
      } else if (typeStr.equals("(ax)")) {
        // Sets the first constraint component to minus the first velocity, for example -u. A
        // neutral boundary falls through and keeps the defaults.
        CoeffValue rVal = r.get(i);
        rVal.set(0, new StringBuffer().append("-").append(dim[1]).toString());
        r.set(i, rVal);
      } else if (typeStr.equals("(neutral)")) {}
    } 
  }
  
  /**
   * Moves values stored under u, v, p and rho in imported models to the coefficients u0, v0, p0
   * and rho0.
   */
  protected void updateAfterExpanding(XFemImporter xFem, HashMap map, String lang) throws FlException {
    UpdateModelUtil.updateCoeffToNewName(this, xFem, "u", "u0", map, lang);
    UpdateModelUtil.updateCoeffToNewName(this, xFem, "v", "v0", map, lang);
    UpdateModelUtil.updateCoeffToNewName(this, xFem, "p", "p0", map, lang);
    UpdateModelUtil.updateCoeffToNewName(this, xFem, "rho", "rho0", map, lang);
  }
}
