/*
 * Defines the electrostatics postprocessing variables as expression strings built from the mode's
 * assigned names. The domain field E comes from the scaled gradient of the potential in each
 * group. The constitutive relation and the permittivity matrix then supply D and epsilon, from
 * which the energy density and norms are built. Boundaries get the surface charge from the jump of
 * D, variables carrying V0, Q0 and I0, and Maxwell stress on both sides. With the module and no
 * pair handling, they also get torque and port variables.
 */
package com.mivalio.api;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.VarDataAssignOneOrZero;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.em.AcdcBaseVarData;
import com.mivalio.em.MaxwellStressTensor;
import com.mivalio.em.ScaledVectorVariable;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * Variables of electrostatics: the electric field E = -grad(V) (through the infinite element
 * mapping), the displacement D of the constitutive relation, the energy density, the norms, the
 * surface charge density of boundaries, the Maxwell stress on boundaries and, with ports, the port
 * inputs and the capacitance matrix.
 */
public class Electrostatics_VarData extends AcdcBaseVarData {

  public Electrostatics_VarData(Fem fem, ApplMode app, boolean flag) throws FlException {
    super(fem, app, flag);
    String[] x = sdim.sDimCompute();
    String v = app.getDim()[0];
    // The potential is mapped to its own name before any expression below reads it through
    // getAssign.
    app.setAssign(v, v);
    // In planar 2D the volume element is multiplied by d; otherwise thickness returns an empty
    // string and dvol is used as is.
    addVar("dVol", sdim_max, "Volume_integration_contribution", new String[] {dvol + thickness(app)});
    // e is indexed by component, then by group, since each addVar call takes one expression per
    // group.
    String[][] e = new String[x.length][equ.length()];
    for (int g = 0; g < equ.length(); g++) {
      String[] grad = ScaledVectorVariable.diff(v, new VarDataAssignOneOrZero(this, g, sdim_max), x, "#@").toArray();
      for (int k = 0; k < x.length; k++)
        e[k][g] = "-(" + grad[k] + ")";
    }
    for (int k = 0; k < x.length; k++) {
      addVar("E" + x[k], sdim_max, "Electric_field_x#" + x[k], e[k]);
      setDimension("E" + x[k], sdim_max, "electric field");
    }
    // D must be defined here before the energy density below, which takes D dot E.
    ConstitutiveRelationElectric.Instance().addVarData(this, equ, app, "epsilonr", x, sdim_max, nsdims, false, false);
    Anisotropy.addMatrixVarData(this, app, "epsilon", "Permittivity", app.getAssign("epsilon0"), "epsilonr", x,
        sdim_max, nsdims);
    VectorVariable eField = new VectorVariable(app, "E", x);
    VectorVariable dField = new VectorVariable(app, "D", x);
    addVar("We", sdim_max, "Electric_energy_density", new String[] {"0.5*(" + dField.dot(eField) + ")"});
    addVar("dW", sdim_max, "Integrand_for_total_energy",
        new String[] {app.getAssign("dVol") + "*" + app.getAssign("We")});
    addNorm(app, "E", "Electric_field", x);
    addNorm(app, "D", "Electric_displacement", x);
    addNorm(app, "P", "Electric_polarization", x);
    addNorm(app, "Dr", "Remanent_displacement", x);

    // Boundaries
    ApplEqu bnd = getEqu(sdim_max - 1);
    // The area element gets the same planar 2D thickness factor as the volume element.
    addVar("dVolbnd", sdim_max - 1, "Area_integration_contribution", new String[] {dvolbnd + thickness(app)});
    String nD = "";
    // With x = {x, y} this builds +unx*(Dx_down-Dx_up)+uny*(Dy_down-Dy_up) in assigned names, and
    // substring(1) drops the leading plus.
    for (int k = 0; k < x.length; k++)
      nD += "+un" + x[k] + "*(" + app.getAssign("D" + x[k]) + "_down-" + app.getAssign("D" + x[k]) + "_up)";
    addVar("nD", sdim_max - 1, "Surface_charge_density", new String[] {nD.substring(1)});
    setDimension("nD", sdim_max - 1, "surface charge density");
    addCoeffVarOf(this, bnd, "V0", "V0port", "Electric_potential");
    addCoeffVarOf(this, bnd, "Q0", "Q0port", "Charge");
    addCoeffVarOf(this, bnd, "I0", "I0port", "Current");
    // Boundary scaling is applied only when the variables are not handling a pair.
    if (!isHandlingPair())
      Scaling.setBoundaryDvol(app, this, fem, bnd, new FlHashMap(), new String[0], "dVolbnd", "Stype",
          sdim.getRadialAxis());

    // Maxwell stress on boundaries: D(E.n) - 0.5(D.E)n on each side.
    VectorVariable dn = new VectorVariable("dn", x);
    VectorVariable un = new VectorVariable("un", x);
    // unT uses the up-side fields with normal dn, and dnT uses the down-side fields with normal
    // un. Each is -0.5(D·E)n + D(E·n) of its own side.
    VectorVariable unT = dn.mul("-0.5*(" + dField.op("up").dot(eField.op("up")) + ")")
        .plus(dField.op("up").mul("(" + eField.op("up").dot(dn) + ")"));
    VectorVariable dnT = un.mul("-0.5*(" + dField.op("down").dot(eField.op("down")) + ")")
        .plus(dField.op("down").mul("(" + eField.op("down").dot(un) + ")"));
    for (int k = 0; k < x.length; k++) {
      addVar("unT" + x[k], sdim_max - 1, "Maxwell_surface_stress_tensor_x#" + x[k], new String[] {unT.toArray()[k]});
      addVar("dnT" + x[k], sdim_max - 1, "Maxwell_surface_stress_tensor_x#" + x[k], new String[] {dnT.toArray()[k]});
    }
    if (app.isModule() && !isHandlingPair()) {
      String[] names = MaxwellStressTensor.boundaryVariables(fem, app, this,
          new VectorVariable(app, "unT", x).toArray(), new VectorVariable(app, "dnT", x).toArray(), "");
      MaxwellStressTensor.addTorqueVariables(app, this, "", names);
      // Ports must be classified from portnr and the port type before setVarData reads portInfo.
      portInfo.classifyPorts(bnd, false, "portnr", "port");
      portInfo.setVarData(this);
    }
  }

  /** The thickness factor of planar 2D models. */
  static String thickness(ApplMode app) {
    // The factor is returned with its leading '*' so callers can append it directly to an
    // expression.
    return app.getNSDims() == 2 && !app.getSDim().isAxisymmetric() ? "*" + app.getAssign("d") : "";
  }

  /** The boundary variable name holding the values of the boundary coefficient coeff. */
  static void addCoeffVarOf(VarData vd, ApplEqu bnd, String coeff, String name, String descr) {
    // A coefficient missing from the boundary settings adds no variable.
    Coeff c = bnd.get(coeff);
    if (c == null)
      return;
    String[] v = new String[bnd.length()];
    for (int g = 0; g < v.length; g++)
      v[g] = c.get(g).getPlain(0, 0);
    vd.addCoeffVar(name, bnd.getEDim(), descr, c.getSpec(), v);
  }
}
