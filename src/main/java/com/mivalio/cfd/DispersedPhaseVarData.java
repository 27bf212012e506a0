/*
 * Builds the derived variables for a mixture model of a dispersed phase carried in a continuous
 * fluid. The constructor reads the mode's dependent-variable names, per-domain model choices and
 * assigned names, and registers each quantity as a text expression through addVar and
 * setDimension. It builds per-domain slip, drag, Reynolds number, viscosity and mass-transfer
 * expressions first, then phase velocities and their magnitudes, then equation residuals from
 * ASCompute, then turbulence variables. The dependent-variable array is read by position: velocity
 * components, pressure, dispersed volume fraction, squared slip velocity, two turbulence slots,
 * and number density last. The other methods describe these variables and pick plot defaults,
 * using the spatialDim set by the constructor.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

import java.util.ArrayList;

public class DispersedPhaseVarData extends VarData {

  private int spatialDim;

  public DispersedPhaseVarData(Fem fem_, ApplMode mode, boolean createSol) {
    super(fem_, mode, createSol);

    spatialDim = mode.getSDimMax();

    String[] sdim = mode.getSDim().sDimCompute();
    String radialAxis = mode.getSDim().getRadialAxis();
    boolean isAxisym = mode.getSDim().isAxisymmetric();
    String[] dim = mode.getDim();

    // nlp is 2 when the "interfacial" property is "on"; that value gates both the interfacial-area
    // variable and the number-density residual.
    int nlp = mode.getProp("interfacial").equals("on") ? 2 : 1;
    // startScalars indexes the dispersed volume fraction, one past pressure; in 2D the velocities
    // are 0 and 1, pressure is 2 and the fraction is 3.
    int startScalars = spatialDim + 1;

    String[] x = spatialDim > 2 ? new String[]{dim[0], dim[1], dim[2]} :
        new String[]{dim[0], dim[1]};

    // ld is the slot two past the volume fraction; it is used as the log of turbulent kinetic
    // energy in the k-epsilon source term.
    String ld = dim[startScalars + 2];

    addVector("g", spatialDim, "Gravity"); // Gravity
    addVector("F", spatialDim, "Volume_force"); // Volume force

    addVector("uslipud", spatialDim, "Slip_velocity");

    // phic is one minus the dispersed fraction, and rho then weights each phase density by its own
    // fraction.
    addVar("phic", spatialDim, "Volume_fraction_of_continuous_phase",
           new String[]{"1-" + dim[startScalars]});
    addVar("rho", spatialDim, "Mixture_density",
           new String[]{
           mode.getAssign("phic") + "*" + mode.getAssign("rhoc") + "+" +
           dim[startScalars] + "*" + mode.getAssign("rhod")});
    addVar("cd", spatialDim, "Mass_fraction_of_dispersed_phase",
           new String[]{dim[startScalars] + "*" + mode.getAssign("rhod") +
           "/" + mode.getAssign("rho")});

    Coeff slipLType = getEqu(spatialDim).get("slipLtype");
    Coeff slipSType = getEqu(spatialDim).get("slipStype");
    Coeff viscLType = getEqu(spatialDim).get("viscLtype");
    Coeff viscSType = getEqu(spatialDim).get("viscStype");
    Coeff dispType = getEqu(spatialDim).get("disptype");
    Coeff masstype = getEqu(spatialDim).get("masstype");
    String slipType, viscType, massType;

    // Each array holds one expression per domain, sized by the viscStype coefficient; slip has one
    // row per velocity component.
    String[] Rep = FlApiUtil.zeroStringArray(viscSType.length());
    String[] Cdrag = FlApiUtil.zeroStringArray(viscSType.length());
    String[][] slip = FlApiUtil.zeroStringArray(spatialDim, viscSType.length());
    String[] eta = FlApiUtil.zeroStringArray(viscSType.length());
    String[] masstransfer = FlApiUtil.zeroStringArray(viscSType.length());
    String[] a = FlApiUtil.zeroStringArray(viscSType.length());

    for (int i = 0; i < viscSType.length(); i++) {
      // A liquid dispersed phase takes the liquid slip and viscosity choices; any other type takes
      // the solid ones.
      if (dispType.get(i).getPlain(0,0).equals("liquid")) {
        slipType = slipLType.get(i).getPlain(0,0);
        viscType = viscLType.get(i).getPlain(0,0);
      }
      else {
        slipType = slipSType.get(i).getPlain(0,0);
        viscType = viscSType.get(i).getPlain(0,0);
      }
      massType = masstype.get(i).getPlain(0,0);

      for (int j = 0; j < spatialDim; j++) {
      
        // For liquid drops, "HR" multiplies the base slip coefficient by
        // (1+etac/etad)/(1+2/3*etac/etad) and divides Cdrag by that same ratio; Rep is unchanged.
        if (dispType.get(i).getPlain(0,0).equals("liquid") && slipType.equals("HR"))
        {
          slip[j][i] = "-(" + mode.getAssign("rho") + "-" +
                       mode.getAssign("rhod") + ")*" + mode.getAssign("diam") +
                       "^2/(18*" + mode.getAssign("rho") + "*" +
                       mode.getAssign("eta") + ")*(1+" + mode.getAssign("etac") +
                       "/" + mode.getAssign("etad") + ")/(1+2/3*" +
                       mode.getAssign("etac") + "/" + mode.getAssign("etad") +
                       ")";

          Cdrag[i] = "24/" + mode.getAssign("Rep") + "*(1+2/3*" +
                     mode.getAssign("etac") + "/" + mode.getAssign("etad") +
                     ")/(1+" + mode.getAssign("etac") + "/" +
                     mode.getAssign("etad") + ")";
          Rep[i] = mode.getAssign("diam") + "*" + mode.getAssign("rhoc") + "*" +
                       mode.getAssign("Uslip") + "/" + mode.getAssign("eta");
        }
        else if (slipType.equals("HR")) {
          slip[j][i] = "-(" + mode.getAssign("rho") + "-" +
                       mode.getAssign("rhod") + ")*" + mode.getAssign("diam") +
                       "^2/(18*" + mode.getAssign("rho") + "*" +
                       mode.getAssign("eta") + ")";
          Cdrag[i] = "24/" + mode.getAssign("Rep");
          Rep[i] = mode.getAssign("diam") + "*" + mode.getAssign("rhoc") + "*" +
              mode.getAssign("Uslip") + "/" + mode.getAssign("eta");
        }
        else if (slipType.equals("SN")) {
          // The "SN" coefficient is sqrt of the squared-slip variable, times the sign of
          // (rho-rhod), over the pressure-gradient magnitude; with pressure p in 2D it ends
          // "sqrt(+px^2+py^2+eps)".
          slip[j][i] = "-sqrt(abs(" + dim[startScalars + 1] + "))*(" +
                       mode.getAssign("rho") + "-" +
                       mode.getAssign("rhod") + ")/abs(" + mode.getAssign("rho") + "-" +
                       mode.getAssign("rhod") + ")/sqrt(";
          for (int k = 0; k < spatialDim; k++) {
            slip[j][i] += "+" + dim[spatialDim] + sdim[k] + "^2";
          }
          slip[j][i] += "+eps)";
          Rep[i] = mode.getAssign("diam") + "*" + mode.getAssign("rhoc") + "/" +
                   mode.getAssign("eta") + "*sqrt(abs(" + dim[startScalars + 1] + "))";
          // The drag coefficient grows from 24/Rep by a Rep^0.687 term and is floored at 0.44 by
          // max.
          Cdrag[i] = "nojac(max(24/" + mode.getAssign("Rep") + "*(1+0.15*" +
                     mode.getAssign("Rep") + "^0.687),0.44))";
        }
      
        // "userdef" replaces the built coefficient with the user's component. Other types multiply
        // it by the pressure-derivative component, so slip_j is coefficient times dp/dx_j. A type
        // matching no branch multiplies the initial zeroStringArray entry.
        if (slipType.equals("userdef")) {
          // Use the user defined slip velocity
          slip[j][i] = mode.getAssign("uslipud" + sdim[j]);
        }
        else {
          slip[j][i] += "*" + dim[spatialDim] + sdim[j];
        }
      }
      
      if (viscType.equals("krieger")) {
        // The closing parenthesis added after the liquid check ends the exponent, so for liquids
        // the factor (etad+0.4*etac)/(etad+etac) scales the exponent -2.5*phimax, not the base.
        eta[i] = mode.getAssign("etac") + "*(max((1-" + dim[startScalars] + "/" +
                 mode.getAssign("phimax") + "),eps))^(-2.5*" +
                 mode.getAssign("phimax");
        if (dispType.get(i).getPlain(0,0).equals("liquid")) {
          eta[i] += "*(" + mode.getAssign("etad") + "+0.4*" +
              mode.getAssign("etac") + ")/(" + mode.getAssign("etad") + "+" +
              mode.getAssign("etac") + ")";
        }
        eta[i] += ")";
      }
      else if (viscType.equals("vol") ) {
        // "vol" blends the two viscosities linearly by volume fraction.
        eta[i] = dim[startScalars] + "*" + mode.getAssign("etad") +
            "+(1-" + dim[startScalars] + ")*" + mode.getAssign("etac");
      }
      if (massType.equals("twofilm")) {
        masstransfer[i] = mode.getAssign("kc") + "*(" + mode.getAssign("concd") +
                  "-" + mode.getAssign("concc") + ")*" + mode.getAssign("M") +
                  "*" + mode.getAssign("a");
        // Interfacial area per volume comes from the number density (last dependent variable) and
        // the volume fraction; eps keeps each abs term above zero before the fractional power.
        a[i] = "(abs(4*" + dim[dim.length-1] + "*pi)+eps)^(1/3)*(abs(3*"+ dim[startScalars] +")+eps)^(2/3)";
      }
      else if (massType.equals("userdef"))
        masstransfer[i] = mode.getAssign("masstransud");
    }

    // Particle Reynolds number, drag coefficient, viscosity and mass transfer rate
    addVar("Rep", spatialDim, "Particle_Reynolds_number", Rep);
    addVar("Cdrag", spatialDim, "Drag_coefficient", Cdrag);
    addVar("eta", spatialDim, "Dynamic_viscosity", eta);
    addVar("masstrans", spatialDim, "Mass_transfer_rate", masstransfer);
    
    setDimension("Rep", spatialDim, "dimensionsless");
    setDimension("Cdrag", spatialDim, "dimensionsless");
    setDimension("masstrans", spatialDim, "reaction rate");
    
    // The area expressions are built for every twofilm domain but registered only with the
    // interfacial option.
    if (nlp == 2) {
      addVar("a", spatialDim, "Interfacial_area/volume", a);
      setDimension("a", spatialDim, "1/length");
    }
    

    // These name tables have three entries, so spatialDim must be at most 3.
    String[] dd = {"ud","vd","wd"};
    String[] dc = {"uc","vc","wc"};
    String[] us = {"uslip","vslip", "wslip"};
    // Each magnitude string opens "sqrt(", gains "+term^2" per component and is closed after the
    // loop, e.g. "sqrt(+uc^2+vc^2)" in 2D.
    String sq0 = "sqrt(";
    String sqd = "sqrt(";
    String sqs = "sqrt(";
    String sqv = "sqrt(";
    for (int i = 0; i < spatialDim; i++) {
      addVar(us[i], spatialDim, "Slip_velocity#" + sdim[i], slip[i]);
      setDimension(us[i], spatialDim, "speed");
      // Dispersed velocity is mixture velocity plus (1-cd) times slip; k-epsilon subtracts Dmd
      // times the fraction gradient over (fraction+eps).
      String dis = dim[i] + "+(1-" + mode.getAssign("cd") + ")*" +
          mode.getAssign(us[i]);
      if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
        dis = dis + "-" + mode.getAssign("Dmd") + "*" + dim[startScalars] +
            sdim[i] + "/(" + dim[startScalars] + "+eps)";
      }
      addVar(dd[i], spatialDim, "Dispersed_phase_velocity_x#" + sdim[i],
           new String[]{dis});
      // Continuous velocity inverts the mass-weighted mixture, (u - cd*ud)/(1-cd), using the
      // dispersed name registered just above.
      addVar(dc[i], spatialDim, "Continuous_phase_velocity_x#" + sdim[i],
           new String[]{
           "(" + dim[i] + "-" + mode.getAssign("cd") + "*" + mode.getAssign(dd[i]) +
           ")/(1-" + mode.getAssign("cd") + ")"});
      sq0 += "+" + mode.getAssign(dc[i]) + "^2";
      sqd += "+" + mode.getAssign(dd[i]) + "^2";
      sqs += "+" + mode.getAssign(us[i]) + "^2";
      sqv += "+" + dim[i] + "^2";
    }
    addVar("Ud", spatialDim, "Dispersed_phase_velocity_field",
           new String[]{sqd + ")"});
    addVar("Uc", spatialDim, "Continuous_phase_velocity_field",
           new String[]{sq0 + ")"});
    addVar("Uslip", spatialDim, "Slip_velocity",
           new String[]{sqs + ")"});
    addVar("U", spatialDim, "Mixture_velocity_field",
           new String[]{sqv + ")"});
    
    // Dmd = etaT/(rho*sigmaT) exists only under k-epsilon, the same case in which the dispersed
    // velocity refers to it.
    if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
      addVar("Dmd", spatialDim, "Turbulent_dispersed_phase_diffusion",
             new String[]{mode.getAssign("etaT") + "/(" + mode.getAssign("rho") +  
                              "*" + mode.getAssign("sigmaT") + ")"});
    }

    // Momentum residuals use eta, plus etaT under k-epsilon.
    String addViscCompute = mode.getAssign("eta");
    if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
      addViscCompute += "+" + mode.getAssign("etaT");
    }
    String density = mode.getAssign("rho");
    
    for (int i = 0; i < spatialDim; i++) {
      String src = "0";
      // In axisymmetric mode the first (radial) component gets no volume-force or gravity term.
      if (!(isAxisym && i == 0)) {
        src += "+(" + mode.getAssign("F" + sdim[i]) + "+" +
                density + "*" +
                mode.getAssign("g" + sdim[i]) + ")";
      }
      if (((CfdApplMode)mode).getTurbulenceModel().equals("k-epsilon")) {
        // Since ld holds log k, this adds the gradient of 2/3*rho*k.
        src += "+d(2/3*" + density + "*exp(" + ld + ")," + sdim[i] + ")";
      }
      String time = "0";
      // A time-dependent analysis passes the time-derivative name, such as "ut"; otherwise the
      // time term is "0".
      if (mode.getAnalysisProp().equals("time"))
        time = x[i] + "t";
      String[] expr = ASCompute.getEquExpr((CfdApplMode)mode, i, x,
              dim[spatialDim], sdim, "(" + addViscCompute + ")", src, radialAxis, density, time);
      addVar("res_" + dim[i], spatialDim, "Equation_residual_for_C#" + dim[i],
             new String[]{expr[0]});
      setDimension("res_" + dim[i], spatialDim, "pressure");
      // From here dd holds radialAxis times each dispersed velocity; the scalar residuals below
      // need this weighted form, while the names registered earlier stay plain.
      dd[i] = radialAxis + "*" + mode.getAssign(dd[i]);
    }
    // The volume-fraction residual is convected by the dispersed velocity, has source
    // radialAxis*masstrans/rho, and is scaled overall by radialAxis.
    addVar("res_" + dim[startScalars], spatialDim, "Equation_residual_for_C#" + dim[startScalars],
           new String[]{radialAxis + "*" +
                        ASCompute.getEquScalarExpr(mode, dd, dim[startScalars],
                                                   sdim, radialAxis + "*" +
                                                   mode.getAssign("masstrans") +
                                                   "/" + density)});

    if (nlp == 2) {
      // Number density uses the same dispersed convection with a zero source.
      addVar("res_" + dim[dim.length-1], spatialDim, "Equation_residual_for_C#" + dim[dim.length-1],
             new String[]{radialAxis + "*" +
                        ASCompute.getEquScalarExpr(mode, dd, dim[dim.length-1],
                                                   sdim, "0")});
    }
    
    for (int i = 0; i < spatialDim; i++) {
      // Each convective-field component is radialAxis*rho times the mixture velocity component.
      addVar("beta_" + sdim[i], spatialDim, "Convective_field_x#" +
             sdim[i], new String[]{radialAxis + "*(" + mode.getAssign("rho") +
                                   "*" + x[i] + ")"});
    }

    NavierStokes_Util.turbVar(mode, this, mode.getAssign("rho"), mode.getAssign("eta"),
                              "0", "0");
  }

  public Variables getDimDescr() {
    String[] dim = app.getDim();
    String[] sdims = app.getSDim().sDimCompute();
    // In axisymmetric mode axi adds one to the first base-dimension power of every entry below.
    int axi = app.getSDim().isAxisymmetric() ? 1 : 0;
    Variables vtmp = new Variables();
    // a collects one base-dimension power array per dependent variable, in order; the loop at the
    // end gives the i-th multiplier the i-th array, so the order must match and there must be no
    // more multipliers than entries.
    ArrayList a = new ArrayList();

    // Velocity
    for (int i = 0; i < spatialDim; i++) {
      vtmp.set(dim[i], "","Mixture_velocity_x#" + sdims[i]);
      vtmp.setDimension(dim[i], "speed");
      a.add(new int[]{-1 + axi, 1, -2, 0, 0, 0, 0, 0});
    }
    // Pressure
    vtmp.set(dim[spatialDim], "", "Pressure");
    vtmp.setDimension(dim[spatialDim], "pressure");
    a.add(new int[]{0, 0, 0, 0, 0, 0, 0, 0});
    
    //Dispersed Phase Volume Fraction
    vtmp.set(dim[spatialDim + 1], "", "Volume_fraction_of_dispersed_phase");
    vtmp.setDimension(dim[spatialDim + 1], "dimensionsless");
    a.add(new int[]{1 + axi, 0, -1, 0, 0, 0, 0, 0});

    // slip velocity squared
    vtmp.set(dim[spatialDim + 2], "", "Squared_slip_velocity");
    vtmp.setDimension(dim[spatialDim + 2], "speed");
    a.add(new int[]{-2 + axi, 1, -1, 0, 0, 0, 0, 0});

    String ld = dim[spatialDim + 3];
    String le = dim[spatialDim + 4];

    // The two turbulence slots are read in every case, but they are described and given power
    // arrays only under k-epsilon.
    if (((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon")) {
      vtmp.set(ld, "", "Log_of_turbulent_kinetic_energy");
      vtmp.setDimension(ld, "dimensionsless");
      a.add(new int[]{-2 + axi, 1, -1, 0, 0, 0, 0, 0});
      vtmp.set(le, "", "Log_of_turbulent_dissipation_rate");
      vtmp.setDimension(le, "dimensionsless");
      a.add(new int[]{-2 + axi, 1, -1, 0, 0, 0, 0, 0});
    }
    
    // Number density
    vtmp.set(dim[dim.length-1], "", "Number_density");
    vtmp.setDimension(dim[dim.length-1], "1/volume");
    a.add(new int[]{-2 + axi, 0, -1, 0, 0, 0, 0, 0});  
    
    // Lagrange multipliers for weak constraints
    String[] weakLE = app.getProp("weakconstr").dimCompute(app, spatialDim - 1);
    for(int i = 0; i < weakLE.length; i++){
        vtmp.set(weakLE[i],"", "Lagrange_multiplier");        
        vtmp.setBaseDimPowers(weakLE[i], (int[]) a.get(i));
    }
        
    return vtmp;
  }


  public String getScalarPlotDefaults (int mode) {
    String[] dim = getEqu(spatialDim).dimCompute();

    // The default scalar plot is the dispersed volume fraction, one past pressure.
    return dim[spatialDim + 1];
  }

  public String[] getScalarPlotNames (int mode) {

    // The list is the four speed magnitudes, then every dependent variable, then viscosity,
    // density and continuous fraction.
    String[] dim = getEqu(spatialDim).dimCompute();

    FlStringList a = new FlStringList();

    a.add("U");
    a.add("Ud");
    a.add("Uc");
    a.add("Uslip");

    for (int i = 0; i < dim.length; i++) {
      a.add(dim[i]);
    }
    a.add("eta");
    a.add("rho");
    a.add("phic");

    return a.toArray();
  }

  public Variables getVectorPlotData (int mode) {
    Variables out = null;
    try {
      String[] dim = getEqu(spatialDim).dimCompute();
      out = new Variables();

      String[] dd = {"ud","vd","wd"};
      String[] dc = {"uc","vc","wc"};
      String[] us = {"uslip","vslip", "wslip"};

      // buff is reused for all four fields, so each one is stored as a clone that later writes
      // cannot change.
      String[] buff = new String[spatialDim];
      // Mixture velocity variables
      for (int j = 0; j < spatialDim; j++) {
        buff[j] = dim[j];
      }
      out.set("Mixture_velocity_field", buff.clone());

      // Dispersed phase velocity variables
      for (int j = 0; j < spatialDim; j++) {
        buff[j] = dd[j];
      }
      out.set("Dispersed_phase_velocity_field", buff.clone());
  
      // Continuous phase velocity variables
      for (int j = 0; j < spatialDim; j++) {
        buff[j] = dc[j];
      }
      out.set("Continuous_phase_velocity_field", buff.clone());
  
      // Slip velocity variables
      for (int j = 0; j < spatialDim; j++) {
        buff[j] = us[j];
      }
      out.set("Slip_velocity", buff.clone());
    }
    catch (Throwable t) {
      // Any throwable is passed on as is; the throw keyword tells the compiler this path ends.
      throw sneakyThrow(t);
    }

    return out;
  }

  public String getVectorPlotDefaults (int mode) {
    // This key matches the first entry set by getVectorPlotData.
    return "Mixture_velocity_field";
  }

  // Rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased and unchecked, so it never fails here, and the method never returns
    // normally.
    throw (T) thrown;
  }

}
