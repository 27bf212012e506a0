/*
 * Builds the boundary-level settings of a Navier-Stokes application mode and turns them into
 * expression strings for the equation editor. defaults fills the default value of each boundary
 * option. dimCompute derives the list of dependent-variable names in use from the mode's
 * properties. computeCommon adds shape functions and integration and constraint orders for the
 * extra variables, and compute writes the g, weak, init, constr and constrf entries of each
 * boundary group from its type and sub-type. Both computeCommon and compute regroup boundaries
 * with mergeInds and apply the new grouping to this object and to the editor, so later loops index
 * both by the same iPo. slaveCompute, the update* methods and backCompatibility adjust slave-node
 * constraints and translate coefficients of imported models into the current type and sub-type
 * scheme.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOrZero;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ShapeFcn;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.mems.GeneralLaminarFlow_EoSv;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;
import java.util.Hashtable;

import lombok.SneakyThrows;

/**
 * Boundary settings of the Navier-Stokes application mode.
 */
public class NavierStokes_Bnd extends CfdApplEqu {
  /**
   * Constructor
   * @param appl The application mode.
   * @param app The application specification.
   */
  public NavierStokes_Bnd(NavierStokes appl, AppSpec app) {
    // The third argument is one less than the mode's space-dimension count, so a 3D mode passes 2
    // and a 2D mode passes 1. compute uses the same pair of levels when it looks up the domains
    // adjacent to a boundary.
    super(appl, app, appl.getNSDims() - 1);
  }

  /**
   * Set the default settings in the equation editor
   * @param sDim  space dimensions
   */
  public void defaults(SDim sDim) {

    // Boundary type
    get("walltype").setDefault(new CoeffValue("noslip"));
    get("intype").setDefault(new CoeffValue("uv"));
    get("outtype").setDefault(new CoeffValue("p"));
    get("opentype").setDefault(new CoeffValue("ntotstress"));
    // Each boundary type has its own sub-type coefficient, and each gets its own default. The type
    // itself defaults to walltype, while the variants keyed 3 and 50 default to int;
    // backCompatibility treats the same two keys as interior boundaries. symtype gets a default
    // here only in axisymmetric geometry, and compute treats a symmetry boundary without a symtype
    // coefficient as plain (sym).
    if (sDim.isAxisymmetric())
      get("symtype").setDefault(new CoeffValue("sym"));
    get("stresstype").setDefault(new CoeffValue("totstress"));
    get("inttype").setDefault(new CoeffValue("cont"));
    get("velType").setDefault(new CoeffValue("U0in"));
    get("type").setDefault(new CoeffValue("walltype"));
    get("type").setDefault(3, new CoeffValue("int"));
    get("type").setDefault(50, new CoeffValue("int"));

    // Inflow settings for turbulence models
    get("U0in").setDefault(new CoeffValue("1"));
    // The inflow turbulence defaults are registered only when the mode has a turbmodel property at
    // all. The choice of model is tested separately below.
    if (app.getProp("turbmodel") != null) {
      get("LT").setDefault(new CoeffValue("0.01"));
      get("IT").setDefault(new CoeffValue("0.05"));
      get("TinType").setDefault(new CoeffValue("LTIT"));
      get("dwType").setDefault(new CoeffValue("dw"));
      get("dw").setDefault(new CoeffValue("h/2"));
      get("dwplus").setDefault(new CoeffValue("100"));
      get("turbtype").setDefault(new CoeffValue("open"));
      get("Uref").setDefault(new CoeffValue("1"));
      get("k0").setDefault(new CoeffValue("0.005"));
      get("d0").setDefault(new CoeffValue("0.005"));
      get("omega0").setDefault(new CoeffValue("10"));

      // With an active turbulence model the default wall becomes (wall). In compute that sub-type
      // reaches the wall-function branch, because the no-turbulence wall branch requires the model
      // to be None.
      if (!((CfdApplMode)app).getTurbulenceModel().equals("None")) {
        get("walltype").setDefault(new CoeffValue("wall"));
      }
    }

    // Two-phase settings
    if (app.getProp("twophase") != null) {
      get("theta").setDefault(new CoeffValue("pi/2"));
      get("beta").setDefault(new CoeffValue("h"));
    }

    // Submodules
    if (app.getModules().length > 0) {
      get("flowtype").setDefault(new CoeffValue("velocity"));
      get("Lentr").setDefault(new CoeffValue("1"));
      get("Lexit").setDefault(new CoeffValue("1"));
    }
    // Special wall boundary conditions
    if (((CfdApplMode)app).useElectroosmoticFlowBc()) {
      get("eotype").setDefault(new CoeffValue("mueo"));
      get("zeta").setDefault(new CoeffValue("-0.1")); // Zeta potential
      get("mueo").setDefault(new CoeffValue("7e-8")); // electroosmotic mobility
    }
    // The electroosmotic and semislip defaults are set only when the mode enables those
    // conditions. They are the same switches that make dimCompute append the extra group-55
    // variables.
    if (((CfdApplMode)app).useSemislipBc()) {
      // Semislip parameters
      get("lsvalue").setDefault(new CoeffValue("definels"));
      get("isViscousSlip").setDefault(new CoeffValue("1"));// viscous slip
      get("isThermalCreep").setDefault(new CoeffValue("0"));// thermal creep slip
      get("Ls").setDefault(new CoeffValue("1e-7"));// slip length
      get("alphav").setDefault(new CoeffValue("0.90"));// TMAC
      get("sigmat").setDefault(new CoeffValue("0.75"));//TMCC
    }

  }

  /**
   * Perform additional calculations.
   * @param fem Corresponding finite element model.
   * @param ee Corresponding equation editor.
   * @exception FlException if an error occurs.
   */
  public void computeCommon(Fem fem, FemEqu ee) throws FlException {
    // The superclass work runs first. For the initialization analysis the method then stops, so
    // none of the extra shape functions or orders below are added in that case.
    super.computeCommon(fem, ee);

    // Nothing more to do for the initialization model
    if (app.getAnalysisProp().equals("init_time"))
      return;

    // These three coefficients belong to the equation editor ee, not to this object. The loops
    // below read them, append to them or overwrite them per boundary group iPo and per shape-mesh
    // case.
    Coeff shape = ee.get("shape");
    Coeff gp_order = ee.get("gporder");
    Coeff cp_order = ee.get("cporder");
    // dimNames is the same name list that compute and slaveCompute obtain. Its length decides how
    // many integration-order and constraint-order slots each group gets at the setSDims calls.
    String[] dimNames = dimCompute();
    CfdDimInfo dimInfo = ((NavierStokes)app).getDimInfo();

    // Check for redundant equations
    boolean[] usage = app.getEqu(app.getSDimMax()).getUsage();
    // DomainClassifier yields one flag per boundary from the domain equation's usage flags and the
    // border setting. The loop converts the flags to 0/1 ints because mergeInds only takes int
    // arrays.
    boolean[] usedvar = DomainClassifier.domainUsage(fem,
      new boolean[][]{usage}, new boolean[] {app.getBorder()},
      app.getNSDims() - 1, app.getNSDims())[0];
    int[] nodeUsed = new int[usedvar.length];
    for (int iPo = 0; iPo < nodeUsed.length; iPo++) {
      if (usedvar[iPo]) {
        nodeUsed[iPo] = 1;
      }
    }

    // Both order coefficients are resized to one slot per entry of dimNames. This lets the later
    // set calls address slot i for every variable, including the appended group-55 names.
    gp_order.getSpec().setSDims(dimNames.length, 1);
    cp_order.getSpec().setSDims(dimNames.length, 1);

    Coeff typeCoeff = get("type");
    int[] ind = getInd();
    // The array stays all zero when corner smoothing is off. When it is on, a boundary is flagged
    // 1 if its domain type matches key 10 or key 15; compute applies the same test to choose its
    // plain normals.
    int[] skipZerothOrderVelocity = new int[ind.length];
    if (((NavierStokes)app).getCornerSmoothing().equals("On")) {
      int[] domainTypes = app.getDomainClassifier().getDomainTypes(app, fem,
        getEDim());
      for (int i1 = 0; i1 < domainTypes.length; i1++) {
        if (app.getDomainClassifier().isOfType(domainTypes[i1], 10) ||
          app.getDomainClassifier().isOfType(domainTypes[i1], 15)) {
          skipZerothOrderVelocity[i1] = 1;
        }
      }
    }
    // mergeInds combines the current grouping, the editor's grouping and the two per-boundary flag
    // arrays into a new grouping. As it is used here, [0] is the new per-boundary group index, [1]
    // and [2] are the reorder maps for this object and for ee, and [3] and [4] are read per group
    // iPo. Each new group therefore carries a single value of each flag.
    int[][] recordType = mergeInds(new int[][] {
                                   ind,
                                   ee.getInd(), nodeUsed, skipZerothOrderVelocity
    });
    // This object and ee receive the same new index, each reordered by its own map. Without this,
    // the later loops, which use one iPo for type here and for shape and orders in ee, would mix
    // up groups.
    setInd(recordType[0]);
    this.reorder(recordType[1]);
    ee.setInd(recordType[0]);
    ee.reorder(recordType[2]);
    int[] is_redundantdomain = recordType[3];
    int[] is_zerothordervel = recordType[4];

    // Every shape function and order edit below is repeated for each mesh case, because the shape
    // coefficient keeps a separate list per case.
    int nCases = app.getShapeMeshCase().getNCases();

    // Shape functions for the extra variables of the electroosmotic and semislip boundary conditions
    if (((CfdApplMode)app).useElectroosmoticFlowBc() || ((CfdApplMode)app).useSemislipBc()) {
        // Extra shape functions are added only to groups whose merged usage flag is nonzero and
        // whose type is walltype with sub-type eovel or semislip. Other groups keep their shape
        // lists unchanged.
        for (int iPo = 0; iPo < length(); iPo++) {
          if (is_redundantdomain[iPo] != 0) {
            String type1 = typeCoeff.get(iPo).get();
            String sOperator = get("walltype").get(iPo).get();

            if (type1.equals("(walltype)")
                && (sOperator.equals("(eovel)") || sOperator.equals("(semislip)"))) {
              // The loop below runs over the group-55 equation indices from the first to the last,
              // so it relies on those indices being contiguous. The offset i minus the first index
              // picks the matching base name in dimNames.
              int[] electroosmoticEqInd = dimInfo.getEquIndices(
                  (NavierStokes)app, 55, app.getSDimMax() - 1);

              for (int curCase = 0; curCase < nCases; curCase++) {
                for (int i = electroosmoticEqInd[0]; i <= electroosmoticEqInd[electroosmoticEqInd.length - 1]; i++) {
                  // Find the shape function that refers to the matching dimension name
                  int ishapevec = -1;
                  // The loop searches this case's shape functions for one whose text contains the
                  // quoted base name, and replaces the found character position with the slot k.
                  // For example, with a first index of 5 and i equal to 6, it looks for the quoted
                  // dimNames[1].
                  for (int k = 0; k < shape.get(iPo).length(curCase); k++) {
                    ishapevec = shape.get(iPo).get(curCase, k).indexOf("'" + dimNames[i - electroosmoticEqInd[0]] + "'");
                    if (ishapevec != -1) {
                      ishapevec = k;
                      break;
                    }
                  }

                  // If no shape function names the base variable, the first one is used as the
                  // template. If the list is empty, ishapevec stays -1 and this variable gets no
                  // shape function or orders.
                  if ((ishapevec == -1) && (shape.get(iPo).length(curCase) > 0)) {
                    // Fall back to the first shape function
                    ishapevec = 0;
                  }
                  if (ishapevec > -1) {
                    String shapestr = shape.get(iPo).getPlain(curCase, ishapevec); // get original shape function
                    int idx1, idx2;
                    // When the template has a 'basename' key, the text between the next two commas
                    // is replaced by the new quoted name. For example, f('basename','u','order',2)
                    // becomes f('basename','<new>','order',2), so all other parameters are kept.
                    idx1 = shapestr.indexOf("'basename'");
                    if (idx1 > -1) {
                      //replace the basename
                      idx2 = shapestr.indexOf(',', idx1);
                      int idx3 = shapestr.indexOf(',', idx2 + 1);
                      shapestr = shapestr.substring(0, idx2) + ",'"
                        + dimNames[i] + "'" + shapestr.substring(idx3);
                    }
                    else {
                      // use the dimension name as the last argument
                      int idx = shapestr.indexOf(',');
                      // Without a basename key, everything after the first comma is dropped and
                      // the new name becomes the last argument. For example, shlag(2,'u') becomes
                      // shlag(2,'<new>').
                      shapestr = shapestr.substring(0, idx + 1) + "'" + dimNames[i] + "')";
                    }

                    // The new function is stored at the current length, so it is appended. Each
                    // pass adds one entry to this case's list.
                    shape.get(iPo).set(curCase, shape.get(iPo).length(curCase), shapestr); // set the new shape function

                    // The order is copied from the base variable's slot i minus the first index
                    // and written to slot i. The first and last characters are stripped before
                    // storing, so a stored "(2)" becomes "2".
                    String str1 = gp_order.get(iPo).get(curCase, i - electroosmoticEqInd[0]); // get the integration order
                    str1 = str1.substring(1,str1.length()-1); // remove the parentheses
                    gp_order.get(iPo).set(curCase, i, str1);

                    str1 = cp_order.get(iPo).get(curCase, i - electroosmoticEqInd[0]);// get the constraint order
                    str1 = str1.substring(1,str1.length()-1); // remove the parentheses
                    cp_order.get(iPo).set(curCase, i, str1);
                  } // endif
                }
              }
            }
          }
        }
    }

    // Shape function for logwh2dim with the k-omega_k turbulence model
    if (((NavierStokes)app).getTurbulenceModel().equals("k-omega_k")) {
      // This step runs only for groups with a nonzero usage flag whose zeroth-order-velocity flag
      // is not 1. Of those, it acts only on walltype groups with the noslip sub-type.
      for (int iPo = 0; iPo < length(); iPo++) {
        if (is_redundantdomain[iPo] != 0) {
          if (! (is_zerothordervel[iPo] == 1)) {
            String type1 = get("type").get(iPo).get();
            String sOperator = get("walltype").get(iPo).get();
            // kfree is 5 in 3D or with swirl on, and 4 otherwise. For example, a 2D mode without
            // swirl overwrites shape slot 5 of every case with a second-order shlag on the
            // logwh2dim name.
            int kfree = (app.getNSDims() == 3 || ((NavierStokes)app).getSwirl().
                         equals("On"))?
              5 : 4;

            if (type1.equals("(walltype)") &&
                sOperator.equals("(noslip)")) {
              for (int curCase = 0; curCase < nCases; curCase++) {
                // Use shlag(2) with logwh2dim as basename
                shape.get(iPo).set(curCase, kfree + 1,
                                   "shlag(2,'" + app.getAssign("logwh2dim") + "')");
              }
            }
          }
        }
      }
    }

  // Shape functions and orders for the corner smoothing variables
  if (((NavierStokes)app).getCornerSmoothing().equals("On")) {
    // For every eligible group, each case gets integration order 2 and constraint order 1 on the
    // group-6 slots. Shape functions for the group-6 variables are added only on the boundary
    // kinds listed in the condition below.
    for (int iPo = 0; iPo < length(); iPo++) {
      if (is_redundantdomain[iPo] != 0) {
        if (! (is_zerothordervel[iPo] == 1)) {
          String type1 = get("type").get(iPo).get();
          String sOperator = get("walltype").get(iPo).get();
           String sIntype = get("intype").get(iPo).get();
           String sOuttype = get("outtype").get(iPo).get();
           // When the mode has no symtype coefficient, symmetry boundaries count as (sym). This
           // matches the fallback compute uses when it picks the sub-type.
           String symOperator =
            (get("symtype") != null) ?
            get("symtype").get(iPo).get() :
            "(sym)";
           String stressOperator = get("stresstype").get(iPo).get();
           String veltype = get("velType").get(iPo).get();
           int nDimNum = app.getNSDims();

           // electroosmoticEqInd holds group-6 indices here, not group-55 ones. shlagDim and those
           // indices are both taken per space dimension, so index i from 0 to nDimNum-1 pairs a
           // name with its equation slot.
           String[] shlagDim = dimInfo.getDimNames(((CfdApplMode)app), 6);
          int[] electroosmoticEqInd = dimInfo.getEquIndices((NavierStokes)app,
            6, nDimNum - 1);
          // The boundary kinds listed are close to those on which compute puts a constraint on the
          // group-6 variables: wall-like sub-types, symmetry, ntotnflow stress, and inlet or
          // outlet uv with the U0in velocity type.
          if ( (type1.equals("(walltype)") &&
             (sOperator.equals("(slip)") || sOperator.equals("(wall)") ||
              sOperator.equals("(mvwall)") || sOperator.equals("(lwall)") ||
              sOperator.equals("(ww)"))) ||
              (type1.equals("(sym)") && symOperator.equals("(sym)")) ||
              (type1.equals("(stress)") &&
               stressOperator.equals("(ntotnflow)")) ||
              ( (type1.equals("(inlet)") && sIntype.equals("(uv)") ||
                 type1.equals("(outlet)") && sOuttype.equals("(uv)")) &&
               veltype.equals("(U0in)"))) {

            for (int curCase = 0; curCase < nCases; curCase++) {
              for (int i = 0; i < nDimNum; i++) {
                // The default is a first-order shlag on the group-6 name. If the group's first
                // shape function parses as a shlag element, a copy of it with basename and order 1
                // replaces the default, so its other parameters carry over. A parse failure keeps
                // the default.
                String dim_tmp = "shlag(1,'" + shlagDim[i] + "')";
                ShapeFcn shape_tmp;
                try {
                  // See if the shape function is shlag...
                  CoeffValue shape_coeff = shape.get(iPo);
                  if (shape_coeff.length(curCase) > 0) {
                    String plainStr= shape_coeff.getPlain(curCase, 0);
                    shape_tmp= ShapeFcn.getShapeObj(app.getSDim().sDimCompute(), plainStr);
                    if(shape_tmp.getElemName().equals("shlag")) {
                       shape_tmp.setParam("basename", shlagDim[i]);
                       shape_tmp.setParam("order", 1);
                       dim_tmp= shape_tmp.toMatlab();
                    }
                  }
                }catch(FlException fe) {
                  // FALLBACK: use default
                }
                // The function is appended to the end of the case's list, and the group-6 slots
                // get orders 2 and 1, the same values the else branch sets without adding any
                // shape function.
                shape.get(iPo).set(curCase, shape.get(iPo).length(curCase),
                                   dim_tmp);
                gp_order.get(iPo).set(curCase, electroosmoticEqInd[i], "2");
                cp_order.get(iPo).set(curCase, electroosmoticEqInd[i], "1");
              }
            }
          }
          else {
            for (int curCase = 0; curCase < nCases; curCase++) {
              for (int i = 0; i < nDimNum; i++) {
                gp_order.get(iPo).set(curCase, electroosmoticEqInd[i], "2");
                cp_order.get(iPo).set(curCase, electroosmoticEqInd[i], "1");
              }
            }
          }
        }
      }
    }
  }

  }

