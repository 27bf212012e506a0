/*
 * Registers the coefficients of each entity dimension, with their specs and units. Domains use
 * nsd, boundaries nsd-1, edges 1 and only in 3D, and points 0. It also answers which values a
 * coefficient may take. getValidValues lists the boundary types, depending on domain type, axial
 * symmetry and the module, and the point types Q and V. It hands every other name to
 * moduleValidValues, which covers the constitutive relation, the 0/1 switches and the Stype
 * choices.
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
 * Coefficients of electrostatics: the permittivity, the constitutive relation and the space
 * charge of domains (with the thickness in planar 2D), the charges, displacements, potentials,
 * floating potentials and ports of boundaries, line charges of edges and charges and potentials
 * of points. With the module, the infinite elements and the Maxwell stress sources of domains.
 */
public class Electrostatics_Spec extends AppSpec {

  public Electrostatics_Spec(ApplMode mode, int nsd, int ncdims, boolean module) {
    super(nsd, ncdims);
    add(nsd, "epsilonr", new TensorCoeffSpec(nsd, false, "Relative_permittivity"), UnitSystem.DIMENSIONLESS);
    ConstitutiveRelationElectric.Instance().addSpec(this, nsd);
    add(nsd, "rho", "Space_charge_density", "charge density");
    // Thickness exists only in planar 2D, the same case in which Electrostatics_VarData.thickness
    // multiplies the volume and area elements by d and the equation display adds d.
    if (nsd == 2 && !mode.getSDim().isAxisymmetric())
      add(nsd, "d", "Thickness", "length");
    // The module coefficients go to the domain level, so they are added before the boundary
    // coefficients.
    if (module)
      addModuleSpec(this, mode, nsd);
    add(nsd - 1, "type", new ScalarCoeffSpec());
    add(nsd - 1, "rhos", "Surface_charge_density", "surface charge density");
    add(nsd - 1, "D0", new FullCoeffSpec(nsd, 1, "Electric_displacement"), "electric displacement");
    add(nsd - 1, "V0", "Electric_potential", "voltage");
    add(nsd - 1, "Q0", "Charge", "charge");
    add(nsd - 1, "I0", "Current", "current");
    add(nsd - 1, "index", "Group_index", UnitSystem.DIMENSIONLESS);
    add(nsd - 1, "portnr", "Port_number", UnitSystem.DIMENSIONLESS);
    add(nsd - 1, "inport", new ScalarCoeffSpec());
    // Line charges on edges are registered only for nsd 3.
    if (nsd == 3)
      add(1, "Ql", "Line_charge_density", "line charge density");
    add(0, "type", new ScalarCoeffSpec());
    // For any nsd other than 3, the point charge Q0 gets the unit of line charge density instead
    // of charge.
    add(0, "Q0", "Charge", nsd == 3 ? "charge" : "line charge density");
    add(0, "V0", "Electric_potential", "voltage");
  }

  /** The infinite element and Maxwell stress coefficients of the domains (AC/DC module). */
  static void addModuleSpec(AppSpec s, ApplMode mode, int nsd) {
    s.add(nsd, "maxwell", new FullCoeffSpec(0, 1, "Exterior_Maxwell_stress_tensor"));
    // The source axis direction is registered only in 3D, while the source point exists in every
    // dimension.
    if (nsd == 3)
      s.add(nsd, "nTsrcaxis", new FullCoeffSpec(0, 1, nsd, 1, "Source_axis_direction"));
    s.add(nsd, "nTsrcpnt", new FullCoeffSpec(0, 1, nsd, 1, "Source_point"));
    s.add(nsd, "Sd", new FullCoeffSpec(nsd, 1, "Width_in_direction"), "length");
    s.add(nsd, "dr", "Width_in_direction#r", "length");
    s.add(nsd, "S0", new FullCoeffSpec(nsd, 1, "Inner_coordinate"), "length");
    s.add(nsd, "R0", "Inner_radius", "length");
    s.add(nsd, "user", new FullCoeffSpec(nsd, 1, "User_defined_coordinates"), "length");
    s.add(nsd, "Stype", new ScalarCoeffSpec());
    s.add(nsd, "coordOn", new FullCoeffSpec(nsd, 1, "Stretched_in_direction"));
    s.add(nsd, "rOn", new ScalarCoeffSpec());
    s.add(nsd, "srcpnt", new FullCoeffSpec(nsd, 1, "Center_point"), "length");
    s.add(nsd, "srcaxis", new FullCoeffSpec(nsd, 1, "Center_axis_direction"), UnitSystem.DIMENSIONLESS);
  }

