/*
 * Builds the boundary conditions for an in-plane current application mode. It sets defaults for
 * the boundary material coefficients and the condition type. compute then turns each boundary's
 * type string into expression strings for the q, g, h and r coefficients of the FEM equation. The
 * (Ev) and (Etot) conditions need terms from adjacent subdomains, so compute gathers them into
 * maps and hands them to FlApiUtil.extendInd at the end. The remaining hooks rename and convert
 * coefficients when an older model is imported.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class InPlaneCurrents_Bnd extends ApplEqu {
  
  // The relative permittivity.
  protected final static Anisotropy boundaryPermittivity = 
    new Anisotropy("epsilonrbnd", 
                   "epsrtensorbnd", 
                   "epstype",
                   "Relative_permittivity",
                    "1", null);

  // The electrical conductivity.
  protected final static Anisotropy boundaryConductivity = 
    new Anisotropy("sigmabnd", 
                   "sigmatensorbnd", 
                   "sigtype",
                   "Electrical_conductivity",
                   "0", null);

  

  
/************************
 * Set up the equations.
 ************************/

  /** Set up equation. */
  public InPlaneCurrents_Bnd(ApplMode am, AppSpec prType) {
    // The dimension passed is one less than the model's space dimension, for example 1 in a 2D
    // model.
    super(am, prType, am.getNSDims() - 1);
  }
  
  /**
   * Material defaults for anisotropic quantities are sized by the space dimension, and the
   * condition type defaults to H0 except on the two listed groups.
   */
  public void defaults(SDim sdim) {
    get("murbnd").setDefault(new CoeffValue("1"));

    get("sigmabnd").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "0"));

    get("epsilonrbnd").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "1"));
    
    get("type").setDefault(new CoeffValue("H0"));
    // Boundary groups 3 and 50 default to 'continuity' instead of 'H0'.
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
  }
  
  /**
   * Both anisotropy selectors fall back to the isotropic form.
   */
  public void oldDefaults(SDim sdim) {
    get("epstype").setDefault(new CoeffValue("iso"));
    get("sigtype").setDefault(new CoeffValue("iso"));
  }  
  
  /**
   * Works over boundary indices 0 to length()-1; any type string not matched below, such as (cont)
   * or (tE0), leaves all four coefficients at their defaults.
   */
  public void compute(Fem fem, FemEqu femEqu) {
    Coeff typeCoeff = get("type");
    Coeff qCoeff = femEqu.get("q");
    Coeff gCoeff = femEqu.get("g");
    Coeff hCoeff = femEqu.get("h");
    Coeff rCoeff = femEqu.get("r");

    int nSdim = app.getNSDims();
    String[] sDims = app.getSDim().sDimCompute();
    // The out-of-plane coordinate name is appended to coefficient names such as H0, giving for
    // example H0z.
    String outOfPlane = app.getSDim().defaultSDim().getOutOfPlane();
    
    // The volume equation is looked up at the full space dimension so that the helpers can read
    // its mur, v, M, Br and Je assignments.
    ApplEqu volumeAppl = app.getEqu(nSdim);

    // Every q and g expression built below is multiplied by this assigned name.
    String dVol = getAssign("dVolbnd");
    
    // Resetting first means that a boundary whose type no longer sets a coefficient does not keep
    // a value from an earlier call.
    for (int i = 0; i < length(); i++) {
      qCoeff.set(i, qCoeff.getDefault());
      gCoeff.set(i, gCoeff.getDefault());
      hCoeff.set(i, hCoeff.getDefault());
      rCoeff.set(i, rCoeff.getDefault());
    }
    
    // These collect the (Ev) and (Etot) boundaries: their indices, the matching getInd()
    // positions, and the per-position {maux, D} expressions.
    FlIntList id1ToNConst = new FlIntList();
    HashMap ids = new HashMap();
    HashMap values = new HashMap();
    for (int i = 0; i < length(); i++) {
      String type = typeCoeff.get(i).get();
      
      // E0 field
      if (type.equals("(E)")) {
        // In a 2D Cartesian model with sDims {x, y}, g becomes dVol*1*(nx-name*E0y - ...) as built
        // by crossNormalE0, scaled by the assigned dVol name.
        gCoeff.set(i, new CoeffValue(dVol + "*" + crossNormalE0(i, sDims)));
      }
      
      // Ev field
      // Etot field
      if (type.equals("(Ev)") || (type.equals("(Etot)"))) {
        // One maux/D pair is built for each position of getInd() that holds i.
        int[] volumes = FlArrayUtil.find(getInd(), i);
        
        String[][] maux = new String[volumes.length][1], D = new String[volumes.length][1];
        
        for (int j = 0; j < volumes.length; j++) {
          // pick adjacent subdomain if it exists, otherwise use first subdomain
          int[] adjacentDomains = FlApiUtil.adjacentSubdomains(fem, app, volumes[j]);
          // With no adjacent subdomain, index 0 of the volume equation is used.
          int domain = adjacentDomains.length > 0 ? adjacentDomains[0] : 0;

          maux[j][0] = motionalTerm(volumeAppl, domain, dVol, sDims);

          // D sums the magnetization term and the n×E0 term and scales them by dVol; (Etot) then
          // adds the conductivity-weighted current term.
          D[j][0] = "(" + magnetizationTerm(volumeAppl, domain, sDims) + "+" +
          crossNormalE0(i, sDims) + ")*" + dVol;

          if (type.equals("(Etot)")) {
            D[j][0] += "+" + 
                       currentTerm(volumeAppl, 
                                   domain, 
                                   sDims, 
                                   "sigma")
                           + "*" +
                       dVol;
                                    
          }
        }
        id1ToNConst.add(i);
        ids.put(new Integer(i), volumes);
        // The pair {maux, D} is stored in the same order as the Coeff array {qCoeff, gCoeff} that
        // is passed to extendInd.
        values.put(new Integer(i), new String [][][] {maux, D});
      }

      // Prescribed H
      if (type.equals("(H)")) {
        hCoeff.set(i, new CoeffValue("1"));
        // The prescribed value comes from the out-of-plane component, for example H0z, and is zero
        // when that component is unassigned.
        rCoeff.set(i, new CoeffValue(getAssignOrZero("H0" + outOfPlane, i)));
      }
      
      // (H0) and (ax) set only h to 1, so r keeps its default.
      if (type.equals("(H0)")) {
        hCoeff.set(i, new CoeffValue("1"));
      }

      if (type.equals("(ax)")) {
        hCoeff.set(i, new CoeffValue("1"));
      }
      
      // Impedance-matching boundary condition.
      if (type.equals("(IM)")) {
        // q = dVol*sqrt(mu0*murbnd*eps), where eps is the normal projection of the complex
        // permittivity built from epsilonrbnd and sigmabnd.
        qCoeff.set(i, new CoeffValue(dVol + "*sqrt(" +
                                     getAssign("mu0") + "*" +
                                     getAssignOrZero("murbnd", i) + "*" +
                                     Em_Util.normalProjectionOfComplexEpsilonTilde(this, 
                                                                                   app, 
                                                                                   i,
                                                                                   "epsilonrbnd", 
                                                                                   "sigmabnd") + ")")); 
      }
    }
    
    // extendInd is called once after the loop; with no (Ev) or (Etot) boundaries, it receives an
    // empty index list.
    FlApiUtil.extendInd(id1ToNConst.toArray(), ids, 
                        new Coeff[] {qCoeff, gCoeff},
                        values, femEqu);
  }

  /**
   * Returns sign*(n1*E0_0 - n0*E0_1); for sDims {r, z} in an axisymmetric model this is
   * -1*(nz*E0r-nr*E0z), with each name replaced by its assignment.
   */
  private String crossNormalE0(int index, String[] sDims) {
    String sign = app.getSDim().isAxisymmetric() ? "-1" : "1";
    return sign + "*" +
               "(" + getAssign("n" + sDims[1]) + "*" +
                     getAssignOrZero("E0" + sDims[0], index) + "-" +
                     getAssign("n" + sDims[0]) + "*" +
                     getAssignOrZero("E0" + sDims[1], index) + ")";
  }

  /**
   * Builds dVol*mu0[*mur]*(+n0*v0+n1*v1...), summing over all nSdim coordinates. The mur factor is
   * omitted only when the Faraday relation of the adjacent volume is the scalar type.
   */
  private String motionalTerm(ApplEqu volumeEquation, 
                             int volumeIndex, 
                             String dVol,
                             String[] sDims) {
    String dX = dVol + "*" + getAssign("mu0");
    
    ConstitutiveRelation magneticF = ConstitutiveRelationMagnetic.InstanceFaraday();
    
    String type = magneticF.getCoeff(volumeEquation).get(volumeIndex).get();
    int nSdim = app.getNSDims();
    
    if (!type.equals("(" + magneticF.getScalarType() + ")"))
      dX += "*" + volumeEquation.getAssignOrZero("mur", volumeIndex);
    
    dX += "*(";
    for(int i = 0; i < nSdim; i++) {
      dX += "+" + 
        getAssign("n" + sDims[i]) + "*" + 
        volumeEquation.getAssignOrZero("v" + sDims[i], volumeIndex);
    }
    
    dX += ")";
    
    return dX;
  }

  /**
   * The prefix is -mu0*M<out-of-plane> for the scalar type and -Br<out-of-plane> for the general
   * type. A "*(+n·v)" sum is appended for every type except the tensor type, so the tensor type
   * returns an empty string.
   */
  private String magnetizationTerm(ApplEqu volumeEquation, 
                                   int volumeIndex, 
                                   String[] sDims) {
    String dX = "";
    
    ConstitutiveRelation magneticF = ConstitutiveRelationMagnetic.InstanceFaraday();
    
    String type = magneticF.getCoeff(volumeEquation).get(volumeIndex).get();
    String outOfPlane = app.getSDim().defaultSDim().getOutOfPlane();
    
    int nSdim = app.getNSDims();
    
    if (type.equals("(" + magneticF.getScalarType() + ")"))
      dX += "-" + getAssign("mu0") + "*" + 
        volumeEquation.getAssignOrZero("M" + outOfPlane, volumeIndex);

   else if (type.equals("(" + magneticF.getGeneralType() + ")"))
      dX += "-" + volumeEquation.getAssignOrZero("Br" + outOfPlane, volumeIndex);

    if (!type.equals("(" + magneticF.getTensorType() + ")")) {
      dX += "*(";
      for(int i = 0; i < nSdim; i++) {
        dX += "+" + 
        getAssign("n" + sDims[i]) + "*" + 
        volumeEquation.getAssignOrZero("v" + sDims[i], volumeIndex);
      }
      
      dX += ")";  
    }
    
    return dX;
  }
  
  
  /**
   * sigmaTilde holds four entries from Em_Util.transposeDividedByDeterminant. With sDims {x, y}
   * the result is sign*(nx*(s0*Jey - s2*Jex) + ny*(s1*Jey - s3*Jex)), and the sign is -1 only in
   * axisymmetric models.
   */
  private String currentTerm(ApplEqu volumeAppl, int domain, String[] sDims, String sigma) {
    String sign = app.getSDim().isAxisymmetric() ? "-1" : "1";
    String je1 = "Je" + sDims[1];
    String je0 = "Je" + sDims[0];
    String[] sigmaTilde = 
      Em_Util.transposeDividedByDeterminant(volumeAppl, app, sigma, domain, "1", true);

    // (sigma^T/det(sigma))*current
    String fJ1 = sigmaTilde[0] + "*" +
      volumeAppl.getAssignOrZero(je1, domain) + "-" +
      sigmaTilde[2] + "*" +
      volumeAppl.getAssignOrZero(je0, domain);
    String fJ2 = sigmaTilde[1] + "*" +
      volumeAppl.getAssignOrZero(je1, domain) + "-" +
      sigmaTilde[3] + "*" +
      volumeAppl.getAssignOrZero(je0, domain);

    return sign + "*(" + 
      getAssign("n" + sDims[0]) + "*" + 
      "(" + fJ1 + ")" + "+" + 
      getAssign("n" + sDims[1]) + "*" +
      "(" + fJ2 + ")" + 
      ")";
  }

  
  
