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
    return app.getEqu(app.getSDimMax()).dimCompute();
  }

 public void compute(Fem fem, FemEqu fequ) throws FlException {
   RfApplMode appl = (RfApplMode)app;
   // Scattering in an eigenvalue study adds no point sources and no gauge constraint.
   if(((RfApplMode)app).isScattering()  && ((RfApplMode)app).isEigen()) return;

   Coeff set = fequ.get("weak");

   String[] declvars = dimCompute();
   // With several declared variables the time-domain source goes to the out-of-plane component;
   // with a single one it uses index 0.
   int sdim = declvars.length > 1 ? app.getSDim().outOfPlaneIndex() : 0;

   for (int i=0;i<length();i++) {
     // Each point starts from a zero vector with one entry per declared variable, so entries not
     // set below stay "0".
     set.set(i, new CoeffValue(FlApiUtil.zeroStringArray(declvars.length)));
     // Point source weak contributions
     int cnt=0;
     if (appl.isTime()) {
       set.get(i).set(0, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      v("dVol").a("*").v("mu0").a("*")
                      .a(declvars[sdim]).a("_test*").vz("I0").toString());
     }
     else if (appl.isHarmonic() && appl.isEfield()) {
       // The cnt++ argument is evaluated before the expression, so declvars[cnt-1] names the slot
       // being set. Example: E-field harmonic gives slot 0 and declvars[0]; an H-field term then
       // goes to slot 1.
       set.get(i).set(cnt++, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      a("-").v("dVol").a("*").v("jomega").a("*").v("mu0").a("*")
                      .a(declvars[cnt-1]).a("_test*").vz("I0").toString());
     }
     if (appl.isHarmonic() && appl.isHfield()) {
       set.get(i).set(cnt++, new VariableExpression(app, new ApplEquAssignOrZero(this, i)).
                      v("dVol").a("*").v("jomega").a("*").v("epsilon0").a("*")
                      .a(declvars[cnt-1]).a("_test*").vz("Im0").toString());
     }
   }

   // Divergence contribution
  if (((RfApplMode) app).divOn()) {
    // The gauge-fixing constraint is added only when divergence is on.
    Em_Util.computeGaugeFixConstraint(fem, app, this, fequ);
  }
 }
}
