/*
 * Declares the coefficient specification for the convection–diffusion mode. The constructor
 * registers the mass transport coefficients through the parent. The query methods report legacy
 * coefficient names, the domain values that vary over boundaries, and the allowed codes with
 * descriptions for selectable properties. Their results depend on the dimension level asked for
 * and on mode flags such as pseudo and axisymmetry.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class ConvDiff_Spec extends ChemSpec {
  private Anisotropy anisotropy;

  public ConvDiff_Spec(int maxSdim, int nspec, Anisotropy anisotropy, ChemApplMode mode) {
    super(maxSdim, nspec);
    this.anisotropy = anisotropy;

    addMassTransportSpecs(mode, anisotropy, maxSdim, nspec);
  }

  /**
   * Old coefficient names.
   */
  public String[] oldCoefficients(ApplMode m, int sdim) {
    // At the top dimension the list depends on three flags: convection-diffusion drops ui and zi,
    // a 1D model drops the tensor entries, and the last name is u for pseudo models and delta
    // otherwise; for example 2D, isConvDiff false and not pseudo give seven names ending in delta.
    if (sdim == m.getSDimMax()) {
      if (((ChemApplMode)m).isConvDiff()) {
        if (m.getNSDims() == 1) {
          if (((ChemApplMode)m).isPseudo()) {
            return new String[]{"Di", "Ri", "u"};
          } else {
            return new String[]{"Di", "Ri", "delta"};
          }
        } else {
          if (((ChemApplMode)m).isPseudo()) {
            return new String[]{"Di", "Ditensor", "Ditype", "Ri", "u"};
          } else {
            return new String[]{"Di", "Ditensor", "Ditype", "Ri", "delta"};
          }
        }
      } else {
        if (m.getNSDims() == 1) {
          if (((ChemApplMode)m).isPseudo()) {
            return new String[]{"Di", "Ri", "ui", "zi", "u"};
          } else {
            return new String[]{"Di", "Ri", "ui", "zi", "delta"};
          }
        } else {
          if (((ChemApplMode)m).isPseudo()) {
            return new String[]{"Di", "Ditensor", "Ditype", "Ri", "ui", "zi", "u"};
          } else {
            return new String[]{"Di", "Ditensor", "Ditype", "Ri", "ui", "zi", "delta"};
          }
        }
      }
    } else if (sdim == m.getNSDims() - 1) {
      return new String[]{"c"};
    } else {
      return new String []{};
    }
  }

  /**
   * Return the domain coefficients which vary over the boundaries.
   */
  public String[] getDomainDiffValues(ApplMode m, int sdim) {
    if (sdim == m.getNSDims() - 1) {
      return new String[] { "type" };
    }
    else {
      return new String[] {};
    }
  }

  /**
   * Return the valid values and descriptions for some specified properties.
   */
  public String[][] getValidValues(ApplMode m, int sdim, String prop, int groupInd) {
    String[][] res = null;
    if (prop.equals("type")) {
      switch (groupInd) {
      // For group index 0 the two lists are built in step, so code i matches description i; for
      // example a pseudo axisymmetric model gives C, N, N0, ax.
      case 0:
        FlStringList allCode = new FlStringList();
        FlStringList allDescr = new FlStringList();
        allDescr.add("Concentration");
        allCode.addAll(new String[]{"C", "N", "N0"});
        allDescr.addAll(new String[]{"Flux", "Insulation/Symmetry"});
        if (!((ChemApplMode)m).isPseudo()) {
          allCode.add("Nc");
          allDescr.add("Convective_flux");
        }
        if (m.getSDim().isAxisymmetric()) {
          allCode.add("ax");
          allDescr.add("Axial_symmetry");
        }
        res = new String[][] { allCode.toArray(), allDescr.toArray() };
        break;

      case 3:
        res = new String[][] { { "C", "dN", "cont" },
                               { "Concentration", "Flux_discontinuity", "Continuity" } };
        break;

      case 50:
        res = new String[][] { { "C", "dN", "cont", "tl" },
                               { "Concentration",
                                 "Flux_discontinuity",
                                 "Continuity",
                                 "Thin_boundary_layer" } };
        break;
      }
    } else if (FlStringUtil.contains(new String[] { "idon", "sdon", "cdon" }, prop)) {
      // These switches get codes only, with no description row.
      res = new String[][] { { "0", "1" } };
    } else if (prop.equals("sdtype")) {
      res = new String[][] { { "ad", "pg", "pgc" },
                             { "Anisotropic_diffusion",
                               "Petrov-Galerkin",
                               "Petrov-Galerkin/Compensated" } };
    } else if (prop.equals("cdtype")) {
      res = new String[][] { { "h32", "sc" },
                             { "#<html>Ordo O(h<sup>3/2</sup>)", "Shock_Capturing" } };
    } else if (m.getNSDims() > 1 && prop.equals(anisotropy.getType())) {
      res = anisotropy.validTypeValues();
    }

    return res;
  }

}