/*******************************************
 * Convert old m-files to the latest syntax.
 ******************************************/
  protected void updateBeforeExpanding(XFemImporter importer, HashMap vars,
             String compStr) throws FlException {
    
    // The length found here sizes both anisotropic material updates below.
    int len = getMaxCoeffLen(vars);

    // update properties
    boundaryPermittivity.updateOldModel(importer, this, vars, boundaryPermittivity.getIsotropic(), 
                                        len, compStr);
    
    boundaryConductivity.updateOldModel(importer, this, vars, boundaryConductivity.getIsotropic(), 
                                        len, compStr);

    // Change discretization of E0 coeff
    Coeff E0 = get("E0");

    // E0 always belongs to this equation, while E is converted only if the imported variables
    // contain it.
    UpdateModelUtil.coeffLevel3ToLevel2(E0);
    
    // Change discretization of E coeff
    Coeff E = (Coeff) vars.get("E");
    if (E != null)
      UpdateModelUtil.coeffLevel3ToLevel2(E);
  }
  
  protected Object[][] updateEnumerated(XFemImporter importer, HashMap vars, 
           Fem oldFem, String compStr) {
    // Only models for which madeFrom23Model returns true get their border types remapped, each
    // listed name defaulting to cont. Other models return an empty array.
    boolean is23Model = app.madeFrom23Model(importer);

    Object[][] newNames; 
    
    String[] names = 
        new String[]{"tE0", "E", "Ev", "Etot", "ax"};
    String[] oldNames = 
        new String[]{"tE0", "E", "Ev", "Etot", "ax"};

    Coeff typeCoeff = get("type");
    
    if (is23Model) {
      String[] defaults =  
          new String[]{"cont", "cont", "cont", "cont", "cont"};
      newNames = new Object[][] 
          {UpdateModelUtil.updateBoundaryBorder(this, app, typeCoeff, names, 
                                                oldNames, defaults, oldFem)};    
    }
    else
      newNames = new Object[0][0];
    
    return newNames;
  }
  
  protected void updateAfterExpanding(XFemImporter importer, HashMap vars, 
                                      String compStr) throws FlException {
    String outOfPlane = app.getSDim().getOutOfPlane();

    // Renames H to the out-of-plane H0 name and E to E0; updateBeforeExpanding has already
    // converted the discretization of E.
    UpdateModelUtil.updateCoeffToNewName(this, importer, "H", "H0" + outOfPlane, 
                                         vars, compStr);
    UpdateModelUtil.updateCoeffToNewName(this, importer, "E", "E0", vars, compStr);
  }
  
  protected void backCompatibility(Fem fem, XFemImporter importer, 
      String compStr) throws FlException {
    // When the current out-of-plane name differs from the default one, the H0 coefficient is
    // renamed before the isotropic-to-anisotropic conversion.
    String oldOutOfPlane = app.getSDim().defaultSDim().getOutOfPlane();
    String newOutOfPlane = app.getSDim().getOutOfPlane();
        
    // Update out-of-plane model for fields
    if (!oldOutOfPlane.equals(newOutOfPlane)) {
      UpdateModelUtil.updateCoeffToNewName(this, importer, "H0" + newOutOfPlane, 
                                           "H0" + oldOutOfPlane, compStr);
    }
    
    // Update to anisotropic coefficients
    Anisotropy.updateIsoToAnisoCoeff(this, 
        "epsilonrbnd", "epsrtensorbnd", "epstype");
    Anisotropy.updateIsoToAnisoCoeff(this, 
        "sigmabnd", "sigmatensorbnd", "sigtype");
  }

  
  /**
   * Maps generic material parameter names to this boundary's coefficient names, for example sigma
   * to sigmabnd.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap h = new FlHashMap();
    h.put("mur", "murbnd");
    h.put("epsilonr", "epsilonrbnd");
    h.put("sigma", "sigmabnd");
    h.put("epsilonrtensor2D", "epsrtensorbnd");
    h.put("sigmatensor2D", "sigmatensorbnd");
    return h;
  }
}