  /**
   * Only boundaries (edim nsd-1) report type here, and every other dimension gets an empty array.
   */
  public String[] getDomainDiffValues(ApplMode mode, int edim) {
    return edim == mode.getNSDims() - 1 ? new String[] {"type"} : new String[0];
  }

  public String[][] getValidValues(ApplMode mode, int edim, String name, int domainType) {
    if (name.equals("type") && edim == mode.getNSDims() - 1) {
      FlStringList v = new FlStringList();
      FlStringList d = new FlStringList();
      // Domain types 3 and 50 offer Continuity in place of Electric displacement and Zero
      // charge/Symmetry, and never get the axial symmetry type.
      if (domainType == 3 || domainType == 50) {
        v.add(new String[] {"cont", "r", "V", "V0", "fp"});
        d.add(new String[] {"Continuity", "Surface_charge", "Electric_potential", "Ground", "Floating_potential"});
      } else {
        v.add(new String[] {"r", "D", "V", "V0", "n0", "fp"});
        d.add(new String[] {"Surface_charge", "Electric_displacement", "Electric_potential", "Ground",
            "Zero_charge/Symmetry", "Floating_potential"});
        if (mode.getSDim().isAxisymmetric()) {
          v.add("ax");
          d.add("Axial_symmetry");
        }
      }
      // Port is appended last for both kinds of domain type, and only with the module.
      if (mode.isModule()) {
        v.add("port");
        d.add("Port");
      }
      return new String[][] {v.toArray(), d.toArray()};
    }
    // A type request at any dimension other than boundaries gets the point choices Q and V.
    if (name.equals("type"))
      return new String[][] {{"Q", "V"}, {"Charge", "Electric_potential"}};
    return moduleValidValues(mode, name);
  }

  /** Valid values of the relation, the infinite elements and the switches. */
  static String[][] moduleValidValues(ApplMode mode, String name) {
    // The relation coefficient's name comes from the shared relation instance, so it always
    // matches the coefficient that addSpec registered.
    if (name.equals(ConstitutiveRelationElectric.Instance().getConstrelVar()))
      return ConstitutiveRelationElectric.Instance().validValues();
    if (name.equals("inport") || name.equals("coordOn") || name.equals("rOn"))
      return new String[][] {{"0", "1"}};
    // Choices by geometry: axisymmetric 2D gives none, cyl, sph, userdef; planar 2D gives none,
    // coord, cyl, userdef; 3D gives none, coord, cyl, sph, userdef; planar 1D gives none, coord,
    // userdef.
    if (name.equals("Stype")) {
      FlStringList v = new FlStringList(new String[] {"none"});
      FlStringList d = new FlStringList(new String[] {"None"});
      if (!mode.getSDim().isAxisymmetric()) {
        v.add("coord");
        d.add("Cartesian");
      }
      if (mode.getSDimMax() > 1) {
        v.add("cyl");
        d.add("Cylindrical");
      }
      if (mode.getSDim().isAxisymmetric() || mode.getSDimMax() == 3) {
        v.add("sph");
        d.add("Spherical");
      }
      v.add("userdef");
      d.add("User_defined");
      return new String[][] {v.toArray(), d.toArray()};
    }
    // Names without a value list return null rather than an empty array, so callers must check for
    // null.
    return null;
  }
}
