/*
 * Builds the symbolic expression strings that define the variables of an AC/DC application mode.
 * The constructor reads coordinate names and dimension counts from the application mode and passes
 * this object to Scaling.addMappingVarData when infinite elements apply. It then adds the harmonic
 * variables, hands periodic and sector conditions to their info objects, and merges and reorders
 * the boundary equations. addMappingVarData builds the per-equation mapped coordinates, Jacobian,
 * inverse and determinant strings, or takes them from a bias application mode. The matrix–vector,
 * curl and cross-product helpers build per-equation strings from assigned names and can skip terms
 * whose scaling entry is "0". Global variables are kept in their own Variables store.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public abstract class AcdcBaseVarData extends VarData {
  
  /**
   * Model handed to the constructor; kept for later calls such as addMappingVarData.
   */
  protected Fem fem;

  /**
   * Space-dimension object of the application mode; gives coordinate names, the radial axis and
   * the axisymmetry flag.
   */
  protected SDim sdim;
    
  // Number of dimensions
  protected int nsdims;
  
  // Maximum number of coordinates     
  protected int sdim_max;
  
  // Equation for maximum number of coordinates
  protected ApplEqu equ;
  
  // Coordinates
  protected String[] dim;
  
  // Area integration expression
  protected String dvol;
  
  // Boundary integration expression
  protected String dvolbnd;
  
  // Names for coordinate scaling variables
  protected String[] Ssdim;
  
  // Subdomain equations which use infinite element scaling
  protected boolean[] infUsage;
  
  // Boundary equations
  protected boolean[] bndUsage;
  
  // Floating potential info
  protected FloatingPotential fpInfo;
  
  // Port info
  protected PortEquation portInfo;
  
  // Periodic condition info
  protected FloatingPotential periodicInfo; 
  
  // Sector symmetry info  
  protected FloatingPotential sectorInfo;
  
  // Global variables and their descriptions
  protected Variables globalVars;
  
  // Internal global variables (not shown in Variables node)
  protected FlStringList hideGlobal;
  
  // Time harmonic mixed AC/DC analysis
  protected boolean useBias;
  
  // AcdcApplMode used for static bias
  protected AcdcApplMode biasApp;
  
  /**
   * Field order matters here: sdim, equ, biasApp and the info objects must be set before
   * Scaling.addMappingVarData receives this object.
   */
  public AcdcBaseVarData(Fem fem, ApplMode app, boolean inSectorData) 
    throws FlException {
    super(fem, app, inSectorData);
    
    this.fem = fem;
    
    sdim = app.getSDim();
    sdim_max = app.getSDimMax();
    nsdims = sdim.getNSDims();
    
    // Equation at the highest dimension; its length is the number of equations, and every
    // per-equation array below is sized by it.
    equ = getEqu(sdim_max);
    dim = equ.dimCompute();
    
    // Coordinate names, used to build names such as "S" + name and "srcpnt" + name.
    String[] coeff = sdim.sDimCompute();         
    
    // Each cast to AcdcApplMode throws ClassCastException if app is some other mode.
    fpInfo = ((AcdcApplMode)app).setFloatingInfo(fem);
    portInfo = ((AcdcApplMode)app).setPortInfo(fem);
    periodicInfo = ((AcdcApplMode)app).setPeriodicInfo(fem);
    sectorInfo = ((AcdcApplMode)app).setSectorInfo(fem);
    
    globalVars = new Variables();
    hideGlobal = new FlStringList();
    
    biasApp = ((AcdcApplMode)app).getBiasApplMode();
    
    useBias = ((AcdcApplMode)app).isMixedAC();
        
    // Without infinite elements both integration factors stay the radial-axis expression.
    dvol = sdim.getRadialAxis();
    dvolbnd = sdim.getRadialAxis();
    Ssdim = new String[nsdims];
    // Find infinite element domains
    infUsage = new boolean[equ.length()];     
     
    // Infinite-element scaling applies only when hasInfiniteElements is true and the top dimension
    // equals the number of space dimensions.
    if (hasInfiniteElements() && sdim_max == nsdims) {
      
      infUsage = Scaling.addMappingVarData(fem, app, this, biasApp);
      
      for (int i = 0; i < nsdims; i++) {
        // Example: coordinates x, y give scaling names "Sx", "Sy".
        Ssdim[i] = "S" + coeff[i];
      }
      // Axisymmetric case: dvol is the assigned first scaled coordinate times assigned detJ, e.g.
      // assign("Sr")*assign("detJ"); otherwise it is detJ alone.
      dvol = (sdim.isAxisymmetric() ? app.getAssign(Ssdim[0]) + "*" : "") + 
         app.getAssign("detJ");
      
      dvolbnd = sdim.isAxisymmetric() ? app.getAssign(Ssdim[0]) : "1";
    } else {
      for (int i = 0; i < nsdims; ++i) {
        // No scaling: each coordinate is assigned to itself, so later lookups of the scaled names
        // give the plain coordinate.
        app.setAssign(coeff[i], coeff[i]);
        Ssdim[i] = coeff[i];
      }
    }
    
    if (((AcdcApplMode)app).isHarmonic()) { 
      // omega = 2*pi*nu with the assigned frequency name; jomega builds on the assigned omega.
      addVar("omega", "Angular_frequency", "2*pi*" + app.getAssign("nu"));
      
      setDimension("omega", -1, "rad/s");
      
      addVar("jomega", "Eigenvalue_in_eigenfrequency_analysis", "j*" + 
          app.getAssign("omega"));
      
      String mur = app.getAssign("mu0") + "*" + app.getAssign("mur");

      String epsr = app.getAssign("epsilon0") + "*" + 
        app.getAssign("epsilonr");
      
      // Skin depth is 1/Re(sqrt(j*omega*mu*(sigma+j*omega*eps))), where mu = mu0*mur and eps =
      // epsilon0*epsilonr, all by assigned names.
      addVar("delta", sdim_max, "Skin_depth", new String[]{"1/real(sqrt(j*" +
          app.getAssign("omega") + "*" + mur + "*(" + 
          app.getAssign("sigma") + "+j*" + app.getAssign("omega") + "*" + 
          epsr + ")" + "))"});
      
      setDimension("delta", sdim_max, "length");    
    }
    
    // Periodic conditions (in the maximal number of dimensions, not on pairs)
    if (!inSectorData && sdim_max == nsdims && !isHandlingPair()) {
      // Only the top-dimension, non-sector, non-pair data registers periodic conditions.
      periodicInfo.setVarData(this);
    }
    
    // Sector symmetry (in lower dimension)
    if (!app.getSDim().isAxisymmetric() && inSectorData && 
        sdim_max == nsdims) {
      // Both "sector" and "antisector" boundaries are classified before setVarData, so both kinds
      // are known when the variables are added.
      sectorInfo.classifyPorts(getEqu(sdim_max-1), true, null, "sector");
      sectorInfo.classifyPorts(getEqu(sdim_max-1), true, null, "antisector");
      sectorInfo.setVarData(this);
    }    
    
    // Boundary-level equation, one dimension below equ.
    ApplEqu equBnd = getEqu(sdim_max-1);
    
    if (!isHandlingPair()) {
      // Boundary usage comes from the subdomain usage and the border flag; only the first row of
      // the classifier result is kept. Pair handling takes the pair usage instead.
      bndUsage = DomainClassifier.domainUsage(fem, new boolean[][]{equ.getUsage()},
          new boolean[]{app.getBorder()}, sdim_max-1, sdim_max)[0];
    } else {
      bndUsage = equBnd.getPairUsage();
    }
            
    // Merge Equ, rorder if necessary.
    int[][] inds = Equ.mergeInds(new int[][]{equBnd.getInd(), 
        FlArrayUtil.boolean2Int(bndUsage)});
    
    equBnd.setInd(inds[0]);
    // The equation and this object's boundary-level data are reordered with the same permutation
    // so their entries stay aligned.
    equBnd.reorder(inds[1]);
    reorder(sdim_max-1, inds[1]);
    bndUsage = FlArrayUtil.int2Boolean(inds[2]);
    
  }
  
  /**
   * Add norm to variable data.
   */ 
  public void addNorm(ApplMode app, String name,
                      String desc, String[] cstar) {
    // Uses the top dimension and an empty suffix.
    addNorm(app, sdim_max, name, "", desc, cstar);
  }
  
  /**
   * Add norm to variable data.
   */ 
  public void addNorm(ApplMode app, String name,
                      String desc, String cstar) {
    // A single component name is wrapped in a one-element array, so the abs branch is taken.
    addNorm(app, sdim_max, name, "", desc, new String[]{cstar});
  }
  
  /**
   * Add norm to variable data.
   */ 
  public void addNorm(ApplMode app, int dim, String name, 
                       String desc, String[] cstar) {
    addNorm(app, dim, name, "", desc, cstar);
  }
  
  /**
   * Add norm to variable data. 
   */ 
  public void addNorm(ApplMode app, int dim, String name, 
                       String suffix, String desc, String[] cstar) {
    // Several components give the root of summed squared magnitudes. Example: name "E", cstar
    // {"x","y"}, empty suffix gives normE = sqrt(abs(Ex)^2+abs(Ey)^2) by assigned names. The loop
    // adds a leading "+", which substring(1) removes. An empty cstar fails at cstar[0].
    if (cstar.length > 1) {
      String term = "";
      for (int i = 0; i < cstar.length; ++i)
        term += "+abs(" + app.getAssign(name + cstar[i] + suffix) + ")^2";
      
      addVar("norm" + name + suffix, dim, desc + "_norm", 
          new String[]{"sqrt(" + term.substring(1) + ")"});
    } 
    else
      addVar("norm" + name + suffix, dim, desc + "_norm", 
             new String[]{"abs(" + 
                 app.getAssign(name + cstar[0] + suffix) + ")"});
  } 
  
  
  /**
   * Infinite element coordinate mapping.
   */
  public boolean[] addMappingVarData(Fem fem, ApplMode app) {
    // Current coordinate names build the expressions; the default names build only the *_guess
    // variable names.
    String[] coeff = sdim.sDimCompute();
    String[] defaultCoeff = sdim.defaultSDim().sDimCompute();
    
    // Stype holds one mapping type per equation: "(coord)", "(cyl)", "(sph)" or "(userdef)"; any
    // other value leaves that equation unmapped.
    Coeff stype = equ.get("Stype");         
    boolean[] useInf = new boolean[stype.length()];
    // Mapping expressions are built here only without a bias mode; otherwise the names are taken
    // from biasApp.
    if (biasApp == null) {
      String[] detJ = new String[stype.length()];

      // dcoord is indexed [coordinate][equation], while Jac and JInv are [equation][row][column]
      // until permuted before registration.
      String[][] dcoord = new String[nsdims][stype.length()];

      String[][][] Jac = new String[stype.length()][nsdims][nsdims];
      String[][][] JInv = new String[stype.length()][nsdims][nsdims];

      String[] SRcoord = new String[stype.length()];
      String[][] rCyl = FlApiUtil.emptyStringArray(stype.length()
          , nsdims); 
      
      boolean isAxi = app.getSDim().isAxisymmetric();             
      String[] coord = new String[nsdims];
      String[] rCylCart = new String[nsdims];
      String[][] JAss = new String[nsdims][nsdims];

      for (int i = 0; i < nsdims; i++) {
        // Shifted coordinate, e.g. "x-" + assign("srcpntx"); in the axisymmetric case the first
        // (radial) coordinate is not shifted.
        coord[i] = coeff[i] + (isAxi && i == 0 ? "" : 
          "-" + app.getAssign("srcpnt" + coeff[i]));
        
        rCylCart[i] = app.getAssign("rCyl" + coeff[i]);
        
        for (int j = 0; j < nsdims; j++) {
          JAss[i][j] = app.getAssign("invJ" + coeff[i] + coeff[j]);
        }
      }
      
      for (int i = 0; i < stype.length(); i++) {

        String stypeStr = stype.get(i).get();
                        
        String[] srcaxis = new String[nsdims];
        String rCoord = "0", rExpr = "";
        useInf[i] = false;
        for (int j = 0; j < nsdims; j++) {
          // Axisymmetric modes fix the axis to the last coordinate, e.g. {"0","1"}; otherwise the
          // axis comes from the srcaxis coefficient, or "0" where it is not set.
          srcaxis[j] = isAxi ? 
              j == nsdims-1 ? "1" : "0" 
                  : Em_Util.getCoeffOrZero(app, "srcaxis", i, j);
        }
        
        String r = nsdims == 3 ? FlApiUtil.magnitude(srcaxis) : "1";

        // For "(cyl)" the radial distance is the radial axis (axisymmetric), the magnitude of the
        // shifted coordinates (2D), or the magnitude of the rCyl vector (3D). In 3D rCoord is the
        // scalar product of axis and shifted coordinates.
        if (stypeStr.equals("(cyl)")) {
          if (isAxi) {
            rExpr = app.getSDim().getRadialAxis();
            rCyl[i] = new String[]{rExpr, "0"}; 
            rCoord = coord[nsdims - 1];

          } else if (nsdims == 2) {
            rExpr = FlApiUtil.magnitude(coord);
            rCyl[i] = coord;
          } else if (nsdims > 2) {
            rExpr = FlApiUtil.magnitude(rCylCart);
            rCyl[i] = FlApiUtil.addString("(", 
                FlApiUtil.cross(srcaxis, FlApiUtil.cross(coord, srcaxis)), 
                ")/" + r.substring(4));
            rCoord = FlApiUtil.scalarProd(srcaxis, coord);
          }
        } else  
          rExpr = FlApiUtil.magnitude(coord);

        // Axisymmetric modes take width and inner radius from the first coordinate's Sd and S0
        // coefficients; other modes use dr and R0.
        String dr = app.getAssign(isAxi ? "Sd" + coeff[0] : "dr");
        String Rinner = app.getAssign(isAxi ? "S0" + coeff[0] : "R0");                      
        // SRcoord = R0*dr/(R0+dr-r): at r = R0 it equals R0, and as r nears R0+dr the denominator
        // nears zero, so the mapped radius grows without bound.
        SRcoord[i] = Rinner + "*" + dr + "/(" + Rinner + "+" + dr + 
        "-" + rExpr  + ")";
        
        // Jac holds derivative expressions for the determinant; J holds the same entries, except
        // that unresolved ones use assigned J names for the inverse.
        Jac[i] = FlApiUtil.identityMatrix(nsdims, nsdims);
                                
        String[][] J = FlApiUtil.identityMatrix(nsdims, nsdims);

        for (int j = 0; j < nsdims; j++) {
          dcoord[j][i] = coeff[j];
          
          // Stretch along one axis, only where coordOn for that coordinate is "(1)". Example:
          // coordinate equal to srcpnt+S0 with S0>0 makes the denominator Sd, so the result is
          // srcpnt+S0 and the inner edge stays fixed.
          if (stypeStr.equals("(coord)") 
              && equ.get("coordOn").get(i).get(j).equals("(1)")) {
            dcoord[j][i] = app.getAssign("srcpnt" + coeff[j]) +
              "+abs(" + app.getAssign("S0" + coeff[j]) + ")*" +
                          app.getAssign("Sd" + coeff[j]) + 
              "/(" + app.getAssign("S0" + coeff[j]) + 
              "+sign(" + app.getAssign("S0" + coeff[j]) + 
              ")*" + app.getAssign("Sd" + coeff[j]) +
              "-(" + coord[j] + "))";
            useInf[i] = true;
          }       
          
          else if (stypeStr.equals("(userdef)")) {
            dcoord[j][i] = app.getAssign("user" + coeff[j]);
            useInf[i] = true;
          }

          else if (stypeStr.equals("(cyl)")) {    

            // 3D cylinder: the radial part is scaled by SRcoord/r only when rOn is 1. The axial
            // part is stretched when the last coordOn flag is "(1)" and kept otherwise, and the
            // source point is added last.
            if (nsdims == 3) {

              if (equ.get("rOn").get(i).getInt() == 1) {
                dcoord[j][i] = app.getAssign("SRcoord") + 
                "*" + rCylCart[j] + "/" + rExpr + "+";
              } 
              
              else 
                dcoord[j][i] = rCylCart[j] + "+";

              if (equ.get("coordOn").get(i).get(nsdims-1).equals("(1)")) {
                dcoord[j][i] += srcaxis[j] + "/" + r + "*abs(" + 
                app.getAssign("S0" + coeff[nsdims-1]) + ")*" +
                app.getAssign("Sd" + coeff[nsdims-1]) + 
                "/(" + app.getAssign("S0" + coeff[nsdims-1]) + 
                "+" + "+sign(" + app.getAssign("S0" + coeff[nsdims-1]) + 
                ")*" + app.getAssign("Sd" + coeff[nsdims-1]) +
                "-(" + rCoord + ")/" + r + ")+";
              }
              
              else 
                dcoord[j][i] += srcaxis[j] + "*(" + rCoord + ")/" + r.substring(4) + 
                "+";

              dcoord[j][i] += app.getAssign("srcpnt" + coeff[j]);

              useInf[i] = true;                                                                                                                                                                                                                                                             
            }


            else if (!isAxi) {
              // 2D planar cylinder: radial scaling of the shifted coordinate, moved back by the
              // source point.
              dcoord[j][i] = app.getAssign("SRcoord") + 
              "*(" + coord[j] + ")/" + rExpr + "+" +                           
              app.getAssign("srcpnt" + coeff[j]);
              useInf[i] = true;
            }

            else if (isAxi && equ.get("coordOn").get(i).get(j).equals("(1)")) {
              // Axisymmetric: the radial coordinate becomes SRcoord; the others are stretched only
              // where coordOn is "(1)".
              dcoord[j][i] = j == 0 ? app.getAssign("SRcoord") :
              "abs(" + app.getAssign("S0" + coeff[j]) + ")*" +
                        app.getAssign("Sd" + coeff[j]) + 
                "/(" + app.getAssign("S0" + coeff[j]) + 
                "+" + "sign(" + app.getAssign("S0" + coeff[j]) + 
                ")*" + app.getAssign("Sd" + coeff[j]) +
                "-(" + rCoord + "))";
              useInf[i] = true;                                                                                                                                                                                                                                                             
            }
          } else if (stypeStr.equals("(sph)")) {
            // Sphere: source point plus the shifted coordinate scaled by SRcoord/r.
            dcoord[j][i] =
              app.getAssign("srcpnt" + coeff[j]) + "+" + app.getAssign("SRcoord") + 
              "*(" + coord[j] + ")/" + rExpr ;
            useInf[i] = true;
          }                                                                          

          for (int k = 0; k < nsdims; k++) {
            // "(coord)" mapping differentiates only diagonal entries; its off-diagonal entries
            // keep their identity values.
            if (!stypeStr.equals("(coord)") || k == j) {
              Jac[i][j][k] = FlApiUtil.diffOrZero(
                  dcoord[j][i], coeff[k], coeff);
              // A derivative string starting with "diff" is replaced by d(assigned S name,
              // coordinate), and J uses the assigned J name; otherwise both hold the derivative
              // expression.
              if (Jac[i][j][k].startsWith("diff")) {
                Jac[i][j][k] = "d(" + app.getAssign("S" + coeff[j]) + "," + 
                coeff[k] + ")";
                J[j][k] = app.getAssign("J" + coeff[j] + coeff[k]);                       
              } else {
                J[j][k] = Jac[i][j][k];
              }                            
            }                                                       
          }
        }

        if (useInf[i]) {
          // The inverse is built from J with the assigned detJ name, not from the detJ expression.
          detJ[i] = FlApiUtil.determinant(Jac[i]);               
          
          JInv[i] = FlApiUtil.inverse(J, app.getAssign("detJ"));

        } else { 
          // Unmapped equations get identity matrices, detJ "1", and empty SRcoord and rCyl
          // entries.
          detJ[i] = "1";
          Jac[i] = FlApiUtil.identityMatrix(nsdims, nsdims);
          JInv[i] = FlApiUtil.identityMatrix(nsdims, nsdims);
          SRcoord[i] = "";
          rCyl[i] = FlApiUtil.emptyStringArray(nsdims);
        }                        
      }

      if (nsdims == 3)
        addVector("srcaxis", sdim_max, app.getCoeffDescr(
            sdim_max, "srcaxis")); 
      
      addVector("srcpnt", sdim_max, app.getCoeffDescr(sdim_max, "srcpnt"));
      
      addVector("user", sdim_max, app.getCoeffDescr(sdim_max, "user"));
      
      addVector("Sd", sdim_max, app.getCoeffDescr(sdim_max, "Sd"));
      
      addVector("S0", sdim_max, app.getCoeffDescr(sdim_max, "S0"));                                        

      // dr and R0 with their zero guesses exist only outside axisymmetry, matching the choice at
      // 299.
      if (!isAxi) {
        addCoeffVar("dr", sdim_max, app.getCoeffSpec(sdim_max, "dr"));                                        
        addCoeffVar("R0", sdim_max, app.getCoeffSpec(sdim_max, "R0"));

        addVar("dr_guess", sdim_max, "Width_in_radial_direction"
            + "_default_guess", new String[]{"0"});
        setDimension("dr_guess", sdim_max, "length");

        addVar("R0_guess", sdim_max, "Inner_radius_default"
            + "_guess", new String[]{"0"});
        setDimension("R0_guess", sdim_max, "length");
      }
      
      addCoeffVar("SRcoord", sdim_max, "Infinite_element_radial_coordinate","length", SRcoord);

      for (int i = 0; i < nsdims; i++) {
        // Each S variable gets one expression per equation from dcoord[i].
        addVar("S" + coeff[i], sdim_max, "Infinite_element_coordinate_x#" + 
            coeff[i], dcoord[i]);        

        // Guess variables are named with default coordinate names, while descriptions use the
        // current names.
        addVar("S0" + defaultCoeff[i] + "_guess", sdim_max, 
            "Inner_coordinate_default_guess#" + coeff[i], 
            new String[]{"0"});
        setDimension("S0" + defaultCoeff[i] + "_guess", 
            sdim_max, "length");

        addVar("Sd" + defaultCoeff[i] + "_guess", sdim_max, 
            "Width_in_direction_default_guess#" + coeff[i], 
            new String[]{"0"});
        setDimension("Sd" + defaultCoeff[i] + "_guess", 
            sdim_max, "length");

        addCoeffVar("rCyl" + coeff[i], sdim_max, 
            "Infinite_element_r_cylindrical_vector#" + coeff[i], 
            "length", 
            FlApiUtil.permuteInd(rCyl, new int[] {stype.length(), nsdims})[i]);
        setDimension("rCyl" + coeff[i], sdim_max, "length");
      }

      addCoeffVar("detJ", sdim_max, "Infinite_element_transformation_matrix_determinant", 
          "dimensionsless", detJ); 

      // Same index change for the matrices, so JacPermute[i][j] holds the per-equation entries of
      // element (i,j).
      String[][][] JacPermute = FlApiUtil.permuteInd(Jac, new int[] {stype.length(), nsdims, nsdims});
      String[][][] JInvPermute = FlApiUtil.permuteInd(JInv , new int[] {stype.length(), nsdims, nsdims});


      for (int i = 0; i < nsdims; i++) { 
        for (int j = 0; j < nsdims; j++) {
          addCoeffVar("J" + coeff[i] + coeff[j], sdim_max, 
              "Infinite_element_transformation_matrix#" + coeff[i] + 
              coeff[j], "dimensionsless", JacPermute[i][j]);
          addCoeffVar("invJ" + coeff[i] + coeff[j], sdim_max, 
              "Infinite_element_inverse_transformation_matrix#" + coeff[i] + 
              coeff[j], "dimensionsless", JInvPermute[i][j]); 
        }
      }
    } else {
      // Variables needed when hosting static anologies are selected
      // in current harmonic analysis application
      for (int i = 0; i < stype.length(); i++)
        useInf[i] = false;
      
      // With a bias mode every variable is one expression aliasing the bias mode's assigned name,
      // and no equation is marked as using the mapping.
      addCoeffVar("detJ", sdim_max, "Infinite_element_transformation_matrix_determinant", 
          "dimensionsless", new String[]{biasApp.getAssign("detJ")});      
      
      for (int i = 0; i < nsdims; i++) {
        addVar("S" + coeff[i], sdim_max, "Infinite_element_coordinate_x#" + 
            coeff[i], new String[]{biasApp.getAssign("S" + coeff[i])});
        for (int j = 0; j < nsdims; j++) {
          addCoeffVar("J" + coeff[i] + coeff[j], sdim_max, 
              "Infinite_element_transformation_matrix#" + coeff[i] + 
              coeff[j], "dimensionsless", new String[]{biasApp.getAssign("J" + 
                  coeff[i] + coeff[j])});
          addCoeffVar("invJ" + coeff[i] + coeff[j], sdim_max, 
              "Infinite_element_inverse_transformation_matrix#" + coeff[i] + 
              coeff[j], "dimensionsless", new String[]{biasApp.getAssign("invJ" + 
                  coeff[i] + coeff[j])});
        }
      }
    }
    // One flag per Stype entry, true where a mapping expression was built.
    return useInf;
  }
  
    
  // Set the default values of the variables used in the gauge scaling
  protected void setGaugeScalingDefaults(String scoeffName) {
    // Finds the largest numeric entry of the coefficient across all equations, starting from 1, so
    // the guess is never below 1. Example: entries "0.5", "4" and a non-numeric one give "4"; 0.5
    // is not larger and the non-numeric entry fails parsing and is skipped.
    double  defCaux = 1.;
    String aux = "1";
    Coeff c = equ.get(scoeffName);
    int[] cdim = c.getSpec().getDims(2);
    for (int k = 0; k < equ.length(); ++k) {
      CoeffValue cv = c.get(k);
      for (int l = 0; l < cdim[1]; ++l)
        for (int m = 0; m < cdim[0]; ++m) {
          // Entries are read at l*cdim[0]+m, i.e. with the first dimension running fastest.
          String cstr = cv.getPlain(l * cdim[0] + m, 0);
          try {
            String simplifyStr = CoreUtil.simplify(cstr);
            double caux = Double.parseDouble(simplifyStr);
            if (defCaux < caux) { 
              defCaux = caux;
              // The unsimplified string is kept, not the parsed number.
              aux = cstr;
            }
          } 
          catch (Exception exception) {}
        }        
    }
      
      addVar("psi0_guess", "Gauge_fixing_variable_scaling", aux);
      setDimension("psi0_guess", -1,"magnetic field");
  }
  

  // Multiply curl curl operator
  public String[] curlS(String[] u, int k) {
    // In 3D, component i is the sum over j of J(j,i)*u[j] divided by assigned detJ, e.g.
    // (Jxx*(u0)+Jyx*(u1)+Jzx*(u2))/detJ; the J entries are looked up for equation k.
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[u.length];
    if (dim.length == 3) {
      for (int i = 0; i < dim.length; i++) {
        String cstr = "";
        for (int j = 0; j < dim.length; j++) {
          cstr += "+" + Scaling.getAssignOneZero(app, this, "J" + dim[j] + dim[i], k)
          + "*(" + u[j] + ")";
        }
        C[i] = "(" + cstr.substring(1) + ")/" + app.getAssign("detJ");
      }
    }
    else 
      C[0] = "(" + u[0] + ")/" + app.getAssign("detJ");
    return C; 
  }
  
  // Multiply matrix with vector u (vector coefficient)
  public String[] matVecMul(String amatStr, String uStr, int k) {
    String[] dim = app.getSDim().sDimCompute();
    // Looks up the named vector coefficient's assigned components, then uses the String[]
    // overload.
    return matVecMul(amatStr, Em_Util.getVectorAssign(app, uStr, dim), k);
  }
  
  // Multiply matrix with vector u (vector coefficient)
  public String[] matVecMul(String amatStr, String nzCheckStr, String uStr, int k) {
    String[] dim = app.getSDim().sDimCompute();
    return matVecMul(amatStr, nzCheckStr, Em_Util.getVectorAssign(app, uStr, dim), k);
  }
  
  // Multiply matrix with vector u
  public String[] matVecMul(String amatStr, String[] u, int k) {
    // For each equation i, returns row k of the matrix times u: e.g. in 2D with "J" and k=0,
    // Jxx*u0+Jxy*u1, entries resolved for equation i; the leading "+" is removed.
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[equ.length()];
    for (int i = 0; i < equ.length(); i++) {
      C[i] = "";
      for (int j = 0; j < dim.length; j++) {
        C[i] = C[i] + "+" + Scaling.getAssignOneZero(app, this, amatStr + dim[k] + dim[j], i) 
        + "*" + u[j];
      }
      C[i] = C[i].substring(1);
    }
    return C;
  }
  
  // Multiply matrix with vector u
  public String[] matVecMul(String amatStr, String nzCheckStr, String[] u, int k) {
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[equ.length()];
    for (int i = 0; i < equ.length(); i++) {
      // Starts from "0" and adds only terms whose check entry for equation i is not "0", so an
      // all-zero row gives "0". Matrix names use plain assigned names, not per-equation values.
      C[i] = "0";
      for (int j = 0; j < dim.length; j++) {
        //only include non-zero entries
        if (!Scaling.getAssignOneZero(app, this, nzCheckStr + dim[k] + dim[j], i).equals("0")) { 
          C[i] = C[i] + "+" + app.getAssign(amatStr + dim[k] + dim[j]) 
          + "*" + u[j];
        }
      }
    }
    return C;
  }

  // Multiply matrix with vector u given per equation
  public String[] matVecMul(String amatStr, String[][] u, int k) {
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[equ.length()];
    for (int i = 0; i < equ.length(); i++) {
      C[i] = "";
      for (int j = 0; j < dim.length; j++) {
        C[i] = C[i] + "+" + Scaling.getAssignOneZero(app, this, amatStr + dim[k] + dim[j], i) 
        + "*(" + u[j][toInd(i, u[j])] + ")";
      }
      C[i] = C[i].substring(1);
    }
    return C;
  }
 
  // Multiply matrix with vector u given per equation
  public String[] matVecMul(String amatStr, String nzCheckStr, String[][]u, int k) {
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[equ.length()];
    for (int i = 0; i < equ.length(); i++) {
      C[i] = "0";
      for (int j = 0; j < dim.length; j++) {
        if (!Scaling.getAssignOneZero(app, this, nzCheckStr + dim[k] + dim[j], i).equals("0")) { 
          C[i] = C[i] + "+" + app.getAssign(amatStr + dim[k] + dim[j]) 
          + "*(" + u[j][toInd(i, u[j])] + ")";
        }
      }
    }
    return C;
  }

  public void addGlobalVar(String var, String descr, String val) {
    // Note the argument order: Variables.set takes name, value, description.
    globalVars.set(var, val, descr);
  }
  
  public void setGlobalDimension(String name, String unit) { 
    globalVars.setDimension(name, unit);
  }

  public void hideGlobalVar(String var) {
    // Records the name in hideGlobal only; the variable stays in globalVars.
    hideGlobal.add(var);
  }
  
  public Variables getGlobalVars() {
    return globalVars;
  }
  
  // Descriptions of the scalar plot variables that are global plot variables.
  public String[] getGlobalPlotDescrs() {
    FlStringList gvars = new FlStringList();
    // Descriptions follow the scalar-plot order at index 0 and are kept only for names also found
    // in the global plot names.
    String[] spNames = getScalarPlotNames(0);
    String[] spDescrs = getScalarPlotDescr(0);
    String[] gvarNames = getGlobalPlotNames();
    for (int i = 0; i < spNames.length; i++) {
      if (FlStringUtil.indexOf(gvarNames, spNames[i]) >= 0) {
        gvars.add(spDescrs[i]);
      }
    }
    return gvars.toArray();
  }
  
  // Create a Variables having the global variable names as value exprs. 
  // with their dimension in the named component.
  public Variables getDimDescr() {
    // Works on a clone, so globalVars is not changed; each global name is set under its assigned
    // name with an empty string, and its dimension is copied.
    Variables vars = (Variables)globalVars.clone();
    String[] gvarNames = globalVars.getNames();
    for (int i = 0; i < gvarNames.length; i++) {
      vars.set(app.getAssign(gvarNames[i]), "");
      vars.setDimension(app.getAssign(gvarNames[i]), 
          globalVars.getDimension(gvarNames[i]));
    }
    return vars;
  }
 
  public String[] crossProduct(String eqn, String amatStr, String uStr, int ind) {
    String[] dim = app.getSDim().sDimCompute();
    // The eqn argument is not used; the named vector is resolved to its assigned components.
    return crossProduct(amatStr, Em_Util.getVectorAssign(app, uStr, dim), ind);
  } 
  
  public String[] crossProduct(String amatStr, String[] u, int ind) {
    String[] dim = app.getSDim().sDimCompute();
    String[] C = new String[equ.length()];
    for (int i = 0; i < equ.length(); i++) {
      
      C[i] = "0";
      if (dim.length == 2) {
        // 2D: u has only an out-of-plane component, so component ind is +a_y*u0 for ind 0 or
        // -a_x*u0 for ind 1; axisymmetric modes multiply by -1.
        int j = (ind+1)%2;

        if (!Scaling.getAssignOneZero(app, this, amatStr + dim[j], i).equals("0")) {
          C[i] = "(" + (ind == 1 ? "-" : "") + app.getAssign(amatStr + dim[j]) 
          + "*" + u[0] + ")";
          if (sdim.isAxisymmetric())
            C[i] += "*-1";
        }
      }       
      else {
        // 3D: cyclic indices give a_j*u_k - a_k*u_j, e.g. ind 0 gives a_y*u_z - a_z*u_y; it stays
        // "0" when both entries are "0" for that equation.
        int j = (ind+1)%3;
        int k = (ind+2)%3;      

        if (!Scaling.getAssignOneZero(app, this, amatStr + dim[j], i).equals("0") ||
            !Scaling.getAssignOneZero(app, this, amatStr + dim[k], i).equals("0")) {
          C[i] = "(" + app.getAssign(amatStr + dim[j]) + "*" + u[k] 
          + "-" + app.getAssign(amatStr + dim[k]) + "*" + u[j] + ")";
        }
      } 
    }
    return C; 
  }
  
  public void addVarExpr(String varName, int dim, String descr, String expr) {
    // A new name is added with this expression; an existing one gets "+(expr)" appended to each
    // entry of the array getExpr returns. If getExpr returns null, nothing changes. descr is used
    // only for new variables.
    String[] coeff = getExpr(dim, varName); 
    if (!FlStringUtil.contains(getNames(), varName)) {
      addVar(varName, dim, descr, new String[]{expr});
    } else if (coeff != null) {
      for (int i = 0; i < coeff.length; i++) {
        coeff[i] += "+(" + expr + ")";
      }
    }
  }
                                                         
  public void addVarExpr(String varName, int dim, String descr, String[] exprs) {
    addVarExpr(varName, dim, descr, exprs, false);
  } 
                                                          
  public void subtractVarExpr(String varName, int dim, String descr, String[] exprs) {
    addVarExpr(varName, dim, descr, exprs, true);
  }
  
  public void addVarExpr(String varName, int dim, String descr, String[] exprs, 
                            boolean isSubtract) {
    // Subtraction wraps each expression in "-(...)"; for an existing variable a one-element exprs
    // is applied to every entry through toInd.
    String[] coeff = getExpr(dim, varName); 
    if (!FlStringUtil.contains(getNames(), varName)) {
      addVar(varName, dim, descr,
             isSubtract ? FlApiUtil.addString("-(", exprs, ")") : exprs);
    } else if (coeff != null) {
      for (int i = 0; i < coeff.length; i++) {
        coeff[i] += (isSubtract ? "-(" : "+(") + 
        exprs[toInd(i, exprs)] + ")";
      }
    }
  }

  protected boolean hasInfiniteElements() {
    // Infinite-element scaling is enabled by the module flag of the application mode.
    return app.isModule();
  }
  
  protected int toInd(int i, String[] u) {
    // A one-element array is shared by all indices; a longer array must have an entry for each
    // index i.
    return (u.length > 1) ? i : 0; 
  }
}
