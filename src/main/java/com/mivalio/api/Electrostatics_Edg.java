/*
 * Sets a weak term in every edge group: the test function of the first dependent variable times
 * that group's Ql, or times zero when Ql is unassigned.
 */
package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

/** Edge settings of electrostatics (3D): line charges. */
public class Electrostatics_Edg extends ApplEqu {
  private static final long serialVersionUID = 1L;

  public Electrostatics_Edg(ApplMode app, AppSpec spec) {
    super(app, spec, 1);
  }

  public void compute(Fem fem, FemEqu equ) {
    Coeff weak = equ.get("weak");
    String v = dimCompute()[0];
    for (int i = 0; i < length(); i++)
      weak.set(i, new CoeffValue(v + "_test*" + getAssignOrZero("Ql", i)));
  }
}
