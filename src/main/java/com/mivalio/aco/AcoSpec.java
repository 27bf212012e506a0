/*
 * Registers the coefficient specifications an acoustics application mode needs for perfectly
 * matched layers and far-field boundaries. Each entry is named and given either a label with a
 * unit or a coefficient spec through the inherited add. PML keys are built from the default
 * space-dimension names, so the stored keys stay fixed, while labels use the current names.
 */
package com.mivalio.aco;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;

public class AcoSpec extends AppSpec {

  public AcoSpec(int sDimMax, int nSDims) {
    super(sDimMax, nSDims);
  }

  protected void addPMLSettings(ApplMode appl) {
    int sDimMax = appl.getSDimMax();
    boolean axisym = appl.getSDim().isAxisymmetric();
    int nsd = appl.getNSDims();
    String[] sN = appl.getSDim().sDimCompute();
    String[] sNd = appl.getSDim().defaultSDim().sDimCompute();
    // Each direction gets a width and a scaled width, with the default name in the key and the
    // current name in the label; for example, a direction whose default name is x gives keys dx
    // and Lx.
    for (int i = 0; i < nsd; i++) {
      add(sDimMax, "d" + sNd[i], "PML_width_in_direction#" + sN[i], "length");
      add(sDimMax, "L" + sNd[i], "Scaled_PML_width", "length");
    }
    add(sDimMax, "R0", "Inner_PML_radius", "length");
    // X0 is added for any non-axisymmetric geometry and Y0 when sDimMax is also at least 2. Z0 is
    // added when sDimMax is at least 3 or the geometry is axisymmetric.
    if (!axisym) {
      add(sDimMax, "X0", "Coordinate_of_inner_PML_boundary_x#X", "length");
      if (!(sDimMax <= 1))
        add(sDimMax, "Y0", "Coordinate_of_inner_PML_boundary_x#Y", "length");
    }
    if (!(sDimMax <= 2) || axisym)
      add(sDimMax, "Z0", "Coordinate_of_inner_PML_boundary_x#Z", "length");
    add(sDimMax, "userPML", new FullCoeffSpec(nsd, 1, "User_defined_PML_coordinates"), "length");
    add(sDimMax, "PMLtype", new ScalarCoeffSpec());
    // Adds one coordOn flag per maximum space dimension, not per current dimension.
    for (int i = 0; i < sDimMax; i++)
      add(sDimMax, "coordOn" + sNd[i], new ScalarCoeffSpec());
    for (int i = 0; i < nsd; i++)
      add(sDimMax, sNd[i] + "0", "PML_center_point_x#" + sN[i], "length");
    if (sDimMax == 3)
      add(sDimMax, "srcaxis", new FullCoeffSpec(nsd, 1, "Cylinder_axis_direction"), UnitSystem.DIMENSIONLESS);
    add(sDimMax, "coord", new ScalarCoeffSpec());
    add(sDimMax, "rOn", new ScalarCoeffSpec());
    // The radial width and scaled width are skipped only for an axisymmetric geometry with two
    // space dimensions.
    if (!appl.getSDim().isAxisymmetric() || nsd != 2) {
      add(sDimMax, "dr", "PML_width_in_direction#r", "length");
      add(sDimMax, "Lr", "Scaled_PML_width", "length");
    }
    add(sDimMax, "n", "PML_scaling_exponent", "dimensionsless");
  }

  protected void addFarFieldSettings(ApplMode appl) {
    int sDimMax = appl.getSDimMax();
    String[] sNd = appl.getSDim().defaultSDim().sDimCompute();
    String[] sN = appl.getSDim().sDimCompute();
    // All far-field entries are registered one dimension below sDimMax.
    int sDimMax_1 = sDimMax - 1;
    add(sDimMax_1, "farfield", new FullCoeffSpec(0, 6, 0, 1, "Far_Field"));
    for (int i = 0; i < sDimMax; i++) {  // sym condition and symtype
      add(sDimMax_1, "symmetry" + sNd[i], new FullCoeffSpec(0,1, 0, 1, "Symmetry_in_direction#" + sN[i]));
      // The anonymous subclass writes the symmetry type wrapped in single quotes, so it is emitted
      // as a string rather than a number; for example, a value abc becomes 'abc'.
      add(sDimMax_1, "symtype" + sNd[i], new FullCoeffSpec(0,1, 0, 1, "Type_of_symmetry_in_direction#" + sN[i]) {
        protected void toNumStr(StringBuffer sb, String val, boolean isNested) {
          sb.append("'").append(val).append("'");
        }
      });
    }
    add(sDimMax_1, "fartype", new FullCoeffSpec(0, 1, 0, 1, ""));
  }

}
