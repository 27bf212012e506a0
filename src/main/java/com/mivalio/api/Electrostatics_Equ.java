/*
 * Sets the domain defaults: relative permittivity for the space dimension, thickness 1 when d
 * exists, and the constitutive relation defaults, all before the base defaults. compute writes one
 * weak Poisson expression into the weak coefficient of every group.
 */
package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.em.AcdcApplMode_Equ;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlHashMap;

/**
 * Domain settings of electrostatics: -div(D) = rho with E = -grad(V) and D from the electric
 * constitutive relation, written in weak form so that infinite elements can map the domain.
 */
public class Electrostatics_Equ extends AcdcApplMode_Equ {
  private static final long serialVersionUID = 1L;

  public Electrostatics_Equ(ApplMode app, AppSpec spec) {
    super(app, spec, app.getNSDims());
  }

  public void defaults(SDim sdim) {
    get("epsilonr").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "1"));
    if (get("d") != null)
      get("d").setDefault(new CoeffValue("1"));
    ConstitutiveRelationElectric.Instance().setDefault(this);
    super.defaults(sdim);
  }

  public void compute(Fem fem, FemEqu equ) {
    Coeff weak = equ.get("weak");
    // Only the first component carries the Poisson term; the rest, sized by the mode's coefficient
    // dimensions, stay zero.
    String[] w = FlApiUtil.zeroStringArray(app.getCoeffDims(app.getSDimMax()));
    w[0] = computeWeakPoisson(app, "D", "E", "rho", dimCompute()[0], true);
    for (int i = 0; i < length(); i++)
      weak.set(i, new CoeffValue(w));
    // Module modes also get default scaling guessed from fem and equ.
    if (app.isModule())
      Scaling.guessDefaultSettings(app, fem, equ);
  }

  public FlHashMap getMaterialParams() {
    FlHashMap p = new FlHashMap();
    p.put("epsilonr", "*epsilonr");
    // Both the scalar key and a tensor key map to epsilonr; space dimension 2 uses the 2D tensor
    // key and any other dimension the 3D key.
    p.put(app.getSDimMax() == 2 ? "epsilonrtensor2D" : "epsilonrtensor3D", "*epsilonr");
    return p;
  }
}
