/*
 * Declares the coefficients of the acoustics pressure mode for each entity dimension, from domains
 * (`n`) down to boundaries (`n-1`), edges and points. Which coefficients are added depends on
 * whether the mode is a module, whether its space dimension equals `n`, and whether the geometry
 * is axisymmetric. `getValidValues` gives the allowed values and label keys for the selector
 * coefficients declared here. Those selectors are `type`, `wavetype`, `pnttype`, `pntaxitype` and
 * others. `getDomainDiffValues` marks `type` as the boundary coefficient that differs between
 * adjacent domains.
 */
package com.mivalio.aco;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

// Coefficient specification for the Acoustics mode.
public class Acoustics_Spec extends AcoSpec {

  /**
   * `n` is the top entity dimension; each `add` call takes the dimension, the coefficient name, a
   * description key and a unit category.
   */
  public Acoustics_Spec(int n, int n2, ApplMode applMode) {
    super(n, n2);
    String[] arr = applMode.getSDim().sDimCompute();
    String[] dimArr = applMode.getSDim().defaultSDim().sDimCompute();
    int nsdim = applMode.getNSDims();
    boolean isModule = applMode.isModule();
    this.add(n, "rho", "Fluid_density", "density");
    this.add(n, "cs", "Speed_of_sound", "speed");
    this.add(n, "q", new FullCoeffSpec(nsdim, 1, "Dipole_source"), "force/volume");

    // The initial-value tensor exists only for a module whose space dimension equals `n`.
    if (isModule && nsdim == n) {
      this.add(n, "dinit", new TensorCoeffSpec(n2, true, "Initial_value"));
    }
    this.add(n-1, "p0", "Pressure_source", "pressure");
    this.add(n-1, "Z", "Input_impedance", "impedance (acoustic)");

    this.add(n-1, "nacc", "Inward_acceleration", "acceleration");

    this.add(n-1, "type", new ScalarCoeffSpec());

    this.add(n, "Q", "Monopole_source", "acoustic monopole");

    // Everything below needs the mode to span the full space dimension, so a mode with `nsdim`
    // below `n` gets only the coefficients above.
    if (nsdim == n) {
      if (isModule) {
        this.addPMLSettings(applMode);
        this.add(n, "dampType", new ScalarCoeffSpec());
        this.add(n, "alpha", "Attenuation_coefficient", "1/length");
        this.add(n, "Rf", "Flow_resistivity", "reaction rate");
        this.add(n, "muB", "Bulk_viscosity", "viscosity");

        this.add(n, "kcu", "User_defined_complex_wave_number", "1/length");
        this.add(n, "zcu", "User_defined_impedance", "length");
      }

      if (isModule) {
        this.add(n-1, "k1", "Wave_number", "1/length");
        this.add(n-1, "k2", "Wave_number", "1/length");
        this.add(n-1, "p0type", new ScalarCoeffSpec());

        this.add(n-1, "mu", "Dynamic_viscosity", "viscosity");
        this.add(n-1, "sigma", "Area_porosity", UnitSystem.DIMENSIONLESS);
        this.add(n-1, "tp", "Plate_thickness", "length");
        this.add(n-1, "dh", "Hole_diameter", "length");
        this.add(n-1, "deltah", "End_correction", "length");
        this.add(n-1, "theta", "Flow_resistance", UnitSystem.DIMENSIONLESS);

        this.add(n-1, "Ztype", new ScalarCoeffSpec());

	if(n>1)
	  this.addFarFieldSettings(applMode);
      }

      // Names are built from the default coordinate names and labels from the current ones; for
      // example, a default name `x` gives coefficient `x0`.
      for (int i=0; i<nsdim; i++) {
        this.add(n-1, dimArr[i] + "0", "Source_location_x#" + arr[i], "length");
      }

      // A source-axis direction is declared only when there are more than two space dimensions.
      if (nsdim > 2) {
        this.add(n-1, "srcaxis", new FullCoeffSpec(nsdim, 1, "Source_axis_direction"),
          UnitSystem.DIMENSIONLESS);
      }
      this.add(n-1, "kdir", new FullCoeffSpec(nsdim, 1, "Wave_direction"),
        UnitSystem.DIMENSIONLESS);
      
      if(n>1) {
	this.add(n-1, "wavetype", new ScalarCoeffSpec());

	if (isModule) {
	  
	  // Intensity, distance and source type are declared on every dimension from 0 up to `n-2`.
	  for (int j=0; j<n-1; j++) {
	    this.add(j, "I", "Intensity", "intensity (acoustic)");
	    this.add(j, "distance", "Distance_from_source_center", "length");
	    this.add(j, "pnttype", new ScalarCoeffSpec());
	  }

	  // In 3D the flow, power and Gaussian-pulse coefficients go on points (dimension 0); the
	  // block below places the same set on dimension `n-2`, which is edges in 3D and points in 2D.
	  if(n==3) {
	    this.add(0, "iS", "Phase_shifted_flow_out_from_source", "flux in point");
	    this.add(0, "S", "Flow_out_from_source", "flux in point");
	    this.add(0, "P", "Power", "power");
	    this.add(0, "A", "Amplitude", "flux in point");
	    this.add(0, "f0", "Frequency_bandwidth", "frequency");
	    this.add(0, "tp", "Pulse_peak_time", "time");
	  }

	  if(n>1) {
	    this.add(n-2, "P", "Power", "power on edge");
	    this.add(n-2, "iS", "Phase_shifted_flow_out_from_source", "flux on edge");
	    this.add(n-2, "S", "Flow_out_from_source", "flux on edge");
	    this.add(n-2, "A", "Amplitude", "flux in point");
	    this.add(n-2, "f0", "Frequency_bandwidth", "frequency");
	    this.add(n-2, "tp", "Pulse_peak_time", "time");

	    // `pntaxitype` exists only in axisymmetric geometries; `Acoustics_Pnt.compute` handles its
	    // absence through a null check.
	    if (applMode.getSDim().isAxisymmetric()) {
	      this.add(n-2, "pntaxitype", new ScalarCoeffSpec());
	    }
	  }
	}
      }
      if (isModule) {
        this.interiorBnd(n, n2, "bnd");
      }
    }
  }

