/*
 * Registers derived plot variables for a compressible flow mode and answers its plot queries. The
 * constructor reads the dependent variable names (labelled by getDimDescr as density at index 0,
 * velocity after it and pressure at index 3) and the coordinate names. It builds expression
 * strings for velocity magnitude, vorticity, speed of sound and Mach number, and registers them as
 * U, V, c and M. The plot methods offer velocity as the vector default, and these names plus the
 * dependent variables as scalars, at the top space dimension and one below it.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class CompressibleVarData extends VarData {

  public CompressibleVarData(Fem fem, ApplMode am, boolean addDisplayVars) {
    super(fem, am, addDisplayVars);
    mode = am;
    sdim = am.getSDim();
    maxSDim = am.getSDimMax();

    // Example: with dependent variables {rho, u, v, p} and maxSDim 2, plotVel becomes
    // sqrt(+u^2+v^2); the leading plus comes from appending every term with a plus sign.
    String[] dim = am.getDim();
    String[] pos = sdim.sDimCompute();
    String plotVel = "sqrt(";
    for (int i = 0; i < maxSDim; i++) {
      plotVel += "+" + dim[i + 1] + "^2";
    }
    plotVel += ")";
    String[] vor;
    // Each vorticity term joins a velocity name with a coordinate name; the axisymmetric case
    // swaps which term is subtracted.
    if (sdim.isAxisymmetric()) {
      vor = new String[]{dim[1] + pos[1] + "-" + dim[2] + pos[0]};
    } else {
      vor = new String[]{dim[2] + pos[0] + "-" + dim[1] + pos[1]};
    }
    // Builds sqrt(gamma*p/rho) from the assigned gamma name, pressure (index 3) and density (index
    // 0); Mach divides the assigned U name by the assigned c name.
    String sound = "sqrt(" + am.getAssign("gamma") + "*" + am.getDim()[3] + "/" + am.getDim()[0] + ")";
    String mach = am.getAssign("U") + "/" + am.getAssign("c");
    addVar("U", maxSDim, "Velocity_field", new String[]{plotVel});
    addVar("V", maxSDim, "Vorticity", new String[]{vor[0]});
    addVar("c", maxSDim, "Speed_of_sound", new String[]{sound});
    addVar("M", maxSDim, "Mach_number", new String[]{mach});
  }

  public Variables getVectorPlotData(int edim) {
    String[] dim = mode.getDim();
    Variables ret = new Variables();
    // Only the full-dimension level gets the velocity vector; other levels get an empty Variables,
    // matching the null from getVectorPlotDefaults.
    if (edim == maxSDim) {  // volume
      String[] vars = new String[maxSDim];
      for (int i = 0; i < maxSDim; i++) {
        vars[i] = dim[i + 1];
      }
      ret.set("Velocity_field", vars.clone());
    }
    return ret;
  }

  public String getVectorPlotDefaults(int edim) {
    if (edim == maxSDim) {
      return "Velocity_field";
    }
    return null;
  }

  public String[] getScalarPlotNames(int edim) {
    sdim.sDimCompute();
    FlStringList ret = new FlStringList();

    // Volume and boundary levels list the same names; any other edim yields an empty array.
    if (edim == maxSDim) {
      // Add all dependent variables except the last one
      for (int i = 0; i < mode.getDim().length - 1; i++) {
        ret.add(mode.getDim()[i]);
      }
      ret.add("U");
      ret.add("V");
      ret.add("c");
      ret.add("M");
    } else if (edim == maxSDim - 1) {
      // Add all dependent variables except the last one
      for (int i = 0; i < mode.getDim().length - 1; i++) {
        ret.add(mode.getDim()[i]);
      }
      ret.add("U");
      ret.add("V");
      ret.add("c");
      ret.add("M");
    }
    return ret.toArray();
  }

  public String getScalarPlotDefaults(int edim) {
    return "U";
  }

  public Variables getDimDescr() {
    String[] dim = mode.getDim();
    String[] names = mode.getSDim().sDimCompute();
    String[] nams = {"Density", "x-velocity#" + names[0], "x-velocity#" + names[1], "Pressure", ""};
    String[] dims = {"density", "speed", "speed", "pressure", "force/area"};
    Variables vars = new Variables();
    // dim may have at most five entries, the length of nams and dims.
    for (int i = 0; i < dim.length; i++) {
      vars.set(dim[i], "", nams[i]);
      vars.setDimension(dim[i], dims[i]);
    }
    // extra dimension for weak constraints:
    ApplProp weakconstrprop = mode.getProp("weakconstr");
    if (!weakconstrprop.equals("off")) {
      int axi = mode.getSDim().isAxisymmetric() ? 1 : 0;
      String[] weakconstrdim = weakconstrprop.dimCompute(mode, maxSDim-1);
      // Each row holds base-dimension powers for one multiplier; axisymmetric geometry raises the
      // first power of the first four rows by one. weakconstrdim may have at most five entries.
      int[][] dims1 = {{-2+axi, 1, -1, 0, 0, 0, 0, 0},
                       {2+axi, 0, -2, 0, 0, 0, 0, 0},
                       {2+axi, 0, -2, 0, 0, 0, 0, 0},
                       {axi, 1, -3, 0, 0, 0, 0, 0},
                       {0, 0, 0, 0, 0, 0, 0, 0}};
      for (int i = 0; i < weakconstrdim.length; i++) {
        vars.set(weakconstrdim[i], "", "Lagrange_multiplier");
        vars.setBaseDimPowers(weakconstrdim[i], dims1[i]);
      }
    }
    return vars;
  }

  // Excludes the last variable from the derivative variables.
  protected boolean[] addDerivativeVariable(String[] var) {
    // An empty array from the superclass would make res.length-1 negative and throw.
    boolean[] res = super.addDerivativeVariable(var);
    res[res.length-1] = false;
    return res;
  }


  private ApplMode mode;
  private SDim sdim;
  private int maxSDim;
}
