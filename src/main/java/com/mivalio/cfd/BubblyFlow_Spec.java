/*
 * Registers the bubbly-flow coefficients and their units with the base spec, then answers which
 * values and display labels each selector key accepts. The constructor fills three groups through
 * add, whose first argument is nEqu, nEqu-1 or 0: per-group physical data, stabilization switches
 * and selectors; boundary types and boundary values; and pressure settings for group 0.
 * getDomainDiffValues names the keys that vary per domain at the top group, and getValidValues
 * returns a values row and, for most keys, a matching labels row. Keys it does not handle itself
 * go to ASCompute.getValidValues.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.InitUnitCoeffSpec;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;

public class BubblyFlow_Spec extends CfdSpec {

    /**
     * The constructor only registers coefficient specs; it computes nothing. nEqu also decides how
     * many speed entries the init units hold and which velocity components get boundary values.
     */
    public BubblyFlow_Spec(int nEqu, int dim, ApplMode apm) {
        super(nEqu, dim);

        // The coordinate names are used as suffixes after "#" in the velocity labels below, so
        // vars must hold at least as many names as there are velocity components requested.
        String[] vars = apm.getSDim().sDimCompute();
        // The unit list has nEqu speed entries and then five more, so nEqu = 2 gives seven
        // entries: speed, speed, pressure, density, two dimensionless entries and 1/volume.
        FlStringList varUnits = new FlStringList();
        for (int i = 0; i < nEqu; i++) varUnits.add("speed");
        varUnits.add("pressure");
        varUnits.add("density");
        varUnits.add("dimensionsless");
        varUnits.add("dimensionsless");
        varUnits.add("1/volume");

        // The initial-value spec takes one unit per dependent variable in the order built above,
        // so that order must stay in step with the order of the variables.
        add(nEqu, "init", new InitUnitCoeffSpec(dim, varUnits.toArray()));
        add(nEqu, "rhol", "Liquid_density", "density");
        add(nEqu, "etal", "Dynamic_viscosity_of_liquid", "viscosity");
        add(nEqu, "T", "Temperature", "temperature");
        add(nEqu, "M", "Molecular_weight_of_gas", "molecular weight");
        // Gravity and volume force are column vectors with nEqu rows and one column, one row per
        // velocity component, unlike the scalar data around them.
        add(nEqu, "g", new MatrixCoeffSpec(nEqu, 1, "Gravity"), "acceleration");
        add(nEqu, "F", new MatrixCoeffSpec(nEqu, 1, "Volume_force,_x"), "force/volume");
        add(nEqu, "diam", "Bubble_diameter", "length");
        add(nEqu, "sigma", "Surface_tension_coefficient", "force/length");
        add(nEqu, "Cdud", "Drag_coefficient", UnitSystem.DIMENSIONLESS);
        add(nEqu, "henry", "Henry's_constant", "force area/mol");
        add(nEqu, "kc", "Mass_transfer_coefficient", "speed");
        add(nEqu, "c", "Dissolved_gas_concentration", "concentration");
        add(nEqu, "masstransud", "Mass_transfer_from_gas_to_liquid", "reaction rate");

        // These three keys are selectors, not physical quantities; getValidValues lists the
        // choices for sliptype, dragtype and masstype.
        add(nEqu, "sliptype", new ScalarCoeffSpec());
        add(nEqu, "dragtype", new ScalarCoeffSpec());
        add(nEqu, "masstype", new ScalarCoeffSpec());

        // Turbulence equ coeffs:
        addTurbulenceCoeffs((CfdApplMode)apm, nEqu, dim);

	    // Turbulence stabilization coeffs
	    addTurbulentStabilizationCoeffs(apm, nEqu, 1);

        // Navier stokes standard stabilization coeffs:
        add(nEqu, "idon", new MatrixCoeffSpec(1, 1, "Isotropic_diffusion_switch"));
        // Each switch and tuning value here is a 1-by-1 matrix, so it holds one expression per
        // group.
        add(nEqu, "delid", new MatrixCoeffSpec(1, 1, "Tuning_parameter"));
        add(nEqu, "sdon", new MatrixCoeffSpec(1, 1, "Streamline_diffusion_switch"));
        add(nEqu, "sdtype", new MatrixCoeffSpec(1, 1, "Streamline_diffusion_type"));
        add(nEqu, "delsd", new MatrixCoeffSpec(1, 1, "Tuning_parameter"));

        // Navier stokes bubbly flow specific stabilization coeffs:
        add(nEqu, "idGon", new MatrixCoeffSpec(1, 1, "Isotropic_diffusion_switch"));
        add(nEqu, "delGid1", new MatrixCoeffSpec(1, 1, "Tuning_parameter"));
        add(nEqu, "delGid2", new MatrixCoeffSpec(1, 1, "Scale_effective_density"));
        add(nEqu, "delGid3", new MatrixCoeffSpec(1, 1, "Scale_bubble_density"));
        add(nEqu, "sdGon", new MatrixCoeffSpec(1, 1, "Streamline_diffusion_switch"));
        add(nEqu, "sdGtype", new MatrixCoeffSpec(1, 1, "Streamline_diffusion_type"));
        add(nEqu, "idGtype", new MatrixCoeffSpec(1, 1, "Isotropic_diffusion_type"));
        add(nEqu, "delGsd", new MatrixCoeffSpec(1, 1, "Tuning_parameter"));

        // The boundary selectors registered under nEqu-1 are the keys that getValidValues answers
        // with value and label rows.
        add(nEqu-1, "type", new ScalarCoeffSpec());
        add(nEqu-1, "gtype", new ScalarCoeffSpec());
        add(nEqu-1, "intype", new ScalarCoeffSpec());
        add(nEqu-1, "outtype", new ScalarCoeffSpec());
        add(nEqu-1, "walltype", new ScalarCoeffSpec());
        // symtype exists only in axisymmetric geometry, matching the "ax" choice that
        // getValidValues adds for gtype there.
        if (apm.getSDim().isAxisymmetric())
          add(nEqu-1, "symtype", new ScalarCoeffSpec());
        add(nEqu-1, "inttype", new ScalarCoeffSpec());
        add(nEqu-1, "gctype", new ScalarCoeffSpec());
        add(nEqu-1, "turbtype", new ScalarCoeffSpec());
        add(nEqu-1, "Uref", "Reference_velocity_scale", "speed");
        add(nEqu-1, "p0", "Pressure", "pressure");
        // The liquid boundary velocity gets one component per velocity equation: ul0 always, vl0
        // when nEqu is at least 2, and wl0 when it is at least 3.
        add(nEqu-1, "ul0", "Liquid_velocity_x#" + vars[0], "speed");
        if (nEqu > 1)
            add(nEqu-1, "vl0", "Liquid_velocity_x#" + vars[1], "speed");
        if (nEqu > 2)
            add(nEqu-1, "wl0", "Liquid_velocity_x#" + vars[2], "speed");
        add(nEqu-1, "rhogeff0", "Effective_gas_density", "density");
        add(nEqu-1, "n0", "Dispersed_phase_number_density", "1/volume");
        add(nEqu-1, "Nrhogeff", "Gas_mass_flux", "mass flux");
        add(nEqu-1, "Nnbub", "Number_density_flux", "1/m^2/s");
        // Unlike the liquid components, ug0 and vg0 are registered without a check on nEqu, so
        // vars needs at least two entries here.
        add(nEqu-1, "ug0", "Gas_velocity_x#" + vars[0], "speed");
        add(nEqu-1, "vg0", "Gas_velocity_x#" + vars[1], "speed");
        add(nEqu-1, "diam", "Bubble_diameter", "length");
        add(nEqu-1, "rhog0", "Gas_density#" + vars[1], "density");
        if (nEqu > 2)
            add(nEqu-1, "wg0", "Gas_velocity_x#" + vars[2], "speed");

        // Group 0 gets its own pressure value and the pnton switch, whose only allowed values are
        // "0" and "1".
        add(0, "p0", "Pressure", "pressure");
        add(0, "pnton", new ScalarCoeffSpec());
    }

    /**
     * Only the top group, i equal to getNSDims()-1, reports type and gtype as varying per domain.
     * Every other group gets an empty array, not null.
     */
    public String[] getDomainDiffValues(ApplMode apm, int i) {
      if (i == apm.getNSDims()-1) 
        return new String[] {"type", "gtype"};
      return new String[] {};
    }

    // Returns valid values and labels for the given key and domain dimension.
    public String[][] getValidValues(ApplMode apm, int i, String key, int nSDim) {

        // For "type", nSDim 0 yields the outer boundary kinds and nSDim 3 or 50 yields only the
        // interior boundary. Any other nSDim leaves the switch without returning, so the later key
        // checks run and the call ends in ASCompute.getValidValues.
        if (key.equals("type")) {
            FlStringList types = new FlStringList();
            FlStringList labels = new FlStringList();

            switch (nSDim) {
            case 0:
                // Define the types
                String[] validTypesXSD = {"walltype", "inlet", "outlet", "sym"};
                String[] labelsEngXSD = {"Wall", "Inlet", "Outlet",
                        "Symmetry_boundary"};
                types.addAll(validTypesXSD);
                labels.addAll(labelsEngXSD);
                return new String[][] { types.toArray(), labels.toArray() };

            // Cases 3 and 50 share one branch on purpose, giving the same single interior choice.
            case 3:
            case 50:
                String[] validTypesInt = {"int"};
                String[] labelsEngInt = {"Interior_boundary"};
                types.addAll(validTypesInt);
                labels.addAll(labelsEngInt);
                return new String[][] { types.toArray(), labels.toArray() };
            }
        }
        if (key.equals("intype")) {
          String[] validTypes = {"uv", "p"};
          String[] labelsEng = {"Velocity", "Pressure"};
          return new String[][] {validTypes, labelsEng};
        }
 
        if (key.equals("outtype")) {
          String[] validTypes = {"uv", "p", "novisc", "notot"};
          String[] labelsEng = {"Velocity", "Pressure", "No_viscous_stress", "No_total_stress"};
          return new String[][] {validTypes, labelsEng};
        }
        // Slip is always the first choice. The second choice depends on the turbulence model:
        // "None" gives no-slip, and any other model gives a logarithmic wall function. For
        // example, with "None" the result is {{"slip","noslip"},{"Slip","No_slip"}}.
        if (key.equals("walltype")) {
          FlStringList types = new FlStringList(new String[] {"slip"});
          FlStringList labels = new FlStringList(new String[] {"Slip"});
	  if ( ((CfdApplMode)apm).getTurbulenceModel().equals("None") ) {
            types.add("noslip");
            labels.add("No_slip");
          } else {
            types.add("wall");
            labels.add("Logarithmic_wall_function");
          }
          return new String[][] {types.toArray(), labels.toArray()};
        }
        if (key.equals("symtype")) {
          FlStringList types = new FlStringList(new String[]{"sym", "ax"});
          FlStringList labels = new FlStringList(new String[]{"Symmetry", "Axial_symmetry"});
          return new String[][] {types.toArray(), labels.toArray()};

        }
        if (key.equals("inttype")){
          FlStringList types = new FlStringList(new String[]{"cont", "uv"});
          FlStringList labels = new FlStringList(new String[]{"Continuity", "Velocity"});
          return new String[][] {types.toArray(), labels.toArray()};
        }
        // For gtype, nSDim 0 gives four gas boundary kinds, or five in axisymmetric geometry.
        // nSDim 3 or 50 gives continuity or concentration, and any other nSDim returns null, not
        // an empty array.
        if (key.equals("gtype")) {
			switch (nSDim) {
		    case 0:
                {
                    FlStringList xsdTypes = new FlStringList(new String[] { "C",
                            "Nc", "N", "N0" });
                    FlStringList xsdLabels = new FlStringList(new String[] {
                            "Gas_concentration", "Gas_outlet", "Gas_flux",
                            "Insulation/Symmetry" });
                    // Add axisymmetry if it is applicable
                    if (apm.getSDim().isAxisymmetric()) {
                        xsdTypes.add("ax");
                        xsdLabels.add("Axial_symmetry");
                    }
                    return new String[][] { xsdTypes.toArray(), xsdLabels.toArray() };
                }
            case 3:
            case 50:
                FlStringList mSDimTypes = new FlStringList(new String[] { "cont",
                        "C" });
                FlStringList mSDimLabels = new FlStringList(new String[] { "Continuity",
                        "Gas_concentration" });
                return new String[][] { mSDimTypes.toArray(), mSDimLabels.toArray() };
            default:
                return null;
            }
        }

        if (key.equals("turbtype")) {
            FlStringList types = new FlStringList(new String [] {"inlet", "outlet", "open"});
            FlStringList labels = new FlStringList(new String [] {"Inlet", "Outlet", "Open_boundary"});
            return new String [][] {types.toArray(), labels.toArray()};
        }

        if (key.equals("sliptype")) {
          String[] validTypes1 = {"uslip0", "pressure"};
          String[] labelsEng1 = {"Homogeneous_flow", "Pressure/drag_balance"};
          return new String[][] {validTypes1, labelsEng1};
        }

        if (key.equals("dragtype")) {
          String[] validTypes1 = {"small", "large", "userdef"};
          String[] labelsEng1 = {"Small_shperical_bubbles (Hadamard-Rybczynski)", 
              "Large_bubbles", "User_defined_drag_coefficient"};
          return new String[][] {validTypes1, labelsEng1};
        }

        // The mass-transfer choices are built in three steps but always give the same three
        // values, in the order no, twofilm, userdef.
        if (key.equals("masstype")) {
          FlStringList validTypes1 = new FlStringList(new String[]{"no"});
          FlStringList labelsEng1 = new FlStringList(new String [] {"No_mass_transfer"});
          validTypes1.add("twofilm");
          labelsEng1.add("Two-film_theory_model");
          validTypes1.add("userdef");
          labelsEng1.add("User_defined_mass_transfer");
          return new String[][] {validTypes1.toArray(), labelsEng1.toArray()};
        }

	    // From here on, results have a single row of values with no labels row, so callers must
	    // not expect index 1 for these keys.
	    if (key.equals("pnton"))
            return new String[][] {{"0", "1"}};

	    // This pair is only returned for gctype; the next two lists serve dwType and TinType,
	    // which this spec does not register itself.
	    String[] validTypes2 = new String[] {"n", "d"};

	    if (key.equals("gctype")) return new String[][]{validTypes2};

            String[] validTypes3 = new String[] {"dw", "dwplus"};

	    if (key.equals("dwType")) return new String[][]{validTypes3};

            String[] validTypes4 = new String[] {"k0d0", "LTIT"};

	    if (key.equals("TinType")) return new String[][]{validTypes4};

        // Every key not matched above, including "type" with an unhandled nSDim, is resolved by
        // the shared ASCompute lookup.
        return ASCompute.getValidValues(apm, i, key);
    }
}
