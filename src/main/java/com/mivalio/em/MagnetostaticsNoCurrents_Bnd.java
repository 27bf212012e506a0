/*
 * Builds the boundary coefficients for a magnetic scalar potential model without currents.
 * defaults picks a per-boundary condition type, choosing rednB0 or Vm0 from the equation
 * formulation. compute then turns each boundary's type into expression strings for the FEM g,
 * constr or weak coefficients, and afterwards adds periodic and sector constraints unless pairs
 * are being handled. slaveCompute hands thin-layer slit boundaries to ThinLayerSlitBnd.
 * backCompatibility moves an older murbnd field into murext, and getMaterialParams maps material
 * names onto the boundary coefficient names.
 */
package com.mivalio.em;

import com.mivalio.api.ThinLayerSlitBnd;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOrZero;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlVersion;

public class MagnetostaticsNoCurrents_Bnd extends ApplEqu {
  public MagnetostaticsNoCurrents_Bnd(ApplMode app_, AppSpec spec_) {
    // Boundaries have one dimension fewer than the space, so a 3D model gets 2D boundary entities.
    super(app_, spec_, app_.getNSDims() - 1);
  }

  public void defaults(SDim sDim_) {
    // The reduced formulation "VmR" defaults to the rednB0 type, which is the only type that
    // brings in the external field Hext through g.
    if (((MagnetostaticsNoCurrents) app).getEquationFormulation().equals("VmR"))
      get("type").setDefault(new CoeffValue("rednB0"));
    else
      get("type").setDefault(new CoeffValue("Vm0"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    get("murext").setDefault(new CoeffValue("1"));
    get("d").setDefault(new CoeffValue("1"));
    get("pertype").setDefault(new CoeffValue("sym"));
    get("nsect").setDefault(new CoeffValue("2"));
  }

  // Compute the coefficients
  public void compute(Fem fem_, FemEqu equ) throws FlException {
    Coeff type = get("type");
    Coeff q = equ.get("q");
    Coeff g = equ.get("g");
    Coeff weak = equ.get("weak");
    Coeff constr = equ.get("constr");
    Coeff constrf = equ.get("constrf");
    String[] sDims = app.getSDim().sDimCompute(); // space coordinates
    int nSDims = app.getNSDims();
    String[] dims = dimCompute(); // dependent variable names
    String dVol = getAssign("dVolbnd");
    VectorVariable dVector = new VectorVariable(dims);
    // Every coefficient is reset to its default for each boundary first, so a type that sets only
    // g or only constr leaves the others at their defaults; constrf is always an empty array.
    for (int i = 0; i < length(); i++) {
      q.set(i, q.getDefault());
      g.set(i, g.getDefault());
      weak.set(i, weak.getDefault());
      constr.set(i, constr.getDefault());
      constrf.set(i, new CoeffValue(new String[0]));
      String bnT = type.get(i).get();
      VariableExpression ve =
            new VariableExpression(app, new ApplEquAssignOrZero(this, i), dims.length);
      // For (B) the flux term is dVol times the negated n·B0 sum, e.g. in 2D with coordinates x,y
      // it becomes dVol*(-nx*B0x-ny*B0y) with assigned names substituted and unassigned B0
      // components as zero.
      if (bnT.equals("(B)")) {
        String s1 = dVol + "*(";
        for (int j = 0; j < nSDims; j++) {
          String qName1 = "n" + sDims[j];
          String qName2 = "B0" + sDims[j];
          s1 += "-" + getAssign(qName1) + "*"
                + getAssignOrZero(qName2, i);
        }
        String s2 = s1 + ")";
        g.set(i, new CoeffValue(s2));
      }
      String bntf = ((MagnetostaticsNoCurrents) app).getEquationFormulation();
      // Requires both the rednB0 type and the VmR formulation, giving g = -dVol*(mu0*mur*Hext)·n,
      // the normal flux of the external field.
      if (bnT.equals("(rednB0)") && bntf.equals("VmR")) {
        VectorVariable Hext = new VectorVariable(new ApplEquAssignOrZero(this, i), "extH", sDims);
        MatrixVariable mur = new MatrixVariable(app, "mur", sDims);
        VectorVariable n = new VectorVariable(app, "n", sDims);
        g.set(i, new CoeffValue("-" + dVol + "*" + mur.mul(Hext).mul(getAssign("mu0")).dot(n)));
      }
      if (bnT.equals("(nB)")) {
        String s = dVol + "*" + getAssignOrZero("Bn", i);
        g.set(i, new CoeffValue(s));
      }
      // The constraint expression is Vm0 minus the dependent variable, which vanishes when the
      // potential equals Vm0.
      if (bnT.equals("(Vm)")) {
        ve.appendAssignOrZero("Vm0").append("-").append(dVector);
        constr.set(i, new CoeffValue(ve.toArray()));
      }
      if (bnT.equals("(Vm0)")) {
        // Without a prescribed value the expression is just the negated dependent variable, which
        // constrains the potential to zero.
        ve.append("-").append(dVector);
        constr.set(i, new CoeffValue(ve.toArray()));
      }
      // The weak term is (exttH - derivatives of Vm) scaled by dVol*mu0*murext*d and dotted with
      // the test function; exttH stays a zero vector unless the formulation is VmR.
      if (bnT.equals("(ms)")) {
        String mur = getAssignOrZero("murext", i);
        String d = getAssignOrZero("d", i);
        String mu0 = getAssign("mu0");
        VectorVariable Vm = VectorVariable.diff(app, "Vm", sDims, "#T@");
        VectorVariable Vm_test = Vm.op("test");
        VectorVariable exttH = VectorVariable.zeroVector(sDims.length);
        if (bntf.equals("VmR")) {
          exttH = new VectorVariable(app, "exttH", sDims);
        }
        String s = dVol + "*" + mu0 + "*" + mur + "*" + d;
        String wk = exttH.minus(Vm).mul(s).dot(Vm_test);
        weak.set(i, new CoeffValue(wk));
      }
    }
    // Runs after the per-boundary loop, so the periodic and sector constraints are added on top of
    // the coefficients set above.
    if (!handlingPairs()) {
      ((AcdcApplMode) app).getPeriodicInfo().setConstraints(equ, this);
      ((AcdcApplMode) app).getSectorInfo().addSectorConstraints(equ, this);
    }
  }

  //Slave compute
  protected void slaveCompute(Fem fem, FemEqu equ) throws FlException {
    // The base class runs first; the thin-layer call then uses dVolbnd*mu0 as scale, murext as
    // material and d as thickness, and passes n·Hext only for VmR (otherwise null).
    super.slaveCompute(fem, equ);
    String[] sdims = app.getSDim().sDimCompute();
    String bntf = ((MagnetostaticsNoCurrents) app).getEquationFormulation();
    VectorVariable Hext = new VectorVariable(app, "extH", sdims);
    VectorVariable n = new VectorVariable(app, "n", sdims);
    String dotnHext = null;
    if (bntf.equals("VmR"))
      dotnHext = Hext.dot(n);
    ThinLayerSlitBnd.slaveCompute(app, this, equ, "type", "tg", dimCompute(),
                                  getAssign("dVolbnd") + "*" + getAssign("mu0"),
                                  new String[] {"murext"}, "d", dotnHext);
  }

  // Additional backward compatibility
  protected void backCompatibility(Fem fem_, XFemImporter xf,
                                   String newVars) throws FlException {
    FlVersion ver = xf.getMivalioVersion();
    // Without a stored version no conversion is done, but murext is still marked as updated below.
    if (ver != null) {
      if ((ver.isMivalio33OrOlder() || (ver.isMivalio34() && ver.build()<92)) && isField("murbnd")) {
        for (int i = 0; i < length(); i++) {
          // The (0,0) entry of each boundary's murbnd, read from a clone, becomes the (0,0) entry
          // of murext.
          CoeffValue cfe = (CoeffValue) get("murbnd").get(i).clone();
          get("murext").get(i).set(0, 0, cfe.getPlain(0,0));
        }
      }
    }
    markAsUpdated("murext");
  }

  /**
   * The material mur maps to murext, while d maps to an empty name.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap paramMap = new FlHashMap();
    paramMap.put("mur", "murext");
    paramMap.put("d", "");
    return paramMap;
  }

}
