/*
 * Turns each point group into weak and constraint terms. Type V constrains the potential to V0,
 * and any other type adds the radial axis factor times the test function times Q0 to the weak
 * term. Floating potentials then add their terms through addShapeLags and addPotential into the
 * same FemEqu, and with the module so do ports.
 */
package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.em.AcdcApplMode;
import com.mivalio.em.FloatingPotential;
import com.mivalio.em.PortEquation;

/**
 * Point settings of electrostatics: point charges (Q) or potentials (V). The point that carries
 * the unknown potentials of floating potentials and of charge-driven ports gets their equations.
 */
public class Electrostatics_Pnt extends ApplEqu {
  private static final long serialVersionUID = 1L;

  public Electrostatics_Pnt(ApplMode app, AppSpec spec) {
    super(app, spec, 0);
  }

  public void defaults(SDim sdim) {
    get("type").setDefault(new CoeffValue("Q"));
  }

  public void compute(Fem fem, FemEqu equ) {
    Coeff weak = equ.get("weak");
    Coeff constr = equ.get("constr");
    String v = dimCompute()[0];
    String axis = app.getSDim().getRadialAxis();
    for (int i = 0; i < length(); i++) {
      // Only the exact value (V) is a potential point, so the default Q from defaults and any
      // other value take the charge branch.
      if (get("type").get(i).get().equals("(V)")) {
        weak.set(i, new CoeffValue("0"));
        // The constraint expression V0 minus the potential is zero when the potential equals V0.
        constr.set(i, new CoeffValue(getAssignOrZero("V0", i) + "-" + v));
      } else {
        weak.set(i, new CoeffValue(axis + "*" + v + "_test*" + getAssignOrZero("Q0", i)));
        constr.set(i, new CoeffValue("0"));
      }
    }
    // This cast and the one for the port info need the mode to be an AcdcApplMode.
    FloatingPotential fp = ((AcdcApplMode) app).getFloatingInfo();
    if (fp != null && fp.getNames().length > 0) {
      fp.addShapeLags(equ, "Vconstr");
      fp.addPotential(equ, "Q");
    }
    PortEquation port = ((AcdcApplMode) app).getPortInfo();
    // Ports add point equations only with the module, at least one port name, and input set to Q.
    if (port != null && app.isModule() && port.getNames().length > 0 && app.getProp("input").equals("Q")) {
      port.addShapeLags(equ, "Vportconstr");
      port.addPotential(equ, "Q");
    }
  }
}
