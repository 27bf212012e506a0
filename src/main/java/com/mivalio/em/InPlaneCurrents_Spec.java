/*
 * Declares the coefficients of the in-plane current mode at domain level n and boundary level n-1.
 * It also declares the boundary-condition types and constitutive-relation options each coefficient
 * accepts, and the older coefficient names still recognised when reading earlier models. The
 * constructor registers material, source, velocity and boundary coefficients and delegates the
 * constitutive-relation entries to the electric and magnetic relation singletons. getValidValues
 * supplies value/label pairs for the "type" selector and for the two constitutive-relation
 * variables.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

public class InPlaneCurrents_Spec extends AppSpec
{
  public InPlaneCurrents_Spec(ApplMode app, int n, int spaceDim, String sd)
  {
    super(n, spaceDim);

    add(n, "sigma", new TensorCoeffSpec(n, false, "Electrical_conductivity"), "electric conductivity");
    add(n, "epsilonr", new TensorCoeffSpec(n, false, "Relative_permittivity"), "dimensionsless");
    // Level n-1 entries are boundary counterparts of the domain tensors.
    add(n - 1, "epsilonrbnd", new TensorCoeffSpec(n, false, "Relative_permittivity"), "dimensionsless");
    add(n - 1, "sigmabnd", new TensorCoeffSpec(n, false, "Electrical_conductivity"), "electric conductivity");

    ConstitutiveRelationElectric.Instance().addSpec(this, n); ConstitutiveRelationMagnetic.InstanceFaraday().addSpec(this, n, sd, false);

    add(n, "mur", "Relative_permeability", UnitSystem.DIMENSIONLESS);
    add(n, "Je", new FullCoeffSpec(n, 1, "External_current_density"), "current density");
    add(n, "v", new FullCoeffSpec(n, 1, "Velocity"), "speed");
    // Thickness exists only in 2D planar geometry, matching the "d" marker in the equation text.
    if ((n == 2) && (!app.getSDim().isAxisymmetric())) {
      add(n, "d", "Thickness", "length");
    }

    add(n - 1, "murbnd", "Relative_permeability", UnitSystem.DIMENSIONLESS);
    add(n - 1, "E0", new FullCoeffSpec(n, 1, "Electric_field"), "electric field");
    // The boundary field name carries the out-of-plane suffix, so its coefficient name changes
    // with the geometry.
    add(n - 1, "H0" + sd, "Magnetic_field", "magnetic field");
    add(n - 1, "type", new ScalarCoeffSpec());
  }

  public String[] getDomainDiffValues(ApplMode mode, int dim)
  {
    // Only "type" at boundary level may differ between entries.
    if (dim == mode.getNSDims() - 1) {
      return new String[] { "type" };
    }
    return new String[0];
  }

  public String[][] getValidValues(ApplMode mode, int dim, String coeffCd, int edge)
  {
    // For "type", edge 0 builds lists, edges 3 and 50 get a fixed list, and any other edge falls
    // out of the switch to return null. Each case returns, so no break is needed.
    if (coeffCd.equals("type"))
      switch (edge)
      {
      case 0:
        // The value list and the label list are parallel by index, so every add must go to both in
        // the same order.
        FlStringList dEdges = new FlStringList(new String[] { "E", "Ev", "Etot", "tE0", "H", "H0" });
        FlStringList bEdges = new FlStringList(new String[] { "Induced_electric_field", "Lorentz_electric_field", "Total_electric_field", "Magnetic_insulation", "Magnetic_field", "Electric_insulation" });

        // The impedance condition is offered only for the "H" formulation, and axial symmetry only
        // for axisymmetric geometry.
        if (((InPlaneCurrents)mode).getEquationFormulation().equals("H"))
        {
          dEdges.add("IM");
          bEdges.add("Impedance_boundary_condition");
        }
        if (mode.getSDim().isAxisymmetric())
        {
          dEdges.add("ax");
          bEdges.add("Axial_symmetry");
        }
        return new String[][] { dEdges.toArray(), bEdges.toArray() };
      case 3:
      case 50:
        return new String[][] { { "cont", "H", "H0" }, { "Continuity", "Magnetic_field", "Electric_insulation" } };
      }
    else
    {
      // Other coefficient names delegate to whichever constitutive-relation variable they match,
      // or get null.
      if (coeffCd.equals(ConstitutiveRelationElectric.Instance().getConstrelVar()))
        return ConstitutiveRelationElectric.Instance().validValues();
      if (coeffCd.equals(ConstitutiveRelationMagnetic.InstanceFaraday().getConstrelVar())) {
        return ConstitutiveRelationMagnetic.InstanceFaraday().validValues();
      }
    }
    return null;
  }

  public String[] oldCoefficients(ApplMode app, int dim)
  {
    // Legacy names are M and Jext at domain level, H and E at boundary level, and none at lower
    // levels.
    int ndims = app.getSDimMax();
    if (dim == ndims)
      return new String[] { "M", "Jext" };
    if (dim == ndims - 1)
      return new String[] { "H", "E" };
    return new String[0];
  }

  public void oldSpec(ApplMode mode)
  {
    String defaultoop = mode.getSDim().defaultSDim().getOutOfPlane();
    String oop = mode.getSDim().getOutOfPlane();
    int spaceDim = mode.getSDimMax();

    // The legacy field name is registered under the current suffix only when the out-of-plane
    // direction differs from the default one.
    if (!oop.equals(defaultoop))
    {
      addOld(spaceDim - 1, "H0" + oop, "Magnetic_field");
      ConstitutiveRelationMagnetic.InstanceFaraday().addOldSpec(this, spaceDim, oop);
    }

    // The old tensor names and their type selectors are registered at both domain and boundary
    // level; epstype and sigtype appear once per level.
    addOld(spaceDim, "epsrtensor", new TensorCoeffSpec(spaceDim, false, "Relative_permittivity"));
    addOld(spaceDim, "epstype", new ScalarCoeffSpec());
    addOld(spaceDim - 1, "epsrtensorbnd", new TensorCoeffSpec(spaceDim, false, "Relative_permittivity"));
    addOld(spaceDim - 1, "epstype", new ScalarCoeffSpec());
    addOld(spaceDim, "sigmatensor", new TensorCoeffSpec(spaceDim, false, "Electrical_conductivity"));
    addOld(spaceDim, "sigtype", new ScalarCoeffSpec());
    addOld(spaceDim - 1, "sigmatensorbnd", new TensorCoeffSpec(spaceDim, false, "Electrical_conductivity"));
    addOld(spaceDim - 1, "sigtype", new ScalarCoeffSpec());
  }
}
