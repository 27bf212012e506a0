package com.mivalio.aco;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;

/**
 * Coefficient specification for the potential flow application mode.
 */
public class PotentialFlow_Spec extends AppSpec{
  /**
   * Constructor of the class object. 
   * @param sDim       Spatial dimension
   * @param sDimMax    Spatial dimension of the application.
   */
  public PotentialFlow_Spec(int sDim, int sDimMax)  {
    super(sDim, sDimMax);

    // gamma and Psi are domain coefficients; nv, rhobnd and type are boundary coefficients one
    // dimension lower.
    add(sDim, "gamma", "Specific_heat_ratio", UnitSystem.DIMENSIONLESS);
    add(sDim, "Psi", "Force_potential", "energy per mass");
    
    add(sDim-1, "nv", "Normal_velocity", "speed");
    add(sDim-1, "rhobnd", "Density", "density");
    add(sDim-1, "type", new ScalarCoeffSpec());
  }
  
  /**
   * Set which coefficients are subject to different values on different boundaries.
   * @param mode    The application mode on which the specification is applied.
   * @param geomDim The geometric dimension to consider.
   * @return        An array of names of coefficients subject to domain-dependent
   *                values. A zero-length array when no values depend
   *                on the domain.
   * @see           #getValidValues(ApplMode, int, String, int)
   */
  public String[] getDomainDiffValues(ApplMode mode, int geomDim) {
    // Only the boundary-level type may differ between domain kinds; every other level returns an
    // empty array.
    if (geomDim == mode.getNSDims() - 1) {
      return new String[] {"type"};
    } else {
      return new String[0];
    }
  }
  
  /**
   * Set which values a coefficient may use.
   * @param mode                The application mode.
   * @param domain              The geometric dimension index.
   * @param coeffname           The name of the coefficient to check the values for.
   * @param numValues           The kind of domain the values apply to.
   * @return                    The valid values and their descriptions, or null
   *                            if no restriction applies.
   * @see                       #getDomainDiffValues(ApplMode, int)
   */
  public String[][] getValidValues(ApplMode mode, int domain, 
                                   String coeffname, int numValues) {
    if (coeffname.equals("type")) {
      FlStringList cbx, nams;
      // Kind 0 offers slip, normal flow and mass flow. Kinds 3 and 50 offer continuity in place of
      // slip. Any other kind falls through to null, meaning no restriction.
      switch (numValues) {
        case 0 :
          // cbx holds codes and nams their labels; both lists must keep the same order.
          cbx = new FlStringList(new String[] {"slip", "strout", "m"});
          nams = new FlStringList(new String[] {"Slip/Symmetry", "Normal_flow", "Mass_flow"});
          if (mode.getSDim().isAxisymmetric()) {
            // Axial symmetry is appended last, so the first three positions never shift.
            cbx.add("ax");
            nams.add("Axial_symmetry");
          }
          return new String[][] {cbx.toArray(), nams.toArray()};

        case 3 :
        case 50: 
          cbx = new FlStringList(new String[] {"cont", "strout", "m"});
          nams = new FlStringList(new String[] {"Continuity", "Normal_flow", "Mass_flow"});
          return new String[][] {cbx.toArray(), nams.toArray()};
          
        default :
      }
    }
    return null;
  }
}
