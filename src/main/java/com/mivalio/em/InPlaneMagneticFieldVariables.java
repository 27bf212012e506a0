/*
 * Registers the symbolic field variables of an in-plane current model with an out-of-plane
 * magnetic field as expression strings, then answers plot queries about them. The constructor
 * reads the equation formulation once and records the result in two flags. It then builds its
 * expressions from application.getAssign names in a fixed order: material coefficients, curl of H,
 * current densities, the electric field per equation entry, norms, energies, power flow and
 * boundary quantities. The plot methods read the same two flags, so their name lists follow the
 * branch the constructor took.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

public class InPlaneMagneticFieldVariables extends AcdcBaseVarData {

  /**
   * True when the formulation string is "H". It selects the time-harmonic branch, with
   * displacement current, complex conjugates and time averages.
   */
  private boolean magneticFormulation;

  /**
   * True when the formulation string is "T". It selects the instantaneous branch. For any other
   * string both flags stay false: no conditional block in the constructor runs, and the plot
   * methods take their non-transient lists.
   */
  private boolean transientFormulation;

  public InPlaneMagneticFieldVariables(Fem fem, ApplMode application, boolean initOn)
    throws FlException {
    super(fem, application, initOn);

    // The application is cast to InPlaneCurrents to read its formulation, so an ApplMode of
    // another type raises ClassCastException here.
    String formulation = ((InPlaneCurrents) application).getEquationFormulation();

    magneticFormulation = formulation.equals("H");
    transientFormulation = formulation.equals("T");
    ConstitutiveRelationElectric constitutiveRelationElectric =
      ConstitutiveRelationElectric.Instance();

    // Number of entries in the equation coefficient set. Per-entry expressions such as E, Q and
    // Qav are arrays of this length, with one string per entry.
    int now = equ.length();

    String[] dim = this.sdim.sDimCompute();
    String outOfPlane = sdim.defaultSDim().getOutOfPlane();
    String curvePlane = sdim.getOutOfPlane();
    boolean isAxiSymmetric = sdim.isAxisymmetric();
    // Sign for the v x B terms. In axisymmetric (r, z) order, v x B with an azimuthal B is (-vz*B,
    // vr*B), so the planar formula below is negated.
    String constant = isAxiSymmetric ? "-1" : "1";
    String plotType = application.getDim()[0];

    ((AcdcApplMode) application).setAssignAndDerivatives("H" + curvePlane, plotType);

    // Components of v x B for a purely out-of-plane B, (c*v1*B, -c*v0*B) with c from constant. For
    // example, planar v = (vx, 0) gives (0, -vx*B). Each component is wrapped in parentheses so
    // that it can be multiplied, negated or prefixed with conj without regrouping.
    String[] bCross = new String[2];
    bCross[0] =
      "(" + constant + "*" + application.getAssign("v" + dim[1]) + "*" +
      application.getAssign("B" + curvePlane) + ")";
    bCross[1] =
      "(-1*" + constant + "*" + application.getAssign("v" + dim[0]) + "*" +
      application.getAssign("B" + curvePlane) + ")";

    // Permittivity and its tensor are registered only in the time-harmonic branch, where
    // displacement current enters the electric field.
    if (magneticFormulation) {
      constitutiveRelationElectric.addVarData(this, equ, application, "epsilonr", dim,
        sdim_max, sdim_max, true, false);
      Anisotropy.addMatrixVarData(this, application, "epsilon", "Permittivity",
        application.getAssign("epsilon0"), "epsilonr", dim, sdim_max, sdim_max);
    }
    ConstitutiveRelationMagnetic.InstanceFaraday().addVarData(this, equ, application, curvePlane,
      outOfPlane, sdim_max, magneticFormulation, "mur", !sdim.isAxisymmetric(), false);
    // Absolute permeability, the product of mu0 and the relative permeability registered by the
    // preceding call.
    addVar("mu", sdim_max, "Permeability", new String[] {
      application.getAssign("mu0") + "*" + application.getAssign("mur") });

    // Derived variables.
    // sigma.
    Anisotropy.addMatrixCoeffVars(application, this, sdim_max, "sigma", 2, nsdims);
    // The scalar sigma reports only the first diagonal entry of the tensor registered just above.
    addVar("sigma", sdim_max, "Electrical_conductivity",
            new String[] { application.getAssign("sigma" + dim[0] + dim[0]) });

    // dVol.
    dvol +=
      (application.getSDimMax() == 2 && !sdim.isAxisymmetric()
        ? "*" + application.getAssign("d") : "");
    // In 2D planar models the integration weight has just been multiplied by the thickness d.
    // Axisymmetric models and other dimensions keep dvol unchanged.
    addVar("dVol", sdim_max, "Volume_integration_contribution", new String[] { dvol });

    // Curl of the out-of-plane magnetic field.
    String curlH1 =
      (isAxiSymmetric ? "-" : "") + plotType + dim[1];
    String curlH2;
    // Axisymmetric curl of an azimuthal H: the z component is H/r + dH/dr, which is singular on
    // the axis. Where the radius tends to zero, the limit 2*dH/dr is used instead, since H/r tends
    // to dH/dr when H is zero on the axis. curlH1 gets a leading minus for the same coordinate
    // order.
    if (isAxiSymmetric) {
      // Division by the radius is wrapped in nojac(...) unless the reference frame tag matches the
      // frame used for derivatives.
      String addOp =
        fem.getReferenceTag().equals(getFrameForDerivatives()) ? "/" + dim[0]
                                                              : "/nojac(" + dim[0] + ")";
      curlH2 =
        "if(" + Em_Util.limesToZero(dim[0]) + "," +
          plotType + dim[0] + "+" + plotType + dim[0] + "," + plotType +
          addOp + "+" + plotType + dim[0] + ")";
    }
    else {
      // Planar curl of an out-of-plane H is (dH/dy, -dH/dx), written as the dependent-variable
      // name followed by the coordinate name.
      curlH2 = "-" + plotType + dim[0];
    }
    addVar("curlH" + dim[0], sdim_max, "Curl_of_magnetic_field_x#" + dim[0],
      new String[] { curlH1 });
    addVar("curlH" + dim[1], sdim_max, "Curl_of_magnetic_field_x#" + dim[1],
      new String[] { curlH2 });
    addVar("depH" + curvePlane, sdim_max, "Magnetic_field_test_variable_x#"
      + curvePlane, new String[] { application.getAssign("H" + curvePlane) });

    // The transient branch registers Je without a phase. Every other case uses the phase-aware
    // vector form.
    if (transientFormulation) {
      addVector("Je", sdim_max, application.getCoeffDescr(sdim_max, "Je"));
    }
    else {
      addVectorWithPhase("Je", sdim_max, application.getCoeffDescr(sdim_max, "Je"));
    }
    addVector("v", sdim_max, application.getCoeffDescr(sdim_max, "v"));

    String sumPowerFlow = "";
    String sumAvPowerFlow = "";
    String expression4OutgoingPowerFlow = "";
    // e, q and qav are filled across the outer component loop. Each entry i collects contributions
    // from every component j before E, Q and Qav are registered.
    String[][] e = new String[sdim_max][now];
    String[] q = new String[now];
    String[] qav = new String[now];
    for (int j = 0; j < sdim_max; j++) {
      // jii sums sigma_ji*E_i (induced current) and jji sums sigma_ji*(v x B)_i (velocity
      // current). Each starts with a leading + that substring(1) strips at registration.
      String jii = "";
      String jji = "";
      for (int i = 0; i < sdim_max; i++) {
        jii +=
          "+" + application.getAssign("sigma" + dim[j] + dim[i]) + "*" +
          application.getAssign("E" + dim[i]);
        jji +=
          "+" + application.getAssign("sigma" + dim[j] + dim[i]) + "*" +
          bCross[i];
      }

      // Current densities.
      addVar("Ji" + dim[j], sdim_max, "Induced_current_density_x#" + dim[j],
        new String[] { jii.substring(1) });
      addVar("Jv" + dim[j], sdim_max, "Velocity_current_density_x#" + dim[j],
        new String[] { jji.substring(1) });

      // n·Po is built term by term for the boundary variable nPo. Po itself is defined later,
      // which works because only assigned names are concatenated here.
      if (transientFormulation) {
        expression4OutgoingPowerFlow += "+" + application.getAssign("n" + dim[j]) + "*" +
          application.getAssign("Po" + dim[j]);
      }
      if (magneticFormulation) {
        addVar("Jd" + dim[j], sdim_max, "Displacement_current_density_x#" +
          dim[j], new String[] { "j" + "*" + application.getAssign("omega") + "*" +
          application.getAssign("D" + dim[j]) });
        setDimension("Jd" + dim[j], sdim_max, "current density");
        // E·conj(D) summed over the components becomes the argument of Weav. n·Poav is summed for
        // the boundary variable nPoav.
        sumPowerFlow += "+" + application.getAssign("E" + dim[j]) + "*conj(" +
          application.getAssign("D" + dim[j]) + ")";
        sumAvPowerFlow += "+" + application.getAssign("n" + dim[j]) + "*" + 
          application.getAssign("Po" + dim[j] + "av");
      }

      for (int i = 0; i < now; i++) {
        // Inverse conductivity tensor of entry i as a flat array, with element (t, j) at
        // t*sdim_max + j.
        String[] sigmainv = Anisotropy.inverse(application, equ, "sigma", sdim_max, i);
        e[j][i] = "";
        // The per-entry accumulators are reset on the first component only. qav opens 0.5*real(
        // here and is closed on the last component below.
        if (j == 0) {
          q[i] = "";
          qav[i] = "0.5*real(";
        }

        // Electric field.
        if (transientFormulation) {
          // Q collects J·E + J·(v x B) + J·sigma^-1·Je. With E = sigma^-1(J - Je) - v x B built
          // below, the sum reduces to J·sigma^-1·J. The Je term is dropped for entries whose sigma
          // is zero.
          q[i] += "+" + application.getAssign("J" + dim[j]) + "*" +
            application.getAssign("E" + dim[j]) + "+" +
            application.getAssign("J" + dim[j]) + "*" + bCross[j];
          String jei = "";
          for (int t = 0; t < sdim_max; t++) {
            if (!sigmainv[t * sdim_max + j].equals("0")) {
              jei += "+" + application.getAssign("J" + dim[j]) + "*" +
                sigmainv[t * sdim_max + j] + "*" +
                application.getAssign("Je" + dim[t]);
              // E_j is the sum over t of inv(t, j)*(J_t - Je_t), skipping zero tensor entries; (v
              // x B)_j is then subtracted after the loop.
              e[j][i] += "+" + sigmainv[t * sdim_max + j] + "*(" +
                application.getAssign("J" + dim[t]) + "-" +
                application.getAssign("Je" + dim[t]) + ")";
            }
          }
          if (!equ.getAssignOrZero("sigma", i).equals("0")) {
            q[i] += jei;
          }
          e[j][i] += "-" + bCross[j];
        }
        if (magneticFormulation) {
          String epsilonrexp = constitutiveRelationElectric.getCoeff(equ).get(i).get();
          // Inverse of the combined conductivity and permittivity tensor for entry i, laid out
          // like sigmainv. The flag tells the helper whether the epsilonr coefficient equals the
          // relation's scalar type in parentheses.
          String[] sigmaepsinv =
            InPlaneCurrents_Util.sigmacInverse(i, equ, application, "sigma",
                    "epsilonr", epsilonrexp.equals("(" +
            constitutiveRelationElectric.getScalarType() + ")"), false);
          // Time-average heating is 0.5*real(J·conj(E) + J·conj(v x B) + ...). bCross already
          // carries parentheses, so conj is prefixed directly.
          qav[i] += "+" + application.getAssign("J" + dim[j]) + "*conj(" +
                    application.getAssign("E" + dim[j]) + ")" + "+" +
                    application.getAssign("J" + dim[j]) + "*conj" + bCross[j];
          String jei = "";
          String curltmp = "";
          for (int t = 0; t < sdim_max; t++) {
            // The Je term is added only where both the inverse-conductivity entry and this entry's
            // Je component are nonzero, which keeps zero products out of the expression.
            if (!sigmainv[t * sdim_max + j].equals("0") &&
              !equ.get("Je").get(i).getPlain(t, 0).equals("0")) {
              jei += "+" + application.getAssign("J" + dim[j]) + "*conj(" +
                sigmainv[t * sdim_max + j] + "*" +
                application.getAssign("Je" + dim[t]) + ")";
            }
            // E_j is the sum over t of inv(t, j)*(J_t minus the computeJomegaP term), minus the
            // sum over t and k of inv(t, j)*sigma_tk*(v x B)_k, where inv is the combined inverse.
            curltmp += "+" + sigmaepsinv[t * sdim_max + j] + "*(" +
              application.getAssign("J" + dim[t]) + "-" +
              Em_Util.computeJomegaP(equ, application, i, dim[t], false) + ")";
            for (int k = 0; k < sdim_max; k++) {
              curltmp += "-" + sigmaepsinv[t * sdim_max + j] + "*" +
                application.getAssign("sigma" + dim[t] + dim[k]) + "*" + bCross[k];
            }
          }
          if (!equ.getAssignOrZero("sigma", i).equals("0")) {
            qav[i] += jei;
          }
          e[j][i] += curltmp;
        }
        if (j == sdim_max - 1) {
          qav[i] += ")";
        }
      }
      // E is registered with one expression per equation entry, so entries can carry different
      // tensors.
      addVar("E" + dim[j], sdim_max, "Electric_field_x#" + dim[j], e[j]);
    }

    if (magneticFormulation) {

      // D.
      addNorm(application, "D", "Electric_displacement", dim);

      // P.
      addNorm(application, "P", "Electric_polarization", dim);

      // Dr.
      addNorm(application, "Dr", "Remanent_displacement", dim);

      // Jd.
      addNorm(application, "Jd", "Displacement_current_density", dim);

      // Poav.
      addNorm(application, sdim_max, "Po", "av", "Power_flow_time_average", dim);

    }
    // E.
    addNorm(application, "E", "Electric_field", dim);

    // v.
    addNorm(application, "v", "Velocity", dim);

    // Je.
    addNorm(application, "Je", "External_current_density", dim);

    // Ji.
    addNorm(application, "Ji", "Induced_current_density", dim);

    // Jv.
    addNorm(application, "Jv", "Velocity_current_density", dim);

    // J.
    addNorm(application, "J", "Total_current_density", dim);

    if (transientFormulation) {

      // Po.
      addNorm(application, "Po", "Power_flow", dim);
    }

    addVar(
      "normH",
      sdim_max,
      "Magnetic_field_norm",
      new String[] { "abs(" + application.getAssign("H" + curvePlane) + ")" });
    addVar("normB", sdim_max, "Magnetic_flux_density_norm", new String[] { "abs("
      + application.getAssign("B" + curvePlane) + ")" });

    // The total current density is defined as the curl of H. The E expressions above refer to this
    // J, while Ji, Jv and Je stay separate quantities.
    addVar("J" + dim[0], sdim_max, "Total_current_density_x#" + dim[0],
      new String[] { application.getAssign("curlH" + dim[0]) });
    addVar("J" + dim[1], sdim_max, "Total_current_density_x#" + dim[1],
      new String[] { application.getAssign("curlH" + dim[1]) });

    if (transientFormulation) {
      // Instantaneous magnetic energy is 0.5*B*H. This branch has no electric energy term, so W
      // equals Wm.
      addVar("Wm", sdim_max, "Magnetic_energy_density", new String[] { "0.5*" +
        application.getAssign("B" + curvePlane) + "*" +
        application.getAssign("H" + curvePlane) });
      addVar("W", sdim_max, "Total_energy_density", new String[] { application
        .getAssign("Wm") });
      addVar("Q", sdim_max, "Resistive_heating", q);

      // Po.
      if (isAxiSymmetric) {
        // Po = E x H for an out-of-plane H. In the planar case this is (Ey*H, -Ex*H); the
        // axisymmetric case flips both signs, matching the coordinate order used for bCross.
        addVar("Po" + dim[0], sdim_max,
          "Power_flow_x#" + dim[0], new String[] { "-" + application.getAssign ("E"
          + dim[1]) + "*" +
          application.getAssign("H" + curvePlane) });
        addVar("Po" + dim[1], sdim_max,
          "Power_flow_x#" + dim[1], new String[] {
          application.getAssign ("E" + dim[0]) + "*" +
          application.getAssign("H" + curvePlane) });
      }
      else {
        addVar("Po" + dim[0], sdim_max,
          "Power_flow_x#" + dim[0], new String[] {
          application.getAssign("E" + dim[1]) + "*" + plotType });
        addVar("Po" + dim[1], sdim_max,
          "Power_flow_x#" + dim[1], new String[] { "-" + application.getAssign
          ("E" + dim[0])
                  + "*" + plotType });
      }
    }

    if (magneticFormulation) {
      // Wav.
      addVar("Wmav", sdim_max, "Magnetic_energy_density_time_average",
        new String[] { "0.25*real(" + application.getAssign("H" + curvePlane) + "*conj(" +
        application.getAssign("B" + curvePlane) + "))" });
      addVar("Weav", sdim_max, "Electric_energy_density_time_average",
        new String[] { "0.25*real(" + sumPowerFlow.substring(1) + ")" });
      addVar("Wav", sdim_max, "Total_energy_density_time_average",
        new String[] { application.getAssign("Weav") + "+" +
        application.getAssign("Wmav") });
      addVar("Qav", sdim_max, "Resistive_heating_time_average", qav);

      // Poav.
      if (isAxiSymmetric) {
        addVar("Po" + dim[0] + "av", sdim_max,
          "Power_flow_time_average_x#" + dim[0], new String[] { "-0.5*real(" + application.getAssign
          ("E" + dim[1]) +
                  "*conj(" + application.getAssign("H" + curvePlane) + "))" });
        addVar("Po" + dim[1] + "av", sdim_max,
          "Power_flow_time_average_x#" + dim[1], new String[] { "0.5*real(" + application.getAssign("E"
          + dim[0]) +
                  "*conj(" + application.getAssign("H" + curvePlane) + "))" });
      }
      else {
        addVar("Po" + dim[0] + "av", sdim_max,
          "Power_flow_time_average_x#" + dim[0], new String[] { "0.5*real(" + application.getAssign("E"
          + dim[1]) +
                  "*conj(" + plotType + "))" });
        addVar("Po" + dim[1] + "av", sdim_max,
          "Power_flow_time_average_x#" + dim[1], new String[] { "-0.5*real("
          + application.getAssign("E" + dim[0]) + "*conj(" + plotType + "))" });
      }
    }

    // Surface coefficients.
    dvolbnd +=
      (application.getSDimMax() == 2 && !sdim.isAxisymmetric() ? "*" +
        application.getAssign("d") : "");
    // The boundary weight gets the same thickness scaling as dvol.
    addVar("dVolbnd", sdim_max - 1, "Volume_integration_contribution", new String[] { dvolbnd });

    addVector("E0", sdim_max-1, application.getCoeffDescr(sdim_max-1, "E0"));
    if (magneticFormulation) {
      Anisotropy.addMatrixCoeffVars(application, this, sdim_max-1, "sigmabnd", 2, nsdims);
      // As in the domain, the scalar boundary conductivity and permittivity report only the first
      // diagonal tensor entry.
      addVar("sigmabnd", sdim_max-1, "Electrical_conductivity",
              new String[] { application.getAssign("sigmabnd" + dim[0]+dim[0]) });

      Anisotropy.addMatrixCoeffVars(application, this, sdim_max-1, "epsilonrbnd", 2, nsdims);
      addVar("epsilonrbnd", sdim_max-1, "Relative_permittivity",
              new String[] { application.getAssign("epsilonrbnd" + dim[0]+dim[0]) });
      // nPoav and nPo reuse the sums gathered in the component loop, with the leading + stripped.
      addVar("nPoav", sdim_max - 1, "Power_outflow_time_average", new String[] {
              sumAvPowerFlow.substring(1) });
    }
    if (transientFormulation) {
      addVar("nPo", sdim_max - 1, "Power_outflow", new String[] { expression4OutgoingPowerFlow.substring
              (1) });
    }
  }

  /**
   * Maps each descriptive vector name to its component variable names on the domain dimension; any
   * other dimension gets an empty set. derVecsVarnames must stay index-aligned with
   * getVectorPlotFieldNames, so index 0 pairs Electric_field with E.
   */
  public Variables getVectorPlotData(int dim) {
    try {
      String[] fields = new String[sdim_max];
      String[] sdim = this.sdim.sDimCompute();

      Variables v = new Variables();
      String[] derVecs = getVectorPlotFieldNames();
      String[] derVecsVarnames;
      if (transientFormulation) {
        derVecsVarnames =
          new String[] { "Electric_field", "Induced_current_density",
            "Velocity_current_density", "External_current_density",
            "Total_current_density", "Velocity", "Power_flow" };
      }
      else {
        derVecsVarnames =
          new String[] { "Electric_field", "Electric_displacement",
            "Electric_polarization", "Remanent_displacement",
            "Induced_current_density", "Velocity_current_density",
            "Displacement_current_density", "External_current_density",
            "Total_current_density", "Velocity" };
      }
      if (dim == sdim_max) {
        for (int i = 0; i < derVecs.length; i++) {
          for (int j = 0; j < sdim_max; j++) {
            fields[j] = derVecs[i] + sdim[j];
          }
          // fields is reused on every pass, so a copy is stored.
          v.set(derVecsVarnames[i], fields.clone());
        }
        if (!transientFormulation) {
          // The time-average power flow has a suffix after the coordinate, so it does not fit the
          // prefix-plus-coordinate pattern of the loop.
          v.set("Power_flow_time_average", new String[] { "Po" + sdim[0] + "av",
            "Po" + sdim[1] + "av" });
        }
      }
      return v;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Prefixes of the vector variables offered for plotting, one list per branch. Their order must
   * match the descriptive names in getVectorPlotData.
   */
  private String[] getVectorPlotFieldNames() {

    String[] derVecs = null;
    if (transientFormulation) {
      derVecs = new String[] { "E", "Ji", "Jv", "Je", "J", "v", "Po" };
    }
    else {
      derVecs =
        new String[] { "E", "D", "P", "Dr", "Ji", "Jv", "Jd", "Je", "J", "v" };
    }
    return derVecs;
  }

  /**
   * The default vector plot is the total current density on domains; other dimensions have no
   * default.
   */
  public String getVectorPlotDefaults(int dim) {
    if (dim == sdim_max) {
      return "Total_current_density";
    }
    return null;
  }

  public boolean hasInfiniteElements() {
    return false;
  }

  /**
   * Lists the dependent variable first. On domains it then adds the scalar coefficients and
   * energies and every vector component with its norm name; on boundaries it adds the power
   * outflow. Other dimensions get only the dependent variable.
   */
  public String[] getScalarPlotNames(int dim) {
    FlStringList names = new FlStringList();
    String[] derVecs = getVectorPlotFieldNames();
    String dim0 = app.getDim()[0];
    String[] sdim = this.sdim.sDimCompute();
    String outOfPlane = this.sdim.defaultSDim().getOutOfPlane();
    String curvePlane = this.sdim.getOutOfPlane();

    names.add(dim0);
    if (dim == sdim_max) {
      if (transientFormulation) {
        names.addAll(new String[] { "mur", "sigma", "Wm", "Q",
          "B" + curvePlane, "M" + outOfPlane, "Br" + outOfPlane, "normH",
          "normB" });
      } else {
        names.addAll(new String[] { "mur", "epsilonr", "sigma", "Wmav", "Weav",
          "Wav", "Qav", "B" + curvePlane, "M" + outOfPlane, "Br" + outOfPlane,
          "normH", "normB" });
      }
      for (int i = 0; i < derVecs.length; i++) {
        for (int j = 0; j < sdim_max; j++) {
          names.add(derVecs[i] + sdim[j]);
        }
        names.add("norm" + derVecs[i]);
      }
      if (!transientFormulation) {
        names.addAll(new String[] { "Po" + sdim[0] + "av", "Po" + sdim[1] + "av",
          "normPoav" });
      }
    }
    if (dim == sdim_max - 1) {
      if (transientFormulation) {
        names.add("nPo");
      } else {
        names.add("nPoav");
      }
    }
    return names.toArray();
  }

  public String getScalarPlotDefaults(int dim) {
    return app.getDim()[0];
  }

  /**
   * Describes the dependent variable as the out-of-plane magnetic field and gives weak constraint
   * variables the voltage dimension.
   */
  public Variables getDimDescr() {
    Variables vars = new Variables();
    vars.set(app.getDim()[0], "", "Magnetic_field_x#" + sdim.getOutOfPlane());
    vars.setDimension(app.getDim()[0], "magnetic field");

    // Weak constraints.
    setWeakContraintDims(vars, "voltage");

    return vars;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so no check happens at run time and the throwable leaves unchanged.
    // The RuntimeException return type lets callers write throw sneakyThrow(...), though the
    // method never returns normally.
    throw (T) thrown;
  }
}
