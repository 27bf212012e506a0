/*
 * Builds symbolic expression strings for a two-phase gas-liquid bubbly flow mode and registers
 * them as named variables through the VarData base class. The constructor reads the mode's
 * dependent-variable names, then composes slip velocity, drag coefficient, mass transfer,
 * densities, volume fractions, gas velocity, equation residuals and, for k-epsilon, drift
 * velocities and a bubble-induced turbulence source. Expressions refer to one another by the names
 * returned from mode.getAssign. The remaining methods describe each dependent variable's unit and
 * base-dimension powers, including weak-constraint Lagrange multipliers, and list the scalar and
 * vector quantities offered for plotting.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

import java.util.ArrayList;

public class GasLiquidVarData extends VarData {
  /**
   * Maximum space dimension of the mode. It sets vector lengths and is also the index offset into
   * getDim: velocities occupy entries 0 to spaceDim-1, pressure sits at spaceDim and effective gas
   * density at spaceDim+1.
   */
  private int spaceDim;
  
  public GasLiquidVarData(Fem fem, ApplMode mode, boolean reuseExisting) {
    super(fem, mode, reuseExisting);
    this.spaceDim = mode.getSDimMax();
    
    String[] sDim = mode.getSDim().sDimCompute();
    String itstring = mode.getSDim().getRadialAxis();
    String[] dim = mode.getDim();
    Equ equ = getEqu(this.spaceDim);
    // For spaceDim 2, press is dim[2] and rhog is dim[3]; gam is always the last entry, which
    // getDimDescr describes as bubble density when the interfacial property is on.
    String press = dim[this.spaceDim];
    String gam = dim[dim.length - 1];
    String rhog = dim[this.spaceDim + 1];
    String[] r;
    // r holds the velocity component names; it has three entries only in 3D and two otherwise.
    if (this.spaceDim > 2) {
      r = new String[] { dim[0], dim[1], dim[2] };
    } else {
      r = new String[] { dim[0], dim[1] };
    } 
    // The interfacial switch adds the interfacial-area variable and a residual for the last
    // dependent variable.
    boolean interfacialOn = mode.getProp("interfacial").equals("on");
    addVector("g", this.spaceDim, "Gravity");
    addVector("F", this.spaceDim, "Volume_force");
    Coeff sliptype = equ.get("sliptype");
    Coeff dragtype = equ.get("dragtype");
    Coeff masstype = equ.get("masstype");
    // smallTerm is reused as a scratch buffer for several sums below; nonsmallTerm is assigned
    // only in the k-epsilon branch at the end.
    String smallTerm = "sqrt(", nonsmallTerm;
    // uslip is indexed [component][group], with one column per entry of the sliptype coefficient;
    // Cdrag and masstrans keep their zeroStringArray entries for any group that no branch below
    // sets.
    String[][] uslip = new String[this.spaceDim][sliptype.length()];
    String[] Cdrag = FlApiUtil.zeroStringArray(sliptype.length());
    String[] masstrans = FlApiUtil.zeroStringArray(sliptype.length());
    int i;
    // Magnitude of the pressure gradient
    for (i = 0; i < this.spaceDim; i++) 
      smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+").append(press)
          .append(sDim[i]).append("^2").toString()); 
    // In 2D with pressure p and spatial names x and y this yields "sqrt(+px^2+py^2+eps)"; the
    // leading "+" is a unary plus, and eps keeps the root nonzero when the gradient vanishes.
    smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+eps)").toString());
    int j;
    for (j = 0; j < sliptype.length(); j++) {
      for (i = 0; i < this.spaceDim; i++) {
        // The "uslip0" slip type forces zero slip in every component; otherwise the drag type
        // selects the slip law. Cdrag is rewritten once per component with the same value.
        if (sliptype.get(j).getPlain(0, 0).equals("uslip0")) {
          uslip[i][j] = "0";
        } else if (dragtype.get(j).getPlain(0, 0).equals("small")) {
          // Small-bubble law: slip is -dp/dx_i*d^2/(12*etal), and the drag coefficient becomes
          // 16/Reb.
          uslip[i][j] = new StringBuffer().append("-").append(press).append(sDim[i])
            .append("*").append(mode.getAssign("diam")).append("^2/(12*")
            .append(mode.getAssign("etal")).append(")").toString();
          Cdrag[j] = new StringBuffer().append("16/").append(mode.getAssign("Reb")).toString();
        } else {
          // Pressure-drag law: -sqrt(4*d/(3*Cd*rhol))*dp/dx_i divided by sqrt of the gradient
          // magnitude term built above, plus eps, so that expression is wrapped in a second sqrt.
          uslip[i][j] = new StringBuffer().append("-sqrt(4*").append(mode.getAssign("diam"))
            .append("/(3*").append(mode.getAssign("Cdrag")).append("*")
            .append(mode.getAssign("rhol")).append("))*").append(press).append(sDim[i])
            .append("/(sqrt(").append(smallTerm).append(") + eps)").toString();
          if (dragtype.get(j).getPlain(0, 0).equals("userdef")) {
            Cdrag[j] = mode.getAssign("Cdud");
          } else {
            // Default drag coefficient from the Eotvos number, 0.622/(1/Eo+0.235); with Eo=4 it
            // gives 0.622/0.485, about 1.28.
            Cdrag[j] = new StringBuffer().append("0.622/(1/").append(mode.getAssign("eotvos"))
              .append("+0.235)").toString();
          } 
        } 
      } 
      // Two-film transfer kc*((p+pref)/H-c)*M*a; continue skips the userdef test so the user
      // expression cannot overwrite it.
      if (masstype.get(j).getPlain(0, 0).equals("twofilm")) {
        masstrans[j] = new StringBuffer().append(mode.getAssign("kc")).append("*((")
          .append(press).append("+").append(mode.getAssign("pref")).append(")/")
          .append(mode.getAssign("henry")).append("-").append(mode.getAssign("c"))
          .append(")*").append(mode.getAssign("M")).append("*")
          .append(mode.getAssign("a")).toString();
        continue;
      } 
      if (masstype.get(j).getPlain(0, 0).equals("userdef"))
        masstrans[j] = mode.getAssign("masstransud"); 
    } 
    // The first two slip components are always registered; the third only in 3D. Each takes one
    // expression per group.
    addVar("uslip", this.spaceDim, new StringBuffer().append("Slip_velocity_x#").append(sDim[0])
        .toString(), uslip[0]);
    setDimension("uslip", this.spaceDim, "speed");
    addVar("vslip", this.spaceDim, new StringBuffer().append("Slip_velocity_x#").append(sDim[1])
        .toString(), uslip[1]);
    setDimension("vslip", this.spaceDim, "speed");
    if (this.spaceDim > 2) {
      addVar("wslip", this.spaceDim, new StringBuffer().append("Slip_velocity_x#").append(sDim[2])
          .toString(), uslip[2]);
      setDimension("wslip", this.spaceDim, "speed");
    } 
    addVar("Cdrag", this.spaceDim, "Drag_coefficient", Cdrag);
    // Bubble Reynolds number d*rhol*Uslip/etal, using the slip speed magnitude registered further
    // down.
    addVar("Reb", this.spaceDim, "Bubble_Reynolds_number", 
        new String[] { new StringBuffer().append(mode.getAssign("diam")).append("*")
          .append(mode.getAssign("rhol")).append("*")
          .append(mode.getAssign("Uslip")).append("/")
          .append(mode.getAssign("etal")).toString() });
    // Magnitude of the gravity vector
    for (smallTerm = "sqrt(", i = 0; i < this.spaceDim; i++) {
      smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+")
          .append(mode.getAssign(new StringBuffer().append("g").append(sDim[i]).toString())).append("^2")
          .toString());
    } 
    smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append(")").toString());
    // Eotvos number |g|*rhol*d^2/sigma, which feeds the default drag coefficient above.
    addVar("eotvos", this.spaceDim, "Eotvos_number", 
        new String[] { new StringBuffer().append(smallTerm).append("*")
          .append(mode.getAssign("rhol")).append("*")
          .append(mode.getAssign("diam")).append("^2/")
          .append(mode.getAssign("sigma")).toString() });
    // Ideal-gas density (p+pref)*M/(R*T), so pref turns the solved pressure into an absolute
    // value.
    addVar("rhog", this.spaceDim, "Gas_density", 
        new String[] { new StringBuffer().append("(").append(press).append("+")
          .append(mode.getAssign("pref")).append(")*")
          .append(mode.getAssign("M")).append("/(")
          .append(mode.getAssign("R")).append("*")
          .append(mode.getAssign("T")).append(")").toString() });
    // Gas volume fraction is the effective gas density over the gas density; eps prevents division
    // by zero.
    addVar("phig", this.spaceDim, "Volume_fraction_of_gas", 
        new String[] { new StringBuffer().append(rhog).append("/(")
          .append(mode.getAssign("rhog")).append("+eps)").toString() });
    addVar("phil", this.spaceDim, "Volume_fraction_of_liquid", 
        new String[] { new StringBuffer().append("1-").append(mode.getAssign("phig")).toString() });
    addVar("masstrans", this.spaceDim, "Mass_transfer_from_gas_to_liquid", masstrans);
    if (interfacialOn) {
      // Interfacial area (4*pi*n)^(1/3)*(3*phig)^(2/3); abs and eps keep each fractional power's
      // base positive.
      addVar("a", this.spaceDim, "Interfacial_area/volume", 
          new String[] { new StringBuffer().append("(abs(4*").append(gam).append("*pi)+eps)")
            .append("^(1/3)*(abs(3*").append(mode.getAssign("phig"))
            .append(")+eps)^(2/3)").toString() });
      setDimension("a", this.spaceDim, "1/length");
    } 
    // Gas velocity equals liquid velocity plus slip, with the turbulent drift velocity added only
    // for k-epsilon.
    if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
      addVar("ug", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[0])
          .toString(), 
          new String[] { new StringBuffer().append(dim[0]).append("+").append(mode.getAssign("uslip"))
            .append("+").append(mode.getAssign("udrift")).toString() });
      addVar("vg", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[1])
          .toString(), 
          new String[] { new StringBuffer().append(dim[1]).append("+").append(mode.getAssign("vslip"))
            .append("+").append(mode.getAssign("vdrift")).toString() });
      if (this.spaceDim > 2)
        addVar("wg", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[2])
            .toString(), 
            new String[] { new StringBuffer().append(dim[2]).append("+").append(mode.getAssign("wslip"))
              .append("+").append(mode.getAssign("wdrift")).toString() }); 
    } else {
      addVar("ug", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[0])
          .toString(), 
          new String[] { new StringBuffer().append(dim[0]).append("+")
            .append(mode.getAssign("uslip")).toString() });
      addVar("vg", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[1])
          .toString(), 
          new String[] { new StringBuffer().append(dim[1]).append("+")
            .append(mode.getAssign("vslip")).toString() });
      if (this.spaceDim > 2)
        addVar("wg", this.spaceDim, new StringBuffer().append("Gas_velocity_x#").append(sDim[2])
            .toString(), 
            new String[] { new StringBuffer().append(dim[2]).append("+")
              .append(mode.getAssign("wslip")).toString() }); 
    } 
    // Liquid speed sqrt(+u^2+v^2[+w^2]) built from the velocity dependent variables.
    for (smallTerm = "sqrt(", i = 0; i < this.spaceDim; i++)
      smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+")
          .append(dim[i]).append("^2").toString()); 
    addVar("Ul", this.spaceDim, "Liquid_velocity", new String[] { new StringBuffer().append(smallTerm).append(")").toString() });
    // gassE always holds three names, wg included in 2D; the loop reads only the first spaceDim of
    // them.
    String[] gassE = { 
        mode.getAssign("ug"), mode.getAssign("vg"), mode.getAssign("wg") };
    for (smallTerm = "sqrt(", i = 0; i < this.spaceDim; i++) {
      smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+")
          .append(gassE[i]).append("^2").toString());
    } 
    addVar("Ug", this.spaceDim, "Gas_velocity", new String[] { new StringBuffer().append(smallTerm).append(")").toString() });
    // Slip speed always includes uslip and vslip, and wslip only in 3D.
    smallTerm = new StringBuffer().append("sqrt(").append(mode.getAssign("uslip")).append("^2+")
      .append(mode.getAssign("vslip")).append("^2").toString();
    if (this.spaceDim > 2)
      smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+")
          .append(mode.getAssign("wslip")).append("^2").toString()); 
    addVar("Uslip", this.spaceDim, "Slip_velocity", new String[] { new StringBuffer().append(smallTerm).append(")").toString() });
    addVar("rho", this.spaceDim, "Mixture_density", 
        new String[] { new StringBuffer().append(mode.getAssign("rhol")).append("*")
          .append(mode.getAssign("phil")).append("+")
          .append(mode.getAssign("rhog")).append("*")
          .append(mode.getAssign("phig")).toString() });
    // The mesh-size variable name makes cellRe a per-element Reynolds number.
    String lsize = mode.getSizeName(fem);
    addVar("cellRe", this.spaceDim, "Cell_Reynolds_number", 
        new String[] { new StringBuffer().append(mode.getAssign("rhol")).append("*")
          .append(mode.getAssign("Ul")).append("*")
          .append(lsize).append("/")
          .append(mode.getAssign("etal")).toString() });
    // Effective viscosity, e.g. "phil*(etaT+etal)" with k-epsilon or "phil*(etal)" without.
    String visc = new StringBuffer().append(mode.getAssign("phil")).append("*(").toString();
    if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon"))
      visc = String.valueOf(new StringBuffer().append(visc).append(mode.getAssign("etaT")).append("+").toString()); 
    visc = String.valueOf(new StringBuffer().append(visc).append(mode.getAssign("etal")).append(")").toString());
    String rhl = new StringBuffer().append(mode.getAssign("phil")).append("*")
      .append(mode.getAssign("rhol")).toString();
    // Per-component source (F_i+phil*rhol*g_i-phil*rhol*<component>t), with t appended to the
    // velocity name, is handed to the momentum residual builder.
    for (i = 0; i < this.spaceDim; i++) {
      smallTerm = new StringBuffer().append("(").append(mode.getAssign(new StringBuffer().append("F")
            .append(sDim[i]).toString())).append("+")
        .append(rhl).append("*")
        .append(mode.getAssign(new StringBuffer().append("g").append(sDim[i]).toString())).append("-")
        .append(rhl).append("*")
        .append(dim[i]).append("t)").toString();
      // Only the first entry returned by getEquExpr is used, as the residual for that velocity
      // component.
      String[] rhs = ASCompute.getEquExpr((CfdApplMode)mode, i, r, press, sDim, visc, smallTerm, itstring, rhl, "0");
      addVar(new StringBuffer().append("res_").append(dim[i]).toString(), this.spaceDim, 
          new StringBuffer().append("Equation_residual_for_C#").append(dim[i]).toString(), 
          new String[] { rhs[0] });
    } 
    // Convective field is itstring*(rhol*velocity component), where itstring is the radial-axis
    // string from the mode.
    for (i = 0; i < this.spaceDim; i++)
      addVar(new StringBuffer().append("beta_").append(sDim[i]).toString(), this.spaceDim, 
          new StringBuffer().append("Convective_field_x#").append(sDim[i]).toString(), 
          new String[] { new StringBuffer().append(itstring).append("*(")
            .append(mode.getAssign("rhol")).append("*")
            .append(r[i]).append(")").toString() }); 
    // Effective gas density residual, transported by the gas velocity with the mass-transfer
    // expression as its source.
    addVar(new StringBuffer().append("res_").append(rhog).toString(), this.spaceDim, 
        new StringBuffer().append("Equation_residual_for_C#").append(rhog).toString(), 
        new String[] { ASCompute.getEquScalarExpr(mode, gassE, rhog, sDim, 
            mode.getAssign("masstrans")) });
    setDimension("masstrans", this.spaceDim, "reaction rate");
    // Bubble density residual, transported by the gas velocity with a zero source.
    if (interfacialOn)
      addVar(new StringBuffer().append("res_").append(gam).toString(), this.spaceDim, 
          new StringBuffer().append("Equation_residual_for_C#").append(gam).toString(), 
          new String[] { ASCompute.getEquScalarExpr(mode, gassE, gam, sDim, "0") }); 
    if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
      // Turbulent drift velocity -etaT/rhol*d(phig,x_i)/(phig+eps); eps guards regions with no
      // gas.
      addVar("udrift", this.spaceDim, new StringBuffer().append("Bubble_drift_velocity_x#")
          .append(sDim[0]).toString(), 
          new String[] { new StringBuffer().append("-").append(mode.getAssign("etaT")).append("/")
            .append(mode.getAssign("rhol")).append("*d(")
            .append(mode.getAssign("phig")).append(",")
            .append(sDim[0]).append(")/(")
            .append(mode.getAssign("phig")).append("+eps)").toString() });
      addVar("vdrift", this.spaceDim, new StringBuffer().append("Bubble_drift_velocity_x#")
          .append(sDim[1]).toString(), 
          new String[] { new StringBuffer().append("-").append(mode.getAssign("etaT")).append("/")
            .append(mode.getAssign("rhol")).append("*d(")
            .append(mode.getAssign("phig")).append(",")
            .append(sDim[1]).append(")/(")
            .append(mode.getAssign("phig")).append("+eps)").toString() });
      if (this.spaceDim > 2)
        addVar("wdrift", this.spaceDim, new StringBuffer().append("Bubble_drift_velocity_x#")
            .append(sDim[2]).toString(), 
            new String[] { new StringBuffer().append("-").append(mode.getAssign("etaT")).append("/")
              .append(mode.getAssign("rhol")).append("*d(")
              .append(mode.getAssign("phig")).append(",")
              .append(sDim[2]).append(")/(")
              .append(mode.getAssign("phig")).append("+eps)").toString() }); 
      // Three slip names regardless of dimension; only spaceDim of them are read.
      String[] uslipS = { 
          mode.getAssign("uslip"), mode.getAssign("vslip"), mode.getAssign("wslip") };
      // Bubble-induced turbulence source term
      smallTerm = new StringBuffer().append("-").append(itstring).append("*")
        .append(mode.getAssign("Ck")).append("*")
        .append(mode.getAssign("phig")).append("*(").toString();
      for (i = 0; i < this.spaceDim; i++)
        smallTerm = String.valueOf(new StringBuffer().append(smallTerm).append("+").append(dim[this.spaceDim])
            .append(sDim[i]).append("*").append(uslipS[i]).toString()); 
      // dim[spaceDim+2] is described in getDimDescr as the log of turbulent kinetic energy, so
      // exp(-it) divides by that energy; the term and the term times Ce are passed to turbVar as
      // its two source arguments.
      nonsmallTerm = new StringBuffer().append(smallTerm).append(")*exp(-").append(dim[this.spaceDim + 2])
        .append(")").toString();
      NavierStokes_Util.turbVar(mode, this, mode.getAssign("rhol"), 
          mode.getAssign("etal"), nonsmallTerm, 
          String.valueOf(new StringBuffer().append(nonsmallTerm).append("*").append(mode.getAssign("Ce")).toString()));
    } 
  }
  
  /**
   * Builds descriptors and units for each dependent variable in getDim order, plus a parallel list
   * displ of eight-entry base-dimension power arrays used only to give the weak-constraint
   * multipliers their powers.
   */
  public Variables getDimDescr() {
    String[] dim = this.app.getDim();
    String[] sDim = this.app.getSDim().sDimCompute();
    boolean isAxi = this.app.getSDim().isAxisymmetric();
    Variables vars = new Variables();
    ArrayList<int[]> displ = new ArrayList<int[]>();
    for (int i = 0; i < this.spaceDim; i++) {
      vars.set(dim[i], "", new StringBuffer().append("Liquid_velocity_x#").append(sDim[i]).toString());
      vars.setDimension(dim[i], "speed");
      // The velocity power array differs in its first entry between axisymmetric and planar
      // geometry.
      displ.add(new int[] { (isAxi ? 0 : -1), 1, -2, 0, 0, 0, 0, 0 });
    } 
    vars.set(dim[this.spaceDim], "", "Pressure");
    vars.setDimension(dim[this.spaceDim], "pressure");
    displ.add(new int[] { 0, 0, 0, 0, 0, 0, 0, 0 });
    vars.set(dim[this.spaceDim + 1], "", "Effective_gas_density");
    vars.setDimension(dim[this.spaceDim + 1], "density");
    displ.add(new int[] { -2 + (isAxi ? 1 : 0), 1, -1, 0, 0, 0, 0, 0 });
    // Entries for the two turbulence variables are added only for k-epsilon, keeping displ aligned
    // with the dim order.
    if (!((CfdApplMode)this.app).getTurbulenceModel().equals("None")) {
      String ndimk = dim[this.spaceDim + 2];
      String ndimeps = dim[this.spaceDim + 3];
      if (((CfdApplMode)this.app).getTurbulenceModel().equals("k-epsilon")) {
        vars.set(ndimk, "", "Log_of_turbulent_kinetic_energy");
        vars.setDimension(ndimk, "dimensionsless");
        displ.add(new int[] { -2 + (isAxi ? 1 : 0), 1, -1, 0, 0, 0, 0, 0 });
        vars.set(ndimeps, "", "Log_of_turbulent_dissipation_rate");
        vars.setDimension(ndimeps, "dimensionsless");
        displ.add(new int[] { -2 + (isAxi ? 1 : 0), 1, -1, 0, 0, 0, 0, 0 });
      } 
    } 
    if (this.app.getProp("interfacial").equals("on")) {
      vars.set(dim[dim.length - 1], "", "Bubble_density");
      vars.setDimension(dim[dim.length - 1], "1/volume");
      displ.add(new int[] { -2 + (isAxi ? 1 : 0), 0, -1, 0, 0, 0, 0, 0 });
    } 
    // Each multiplier takes the power array at the same index in displ, so displ must follow the
    // dependent-variable order; more multipliers than displ entries would throw
    // IndexOutOfBoundsException.
    String[] weakConstrDim = this.app.getProp("weakconstr").dimCompute(this.app, this.spaceDim - 1);
    for (int i = 0; i < weakConstrDim.length; i++) {
      vars.set(weakConstrDim[i], "", "Lagrange_multiplier");
      int[] dimpowers = displ.get(i);
      vars.setBaseDimPowers(weakConstrDim[i], dimpowers);
    } 
    return vars;
  }
  
  /**
   * The default scalar plot is the gas volume fraction whatever spaceDim is passed.
   */
  public String getScalarPlotDefaults(int spaceDim) {
    return "phig";
  }
  
  public String[] getScalarPlotNames(int spaceDim) {
    String[] dim = this.app.getDim();
    FlStringList scalars = new FlStringList();
    scalars.add("Ul");
    scalars.add("Ug");
    scalars.add("Uslip");
    // Adds the first getNSDims()+2 dependent variables, i.e. velocity components, pressure and
    // effective gas density.
    for (int i = 0; i < this.app.getNSDims() + 2; i++)
      scalars.add(dim[i]); 
    scalars.add("rho");
    scalars.add("rhog");
    scalars.add("phil");
    scalars.add("phig");
    if (this.app.getProp("interfacial").equals("on")) {
      scalars.add(dim[dim.length - 1]);
      scalars.add("a");
    } 
    // The turbulent viscosity is offered only for k-epsilon.
    if (((CfdApplMode)this.app).getTurbulenceModel().equals("k-epsilon"))
      scalars.add("etaT"); 
    return scalars.toArray();
  }
  
  /**
   * Array names aside, Gas_velocity maps to ug/vg/wg and Slip_velocity to uslip/vslip/wslip; each
   * set uses the first spaceDim names.
   */
  public Variables getVectorPlotData(int spaceDim) {
    Variables vars = new Variables();
    String[] dim = this.app.getDim();
    String[] liqvels = { "ug", "vg", "wg" };
    String[] gasvels = { "uslip", "vslip", "wslip" };
    String[] names = new String[this.spaceDim];
    for (int i = 0; i < this.spaceDim; i++)
      names[i] = dim[i]; 
    // names is overwritten for each vector, so every set receives a clone to keep the earlier
    // entries intact.
    vars.set("Liquid_velocity", names.clone());
    for (int j = 0; j < this.spaceDim; j++)
      names[j] = liqvels[j]; 
    vars.set("Gas_velocity", names.clone());
    for (int j = 0; j < this.spaceDim; j++)
      names[j] = gasvels[j]; 
    vars.set("Slip_velocity", names.clone());
    return vars;
  }
  
  /**
   * The default vector plot is the liquid velocity whatever spaceDim is passed.
   */
  public String getVectorPlotDefaults(int spaceDim) {
    return "Liquid_velocity";
  }
}
