package com.mivalio.api;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarDataAssignOneOrZero;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.em.AcdcBaseVarData;
import com.mivalio.em.ScaledVectorVariable;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * Variables of conductive media DC: the electric field E = -grad(V) (tangential on shells,
 * through the infinite element mapping in domains), the conductivity (from the temperature where
 * it is given as a resistivity), the current densities Ji = sigma*E and J = Ji + Je, the resistive
 * heating Q = J.E, the norms, the normal current density of boundaries and, with ports, the port
 * inputs and the conductance or resistance matrix.
 */
public class ConductiveMediaDC_VarData extends AcdcBaseVarData {

  public ConductiveMediaDC_VarData(Fem fem, ApplMode app, boolean flag) throws FlException {
    super(fem, app, flag);
    boolean shell = sdim_max < nsdims;
    String[] x = sdim.sDimCompute();
    String v = app.getDim()[0];
    app.setAssign(v, v);
    String dVol = shell ? dvol + "*" + app.getAssign("d") : dvol + Electrostatics_VarData.thickness(app);
    addVar("dVol", sdim_max, "Volume_integration_contribution", new String[] {dVol});
    String[][] e = new String[x.length][equ.length()];
    for (int g = 0; g < equ.length(); g++) {
      String[] grad = shell ? VectorVariable.diff(v, x, "#T@").toArray()
          : ScaledVectorVariable.diff(v, new VarDataAssignOneOrZero(this, g, sdim_max), x, "#@").toArray();
      for (int k = 0; k < x.length; k++)
        e[k][g] = "-(" + grad[k] + ")";
    }
    // The conductivity: the coefficient, or 1/(res0*(1+alpha*(T-T0))) on the diagonal.
    String[][][] sigma = new String[x.length][x.length][equ.length()];
    for (int g = 0; g < equ.length(); g++) {
      boolean res = equ.get("sigrel").get(g).get().equals("(res0)");
      String r = "1/(" + equ.getAssignOrZero("res0", g) + "*(1+" + equ.getAssignOrZero("alpha", g) + "*("
          + app.getAssign("T") + "-" + equ.getAssignOrZero("T0", g) + ")))";
      for (int i = 0; i < x.length; i++)
        for (int j = 0; j < x.length; j++)
          sigma[i][j][g] = res ? (i == j ? r : "0") : entry(equ, "sigma", i, j, x.length, g);
    }
    Anisotropy.addMatrixCoeffVars(app, this, sdim_max, "sigma", app.getCoeffDescr(sdim_max, "sigma"), sigma, x);
    addVar("sigma", sdim_max, "Electrical_conductivity", new String[] {app.getAssign("sigma" + x[0] + x[0])});
    for (int k = 0; k < x.length; k++) {
      addVar("E" + x[k], sdim_max, "Electric_field_x#" + x[k], e[k]);
      setDimension("E" + x[k], sdim_max, "electric field");
      String ji = "";
      for (int j = 0; j < x.length; j++)
        ji += "+" + app.getAssign("sigma" + x[k] + x[j]) + "*" + app.getAssign("E" + x[j]);
      addVar("Ji" + x[k], sdim_max, "Potential_current_density_x#" + x[k], new String[] {ji.substring(1)});
      addVar("J" + x[k], sdim_max, "Total_current_density_x#" + x[k],
          new String[] {app.getAssign("Je" + x[k]) + "+" + app.getAssign("Ji" + x[k])});
      setDimension("J" + x[k], sdim_max, "current density");
    }
    addVector("Je", sdim_max, app.getCoeffDescr(sdim_max, "Je"));
    VectorVariable eField = new VectorVariable(app, "E", x);
    VectorVariable jField = new VectorVariable(app, "J", x);
    addVar("Q", sdim_max, "Resistive_heating", new String[] {jField.dot(eField)});
    setDimension("Q", sdim_max, "volumetric heat source");
    addNorm(app, "E", "Electric_field", x);
    addNorm(app, "J", "Total_current_density", x);
    addNorm(app, "Ji", "Potential_current_density", x);

    // Boundaries
    ApplEqu bnd = getEqu(sdim_max - 1);
    String dVolbnd = shell ? dvolbnd + "*" + app.getAssign("d") : dvolbnd + Electrostatics_VarData.thickness(app);
    addVar("dVolbnd", sdim_max - 1, "Area_integration_contribution", new String[] {dVolbnd});
    String nJ = "";
    for (int k = 0; k < x.length; k++)
      nJ += "+" + app.getAssign("n" + x[k]) + "*" + app.getAssign("J" + x[k]);
    addVar("nJ", sdim_max - 1, "Normal_current_density", new String[] {nJ.substring(1)});
    setDimension("nJ", sdim_max - 1, "current density");
    if (!shell) {
      Electrostatics_VarData.addCoeffVarOf(this, bnd, "V0", "V0port", "Electric_potential");
      Electrostatics_VarData.addCoeffVarOf(this, bnd, "I0", "I0port", "Current");
      // The infinite-element types (Stype) are coefficients of the module's mode only.
      if (app.isModule() && !isHandlingPair())
        Scaling.setBoundaryDvol(app, this, fem, bnd, new FlHashMap(), new String[0], "dVolbnd", "Stype",
            sdim.getRadialAxis());
      if (app.isModule() && !isHandlingPair()) {
        portInfo.classifyPorts(bnd, false, "portnr", "port");
        portInfo.setVarData(this);
      }
    }
  }

  /** Entry (i,j) of the values of a matrix coefficient in a group. */
  private String entry(ApplEqu equ, String name, int i, int j, int n, int g) {
    int rows = equ.get(name).get(g).length();
    int size = (int) Math.round(Math.sqrt(rows));
    if (size <= 1)
      return i == j ? equ.get(name).get(g).getPlain(0, 0) : "0";
    int[] r = Anisotropy.vectorComp(size, app, n);
    return equ.get(name).get(g).getPlain(r[i] + size * r[j], 0);
  }
}