  /**
   * Only the boundary-level `type` coefficient is reported; every other dimension returns an empty
   * array.
   */
  public String[] getDomainDiffValues(ApplMode appl, int n) {
    if (n == appl.getSDimMax() - 1) {
      return new String[] {"type"};
    } else {
      return new String[0];
    }
  }

  /**
   * Returns a value row and a label row for the selector named `s` at dimension `n`, or null when
   * the name is not recognised; `n2` picks the boundary kind for `type`.
   */
  public String[][] getValidValues(ApplMode applMode, int n, String s, int n2) {
    String[] arr = applMode.getSDim().defaultSDim().sDimCompute();
    FlStringList list = new FlStringList();
    // Flag coefficients (`rOn`, `coordOn` and, for modules, `symmetry` per default coordinate
    // name) all take the values 0 or 1.
    list.add("rOn");
    String equationFormulation = ((AcoPressure)applMode).getEquationFormulation();
    for (int i=0; i<arr.length; i++) {
      list.add("coordOn" + arr[i]);
      if (applMode.isModule()) {
        list.add("symmetry" + arr[i]);
      }
    }
    if (s.equals("type")) {
      switch(n2) {
      // Kinds 50 and 3 share a list; kind 50 adds a sound-hard wall and, in a module, an impedance
      // condition, so a module with kind 50 gets `cont`, `SS`, `SH`, `pIMP`, `P0`.
      case 50:
      case 3:
        FlStringList list2 = new FlStringList(new String[]{"cont", "SS"});
	FlStringList list3 = new FlStringList(new String[]{"Continuity", "Sound_soft_boundary"});
	if(n2==50) {
	  list2.add("SH");
	  list3.add("Sound_hard_boundary_(wall)");
	  if(applMode.isModule()) {
	    list2.add("pIMP");
	    list3.add("Impedance_boundary_condition");
	  }	  
	}
	list2.add("P0");
	list3.add("Pressure");
        return new String[][] {list2.toArray(), list3.toArray()};
      // An eigenvalue formulation outside a module keeps only `SH` and `SS`, plus `neutral` or
      // `ax` when their conditions below hold.
      case 0: {
        list2 = new FlStringList(new String[]{"SH", "SS"});
        list3 = new FlStringList(new String[]{"Sound_hard_boundary_(wall)", "Sound_soft_boundary"});
        if (!equationFormulation.equals("eigen") || applMode.isModule()) {
          list2.add("P0");
          list3.add("Pressure");
          list2.add("NA");
          list3.add("Normal_acceleration");
          list2.add("IMP");
          list3.add("Impedance_boundary_condition");
	  if(applMode.getSDimMax() == applMode.getNSDims()) {
	    list2.add("RAD");
	    list3.add("Radiation_condition");
	  }
        }
        // A matched boundary needs a module, a formulation other than `wave`, no 1D axisymmetric
        // geometry, and a mode spanning the full space dimension.
        if (applMode.isModule() && !equationFormulation.equals("wave")
	    && (applMode.getSDimMax()!=1 || !applMode.getSDim().isAxisymmetric())
	    && applMode.getSDimMax()==applMode.getNSDims()) {
          list2.add("M");
          list3.add("Matched_boundary");
        }
        // A missing `scatter` property counts as an empty string, so `neutral` is added only for
        // the value "ps".
        String string = applMode.getProp("scatter") != null ? applMode.getProp("scatter").get() : "";
        if (string.equals("ps")) {
          list2.add("neutral");
          list3.add("Neutral");
        }
	if(applMode.getSDim().isAxisymmetric()) {
	  list2.add("ax");
	  list3.add("Axial_symmetry");
	}
        return new String[][]{ list2.toArray(), list3.toArray()};
      }
      }
    } else if (s.equals("wavetype") && (applMode.getSDimMax()==3
	|| (applMode.getSDimMax()==2 && applMode.getSDim().isAxisymmetric()))) {
      // Spherical waves are offered in 3D or 2D axisymmetric geometry; otherwise `wavetype` gets
      // plane and cylindrical only when the mode spans the full space dimension, and in all other
      // cases it falls through to null.
      return new String[][] { {"PL", "CYL", "SPH"},
        {"Plane_wave", "Cylindrical_wave", "Spherical_wave"} };
    } else if (s.equals("wavetype") && applMode.getNSDims()==applMode.getSDimMax()) {
      return new String[][] { {"PL", "CYL"},
        {"Plane_wave", "Cylindrical_wave"} };
    } else if (s.equals("PMLtype")) {
      // In 2D axisymmetric geometry this gives `none`, `cyl`, `sph`, `userdef`; Cartesian layers
      // need a non-axisymmetric geometry, and `userdef` is always last.
      FlStringList list2 = new FlStringList(new String[] {"none"});
      FlStringList list3 = new FlStringList(new String[] {"None"});
      if (!applMode.getSDim().isAxisymmetric()) {
	list2.add("coord");
	list3.add("Cartesian");
      }
      if (applMode.getSDimMax() > 1 || applMode.getSDim().isAxisymmetric()) {
	list2.add("cyl");
	list3.add("Cylindrical");
      }
      if ((applMode.getSDimMax() == 2 && applMode.getSDim().isAxisymmetric()) ||
	  (applMode.getSDimMax() == 3)) {
	list2.add("sph");
	list3.add("Spherical");
      }
      list2.add("userdef");
      list3.add("User_defined");
      return new String[][] { list2.toArray(), list3.toArray() };
    } else if (s.equals("dampType")) {
      return new String[][] {
        {"none", "alpha", "complex", "DB", "bulk"},
        {"None", "General_damping", "Complex_material", "Delany-Bazley",
          "Bulk_viscosity"} };
    } else if (s.equals("pnttype")) {
      // The formulation limits the source types: harmonic gives flow, intensity and power, wave
      // gives flow and pulse, and any other formulation offers all four.
      if(equationFormulation.equals("harmonic")) 
	return new String[][] {
	  {"S", "I", "P"},
	  {"Flow", "Intensity", "Power"}};
      if(equationFormulation.equals("wave")) 
	return new String[][] {
	  {"S", "G"},
	  {"Flow", "Gaussian_pulse"}};
      return new String[][] {
        {"S", "I", "P", "G"},
        {"Flow", "Intensity", "Power", "Gaussian_pulse"}};
    } else if (s.equals("p0type")) {
      // `p0type` and `Ztype` return only a value row, with no label row.
      return new String[][] {
        {"p0", "pi"}};
    } else if (s.equals("Ztype")) {
      return new String[][] {
        {"Z", "perf"} };
    } else if (FlStringUtil.contains(list.toArray(), s)) {
      // Flags return an empty label row.
      return new String[][] {
        {"0", "1"},
        new String[0]};
    } else if(s.equals("pntaxitype")) {
      SDim sDim = applMode.getSDim();
      return new String[][]{ { "pnt", "edg" },
        { "Point_at_r#" + sDim.sDimCompute()[0],
          "Edge_in_direction#"+sDim.getOutOfPlane() }};
    } else if (s.equals("fartype")) {
      return new String[][] {
        {"inf", "near"},
        {"Integral_approximation_for_r#"+'\u221e', "Full_integral"}};
    }
    // Also reached when `type` has a boundary kind other than 0, 3 or 50, since the switch then
    // leaves the chain without returning.
    for (int i=0; i<arr.length; i++) {
      if (s.equals("symtype" + arr[i])) {
        return new String[][] {
          {"1", "-1"},
          {"Symmetric_pressure", "Antisymmetric_pressure"}};
      }
    }
    return null;
  }

  /**
   * Registers `qs` as a superseded top-dimension coefficient with the same shape as `q`.
   */
  public void oldSpec(ApplMode applMode) {
    this.addOld(applMode.getSDimMax(), "qs", new FullCoeffSpec(applMode.getNSDims(), 1, ""));
  }
}
