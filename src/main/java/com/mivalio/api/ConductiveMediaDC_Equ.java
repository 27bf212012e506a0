/*
 * Sets the domain coefficient defaults and writes the weak form of the current balance for every
 * domain group. defaults fills the conductivity, resistivity and temperature values before the
 * superclass defaults. compute puts the weak Poisson expression in the first entry of a zero array
 * sized by the mode's coefficient dimensions and gives that array to every group.
 * getMaterialParams maps material properties onto sigma.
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
 * Domain settings of conductive media DC: div(J) = Qj with J = sigma*E + Je and E = -grad(V)
 * (the tangential gradient on shells), in weak form.
 */
public class ConductiveMediaDC_Equ extends AcdcApplMode_Equ {
  private static final long serialVersionUID = 1L;

  public ConductiveMediaDC_Equ(ApplMode app, AppSpec spec) {
    super(app, spec, app.getSDimMax());
  }

  public void defaults(SDim sdim) {
    // Takes the larger of the top domain dimension and the space dimension, so shells get a sigma
    // default sized by the space dimension.
    int n = app.getSDimMax() < app.getNSDims() ? app.getNSDims() : app.getSDimMax();
    get("sigma").setDefault(Anisotropy.getDefaultValue(n, "1"));
    get("sigrel").setDefault(new CoeffValue("sigma"));
    get("res0").setDefault(new CoeffValue("1"));
    get("T0").setDefault(new CoeffValue("273.15"));
    get("T").setDefault(new CoeffValue("273.15"));
    // The thickness exists only where the spec adds it (shells and planar 2D), hence the null
    // check.
    if (get("d") != null)
      get("d").setDefault(new CoeffValue("1"));
    super.defaults(sdim);
  }

  public void compute(Fem fem, FemEqu equ) {
    Coeff weak = equ.get("weak");
    String[] w = FlApiUtil.zeroStringArray(app.getCoeffDims(app.getSDimMax()));
    w[0] = computeWeakPoisson(app, "J", "E", "Qj", dimCompute()[0], true);
    for (int i = 0; i < length(); i++)
      weak.set(i, new CoeffValue(w));
    // Scaling defaults are guessed only with the module and only when domains are
    // full-dimensional.
    if (app.isModule() && app.getSDimMax() == app.getNSDims())
      Scaling.guessDefaultSettings(app, fem, equ);
  }

  public FlHashMap getMaterialParams() {
    FlHashMap p = new FlHashMap();
    p.put("sigma", "*sigma");
    // Both the scalar property and the 2D or 3D tensor property, chosen by the top dimension, feed
    // sigma.
    p.put(app.getSDimMax() == 2 ? "sigmatensor2D" : "sigmatensor3D", "*sigma");
    return p;
  }
}
