/*
 * Declares the coefficients of each dimension level for conductive media DC and answers which
 * values the choice coefficients accept. The constructor adds domain coefficients on dimension n,
 * boundary ones on n - 1, edge ones on dimension 1 only in 3D, and point ones on dimension 0.
 * getDomainDiffValues returns "type" for the boundary level and nothing elsewhere. getValidValues
 * builds the boundary type list from the domain type, the shell state, axisymmetry and the module.
 */
package com.mivalio.api;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

/**
 * Coefficients of conductive media DC on top dimension n: the conductivity (given, or as a
 * linearized temperature-dependent resistivity), the external current density and current
 * source of domains (with the thickness in planar 2D and for shells), the current, resistance,
 * potential, floating potential and port conditions of boundaries, the thin-layer and line current
 * coefficients of edges (3D) and the current sources and potentials of points. With the module, the
 * infinite elements of domains.
 */
public class ConductiveMediaDC_Spec extends AppSpec {

  public ConductiveMediaDC_Spec(ApplMode mode, int n, int ncdims) {
    super(n, ncdims);
    // A shell has a top dimension below the space dimension; for example, n = 2 in a 3D model
    // makes sigma a tensor sized by the space dimension 3.
    boolean shell = n < mode.getNSDims();
    add(n, "sigma", new TensorCoeffSpec(shell ? mode.getNSDims() : n, false, "Electrical_conductivity"),
        "electric conductivity");
    add(n, "sigrel", new ScalarCoeffSpec());
    add(n, "res0", "Resistivity_at_reference_temperature", "resistivity");
    add(n, "alpha", "Temperature_coefficient", UnitSystem.DIMENSIONLESS);
    add(n, "T0", "Reference_temperature", "temperature");
    add(n, "T", "Temperature", "temperature");
    add(n, "Je", new FullCoeffSpec(mode.getNSDims(), 1, "External_current_density"), "current density");
    add(n, "Qj", "Current_source", "current density");
    // Domains get a thickness only on shells and in planar 2D; axisymmetric 2D and 3D solids have
    // none.
    if (shell || (n == 2 && !mode.getSDim().isAxisymmetric()))
      add(n, "d", "Thickness", "length");
    // Module extras come from Electrostatics_Spec and are never added for shells.
    if (mode.isModule() && !shell)
      Electrostatics_Spec.addModuleSpec(this, mode, n);
    add(n - 1, "type", new ScalarCoeffSpec());
    add(n - 1, "J0", new FullCoeffSpec(mode.getNSDims(), 1, "Current_density"), "current density");
    add(n - 1, "Jn", "Inward_current_flow", "current density");
    add(n - 1, "sigmabnd", "Electrical_conductivity", "electric conductivity");
    add(n - 1, "d", "Thickness", "length");
    add(n - 1, "Vref", "Reference_potential", "voltage");
    add(n - 1, "V0", "Electric_potential", "voltage");
    add(n - 1, "I0", "Current", "current");
    add(n - 1, "index", "Group_index", UnitSystem.DIMENSIONLESS);
    add(n - 1, "portnr", "Port_number", UnitSystem.DIMENSIONLESS);
    add(n - 1, "inport", new ScalarCoeffSpec());
    if (mode.getNSDims() == 3) {
      add(1, "Qjl", "Line_current_source", "current");
      add(1, "sigmaedg", "Electrical_conductivity", "electric conductivity");
      add(1, "dedg", "Thickness", "length");
    }
    add(0, "type", new ScalarCoeffSpec());
    // The unit follows the space dimension: a point source is a current in 3D but a surface
    // current density otherwise.
    add(0, "Qj0", "Point_current_source", mode.getNSDims() == 3 ? "current" : "surface current density");
    add(0, "V0", "Electric_potential", "voltage");
  }

  public String[] getDomainDiffValues(ApplMode mode, int edim) {
    return edim == mode.getSDimMax() - 1 ? new String[] {"type"} : new String[0];
  }

  public String[][] getValidValues(ApplMode mode, int edim, String name, int domainType) {
    boolean shell = mode.getSDimMax() < mode.getNSDims();
    if (name.equals("type") && edim == mode.getSDimMax() - 1) {
      FlStringList v = new FlStringList();
      FlStringList d = new FlStringList();
      // For domain types 3 and 50 the list is continuity, potential, ground and floating
      // potential; contact resistance is added on shells or for type 50.
      if (domainType == 3 || domainType == 50) {
        v.add(new String[] {"cont", "V", "V0", "fp"});
        d.add(new String[] {"Continuity", "Electric_potential", "Ground", "Floating_potential"});
        if (shell || domainType == 50) {
          v.add("cr");
          d.add("Contact_resistance");
        }
      } else if (shell) {
        v.add(new String[] {"nJ", "nJ0", "ss", "V", "V0", "sh"});
        d.add(new String[] {"Inward_current_flow", "Electric_insulation", "Distributed_resistance",
            "Electric_potential", "Ground", "Electric_shielding"});
      } else {
        v.add(new String[] {"J", "nJ", "nJ0", "ss", "V", "V0", "fp"});
        d.add(new String[] {"Current_flow", "Inward_current_flow", "Electric_insulation",
            "Distributed_resistance", "Electric_potential", "Ground", "Floating_potential"});
        // Axial symmetry is offered only for solid boundaries of axisymmetric models.
        if (mode.getSDim().isAxisymmetric()) {
          v.add("ax");
          d.add("Axial_symmetry");
        }
      }
      // Port is appended last to whichever list was built, only with the module and not on shells.
      if (mode.isModule() && !shell) {
        v.add("port");
        d.add("Port");
      }
      return new String[][] {v.toArray(), d.toArray()};
    }
    // A type name on any other level gets the point choices.
    if (name.equals("type"))
      return new String[][] {{"Qj", "V"}, {"Point_current_source", "Electric_potential"}};
    if (name.equals("sigrel"))
      return new String[][] {{"sigma", "res0"}, {"Conductivity", "Linear_temperature_relation"}};
    // Names not handled here go to the electrostatics module list.
    return Electrostatics_Spec.moduleValidValues(mode, name);
  }
}
