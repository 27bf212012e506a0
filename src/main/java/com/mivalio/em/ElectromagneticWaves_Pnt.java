/*
 * Point-level equation of the electromagnetic-waves mode. It takes its names from the equation one
 * dimension below the maximum and adds the gauge-fixing constraint in compute only when divOn
 * holds.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;

public class ElectromagneticWaves_Pnt extends ApplEqu {
  public ElectromagneticWaves_Pnt(ApplMode mode, AppSpec spec) {
    super(mode, spec, 0);
  }

  public void defaults(SDim dim) {
  }

  public String[] dimCompute() {
    return this.app.getEqu(this.app.getSDimMax() - 1).dimCompute();
  }

  public void compute(Fem fem, FemEqu equ) {
    if (((ElectromagneticWaves)this.app).divOn()) {
      Em_Util.computeGaugeFixConstraint(fem, this.app, this, equ);
    }

  }
}
