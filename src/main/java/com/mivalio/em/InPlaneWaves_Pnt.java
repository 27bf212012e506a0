/*
 * Builds the point-level weak-form terms for line current sources in an in-plane wave application
 * mode. compute fills one weak coefficient per point entry, scaling a dependent variable's test
 * function by dVol, a material constant and the source strength I0 or Im0. The terms depend on
 * whether the analysis is time or harmonic and on the field formulation. When divergence handling
 * is on, it then adds the gauge-fixing constraint.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOrZero;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;

public class InPlaneWaves_Pnt extends ApplEqu {

  public void defaults(SDim sdim) {
  }

  public InPlaneWaves_Pnt(ApplMode appl, AppSpec ss) {
    super(appl, ss, 0);
  }

  public String[] dimCompute() {
    // Reuses the dependent variables declared at the highest space dimension, so point terms index
    // the same variable list.
    return app.getEqu(app.getSDimMax()).dimCompute();
  }

 public void compute(Fem fem, FemEqu fequ) throws FlException {
   RfApplMode appl = (RfApplMode)app;
   // Scattering eigenvalue problems get no point source terms, and the weak coefficient is left
   // untouched.
   if(((RfApplMode)app).isScattering()  && ((RfApplMode)app).isEigen()) return;

   Coeff set = fequ.get("weak");

   String[] declvars = dimCompute();
   int sdim = declvars.length > 1 ? app.getSDim().outOfPlaneIndex() : 0;

   for (int i=0;i<length();i++) {
     set.set(i, new CoeffValue(FlApiUtil.zeroStringArray(declvars.length)));
     // Point source weak contributions
     int cnt=0;
     if (appl.isTime()) {
       set.get(i).set(0, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      appendAssign("dVol").append("*").appendAssign("mu0").append("*")
                      .append(declvars[sdim]).append("_test*").appendAssignOrZero("I0").toString());
     }
     else if (appl.isHarmonic() && appl.isEfield()) {
       // cnt++ is evaluated before the expression, so cnt-1 names the slot being filled. With only
       // the E field, slot 0 uses declvars[0]; with both fields, the H term below goes to slot 1
       // with declvars[1].
       set.get(i).set(cnt++, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      append("-").appendAssign("dVol").append("*").appendAssign("jomega").append("*").appendAssign("mu0").append("*")
                      .append(declvars[cnt-1]).append("_test*").appendAssignOrZero("I0").toString());
     }
     if (appl.isHarmonic() && appl.isHfield()) {
       set.get(i).set(cnt++, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      appendAssign("dVol").append("*").appendAssign("jomega").append("*").appendAssign("epsilon0").append("*")
                      .append(declvars[cnt-1]).append("_test*").appendAssignOrZero("Im0").toString());
     }
   }

   // Divergence contribution
  if (((RfApplMode) app).divOn()) {
    Em_Util.computeGaugeFixConstraint(fem, app, this, fequ);
  }
 }
}
