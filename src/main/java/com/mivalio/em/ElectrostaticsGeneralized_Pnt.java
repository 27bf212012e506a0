/*
 * Sets the point-level weak term and constraint for each point group. Type "(V)" fixes the
 * potential through constr = V0 minus the variable, with a zero weak term. Any other type adds
 * axis*test*(Q0/T + Qj0) with a zero constraint. New points default to type "Q".
 */
package com.mivalio.em;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;

public class ElectrostaticsGeneralized_Pnt extends ApplEqu {
  public ElectrostaticsGeneralized_Pnt(ApplMode app, AppSpec spec) {
    super(app, spec, 0);
  }

  public void defaults(SDim sdim) {
    this.get("type").setDefault(new CoeffValue("Q"));
  }

  public void compute(Fem fem, FemEqu res) {
    Coeff weak = res.get("weak");
    Coeff constr = res.get("constr");
    // The constraint uses this equation's computed variable name, while the weak term uses the
    // application's first dependent-variable name.
    String dim = this.dimCompute()[0];
    String axis = app.getSDim().getRadialAxis();
    for (int i = 0; i < this.length(); i++) {
      if (this.get("type").get(i).get().equals("(V)")) {
        weak.set(i, new CoeffValue("0"));
        constr.set(i, new CoeffValue(this.getAssignOrZero("V0", i) + "-" + dim));
      } else {
        CoeffValue weakCV = new CoeffValue(
                axis + "*" + app.getDim()[0] + "_test" + "*" + 
                "(" + this.getAssignOrZero("Q0", i) + "/" + app.getAssign("T") + "+" +
                this.getAssignOrZero("Qj0", i) + ")");
        weak.set(i, weakCV);
        constr.set(i, new CoeffValue("0"));
      }
    }
  }
}
