/*
 * Holds the boundary coefficients one dimension below the space dimension and turns each group's
 * type into FEM terms. compute resets g and constr for every group, then fills the flux or
 * constraint that the type calls for. After the loop it adds floating-potential terms, and port
 * terms in a module, when the mode provides that information.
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
import com.mivalio.util.FlException;

/**
 * Boundary settings of electrostatics: surface charge (r), electric displacement (D), potential
 * (V), ground (V0), zero charge or symmetry (n0), continuity (cont), axial symmetry (ax), floating
 * potentials (fp, with a total charge Q0) and ports (port, with the input of the mode's "input"
 * property).
 */
public class Electrostatics_Bnd extends ApplEqu {
  private static final long serialVersionUID = 1L;

  public Electrostatics_Bnd(ApplMode app, AppSpec spec) {
    super(app, spec, app.getNSDims() - 1);
  }

  /**
   * The type defaults to ground V0, with cont set for the keys 3 and 50; index and portnr default
   * to 1 and inport to 0.
   */
  public void defaults(SDim sdim) {
    get("type").setDefault(new CoeffValue("V0"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    get("index").setDefault(new CoeffValue("1"));
    get("portnr").setDefault(new CoeffValue("1"));
    get("inport").setDefault(new CoeffValue("0"));
  }

  public void compute(Fem fem, FemEqu equ) throws FlException {
    Coeff type = get("type");
    Coeff g = equ.get("g");
    Coeff constr = equ.get("constr");
    String[] x = app.getSDim().sDimCompute();
    String v = dimCompute()[0];
    String dVol = getAssign("dVolbnd");
    for (int i = 0; i < length(); i++) {
      // Each group starts from copies of the defaults, so types not handled below (n0, cont, ax,
      // fp, port) keep the default g and constr.
      g.set(i, (CoeffValue) g.getDefault().clone());
      constr.set(i, (CoeffValue) constr.getDefault().clone());
      // Types are compared in their parenthesised stored form, for example (r).
      String t = type.get(i).get();
      if (t.equals("(r)")) {
        g.set(i, new CoeffValue(dVol + "*" + getAssignOrZero("rhos", i)));
      } else if (t.equals("(D)")) {
        // In 2D with coordinates x and y, this builds -nx*D0x-ny*D0y from the assigned names, and
        // the result is wrapped and scaled by dVolbnd.
        String s = "";
        for (int k = 0; k < x.length; k++)
          s += "-" + getAssign("n" + x[k]) + "*" + getAssignOrZero("D0" + x[k], i);
        g.set(i, new CoeffValue(dVol + "*(" + s + ")"));
      } else if (t.equals("(V)")) {
        // The constraint V0 - V is zero when the potential equals V0; the (V0) case below grounds
        // it with -V.
        constr.set(i, new CoeffValue(getAssignOrZero("V0", i) + "-" + v));
      } else if (t.equals("(V0)")) {
        constr.set(i, new CoeffValue("-" + v));
      }
    }
    FloatingPotential fp = ((AcdcApplMode) app).getFloatingInfo();
    if (fp != null) {
      fp.classifyPorts(this, handlingPairs(), "index", "fp");
      fp.addBoundaryTerms(equ, this, "Q", "Q_int", "nD", "Q0");
    }
    PortEquation port = ((AcdcApplMode) app).getPortInfo();
    if (port != null && app.isModule()) {
      port.classifyPorts(this, handlingPairs(), "portnr", "port");
      port.checkPortNumbers(this, fem, "type");
      // The count passed is 2 when the input property is We and 1 otherwise.
      port.checkInputPorts(this, app.getProp("input").equals("We") ? 2 : 1);
      port.addBoundaryTerms(equ, this, "Q", "nD", "nD", "V");
    }
  }
}
