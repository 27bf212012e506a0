/*
 * Sets point constraints on the potential. Each point whose fixpot equals 1 gets the constraint
 * dims[0] - Vm0, and the application is flagged as having constraints. Other points get the
 * default constraint. If after the loop the application still reports no constraints,
 * Em_Util.computeConstraint adds one with value "0".
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;

public class MagnetostaticsNoCurrents_Pnt extends ApplEqu {
  public MagnetostaticsNoCurrents_Pnt(ApplMode app_, AppSpec spec_) {
    // Points are zero-dimensional entities.
    super(app_, spec_, 0);
  }

  public void defaults(SDim sDim_) {
  }

  // Compute coefficients
  public void compute(Fem fem_, FemEqu equ) {
    Coeff constr = equ.get("constr");
    Coeff fixpot_ = get("fixpot");
    String[] dims = app.getDim();
    for (int i = 0; i < length(); i++) {
      if (fixpot_.get(i).getInt() == 1) {
        // E.g. with potential Vm and unassigned Vm0 the expression becomes "Vm-0", pinning the
        // potential to zero at that point.
        constr.set(i, new CoeffValue(dims[0] + "-" + getAssignOrZero("Vm0", i)));
        ((MagnetostaticsNoCurrents)app).setConstraints(true);
      }
      else {
        constr.set(i, constr.getDefault());
      }
    }

    // Checked only after every point is processed, so the fallback runs only when no constraint
    // flag is set.
    if (!((MagnetostaticsNoCurrents)app).hasConstraints()) {
      Em_Util.computeConstraint(fem_, app, this, equ, "0");
    }

  }
}
