/*
 * Point-level equation that sets no defaults and takes its dimCompute result from the equation
 * object at index getSDimMax() - 1. compute adds the shared gauge-fixing constraint only when the
 * mode, cast to GaugeConstraints, reports gaugeFixing; otherwise it adds nothing.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;

public class PerpendicularWaves_Pnt
  extends ApplEqu
{
  public PerpendicularWaves_Pnt(ApplMode appl, AppSpec as)
  {
    super(appl, as, 0);
  }

  public void defaults(SDim dim) {}

  public String[] dimCompute()
  {
    return this.app.getEqu(this.app.getSDimMax() - 1).dimCompute();
  }

  public void compute(Fem fem, FemEqu equ)
  {
    if (((GaugeConstraints)this.app).gaugeFixing())
    {
      Em_Util.computeGaugeFixConstraint(fem, this.app, this, equ);
    }
  }
}
