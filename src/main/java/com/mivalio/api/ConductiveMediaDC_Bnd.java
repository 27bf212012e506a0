/*
 * Holds the boundary settings of conductive media DC and turns them into boundary terms. compute
 * resets q, g and constr in every group and fills them by condition type. It then adds
 * floating-potential terms and, in module modes without shells, port terms. slaveCompute adds
 * contact resistance on identity pairs.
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
 * Boundary settings of conductive media DC: current flow (J), inward current (nJ), insulation
 * (nJ0), distributed resistance (ss), potential (V), ground (V0), continuity (cont), axial symmetry
 * (ax), floating potentials (fp, with a total current I0), ports (port, with the input of the
 * mode's "input" property) and, on identity pairs, contact resistance (cr).
 */
public class ConductiveMediaDC_Bnd extends ApplEqu {
  private static final long serialVersionUID = 1L;

  public ConductiveMediaDC_Bnd(ApplMode app, AppSpec spec) {
    // The boundary equation lives one dimension below the mode's largest space dimension.
    super(app, spec, app.getSDimMax() - 1);
  }

  /**
   * Insulation (nJ0) is the general default condition; setDefault with 3 and 50 makes continuity
   * the default for those keys.
   */
  public void defaults(SDim sdim) {
    get("type").setDefault(new CoeffValue("nJ0"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    get("d").setDefault(new CoeffValue("1"));
    get("index").setDefault(new CoeffValue("1"));
    get("portnr").setDefault(new CoeffValue("1"));
    get("inport").setDefault(new CoeffValue("0"));
  }

  /** Contact resistance (cr) on identity pairs: the current sigmabnd/d times the potential jump. */
  protected void slaveCompute(Fem fem, FemEqu equ) throws FlException {
    // The superclass terms go first; the thin-layer step then adds the cr flux on the pairs whose
    // type is cr.
    super.slaveCompute(fem, equ);
    ThinLayerSlitBnd.slaveCompute(app, this, equ, "type", "cr", dimCompute(), getAssign("dVolbnd"),
        new String[] {"sigmabnd"}, "d");
  }

  public void compute(Fem fem, FemEqu equ) throws FlException {
    Coeff type = get("type");
    Coeff q = equ.get("q");
    Coeff g = equ.get("g");
    Coeff constr = equ.get("constr");
    String[] x = app.getSDim().sDimCompute();
    String v = dimCompute()[0];
    String dVol = getAssign("dVolbnd");
    for (int i = 0; i < length(); i++) {
      // Every group starts from clones of the defaults, so no group shares the default's value
      // object and stale terms from an earlier compute never survive.
      q.set(i, (CoeffValue) q.getDefault().clone());
      g.set(i, (CoeffValue) g.getDefault().clone());
      constr.set(i, (CoeffValue) constr.getDefault().clone());
      String t = type.get(i).get();
      if (t.equals("(J)")) {
        // Prescribed current density: g is dVol times minus n·J0, built term by term. In 2D with x
        // and y it becomes dVol*(-nx*J0x-ny*J0y), using the assigned names.
        String s = "";
        for (int k = 0; k < x.length; k++)
          s += "-" + getAssign("n" + x[k]) + "*" + getAssignOrZero("J0" + x[k], i);
        g.set(i, new CoeffValue(dVol + "*(" + s + ")"));
      } else if (t.equals("(nJ)")) {
        g.set(i, new CoeffValue(dVol + "*" + getAssignOrZero("Jn", i)));
      } else if (t.equals("(ss)")) {
        // Distributed resistance: with s = sigmabnd/d, q = dVol*s and g = dVol*s*Vref. For
        // example, sigmabnd 10 and d 2 give s = 5.
        String s = getAssignOrZero("sigmabnd", i) + "/" + getAssignOrZero("d", i);
        q.set(i, new CoeffValue(dVol + "*" + s));
        g.set(i, new CoeffValue(dVol + "*" + s + "*" + getAssignOrZero("Vref", i)));
      } else if (t.equals("(V)")) {
        // The constraint V0 minus the first dependent variable is zero exactly when the potential
        // equals V0; ground uses 0 in place of V0.
        constr.set(i, new CoeffValue(getAssignOrZero("V0", i) + "-" + v));
      } else if (t.equals("(V0)")) {
        constr.set(i, new CoeffValue("-" + v));
      }
    }
    // Floating potentials: fp boundaries are classified by index, and the total current I0 terms
    // are added.
    FloatingPotential fp = ((AcdcApplMode) app).getFloatingInfo();
    if (fp != null) {
      fp.classifyPorts(this, handlingPairs(), "index", "fp");
      fp.addBoundaryTerms(equ, this, "I", "I_int", "nJ", "I0");
    }
    PortEquation port = ((AcdcApplMode) app).getPortInfo();
    // Port terms are added only in a module mode whose largest dimension equals the number of
    // space dimensions. Boundaries are classified by portnr, and the port numbers and input ports
    // are checked before the terms are added.
    if (port != null && app.isModule() && app.getSDimMax() == app.getNSDims()) {
      port.classifyPorts(this, handlingPairs(), "portnr", "port");
      port.checkPortNumbers(this, fem, "type");
      port.checkInputPorts(this, 1);
      port.addBoundaryTerms(equ, this, "I", "J", "nJ", "V");
    }
  }
}
