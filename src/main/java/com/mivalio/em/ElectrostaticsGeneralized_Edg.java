/*
 * Adds the edge-level weak term for line sources. For each edge group i, it multiplies the test
 * function of the first dependent variable by (Ql/T + Qlj), built from the assigned names; for
 * example, with variable V and unchanged names the term is "V_test*(Ql/T+Qlj)". defaults sets
 * nothing.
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

public class ElectrostaticsGeneralized_Edg extends ApplEqu {
  public ElectrostaticsGeneralized_Edg(ApplMode app, AppSpec spec) {
    super(app, spec, 1);
  }

  public void defaults(SDim sdim) {
  }

  public void compute(Fem fem, FemEqu res) {
    Coeff weak = res.get("weak");
    for (int i = 0; i < this.length(); i++) {
      CoeffValue weakCV = new CoeffValue(
              app.getDim()[0] + "_test" + "*" + 
              "(" + this.getAssignOrZero("Ql", i) + "/" + app.getAssign("T") + "+" +
              this.getAssignOrZero("Qlj", i) + ")");
      weak.set(i, weakCV);
    }
  }
}
