/*
 * Declares every coefficient the mode uses and the values its dialogs may offer, grouped by level:
 * sdim for domains, sdim-1 for boundaries, and 1 and 0 for edges and points. It also lists the
 * boundary types valid for each domain type. It names retired coefficients and their specs, so
 * older models can still be read and converted.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

public class ElectrostaticsGeneralized_Spec extends AppSpec {
  public ElectrostaticsGeneralized_Spec(int sdim, int spatdim) {
    super(sdim, spatdim);

    int sdl1 = sdim-1;
    
    this.add(sdim, "epsilonr", new TensorCoeffSpec(sdim, false, "Relative_permittivity"), "dimensionsless");
    this.add(sdim, "sigma", new TensorCoeffSpec(sdim, false, "Electrical_conductivity"), 
                 "electric conductivity");
    // The constitutive-relation singleton registers its own domain coefficients for this
    // dimension.
    ConstitutiveRelationElectric.Instance().addSpec(this, sdim);
    
    this.add(sdim, "Je", new FullCoeffSpec(sdim, 1, "External_current_density"), 
                 "current density");
    this.add(sdim, "rho0",  "Space_charge_density", "charge density");

    this.add(sdl1, "J0", new FullCoeffSpec(sdim, 1, "Current_density"), "current density");
    this.add(sdl1, "sigmabnd", "Electrical_conductivity", "electric conductivity");
    this.add(sdl1, "d", "Thickness", "length");
    this.add(sdl1, "Vref", "Reference_potential", "voltage");
    this.add(sdl1, "Jn", "Normal_current_density", "current density");
    this.add(sdl1, "q", "Conductance_to_ground", "conductance density");
    this.add(sdl1, "g0", "Normal_flow", "current density");
    this.add(sdl1, "D0", new FullCoeffSpec(sdim, 1, "Electric_displacement"), "electric displacement");
    this.add(sdl1, "rhos", "Surface_charge_density", "surface charge density");    
    this.add(sdl1, "V0", "Electric_potential", "voltage");
    this.add(sdl1, "type", new ScalarCoeffSpec());
    
    // Only 3D gets a separate edge level with line sources. In lower dimensions, the point
    // coefficients carry line-charge and surface-current units instead of charge and current.
    if (sdim == 3) {
      this.add(1, "Ql", "Line_charge_density", "line charge density");
      this.add(1, "Qlj", "Line_current_source", "surface current density");
      this.add(0, "Q0", "Charge", "charge");
      this.add(0, "Qj0", "Point_current_source", "current");
    } else {
      this.add(0, "Q0", "Charge", "line charge density");
      this.add(0, "Qj0", "Point_current_source", "surface current density");
    }
    this.add(0, "type", new ScalarCoeffSpec());
    this.add(0, "V0", "Electric_potential", "voltage");    
  }

  public String[] getDomainDiffValues(ApplMode app, int sdim) {
    // Only the boundary level reports "type"; every other level gets an empty array.
    if (sdim == app.getNSDims()-1)
      return new String[]{"type"};
    else
      return new String[]{};
  }
  
  public String[][] getValidValues(ApplMode app, int sdim, String coeffName, int domain) {
    if (coeffName.equals("type")) {
      if (sdim == app.getNSDims() - 1) {
        // Domain 0 offers nine types, plus "ax" for axisymmetric geometry. Domains 3 and 50 offer
        // seven types, including "dnJ", "dn" and "cont". Any other domain breaks out and ends with
        // null.
        switch(domain) {
          case 0:
          {
            // Row 0 holds the type codes and row 1 the matching description keys, in the same
            // order, so adding a type means extending both lists together.
            FlStringList typeList = new FlStringList(new String[] 
                    {"J", "nJ", "ss", "D", "r", "n", "n0", "V", "V0"});
            FlStringList descr = new FlStringList(new String[] 
                    {"Current_flow", "Inward_current_flow", "Distributed_resistance", 
                     "Electric_displacement", "Surface_charge", "General_flow", 
                     "Electric_insulation", "Electric_potential", "Ground"});
            if (app.getSDim().isAxisymmetric()) {
              typeList.add("ax");
              descr.add("Axial_symmetry");
            }
            return new String[][]{ typeList.toArray(), descr.toArray() };
          }
          case 3:
          case 50:
            return new String[][]{{"dnJ", "ss", "r", "dn", "cont", "V", "V0"}, 
                {"Current_source","Distributed_resistance","Surface_charge",
                 "General_source","Continuity","Electric_potential","Ground"}};
          default:
            break;
        }
      } else if (sdim != app.getNSDims()-1) {
        // Every non-boundary level returns the V and Q choice, paired with V0 and Qj0 in the
        // second row.
        return new String[][]{{"V", "Q"}, {"V0", "Qj0"}};
      }
    } else if (coeffName.equals(
                   ConstitutiveRelationElectric.Instance().getConstrelVar())) {
      return ConstitutiveRelationElectric.Instance().validValues();
    }
    return null;
  }

  public String[] oldCoefficients(ApplMode app, int sdim) {
    // Levels are compared with getSDimMax: Jext is retired on domains, and J, D, V and g on
    // boundaries.
    int spdim = app.getSDimMax();
    if (sdim == spdim) {
      return new String[] {"Jext"};
    } else if (sdim == spdim - 1) {
      return new String[] {"J", "D", "V", "g"};
    }
    return new String[] {};
  }

  public void oldSpec(ApplMode app) {
    // Registers the old tensor and type coefficients at the top level, so that backCompatibility
    // in the equation class can read and convert them.
    this.addOld(app.getSDimMax(), "epsrtensor", 
                new TensorCoeffSpec(app.getNSDims(), false, "Relative_permittivity"));
    this.addOld(app.getSDimMax(), "epstype", new ScalarCoeffSpec());
    this.addOld(app.getSDimMax(), "sigmatensor", 
                new TensorCoeffSpec(app.getNSDims(), false, "Electrical_conductivity"));
    this.addOld(app.getSDimMax(), "sigtype", new ScalarCoeffSpec());
  }
}
