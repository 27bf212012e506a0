/*
 * Registers coefficient specifications for a species transport mode at subdomain level n and
 * boundary level n-1, and answers later queries about them. Species slot 0 holds a voltage and the
 * other slots hold concentrations. getValidValues reuses the anisotropy handler that the
 * constructor stores. The other methods return legacy coefficient names for each level, the
 * boundary selectors that vary between domains, and the script and description choices for
 * selector coefficients.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.InitUnitCoeffSpec;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class NernstPl_Spec extends ChemSpec {
  private Anisotropy D;

  public NernstPl_Spec(int n, int nspecies, Anisotropy a, ChemApplMode cm) {
    super(n, nspecies);
    D = a;

    // The anisotropy handler registers the diffusion coefficient itself, sized by nspecies at
    // level n.
    a.addSpec(this, n, nspecies, n, "diffusion coefficient");
    CoeffSpec cs = new MatrixCoeffSpec(nspecies, 1, "Reaction_rate");
    add(n, "R", cs, new int[] { -3, 0, -1, 0, 0, 0, 1, 0 });

    // Pseudo modes get a velocity coefficient instead of the time scaling tensor, so only one of
    // Dts and udl is added for a mode.
    if (!cm.isPseudo()) {
      cs = new TensorCoeffSpec(nspecies, true, "Time_scaling_coefficient");
      add(n, "Dts", cs, UnitSystem.DIMENSIONLESS);
    }
    else {
      add(n, "udl", "Dimensionless_velocity", UnitSystem.DIMENSIONLESS);
    }

    // Initial-value units put a voltage in slot 0 and concentrations in the rest, so nspecies 3
    // gives voltage, concentration, concentration; with nspecies below 1 there is no slot 0 to
    // fill.
    String[] allspvar = new String[nspecies];
    allspvar[0] = "voltage";
    for (int i = 1; i < nspecies; i++) {
      allspvar[i] = "concentration";
    }
    cs = new InitUnitCoeffSpec(nspecies, allspvar);
    add(n, "init", cs);

    // Boundary flux and concentration have nspecies - 1 rows because the voltage slot carries no
    // species.
    cs = new MatrixCoeffSpec(nspecies - 1, 1, "Inward_flux");
    add(n - 1, "N", cs, "molar flux");
    cs = new MatrixCoeffSpec(nspecies - 1, 1, "Concentration");
    add(n - 1, "c0", cs, "concentration");
    add(n - 1, "J", "Inward_current_density", "current density");
    add(n - 1, "V0", "Potential", "voltage");
    add(n - 1, "cpType", new ScalarCoeffSpec());
    cs = new TensorCoeffSpec(nspecies - 1, true, null);
    add(n - 1, "sType", cs);
  }

  /**
   * The subdomain level (nscalar equal to the largest space dimension) and the boundary level get
   * legacy names, and any other level gets an empty array. The subdomain branch casts mode to
   * ChemApplMode to test isPseudo.
   */
  public String[] oldCoefficients(ApplMode mode, int nscalar) {
    if (nscalar == mode.getSDimMax()) {
      // One-dimensional geometries leave out Ditensor and Ditype, and pseudo modes end with u
      // instead of delta.
      if (mode.getNSDims() == 1) {
        if (((ChemApplMode) mode).isPseudo()) {
          return new String[] { "Di", "Ri", "ui", "zi", "u" };
        }
        else {
          return new String[] { "Di", "Ri", "ui", "zi", "delta" };
        }
      }
      else if (((ChemApplMode) mode).isPseudo()) {
        return new String[] { "Di", "Ditensor", "Ditype", "Ri", "ui", "zi",
                              "u" };
      }
      else {
        return new String[] { "Di", "Ditensor", "Ditype", "Ri", "ui", "zi",
                              "delta" };
      }
    }
    else if (nscalar == mode.getNSDims() - 1) {
      return new String[] { "c", "i", "V", "type" };
    }
    else {
      return new String[] {};
    }

  }

  public String[] getDomainDiffValues(ApplMode mode, int dim) {
    if (dim == mode.getNSDims() - 1) {
      return new String[] { "cpType", "sType" };
    }
    else {
      return new String[] {};
    }
  }

  /**
   * Returns script names and their descriptions as two rows, or null when the name or row is not
   * handled. For cpType and sType, row 0 lists exterior boundary choices and rows 3 and 50 list
   * interior choices. Any other row falls out of the switch to the final null.
   */
  public String[][] getValidValues(ApplMode mode, int dim, String varName,
                                   int row) {
    if (varName.equals("cpType")) {
      switch (row) {
        case 0:
          FlStringList script = new FlStringList();
          FlStringList description = new FlStringList();
          script.add("i");
          script.add("V0");
          script.add("i0");
          description.add("Current_inflow");
          description.add("Potential");
          description.add("Electric_insulation");
          // Axial symmetry is offered only for axisymmetric geometries.
          if (mode.getSDim().isAxisymmetric()) {
            script.add("iax");
            description.add("Axial_symmetry");
          }
          return new String[][] { script.toArray(), description.toArray() };
        case 3:
        case 50:
          return new String[][] { { "di0", "di", "V0" },
                                  { "Current_continuity",
                                    "Current_discontinuity", "Potential" } };
      }
    }
    else if (varName.equals("sType")) {
      switch (row) {
        case 0:
          FlStringList script = new FlStringList();
          FlStringList description = new FlStringList();
          script.add("C");
          script.add("N");
          script.add("N0");
          description.add("Concentration");
          description.add("Flux");
          description.add("Insulation/Symmetry");
          if (mode.getSDim().isAxisymmetric()) {
            script.add("cax");
            description.add("Axial_symmetry");
          }
          // Convective flux is offered only when the mode is not pseudo.
          if (!((ChemApplMode) mode).isPseudo()) {
            script.add("Nc");
            description.add("Convective_flux");
          }
          return new String[][] { script.toArray(), description.toArray() };
        case 3:
        case 50:
          return new String[][] { { "dN0", "dN", "C" },
                                  { "Flux_continuity", "Flux_discontinuity",
                                    "Concentration" } };
      }
    }
    else if (FlStringUtil.contains(new String[] { "idon", "sdon", "cdon" },
                                   varName)) {
      return new String[][] { { "0", "1" } };
    }
    else if (varName.equals("sdtype")) {
      return new String[][] { { "ad", "pg", "pgc" },
          { "Anisotropic_diffusion", "Petrov-Galerkin",
          "Petrov-Galerkin/Compensated" } };
    }
    else if (varName.equals("cdtype")) {
      return new String[][] { { "h32", "sc" },
          { "#<html>Ordo O(h<sup>3/2</sup>)", "Shock_Capturing" } };
    }
    else if (mode.getNSDims() > 1 && varName.equals(D.getType())) {
      return D.validTypeValues();
    }
    return null;
  }

}
