/*
 * Defines the domain equation of the in-plane current mode. defaults sets the material
 * coefficients and both constitutive relations. compute puts the Faraday weak expression into the
 * first slot of an otherwise zero weak array and assigns that array to every domain. The remaining
 * hooks convert imported models by changing discretizations, renaming Jext and M, updating the
 * constitutive relations and fixing up axisymmetric shape names.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class InPlaneCurrents_Equ extends AcdcApplMode_Equ {

  // The electrical conductivity.
  private final static Anisotropy conductivity = 
    new Anisotropy("sigma", 
                   "sigmatensor", 
                   "sigtype",
                   "Electrical_conductivity", "5.99e7", null);
  // The relative permittivity.
  private final static Anisotropy permittivity = 
    new Anisotropy("epsilonr", 
                   "epsrtensor", 
                   "epstype",
                  "Relative_permittivity", "1", null);

  /** Set up equation. */
  public InPlaneCurrents_Equ(ApplMode am, AppSpec prType) {
    // Unlike the boundary equation, this one uses the full space dimension.
    super(am, prType, am.getNSDims());
  }

  public void defaults(SDim sdim) {
    
    get("mur").setDefault(new CoeffValue("1"));
    
    get("sigma").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "5.99e7"));
    
    get("epsilonr").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "1"));
    
    // The electric and Faraday magnetic relations install their own defaults on this equation.
    ConstitutiveRelationElectric.Instance().setDefault(this);
    ConstitutiveRelationMagnetic.InstanceFaraday().setDefault(this);
    
    // d receives a default only in 2D Cartesian models, not in axisymmetric ones.
    if (sdim.getNSDims() == 2 && !sdim.isAxisymmetric())
      get("d").setDefault(new CoeffValue("1"));
  }
  
  public void oldDefaults(SDim sdim) {
    get("epstype").setDefault(new CoeffValue("iso"));
    get("sigtype").setDefault(new CoeffValue("iso"));
  }
  
  /*******************************************************
   * Evaluate coefficients to values.
   ********************************************************/
  public void compute(Fem fem, FemEqu femEqu) {
    Coeff weakCoeff = femEqu.get("weak");
    // The array is sized by the coefficient dimensions at the maximum space dimension and starts
    // as all "0" strings.
    String[] weakExpr = FlApiUtil.zeroStringArray(
      app.getCoeffDims(app.getSDimMax()));

    // computeWeakFaraday runs once per compute call; its result is the only nonzero entry.
    weakExpr[0] = computeWeakFaraday(fem);
    
    // Each domain receives the same weak expression array.
    for(int i = 0; i < length(); i++)
      weakCoeff.set(i, new CoeffValue(weakExpr));

  }
  
  
  
  /*******************************************
   * Convert old m-files to the latest syntax.
   ******************************************/
  protected void updateBeforeExpanding(XFemImporter importer, HashMap vars, 
                                       String compStr) throws FlException {
    int len = getMaxCoeffLen(vars);

    // Both material properties are updated with the same length from getMaxCoeffLen before the
    // discretization changes.
    permittivity.updateOldModel(importer, this, vars, "epsilonr", len, compStr);
    conductivity.updateOldModel(importer, this, vars, "sigma", len, compStr);

    // Change discretization of P, v coeffs
    Coeff P = get("P");
    UpdateModelUtil.coeffLevel3ToLevel2(P);

    Coeff v = get("v");
    UpdateModelUtil.coeffLevel3ToLevel2(v);
    
    // Change discretization of Je coeff
    Coeff Je = get("Je");
    UpdateModelUtil.coeffLevel3ToLevel2(Je);
    
    // Change discretization of Jext coeff
    Coeff Jext = (Coeff) vars.get("Jext");
    // Jext is read from the imported variables and converted only when present; P, v and Je come
    // from this equation.
    if (Jext != null)
      UpdateModelUtil.coeffLevel3ToLevel2(Jext);
    
  }
  
  protected void updateAfterExpanding(XFemImporter importer, HashMap vars, 
                                      String compStr) throws FlException {
    String outOfPlane = app.getSDim().getOutOfPlane();

    // Renames run before the constitutive relation updates, so those updates see Je and the
    // out-of-plane M name.
    UpdateModelUtil.updateCoeffToNewName(this, importer, "Jext", "Je", vars, compStr);

    UpdateModelUtil.updateCoeffToNewName(this, importer, "M", "M" + outOfPlane, vars, compStr);

    ConstitutiveRelationElectric.Instance().updateModel(importer, app, this, permittivity, vars);
    ConstitutiveRelationMagnetic.InstanceFaraday().updateModel(importer, app, this, get("mur"), vars);
  }

  protected void backCompatibility(Fem fem, XFemImporter importer, 
                                   String compStr) throws FlException {
    String oldOutOfPlane = app.getSDim().defaultSDim().getOutOfPlane();
    String newOutOfPlane = app.getSDim().getOutOfPlane();

    // The Faraday relation is asked to rename fields only when the current out-of-plane name
    // differs from the default one.
    if (!oldOutOfPlane.equals(newOutOfPlane)) 
      ConstitutiveRelationMagnetic.InstanceFaraday().backCompatibility(this, importer, compStr, 
                                                                       newOutOfPlane, oldOutOfPlane);
          
    // Update to anisotropic coefficients
    Anisotropy.updateIsoToAnisoCoeff(this, 
                                     "epsilonr", "epsrtensor", "epstype");
    Anisotropy.updateIsoToAnisoCoeff(this, 
                                     "sigma", "sigmatensor", "sigtype");
    
    
      // In axisymmetric models, replace the saved old dimension names in the
      // shape functions with the current ones.
      if (app.getSDim().isAxisymmetric()) {
        String[] oldDims = dimCompute();
        FlHashMap dimT = ((AcdcApplMode)app).getOldDim();
        // Without a stored dimension map, the method returns before touching the shapes.
        if (dimT == null || dimT.size() == 0)
          return;

        String[] shapec = app.getShape(0);
        for(int i = 0; i < shapec.length; i++) {
          for(int k = 0; k < oldDims.length; k++) {
            if (dimT.containsKey(oldDims[k]))
              shapec[i] = shapec[i].replaceAll(
                  (String)dimT.get(oldDims[k]), oldDims[k]);
          }
        }
        app.setShape(0, shapec);
      }
  }
  
  
  /**
   * Maps generic parameter names to the strings this domain equation uses: both tensor names share
   * the isotropic targets, and d maps to an empty string.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap h = new FlHashMap();
    h.put("epsilonr", "*epsilonr");
    h.put("sigma", "*sigma");
    h.put("epsilonrtensor2D", "*epsilonr");
    h.put("sigmatensor2D", "*sigma");
    h.put("d", "");
    return h;
  }  
}
