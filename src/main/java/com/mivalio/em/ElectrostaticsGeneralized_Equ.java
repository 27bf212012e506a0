/*
 * Defines the domain equation of the generalized electrostatics mode and the conversion of older
 * saved models. For each domain group, compute fills c, ga and f from sigma, epsilonr, Je, rho0
 * and the application's T, combining terms as sigma plus a permittivity term over T. The
 * constitutive-relation singleton decides between a plain scalar factor and epsilonr, and it also
 * supplies the base ga. On load, updateBeforeExpanding, updateAfterExpanding and backCompatibility
 * turn retired coefficients into the current form, guided by the two static Anisotropy
 * descriptors.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class ElectrostaticsGeneralized_Equ extends ApplEqu {
  /**
   * Each descriptor names how a property is stored: base value, tensor and type coefficient. Only
   * the model-conversion hooks below use these descriptors.
   */
  private static final Anisotropy permittivity = 
      new Anisotropy("epsilonr",    // Name; base name
                     "epsrtensor",  // Tensor name
                     "epstype",     // Type name
                     "Relative_permittivity", // Help topic
                     "1",           // Initial value
                      null);
  private static final Anisotropy conductivity = 
      new Anisotropy("sigma",
                     "sigmatensor",
                     "sigtype",
                     "Electrical_conductivity",
                     "0",
                     null);
  
  public ElectrostaticsGeneralized_Equ(ApplMode app, AppSpec spec) {
    super(app, spec, app.getNSDims());
  }

  public void defaults(SDim sdim) {
    this.get("sigma").setDefault(
        Anisotropy.getDefaultValue(sdim.getNSDims(), "0"));
    this.get("epsilonr").setDefault(
        Anisotropy.getDefaultValue(sdim.getNSDims(), "1"));
    ConstitutiveRelationElectric.Instance().setDefault(this);
  }

  public void oldDefaults(SDim sdim) {
    this.get("epstype").setDefault(new CoeffValue("iso"));
    this.get("sigtype").setDefault(new CoeffValue("iso"));
  }

  public void compute(Fem fem, FemEqu res) {
    ConstitutiveRelation constrelE = 
        ConstitutiveRelationElectric.Instance();
    Coeff constRel = constrelE.getCoeff(this);
    Coeff c = res.get("c");
    Coeff ga = res.get("ga");
    Coeff f = res.get("f");
    String[] dim = app.getSDim().sDimCompute();
    int nDim = app.getNSDims();
    String axis = app.getSDim().getRadialAxis();
    for (int i = 0; i < this.length(); i++) {
      // The scalar relation drops epsilonr and uses only cFactor, so an anisotropic epsilonr alone
      // does not force the tensor branch.
      boolean scalar = constRel.get(i).get().equals("(" + constrelE.getScalarType() + ")");
      CoeffValue cCV;
      if (Anisotropy.isIsotropic(this, "sigma", i) && 
          (Anisotropy.isIsotropic(this, "epsilonr", i) || scalar)) {
        if (scalar) {
          cCV = new CoeffValue(axis + "*(" + this.getAssignOrZero("sigma", i) + 
                         "+" + constrelE.cFactor(app) + "/" + this.getAssign("T") + ")");
        } else {
          cCV = new CoeffValue(axis + "*(" + this.getAssignOrZero("sigma", i) + 
                         "+" + constrelE.cFactor(app) + 
                         "*" + this.getAssignOrZero("epsilonr", i) + 
                         "/" + this.getAssign("T") + ")");
        }
      } else {
        // Builds a full nDim-by-nDim tensor in a single row. Entry (j,k) sits at index j*nDim+k
        // and reads the component named dim[k]+dim[j]; with dims x and y, index 1 (j=0, k=1) uses
        // sigmayx. In the scalar case, cFactor/T is added on the diagonal only.
        String[][] cTensor = new String[1][nDim*nDim];
        for (int j = 0; j < nDim; j++) {
          for (int k = 0; k < nDim; k++) {
            if (scalar) {
              cTensor[0][j*nDim + k] = axis + "*(" + this.getAssignOrZero("sigma" + dim[k] + dim[j], i);
              if (j == k) {
                cTensor[0][j*nDim + k] += "+" + constrelE.cFactor(app) + 
                                          "/" + this.getAssign("T"); 
              }
              cTensor[0][j*nDim + k] += ")";
            } else {
              cTensor[0][j*nDim + k] = axis + "*(" + this.getAssignOrZero("sigma" + dim[k] + dim[j], 
                                                      i) +
                         "+" + constrelE.cFactor(app) + 
                         "*" + this.getAssignOrZero("epsilonr" + dim[k] + dim[j], i) + 
                         "/" + this.getAssign("T") + ")";
            }
          }
        }
        cCV = new CoeffValue(cTensor);
      }
      c.set(i, cCV);
      // Each ga component becomes axis*Je_j plus the relation's own term divided by T. Je
      // therefore enters undivided, while the relation's term is divided by T like the
      // permittivity part of c.
      CoeffValue gaCV = constrelE.gaCompute(this, app, i, nDim, axis);
      for (int j = 0; j < nDim; j++) {
        gaCV.set(0, j, axis + "*" + this.getAssignOrZero("Je" + dim[j], i) + "+" +
                       gaCV.getPlain(0, j) + "/" + this.getAssign("T"));
      }
      ga.set(i, gaCV);
      // Space charge is divided by T, like the charge sources on edges and points.
      CoeffValue fCV = new CoeffValue(axis + "*" + this.getAssignOrZero("rho0", i) + "/" +
          this.getAssign("T"));
      f.set(i, fCV);
    }   
  }

  protected void updateBeforeExpanding(XFemImporter xf, HashMap problem, String fileVersion) 
      throws FlException {
    // Largest coefficient length in the loaded problem, passed to both anisotropy conversions.
    int len = ElectrostaticsGeneralized_Equ.this.getMaxCoeffLen(problem);
    permittivity.updateOldModel(xf, this, problem, "epsilonr", len, fileVersion);
    conductivity.updateOldModel(xf, this, problem, "sigma", len, fileVersion);
    
    // P and Je are reduced from three nesting levels to two before expansion. Jext is read
    // straight from the problem map and reduced the same way, but only when it is present.
    UpdateModelUtil.coeffLevel3ToLevel2(this.get("P"));
    UpdateModelUtil.coeffLevel3ToLevel2(this.get("Je"));
    // Jext may be missing from the model
    Coeff jext = (Coeff)problem.get("Jext");
    if (jext != null) {
      UpdateModelUtil.coeffLevel3ToLevel2(jext);
    }
  }

  protected void updateAfterExpanding(XFemImporter xf, HashMap problem, String fileVersion) 
      throws FlException {
    // Runs after expansion. Values saved under Jext are carried over to Je, then the constitutive
    // relation updates the model using the permittivity descriptor.
    UpdateModelUtil.updateCoeffToNewName(this, xf, "Jext", "Je", problem, fileVersion);
    
    ConstitutiveRelationElectric.Instance()
                                .updateModel(xf, app, this, permittivity, problem);
  }

  protected void backCompatibility(Fem fem, XFemImporter xf, String fileVersion) 
      throws FlException {
    // Converts separately stored isotropic values into tensor form, using the epsrtensor/epstype
    // and sigmatensor/sigtype pairs that oldSpec registers.
    Anisotropy.updateIsoToAnisoCoeff(this, "epsilonr", "epsrtensor", 
                                     "epstype");
    Anisotropy.updateIsoToAnisoCoeff(this, "sigma", "sigmatensor", 
                                     "sigtype");
  }

  /**
   * Maps material-library property names to this mode's coefficients. A maximum dimension of 2
   * selects the 2D tensor keys; any other value selects the 3D ones.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap ret = new FlHashMap();
    ret.put("epsilonr", "*epsilonr");
    ret.put("sigma", "*sigma");
    if (this.app.getSDimMax() == 2) {
      ret.put("epsilonrtensor2D", "*epsilonr");
      ret.put("sigmatensor2D", "*sigma");
    } else {
      ret.put("epsilonrtensor3D", "*epsilonr");
      ret.put("sigmatensor3D", "*sigma");
    }
    return ret;    
  }
}
