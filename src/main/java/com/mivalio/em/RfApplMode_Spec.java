/*
 * Declares the RF mode's coefficients: four material properties as size-3 tensors on domains
 * (sDim) and again on boundaries (sDim-1), a matparams selector, source geometry coefficients
 * sized by coeffDims, and a boundary "type". oldSpec registers the legacy tensor and type
 * coefficients that RfApplMode_Equ defaults and migrates. getDomainDiffValues reports "type" only
 * at the boundary level.
 */
package com.mivalio.em;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;

public class RfApplMode_Spec extends AppSpec {
    
    /**
     * Field initializers run after super returns, so this is already 3 when the constructor body
     * and oldSpec read it.
     */
    protected int tensorsize = 3;

  /**
   * coeffDims sets the row count of every vector coefficient, each with a single column.
   */
  public RfApplMode_Spec(int coeffDims, int sDim, int nSDim) {
    super(sDim,nSDim); 
    
    this.add(sDim, "mur", new TensorCoeffSpec(tensorsize, false, "Relative_permeability"), UnitSystem.DIMENSIONLESS);
	this.add(sDim, "epsilonr", new TensorCoeffSpec(tensorsize, false, "Relative_permittivity"), UnitSystem.DIMENSIONLESS);
	this.add(sDim, "sigma", new TensorCoeffSpec(tensorsize, false, "Electrical_conductivity"), "electric conductivity");
	this.add(sDim, "n", new TensorCoeffSpec(tensorsize, false, "Refractive_index"), UnitSystem.DIMENSIONLESS);
    // Boundary copies of the material tensors, with the same size, labels and units as the domain
    // ones.
    this.add(sDim - 1, "murbnd", new TensorCoeffSpec(tensorsize, false, "Relative_permeability"), UnitSystem.DIMENSIONLESS);
	this.add(sDim - 1, "epsilonrbnd", new TensorCoeffSpec(tensorsize, false, "Relative_permittivity"), UnitSystem.DIMENSIONLESS);
	this.add(sDim - 1, "sigmabnd", new TensorCoeffSpec(tensorsize, false, "Electrical_conductivity"), "electric conductivity");
	this.add(sDim - 1, "nbnd", new TensorCoeffSpec(tensorsize, false, "Refractive_index"), UnitSystem.DIMENSIONLESS);
    this.add(sDim, "matparams", new ScalarCoeffSpec());
    
    // Source geometry coefficients that setSourceDefaults and resetSrcPointGuess read; dr and R0
    // are scalar lengths.
    this.add(sDim, "Sd", new FullCoeffSpec(coeffDims, 1, "Width_in_direction"), "length");
    this.add(sDim, "dr", "Width_in_direction#r", "length");
    this.add(sDim, "S0", new FullCoeffSpec(coeffDims, 1, "Inner_coordinate"), "length");
    this.add(sDim, "R0", "Inner_radius", "length");
    this.add(sDim, "user", new FullCoeffSpec(coeffDims, 1, "User_defined_coordinates"), "length");
    this.add(sDim, "Stype", new ScalarCoeffSpec());
    this.add(sDim, "coordOn", new FullCoeffSpec(coeffDims, 1, "Absorbing_in_direction"));
    this.add(sDim, "rOn", new ScalarCoeffSpec());
    this.add(sDim, "srcpnt", new FullCoeffSpec(coeffDims, 1, "Center_point"), "length");
    this.add(sDim, "srcaxis", new FullCoeffSpec(coeffDims, 1, "Center_axis_direction"), "dimensionsless");
    this.add(sDim - 1, "type", new ScalarCoeffSpec());
  }

  /**
   * Returns {"type"} only for the level one below the geometry dimension count, and an empty array
   * for every other level.
   */
  public String[] getDomainDiffValues(ApplMode appl, int sDim) { 
    return (sDim == appl.getNSDims() - 1) ? new String[]{"type"} : new String[0];
  }
  
  /**
   * Uses the mode's top dimension rather than the constructor's sDim. Each type name is added at
   * both the domain and boundary level, and the boundary tensors carry a bnd suffix.
   */
  public void oldSpec(ApplMode appl) {
    int sDim = appl.getSDimMax();
    this.addOld(sDim, "murtensor", new TensorCoeffSpec(tensorsize, false, "Relative_permeability"));
    this.addOld(sDim, "mutype", new ScalarCoeffSpec());
    this.addOld(sDim - 1, "murtensorbnd", new TensorCoeffSpec(tensorsize,false, "Relative_permeability"));
    this.addOld(sDim - 1, "mutype", new ScalarCoeffSpec());
    this.addOld(sDim, "epsrtensor", new TensorCoeffSpec(tensorsize, false, "Relative_permittivity"));
    this.addOld(sDim, "epstype", new ScalarCoeffSpec());
	this.addOld(sDim-1, "epsrtensorbnd", new TensorCoeffSpec(tensorsize, false, "Relative_permittivity"));
	this.addOld(sDim-1, "epstype", new ScalarCoeffSpec());
	this.addOld(sDim, "sigmatensor", new TensorCoeffSpec(tensorsize, false, "Electrical_conductivity"));
	this.addOld(sDim, "sigtype", new ScalarCoeffSpec());
	this.addOld(sDim-1, "sigmatensorbnd", new TensorCoeffSpec(tensorsize, false, "Electrical_conductivity"));
	this.addOld(sDim-1, "sigtype", new ScalarCoeffSpec());
	this.addOld(sDim, "ntensor", new TensorCoeffSpec(tensorsize, false, "Refractive_index"));
	this.addOld(sDim, "ntype", new ScalarCoeffSpec());
	this.addOld(sDim-1, "ntensorbnd", new TensorCoeffSpec(tensorsize, false, "Refractive_index"));
	this.addOld(sDim-1, "ntype", new ScalarCoeffSpec());
  }
}
