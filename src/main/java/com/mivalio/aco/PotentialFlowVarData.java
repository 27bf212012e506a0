/*
 * Declares the derived variables of the potential flow mode and its plot defaults. The constructor
 * first builds velocity components from the gradient of the first dependent variable and force
 * components from the force potential. It then adds the speeds of sound, pressure and the two
 * vector norms. The other methods choose which of these the plot setup offers. As getDimDescr
 * records, the first dependent variable is the velocity potential and the second is the density.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class PotentialFlowVarData extends VarData {
  public PotentialFlowVarData(Fem fem, ApplMode app,
                    boolean surf) {
    super(fem, app, surf);

    String[] tdims = app.getSDim().sDimCompute();
    int sdim = app.getSDimMax();
    String d0 = app.getDim()[0];
    String d1 = app.getDim()[1];
    
    // v and f collect sums of squares inside the loop, and each term starts with +. With d0 = "P"
    // and components x, y, v ends as sqrt(+Px^2+Py^2).
    String v = "sqrt(";
    String f = "sqrt(";
    for (int i = 0; i < sdim; ++i) {
      addVar("v" + tdims[i], sdim, "Local_velocity_x#" + tdims[i], new String[]{d0 + tdims[i]});
      v += "+" + d0 + tdims[i] + "^2";
      
      // Each force component is density times the derivative of Psi along that axis. f then
      // squares the variable just declared.
      addVar("f" + tdims[i], sdim, "External_force_x#" + tdims[i], new String[]
             {d1 + "*d(" + app.getAssign("Psi") + "," + tdims[i] + ")"});
      f += "+(" + app.getAssign("f" + tdims[i]) + ")^2";
    }
    v += ")";
    f += ")";

    addVar("c0", sdim, "Reference_speed_of_sound", new String[] 
           {"sqrt(" + app.getAssign("gamma") + "*" + app.getAssign("p0") + "/" + app.getAssign("rho0") + ")"});
    setDimension("c0", sdim, "speed");
     
    addVar("cs", sdim, "Speed_of_sound", new String[] 
           {"sqrt(" + app.getAssign("gamma") + "*" + app.getAssign("p") + "/" + d1 + ")"});
    setDimension("cs", sdim, "speed");
    
    // Pressure follows p0*(rho/rho0)^gamma. The cs expression above refers to this p, so both
    // depend on the density field.
    addVar("p", sdim, "Pressure", 
           new String[]{app.getAssign("p0") + "*(" + d1 + "/" + app.getAssign("rho0") + ")^" + app.getAssign("gamma")});
    setDimension("p", sdim, "pressure");
    
    addVar("normv", sdim, "Local_velocity_norm", new String[] {v});
    addVar("normf", sdim, "External_force_norm", new String[] {f});
  }

  public Variables getDimDescr() {
    boolean axisym = app.getSDim().isAxisymmetric();
    Variables ret = new Variables();
    ret.set(app.getDim()[0], "", "Velocity_potential");
    ret.setDimension(app.getDim()[0], "potential flow");

    ret.set(app.getDim()[1], "", "Density");
    ret.setDimension(app.getDim()[1], "density");    

    setWeakContraintDims(ret, axisym ? "viscosity" : "impedance (acoustic)");
    return ret;
  }

  public String getScalarPlotDefaults(int plotIdx) {
    return app.getDim()[0];
  }

  public String getVectorPlotDefaults(int plotIdx)
  {
    return "Local_velocity";
  }

  public String[] getScalarPlotNames(int plotIdx)
  {
    String[] tdims = app.getSDim().sDimCompute();
    FlStringList ret = new FlStringList();
    for (int i = 0; i < app.getDim().length; ++i) {
      ret.add(app.getDim()[i]);
    }
    // Derived variables are offered only when plotIdx equals the number of space components. Any
    // other index lists only the dependent variables.
    if (plotIdx == tdims.length) {
      for (int i = 0; i < app.getSDimMax(); ++i) {
        ret.add("v" + tdims[i]);
        ret.add("f" + tdims[i]);
      }
      ret.add("normv");
      ret.add("normf");
      ret.add("cs");
      ret.add("p");
      ret.add("c0");      
    }
    return ret.toArray();
  }
  
  public Variables getVectorPlotData(int plotIdx)
  {
    int dim = app.getNSDims();
    String[] tdims = app.getSDim().sDimCompute();
    Variables ret = new Variables();
    String[] vars = new String[]{"v", "f"};
    String[] names = new String[]{"Local_velocity", "External_force"};
    String[] corr = new String[dim];
    for (int i = 0; i < vars.length; ++i) {
      for (int j = 0; j < dim; ++j) {
        corr[j] = vars[i] + tdims[j];
      }
      // corr is reused for both vectors, so it must be cloned. Without the copy, both entries
      // would share one array holding the f components.
      ret.set(names[i], corr.clone());      
    }
    return ret;
  }
}
