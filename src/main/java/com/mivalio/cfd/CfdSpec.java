/*
 * Registers the named coefficients of a flow application mode with the AppSpec it extends, one
 * protected method per physics feature. Each method calls add with an index: most entries go under
 * the passed index and a second group under that index minus one, so which group a coefficient
 * lands in depends on that first argument. Several methods read the mode's spatial dimension
 * object for coordinate names and its properties to decide which optional groups to add, and
 * addFluidCoeffs and addStabilizationCoeffs chain into the turbulence, level-set and weakly
 * compressible helpers.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.EmptyStringScalarCoeffSpec;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.InitUnitCoeffSpec;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;

public class CfdSpec extends AppSpec {

  public CfdSpec(int sdim, int ndim) {
    super(sdim, ndim);
  }

  /**
   * All four density entries go under the same index; rhofcnTname uses an empty-string scalar spec
   * rather than a description-plus-unit pair.
   */
  protected void addDensityCoeffs(CfdApplMode cfdapplmode, int sdim, int ndim) {
    add(sdim, "kappadv", "Dilatational_viscosity", "viscosity");
    add(sdim, "rhofcnp", "Density_is_a_function_of_pressure");
    add(sdim, "rhofcnT", "Density_is_a_function_of_temperature");
    add(sdim, "rhofcnTname", new EmptyStringScalarCoeffSpec("Name_of_temperature_variable"));
  }


  protected void addPorousCoeffs(CfdApplMode cfdapplmode, int i, int ndim) {
    // Permeability gets an anonymous ScalarCoeffSpec whose isVariable reports false, unlike the
    // plain add calls that only pass a description; it is then registered under key k with the
    // permeability unit.
    ScalarCoeffSpec scoeffspec = new ScalarCoeffSpec("Permeability") {
      public boolean isVariable() {
        return false;
      }
    };

    add(i, "kappadv", "Dilatational_viscosity", "viscosity");
    add(i, "epsilonp", "Porosity", UnitSystem.DIMENSIONLESS);
    add(i, "k", scoeffspec, "permeability");
    add(i, "Q", "Source_term", "reaction rate");
    add(i, "brinkmaneqns", "Flow_in_porous_media_(Brinkman_equations)");
  }

  protected void addLaminarInflowCoeffs(CfdApplMode cfdapplmode, int i, int ndim) {
    // Every entry here goes under i - 1. V0's description appends the mode's sdim type name, and
    // its unit is given as an explicit base-dimension power array rather than a unit name.
    add(i - 1, "U0", "Laminar_average_velocity", "speed");
    add(i - 1, "V0", "Laminar_volume_flow_" + cfdapplmode.getSDim().getSDimType(), new int[]{3, 0, -1, 0, 0, 0, 0, 0});
    add(i - 1, "p0_entr", "Entrance_pressure", "pressure");
    add(i - 1, "Lentr", "Entrance_length", "length");
    add(i - 1, "p0_exit", "Exit_pressure", "pressure");
    add(i - 1, "Lexit", "Exit_length", "length");
    add(i - 1, "flowtype", new ScalarCoeffSpec());
    add(i - 1, "constr0", new ScalarCoeffSpec());
  }

  protected void addElectroosmoticCoeffs(CfdApplMode cfdapplmode, int i, int ndim) {
    // Keys come from the default coordinate names while descriptions use the mode's actual names,
    // so E_ keys stay the same however the coordinates are named. One electric-field component is
    // added per coordinate, so defaultCoords needs at least as many entries as coords.
    String defaultCoords[] = cfdapplmode.getSDim().defaultSDim().sDimCompute();
    String coords[] = cfdapplmode.getSDim().sDimCompute();
    for (int j = 0; j < coords.length; j++) {
      add(i - 1, "E_" + defaultCoords[j], "Electric_field_component_descr#" + coords[j], "electric field");
    }
    add(i - 1, "zeta", "Zeta_potential", "voltage");
    add(i - 1, "mueo", "Electroosmotic_mobility", "electroosmotic mobility");
    add(i - 1, "eotype", new ScalarCoeffSpec());
  }

  protected void addSlipWallCoeffs(CfdApplMode cfdapplmode, int i, int ndim) {
    // Wall velocity keys are the getDim names with a w0 suffix, one per coordinate, so getDim must
    // return at least as many names as sDimCompute does.
    String coords[] = cfdapplmode.getSDim().sDimCompute();
    String dims[] = cfdapplmode.getDim();
    for (int j = 0; j < coords.length; j++) {
      add(i - 1, dims[j] + "w0", "Wall_velocity_component#" + coords[j], "speed");
    }

    add(i - 1, "T", "Fluid_temperature", "temperature");
    add(i - 1, "Ls", "Slip_length_descr", "length");
    add(i - 1, "alphav", "Tangential_momentum_accommodation_coeff.", UnitSystem.DIMENSIONLESS);
    add(i - 1, "sigmat", "Thermal_slip_coefficient", UnitSystem.DIMENSIONLESS);
    add(i - 1, "isThermalCreep", new ScalarCoeffSpec());
    add(i - 1, "isViscousSlip", new ScalarCoeffSpec());
    add(i - 1, "lsvalue", new ScalarCoeffSpec());
  }

  protected void addFluidCoeffs(CfdApplMode cfdapplmode, int i, int ndim) {
    // Density, viscosity and volume forces go under i and everything from type onward under i - 1,
    // and p0 and pnton are also registered under index 0.
    String defaultCoords[] = cfdapplmode.getSDim().defaultSDim().sDimCompute();
    String coords[] = cfdapplmode.getSDim().sDimCompute();
    add(i, "rho", "Density", "density");
    add(i, "eta", "Dynamic_viscosity", "viscosity");
    add(i, "F_" + defaultCoords[0], "Volume_force,_x#" + coords[0], "force/volume");
    add(i, "F_" + defaultCoords[1], "Volume_force,_x#" + coords[1], "force/volume");
    // The third force component depends on geometry: an axisymmetric mode names it after the
    // default out-of-plane coordinate with a phi description, otherwise one is added only when i
    // is 3. With i equal to 2 and no axisymmetry, only two force components exist.
    if (cfdapplmode.getSDim().isAxisymmetric()) {
      add(i, "F_" + cfdapplmode.getSDim().defaultSDim().getOutOfPlane(), "Volume_force,_x#" + SDim.getPhi(cfdapplmode.getSDim().getOutOfPlane()), "force/volume");
    } else if (i == 3) {
      add(i, "F_" + defaultCoords[2], "Volume_force,_x#" + coords[2], "force/volume");
    }
    add(i - 1, "type", new ScalarCoeffSpec());
    add(i - 1, "intype", new ScalarCoeffSpec());
    add(i - 1, "outtype", new ScalarCoeffSpec());
    add(i - 1, "walltype", new ScalarCoeffSpec());
    add(i - 1, "opentype", new ScalarCoeffSpec());
    add(i - 1, "stresstype", new ScalarCoeffSpec());
    add(i - 1, "inttype", new ScalarCoeffSpec());
    add(i - 1, "velType", new ScalarCoeffSpec());
    add(i - 1, "u0", "x-velocity#" + coords[0], "speed");
    add(i - 1, "v0", "x-velocity#" + coords[1], "speed");
    // Same rule for the third initial velocity: axisymmetric modes also get symtype and w0, while
    // a non-axisymmetric mode with i equal to 3 gets w0 described by coords[2].
    if (cfdapplmode.getSDim().isAxisymmetric()) {
      add(i - 1, "symtype", new ScalarCoeffSpec());
      add(i - 1, "w0", "x-velocity#" + SDim.getPhi(cfdapplmode.getSDim().getOutOfPlane()), "speed");
    } else if (i == 3) {
      add(i - 1, "w0", "x-velocity#" + coords[2], "speed");
    }
    add(i - 1, "p0", "Pressure", "pressure");
    add(i - 1, "f0", "Normal_stress", "force/area");
    add(i - 1, "Fbnd", new MatrixCoeffSpec(i, 1, "Stress"), "force/area");
    add(i - 1, "U0in", "Normal_inflow_velocity", "speed");
    add(i - 1, "U0out", "Normal_outflow_velocity", "speed");
    // Moving-wall keys differ by index: with i equal to 2 the names are uvw, uwall, vwall and ww,
    // otherwise uw, vw and ww; ww is registered in both cases.
    if (i == 2) {
    	add(i - 1, "uvw", "u_wall", "speed");
   	    add(i - 1, "uwall", "x-velocity_of_moving_wall", "speed");
    	add(i - 1, "vwall", "x-velocity_of_moving_wall", "speed");
    	add(i - 1, "ww", "x-velocity_of_moving_wall", "speed");
    } 
    else {
    	add(i - 1, "uw", "x-velocity_of_moving_wall", "speed");
    	add(i - 1, "vw", "x-velocity_of_moving_wall", "speed");
    	add(i - 1, "ww", "x-velocity_of_moving_wall", "speed");
    }
    // Turbulence entries are added whenever the turbmodel property is non-null, whatever its
    // value.
    if (cfdapplmode.getProp("turbmodel") != null) {
      addTurbulenceCoeffs(cfdapplmode, i, ndim);
    }
    add(0, "p0", "Pressure", "pressure");
    add(0, "pnton", new ScalarCoeffSpec());
    // The null check must come first, since getType is called on the import info; when its type
    // equals MOMMBAL, relExpr is registered with an empty-description full spec under both i and i
    // - 1.
    if (cfdapplmode.getRelImportInfo() != null && cfdapplmode.getRelImportInfo().getType().equals(RelImportInfo.MOMMBAL)) {
      add(i, "relExpr", new FullCoeffSpec(0, 1, ""));
      add(i - 1, "relExpr", new FullCoeffSpec(0, 1, ""));
    }
  }

  protected void addTurbulenceCoeffs(CfdApplMode cfdapplmode, int sdim, int ndim) {
    // Every turbulence entry goes under sdim - 1, and d0 and omega0 are both registered regardless
    // of which turbulence model the mode uses.
    add(sdim - 1, "k0", "Turbulent_kinetic_energy", "turbulent kinetic energy");
    add(sdim - 1, "d0", "Turbulent_dissipation_rate", "turbulent dissipation rate");
    add(sdim - 1, "omega0", "Specific_turbulent_dissipation_rate", "specific rate of turbulent dissipation");
    add(sdim - 1, "TinType", new ScalarCoeffSpec());
    add(sdim - 1, "turbtype", new ScalarCoeffSpec());
    add(sdim - 1, "Uref", "Reference_velocity_scale", "speed");
    add(sdim - 1, "LT", "Turbulent_length_scale", "length");
    add(sdim - 1, "IT", "Turbulence_intensity", UnitSystem.DIMENSIONLESS);
    add(sdim - 1, "dwType", new ScalarCoeffSpec());
    add(sdim - 1, "dw", "Wall_offset", "length");
    add(sdim - 1, "dwplus", "Wall_offset_in_viscous_units", UnitSystem.DIMENSIONLESS);
  }

  protected void addViscosityModelCoeffs(CfdApplMode cfdapplmode, int sdim, int ndim) {
    add(sdim, "eta0", "Zero_shear_rate_viscosity", "viscosity");
    add(sdim, "m", "Model_parameter");
    add(sdim, "n", "Model_parameter", UnitSystem.DIMENSIONLESS);
    add(sdim, "lambda", "Model_parameter", "time");
    add(sdim, "eta_inf", "Infinite_shear_rate_viscosity", "viscosity");
    add(sdim, "type_visc", "Viscosity_model_type");
  }

  /**
   * After its own tuning switches and parameters under i, this method checks three mode properties
   * independently, so a mode with turbmodel, twophase and weakcompflow all set gets all three
   * extra groups.
   */
  protected void addStabilizationCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "idon", new ScalarCoeffSpec());
    add(i, "delid", "Tuning_parameter");
    add(i, "sdon", new ScalarCoeffSpec());
    add(i, "sdtype", new ScalarCoeffSpec());
    add(i, "delsd", "Tuning_parameter");
    add(i, "cdon", new ScalarCoeffSpec());
    add(i, "cdtype", "Crosswind_diffusion_type");
    add(i, "delcd", "Tuning_parameter");
    add(i, "pson", new ScalarCoeffSpec());
    add(i, "delps", "Tuning_parameter");
    add(i, "ck", "Tuning_parameter");
    add(i, "impreson", "Improved_residual_approximation_for_linear_elements");
    add(i, "artstabtype", new ScalarCoeffSpec());
    add(i, "stabElmType", new ScalarCoeffSpec());
    add(i, "usesELM", new ScalarCoeffSpec());
    add(i, "usedElement", "Elements_of_type");
    add(i, "usesGMG", new ScalarCoeffSpec());
    add(i, "finestMCelem", "Geometric_multigrid_with");
    add(i, "gls", "GLS_contribution", UnitSystem.DIMENSIONLESS);
    add(i, "g", "Contravariant_metric_tensor", UnitSystem.DIMENSIONLESS);
    add(i, "gijgij", "Contravariant_metric_tensor", UnitSystem.DIMENSIONLESS);
    if (applmode.getProp("turbmodel") != null) {
      addTurbulentStabilizationCoeffs(applmode, i, ndim);
    }
    if (applmode.getProp("twophase") != null) {
      addLevelSetCoeffs(applmode, i, ndim);
    }
    if (applmode.getProp("weakcompflow") != null) {
      addWeaklyCompressibleCoeffs(applmode, i, ndim);
    }
  }

  protected void addTurbulentStabilizationCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "idTon", new ScalarCoeffSpec());
    add(i, "delidT", new ScalarCoeffSpec());
    add(i, "sdTon", new ScalarCoeffSpec());
    add(i, "sdTtype", new ScalarCoeffSpec());
    add(i, "delsdT", new ScalarCoeffSpec());
  }

  protected void addWeaklyCompressibleCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "Tflowtype", new ScalarCoeffSpec());
  }

  protected void addLevelSetCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "cdlson", new ScalarCoeffSpec());
    add(i, "sdlson", new ScalarCoeffSpec());
    add(i, "usedelm_ls", "Elements_of_type");
  }

  protected void addTransientPorousCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "rho", "Density", "density");
    add(i, "Dts", "Time_scaling_coefficient", UnitSystem.DIMENSIONLESS);
    add(i, "epsilon", "Porosity", UnitSystem.DIMENSIONLESS);
    add(i, "k", "Permeability", "permeability");
    add(i, "eta", "Dynamic_viscosity", "viscosity");
    add(i, "F", "Source_term", new int[]{-3, 1, -1, 0, 0, 0, 0, 0});
    // The init entry pairs ndim with a single pressure unit, while the compressible variant lists
    // five units.
    add(i, "init", new InitUnitCoeffSpec(ndim, new String[]{"pressure"}));
    add(i - 1, "type", new ScalarCoeffSpec());
    add(i - 1, "p0", "Pressure", "pressure");
    add(i - 1, "N", "Inward_flux", "speed");
  }

  protected void addCompressibleFlowCoeffs(ApplMode applmode, int i, int ndim) {
    String defaultCoords[] = applmode.getSDim().defaultSDim().sDimCompute();
    String coords[] = applmode.getSDim().sDimCompute();
    add(i, "gamma", "Ratio_of_specific_heats", UnitSystem.DIMENSIONLESS);
    // Only two force and two velocity components are registered here, whatever the mode's
    // dimension, unlike addFluidCoeffs.
    add(i, "F_" + defaultCoords[0], "Volume_force,_x#" + coords[0], "force/volume");
    add(i, "F_" + defaultCoords[1], "Volume_force,_x#" + coords[1], "force/volume");
    add(i, "Q", "Heat_source", "volumetric heat source");
    add(i, "sdon", "Streamline_diffusion_switch");
    add(i, "delsd", "Tuning_parameter");
    add(i, "idon", "Isotropic_diffusion_switch");
    add(i, "delid", "Tuning_parameter");
    add(i, "init", new InitUnitCoeffSpec(ndim, new String[]{"density", "speed", "speed", "pressure", "force/area"}));
    add(i - 1, "type", new ScalarCoeffSpec());
    add(i - 1, "rho0", "Density", "density");
    add(i - 1, "u0", "x-velocity#" + coords[0], "speed");
    add(i - 1, "v0", "x-velocity#" + coords[1], "speed");
    add(i - 1, "p0", "Pressure", "pressure");
    add(i - 1, "rho_a", "Boundary_check");
    add(i - 1, "u_a", "Boundary_check");
    add(i - 1, "v_a", "Boundary_check");
    add(i - 1, "p_a", "Boundary_check");
  }

  protected void addTwoPhaseCoeffs(ApplMode applmode, int i, int ndim) {
    add(i, "rho1", "Density_fluid#1", "density");
    add(i, "rho2", "Density_fluid#2", "density");
    add(i, "eta1", "Dynamic_viscosity_fluid#1", "viscosity");
    add(i, "eta2", "Dynamic_viscosity_fluid#2", "viscosity");
    add(i, "sigma", "Surface_tension_coefficient", "force/length");
    // Gravity's spec takes 1 as its first size argument for axisymmetric modes and i otherwise;
    // for example a non-axisymmetric mode with i equal to 3 gives 3, an axisymmetric one gives 1.
    add(i, "g", new FullCoeffSpec(applmode.getSDim().isAxisymmetric() ? 1 : i, 1, "Gravity"), "acceleration");
    add(i, "gamma", "Reinitialization_parameter", "speed");
    // chi's unit is an explicit base-dimension power array instead of a unit name.
    add(i, "chi", "Mobility_tuning_parameter", new int[]{1, -1, 1, 0, 0, 0, 0, 0});
    add(i, "epsilon", "Parameter_controlling_interface_thickness", "length");
    add(i, "dfdphi", "Phi_derivative_of_free_energy", "energy density");
    add(i, "startfluid", new ScalarCoeffSpec());
    add(i - 1, "phi0", "Volume_fraction_of_fluid_x#2", UnitSystem.DIMENSIONLESS);
    add(i - 1, "Vf0", "Inlet_volume_fraction", UnitSystem.DIMENSIONLESS);
    add(i - 1, "theta", "Contact_angle", "plane angle");
    add(i - 1, "beta", "Slip_length", "length");
  }
}
