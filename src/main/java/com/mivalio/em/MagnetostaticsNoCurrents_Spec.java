/*
 * Declares which coefficients this magnetostatics mode accepts at each geometry level, and which
 * values its keyword coefficients may take. The constructor registers domain coefficients at level
 * sDimMax, boundary coefficients at sDimMax - 1 and point coefficients at level 0. It also passes
 * this spec to ConstitutiveRelationMagnetic so that class can add its own entries. getValidValues
 * answers with value/description pairs that depend on the mode's equation formulation and
 * geometry. getDomainDiffValues names the boundary "type" coefficient, and oldSpec registers
 * further coefficients through addOld.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

public class MagnetostaticsNoCurrents_Spec extends AppSpec
{
  public MagnetostaticsNoCurrents_Spec(int sDimMax, int nsDims) {
    super(sDimMax, nsDims);
    // dim is a copy of sDimMax; it sets the row count of the vector coefficients and drives the 3D
    // test below.
    int dim = sDimMax;
    this.add(sDimMax, "mur", new TensorCoeffSpec(sDimMax, false, "Relative_permeability"), "dimensionsless");
    // The magnetic constitutive relation adds its own domain-level coefficients here, and
    // getValidValues later hands its selector variable back to the same instance.
    ConstitutiveRelationMagnetic.InstanceFaraday().addSpec(this, sDimMax);
    this.add(sDimMax, "maxwell", new FullCoeffSpec(0, 1, "Exterior_Maxwell_stress_tensor"));
    // The source axis direction is registered only for 3D geometries, while the source point is
    // registered at every dimension.
    if (dim == 3) {
      this.add(sDimMax, "nTsrcaxis", new FullCoeffSpec(0, 1, dim, 1, "Source_axis_direction"));
    }
    this.add(sDimMax, "nTsrcpnt", new FullCoeffSpec(0, 1, dim, 1, "Source_point"));
    this.add(sDimMax, "Sd", new FullCoeffSpec(dim, 1, "Width_in_direction"), "length");
    // dr and R0 are added by name, description and unit alone, with no explicit spec object,
    // unlike the vector coefficients around them.
    this.add(sDimMax, "dr", "Width_in_direction#r", "length");
    this.add(sDimMax, "S0", new FullCoeffSpec(dim, 1, "Inner_coordinate"), "length");
    this.add(sDimMax, "R0", "Inner_radius", "length");
    this.add(sDimMax, "user", new FullCoeffSpec(dim, 1, "User_defined_coordinates"), "length");
    this.add(sDimMax, "Stype", new ScalarCoeffSpec());
    this.add(sDimMax, "coordOn", new FullCoeffSpec(dim, 1, "Stretched_in_direction"));
    this.add(sDimMax, "rOn", new ScalarCoeffSpec());
    this.add(sDimMax, "srcpnt", new FullCoeffSpec(dim, 1, "Center_point"), "length");
    this.add(sDimMax, "srcaxis", new FullCoeffSpec(dim, 1, "Center_axis_direction"), "dimensionsless");
    // Boundary-level coefficients start here; B0 keeps sDimMax components because the flux density
    // is a vector in the full space, not on the boundary.
    this.add(sDimMax - 1, "B0", new FullCoeffSpec(sDimMax, 1, "Magnetic_flux_density"), "magnetic flux density");
    this.add(sDimMax - 1, "Bn", "Normal_magnetic_flux_density", "magnetic flux density");
    this.add(sDimMax - 1, "Vm0", "Magnetic_potential", "scalar magnetic potential");
    this.add(sDimMax - 1, "type", new ScalarCoeffSpec());
    this.add(sDimMax - 1, "murext", "Relative_permeability", UnitSystem.DIMENSIONLESS);
    this.add(sDimMax - 1, "d", "Thickness", "length");
    this.add(sDimMax - 1, "index", "Group_index", UnitSystem.DIMENSIONLESS);
    this.add(sDimMax - 1, "chsrcdst", new ScalarCoeffSpec());
    this.add(sDimMax - 1, "srcdst", new ScalarCoeffSpec());
    this.add(sDimMax - 1, "pertype", new ScalarCoeffSpec());
    this.add(sDimMax - 1, "nsect", "Number_of_sectors", UnitSystem.DIMENSIONLESS);
    // Vm0 is registered a second time at level 0 so that points can carry a potential, with fixpot
    // as its 0/1 switch.
    this.add(0, "Vm0", "Magnetic_potential", "scalar magnetic potential");
    this.add(0, "fixpot", new ScalarCoeffSpec());
  }
  
  public String[] getDomainDiffValues(ApplMode mode, int level) {
    // Only the boundary level (nsDims - 1) reports "type" as distinguishing; every other level
    // gets an empty array rather than null.
    return (level == mode.getNSDims() - 1) ? new String[] { "type" } : new String[0];
  }
  
  public String[][] getValidValues(ApplMode mode, int level, String name, int kind) {
    // The cast requires a MagnetostaticsNoCurrents mode; any other ApplMode throws
    // ClassCastException here, before name is even checked.
    String formulation = ((MagnetostaticsNoCurrents)mode).getEquationFormulation();
    if (name.equals("type")) {
      // Kind 0 builds its list from the formulation and geometry, while kinds 3 and 50 return
      // fixed lists, with 50 adding the thin gap and sector entries to those of 3; any other kind
      // leaves the switch and returns null.
      switch (kind) {
        case 0:
          FlStringList values = new FlStringList(new String[] { "B", "nB", "nB0", "Vm", "Vm0", "ms" });
          FlStringList descrs = new FlStringList(new String[] { "Magnetic_flux_density", "Inward_flux_density", "Magnetic_insulation", "Magnetic_potential", "Zero_potential", "Magnetic_shielding" });
          // rednB0 is offered only under the VmR formulation and ax only on axisymmetric geometry,
          // and periodic is always last, so with both conditions true the list holds nine entries.
          if (formulation.equals("VmR")) {
            values.add("rednB0");
            descrs.add("External_magnetic_flux_density");
          } 
          if (mode.getSDim().isAxisymmetric()) {
            values.add("ax");
            descrs.add("Axial_symmetry");
          } 
          values.add("periodic");
          descrs.add("Periodic_condition");
          // Row 0 holds the stored values and row 1 the description keys at matching indices.
          return new String[][] { values.toArray(), descrs.toArray() };
        case 3:
          return new String[][] { { "cont", "Vm", "Vm0", "ms" }, { "Continuity", "Magnetic_potential", "Zero_potential", "Magnetic_shielding" } };
        case 50:
          return new String[][] { { "cont", "Vm", "Vm0", "ms", "tg", "sector", "antisector" }, { "Continuity", "Magnetic_potential", "Zero_potential", "Magnetic_shielding", "Thin_low_permeability_gap", "Sector_symmetry", "Sector_antisymmetry" } };
      } 
    } else {
      if (name.equals("fixpot")) {
        // The 0/1 switches return a single row with no description row.
        return new String[][] { { "0", "1" } };
      }
      if (name.equals(ConstitutiveRelationMagnetic.InstanceFaraday().getConstrelVar())) {
        return ConstitutiveRelationMagnetic.InstanceFaraday().validValues(true);
      }
      // Stype choices follow the geometry: 2D axisymmetric gives none, cyl, sph, userdef; 3D gives
      // none, coord, cyl, sph, userdef; 1D non-axisymmetric gives none, coord, userdef.
      if (name.equals("Stype")) {
        FlStringList values = new FlStringList(new String[] { "none" });
        FlStringList descrs = new FlStringList(new String[] { "None" });
        if (!mode.getSDim().isAxisymmetric()) {
          values.add("coord");
          descrs.add("Cartesian");
        } 
        if (mode.getSDimMax() > 1) {
          values.add("cyl");
          descrs.add("Cylindrical");
        } 
        if (mode.getSDim().isAxisymmetric() || mode.getSDimMax() == 3) {
          values.add("sph");
          descrs.add("Spherical");
        } 
        values.add("userdef");
        descrs.add("User_defined");
        return new String[][] { values.toArray(), descrs.toArray() };
      } 
      if (name.equals("pertype")) {
        return new String[][] { { "sym", "antisym" }, { "Continuity", "Anti_periodicity" } };
      }
      if (name.equals("chsrcdst")) {
        return new String[][] { { "0", "1" } };
      }
      if (name.equals("coordOn")) {
        return new String[][] { { "0", "1" } };
      }
      if (name.equals("rOn")) {
        return new String[][] { { "0", "1" } };
      }
    } 
    // Unlisted names, and "type" with an unmatched kind, yield null.
    return null;
  }
  
  public void oldSpec(ApplMode mode) {
    // murtensor is sized by getNSDims(), whereas mur in the constructor is sized by sDimMax.
    this.addOld(mode.getSDimMax(), "murtensor", new TensorCoeffSpec(mode.getNSDims(), false, "Relative_permeability"));
    this.addOld(mode.getSDimMax(), "mutype", new ScalarCoeffSpec());
    this.addOld(mode.getSDimMax() - 1, "murbnd", new ScalarCoeffSpec());
  }
}
