/*
 * Declares the coefficients an in-plane wave mode accepts and the values its selector coefficients
 * may take. The constructor registers coefficient specs on three levels: domains (dim), boundaries
 * (dim-1) and points (0). getValidValues maps a selector name to allowed values and display names,
 * chosen by the equation formulation variant, time versus harmonic analysis, axisymmetry and space
 * dimension. oldCoefficients and oldSpec describe legacy coefficient names so they can still be
 * recognised.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

public class InPlaneWaves_Spec extends RfApplMode_Spec {

  public InPlaneWaves_Spec(ApplMode appl, int dim, int var, String eigenStr) {
    // The number of space dimensions from the mode goes to the superclass together with this
    // spec's own dimension and variable count.
    super(appl.getNSDims(),dim,var);

    int nsdim_max = appl.getNSDims();

    // Both constitutive relations register their own coefficients for this dimension with three
    // components.
    ConstitutiveRelationMagnetic.Instance().addSpec(this, dim, 3);
    ConstitutiveRelationElectric.Instance().addSpec(this, dim, 3);
    add(dim, "dinit", new TensorCoeffSpec(var, true, "Initial_value"));

    // Entries from here on use dim-1, which is the boundary level of this spec's dimension.
    add(dim-1, "matparams",   new ScalarCoeffSpec());

    add(dim-1, "H0", new FullCoeffSpec(3, 1, "Magnetic_field"),"magnetic field");
    add(dim-1, "E0", new FullCoeffSpec(3, 1, "Electric_field"),"electric field");
    add(dim-1, "A0", new FullCoeffSpec(3, 1, "Magnetic_potential"),"magnetic potential");

    add(dim-1, "betaTE", "Propagation_constant","propagation constant");
    add(dim-1, "betaTM", "Propagation_constant","propagation constant");
    add(dim-1, "betaport", "Propagation_constant","propagation constant");
    add(dim-1, "eta", "Surface_impedance","resistance");
    add(dim-1, "Es"+eigenStr, "Surface_electric_field", "electric field");
    add(dim-1, "wavetype", new ScalarCoeffSpec());
    add(dim-1, "srctype", new ScalarCoeffSpec());
    if(!appl.getSDim().isAxisymmetric()){
        // A source point vector is declared only for non-axisymmetric geometry, so axisymmetric
        // models have no srcpnt coefficient.
        add(dim-1, "srcpnt", new FullCoeffSpec(dim, 1, "Source_point"),"length");
    }
    add(dim-1, "kdir",  new FullCoeffSpec(dim, 1, "Wave_direction"),UnitSystem.DIMENSIONLESS);
    add(dim-1, "portnr",        "Port_number",UnitSystem.DIMENSIONLESS);
    add(dim-1, "inport", new ScalarCoeffSpec());
    add(dim-1, "Pport", new ScalarCoeffSpec("Port_power_level"),"power");
    add(dim-1, "Pphase", new ScalarCoeffSpec("Port_phase"),"dimensionsless");
    add(dim-1, "V0", "Port_voltage","voltage");
    add(dim-1, "Z_ref", "External_cable_impedance", "resistance");
    add(dim-1, "wport", new FullCoeffSpec(1, 1, "Width_of_port"),"length");
    add(dim-1, "hport", new FullCoeffSpec(1, 1, "Height_of_port"),"length");
    // ah and kper are sized by the mode's space dimension count (nsdim_max), not by this spec's
    // dim, so they keep one component per global coordinate.
    add(dim-1, "ah", new FullCoeffSpec(nsdim_max, 1, "Voltage_reference_direction"), "dimensionsless");
    add(dim-1, "I0",   "Source_current","current");
    add(dim-1, "lporttype", new ScalarCoeffSpec());
    add(dim-1, "modespec", new ScalarCoeffSpec());
    add(dim-1, "rectmodetype", new ScalarCoeffSpec());
    add(dim-1, "usermodetype", new ScalarCoeffSpec());
    add(dim-1, "modenum", new ScalarCoeffSpec());
    add(dim-1, "nu0",  new ScalarCoeffSpec("Reference_frequency"), "frequency");
    add(dim-1, "nucutoff",   new ScalarCoeffSpec("Cut-off_frequency"), "frequency");
    add(dim-1, "curofforbeta", new ScalarCoeffSpec());
    add(dim-1, "applmode", new ScalarCoeffSpec());
    add(dim-1, "Js0", new FullCoeffSpec(3, 1, "Surface_current_density"),"surface current density");
    add(dim-1, "index", "Group_index");
    add(dim-1, "chsrcdst", new ScalarCoeffSpec());
    add(dim-1, "srcdst", new ScalarCoeffSpec());
    add(dim-1, "pertype", new ScalarCoeffSpec());
    add(dim-1, "kper", new FullCoeffSpec(nsdim_max, 1, "k-vector_for_Floquet_periodicity"), "propagation constant");

    // Symmetry settings for each coordinate direction
    String[] sdimCompute = appl.getSDim().defaultSDim().sDimCompute();
    add(dim-1, "farfield", new FullCoeffSpec(0,6,0,1,"Far_Field"));
    // Adds one symmetry flag and one symmetry type for each of the first dim coordinate names; for
    // example, with dim 2 and names x, y this gives symmetryx, symtypex, symmetryy and symtypey.
    for (int i=0; i<dim; i++) {
      add(dim-1, "symmetry"+sdimCompute[i], new FullCoeffSpec(0, 1, 0, 1, "Symmetry_in_direction"));
      add(dim-1, "symtype"+sdimCompute[i], new FullCoeffSpec(0, 1, 0, 1, "Type_of_symmetry_in_direction"){
        // Writes the value wrapped in single quotes instead of the default numeric formatting, so
        // the symmetry type is emitted as a quoted string.
        protected void toNumStr(StringBuffer buf, String s, boolean two) {
          // special handling for this coefficient
          buf.append("'").append(s).append("'");
        }
      });
    }

    // Point coefficients
    add(0, "I0", "Current", "current");
    add(0, "Im0", "Magnetic_current", "voltage");
  }

  /**
   * Returns a two-row array of allowed values and matching display names, a one-row array of
   * values only, or null for an unknown name. The ival argument only matters for "type", where it
   * selects the boundary category.
   */
  public String[][] getValidValues(ApplMode appl, int index, String declvar, int ival) {
    String[] sdimCompute = appl.getSDim().defaultSDim().sDimCompute();
    // The cast assumes the mode is an InPlaneWaves; any other mode fails here, before any name is
    // checked.
    String variant = ((InPlaneWaves)appl).getEquationFormulation();
    if (declvar.equals("type")) {
      FlStringList valids,names;
      // Cases 0 and 10 share one list and cases 3, 15 and 50 share another. Any other ival leaves
      // the switch without returning, and the method ends up returning null.
      switch (ival) {
      case 0:
      case 10:
        if (!((InPlaneWaves)appl).isTime()) {
          valids = new FlStringList(new String[] {"H"});
          names = new FlStringList(new String[] {
                                       "Magnetic_field"});
          // For the TM variants TMH, TMS and TME the surface current option is left out.
          if (!(variant.equals("TMH") || variant.equals("TMS") || variant.equals("TME"))) {
            valids.add("Js");
            names.add("Surface_current");
          }
          valids.addAll(new String[] {"H0","E","E0","SC","M","IM"});
          names.addAll(new String[] {"Perfect_magnetic_conductor",
            "Electric_field",
            "Perfect_electric_conductor",
            "Scattering_boundary_condition",
            "Matched_boundary",
            "Impedance_boundary_condition"});

          // Only category 0 adds port and periodic. For example, harmonic with variant TEH and
          // ival 0 gives H, Js, H0, E, E0, SC, M, IM, port and periodic.
          if (ival==0) {
            valids.add("port");
            names.add("Port");
            valids.add("periodic");
            names.add("Periodic_condition");
          }
        }
        else {
          // In time analysis, TET has no lumped or circuit ports; every other time variant adds
          // lport and cport.
          if (variant.equals("TET")) {
            valids = new FlStringList(new String[] {"H",
                   "Js","H0",   "A",  "E0",  "SC"});
            names = new FlStringList(new String[] {
                   "Magnetic_field","Surface_current","Perfect_magnetic_conductor","Magnetic_potential",
                   "Perfect_electric_conductor",
                   "Scattering_boundary_condition"});
          }
          else {
            valids = new FlStringList(new String[] {"H",
                   "Js", "H0",   "A","E0", "SC","lport","cport"});
            names = new FlStringList(new String[] {
                   "Magnetic_field","Surface_current","Perfect_magnetic_conductor","Magnetic_potential",
                   "Perfect_electric_conductor",
                   "Scattering_boundary_condition","Lumped_port","Circuit_port"});
          }
          if (ival==0) {
            valids.add("periodic");
            names.add("Periodic_condition");
          }
        }
        // The Neutral option is added to either list for the combined TETM variants TETMH, TETME
        // and TETMS.
        if (variant.equals("TETMH") || variant.equals("TETME") || variant.equals("TETMS")) {
          valids.add("n");
          names.add("Neutral");
        }
        // Axial symmetry is appended last, after any Neutral entry.
        if (appl.getSDim().isAxisymmetric()) {
          valids.add("ax");
          names.add("Axial_symmetry");
        }
        return new String[][]{valids.toArray(), names.toArray()};

      case 3:
      case 15:
      case 50:
        if (!((InPlaneWaves)appl).isTime()) {
          valids = new FlStringList();
          names = new FlStringList();
          if (variant.equals("TEH")) {
            valids.addAll(new String[] {"Js","cont","E","E0", "sIM"});
            names.addAll(new String[] {"Surface_current","Continuity","Electric_field", "Perfect_electric_conductor", "Transition_boundary_condition"});
            // Categories 3 and 50 offer a port on this kind of boundary, but 15 does not; the same
            // rule holds for TMH and the final fallback branch.
            if (ival==3 || ival==50) {
              valids.add("port");
              names.add("Port");
            }
          }
          else if (variant.equals("TES") || variant.equals("TEE")) {
            valids.addAll(new String[] {"Js","cont","E","E0", "sIM"});
            names.addAll(new String[] {"Surface_current","Continuity","Electric_field", "Perfect_electric_conductor", "Transition_boundary_condition"});
          }
          else if (variant.equals("TMH")) {
            valids.addAll(new String[] {"cont","H","H0"});
            names.addAll(new String[] {"Continuity",
              "Magnetic_field", "Perfect_magnetic_conductor"});
            if (ival==3|| ival==50) {
              valids.add("port");
              names.add("Port");
            }
          }

          else if (variant.equals("TMS") || variant.equals("TME")) {
            valids.addAll(new String[] {"cont","H","H0"});
            names.addAll(new String[] {"Continuity",
              "Magnetic_field", "Perfect_magnetic_conductor"});
          }
          else if (variant.equals("TETMS")||variant.equals("TETME")) {
            valids.addAll(new String[] {"Js","cont","EE0", "HH0",
                                 "EH","sIM"});
            names.addAll(new String[] {
              "Surface_current","Continuity","Electric_field", "Magnetic_field","Electric_and_magnetic_field",
              "Transition_boundary_condition"});
          }
          else {
            valids.addAll(new String[] {"Js","cont","EE0", "HH0",
                                   "EH","sIM"});
            names.addAll(new String[] {
              "Surface_current","Continuity","Electric_field", "Magnetic_field","Electric_and_magnetic_field",
              "Transition_boundary_condition"});
            if (ival==3|| ival==50) {
              valids.add("port");
              names.add("Port");
            }
          }
          return new String[][]{valids.toArray(), names.toArray()};
        }
        else { // time
          // Time analysis returns fixed arrays directly, and the ival only selects this branch,
          // not its content.
          if (variant.equals("TET")) {
            return new String[][] {new String[] {"Js","cont","A","E0"},
                new String[] {"Surface_current","Continuity","Magnetic_potential", "Perfect_electric_conductor"}};
          }
          else {
            return new String[][] {new String[] {"Js","cont","A","E0","lport","cport"},
                new String[] {"Surface_current","Continuity","Magnetic_potential", "Perfect_electric_conductor",
                              "Lumped_port","Circuit_port"}};
          }
        }
    }
    }
    else if (declvar.equals("matparams")) {
      // Some selectors return one row of values with no display names, as here, for inport, for
      // curofforbeta and for the 0/1 flags below.
      return new String[][] {new String[] {"n", "epsr"}};
    }
    else if (declvar.equals("wavetype")) {
      // Axisymmetric geometry swaps plane waves for spherical waves. Cylindrical waves are offered
      // in both cases.
      if (appl.getSDim().isAxisymmetric()) {
        return new String[][] {new String[] {"cyl", "sphere"}, new String[] {"Cylindrical_wave", "Spherical_wave"}};
      }
      else {
        return new String[][] {new String[] {"plane", "cyl"}, new String[] {"Plane_wave", "Cylindrical_wave"}};
      }
    }
    else if (declvar.equals("inport")) {
      return new String[][] {new String[] {"0", "1"}};
    }
    else if (declvar.equals("modespec")) {
      if (appl.getSDim().isAxisymmetric()) {
        return new String[][] {new String[] {"userdef", "cylindric", "coaxial", "numeric"},
            new String[] {"User_defined", "Cylindrical", "Coaxial", "Numeric"}};
      }
      else {
        return new String[][] {new String[] {"userdef", "analytic", "numeric"},
            new String[] {"User_defined", "Analytic", "Numeric"}};
      }
    }
    else if (declvar.equals("rectmodetype")) {
      return new String[][] {new String[] {"TE", "TM"},
          new String[] {"Transverse_electric_TE", "Transverse_magnetic_TM"}};
    }
    else if (declvar.equals("usermodetype")) {
      return new String[][] {new String[] {"TE", "TM"},
          new String[] {"Transverse_electric_TE", "Transverse_magnetic_TM"}};
    }
    else if (declvar.equals("modenum")) {
      return new String[][] {new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"},
          new String[] {"#1", "#2", "#3", "#4", "#5", "#6", "#7", "#8", "#9", "#10"}};
    }
    else if (declvar.equals("curofforbeta")) {
      return new String[][] {new String[] {"cutoff", "beta1", "beta"}};
    }
    else if (declvar.equals("srctype")) {
      // Time variants choose between electric field and magnetic potential. The harmonic variants
      // TETMH and TMH have their own pair, and all others get electric field with incident
      // electric field.
      if(variant.equals("TET") || variant.equals("TMT") || variant.equals("TETMT"))
        return new String[][] {new String[] {"E", "A"},
            new String[] {"Electric_field", "Magnetic_potential"}};
      else if(variant.equals("TETMH"))
        return new String[][] {new String[] {"EH", "I"},
            new String[] {"Magnetic_and_electric_fields", "Incident_fields"}};
      else if(variant.equals("TMH"))
        return new String[][] {new String[] {"H", "I"},
            new String[] {"Magnetic_field", "Incident_magnetic_field"}};
      else
        return new String[][] {new String[] {"E", "I"},
            new String[] {"Electric_field", "Incident_electric_field"}};
    }
    else if (declvar.equals("lporttype")) {
      if (appl.getSDim().isAxisymmetric()) {
        return new String[][] {new String[] {"coaxial", "userdef"},
            new String[] {"Coaxial", "User_defined"}};
      }
      else {
        return new String[][] {new String[] {"uniform", "userdef"},
            new String[] {"Uniform", "User_defined"}};
      }
    }
    else if (declvar.equals("pertype")) {
      if (((RfApplMode) appl).isTime()) {
        return new String[][] {new String[] {"sym", "antisym"},
            new String[] {"Continuity", "Anti_periodicity"}};
      }
      else {
        return new String[][] {new String[] {"sym", "antisym", "floque"},
            new String[] {"Continuity", "Anti_periodicity", "Floquet_periodicity"}};
      }
    }
    else if (declvar.equals("Stype")) {
      // The list always starts with none and ends with userdef. For example, a non-axisymmetric 2D
      // mode gives none, coord, cyl, userdef, and a 3D mode also adds sph.
      FlStringList valid = new FlStringList(new String[] {"none"});
      FlStringList names = new FlStringList(new String[] {"None"});
      if (!appl.getSDim().isAxisymmetric()) {
        valid.add("coord");
        names.add("Cartesian");
      }
      if (appl.getSDimMax() > 1) {
        valid.add("cyl");
        names.add("Cylindrical");
      }
      if (appl.getSDim().isAxisymmetric() || appl.getSDimMax() == 3) {
        valid.add("sph");
        names.add("Spherical");
      }
      valid.add("userdef");
      names.add("User_defined");
      return new String[][] {valid.toArray(), names.toArray()};
    }
    else if (declvar.equals(ConstitutiveRelationElectric.Instance().getConstrelVar())) {
      // The value lists for the constitutive relation selectors come from the relation objects
      // themselves.
      return ConstitutiveRelationElectric.Instance().validValues();
    }
    else if (declvar.equals(ConstitutiveRelationMagnetic.Instance().getConstrelVar())) {
      return ConstitutiveRelationMagnetic.Instance().validValues();
    }
    else if (declvar.equals("chsrcdst")) {
      return new String[][] {new String[] {"0", "1"}};
    }
    else if (declvar.equals("coordOn")) {
      return new String[][] {new String[] {"0", "1"}};
    }
    else if (declvar.equals("rOn")) {
      return new String[][] {new String[] {"0", "1"}};
    }
    // The names are checked for each of getSDimMax coordinates, while the constructor declares
    // them for its own dim only.
    for (int i=0; i<appl.getSDimMax(); i++) {
      if (declvar.equals("symtype"+sdimCompute[i])) {
        return new String[][] {new String[] {"1", "-1"}};
      }
      if (declvar.equals("symmetry"+sdimCompute[i])) {
        return new String[][] {new String[] {"0", "1"}};
      }
    }
    // Unknown names get null, including a "type" request whose ival matches no case.
    return null;
  }

  public String[] oldCoefficients(ApplMode appl, int dim) {
    // Legacy E, H and beta names exist only on the boundary level of the highest dimension; other
    // levels get an empty array.
    if(dim == appl.getSDimMax()-1)
      return new String[]{"E", "H", "beta"};
    return new String[0];
 }

  public void oldSpec(ApplMode appl) {
    int dim = appl.getSDimMax();
    addOld(dim - 1, "lrsource", new ScalarCoeffSpec());
    // The legacy surface current name carries the out-of-plane component name as a suffix.
    addOld(dim - 1, "Js0"+appl.getSDim().getOutOfPlane(), "Surface_current_density");
    String outComp = appl.getSDim().defaultSDim().getOutOfPlane();
    String sdimOut = appl.getSDim().getOutOfPlane();
    // A legacy Es component is declared only when the current out-of-plane name differs from the
    // default geometry's, so it is not declared twice.
    if(!sdimOut.equals(outComp)) addOld(dim - 1, "Es"+sdimOut, "Electric_field");

    // The superclass adds its own legacy specs after the ones above.
    super.oldSpec(appl);
  }
}