  /**
   * Obtain the dimensions based on the model settings.
   * @return Dimensions.
   */
  @SneakyThrows
  public String[] dimCompute() {
    // The method works on a copy of the mode's full name list. Each block below removes names or
    // appends them, and the result is what compute, computeCommon and slaveCompute index into.
    String[] outDims = app.getDim().clone();
    CfdDimInfo dimInfo = ((NavierStokes)app).getDimInfo();
    ApplProp tp = app.getProp("twophase");
    // Dimensions of the initialization model
    if (app.getAnalysisProp().equals("init_time")) {
      // In the initialization analysis the normal list is not used. The result is the first two
      // group-23 names unless the twophase property equals cons or noncons, in which case it is
      // the group-7 names.
      if (!tp.equals("cons") && !tp.equals("noncons")) {
        return new String[] {dimInfo.getDimNames((CfdApplMode)app, 23)[0],
                             dimInfo.getDimNames((CfdApplMode)app, 23)[1]};
      }
      return dimInfo.getDimNames((CfdApplMode)app, 7);
    }

    // Skip the corner smoothing equations when corner smoothing is off. They are the last names,
    // so they go first, from the back, and the indices of the blocks below stay valid.
    if (((NavierStokes)app).getCornerSmoothing().equals("Off")) {
      // For example, with group-6 positions 7 and 8, position 8 is removed before 7. All positions
      // come from the full list, so each later removal in this method relies on the names already
      // removed lying after it.
      int[] nsWardDim = dimInfo.getDimIndices((NavierStokes)app, 6);
      for (int curDim = nsWardDim.length - 1; curDim >= 0; curDim--) {
        outDims = FlStringUtil.removeString(outDims, nsWardDim[curDim]);
      }
    }

    if (app.getProp("twophase") != null) {
      if (((NavierStokes)app).getTwophase().equals("Off")) {
        // With two-phase off, both group-23 names are dropped. The second position is removed
        // first, so the first keeps its place when it lies before the second.
        int[] suppressdims = dimInfo.getDimIndices((NavierStokes)app, 23);
        outDims = FlStringUtil.removeString(outDims, suppressdims[1]);
        outDims = FlStringUtil.removeString(outDims,
            suppressdims[0]);
      }
    }
    if ( (app.getProp("twophase") != null)) {
      // With two-phase on and the property set to cons or noncons, only the second group-23 name
      // is dropped and the first one stays.
      if (!((NavierStokes)app).getTwophase().equals("Off")&&(tp.equals("cons")||tp.equals("noncons"))){
          outDims = FlStringUtil.removeString(outDims,
          dimInfo.getDimIndices((NavierStokes)app, 23)[1]);
      }
    }

    // Skip the turbulence equations that the turbulence model does not use
    if (app.getProp("turbmodel") != null) {
      // The group-5 name stays only for models starting with k-omega, the group-3 name only for
      // k-epsilon, and the group-2 name only for k-epsilon or k-omega_logk. For example, k-epsilon
      // keeps groups 2 and 3 and drops group 5.
      if (!((NavierStokes)app).getTurbulenceModel().startsWith("k-omega")) {
        outDims = FlStringUtil.removeString(outDims,
            dimInfo.getDimIndices((NavierStokes)app, 5)[0]);
      }
      if (!((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")) {
        outDims = FlStringUtil.removeString(outDims, dimInfo.getDimIndices((
            NavierStokes)app, 3)[0]);
      }
      if (!(((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")) && !(((NavierStokes)app).getTurbulenceModel().equals("k-omega_logk"))) {
        outDims = FlStringUtil.removeString(outDims, dimInfo.getDimIndices((
            NavierStokes)app, 2)[0]);
      }
    }

    // Skip the swirl component when swirl is off
    if ( (app.getProp("swirl") != null)) {
      // In axisymmetric geometry with swirl off, the third name of the list is removed.
      if (app.getSDim().isAxisymmetric())
        if (((NavierStokes)app).getSwirl().equals("Off")) {
          outDims = FlStringUtil.removeString(outDims, 2);
        }
    }

    // The group-55 names are appended at the end, after every kept name. computeCommon and compute
    // address these variables by their group-55 equation indices.
    if (((CfdApplMode)app).useElectroosmoticFlowBc() ||
        ((CfdApplMode)app).useSemislipBc()) {
      // add more dependent variables for electroosmotic flow boundary condition
      outDims = FlStringUtil.merge(outDims, dimInfo.getDimNames((CfdApplMode)app, 55));
    }
    // The result can be shorter than the mode's full list, which is why callers size their arrays
    // from it instead of from the mode.
    return outDims;
  }

  /**
   * Perform the final computations for the equations.
   * @param fem corresponding finite element model
   * @param eqPresentation corresponding equation editor object
   * @exception FlException if an error occurs.
   */
  public void compute(Fem fem, FemEqu eqPresentation) throws FlException {

    // The first group of coefficients belongs to the equation editor and receives the generated
    // expressions. The last four are this object's boundary settings, read per group.
    Coeff type = get("type");
    Coeff g = eqPresentation.get("g");
    Coeff weak = eqPresentation.get("weak");
    Coeff initCoeff = eqPresentation.get("init");
    Coeff constrCoeff = eqPresentation.get("constr");
    Coeff constrfCoeff = eqPresentation.get("constrf");
    Coeff flowtype = get("flowtype");
    Coeff velType = get("velType");
    Coeff turbtype = get("turbtype");

    // Choose boundary type
    String boundtype = "", sOperator = "";

    // The coordinate names serve as suffixes. For example, "n"+u[i] names a normal-component
    // assignment, and eqdim[i]+u[j] names a derivative, such as ux for variable u and coordinate
    // x.
    String[] u = app.getSDim().sDimCompute();
    int iNSDim= app.getNSDims();

    // eqdim holds the dependent-variable names of the domain equation. pInd, computed below, is
    // the pressure's position in it and is used for every pressure term and constraint.
    String[] eqdim = app.getEqu(iNSDim).dimCompute();
    boolean axi = app.getSDim().isAxisymmetric();
    CfdDimInfo dimInfo = ((NavierStokes)app).getDimInfo();
    boolean withswirl = ((NavierStokes)app).getSwirl().equals("On");
    boolean initTime = app.getAnalysisProp().equals("init_time");
    boolean cornerSmoothing = ((NavierStokes)app).getCornerSmoothing().equals("On");
    int withTwoPhase = !((NavierStokes)app).getTwophase().equals("Off") ? 1 : 0;
    String sigma = getAssign("sigma");
    String delta = getAssign("delta");
    String eta = getAssign("eta");
    // Without a k-epsilon or k-omega model, eta is divided by if(brinkmaneqns, epsilonp, 1) when
    // Brinkman is present. With one of those models, eta becomes (eta+etaT). The result feeds
    // every viscous term below.
    if (!((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")
        && !((NavierStokes)app).getTurbulenceModel().startsWith("k-omega")) {
      if (((NavierStokes)app).hasBrinkman()) {
        eta = "(" + eta + "/if(" + app.getAssign("brinkmaneqns") + "," + app.getAssign("epsilonp") + ",1))";
      }
    }
    else {
      // add the turbulent viscosity
      eta = "(" + eta + "+" + getAssign("etaT") + ")";
    }

    // Velocity and pressure names
    String[] velNames;
    String pressureName;
    // In the initialization analysis the velocity and pressure names are "0" strings, so every
    // expression built from them turns into a constant term.
    if (initTime) {
      velNames = FlApiUtil.zeroStringArray(iNSDim);
      pressureName = "0";
    }
    else {
      velNames = dimInfo.getDimNames((CfdApplMode)app, 0);
      pressureName = dimInfo.getDimNames((CfdApplMode)app, 1)[0];
    }
    // pInd is the first equation index of group 1 at the boundary level.
    int pInd = dimInfo.getEquIndices((NavierStokes)app, 1, iNSDim - 1)[0];

    // Define the number of equations and the number of dependent variables
    int nDimNum = eqdim.length;
    String[] dimNames = dimCompute();

    // axi symmetry
    String sRadialAxisName = app.getSDim().getRadialAxis();
    // These are the coefficient names read per velocity component when a uv boundary does not use
    // the U0in velocity type.
    String[] vnames = {"u0", "v0", "w0", "p0"};

    // The laminar inflow data is computed before any regrouping, and only when this object is not
    // handling pairs.
    if(!(handlingPairs()) && ((CfdApplMode)app).useLaminarInflowBc()) ((CfdApplMode)app).inletData.compute(fem);

    // is_redundantdomain is all zeros unless the merge below runs, and is_zerothordervel stays
    // null in that case. It is read only when corner smoothing is on and pairs are not handled,
    // which is exactly when the merge runs.
    int is_redundantdomain[] = new int[length()];
    int is_zerothordervel[] = null;
    if (!(handlingPairs()) &&
       ((((CfdApplMode)app).useLaminarInflowBc() && ((CfdApplMode)app).isMems())
         || cornerSmoothing)) {
      int[] ind = getInd();

      int[] inletindstmp;

      // The third merge flag comes from the inlet data only for MEMS laminar inflow, and is all
      // zeros otherwise. After the merge it is what is_redundantdomain holds here, and the laminar
      // branch reads it.
      if (((CfdApplMode)app).useLaminarInflowBc() && ((CfdApplMode)app).isMems()){
        inletindstmp = ((CfdApplMode)app).inletData.getInletInd();
      }else{
        inletindstmp= new int[ind.length];
      }
      int[] nodeUsed = new int[ind.length];
      // The types 10 and 15 give the same test computeCommon uses, so a group flagged here for
      // zeroth-order velocity matches the group it skipped when adding corner shape functions.
      if (cornerSmoothing) {
        int[] domainTypes = app.getDomainClassifier().getDomainTypes(app, fem,
            getEDim());
        for (int i1 = 0; i1 < domainTypes.length; i1++) {
          if (app.getDomainClassifier().isOfType(domainTypes[i1], 10) ||
              app.getDomainClassifier().isOfType(domainTypes[i1], 15)) {
            nodeUsed[i1] = 1;
          }
        }
      }
      int[][] recordType = mergeInds(new int[][] {
                                     ind,
                                     eqPresentation.getInd(), inletindstmp, nodeUsed
      });
      // As in computeCommon, this object and the editor receive the same new index, each reordered
      // by its own map, before any coefficient is written per iPo.
      setInd(recordType[0]);
      this.reorder(recordType[1]);
      eqPresentation.setInd(recordType[0]);
      eqPresentation.reorder(recordType[2]);
      is_redundantdomain = recordType[3];
      is_zerothordervel = recordType[4];
    }

    // Non-ideal constraints
    boolean isSolverPairaCoupledWithMoving = app.getProp("constrtype").equals("non-ideal");


    // Set coefficients
    for (int iPo = 0; iPo < length(); iPo++) {
      // Each group's editor entries are reset to their defaults first. Only the branches below
      // that apply then overwrite slots, so nothing from an earlier call carries over.
      g.set(iPo, g.getDefault());
      weak.set(iPo, weak.getDefault());
      initCoeff.set(iPo, initCoeff.getDefault());
      constrCoeff.set(iPo, constrCoeff.getDefault());
      constrfCoeff.set(iPo, constrfCoeff.getDefault());
      String typestr = type.get(iPo).get();
      Coeff gIncidence;
      // The boundary type selects which sub-type coefficient is read. An unknown type selects
      // none.
      if (typestr.equals("(walltype)")) {
        gIncidence = get("walltype");
      }
      else if (typestr.equals("(inlet)")) {
        gIncidence = get("intype");
      }
      else if (typestr.equals("(outlet)")) {
        gIncidence = get("outtype");
      }
      else if (typestr.equals("(open)")) {
        gIncidence = get("opentype");
      }
      else if (typestr.equals("(sym)")) {
        gIncidence = get("symtype");
      }
      else if (typestr.equals("(stress)")) {
        gIncidence = get("stresstype");
      }
      else if (typestr.equals("(int)")) {
        gIncidence = get("inttype");
      }
      else {
        gIncidence = null;
      }
      if (gIncidence != null) {
        sOperator = gIncidence.get(iPo).get();
      }else if (typestr.equals("(sym)")) {
        sOperator = "(sym)";
      }
      String velTypestr = velType.get(iPo).get();
      // Normal vector components
      String[] nm = new String[iNSDim];
      // Everything up to the end of this block is skipped in the initialization analysis. The
      // two-phase block after it still runs.
      if (!app.getAnalysisProp().equals("init_time")) {
        String[] dnp = new String[iNSDim];
        String[] dnxi = new String[iNSDim];
        for (int i = 0; i < iNSDim; i++) {
          // With corner smoothing, a group flagged for zeroth-order velocity uses the plain
          // normal. Other groups use the assignment "n"+u[i]+"ww", wrapped in nojac for test
          // expressions, and dnp holds the group-6 variable names. Without corner smoothing the
          // plain normal is used, wrapped in nojac only in the non-ideal mode.
          if (cornerSmoothing && !(handlingPairs())) {
            if (is_zerothordervel[iPo] == 1) {
              nm[i] = getAssign("n" + u[i]);
              dnxi[i] = nm[i];
            }
            else {
              nm[i] = getAssign("n" + u[i] + "ww");
              dnxi[i] = "nojac(" + nm[i] + ")";
            }
            dnp[i] = dimInfo.getDimNames((CfdApplMode)app, 6)[i];

          }
          else {
            nm[i] = getAssign("n" + u[i]);
            if (isSolverPairaCoupledWithMoving) {
              dnxi[i] = "nojac(" + nm[i] + ")";
            }
            else {
              dnxi[i] = nm[i];
            }
          }
        }


        // zeroInd supplies "0" placeholders used in the slip and wall-function g terms.
        String[] zeroInd = FlApiUtil.zeroStringArray(velNames.length);

        // Special constraints for corner nodes
        if (cornerSmoothing) {

          // For the listed wall-like, symmetry, stress and U0in inflow cases, the group-6
          // variables start at the normal components and are constrained to equal them. The values
          // are written to the last iNSDim slots; for example, with 6 names in 2D these are slots
          // 4 and 5.
          if (!(handlingPairs()) && is_zerothordervel[iPo] == 0 && !typestr.equals("(int)") &&
              (sOperator.equals("(sym)") ||
               sOperator.equals("(slip)") ||
               sOperator.equals("(wall)") ||
               sOperator.equals("(ntotnflow)") ||
               sOperator.equals("(mvwall)") ||
               sOperator.equals("(ww)") ||
               sOperator.equals("(lwall)") ||
               (sOperator.equals("(uv)") && velTypestr.equals("(U0in)")))) {
              String[] initInd = new String[dimNames.length];
              for (int i = 0; i < iNSDim; i++) {
                initInd[ (initInd.length - iNSDim) +
                  i] = getAssign("n" + u[i]);
              }
              initCoeff.set(iPo, new CoeffValue(initInd));

              String[] constrInd = FlApiUtil.zeroStringArray(
                  dimNames.length);
              CoeffValue constrfInd = constrfCoeff.get(iPo);
              for (int i = 0; i < iNSDim; i++) {
                constrInd[ (constrInd.length - iNSDim) + i] =
                    getAssign("n" + u[i]) + "-" +
                    dnp[i];
                // In the non-ideal mode the constraint force is the plain negative test of the
                // group-6 variable. Otherwise it is the test of the whole difference.
                if (isSolverPairaCoupledWithMoving) {
                  constrfInd.set( ( (constrInd.length) - iNSDim) +
                                 i, "-test(" + dnp[i] + ")");
                }
                else {
                  constrfInd.set(constrInd.length - iNSDim + i,
                                   "-test(" +
                                   getAssign("n" + u[i]) +
                                   "-" + dnp[i] + ")");
                }
              }
              constrCoeff.set(iPo, new CoeffValue(constrInd));
          }else {
              // Boundaries outside that list only get "0" start values in those last slots. No
              // constraint is set on them, and the other init slots stay null.
              String[] tmpInd = new String[dimNames.length];
              for (int i = 0; i < iNSDim; i++) {
                tmpInd[ (tmpInd.length - iNSDim) +
                  i] = "0";
              }
              initCoeff.set(iPo, new CoeffValue(tmpInd));
          }
        }

        // The extra normal-stress term is "0" unless weak compressible flow is on. With it on, no
        // turbulence and no Brinkman, the term reads ((2*eta/3-kappadv)*divU). With k-epsilon it
        // reads ((2*eta/3)*divU+2/3*rho*exp(lnk)).
        String stressTensorConstraint= "0";

        if (( ((NavierStokes)app).getWeakCompFlow().equals("On"))) {
          stressTensorConstraint=
              "((2*" + eta + "/3";
          if (( (NavierStokes)app).getTurbulenceModel().equals(
              "None")) {

            stressTensorConstraint =
                stressTensorConstraint + "-" +  getAssign("kappadv");// user-defined volume dilatation coefficient
            if (((NavierStokes)app).hasBrinkman()) {//handle brinkman
              stressTensorConstraint = stressTensorConstraint + "/if("+ app.getAssign("brinkmaneqns") + "," +app.getAssign("epsilonp")+",1)";
            }
          }
          stressTensorConstraint = stressTensorConstraint + ")*"+getAssign("divU");
          if (( ((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")) || (((NavierStokes)app).getTurbulenceModel().equals("k-omega_logk"))) {
            String lnk = dimInfo.getDimNames((CfdApplMode)app, 2)[0]; // ln(k)
            stressTensorConstraint = stressTensorConstraint + "+2/3*"+getAssign("rho")+"*exp(" + lnk + ")";
          }
          stressTensorConstraint=stressTensorConstraint + ")";
        }

        // For the p and novisc sub-types, the force on each velocity row is minus the radial-axis
        // factor times the normal component times the pressure. The p0 branch below replaces this
        // g for its own case.
        if ( (sOperator.equals("(p)") || sOperator.equals("(novisc)"))) {
          // Set the g-term incidence vector to -p*n
          {
            CoeffValue gCoeff = g.get(iPo);
            for (int i = 0; i < iNSDim; i++) {
              gCoeff.set(i, "-" + sRadialAxisName + "*(" +
                         getAssign("n" + u[i]) +
                         "*" + eqdim[pInd] + ")");
            }
            g.set(iPo, gCoeff);
          }
        }
        // The p sub-type constrains the pressure slot to p0-p, with p0 read as zero when unset.
        if (sOperator.equals("(p)")) {
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          constrIncidence.set(pInd,
                              "-" +
                              eqdim[pInd] +
                              "+" +
                              getAssignOrZero("p0", iPo));
          constrCoeff.set(iPo, constrIncidence);
          if (isSolverPairaCoupledWithMoving) {
            constrfCoeff.get(iPo).set(pInd,
                                      "test(-" +
                                      eqdim[pInd] + ")");
          }
          else {
            constrfCoeff.get(iPo).set(pInd,
                                      "test(-" +
                                      eqdim[pInd] +
                                      "+" +
                                      getAssignOrZero("p0", iPo) + ")");
          }
        }
        // The p0 sub-type sets the same pressure constraint as p and also adds the full viscous
        // force to g.
        if (sOperator.equals("(p0)")) {

          CoeffValue constrIncidence = constrCoeff.get(iPo);
          constrIncidence.set(pInd,
                              "-" +
                              eqdim[pInd] +
                              "+" +
                              getAssignOrZero("p0", iPo));
          constrCoeff.set(iPo, constrIncidence);
          if (isSolverPairaCoupledWithMoving) {
            constrfCoeff.get(iPo).set(pInd,
                                      "test(-" +
                                      eqdim[pInd] + ")");
          }
          else {
            constrfCoeff.get(iPo).set(pInd,
                                      "test(-" +
                                      eqdim[pInd] +
                                      "+" +
                                      getAssignOrZero("p0", iPo) + ")");
          }
          // Set the g-term incidence vector for the viscous part
          String[][] gIncidenceList =
              new String[withswirl ? 1 + iNSDim : iNSDim][iNSDim];
          for (int iVar1 = 0; iVar1 < iNSDim; iVar1++) {
            for (int iVar2 = 0; iVar2 < iNSDim; iVar2++) {
              gIncidenceList[iVar1][iVar2] = "-" + sRadialAxisName +
                  "*" + eta + "*(" +
                  eqdim[iVar1] + u[iVar2] +
                  "+" + eqdim[iVar2] +
                  u[iVar1] + ")";
              if (iVar1 == iVar2) {
                gIncidenceList[iVar1][iVar2] += "+" + sRadialAxisName +
                    "*(" +
                    eqdim[pInd] +
                    "+"
                    + stressTensorConstraint + ")";
              }
            }
          }


          // The swirl row exists only when withswirl is true, which is the same On test, so row 2
          // is always allocated before it is overwritten here.
          if (((NavierStokes)app).getSwirl().equals("On")) {
            gIncidenceList[2][0] = "-" + eta +
                "*(" + sRadialAxisName + "*" + eqdim[2] +
                sRadialAxisName + "-" + eqdim[2] + ")";
            gIncidenceList[2][1] = "-" + eta + "*" +
                sRadialAxisName + "*" + eqdim[2] +
                u[1];
          }

          CoeffValue gCoeff = g.get(iPo);
          for (int i = 0; i < (withswirl ? 1 + iNSDim : iNSDim); i++) {
            String gterm = "";
            for (int j = 0; j < iNSDim; j++) {
              gterm += "-(";
              gterm += gIncidenceList[i][j] + ")*" +
                  getAssign("n" + u[j]);
            }
            gCoeff.set(i, gterm);
          }
          g.set(iPo, gCoeff);
        }

        // For ntotstress, g_i = r*(-n_i*f0), a normal stress of size f0 acting against the outward
        // normal.
        if (sOperator.equals("(ntotstress)")) {
          // Set the g-term incidence vector for a fixed total stress term
          CoeffValue gCoeff = g.get(iPo);
          for (int i = 0; i < iNSDim; i++) {
            gCoeff.set(i,
                       sRadialAxisName + "*" + "(" + "-" +
                       getAssign("n" + u[i]) +
                       "*" + getAssignOrZero("f0", iPo) +
                       ")");
          }
          g.set(iPo, gCoeff);
        }
        else if (sOperator.equals("(ntotnflow)")) {
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          CoeffValue gCoeff = g.get(iPo);

          // In 2D, the single constraint n_x*v-n_y*u sets the tangential velocity to zero. constrf
          // uses the nm form unless corner smoothing or the non-ideal mode asks for the dnxi form.
          if (iNSDim == 2) { // 2D: the tangential velocity is zero
            String constrIptr = nm[0] + "*" + eqdim[1] + "-" +
                                nm[1] + "*" +
                                eqdim[0];
            constrIncidence.set(0, constrIptr);

            String ILIptr  = dnxi[0] + "*" + eqdim[1] + "-" +
                             dnxi[1] + "*" + eqdim[0];
            if (!cornerSmoothing && !isSolverPairaCoupledWithMoving) {
              constrFIncidence.set(0, "test(" + constrIptr + ")");
            }
            else {
              constrFIncidence.set(0, "test(" + ILIptr + ")");
            }
          }

          else { // 3D: tangential velocity components are zero
            // In 3D, each row applies (I - n n^T) to the velocity. For example, row 0 is
            // +(1-nx^2)*u-nx*ny*v-nx*nz*w, and the three rows zero the tangential part.
            for (int i1 = 0; i1 < iNSDim; i1++) {
              String constrIptr = "";
              String ILIptr = "";
              for (int i2 = 0; i2 < iNSDim; i2++) {
                if (i1 == i2) {
                  constrIptr += "+" + "(1-" + nm[i1] + "^2)*" +
                      eqdim[i1];
                  ILIptr += "+" + "(1-" + dnxi[i1] + "^2)*" +
                      eqdim[i1];
                }
                else {
                  constrIptr += "-" + nm[i1] + "*" +
                      nm[i2] + "*" +
                      eqdim[i2];
                  ILIptr += "-" + dnxi[i1] + "*" +
                      dnxi[i2] + "*" +
                      eqdim[i2];
                }
              }
              constrIncidence.set(i1, constrIptr);
              if (!cornerSmoothing && !isSolverPairaCoupledWithMoving) {
                constrFIncidence.set(i1, "test(" + constrIptr + ")");
              }
              else {
                constrFIncidence.set(i1,
                                     "test(" + ILIptr  + ")");
              }
            }
          }
          constrCoeff.set(iPo, constrIncidence);

          // The same normal-stress force as ntotstress is added, so ntotnflow combines that force
          // with zero tangential velocity.
          for (int i = 0; i < iNSDim; i++) {
            // g = -f0*n
            gCoeff.set(i,
                       sRadialAxisName + "*" + "(" + "-" +
                       getAssign("n" + u[i]) +
                       "*" + getAssignOrZero("f0", iPo) +
                       ")");
          }
          g.set(iPo, gCoeff);
        }
        else if ( (sOperator.equals("(slip)")) || sOperator.equals("(ww)") || sOperator.equals("(sym)")) { // only normal velocity
          // Slip, wetted-wall and symmetry sub-types get one constraint at slot 0, the negative
          // normal velocity -sum(u_i*n_i). The velocity rows of g are set to -(0).
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          String constrIptr = "";
          String ILIptr = "";
          CoeffValue gCoeff = g.get(iPo);
          for (int i = 0; i < iNSDim; i++) {
            constrIptr += "-" + eqdim[i] + "*" +
                nm[i];
            ILIptr += "-" + eqdim[i] + "*" +
                dnxi[i];
            gCoeff.set(i, 0, "-(" + zeroInd[i] + ")");
          }
          constrIncidence.set(0,
                              constrIptr);
          g.set(iPo, gCoeff);
          constrCoeff.set(iPo, constrIncidence);
          if (!cornerSmoothing && !isSolverPairaCoupledWithMoving) {
            constrFIncidence.set(0, "test(" + constrIptr + ")");
          }else {
            constrFIncidence.set(0,
                                 "test(" + ILIptr + ")");
          }
        }
        else if (sOperator.equals("(noslip)")) {
          // Noslip constrains each velocity, including swirl when velNames has three entries, to
          // zero.
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          for (int i = 0; i < velNames.length; i++) {
            constrIncidence.set(i, "-" + eqdim[i]);
            constrFIncidence.set(i, "test(-" + eqdim[i] + ")");
          }
          // For k-omega_k, the group-4 variable is also constrained to zero, and the group-5 slot
          // gets a weak term that ties logwh2 to the wall value log(24*eta/rho/beta/h^2) through
          // the logwh2dim variable. computeCommon gives that variable its shape function.
          if (((NavierStokes)app).getTurbulenceModel().equals("k-omega_k")) {
            String logk = dimInfo.getDimNames((CfdApplMode)app, 4)[0];
            int kindx = dimInfo.getEquIndices((NavierStokes)app, 5, iNSDim - 1)[0];
            constrIncidence.set(dimInfo.getEquIndices((NavierStokes)app, 4, iNSDim - 1)[0], "-" + logk);

            CoeffValue wcweakCoeff = weak.get(iPo);
            String wtomethodstart = "log(24*" + getAssign("eta") + "/" + getAssign("rho") +
                "/" + getAssign("beta") + "/h^2)" + "-" +
                getAssign("logwh2");
            wcweakCoeff.set(kindx,
                            "-" + app.getAssign("logwh2dim") + "_test*(" +
                            wtomethodstart + ")+" +
                            app.getAssign("logwh2") + "_test*" +
                            app.getAssign("logwh2dim") );
          }
          constrCoeff.set(iPo, constrIncidence);
        }
        else if (sOperator.equals("(uv)")) {
          // With the U0in velocity type on an inlet or outlet, u_i equals -U0in*n_i at an inlet or
          // +U0out*n_i at an outlet, which is a normal velocity. For example, an inlet row reads
          // -u-U0in*nx. Other cases set each component to u0, v0 or w0.
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          if (velTypestr.equals("(U0in)") && !typestr.equals("(int)")) {
            String invel = typestr.equals("(inlet)") ?
                            "-" +
                            getAssignOrZero("U0in" , iPo) :
                            "+" +
                            getAssignOrZero("U0out", iPo);
            for (int i = 0; i < iNSDim; i++) {
              constrIncidence.set(i,
                                  "-" + eqdim[i] + invel + "*" +
                                  nm[i]);
              if (isSolverPairaCoupledWithMoving) {
                constrFIncidence.set(i,
                                     "test(-" +
                                     eqdim[i] + ")");
              }
              else {
                constrFIncidence.set(i,
                                     "test(-" +
                                     eqdim[i] +
                                     invel + "*" +
                                     dnxi[i] +
                                     ")");
              }
            }
          }
          else {
            for (int i = 0; i < velNames.length; i++) {
              constrIncidence.set(i,
                                  "-" + eqdim[i] + "+" +
                                  getAssignOrZero(vnames[i], iPo));
              if (isSolverPairaCoupledWithMoving) {
                constrFIncidence.set(i,
                                     "test(-" +
                                     eqdim[i] + ")");
              }
              else {
                constrFIncidence.set(i,
                                     "test(-" +
                                     eqdim[i] +
                                     "+" +
                                     getAssignOrZero(vnames[i], iPo) +
                                     ")");
              }
            }
          }
          constrCoeff.set(iPo, constrIncidence);
        }
        else if (sOperator.equals("(lwall)") && ((NavierStokes)app).getTurbulenceModel().equals("None")) {
          // This branch is for lwall without turbulence, which prescribes the full velocity. The
          // names are uw, vw, ww in 3D and uwall, vwall, ww otherwise. With turbulence, lwall goes
          // to the wall-function branch.
          String[] vnameswall = (iNSDim == 3) ?
              new String[] {"uw", "vw", "ww"} :
              new String[] {"uwall", "vwall", "ww"};
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          for (int i = 0; i < velNames.length; i++) {
            constrIncidence.set(i,
                                "-" + eqdim[i] + "+" +
                                getAssignOrZero(vnameswall[i], iPo));
            if (isSolverPairaCoupledWithMoving) {
              constrFIncidence.set(i,
                                   "test(-" +
                                   eqdim[i] + ")");
            }
            else {
              constrFIncidence.set(i,
                                   "test(-" +
                                   eqdim[i] + "+" +
                                   getAssignOrZero(vnameswall[i], iPo) +
                                   ")");
            }
          }
          constrCoeff.set(iPo, constrIncidence);
        }

        // Turbulent inflow conditions
        if (!((NavierStokes)app).getTurbulenceModel().equals("None")
            && (typestr.equals("(inlet)")
                || typestr.equals("(stress)") && turbtype.get(iPo).get().equals("(inlet)"))) {
          // With TinType k0d0, the given k0, d0 and omega0 values are used. Otherwise the
          // turbulence intensity helper derives them from the local velocity assignments, or from
          // Uref with the U0in type for pressure or stress inflow.
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          String kInlet;
          String dInlet;
          String omegaInlet;
          if (get("TinType").get(iPo).getPlain(0, 0).equals("k0d0")) {
            kInlet = getAssign("k0");
            dInlet = getAssign("d0");
            omegaInlet = getAssign("omega0");
          }
          else if (!sOperator.equals("(p)") && !typestr.equals("(stress)")) {
            String u0 = getAssign("u0");
            String v0 = getAssign("v0");
            String w0 = getAssign("w0");
            String[] turbInlet = computeTurbIntensityExprs(iNSDim, ((NavierStokes)app).getSwirl(),
                new String[] {u0, v0, w0}, getAssign("U0in"), velTypestr);
            kInlet = turbInlet[0];
            dInlet = turbInlet[1];
            omegaInlet = turbInlet[2];
          }
          else {
            String[] turbInlet = computeTurbIntensityExprs(iNSDim, ((NavierStokes)app).getSwirl(),
                new String[0], getAssign("Uref"), "(U0in)");
            kInlet = turbInlet[0];
            dInlet = turbInlet[1];
            omegaInlet = turbInlet[2];
          }
          // Models other than k-epsilon and k-omega_logk constrain the group-4 variable directly
          // to kInlet. Those two models constrain the group-2 variable to log(kInlet+eps), where
          // the added eps guards the logarithm when the inflow value evaluates to zero.
          if (!((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")
              && !((NavierStokes)app).getTurbulenceModel().equals("k-omega_logk")) {
            String kName = dimInfo.getDimNames((CfdApplMode)app, 4)[0];
            int kInd = dimInfo.getEquIndices((NavierStokes)app, 4, iNSDim - 1)[0];
            constrIncidence.set(kInd, kInlet + "-" + kName);
            if (isSolverPairaCoupledWithMoving) {
              constrfCoeff.get(iPo).set(kInd, "-test(" + kName + ")");
            }
            else {
              constrfCoeff.get(iPo).set(kInd, "-test(" + kInlet + "-" + kName + ")");
            }
          }
          else {
            String kName = dimInfo.getDimNames((CfdApplMode)app, 2)[0];
            int kInd = dimInfo.getEquIndices((NavierStokes)app, 2, iNSDim - 1)[0];
            constrIncidence.set(kInd, "log(" + kInlet + "+eps)" + "-" + kName);
            if (isSolverPairaCoupledWithMoving) {
              constrfCoeff.get(iPo).set(kInd, "-test(" + kName + ")");
            }
            else {
              constrfCoeff.get(iPo).set(kInd, "-test(log(" + kInlet + "+eps)" + "-" + kName + ")");
            }
          }
          // k-epsilon also constrains the group-3 variable to log(dInlet+eps). Every other model
          // constrains the group-5 variable to log(omegaInlet+eps).
          if (((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")) {
            String dName = dimInfo.getDimNames((CfdApplMode)app, 3)[0];
            int dInd = dimInfo.getEquIndices((NavierStokes)app, 3, iNSDim - 1)[0];
            constrIncidence.set(dInd, "log(" + dInlet + "+eps)" + "-" + dName);
            if (isSolverPairaCoupledWithMoving) {
              constrfCoeff.get(iPo).set(dInd, "-test(" + dName + ")");
            }
            else {
              constrfCoeff.get(iPo).set(dInd, "-test(log(" + dInlet + "+eps)" + "-" + dName + ")");
            }
          }
          else {
            String omegaName = dimInfo.getDimNames((CfdApplMode)app, 5)[0];
            int omegaInd = dimInfo.getEquIndices((NavierStokes)app, 5, iNSDim - 1)[0];
            constrIncidence.set(omegaInd, "log(" + omegaInlet + "+eps)" + "-" + omegaName);
            if (isSolverPairaCoupledWithMoving) {
              constrfCoeff.get(iPo).set(omegaInd, "-test(" + omegaName + ")");
            }
            else {
              constrfCoeff.get(iPo).set(omegaInd, "-test(log(" + omegaInlet + "+eps)" + "-" + omegaName + ")");
            }
          }
          constrCoeff.set(iPo, constrIncidence);
        }
        else if (sOperator.equals("(ax)")) {
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          constrIncidence.set(0, "-" + eqdim[0]);
          constrCoeff.set(iPo, constrIncidence);
          constrfCoeff.get(iPo).set(0, "test(-" + eqdim[0] + ")");
        }
        else if (sOperator.equals("(totstress)")) {
          CoeffValue gCoeff = g.get(iPo);
          for (int i = 0; i < iNSDim; i++) {
            gCoeff.set(i, sRadialAxisName + "*" + getAssignOrZero("Fbnd" + u[i], iPo));
          }
          g.set(iPo, gCoeff);
        }
        else if (!sOperator.equals("(wall)") && !sOperator.equals("(mvwall)") && !sOperator.equals("(lwall)")) {
          // Wall sub-types skip this branch and go to the wall conditions. Any other sub-type not
          // handled earlier comes here and matches only laminar, eovel or semislip.
          if (sOperator.equals("(laminar)")) {
            // Laminar inflow/outflow through an entrance or exit channel
            String[][] lamStress = FlApiUtil.zeroStringArray(nDimNum, iNSDim);
            for (int i = 0; i < iNSDim; i++) {
              for (int j = 0; j < iNSDim; j++) {
                if (i == j) {
                  lamStress[i][j] = lamStress[i][j] + "-2*" + sRadialAxisName + "*" + getAssign("eta") + "*" +
                      eqdim[i] + "T" + u[i];
                  lamStress[i][j] = lamStress[i][j] + "+" + sRadialAxisName + "*" + eqdim[pInd];
                }
                else {
                  lamStress[i][j] = lamStress[i][j] + "-" + sRadialAxisName + "*" + getAssign("eta") + "*(" +
                      eqdim[i] + "T" + u[j] + "+" + eqdim[j] + "T" + u[i] + ")";
                }
              }
            }
            // The pressure is p0_entr at an inlet or p0_exit at an outlet when flowtype is
            // pressure, and Pinl otherwise. lEntr is the entrance or exit length.
            String[] lamRes = FlApiUtil.zeroStringArray(nDimNum);
            String[] lamPress = FlApiUtil.zeroStringArray(nDimNum);
            String pEntr;
            if (flowtype.get(iPo).get().equals("(pressure)")) {
              if (typestr.equals("(inlet)")) {
                pEntr = getAssign("p0_entr");
              }
              else {
                pEntr = getAssign("p0_exit");
              }
            }
            else {
              pEntr = getAssign("Pinl");
            }
            String lEntr;
            if (typestr.equals("(inlet)")) {
              lEntr = getAssign("Lentr");
            }
            else {
              lEntr = getAssign("Lexit");
            }
            // Velocity rows start as r*(0) and get an extra -12*eta*u/thickness^2 term in 2D
            // groups with the inlet flag. The pressure row adds up the tangential divergence; for
            // example, in plane 2D it ends as -(0+uTx+vTy).
            for (int i = 0; i < iNSDim; i++) {
              lamRes[i] = sRadialAxisName + "*(0";
              lamPress[i] = "-" + sRadialAxisName + "*(" + pEntr + ")*" + getAssign("n" + u[i]);
              if (app.getSDim().getSDimType().equals("2D") && is_redundantdomain[iPo] == 1) {
                lamRes[i] = lamRes[i] + "-12*" + getAssign("eta") + "*(" + eqdim[i] + ")/(" +
                    getAssign("thickness") + ")^2";
              }
              lamRes[i] = lamRes[i] + ")";
              lamRes[pInd] = lamRes[pInd] + "+" + eqdim[i] + "T" + u[i];
            }
            if (axi) {
              lamRes[0] = lamRes[0] + "-2*" + getAssign("eta") + "*" + eqdim[0] + "/" + sRadialAxisName;
              lamRes[0] = lamRes[0] + "+" + eqdim[pInd];
              lamRes[pInd] = sRadialAxisName + "*(" + lamRes[pInd] + ")+" + eqdim[0];
            }
            lamRes[pInd] = "-(" + lamRes[pInd] + ")";
            // Each row's weak term is lEntr times the stress times the test of the tangential
            // gradient, plus the pressure force and lEntr times the residual, times the test of
            // the variable. The substring call removes the trailing "+" of the stress sum.
            CoeffValue weakCoeff = weak.get(iPo);
            for (int i = 0; i < nDimNum; i++) {
              String term = lEntr + "*(";
              for (int j = 0; j < iNSDim; j++) {
                term = term + "(" + lamStress[i][j] + ")" + "*" + "test(" + eqdim[i] + "T" + u[j] + ")+";
              }
              term = term.substring(0, term.length() - 1) + ")";
              term = term + "+";
              term = term + "(" + lamPress[i] + "+";
              term = term + lEntr + "*";
              weakCoeff.set(i, term + "(" + lamRes[i] + ")" + ")" + "*" + "test(" + eqdim[i] + ")");
            }
            // Stabilization factor of the adjacent domain element
            int nsDimsAdj = app.getNSDims();
            ApplEqu domainEqu = app.getEqu(nsDimsAdj);
            int[] bndInd = FlArrayUtil.find(getInd(), iPo);
            int[] adjDomains = fem.getGeomInfo().getAdj().getAdjacent(nsDimsAdj - 1, nsDimsAdj, bndInd[0]);
            String elemFactor;
            if (domainEqu.get("stabElmType") != null) {
              int[] domInd = domainEqu.getInd();
              Hashtable<String, String> elemFactors = new Hashtable<>();
              elemFactors.put("2_Lag1", "1/3");
              elemFactors.put("2_Lagp2p1", "1/12");
              elemFactors.put("2_Lagp3p2", "1/56");
              elemFactors.put("2_p2p-1", "1/12");
              elemFactors.put("3_Lag1", "1/3");
              elemFactors.put("3_Lagp2p1", "1/12");
              elemFactors.put("3_Lagp3p2", "1/27");
              Object factor;
              if (domainEqu.get("stabElmType").get(domInd[adjDomains[0]]).getPlain().equals("usesGMG")) {
                factor = elemFactors.get(Integer.toString(app.getNSDims()) + "_" +
                    domainEqu.get("finestMCelem").get(domInd[adjDomains[0]]).getPlain());
              }
              else {
                factor = elemFactors.get(Integer.toString(app.getNSDims()) + "_" +
                    domainEqu.get("usedElement").get(domInd[adjDomains[0]]).getPlain());
              }
              elemFactor = factor.toString();
            }
            else {
              elemFactor = "1/3";
            }
            String sizeName = app.getSizeName(fem);
            String etaAssign = app.getAssign("eta");
            String stabTau = "(" + elemFactor + ")*" + sizeName + "^2/2/" + etaAssign;
            // Each pressure-derivative test gets a term of -tau times r*(lEntr*(tangential
            // pressure gradient minus eta times the second tangential derivatives of u_i) plus
            // pEntr*n_i). The term is appended to the weak expression already in that slot.
            for (int i = 0; i < iNSDim; i++) {
              VariableExpression expression = new VariableExpression(app);
              expression.append(sRadialAxisName).append("*(").append(lEntr).append("*(").append(eqdim[pInd])
                  .append("T").append(u[i]);
              expression.append("-").append(etaAssign).append("*(");
              for (int j = 0; j < iNSDim; j++) {
                expression.append("+").append(eqdim[i]).append("T").append(u[j]).append(u[j]);
              }
              expression.append("))+");
              expression.append(pEntr).append("*n").append(u[i]).append(")");
              String current = weakCoeff.get(i);
              weakCoeff.set(i, current + "-(" + stabTau + ")*(" + expression.toString() + ")*test(" +
                  eqdim[pInd] + "T" + u[i] + ")");
            }
          }
          // Additional equations for electroosmotic velocity boundary condition
          else if (sOperator.equals("(eovel)")) {
            // The helper's expressions are written in order to the group-55 slots, from the first
            // index to the last. The helper's result must hold at least as many entries as that
            // range.
            CoeffValue weakCoeff = weak.get(iPo);
            String[] geoEq = GeneralLaminarFlow_EoSv.getElectroosmoticEqus(app, this, iPo, eqdim, dimNames, u);

            int electroosmoticEquCount = 0;
            int[] electroosmoticEqInd = dimInfo.getEquIndices(
                (NavierStokes)app, 55, app.getSDimMax() - 1);
            for (int j = electroosmoticEqInd[0]; j <= electroosmoticEqInd[electroosmoticEqInd.length - 1];
                j++) {
              weakCoeff.set(j, geoEq[electroosmoticEquCount]);
              electroosmoticEquCount += 1;
            }
            weak.set(iPo, weakCoeff);

          }
          else if (sOperator.equals("(semislip)")) {
            // The semislip sub-type fills the same group-55 slots as eovel, from the semislip
            // helper's expressions.
            CoeffValue weakCoeff = weak.get(iPo);
            String[] geoEq = GeneralLaminarFlow_EoSv.getSemislipEqus(app, this, iPo, eqdim, dimNames, u);
            int[] electroosmoticEqInd = dimInfo.getEquIndices(
                (NavierStokes)app, 55, app.getSDimMax() - 1);

            int electroosmoticEquCount = 0;
            for (int j = electroosmoticEqInd[0]; j <= electroosmoticEqInd[electroosmoticEqInd.length - 1];
                j++) {
              weakCoeff.set(j, geoEq[electroosmoticEquCount]);
              electroosmoticEquCount += 1;
            }
            weak.set(iPo, weakCoeff);

          }
        }
        // Wall conditions
        else if ( ((NavierStokes)app).getTurbulenceModel().equals("None")) {
          if (!sOperator.equals("(lwall)")) {
            CoeffValue constrIncidence = constrCoeff.get(iPo);
            CoeffValue constrFIncidence = constrfCoeff.get(iPo);
            if (iNSDim == 2) {
              // 2D: a normal and a tangential constraint
              String[] surfu = {"", ""};
              String surfuNoTest = "";
              for (int i = 0; i < iNSDim; i++) {
                surfu[0] += "+" + velNames[i] + "*" + nm[i];
                surfuNoTest +=
                    "+" + velNames[i] + "*" + dnxi[i];
              }
              surfu[1] = "-" + nm[1] + "*" + velNames[0] + "+" + nm[0] + "*" + velNames[1] + "-" +
                  getAssignOrZero("uvw", iPo);
              constrIncidence.set(0, surfu[0]);
              constrIncidence.set(1, surfu[1]);
              constrFIncidence.set(0, "test(" + surfuNoTest + ")");
              if (isSolverPairaCoupledWithMoving) {
                constrFIncidence.set(1,
                                     "test(-" + dnxi[1] + "*" + velNames[0] +
                                     "+" + dnxi[0] + "*" + velNames[1] + ")");
              }
              else {
                constrFIncidence.set(1,"test(-" + dnxi[1] + "*" + velNames[0] +
                                     "+" + dnxi[0] + "*" + velNames[1] + "-" + getAssignOrZero("uvw", iPo) + ")");
              }

              if(withswirl) {
                constrIncidence.set(2,
                            "-" + velNames[2] + "+" +
                            getAssignOrZero("ww", iPo));
                if (isSolverPairaCoupledWithMoving) {
                  constrFIncidence.set(2,
                        "test(-" + velNames[2] + ")");
                }else {
                  constrFIncidence.set(2,
                        "test(-" + velNames[2] + "+" +
                        getAssignOrZero("ww", iPo) + ")");
                }
              }
            }
            else { // 3D: 2 tangential + 1 normal constraints
              // In 3D, each row sets u_ii to the tangential projection of the wall velocity (uw,
              // vw, ww). For example, row 0 is -u+(1-nx^2)*uw-nx*ny*vw-nx*nz*ww, and unset wall
              // velocities count as zero.
              String[] vnameswall = {"uw", "vw", "ww"};
              for (int ii = 0; ii < iNSDim; ii++) {
                VariableExpression expSlipVel =
                    new VariableExpression(app, new ApplEquAssignOrZero(this,
                                                                        iPo));
                VariableExpression expSlipVelNoTest =
                    new VariableExpression(app, new ApplEquAssignOrZero(this,
                                                                        iPo));
                expSlipVel.append("-").append(velNames[ii]);
                expSlipVelNoTest.append("test(-").append(velNames[ii]);
                for (int i = 0; i < iNSDim; i++) {
                  if (ii == i) {
                    expSlipVel.append("+(1-").append(nm[ii]).append(
                        "^2)*").appendAssignOrZero(
                        vnameswall[i]);
                    expSlipVelNoTest.append("+(1-").append(dnxi[ii]).append(
                        "^2)*").appendAssignOrZero(vnameswall[i]);
                  }
                  else {
                    expSlipVel.append("-").append(nm[ii]).append("*").append(
                        nm[i]).append("*").appendAssignOrZero(
                        vnameswall[i]);
                    expSlipVelNoTest.append("-").append(dnxi[ii]).append(
                        "*").append(dnxi[i]).append("*").appendAssignOrZero(
                        vnameswall[i]);
                  }
                }
                expSlipVelNoTest.append(")");
                constrIncidence.set(ii, expSlipVel.toString());
                if (isSolverPairaCoupledWithMoving) {
                  constrFIncidence.set(ii, "test(" + velNames[ii] + ")");
                }
                else {
                  constrFIncidence.set(ii, expSlipVelNoTest.toString());
                }
              }
            }
            constrCoeff.set(iPo, constrIncidence);
          }
        }else { // Turbulence wall functions
          // Wall functions set g_i to -(uplus*(u_i-uwall_i)-0)*r-r*n_i*p, a friction force plus
          // pressure, and constrain the normal relative velocity at slot 0. uplus is
          // rho*Cmu^(1/4)*sqrt(k)/(log|dwplus|/kappa+Cplus), with k taken from kh or exp(lnk)
          // depending on the model.
          CoeffValue g1 = g.get(iPo);
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          String klnwalls = dimInfo.getDimNames((CfdApplMode)app, 2)[0];
          String densilnwall = dimInfo.getDimNames((CfdApplMode)app, 3)[0];
          String wlnwalls = dimInfo.getDimNames((CfdApplMode)app, 5)[0];
          int denspsLoc = dimInfo.getEquIndices((NavierStokes)app, 3, iNSDim - 1)[0];
          int logwLoc = dimInfo.getEquIndices((NavierStokes)app, 5, iNSDim - 1)[0];
          String creps = getAssign("dwplus");

          // tautowp is log(dw). With the dwplus wall-distance type, it is instead
          // log(dwplus)+log(eta)-log(rho)-1/4*log(Cmu)-1/2*lnk.
          String tautowp = "log(" + getAssign("dw") + ")";
          if (get("dwType").get(iPo).get().equals("(dwplus)")) {
              tautowp = "log("+ getAssign("dwplus") + ")+log("+ getAssign("eta") + ")-log(" + getAssign("rho") +
                  ")-(1/4)*log("+ getAssign("Cmu") + ")-1/2*" + klnwalls;
          }
          String uscu = getAssign("rho") + "*(" + getAssign("Cmu") + "^(1/4)*";
          if (!((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")
              && !((NavierStokes)app).getTurbulenceModel().equals("k-omega_logk")) {
            uscu += getAssign("kh") + "^0.5";
          }else {
            uscu += "exp(0.5*"+ klnwalls + ")";
          }
          String uplus= uscu + "/(log(abs(" + creps + "))/" + getAssign("kappa") + "+" + getAssign("Cplus") + "))";
          String[] umvwall = FlApiUtil.zeroStringArray(velNames.length);
          // For mvwall, the wall velocity is the tangential part of the given wall speed: in 2D,
          // uvw*(-ny, nx) plus ww for swirl; in 3D, the projection of (uw, vw, ww). For lwall it
          // is the full given velocity. For other sub-types it stays zero.
          if (sOperator.equals("(mvwall)")) {
              if (iNSDim == 2) {
                  umvwall[0] = getAssign("uvw") + "*(-" + nm[1] + ")";
                  umvwall[1] = getAssign("uvw") + "*" + nm[0];
                  if (withswirl)  umvwall[2] = getAssign("ww");
              }else {
                  String[] velMv = new String[]{getAssignOrZero("uw", iPo), getAssignOrZero("vw", iPo), getAssignOrZero("ww", iPo)};
                  for (int j = 0; j < iNSDim; j++) {
                      umvwall[j] = "(" + velMv[j];
                      for (int k = 0; k < iNSDim; k++) {
                          umvwall[j] +=
                              "-" + nm[j] + "*" + nm[k] +
                              "*" + velMv[k];
                      }
                      umvwall[j] += ")";
                  }
              }
          }
          if (sOperator.equals("(lwall)")) {
              umvwall = (iNSDim == 3) ?
                  new String[] {getAssignOrZero("uw", iPo), getAssignOrZero("vw", iPo),
                      getAssignOrZero("ww", iPo)} :
                  new String[] {getAssignOrZero("uwall", iPo), getAssignOrZero("vwall", iPo),
                      getAssignOrZero("ww", iPo)};
          }

          for (int i = 0; i < velNames.length; i++) {
              String uwalls = "-("+ uplus + "*(" + velNames[i] + "-" + umvwall[i] +
                    ")" + "-(" + zeroInd[i] + "))*" + sRadialAxisName;
              if (i < iNSDim) {
                  uwalls += "-" + sRadialAxisName + "*" +
                      getAssign("n" + u[i]) +
                      "*" + pressureName;
              }
              g1.set(i, uwalls);
          }
          // Only lwall subtracts the wall velocity in the normal constraint, so a moving wall
          // keeps zero normal velocity while a leaking wall allows its given normal part.
          String uwallsCon = "", uwallsConNoTest = "";
          for (int i = 0; i < iNSDim; i++) {
              uwallsCon += "+" + nm[i] + "*(" + velNames[i];
              if (sOperator.equals("(lwall)")) {
                  uwallsCon += "-" + umvwall[i];
              }
              uwallsCon += ")";
              uwallsConNoTest += "+" + dnxi[i] + "*" + velNames[i];
              if (sOperator.equals("(lwall)") &&
                  !isSolverPairaCoupledWithMoving){
                  uwallsConNoTest += "-" + umvwall[i];
              }
          }
          constrIncidence.set(0, uwallsCon);
          if (!cornerSmoothing && !isSolverPairaCoupledWithMoving) {
            constrFIncidence.set(0, "test(" + uwallsCon + ")");
          }else {
            constrFIncidence.set(0, "test(" + uwallsConNoTest + ")");
          }

          // k-epsilon constrains the group-3 variable and k-omega_logk the group-5 variable to
          // logarithmic wall values built from Cmu, kappa, lnk and tautowp. Other models use the
          // dw or dwplus formula in terms of kh.
          if (( ((NavierStokes)app).getTurbulenceModel().equals("k-epsilon"))) {
            String nuwalls = "-" + densilnwall + "+0.75*log(" + getAssign("Cmu") + ")" + "+1.5*" +
                klnwalls + "-log(" + getAssign("kappa") + ")-" + "(" + tautowp +
                ")";
            constrIncidence.set(denspsLoc, nuwalls);
            constrFIncidence.set(denspsLoc, "test(-" + densilnwall + ")");
          }else if (( ((NavierStokes)app).getTurbulenceModel().equals("k-omega_logk"))) {
              String nuwalls = "-" + wlnwalls + "-0.25*log(" + getAssign("Cmu") + ")" + "+0.5*" +
                  klnwalls + "-log(" + getAssign("kappa") + ")-" + "(" + tautowp +
                  ")";
              constrIncidence.set(logwLoc, nuwalls);
              constrFIncidence.set(logwLoc, "test(-" + wlnwalls + ")");
          }else {
              String lnwalls;
              if (get("dwType").get(iPo).get().
                  equals("(dw)")) {
                  lnwalls = "-" + wlnwalls + "-1/4*log(" + getAssign("Cmu") + ")+1/2*log(" +
                      getAssign("kh") + ")-log(" + getAssign("kappa") + "*" + getAssign("dw") + ")";
              }
              else {
                  lnwalls = "-" + wlnwalls + "+log(" + getAssign("kh") +
                      ")+log(" + getAssign("rho") + ")-log(" + getAssign("kappa") +
                      "*" + getAssign("dwplus") + "*" + getAssign("eta") +
                      ")";
              }
              constrIncidence.set(logwLoc, lnwalls);
              if (isSolverPairaCoupledWithMoving) {
                constrFIncidence.set(logwLoc, "-test(" + wlnwalls + ")");
              }
          }
          g.set(iPo, g1);
          constrCoeff.set(iPo, constrIncidence);
        }
      }

      // Two-phase flow conditions
      if (!(((NavierStokes)app).getTwophase().equals("Off"))) {
        if ( (((NavierStokes)app).getTwophase().equals("cons") ||
              ((NavierStokes)app).getTwophase().equals("noncons"))) {
          CoeffValue g1 = g.get(iPo);
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          int phiind = nDimNum - 1;
          // The inlet fixes the interface variable to phi0.
          if (typestr.equals("(inlet)")) {
            constrIncidence.set(phiind, getAssignOrZero("phi0", iPo) + "-" + eqdim[phiind]);
            if (isSolverPairaCoupledWithMoving ) {
              constrFIncidence.set(phiind,
                                   "test(-" +
                                   eqdim[phiind] + ")");
            }
            else {
              constrFIncidence.set(phiind,
                                   "test(" +
                                   getAssignOrZero("phi0", iPo) +
                                   "-" +
                                   eqdim[phiind] + ")");
            }
          }
          else if (
              ((NavierStokes)app).getTwophase().equals("cons") &&
              !initTime && typestr.equals("(outlet)")) {
            // A cons outlet adds a convective outflow term. For example, in 2D g is
            // -r*((+nx*u+ny*v)*phi).
            String nv = "(";
            for (int i = 0; i < app.getSDimMax(); i++) {
              nv += "+" + getAssign("n" + u[i]) + "*" + eqdim[i] ;
            }
            g1.set(phiind, "-" + sRadialAxisName + "*(" + nv + ")*" + eqdim[phiind] + ")");
          }
          else if (sOperator.equals("(init)") && initTime) {
            // During the initialization analysis, an init boundary fixes the interface variable at
            // 0.5.
            constrIncidence.set(phiind, "0.5-" + eqdim[phiind]);
            if (isSolverPairaCoupledWithMoving) {
              constrFIncidence.set(phiind,
                                   "test(-" +
                                   eqdim[phiind] + ")");
            }
            else {
              constrFIncidence.set(phiind,
                                   "test(0.5-" +
                                   eqdim[phiind] + ")");
            }
          }
          else if (sOperator.equals("(ww)") && !initTime) {
            // Wetted wall: contact angle and slip
            String[] uwallInc = new String[iNSDim];
            // The wetted wall adds, per velocity row, a surface-tension force
            // r*sigma*delta*(n_i-cos(theta)*norm_i) and a slip friction -u_i*eta/beta*r, both
            // multiplied by the velocity test. With swirl, the swirl velocity is set to w0.
            CoeffValue gw = weak.get(iPo);
            String a1 = getAssignOrZero("theta", iPo);
            String b1 = getAssignOrZero("beta", iPo);
            for (int i = 0; i < iNSDim; i++) {
              uwallInc[i] = sRadialAxisName + "*" + sigma + "*" + delta +
                  "*test(" + velNames[i] + ")*(" + nm[i] + "-cos(" + a1 + ")*" +
                  getAssign("norm" + u[i]) +
                  ")-test(" + velNames[i] + ")*" +
                  velNames[i] + "*" + getAssign("eta") + "/" + b1 + "*" +
                  sRadialAxisName;
              gw.set(i, uwallInc[i]);
            }
            if (withswirl) {
              int[] UswirlInd = dimInfo.getEquIndices((NavierStokes)app, 0, iNSDim - 1);
              int wInd = UswirlInd[UswirlInd.length - 1];
              String valExpr = "-" + velNames[velNames.length - 1] + "+" + getAssignOrZero("w0", iPo);
              String valExprCon = isSolverPairaCoupledWithMoving ?
                             "test(-" +
                             velNames[velNames.length - 1] + ")" :
                             "test(" + valExpr + ")";
              constrIncidence.set(wInd, valExpr);
              constrFIncidence.set(wInd, valExprCon);
            }
          }
        }
        else { // phase-field
          CoeffValue g1 = g.get(iPo);
          CoeffValue constrIncidence = constrCoeff.get(iPo);
          CoeffValue constrFIncidence = constrfCoeff.get(iPo);
          int phiind = nDimNum - 2;
          if (typestr.equals("(inlet)")) {
            // The inlet sets the volume fraction Vf0 of fluid 2, and Vf = (1+phi)/2.
            constrIncidence.set(phiind, "(2*" + getAssignOrZero("Vf0", iPo) + "-1)" + "-" +  eqdim[phiind]);
            if (isSolverPairaCoupledWithMoving) {
              constrFIncidence.set(phiind,
                                   "test(-" +
                                   eqdim[phiind] + ")");
            }
            else {
              constrFIncidence.set(phiind,
                                   "test(" +
                                   "(2*" + getAssignOrZero("Vf0", iPo) + "-1)" +
                                   "-" +
                                   eqdim[phiind] + ")");
            }
          }
          else if (sOperator.equals("(init)") && initTime) {
            // During initialization an init boundary fixes phi at 0, the phase-field counterpart
            // of 0.5 in the level-set case.
            constrIncidence.set(phiind, "-" + eqdim[phiind]);
            constrFIncidence.set(phiind,
                                 "test(-" +
                                 eqdim[phiind] + ")");
          }
          else if (
              ((NavierStokes)app).getTwophase().equals("pfcons") &&
              !initTime && typestr.equals("(outlet)")) {
            // A pfcons outlet gets the same convective outflow term as the cons outlet, applied at
            // the phase-field slot.
            String nv = "(";
            for (int i = 0; i < app.getSDimMax(); i++) {
              nv += "+" + getAssign("n" + u[i]) + "*" + eqdim[i] ;
            }
            g1.set(phiind, "-" + sRadialAxisName + "*(" + nv + ")*" + eqdim[phiind] + ")");
          }
          else if ( sOperator.equals("(ww)")) {
            // The phase-field wetted wall applies the contact term to the phase slot. Outside
            // initialization it sets every velocity to zero, and the swirl velocity to ww when
            // swirl is on.
            g1.set(phiind, sRadialAxisName + "*" + getAssignOrZero("contact", iPo));
            if (!initTime) {
              for (int i = 0; i < velNames.length; i++) {
                 constrIncidence.set(i, "-" + eqdim[i]);
                 constrFIncidence.set(i,
                                      "test(-" +
                                      eqdim[i] + ")");
              }
              if (withswirl) {
                int[] swirlPos = dimInfo.getEquIndices((NavierStokes)app, 0, iNSDim - 1);
                int wInd = swirlPos[swirlPos.length - 1];
                String valExpr = "-" + velNames[velNames.length - 1] + "+" +
                    getAssignOrZero("ww", iPo);
                String valExprCon = isSolverPairaCoupledWithMoving ?
                               "test(-" + velNames[velNames.length - 1] + ")" :
                               "test(" + valExpr + ")";
                constrIncidence.set(wInd, valExpr);
                constrFIncidence.set(wInd, valExprCon);
              }
            }
          }
          else if (sOperator.equals("(mvww)")) {
              // A moving wetted wall applies the same contact term, and outside initialization
              // prescribes the wall velocity: uw, vw, ww in 3D and uwall, vwall, ww otherwise.
              g1.set(phiind, sRadialAxisName + "*" + getAssignOrZero("contact", iPo));
              if (!initTime) {
                  // Prescribed wall velocity
                  String sMovingMeshBoundaryExpr[] = (iNSDim == 3) ?
                      new String[] { "uw", "vw", "ww" } :
                      new String[] { "uwall", "vwall", "ww" };
                  CoeffValue voltageExprCIncidence = constrCoeff.get(iPo);
                  CoeffValue voltageExprFIncidence = constrfCoeff.get(iPo);
                  for (int i = 0; i < velNames.length; i++) {
                    voltageExprCIncidence.set(i, "-" + eqdim[i] + "+" +
                                              getAssignOrZero(sMovingMeshBoundaryExpr[i], iPo));
                    if (isSolverPairaCoupledWithMoving) {
                      voltageExprFIncidence.set(i,
                                                "test(-" +
                                                eqdim[i] + ")");
                    }
                    else {
                      voltageExprFIncidence.set(i,
                                                "test(-" + eqdim[i] +
                                                "+" + getAssignOrZero(sMovingMeshBoundaryExpr[i], iPo) + ")");
                    }
                  }
                  constrCoeff.set(iPo, voltageExprCIncidence);

                  if (withswirl) {
                    int[] swirlPos = dimInfo.getEquIndices((NavierStokes)app, 0, iNSDim - 1);
                    int wInd = swirlPos[swirlPos.length - 1];
                    String valExpr = "-" + velNames[velNames.length - 1] + "+" + getAssignOrZero("ww", iPo);
                    String valExprCon = isSolverPairaCoupledWithMoving ?
                                   "test(-" + velNames[velNames.length - 1] + ")" :
                                   "test(" + valExpr + ")";
                    constrIncidence.set(wInd, valExpr);
                    voltageExprFIncidence.set(wInd, valExprCon);
                  }
              }
          }
        }
      }
    }
  }

  /**
   * Slave node treatment, called after compute.
   * @param fem Corresponding finite element model.
   * @param ee Corresponding equation editor.
   * @exception FlException if an error occurs.
   */
  @SneakyThrows
  protected void slaveCompute(Fem fem, FemEqu ee) throws FlException {
    // In the initialization analysis, slave constraints apply to every name of the initialization
    // list. Otherwise corner smoothing resets the init values, and some names are blanked first.
    int nDim = app.getNSDims();
    // The copy is changed in place below by blanking entries.
    String[] dim = dimCompute().clone();
    if (app.getAnalysisProp().equals("init_time")) {
      slaveConstraints(ee, dim);
      return;
    }
    if (((NavierStokes)app).getCornerSmoothing().equals("On")) {
      Coeff init = ee.get("init");
      // Every group gets "0" start values in the last nDim slots, and the other slots stay null,
      // like the non-corner groups in compute.
      String[] initInd = new String[dimCompute().length];
      for (int i = 0; i < nDim; i++) {
        initInd[ (initInd.length - nDim) + i] = "0";
      }

      for (int iPo = 0; iPo < length(); iPo++) {
        init.set(iPo, new CoeffValue(initInd));
      }
    }

    CfdDimInfo dimInfo = ((NavierStokes)app).getDimInfo();

    //Don't set constraints on the corner smoothing variables
    if ( ((NavierStokes)app).getCornerSmoothing().equals("On")) {
      // The blanked names are the group-6 and group-55 variables, so that slaveConstraints gets an
      // empty name at those positions. Their indices come from the boundary-level equation
      // indices.
      int[] cornerdims = dimInfo.getEquIndices((NavierStokes)app, 6, nDim - 1);
      for (int i = 0; i < nDim; i++) {
        dim[cornerdims[i]] = "";
      }
    }

    if ( ((CfdApplMode)app).useElectroosmoticFlowBc() || ((CfdApplMode)app).useSemislipBc()) {
      // nor on the electroosmotic flow boundary condition variables
      int[] electroosmoticDims = dimInfo.getEquIndices((NavierStokes)app,
                                           55,
                                           app.getSDimMax() - 1);
      for (int j = electroosmoticDims[0]; j <= electroosmoticDims[electroosmoticDims.length - 1]; j++) {
        dim[j] = "";
      }
    }
    slaveConstraints(ee, dim);
  }


  /**
   * Return a list of variables to keep inactive.
   * @return An array of strings.
   */
  protected String[] getInactiveNames() {
  //  Show w0 as inactive if swirl is not on
    if ((app.getProp("swirl") != null) &&
        !(app.getProp("swirl").equals("On"))) {
      // w0 is listed as inactive only when the mode has a swirl property that is not On.
      String[] retNamesAl = new String[1];
      retNamesAl[0] = "w0";
      return retNamesAl;
    }else {
      return new String[0];
    }
  }


  /**
   * Update the model before dependent variable expansion
   * @param ximp   xml importer object with values of imported file
   * @param ht   variable settings
   * @param smod  model in which coefficients shall be updated
   */
  protected void updateBeforeExpanding(XFemImporter ximp, HashMap ht, String smod) throws FlException {
    // Both blocks act only when the imported file reports a version that passes their test. A file
    // without version information leaves the coefficients unchanged.
    FlVersion ver = ximp.getMivalioVersion();

    // Older k-epsilon models: drop the entry that follows the velocity components
    if (((ver != null) && (ver.isMivalio32OrOlder() || ( (ver.isMivalio33())) && (ver.build() < 334)) &&
        ( (((NavierStokes)app).getTurbulenceModel().equals("k-epsilon"))))) {

      Coeff wccshapeCoeff = get("wcshape");
      Coeff wcinitCoeff = get("wcinit");
      Coeff wcgporderCoeff = get("wcgporder");
      if (wcinitCoeff != null) {
        // The entry at position 3 in 3D, or 2 in 2D, is dropped from wcshape, wcinit and
        // wcgporder, and the later entries shift down. For example, six 2D entries keep 0 and 1,
        // drop 2, and move 3 to 5 into 2 to 4.
        int multModelLocStart = 3;
        if (app.getNSDims() == 2)
          multModelLocStart = 2;
        for (int iPo = 0; iPo < wcinitCoeff.length(); iPo++) {
          int nDimModel = wcinitCoeff.get(iPo).length();
          CoeffValue shapeFcns = wccshapeCoeff.get(iPo);
          CoeffValue initExpr = wcinitCoeff.get(iPo);
          CoeffValue gpOrderExpr = wcgporderCoeff.get(iPo);
          String[] shapeFcnNew = FlApiUtil.emptyStringArray(nDimModel - 1);
          String[] initExprNew = FlApiUtil.emptyStringArray(nDimModel - 1);
          String[] initgpOrderExprNew = FlApiUtil.emptyStringArray(nDimModel - 1);
          for (int i = 0; i < multModelLocStart; i++) {
            shapeFcnNew[i] = shapeFcns.getPlain(i, 0);
            initExprNew[i] = initExpr.getPlain(i, 0);
            initgpOrderExprNew[i] = gpOrderExpr.getPlain(i, 0);
          }
          for (int i = multModelLocStart; i < nDimModel - 1; i++) {
            shapeFcnNew[i] = shapeFcns.getPlain(i + 1, 0);
            initExprNew[i] = initExpr.getPlain(i + 1, 0);
            initgpOrderExprNew[i] = gpOrderExpr.getPlain(i + 1, 0);
          }
          wccshapeCoeff.set(iPo, new CoeffValue(shapeFcnNew));
          wcinitCoeff.set(iPo, new CoeffValue(initExprNew));
          wcgporderCoeff.set(iPo, new CoeffValue(initgpOrderExprNew));
        }
      }
    }

    // Older models: insert an entry at the pressure index
    if (ver != null && (ver.isMivalio33OrOlder() || (ver.isMivalio34() && (ver.build() < 159)))) {
      Coeff wcinitCoeff = get("wcinit");
      Coeff wcgporderCoeff = get("wcgporder");
      if (wcinitCoeff != null) {
        for (int iPo = 0; iPo < wcinitCoeff.length(); iPo++) {
          int nDimModel = wcgporderCoeff.get(iPo).length();
          CoeffValue initExpr = wcinitCoeff.get(iPo);
          CoeffValue gpOrderExpr = wcgporderCoeff.get(iPo);
          String[] initExprNew = FlApiUtil.emptyStringArray(nDimModel + 1);
          String[] gpOrderExprNew = FlApiUtil.emptyStringArray(nDimModel + 1);
          // A "0" start value is inserted at the pressure index, with a copy of the first order,
          // and the later entries shift up by one. For example, with nDimLoc 2 and four entries,
          // slot 2 becomes "0" and slots 2 to 3 move to 3 to 4.
          int nDimLoc = ((CfdApplMode)app).getDimInfo().getEquIndices((CfdApplMode)app,
        		  1, app.getNSDims()-1)[0];
          for (int i = 0; i < nDimLoc; i++) {
            initExprNew[i] = initExpr.getPlain(i, 0);
            gpOrderExprNew[i] = gpOrderExpr.getPlain(i, 0);
          }
          initExprNew[nDimLoc] = "0";
          gpOrderExprNew[nDimLoc] = gpOrderExprNew[0]; // same as the first component
          // Copy the remaining expressions
          for (int i = nDimLoc; i < nDimModel; i++) {
            initExprNew[i + 1] = initExpr.getPlain(i, 0);
            gpOrderExprNew[i + 1] = gpOrderExpr.getPlain(i, 0);
          }
          wcinitCoeff.set(iPo, new CoeffValue(initExprNew));
          wcgporderCoeff.set(iPo, new CoeffValue(gpOrderExprNew));
        }
      }
    }

  }

  /**
   * Update the model after dependent variable expansion
   * @param ximp   xml importer object with values of imported file
   * @param ht   variable settings
   * @param smod  model in which coefficients shall be updated
   */

  protected void updateAfterExpanding(XFemImporter ximp, HashMap ht, String smod) throws FlException {
    // Imported coefficient names u, v and p are renamed to u0, v0 and p0. w is renamed only in 3D,
    // and k and d only for k-epsilon.
    UpdateModelUtil.updateCoeffToNewName(this, ximp, "u", "u0", ht, smod);
    UpdateModelUtil.updateCoeffToNewName(this, ximp, "v", "v0", ht, smod);
    UpdateModelUtil.updateCoeffToNewName(this, ximp, "p", "p0", ht, smod);
    if (app.getNSDims() == 3)
      UpdateModelUtil.updateCoeffToNewName(this, ximp, "w", "w0", ht, smod);
    if (( ((NavierStokes)app).getTurbulenceModel().equals("k-epsilon"))){
        UpdateModelUtil.updateCoeffToNewName(this, ximp, "k", "k0", ht, smod);
        UpdateModelUtil.updateCoeffToNewName(this, ximp, "d", "d0", ht, smod);
    }
  }

  /**
   * Update enumerated values of an imported model
   * @param ximp   xml importer object with values of imported file
   * @param ht   variable settings
   * @param smod  model in which coefficients shall be updated
   * @return The names of the entries and the values that will be substituted.
   */
  protected Object[][] updateEnumerated(XFemImporter ximp, HashMap ht,
                                             Fem fem, String smod) {
    // In 3D the enumerated type value uvw is replaced by uv. No substitution pairs are returned.
    if (app.getNSDims() == 3)
       UpdateModelUtil.updateEnumeratedValue(get("type"), "uvw", "uv");
    return new Object[0][0];
  }

  /**
   * Method to modify coeff in smod to be backwards compatible
   * @param fem fem for info
   * @param ximp xml importer object, for info
   * @param smod name of model that ximp represents
   */
  protected void backCompatibility(Fem fem, XFemImporter ximp, String smod) throws FlException {
      // For position i where the current coordinate name differs from the default one, E_<current>
      // and E_<default> are paired. For example, r against x pairs E_r with E_x, and the lists go
      // to copyCoeffients.
      String[] defaultSdim = app.getSDim().defaultSDim().sDimCompute();
      String[] cursdim = app.getSDim().sDimCompute();

      FlVersion ver = ximp.getMivalioVersion();
      // Map E_ coefficients between the current and the default coordinate names
      if ( (ver != null) && ver.isMivalio32() && (ver.build() < 229)) {
        FlStringList oldBases = new FlStringList();
        FlStringList newBases = new FlStringList();
        for (int iPo = 0; iPo < cursdim.length; iPo++) {
          if (! (defaultSdim[iPo].equals(cursdim[iPo]))) {
            oldBases.add("E_" + cursdim[iPo]);
            newBases.add("E_" + defaultSdim[iPo]);
          }
        }
        UpdateModelUtil.copyCoeffients(this, oldBases.toArray(), newBases.toArray());
      }

      // Older k-epsilon models
      if ( (ver != null) && (ver.isMivalio32OrOlder() ||
                             ( (ver.isMivalio33())) && (ver.build() < 334)) &&
          ( (((NavierStokes)app).getTurbulenceModel().equals("k-epsilon")))) {
          // For imported k-epsilon models that pass the version test, noslip becomes wall. In 2D,
          // uw is renamed to uvw, mvwall groups get the yplus distance type, which the later pass
          // turns into dwplus, and uvke inlets get TinType k0d0.
          UpdateModelUtil.updateEnumeratedValue(get("type"), "noslip", "wall");
          if (app.getNSDims() == 2) {
        	  UpdateModelUtil.updateCoeffToNewName(this, ximp, "uw", "uvw", smod);
        	  // Moving walls use the yplus wall distance type
        	  Coeff dwTypeCoe = get("dwType");
              for (int iPo = 0; iPo < length(); iPo++) {
            	  if (get("type").get(iPo).get().equals("(mvwall)")) {
            		  dwTypeCoe.set(iPo, new CoeffValue("yplus"));
            	  }
                }
              markAsUpdated("dwType");
              // (uvke) inlets take k0 and d0 as inflow values
              for (int iPo = 0; iPo < length(); iPo++) {
            	  if (get("type").get(iPo).get().equals("(uvke)")) {
            		  get("TinType").set(iPo, new CoeffValue("k0d0"));
            	  }
                }
              markAsUpdated("TinType");
          }
      }

    // Rename yplus to dwplus
    UpdateModelUtil.updateCoeffToNewName(this, ximp, "yplus", "dwplus", smod);
    // Every group whose dwType is yplus, including those set just above, is switched to dwplus.
    Coeff dwTypeLoc = get("dwType");
    for (int iPo = 0; iPo < length(); iPo++) {
            if (dwTypeLoc != null && dwTypeLoc.get(iPo).get()
                .equals("(yplus)")) {
              get("dwType").set(iPo, new CoeffValue("dwplus"));
            }
    }

    // When handling pairs, wall and mvwall become neutral. Otherwise the change depends on the
    // domain type through the keys 9, 10 and 3.
    if ((handlingPairs())) {
      UpdateModelUtil.updateEnumeratedValue(get("type"), "wall", "neutral");
      UpdateModelUtil.updateEnumeratedValue(get("type"), "mvwall",
                                            "neutral");
    }else {
          String[] inBdCon = new String[] {
              "wall", "mvwall"};
          String inBdConDefault[][] = new String[][] {
              {"wall", "neutral", "neutral"},
              {"mvwall", "neutral", "neutral"}};
          int[] inDomCon = new int[] {9, 10, 3};
          UpdateModelUtil.updateEnumeratedValuesDependingOnDomainType(inBdCon,
        		  inBdConDefault, inDomCon, "type", this, app, fem);
    }
    Coeff typeCoef = get("type");
    Coeff inCoef = get("intype");
    Coeff stressCoef = get("stresstype");
    Coeff outCoef = get("outtype");
    Coeff symCoef = get("symtype");
    Coeff wallCoef = get("walltype");
    Coeff openCoef = get("opentype");
    Coeff interiaCoef = get("inttype");
    Coeff turbInClOpCoef = get("turbtype");
    Coeff velIncCoe = get("velType");
    Coeff LentrCoef = get("Lentr");
    Coeff LexitCoef = get("Lexit");
    Coeff LICoef = get("L0");
    Coeff p0entrLaCoef = get("p0_entr");
    Coeff p0exiLaCoef = get("p0_exit");
    Coeff p0IniLaCoef = get("p0_inl");
    Coeff inOutLaCoef = get("InOut");
    Coeff f0No_sLoc = get("f0");
    Coeff p0NoLoc = get("p0");

    // Boundary type
    String stens = (app.getProp("stensor") != null) ?  app.getProp("stensor")
        .get() : "full";
    // stens defaults to full when the mode has no stensor property. It decides whether outflow
    // types become total-stress or pressure conditions.
    boolean hasTurbulence = !(( (CfdApplMode)app).getTurbulenceModel().equals(
        "None"));
    boolean withTwoPhase = !( ( (NavierStokes)app).getTwophase().equals("Off"));

    boolean handlePairs = handlingPairs();
    DomainClassifier domain = app.getDomainClassifier();
    int[] domainTypes = handlePairs ?
        domain.getPairTypes(app, fem, getEDim()) :
        domain.getDomainTypes(app, fem, getEDim());

    // Each boundary gets the position in {0, 3, 50} of the last key its domain type matches, or 0
    // for none; for example, a type matching 50 gives 2. Merging splits groups by this value, so
    // one boundary per group can stand for its domain type.
    int[] boundaryType = {0, 3, 50};
    int[] bctypes = new int[domainTypes.length];
    for (int itype = 0; itype < domainTypes.length; itype++) {
      for (int i = 0; i < boundaryType.length; i++) {
        if (domain.isOfType(domainTypes[itype], boundaryType[i])) {
          bctypes[itype] = i;
        }
      }
    }

    int[][] rearrangedInd = Equ.mergeInds(new int[][] {
                                          getInd(), bctypes});

    // Only this object is regrouped here, and the translation loop then reads the first boundary
    // of each group.
    setInd(rearrangedInd[0]);
    reorder(rearrangedInd[1]);

    // Translate the coefficients
    for (int iPo = 0; iPo < typeCoef.length(); iPo++) {
      String iType = typeCoef.get(iPo).get();
      // A group whose first boundary has domain type 3 or 50 becomes an interior boundary, with
      // inttype taken from the old type. uv and uvke give uv, noslip gives noslip, slip gives cont
      // under turbulence and noslip otherwise, init gives init, and the rest give cont.
      int[] iiPo = FlArrayUtil.find(getInd(), iPo);
      if (iiPo.length > 0 && (domain.isOfType(domainTypes[iiPo[0]], 3) ||
                              domain.isOfType(domainTypes[iiPo[0]], 50))) {
        // Interior boundary
        typeCoef.set(iPo, new CoeffValue("int"));
        if (iType.equals("(uv)")) {
          interiaCoef.set(iPo, new CoeffValue("uv"));
        }
        if (iType.equals("(uvke)")) {
        	interiaCoef.set(iPo, new CoeffValue("uv"));
        }
        if (iType.equals("(out)")) {
            interiaCoef.set(iPo, new CoeffValue("cont"));
        }
        if (iType.equals("(slip)")) {
            if (hasTurbulence) {
                interiaCoef.set(iPo, new CoeffValue("cont"));
            }
            else {
                interiaCoef.set(iPo, new CoeffValue("noslip"));
            }
        }
        if (iType.equals("(noslip)")) {
            interiaCoef.set(iPo, new CoeffValue("noslip"));
        }
        if (iType.equals("(strout)")) {
            interiaCoef.set(iPo, new CoeffValue("cont"));
        }
        if (iType.equals("(neutral)")) {
            interiaCoef.set(iPo, new CoeffValue("cont"));
        }
        if (iType.equals("(eovel)")) {
            interiaCoef.set(iPo, new CoeffValue("cont"));
        }
        if (iType.equals("(semislip)")) {
            interiaCoef.set(iPo, new CoeffValue("cont"));
        }
        if (iType.equals("(init)")) {
            interiaCoef.set(iPo, new CoeffValue("init"));
        }
      }

      else if (iType.equals("(uv)")) {
        // An old uv follows InOut under two-phase. Otherwise it becomes an outlet with turbulence
        // and an inlet without it, always with the velocity type u0.
        if (withTwoPhase) {
          if (inOutLaCoef.get(iPo).get().equals("(in)")) {
            typeCoef.set(iPo, new CoeffValue("inlet"));
            inCoef.set(iPo, new CoeffValue("uv"));
            velIncCoe.set(iPo, new CoeffValue("u0"));
          }else {
            typeCoef.set(iPo, new CoeffValue("outlet"));
            outCoef.set(iPo, new CoeffValue("uv"));
            velIncCoe.set(iPo, new CoeffValue("u0"));
          }
        }else if (hasTurbulence) {
          typeCoef.set(iPo, new CoeffValue("outlet"));
          outCoef.set(iPo, new CoeffValue("uv"));
          velIncCoe.set(iPo, new CoeffValue("u0"));
        }else {
          typeCoef.set(iPo, new CoeffValue("inlet"));
          inCoef.set(iPo, new CoeffValue("uv"));
          velIncCoe.set(iPo, new CoeffValue("u0"));
        }
      }
      else if (iType.equals("(uvke)")) {
    	  typeCoef.set(iPo, new CoeffValue("inlet"));
    	  inCoef.set(iPo, new CoeffValue("uv"));
    	  velIncCoe.set(iPo, new CoeffValue("u0"));
    	}

      else if (iType.equals("(out)")) {
        // An old out becomes a pressure inlet or outlet under two-phase. With the full stress
        // tensor it becomes an ntotstress outlet whose f0 is copied from p0. Otherwise it becomes
        // a pressure outlet.
        if (withTwoPhase) {
          if (inOutLaCoef.get(iPo).get().equals("(in)")) {
            typeCoef.set(iPo, new CoeffValue("inlet"));
            inCoef.set(iPo, new CoeffValue("p"));
          }else {
            typeCoef.set(iPo, new CoeffValue("outlet"));
            outCoef.set(iPo, new CoeffValue("p"));
          }
        }else if (stens.equals("full")) {
          typeCoef.set(iPo, new CoeffValue("outlet"));
          outCoef.set(iPo, new CoeffValue("ntotstress"));
          f0No_sLoc.set(iPo, new CoeffValue(p0NoLoc.get(iPo).get(0, 0)));
          if (hasTurbulence) {
            turbInClOpCoef.equals("outlet");
          }
        }else {
          typeCoef.set(iPo, new CoeffValue("outlet"));
          outCoef.set(iPo, new CoeffValue("p"));
        }
      }

      else if (iType.equals("(slip)")) {
        typeCoef.set(iPo, new CoeffValue("sym"));
      }

      else if (iType.equals("(noslip)")) {
        typeCoef.set(iPo, new CoeffValue("walltype"));
        wallCoef.set(iPo, new CoeffValue("noslip"));
      }

      else if (iType.equals("(strout)")) {
        // An old strout maps like out, except that with the full stress tensor it becomes a stress
        // boundary of kind ntotnflow with f0 taken from p0, and turbtype set to outlet under
        // turbulence.
        if (withTwoPhase) {
          if (inOutLaCoef.get(iPo).get().equals("(in)")) {
            typeCoef.set(iPo, new CoeffValue("inlet"));
            inCoef.set(iPo, new CoeffValue("p"));
          }else {
            typeCoef.set(iPo, new CoeffValue("outlet"));
            outCoef.set(iPo, new CoeffValue("p"));
          }
        }else if (stens.equals("full")) {
          typeCoef.set(iPo, new CoeffValue("stress"));
          stressCoef.set(iPo, new CoeffValue("ntotnflow"));
          f0No_sLoc.set(iPo, new CoeffValue(p0NoLoc.get(iPo).get(0, 0)));
          if (hasTurbulence) {
            turbInClOpCoef.set(iPo, new CoeffValue("outlet"));
          }
        }else {
          typeCoef.set(iPo, new CoeffValue("outlet"));
          outCoef.set(iPo, new CoeffValue("p"));
        }
      }

      else if (iType.equals("(neutral)")) {
        // An old neutral becomes an inlet with p or an outlet with novisc under two-phase.
        // Otherwise it becomes an open boundary, ntotstress with the full tensor and novisc
        // without.
        if (withTwoPhase) {
          if (inOutLaCoef.get(iPo).get().equals("(in)")) {
            typeCoef.set(iPo, new CoeffValue("inlet"));
            inCoef.set(iPo, new CoeffValue("p"));
          }else {
            typeCoef.set(iPo, new CoeffValue("outlet"));
            outCoef.set(iPo, new CoeffValue("novisc"));
          }
        }else {
          typeCoef.set(iPo, new CoeffValue("open"));

          if (stens.equals("full")) {
            openCoef.set(iPo, new CoeffValue("ntotstress"));
          }else {
            openCoef.set(iPo, new CoeffValue("novisc"));
          }
        }
      }

      else if (iType.equals("(laminar)")) {
        // An old laminar boundary copies L0 and p0_inl to Lexit and p0_exit for a two-phase
        // outflow, and to Lentr and p0_entr otherwise.
        if ((withTwoPhase) && (inOutLaCoef.get(iPo).get().equals("(out)"))) {
          typeCoef.set(iPo, new CoeffValue("outlet"));
          outCoef.set(iPo, new CoeffValue("laminar"));
          LexitCoef.set(iPo, LICoef.get(iPo));
          markAsUpdated("Lexit");
          p0exiLaCoef.set(iPo, p0IniLaCoef.get(iPo));
          markAsUpdated("p0_exit");
        }else {
          typeCoef.set(iPo, new CoeffValue("inlet"));
          inCoef.set(iPo, new CoeffValue("laminar"));
          LentrCoef.set(iPo, LICoef.get(iPo));
          markAsUpdated("Lentr");
          p0entrLaCoef.set(iPo, p0IniLaCoef.get(iPo));
          markAsUpdated("p0_entr");
        }
      }

      else if (iType.equals("(ax)")) {
        typeCoef.set(iPo, new CoeffValue("sym"));
        symCoef.set(iPo, new CoeffValue("ax"));
      }

      else if (iType.equals("(mvwall)")) {
        typeCoef.set(iPo, new CoeffValue("walltype"));
        wallCoef.set(iPo, new CoeffValue("mvwall"));
      }
      else if (iType.equals("(wall)")) {
        typeCoef.set(iPo, new CoeffValue("walltype"));
        wallCoef.set(iPo, new CoeffValue("wall"));
      }

      else if (iType.equals("(eovel)")) {
        typeCoef.set(iPo, new CoeffValue("walltype"));
        wallCoef.set(iPo, new CoeffValue("eovel"));
      }
        else if (iType.equals("(semislip)")) {
            typeCoef.set(iPo, new CoeffValue("walltype"));
            wallCoef.set(iPo, new CoeffValue("semislip"));
        }

      else if (iType.equals("(ww)")) {
        typeCoef.set(iPo, new CoeffValue("walltype"));
        wallCoef.set(iPo, new CoeffValue("ww"));
      }

    } // End loop over all points

    markAsUpdated("type");
    // After translation, any open or outlet sub-type still set to notot becomes ntotstress with f0
    // set to 0.
    for (int iPo = 0; iPo < typeCoef.length(); iPo++) {
      if (openCoef.get(iPo).getPlain(0, 0).equals("notot")) {
        openCoef.set(iPo, new CoeffValue("ntotstress"));
        f0No_sLoc.set(iPo, new CoeffValue("0"));
        markAsUpdated("opentype");
      }
      if (outCoef.get(iPo).getPlain(0, 0).equals("notot")) {
        outCoef.set(iPo, new CoeffValue("ntotstress"));
        f0No_sLoc.set(iPo, new CoeffValue("0"));
        markAsUpdated("outtype");
      }
    }

    // Two-phase models use ntotstress instead of ntotnflow
    if (withTwoPhase && this.isField("stresstype")) {
      // Under two-phase flow every ntotnflow stress sub-type is replaced by ntotstress.
      UpdateModelUtil.updateEnumeratedValue(stressCoef, "ntotnflow",
                                            "ntotstress");
    }

  }
}
