/*
 * Builds the domain and boundary variables of an electromagnetic wave model as expression strings
 * passed to the inherited addVar calls. The constructor reads the formulation: total E, total H,
 * scattered E, scattered H, or time-dependent with a magnetic potential. It decides which field
 * components are dependent variables and which are derived, then defines curls, fluxes, currents,
 * energies, power flow, norms, tangential fields, far-field and port quantities. The two port
 * methods build per-boundary mode fields with helpers that walk a port's boundary loop to find
 * corners, radii and angles. The plot and dimension methods read name arrays that the constructor
 * fills, so they need it to have run first.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.VarDataAssignOrZero;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.view.GeomAdj;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The fields below hold the state shared between the constructor and the later plot and dimension
 * queries. Each name array is indexed by spatial direction, so entry pos refers to the same
 * direction in every array.
 */
public class ElectromagneticWavesEquation extends EmWaveMode {

    /**
     * Set in the constructor when at least one boundary entry has type (IM). getScalarPlotNames
     * reads it to decide whether deltabnd is offered on the boundary level.
     */
    private boolean hasSkinDepth;

    /**
     * True when the application mode reports an E-field model and the scattered E formulation is
     * not selected. Many branches below choose between E-based and H-based expressions on this
     * flag alone.
     */
    boolean isEfield;
    // Field expressions in the domain
    String[] eExpressions, hExpressions, magneticPotentialExprs;
    // Tangential field expressions on boundaries
    String[] tangentialEExprs, tangentialHExprs, tangentialScatEExprs, tangentialScatHExprs;

    /**
     * Each array is either the dependent-variable names themselves, taken when the formulation
     * makes that field the unknown, or three fixed entries of dims, optionally prefixed with t for
     * the boundary versions.
     */
    String eFieldNames[], hFieldNames[], scatEFieldNames[], scatHFieldNames[],
        potentialNames[], tangentialENames[], tangentialHNames[], tangentialPotNames[];
    // Curl variables
    boolean useCurlVars;
    /**
     * Filled in every case from Em_Util.curlVariables. When useCurlVars is false, getDimDescr
     * registers these names as dimension entries instead of separate variables.
     */
    String[] curlVarNames;

    // Formulation flags
    boolean isScatteredE;

    /**
     * Both scattered flags compare the same formulation string, with ScE and ScH, so at most one
     * of them can be true.
     */
    boolean isScatteredH;
    /**
     * Unique far-field variable names collected from the boundary farfield coefficient. It stays
     * null when the constructor finds no far-field setup, and getScalarPlotNames checks for that.
     */
    private String farFieldNames[];

  /**
   * Runs the whole build in a fixed sequence: name arrays and assignments, then domain variables
   * inside the per-direction loop, then boundary variables, far-field, boundary scaling and lumped
   * ports. Lumped ports come last and may overwrite per-boundary Js entries defined earlier.
   * inPair marks the instance built for boundary pairs. It changes port classification and
   * boundary scaling, and it skips registry registration.
   */
  public ElectromagneticWavesEquation(Fem fem, ApplMode app, boolean inPair) throws FlException {
    super(fem, app, inPair);
    // Periodic conditions (in the maximal number of dimensions, not on pairs) regroup the
    // boundaries first.
    if (this.nSDims == this.sDimMax && !isHandlingPair())
      this.periodicInfo.setVarData(this);
    // Curl variables are separate variables only when Em_Util.usingShcurl reports false. Otherwise
    // getDimDescr describes curlVarNames as dimension entries.
    useCurlVars = ! Em_Util.usingShcurl(app, equation);
    int pos, idx;
    int nEqu = equation.length();
    String dim[], bnddim[];

    String[] sDimNames = sDim.sDimCompute();
    // Only the first nSDims entries of the domain and boundary dimension lists are copied. This
    // way dim and bnddim line up one-to-one with the spatial directions and can replace a
    // three-entry name array below.
    dim = new String[nSDims];       System.arraycopy(dimVars, 0, dim, 0, nSDims);
    bnddim = new String[nSDims];    System.arraycopy(boundaryEquation.dimCompute(), 0, bnddim, 0, nSDims);
    String formulation = ((RfApplMode)app).getEquationFormulation();
    // Example: the formulation string ScE sets isScatteredE and forces isEfield to false, even
    // when the application mode reports an E-field model. Any string other than ScE and ScH leaves
    // both scattered flags false, and isEfield then follows the mode.
    isScatteredE = formulation.equals("ScE");
    isScatteredH = formulation.equals("ScH");
    isEfield = ((RfApplMode)app).isEfield() && ! isScatteredE;

    // Each array below is chosen the same way: dim or bnddim when that field is the unknown,
    // otherwise three entries of dims, used by name or through app.getAssign. dims 0 to 2 are E, 3
    // to 5 are H, 6 to 8 are the magnetic potential, 9 to 11 are scattered E and 12 to 14 are
    // scattered H, matching the offsets used in getDimDescr.
    magneticPotentialExprs = timeDependent ? dim :  (new String[] {app.getAssign(dims[6]), app.getAssign(dims[7]), app.getAssign(dims[8])});
    eExpressions    = isEfield ? dim :
	(new String[] {app.getAssign(dims[0]), app.getAssign(dims[1]), app.getAssign(dims[2])});
    // H is the unknown only in the plain H formulation: not E-based, not time-dependent and
    // neither scattered variant. The same four-way test recurs for hFieldNames, tangentialHExprs
    // and tangentialHNames.
    hExpressions    = (! isEfield && !timeDependent && ! isScatteredH && ! isScatteredE) ? dim :
	(new String[] {app.getAssign(dims[3]), app.getAssign(dims[4]), app.getAssign(dims[5])});
    potentialNames  = timeDependent ?  dim : new String[] {dims[6], dims[7], dims[8]};
    eFieldNames  = isEfield ? dim : (new String[] {dims[0], dims[1], dims[2]});
    hFieldNames  = (! isEfield && !timeDependent && ! isScatteredH && ! isScatteredE) ? dim : (new String[] {dims[3], dims[4], dims[5]});
    scatEFieldNames      = isScatteredE ? dim : (new String[] {dims[9], dims[10], dims[11]});
    scatHFieldNames      = isScatteredH ? dim : (new String[] {dims[12], dims[13], dims[14]});

    // Boundary counterparts prefix each dims name with t and resolve it through app.getAssign.
    // They are replaced by bnddim under the same conditions as their domain arrays.
    tangentialEExprs      = isEfield ? bnddim : (new String[] {app.getAssign("t" + dims[0]),
						     app.getAssign("t" + dims[1]),
						     app.getAssign("t" + dims[2])});
    tangentialHExprs        = (! isEfield && ! timeDependent && !isScatteredE&&!isScatteredH) ? bnddim : (new String[] {app.getAssign("t" + dims[3]),
						     app.getAssign("t" + dims[4]),
						     app.getAssign("t" + dims[5])});
    tangentialScatEExprs = isScatteredE ? bnddim : (new String[] {app.getAssign("t" + dims[9]),
							app.getAssign("t" + dims[10]),
							app.getAssign("t" + dims[11])});
    tangentialScatHExprs = isScatteredH ? bnddim : (new String[] {app.getAssign("t" + dims[12]),
							app.getAssign("t" + dims[13]),
							app.getAssign("t" + dims[14])});
    tangentialENames      = isEfield ? bnddim : (new String[] {"t" + dims[0], "t" + dims[1], "t" + dims[2]});
    tangentialHNames   = (! isEfield && ! timeDependent && ! isScatteredE && ! isScatteredH) ? bnddim : (new String[] {"t" + dims[3], "t" + dims[4], "t" + dims[5]});
    tangentialPotNames = timeDependent ? bnddim : (new String[] {"t" + dims[6], "t" + dims[7], "t" + dims[8]});

    // Save fields for derivative variables
    ((RfApplMode) app).setVectorAssignAndDerivatives("E", eFieldNames);
    ((RfApplMode) app).setVectorAssignAndDerivatives("tE", tangentialENames);
    ((RfApplMode) app).setVectorAssignAndDerivatives("H", hFieldNames);
    ((RfApplMode) app).setVectorAssignAndDerivatives("tH", tangentialHNames);
    ((RfApplMode) app).setVectorAssignAndDerivatives("scE", scatEFieldNames);
    ((RfApplMode) app).setVectorAssignAndDerivatives("scH", scatHFieldNames);

    // Potential names get derivative variables only in the time-dependent case, the only case
    // where they are the unknowns.
    if (timeDependent) {
	((RfApplMode) app).setVectorAssignAndDerivatives("A", potentialNames);
	((RfApplMode) app).setVectorAssignAndDerivatives("tA", tangentialPotNames);
    }

    // Binds E and H plus each direction name to the expressions chosen above. Later lookups
    // therefore give either a dependent variable or an assigned name, depending on the
    // formulation.
    for (pos = 0; pos < sDimNames.length; pos++) {
	app.setAssign("E" + sDimNames[pos], eExpressions[pos]);
	app.setAssign("H" + sDimNames[pos], hExpressions[pos]);
    }
    // curlVarNames is needed in every case, because curlBasisVars and the far-field code read it.
    // addCurlVariables is only called when curl variables are kept separate.
    curlVarNames = Em_Util.curlVariables(app, equation, 0, 1);
    if (useCurlVars)
	Em_Util.addCurlVariables(this, app, curlVarNames, equation, sDimMax, 0, 1);

    // curlBasisVars is indexed [direction][equation]. In the time-dependent case, or with no
    // domain equations, it keeps one column of the plain curl names. Otherwise each equation
    // column holds transformVector's version where curlFlags marks that equation, and the plain
    // names elsewhere.
    String[][] curlBasisVars = FlApiUtil.permuteInd(new String[][] {curlVarNames}, new int[] {1, curlVarNames.length});
    if (!timeDependent && nEqu > 0) {
      curlBasisVars = new String[curlVarNames.length][nEqu];
      for(int j = 0; j < nEqu; j++) {
        if(curlFlags[j])
          FlApiUtil.replaceColumn(curlBasisVars, j, transformVector(curlVarNames, j));
        else
          FlApiUtil.replaceColumn(curlBasisVars, j, curlVarNames);
      }
    }

	// The volume integration factor is a single expression taken from volumeScale, defined before
	// the per-direction loop.
	addVar("dVol", sDimMax, "Volume_integration_contribution",
		new String[] {volumeScale});

    // IncFields holds curl expressions of the incident field: Ei in scattered E, Hi otherwise.
    // scatFields holds curls of scE in E formulations and of scH otherwise. Both are indexed
    // [direction][equation] and feed the per-equation helper strings and scB further down.
    String[][] IncFields = curlExpr(isScatteredE ? "Ei" : "Hi");
    String[][] scatFields = curlExpr(isEfield ? "scE" : "scH");

    // eNorm and hNorm start as one-entry columns of the assigned E and H names. When domain
    // equations exist, they are replaced below by vectorDerivative results with one entry per
    // equation. D, B and Ji then inherit that shape.
    String[][] eNorm = FlApiUtil.permuteInd(new String[][] {((RfApplMode) app).getVectorAssign("E", sDimNames)}, new int[] {1, sDimNames.length});
    String[][] hNorm = FlApiUtil.permuteInd(new String[][] {((RfApplMode) app).getVectorAssign("H", sDimNames)}, new int[] {1, sDimNames.length});

    // Incident fields
    if (!timeDependent) {
      // Incident fields are defined only outside the time-dependent case. The default Ei0 is a
      // single expression, the E0i or H0i amplitude for this direction, chosen by the mode's own
      // isEfield answer and without a phase factor.
      for (pos = 0; pos < nSDims; pos++) {
        String[] Ei0 = (new String[] {((RfApplMode)app).isEfield() ?
                                      app.getAssign("E0i" + sDimNames[pos]) :
                                      app.getAssign("H0i" + sDimNames[pos])
                                     });
	if (harmonic) {
        // Make the incident field dependent on the equations if needed
        if (nEqu > 0) {
          // In the harmonic case with equations, Ei0 gets one entry per equation and starts from
          // zeroStringArray. Equations whose curlFlags entry is set keep that starting value, and
          // the others get the amplitude times exp(j*phase).
          Ei0 = FlApiUtil.zeroStringArray(nEqu);
          for (idx=0; idx<nEqu; idx++) {
            if (!curlFlags[idx])
              Ei0[idx] = (((RfApplMode)app).isEfield() ?
                           app.getAssign("E0i" + sDimNames[pos]) :
                           app.getAssign("H0i" + sDimNames[pos])) + "*exp(j*phase)";
          }
        }

    // E-based formulations define Ei and H-based ones define Hi. The domain level takes Ei0. The
    // boundary level always takes the amplitude times exp(j*phase), whether or not the model is
    // harmonic.
    if (isEfield || isScatteredE) {
      addVar("Ei" + sDimNames[pos], sDimMax, "Incident_electric_field", Ei0);
      setDimension("Ei" + sDimNames[pos], sDimMax, "electric field");
      addVar("Ei" + sDimNames[pos], sDimMax-1, "Incident_electric_field", new String[] {app.getAssign("E0i" + sDimNames[pos]) +
                                                                             "*exp(j*phase)"});
    } else {
      addVar("Hi" + sDimNames[pos], sDimMax, "Incident_magnetic_field", Ei0);
      setDimension("Hi" + sDimNames[pos], sDimMax, "magnetic field");
      addVar("Hi" + sDimNames[pos], sDimMax-1, "Incident_magnetic_field", new String[] {app.getAssign("H0i" + sDimNames[pos]) +
                                                                             "*exp(j*phase)"});

    }}
      }
    }

    // With equations present, eNorm and hNorm are rebuilt per direction from the inverse-Jacobian
    // derivative of E and H, giving one entry per equation.
    if (nEqu > 0) {
    for (pos = 0; pos < sDimNames.length; pos++) {
      eNorm[pos] = vectorDerivative("invJ", "E", pos);
      hNorm[pos] = vectorDerivative("invJ", "H", pos);
    }
    }

    // Constitutive relation variables are registered here only for the time-dependent model. Both
    // relation calls receive epsilonr, and the magnetic relation then adds its mur-based field
    // data.
    if (timeDependent) {
      ConstitutiveRelationElectric.Instance().addVarData(this, equation, app, "epsilonr", sDimNames, sDimMax, sDimMax, false, false);
      ConstitutiveRelationMagnetic.Instance().addVarData(this, equation, app, "epsilonr", sDimNames, sDimMax, sDimMax, false, false);
      ConstitutiveRelationMagnetic.Instance().addMagneticFieldVarData(this, equation, app, "mur", sDimNames, sDimNames, sDimMax, sDimMax);
    }

    // The refractive index n on the domain level is tied to epsilonr, sigma and mur. The boundary
    // version with the bnd-suffixed names is added after the domain loop.
    RefractiveIndex.addVarData(this, equation, app, "n", "epsilonr", "sigma", "mur", sDimMax, nSDims, nSDims, true, true);

    // epsilon and mu become matrix variables built from epsilon0 and mu0 and the relative tensors
    // epsilonr and mur. The epsilonrinv and murinv names used in the loop are read by name through
    // app.getAssign.
    Anisotropy.addMatrixVarData(this, app, "epsilon", "Permittivity", app.getAssign("epsilon0"), "epsilonr", sDimNames, sDimMax, nSDims);
    Anisotropy.addMatrixVarData(this, app, "mu"     , "Permeability", app.getAssign("mu0")     , "mur"    , sDimNames, sDimMax, nSDims);

    // Weak constraint
    if (isEfield)
      addGaugeScaling("mur");
    else
      addGaugeScaling("epsilonr");

    // build expressions for multiple plot variables
    String E2Norm = "", D2Norm = "", B2Norm = "", H2Norm = "", Po2Norm = "",
        Js2Norm = "", tE2Norm = "", tH2Norm = "", WmExpr = "", WeExpr = "";
    // Each accumulator gets one signed term per direction inside the loop, and substring(1) later
    // strips the leading plus. Example for directions x, y, z: E2Norm becomes
    // +abs(Ex)^2+abs(Ey)^2+abs(Ez)^2, so normE is sqrt(abs(Ex)^2+abs(Ey)^2+abs(Ez)^2), shown here
    // with resolved names.
    String POnExpr = ""; // normal component of power flow
    // Qexpr is used without stripping, because its first term begins with + or -, and either one
    // parses as a sign. In the non-harmonic frequency-domain case it starts with the
    // -j*real(omega) term.
    String Qexpr = "";
    String scE2Norm = "", scD2Norm = "", scB2Norm = "", scH2Norm = "", tscE2Norm = "", tscH2Norm = "";

    // In the harmonic case, the scattered field that is not the unknown is derived per equation.
    // H-based formulations get scE from the curl of scH through epsilonrinv, divided by epsilon0
    // and jomega. E-based formulations get scH from scB through murinv, divided by mu0.
    if (harmonic) {
	if (!isEfield && !isScatteredE) {
	    VariableExpressionArray Dexpr = new VariableExpressionArray(app, sDimMax, equation.length());
	    VectorVariable H0 = new VectorVariable(app, "scH", sDimNames);
	    for(int i = 0; i < nEqu; i++) {
		VarDataAssignOrZero varData = new VarDataAssignOrZero(this, i, sDimMax);
		// For scattered H the curl is read directly from column i of curlBasisVars. In plain H,
		// scH is combined with the equation-specific data and its curl is taken.
		VectorVariable Ezz = isScatteredH ? new VectorVariable(new String[] {curlBasisVars[0][i], curlBasisVars[1][i], curlBasisVars[2][i]}) : new ScaledVectorVariable(varData, H0).curl(app, null);
		MatrixVariable exinv = new MatrixVariable(varData, "epsilonrinv", sDimNames);
		Dexpr.get(i).appendVar(exinv.mul(Ezz).div(app.getAssign("epsilon0")).div(app.getAssign("jomega")));
	    }
	    Dexpr.addVar(this, sDimMax, "scE", "Scattered_electric_field", sDimNames);
	} else {
	    VectorVariable B0 = new VectorVariable(app, "scB", sDimNames);
	    VariableExpressionArray Eexpr = new VariableExpressionArray(app, sDimMax, equation.length());
	    for(int i = 0; i < nEqu; i++) {
		MatrixVariable muinv = new MatrixVariable(new VarDataAssignOrZero(this, i, sDimMax), "murinv", sDimNames);
		Eexpr.get(i).appendVar(muinv.mul(B0).div(app.getAssign("mu0")));
	    }
	    Eexpr.addVar(this, sDimMax, "scH", "Scattered_magnetic_field", sDimNames);
	}
    }

    // magnetic loss
    if (!timeDependent) {
	// Magnetic loss: B scaled by 0.5*j*omega is combined with H through dotconj, and the real part
	// becomes Qmav, tagged as a volumetric heat source. It is defined only outside the
	// time-dependent case.
	VectorVariable H0 = new VectorVariable(app, "H", sDimNames);
	VectorVariable B0 = new VectorVariable(app, "B", sDimNames);
	VectorVariable Qmavexpr = new VectorVariable(new String[] {B0.mul("0.5*j*" + app.getAssign("omega")).dotconj(H0)});
	Qmavexpr.op("real").addVar(this, sDimMax, new String[] {"Qmav"}, new String[] {"Magnetic_hysteresis_losses"}, "volumetric heat source");
    }

    // Per-direction loop. Everything inside uses pos for the component being defined. Nested loops
    // over k build dot products with the normal vector or matrix-vector products with the tensor
    // components.
    for (pos = 0; pos < sDimNames.length; pos++) {
      // Curl and test variables follow the unknown: curlA and depA in the time-dependent case,
      // curlE and depE for total and scattered E, curlH and depH for the two H formulations. Curl
      // entries come from curlBasisVars, so they carry one expression per equation.
      if (timeDependent) {
        addVar("curlA" + sDimNames[pos], sDimMax,
	    "Curl_of_magnetic_potential_x#" + sDimNames[pos], curlBasisVars[pos]);
        addVar("depA" + sDimNames[pos], sDimMax,
	    "Magnetic_potential_test_variable_x#" + sDimNames[pos], new String[] {magneticPotentialExprs[pos]});
      } else if (isEfield) {
        addVar("curlE" + sDimNames[pos], sDimMax,
	    "Curl_of_electric_field_x#" + sDimNames[pos], curlBasisVars[pos]);
        addVar("depE" + sDimNames[pos], sDimMax,
	    "Electric_field_test_variable_x#" + sDimNames[pos], eNorm[pos]);

      } else if (isScatteredE) {
        addVar("curlE" + sDimNames[pos], sDimMax,
	    "Curl_of_electric_field_x#" + sDimNames[pos], curlBasisVars[pos]);
        addVar("depE" + sDimNames[pos], sDimMax,
	    "Electric_field_test_variable_x#" + sDimNames[pos], new String[] {app.getAssign("scE" + sDimNames[pos])});
      } else if (isScatteredH) {
        addVar("curlH" + sDimNames[pos], sDimMax,
	    "Curl_of_electric_field_x#" + sDimNames[pos], curlBasisVars[pos]);
        addVar("depH" + sDimNames[pos], sDimMax,
            			"Electric_field_test_variable_x#" + sDimNames[pos], new String[] {app.getAssign("scH" + sDimNames[pos])});
      } else {
           addVar("curlH" + sDimNames[pos], sDimMax,
                         	"Curl_of_magnetic_field_x#" + sDimNames[pos], curlBasisVars[pos]);
           addVar("depH" + sDimNames[pos], sDimMax,
		"Magnetic_field_test_variable_x#" + sDimNames[pos], hNorm[pos]);
      }

      // Terms of the norms
      E2Norm +=  "+abs(" + eExpressions[pos]  + ")^2";
      // Each norm adds abs(component)^2 for this direction. The power-flow norm reads the Po names
      // with an av suffix in the frequency domain and without it in the time-dependent case.
      H2Norm +=  "+abs(" + hExpressions[pos]  + ")^2";
      D2Norm +=  "+abs(" + app.getAssign("D" + sDimNames[pos]) + ")^2";
      B2Norm +=  "+abs(" + app.getAssign("B" + sDimNames[pos]) + ")^2";
      Po2Norm += "+abs(" + app.getAssign("Po" + sDimNames[pos] + (timeDependent ? "" : "av")) + ")^2";
      Js2Norm += "+abs(" + app.getAssign("Js" + sDimNames[pos] ) + ")^2";
      tE2Norm += "+abs(" + tangentialEExprs[pos] + ")^2";
      tH2Norm += "+abs(" + tangentialHExprs[pos] + ")^2";
      tscE2Norm += "+abs(" + tangentialScatEExprs[pos] + ")^2";
      tscH2Norm += "+abs(" + tangentialScatHExprs[pos] + ")^2";
      scD2Norm += "+abs(" + app.getAssign("scD" + sDimNames[pos]) + ")^2";
      scB2Norm += "+abs(" + app.getAssign("scB" + sDimNames[pos]) + ")^2";
      scE2Norm += "+abs(" + app.getAssign("scE" + sDimNames[pos]) + ")^2";
      scH2Norm += "+abs(" + app.getAssign("scH" + sDimNames[pos]) + ")^2";

      // Normal projections of the fields
      String tEExpr = "", tHExpr = "";
      String tscEExpr = "", tscHExpr = "";
      // jdz is the displacement current: the derivative of D with respect to the mesh time
      // variable in the time-dependent case, or jomega times D otherwise.
      String jdz;
      if (timeDependent) {
	  jdz = "d(" + app.getAssign("D" + sDimNames[pos]) + "," + fem.getMeshTime() + ")";
      } else {
	  jdz = app.getAssign("jomega") + "*" + app.getAssign("D" + sDimNames[pos]);
      }

      // These sums build n·F for each field F that must be projected, and a tangential part is
      // then F minus (n·F) times n. Which field is summed depends on the formulation: the total
      // field where it is derived, and the incident field where the unknown is scattered.
      for (int k = 0; k < sDimNames.length; k++) {
	  if (isEfield || timeDependent || isScatteredE) {
	      tHExpr = tHExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + hExpressions[k];
	  }
	  if (isScatteredH) {
	      tHExpr = tHExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign("Hi" + sDimNames[k]);
	  }
	  if (isScatteredE) {
	      tscHExpr = tscHExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign(scatHFieldNames[k]);
	  }
	  if (! isEfield && ! timeDependent && ! isScatteredE) {
	      tEExpr = tEExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + eExpressions[k];
	  }
	  if (isScatteredE) {
	      tEExpr = tEExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign("Ei" + sDimNames[k]);
	  }
	  if (isScatteredH) {
	      tscEExpr = tscEExpr + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign(scatEFieldNames[k]);
	  }
      }
      // Resistive heating
      if (harmonic || timeDependent) {
	  // Resistive heating adds Ji times E, with E conjugated in the harmonic case. The
	  // time-dependent case then adds Jd·E, and every frequency-domain case subtracts
	  // j*real(omega)*E*conj(D).
	  Qexpr += ("+" + app.getAssign("Ji" + sDimNames[pos]) +
		    (timeDependent ? "*(" : "*conj(") +
		    eExpressions[pos] + ")");
      }
      if (timeDependent) {
	  Qexpr += "+" + app.getAssign("Jd" + sDimNames[pos]) +
	      "*" + eExpressions[pos];
      } else {
	  Qexpr += "-j*real(" + app.getAssign("omega") + ")*" +
	     eExpressions[pos] + "*" + "conj(" + app.getAssign("D" + sDimNames[pos]) + ")";
      }

      // Displacement field
      if (!timeDependent) {
      // D is built by projectedMatrixAssign from epsilon, epsilonr and eNorm, so it has one entry
      // per equation whenever eNorm does. It is defined only in the frequency domain.
      addVar("D" + sDimNames[pos], sDimMax,
          "Electric_displacement_x#" + sDimNames[pos],
          projectedMatrixAssign("epsilon", "epsilonr", eNorm, pos));
      }
      if (harmonic) {
      addVar("scD" + sDimNames[pos], sDimMax,
	      "Scattered_electric_displacement_x#" + sDimNames[pos],
	      vectorDerivativeWith("epsilon", "epsilonr", "scE", pos));
      }

      // Induced current
      addVar("Jd" + sDimNames[pos], sDimMax,
          "Displacement_current_density_x#" + sDimNames[pos], new String[] {jdz});
      // Ji comes from sigma and eNorm through the same helper as D, while Jd above is the single
      // jdz expression.
      addVar("Ji" + sDimNames[pos], sDimMax,
          "Induced_current_density_x#" + sDimNames[pos],
          projectedMatrixAssign("sigma", "sigma", eNorm, pos));
      setDimension("Ji" + sDimNames[pos], sDimMax, "current density");
      // Magnetic flux density
      if (timeDependent) {
        // B comes from curlA in the time-dependent case, from mu and hNorm in the two H
        // formulations, and from jwB/jomega in the E formulations further down. scB is split the
        // same way.
        addVar("B" + sDimNames[pos], sDimMax,
            "Magnetic_flux_density_x#" + sDimNames[pos], new String[] {app.getAssign("curlA" + sDimNames[pos])});
      } else if (!isEfield && !isScatteredE) {
        addVar("B" + sDimNames[pos], sDimMax,
            "Magnetic_flux_density_x#" + sDimNames[pos],
            projectedMatrixAssign("mu", "mur", hNorm, pos));
        if (harmonic)
          addVar("scB" + sDimNames[pos], sDimMax,
              "Scattered_magnetic_flux_density_x#" + sDimNames[pos],
              vectorDerivativeWith("mu", "mur", "scH", pos));
      }

      // Tangential components of the magnetic field
      if (isEfield || timeDependent || isScatteredE) {
      // Tangential H is H minus (n·H)n, and substring(1) drops the leading plus of the dot
      // product. In scattered H, the tangential unknown is added to the projected incident Hi,
      // wrapped in nojac.
      addVar(tangentialHNames[pos], sDimMax - 1, "Tangential_magnetic_field_x#" + sDimNames[pos],
             new String[] {hExpressions[pos] + "-("
                         + tHExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos])});
      } else {
        if (isScatteredH) {
            addVar(tangentialHNames[pos], sDimMax - 1, "Tangential_magnetic_field_x#" + sDimNames[pos],
		   new String[] {"t" + dimVars[pos] + "+" + "nojac(" + app.getAssign("Hi" + sDimNames[pos]) +
				 "-(" + tHExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos]) + ")"});
            // Scattered H also gets the tangential scattered E, projected with tscEExpr in the
            // same way.
            addVar("t" + scatEFieldNames[pos], sDimMax - 1, "Tangential_scattered_electric_field_x#" + sDimNames[pos],
		   new String[] {app.getAssign(scatEFieldNames[pos]) +
				 "-(" + tscEExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos])});

        }
      }
      if (isScatteredE) {
          addVar("t" + scatHFieldNames[pos], sDimMax - 1, "Tangential_scattered_magnetic_field_x#" + sDimNames[pos],
                 new String[] {app.getAssign(scatHFieldNames[pos]) +
                               "-(" + tscHExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos])});
      }
      // Tangential E is minus the t-suffixed boundary potential in the time-dependent case. In
      // scattered E it is the tangential unknown plus the projected Ei in nojac, and in the H
      // formulations it is E minus (n·E)n. In total E it stays the boundary unknown, so no
      // variable is added.
      if (timeDependent) {
        addVar(tangentialENames[pos], sDimMax - 1, "Tangential_electric_field_x#" + sDimNames[pos],
          new String[] {"-" + bnddim[pos] + "t"});
        setDimension(tangentialENames[pos], sDimMax - 1, "electric field");
      } else if (isScatteredE) {
          addVar(tangentialENames[pos], sDimMax - 1, "Tangential_electric_field_x#" + sDimNames[pos],
		 new String[] {"t" + dimVars[pos] + "+" + "nojac(" + app.getAssign("Ei" + sDimNames[pos]) +
			       "-(" + tEExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos]) + ")"});

      } else if (! isEfield) {
        // Tangential components of the electric field
        addVar(tangentialENames[pos], sDimMax - 1, "Tangential_electric_field_x#" + sDimNames[pos],
               new String[] {eExpressions[pos] + "-("
                           + tEExpr.substring(1) + ")*" + app.getAssign("n" + sDimNames[pos])});
      }


      // Gauge fixed variable
      if (timeDependent) {
        // Gf is a gradient projection of A with epsilonr in the time-dependent case, D/epsilon0 in
        // total E, and B/mu0 in every other case.
        addVar("Gf" + sDimNames[pos], sDimMax, "Gauge_fixed_field_x#" + sDimNames[pos],
            gradientProjection("epsilonr", Em_Util.getVectorAssign(app, "A", sDimNames), pos));
      } else {
        if (isEfield) {
          addVar("Gf" + sDimNames[pos], sDimMax, "Gauge_fixed_field_x#" + sDimNames[pos],
                 new String[] {app.getAssign("D" + sDimNames[pos]) + "/" + app.getAssign("epsilon0")});
        } else {
          addVar("Gf" + sDimNames[pos], sDimMax, "Gauge_fixed_field_x#" + sDimNames[pos],
                 new String[] { app.getAssign("B" + sDimNames[pos]) + "/" + app.getAssign("mu0")});
        }
      }

      // Helper variables for jomega*H, jomega*E, jomega*B and the incident fields
      String[] jwH = new String[nEqu], iie0 = new String[nEqu];
      // Per-equation helper strings for direction pos. Example in 3D for pos x: jwH[i] is
      // (+murinvxx*jwBx+murinvxy*jwBy+murinvxz*jwBz)/mu0 with names resolved. iie0 is minus the
      // same matrix applied to the incident curl, over jomega*mu0. terme and ii0 do the same with
      // epsilonrinv, curlH (plus the incident curl in scattered H) and epsilon0.
      String[] terme = new String[nEqu], ii0 = new String[nEqu];
      String[] jwB = new String[nEqu];
      for (int i = 0; i < nEqu; i++) {
	if (isEfield || isScatteredE) {
	  jwH[i] = "(";
	  iie0[i] = "-(";
	  for (int k = 0; k < sDimNames.length; k++) {
	    jwH[i] += "+" + app.getAssign("murinv" + sDimNames[pos] + sDimNames[k]) + "*" + app.getAssign("jwB" + sDimNames[k]);
	    iie0[i] += "+" + app.getAssign("murinv" + sDimNames[pos] + sDimNames[k]) + "*(" + IncFields[k][i] + ")";
	  }
	  jwH[i] += ")/" + app.getAssign("mu0");
	  iie0[i] += ")/(" + app.getAssign("jomega") + "*" + app.getAssign("mu0") + ")";
	}
	if (!isEfield && !timeDependent && !isScatteredE) {
	  terme[i] = "(";
	  ii0[i] = "(";
	  for (int k = 0; k < sDimNames.length; k++) {
	    terme[i] += "+" + app.getAssign("epsilonrinv" + sDimNames[pos] + sDimNames[k]) + "*(" + app.getAssign("curlH" + sDimNames[k]) + (isScatteredH ? ("+" + IncFields[k][i]) : "") + ")";
	    ii0[i] += "+" + app.getAssign("epsilonrinv" + sDimNames[pos] + sDimNames[k]) + "*(" + IncFields[k][i] + ")";
          }
	  terme[i] += ")/" + app.getAssign("epsilon0");
	  ii0[i] += ")/(" + app.getAssign("epsilon0") + "*" + app.getAssign("jomega") + ")";
	}
	// jwB is minus curlE. In scattered E, the equation's incident curl is added inside the
	// parentheses first, so jwB covers the total field.
	if (isEfield) {
	  jwB[i] = "-" + app.getAssign("curlE" + sDimNames[pos]);
	} else if (isScatteredE) {
	  jwB[i] = "-(" + app.getAssign("curlE" + sDimNames[pos]) + "+" + IncFields[pos][i] + ")";
	}
      }

      // E-based: H is jwH/jomega. Time-dependent: E is minus the t-suffixed potential. Scattered
      // E: E is the unknown plus Ei, H comes from jwH, and Hi comes per equation from iie0.
      // Scattered H: E is jwE/jomega, H is the unknown plus Hi, and Ei comes from ii0. Plain H: E
      // is jwE/jomega.
      if (isEfield) {
        addVar("jwH" + sDimNames[pos], sDimMax, "Magnetic_field_times_jomega_x#" + sDimNames[pos], jwH);
        addVar(dims[3+pos], sDimMax, "Magnetic_field_x#" + sDimNames[pos], new String[] {app.getAssign("jwH" + sDimNames[pos]) + "/" + app.getAssign("jomega")});
      } else {
	if (timeDependent) {
	    addVar(dims[pos], sDimMax, "Electric_field_x#" + sDimNames[pos], new String[] {"-" + magneticPotentialExprs[pos] + "t"});
	} else if (isScatteredE) {
	  addVar("jwH" + sDimNames[pos], sDimMax, "Magnetic_field_times_jomega_x#" + sDimNames[pos], jwH);
	  addVar(dims[pos], sDimMax, "Electric_field_x#" + sDimNames[pos], new String[] {dim[pos] + "+" + app.getAssign("Ei" + sDimNames[pos])});
	  addVar(dims[3+pos], sDimMax, "Magnetic_field_x#" + sDimNames[pos], new String[] {app.getAssign("jwH" + sDimNames[pos]) + "/" + app.getAssign("jomega")});
	  addVar("Hi" + sDimNames[pos], sDimMax, "Incident_magnetic_field_x#" + sDimNames[pos], iie0);

	} else if (isScatteredH) {
          addVar("jwE" + sDimNames[pos], sDimMax, "Electric_field_times_jomega_x#" + sDimNames[pos], terme);
          addVar(dims[pos], sDimMax, "Electric_field_x#" + sDimNames[pos], new String[] {app.getAssign("jwE" + sDimNames[pos]) + "/" + app.getAssign("jomega")});
          addVar(dims[3+pos], sDimMax, "Magnetic_field_x#" + sDimNames[pos], new String[] {dim[pos] + "+" + app.getAssign("Hi" + sDimNames[pos])});
	  addVar("Ei" + sDimNames[pos], sDimMax, "Incident_electric_field_x#" + sDimNames[pos], ii0);

	} else {
          addVar("jwE" + sDimNames[pos], sDimMax, "Electric_field_times_jomega_x#" + sDimNames[pos], terme);
          addVar(dims[pos], sDimMax, "Electric_field_x#" + sDimNames[pos], new String[] {app.getAssign("jwE" + sDimNames[pos]) + "/" + app.getAssign("jomega")});
	}
        setDimension(dims[pos], sDimMax, "electric field");
      }
      // In total formulations, the scattered field is total minus incident. It is defined only in
      // the harmonic case, where Ei or Hi carries the phase factor.
      if (isEfield && harmonic) {
	  addVar("scE" + sDimNames[pos], sDimMax, "Scattered_electric_field_x#" + sDimNames[pos],
		 new String[] {app.getAssign("E" + sDimNames[pos]) + "-" + app.getAssign("Ei" + sDimNames[pos])});
      }
      if (!isScatteredH && !isEfield && !isScatteredE && harmonic) {
	addVar("scH" + sDimNames[pos], sDimMax, "Scattered_magnetic_field_x#" + sDimNames[pos],
	       new String[] {app.getAssign("H" + sDimNames[pos]) + "-" + app.getAssign("Hi" + sDimNames[pos])});
      }


      // In both E formulations, B is jwB divided by jomega, with jwB built per equation above.
      if (isEfield || isScatteredE) {
        addVar("jwB" + sDimNames[pos], sDimMax, "Magnetic_flux_density_times_jomega_x#" + sDimNames[pos], jwB);
        addVar("B" + sDimNames[pos], sDimMax, "Magnetic_flux_density_x#" + sDimNames[pos], new String[] {app.getAssign("jwB" + sDimNames[pos]) + "/" + app.getAssign("jomega")});
        setDimension("B" + sDimNames[pos], sDimMax, "magnetic flux density");
      }
      // scB is -curlE/jomega per equation in scattered E, and -(curl of scE)/jomega from
      // scatFields in harmonic total E.
      if (isScatteredE) {
	  addVar("scB" + sDimNames[pos], sDimMax, "Scattered_magnetic_flux_density_x#" + sDimNames[pos],
		 FlApiUtil.addString("-", curlBasisVars[pos], "/" + app.getAssign("jomega")));
      } else if (isEfield && harmonic) {
        addVar("scB" + sDimNames[pos], sDimMax, "Scattered_magnetic_flux_density_x#" + sDimNames[pos],
  	     FlApiUtil.addString("-(", scatFields[pos], ")/" + app.getAssign("jomega")));
     setDimension("scB" + sDimNames[pos], sDimMax, "magnetic flux density");
      }

      // Energy and outflow terms: H·conj(B) and E·conj(D), without the conjugate when
      // time-dependent, and n·Po for the boundary power outflow.
      WmExpr += "+" + hExpressions[pos] + (timeDependent ? "*(" : "*conj(") + app.getAssign("B" + sDimNames[pos]) + ")";
      WeExpr += "+" + eExpressions[pos] + (timeDependent ? "*(" : "*conj(") + app.getAssign("D" + sDimNames[pos]) + ")";
      POnExpr += "+" + app.getAssign("n" + sDimNames[pos]) + "*" + app.getAssign("Po" + sDimNames[pos] + (timeDependent ? "" : "av"));
    }

    // Add norms of the fields etc
    addVar("normE", sDimMax, "Electric_field_norm", new String[] {"sqrt(" + E2Norm.substring(1) + ")"});
    // The norm square roots use the accumulators after substring(1) has removed their first plus.
    addVar("normD", sDimMax, "Electric_displacement_norm", new String[] {"sqrt(" + D2Norm.substring(1) + ")"});
    addVar("normB", sDimMax, "Magnetic_flux_density_norm", new String[] {"sqrt(" + B2Norm.substring(1) + ")"});
    addVar("normH", sDimMax, "Magnetic_field_norm", new String[] {"sqrt(" + H2Norm.substring(1) + ")"});
      if (timeDependent) {
          addVar("normPo", sDimMax, "Power_flow_norm", new String[] {"sqrt(" + Po2Norm.substring(1) + ")"});
      } else {
          addVar("normPoav", sDimMax, "Power_flow_time_average_norm", new String[] {"sqrt(" + Po2Norm.substring(1) + ")"});
      }
      if (harmonic) {
	  addVar("normscE", sDimMax, "Scattered_electric_field_norm", new String[] {"sqrt(" + scE2Norm.substring(1) + ")"});
	  addVar("normscD", sDimMax, "Scattered_electric_displacement_norm", new String[] {"sqrt(" + scD2Norm.substring(1) + ")"});
	  addVar("normscB", sDimMax, "Scattered_magnetic_flux_density_norm", new String[] {"sqrt(" + scB2Norm.substring(1) + ")"});
	  addVar("normscH", sDimMax, "Scattered_magnetic_field_norm", new String[] {"sqrt(" + scH2Norm.substring(1) + ")"});
      }

      // Energy densities, heating and power flow
      if (timeDependent) {
        // Time-dependent: the energies are half the sums and Po is E×H. Frequency domain: Wmav and
        // Weav are 0.25*real of the sums, Qav is 0.5*real(Qexpr), and Po..av is
        // 0.5*real(E×conj(H)). The cross product is written out for indices 0, 1 and 2, so three
        // direction names are required.
        addVar("Wm", sDimMax, "Magnetic_energy_density", new String[] {"0.5*(" + WmExpr.substring(1) + ")"});
        addVar("We", sDimMax, "Electric_energy_density", new String[] {"0.5*(" + WeExpr.substring(1) + ")"});
        addVar("W", sDimMax, "Total_energy_density", new String[] {app.getAssign("Wm") + "+" + app.getAssign("We")});
        addVar("Q", sDimMax, "Resistive_heating", new String[] {Qexpr});
        addVar("Po" + sDimNames[0], sDimMax, "Power_flow_x#" + sDimNames[0], new String[] {
          eExpressions[1] + "*" + hExpressions[2] + "-" + eExpressions[2] + "*" + hExpressions[1]
        });
        addVar("Po" + sDimNames[1], sDimMax, "Power_flow_x#" + sDimNames[1], new String[] {
          eExpressions[2] + "*" + hExpressions[0] + "-" + eExpressions[0] + "*" + hExpressions[2]
        });
        addVar("Po" + sDimNames[2], sDimMax, "Power_flow_x#" + sDimNames[2], new String[] {
          eExpressions[0] + "*" + hExpressions[1] + "-" + eExpressions[1] + "*" + hExpressions[0]
        });
      } else {
        addVar("Wmav", sDimMax, "Magnetic_energy_density_time_average", new String[] {"0.25*real(" + WmExpr.substring(1) + ")"});
        addVar("Weav", sDimMax, "Electric_energy_density_time_average", new String[] {"0.25*real(" + WeExpr.substring(1) + ")"});
        addVar("Wav", sDimMax, "Total_energy_density_time_average", new String[] {app.getAssign("Wmav") + "+" + app.getAssign("Weav")});
        addVar("Qav", sDimMax, "Resistive_heating_time_average", new String[] {"0.5*real(" + Qexpr + ")"});
        addVar("Po" + sDimNames[0] + "av", sDimMax, "Power_flow_time_average_x#" + sDimNames[0], new String[] {"0.5*real(" +
          eExpressions[1] + "*conj(" + hExpressions[2] + ")-" + eExpressions[2] + "*conj(" + hExpressions[1] + "))"
        });
        addVar("Po" + sDimNames[1] + "av", sDimMax, "Power_flow_time_average_x#" + sDimNames[1], new String[] {"0.5*real(" +
          eExpressions[2] + "*conj(" + hExpressions[0] + ")-" + eExpressions[0] + "*conj(" + hExpressions[2] + "))"
        });
        addVar("Po" + sDimNames[2] + "av", sDimMax, "Power_flow_time_average_x#" + sDimNames[2], new String[] {"0.5*real(" +
          eExpressions[0] + "*conj(" + hExpressions[1] + ")-" + eExpressions[1] + "*conj(" + hExpressions[0] + "))"
        });
      }
    // The boundary integration factor comes from radialScale, at one dimension below the domain.
    addVar("dVolbnd", sDimMax - 1, "Area_integration_contribution", new String[] {radialScale});

    // The Qsj1, Qsj2, ... entries start as zero placeholders. For scattered formulations, comp0
    // later carries expressions under the same keys, numbered from 1, to the Scaling call.
    if (isScatteredE || isScatteredH) {
        for (pos = 1; pos <= nSDims; pos++) {
            addVar("Qsj" + pos, sDimMax - 1, "Surface_current_source_term", new String[] {"0"});
            setDimension("Qsj" + pos, sDimMax - 1, isScatteredH ? "current density" : "electric field/length");
        }
    }

    RefractiveIndex.addVarData(this, boundaryEquation, app, "nbnd", "epsilonrbnd", "sigmabnd", "murbnd", sDimMax - 1, nSDims, nSDims, !timeDependent, true);

    // Boundary vector coefficients are registered under their own names with the coefficient
    // descriptions from the application mode.
    addVector("Js0", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "Js0"));
    addVector("Es", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "Es"));
    addVector("kdir", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "kdir"));
    addVector("srcpnt", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "srcpnt"));
    addVector("srcaxis", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "srcaxis"));
    addVector("A0", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "A0"));

    // Surface current: a vector built by FlApiUtil.addString from the direction names and un is
    // crossed with the jump of H, written as each H expression with _down minus the same with _up.
    // Lumped and circuit ports later replace single boundary entries of these Js variables.
    String[] jsVar = FlApiUtil.cross(FlApiUtil.addString(sDimNames, "un"), FlApiUtil.vecCompOp(FlApiUtil.addString("", hExpressions, "_down"), "-", FlApiUtil.addString("", hExpressions, "_up")));
    for (pos = 0; pos < nSDims; pos++)
      addVar("Js" + sDimNames[pos], sDimMax - 1, "Surface_current_density_x#" + sDimNames[pos], new String[] {jsVar[pos]});

    // Create skin depth coefficient
    String[] strDelta = new String[boundaryEquation.length()];
    // Skin depth applies only to (IM) boundaries:
    // 1/real(sqrt(j*omega*mu*(sigmabnd+j*omega*epsilon))), with mu as mu0*murbnd and epsilon as
    // epsilon0*epsilonrbnd. Other entries get an empty string, and deltabnd is added only when at
    // least one (IM) entry exists.
    String strMu = app.getAssign("mu0") + "*" + app.getAssign("murbnd");
    String strEpsilon = app.getAssign("epsilon0") + "*" + app.getAssign("epsilonrbnd");
    hasSkinDepth = false;
    for (int i = 0; i < boundaryEquation.length(); i++) {
      String typeVal = boundaryEquation.get("type").get(i).get();
      if ( typeVal.equals("(IM)")) {
        hasSkinDepth = true;
        strDelta[i] = "1/real(sqrt(j*" + app.getAssign("omega") + "*" + strMu + "*(" +
          app.getAssign("sigmabnd") + "+j*" + app.getAssign("omega") + "*" + strEpsilon + ")" + "))";
      } else {
        strDelta[i] = "";
      }
    }
    if (hasSkinDepth) {
      addVar("deltabnd", sDimMax - 1, "Skin_depth", strDelta);
      setDimension("deltabnd", sDimMax - 1, "length");
    }

    // POnExpr is stripped of its leading plus here. It is stored as nPo or nPoav to match the Po
    // names it sums.
    if (timeDependent) {
      addVar("nPo", sDimMax - 1, "Power_outflow", new String[] {POnExpr.substring(1)});
    } else {
      addVar("nPoav", sDimMax - 1, "Power_outflow_time_average", new String[] {POnExpr.substring(1)});
    }

      // Boundary E0 and H0 vectors are registered here only for time-dependent and scattered
      // formulations. Total-field frequency-domain models get per-direction E0 and H0 from
      // addPortVariables.
      if (timeDependent || isScatteredH || isScatteredE) {
      addVector("H0", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "H0"));
      addVector("E0", sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "E0"));
    }

    addVar("normJs", sDimMax - 1, "Surface_current_density_norm", new String[] {"sqrt(" + Js2Norm.substring(1) + ")"});
    addVar("normtE", sDimMax - 1, "Tangential_electric_field_norm", new String[] {"sqrt(" + tE2Norm.substring(1) + ")"});
    addVar("normtH", sDimMax - 1, "Tangential_magnetic_field_norm", new String[] {"sqrt(" + tH2Norm.substring(1) + ")"});
    if (isScatteredE) {
      addVar("normtscE", sDimMax - 1, "Tangential_scattered_electric_field_norm",
	     new String[] {"sqrt(" + tscE2Norm.substring(1) + ")"});
    } else if (isScatteredH) {
      addVar("normtscH", sDimMax - 1, "Tangential_scattered_magnetic_field_norm",
	     new String[] {"sqrt(" + tscH2Norm.substring(1) + ")"});
    }

    // Surface heating is Js·tE. In the frequency domain it becomes 0.5*real with tE conjugated.
    // Both forms index three directions.
    if (timeDependent) {
      addVar("Qs", sDimMax - 1, "Surface_resistive_heating", new String[] {app.getAssign("Js" + sDimNames[0]) + "*" + tangentialEExprs[0] + "+" +
        app.getAssign("Js" + sDimNames[1]) + "*" + tangentialEExprs[1] + "+" + app.getAssign("Js" + sDimNames[2]) + "*" + tangentialEExprs[2] });
    } else {
      addVar("Qsav", sDimMax - 1, "Surface_resistive_heating_time_average", new String[] {"0.5*real(" +
        app.getAssign("Js" + sDimNames[0]) + "*conj(" + tangentialEExprs[0] + ")+" +
        app.getAssign("Js" + sDimNames[1]) + "*conj(" + tangentialEExprs[1] + ")+" +
        app.getAssign("Js" + sDimNames[2]) + "*conj(" + tangentialEExprs[2] + "))" });
    }

    // Wave impedances for port modes: Z_TE is omega*mu/beta, Z_TM is beta/(omega*epsilon) and
    // Z_TEM is sqrt(mu/epsilon). The plane-wave helpers pick one by mode type. Numeric ports are
    // handled only outside the time-dependent case.
    if (!timeDependent) {
      addVar("Z_TE", sDimMax - 1, "Wave_impedance_TE_waves", new String[] {
        app.getAssign("omega") + "*" + app.getAssign("mu") + "/" + app.getAssign("beta")});
      addVar("Z_TM", sDimMax - 1, "Wave_impedance_TM_waves", new String[] {
        app.getAssign("beta") + "/(" + app.getAssign("omega") + "*" + app.getAssign("epsilon") + ")"});
      addVar("Z_TEM", sDimMax - 1, "Wave_impedance_TEM_waves", new String[] {
        "sqrt(" + app.getAssign("mu") + "/" + app.getAssign("epsilon") + ")"});

      addPortVariables(inPair);

    }

      // Far-field variables need both a far-field object on the mode and a farfield coefficient on
      // the boundary level. Names are gathered uniquely over all boundary entries and components,
      // so a name used on several boundaries yields one set of variables.
      if (app.farField() != null) {
          ApplEqu equ = app.getEqu(sDimMax - 1);
          Coeff coeff = equ.get("farfield");
          if (coeff != null) {
              // Find far field variables
              FlUniqueStrList ufields = new FlUniqueStrList();
              for (int i = 0; i < coeff.length(); i++) {
                  for (int j = 0; j < coeff.get(i).length(); j++) {
                      ufields.add(coeff.get(i).getPlain(j, 0));
                  }
              }
              farFieldNames = ufields.toArray();
              checkFarFieldNames(farFieldNames);
              String farfl = "";
              // farfl is the comma-separated list of the first sDimMax direction names. It is
              // appended in parentheses so each far-field variable is evaluated at the
              // coordinates, for example (x,y,z) for direction names x, y and z.
              for (int i = 0; i < sDimMax; i++) {
                  if (i > 0) {
                      farfl += ",";
                  }
                  farfl += sDimNames[i];
              }
              Coeff[] tmpCoeffs = new Coeff[ufields.size()];
              for (int i = 0; i < ufields.size(); i++) {
                  // Empty names are skipped, which leaves their tmpCoeffs slot null. The dB
                  // variable is 20*log10 of the norm.
                  if (ufields.get(i).length() > 0) {
                      VectorVariable var = new VectorVariable(app, ufields.get(i), sDimNames);
                      new VariableExpression(app, sDimNames.length).appendVar(var).append("(").append(farfl).append(")")
                          .addVar(this, sDimMax, ufields.get(i), "Far-field_variable_xy#" + ufields.get(i), sDimNames, "electric field");
                      addVar("norm" + ufields.get(i), sDimMax, "Far-field_variable#norm" + ufields.get(i), new String[] {var.norm()});
                      setDimension("norm" + ufields.get(i), sDimMax, "electric field");
                      addVar("norm" + ufields.get(i) + "dB", sDimMax, "Far-field_variable_dB#norm" + ufields.get(i), new String[] {"20*log10(" + var.norm() + ")"});
                      setDimension("norm" + ufields.get(i) + "dB", sDimMax, "dimensionsless");

                      tmpCoeffs[i] = app.farField().createNormalCoeff(app, ufields.get(i), equ, fem, coeff, this);
                  }
              }
              // indices holds, per boundary entry, the integer from the created normal coefficient
              // of a far-field name used there. Entries without a name keep 0, and a later name
              // overwrites an earlier one on the same entry.
              if (ufields.size() > 0) {
                  int indices[] = new int[equ.length()];
                  for (int i = 0; i < ufields.size(); i++) {
                      for (int rIdx = 0; rIdx < equ.length(); rIdx++) {
                          CoeffValue coeffval = coeff.get(rIdx);
                          String[] s = new String[coeffval.length()];
                          for (int j = 0; j < coeffval.length(); j++) {
                              s[j] = coeffval.getPlain(j, 0);
                          }
                          if (tmpCoeffs[i] != null && FlStringUtil.indexOf(s, ufields.get(i)) != -1) {
                              indices[rIdx] = tmpCoeffs[i].get(rIdx).getInt();
                          }
                      }
                  }

                  // Index 0 gives + and index 1 gives -. The H formulations read signs[index+1]
                  // for nxCurlE, so the two terms get opposite signs: index 0 gives + and -, index
                  // 1 gives - and +. The E formulations use the same sign for both.
                  String signs[] = {"+", "-", "+"};
                  String down[] = new String[sDimMax]; // n
                  String cross1[] = new String[sDimMax];
                  String cross2[] = new String[sDimMax];
                  String nxE[][] = new String[sDimMax][];
                  String nxCurlE[][] = new String[sDimMax][];
                  for (int i = 0; i < sDimMax; i++) {
                      down[i] = app.getAssign("n" + sDimNames[i]);
                  }
                  if (!isEfield && !isScatteredE) {
                      for (int i = 0; i < sDimMax; i++) {
                          cross1[i] = app.getAssign("curlH" + sDimNames[i]);
                          cross2[i] = bnddim[i];
                      }
                  } else {
                      for (int i = 0; i < sDimMax; i++) {
                          cross1[i] = bnddim[i];
                          cross2[i] = app.getAssign("curlE" + sDimNames[i]);
                      }
                  }
                  // avecH is n×cross1 and cvveE is n×cross2. In H formulations cross1 is curlH and
                  // cross2 is the unknown H; nxE is divided by jomega*epsilon and nxCurlE is
                  // multiplied by jomega*mu. In E formulations cross1 is the unknown E and cross2
                  // is curlE, and both are taken as they are.
                  String avecH[] = FlApiUtil.cross(down, cross1);
                  String cvveE[] = FlApiUtil.cross(down, cross2);

                  for (int pIdx = 0; pIdx < sDimMax; pIdx++) {
                      nxE[pIdx] = new String[equ.length()];
                      nxCurlE[pIdx] = new String[equ.length()];
                      for (int rIdx = 0; rIdx < equ.length(); rIdx++) {
                          if (!isEfield && !isScatteredE) {
                              nxE[pIdx][rIdx] = signs[indices[rIdx]] + "1/(" + app.getAssign("jomega") + "*" + app.getAssign("epsilon") + ")*(" + avecH[pIdx] + ")";
                              nxCurlE[pIdx][rIdx] = signs[indices[rIdx] + 1] + app.getAssign("jomega") + "*" + app.getAssign("mu") + "*(" + cvveE[pIdx] + ")";
                          } else {
                              nxE[pIdx][rIdx] = signs[indices[rIdx]] + "1*(" + avecH[pIdx] + ")";
                              nxCurlE[pIdx][rIdx] = signs[indices[rIdx]] + "1*(" + cvveE[pIdx] + ")";
                          }
                      }
                      addVar("nxE" + sDimNames[pIdx], sDimMax - 1, "Tangential_electric_field#" + sDimNames[pIdx], nxE[pIdx]);
                      addVar("nxcurlE" + sDimNames[pIdx], sDimMax - 1, "Tangential_curl_of_E#" + sDimNames[pIdx],
                              nxCurlE[pIdx]);
                  }
              }
          }
      } // End farfield

  // Boundary integration scaling
  if (!timeDependent) {
    // coeff lists the incident field names, Hi or Ei per direction, only in the harmonic case.
    // comp0 stays empty unless a scattered formulation fills its Qsj and nPoav entries.
    FlStringList coeff = new FlStringList();
    FlHashMap comp0 = new FlHashMap();
    if (harmonic)
	for( pos = 0; pos < sDimNames.length; pos++ ) {
	    if (!isEfield && !isScatteredE) {
		coeff.add("Hi" + sDimNames[pos]);
	    } else {
		coeff.add("Ei" + sDimNames[pos]);
	    }
	}
    // The #N and #OP tags are passed on unchanged inside the expressions handed to Scaling.
    VectorVariable n = new VectorVariable("#N", sDimNames);

    if ( isScatteredE || isScatteredH ) {
	if (isScatteredE) {
	    // Scattered E: Qsj is n×Hi multiplied by +dVolbnd, jomega and mu0. Scattered H uses n×Ei
	    // with -dVolbnd and epsilon0. In both cases nPoav becomes n dotted with the Po..av names.
	    String[] Qsj = n.cross(new VectorVariable(app, "Hi", sDimNames).op("#OP")).mul("+" + app.getAssign("dVolbnd")).mul(app.getAssign("jomega")).mul(app.getAssign("mu0")).toArray();
	    for (int i = 0; i < sDimMax; i++) {
		comp0.put("Qsj" + (i+1), Qsj[i]);
	    }
	    String[] nPobndE = FlStringUtil.append("av", (new VectorVariable("Po", sDimNames)).toArray());
	    comp0.put("nPoav", n.dot(new VectorVariable(app, nPobndE).op("#OP")));
	}  else  {
	    String[] Qsj = n.cross(new VectorVariable(app, "Ei", sDimNames).op("#OP")).mul("-" + app.getAssign("dVolbnd")).mul(app.getAssign("jomega")).mul(app.getAssign("epsilon0")).toArray();
	    for (int i = 0; i < sDimMax; i++) {
		comp0.put("Qsj" + (i+1), Qsj[i]);
	    }
	    String[] nPobndH = FlStringUtil.append("av", (new VectorVariable("Po", sDimNames)).toArray());
	    comp0.put("nPoav", n.dot(new VectorVariable(app, nPobndH).op("#OP")));
	}
    }

    // The ordinary instance sets the boundary integration factor and its companions through
    // setBoundaryDvol, with the radial axis. The pair instance passes comp0 to
    // setBoundaryCurrentPairs instead.
    if (!inPair) {
      Scaling.setBoundaryDvol(app, this, fem, getEqu(sDimMax-1), comp0, coeff.toArray(),
                              "dVolbnd", "Stype", app.getSDim().getRadialAxis());
    } else {
      Scaling.setBoundaryCurrentPairs(app, getEqu(sDimMax-1), fem, this, comp0);
    }
  }

    // Lumped ports run last because they overwrite per-boundary Js entries and read E0norm, which
    // addPortVariables may already have defined.
    addLumpedPortVariables(inPair);

      // Only the non-pair instance registers itself with varDataRegistry.
      if (!inPair)
        varDataRegistry.register(this);

    }

    /**
     * The default domain vector plot is the scattered E field in scattered formulations and E
     * otherwise. Boundaries default to surface current, and any other level gets null.
     */
    public String getVectorPlotDefaults(final int formNbr) {
        if (formNbr == sDimMax) {
            return (isScatteredE || isScatteredH ? "Scattered_electric_field" : "Electric_field");
        } else if (formNbr == sDimMax-1) {
            return "Surface_current_density";
        } else {
            return null;
        }
    }

    /**
     * Maps display names to component name arrays: fields, D, B and power flow on the domain, and
     * tangential fields and Js on boundaries. The arrays come from the fields filled by the
     * constructor.
     */
    public Variables getVectorPlotData(final int formNbr) {
        final String[] arr = new String[sDimMax];
        final String[] dirs = sDim.sDimCompute();
    final Variables vars = new Variables();

    String[] arr2 = null, names = null;
    if (formNbr == sDimMax) {
      names = new String[] {"D", "B"};
      arr2 = new String[] {"Electric_displacement", "Magnetic_flux_density"};
    } else if (formNbr == sDimMax-1) {
      names = new String[] {"Js"};
      arr2 = new String[] {"Surface_current_density"};
    }

    if (formNbr == sDimMax) {
        vars.set("Electric_field", eFieldNames);
        vars.set("Magnetic_field", hFieldNames);
	if (harmonic) {
	    vars.set("Scattered_electric_field", scatEFieldNames);
	    vars.set("Scattered_magnetic_field", scatHFieldNames);
	}
        if (timeDependent) {
            vars.set("Magnetic_potential", magneticPotentialExprs);
        }
    }
    if (formNbr == sDimMax - 1) {
        vars.set("Tangential_electric_field", tangentialENames);
        vars.set("Tangential_magnetic_field", tangentialHNames);
        if (isScatteredE || isScatteredH) {
	    vars.set("Tangential_scattered_electric_field", tangentialScatEExprs);
	}
	if (isScatteredH || isScatteredE) {
	    vars.set("Tangential_scattered_magnetic_field", tangentialScatHExprs);
	}
    }

    // arr is reused for every name, so each entry stores a clone. Without the clone, all entries
    // would share the names written last.
    if (formNbr > sDimMax - 2) {
      for (int i = 0; i < names.length; i++) {
        for (int j = 0; j < sDimMax; j++)
          arr[j] = names[i] + dirs[j];
        vars.set(arr2[i], arr.clone());
      }
    }
    if (formNbr == sDimMax) {
      if (!timeDependent) {
        vars.set("Power_flow_time_average", new String[] {"Po" + dirs[0] + "av",
                                             "Po" + dirs[1] + "av",
                                             "Po" + dirs[2] + "av" });
      } else {
        vars.set("Power_flow", new String[] {"Po" + dirs[0], "Po" + dirs[1], "Po" + dirs[2] });
      }
    }
    return vars;
  }

  /**
   * Scalar plot names follow the variables the constructor defined for the active case. Examples
   * are the sigma and time-average names, the scattered components in the harmonic case, and
   * deltabnd only when hasSkinDepth is set.
   */
  public String[] getScalarPlotNames(final int formNbr) {
    final FlStringList tmpVars = new FlStringList();
    String[] names = {"D", "B"};
    final String[] dirs = sDim.sDimCompute();
    int i, j;

    if (formNbr == sDimMax) {
      tmpVars.addAll(new String[] {"n", "epsilonr", "mur"});
      if (harmonic || timeDependent)
        tmpVars.add("sigma");
      if (timeDependent) {
	  tmpVars.addAll(new String[] {"We", "Wm", "W", "Q"});
      } else {
	  tmpVars.addAll(new String[] {"Weav", "Wmav", "Wav", "Qav", "Qmav", "delta"});
      }
      for (i = 0; i < names.length; i++) {
        for (j = 0; j < dirs.length; j++)
          tmpVars.add(names[i] + dirs[j]);
        tmpVars.add("norm" + names[i]);
      }
      if (harmonic) {
        for (i = 0; i < names.length; i++) {
          for (j = 0; j < dirs.length; j++)
            tmpVars.add("sc" + names[i] + dirs[j]);
          tmpVars.add("normsc" + names[i]);
        }
      }

      for (i = 0; i < dirs.length; i++)
        tmpVars.add(eFieldNames[i]);
      tmpVars.add("normE");
      if (harmonic) {
        for (i = 0; i < dirs.length; i++)
          tmpVars.add(scatEFieldNames[i]);
        tmpVars.add("normscE");
      }
      for (i = 0; i < dirs.length; i++)
        tmpVars.add(hFieldNames[i]);
      tmpVars.add("normH");
      if (harmonic) {
        for (i = 0; i < dirs.length; i++)
          tmpVars.add(scatHFieldNames[i]);
        tmpVars.add("normscH");
      }
      if (timeDependent) {
        for (i = 0; i < dirs.length; i++)
          tmpVars.add(magneticPotentialExprs[i]);
      }
      for (i = 0; i < dirs.length; i++)
        tmpVars.add("Po" + dirs[i] + (timeDependent ? "" : "av"));
      tmpVars.add("normPo" + (timeDependent ? "" : "av"));
    }
    if (formNbr == sDimMax - 1) {
        if (!timeDependent) {
          tmpVars.add("nPoav");
          tmpVars.add("Qsav");
	  if (hasSkinDepth) {
	      tmpVars.add("deltabnd");
	  }
	}
        else {
          tmpVars.add("nPo");
          tmpVars.add("Qs");
        }

      names = new String[] {"Js"};
      for (i = 0; i < names.length; i++) {
        for (j = 0; j < dirs.length; j++)
          tmpVars.add(names[i] + dirs[j]);
        tmpVars.add("norm" + names[i]);
      }
      for (i = 0; i < dirs.length; i++)
        tmpVars.add(tangentialENames[i]);
      tmpVars.add("normtE");
      for (i = 0; i < dirs.length; i++)
        tmpVars.add(tangentialHNames[i]);
      tmpVars.add("normtH");
      if (isScatteredE) {
	  for (i = 0; i < dirs.length; i++)
	      tmpVars.add(tangentialScatEExprs[i]);
	  tmpVars.add("normtscE");
      }
      if (isScatteredH) {
	  for (i = 0; i < dirs.length; i++)
	      tmpVars.add(tangentialScatHExprs[i]);
	  tmpVars.add("normtscH");
      }
    }

    // Far-field names are offered on the boundary level or level 1, and only after the constructor
    // collected them. Each name adds its components, norm and dB norm.
    if ( app.farField() != null && (formNbr == sDimMax - 1 || formNbr == 1) && farFieldNames != null ) {
        for (i = 0; i < farFieldNames.length; i++) {
            for (j = 0; j < sDimMax; j++) {
                tmpVars.add(farFieldNames[i] + dirs[j]);
            }
            tmpVars.add("norm" + farFieldNames[i]);
            tmpVars.add("norm" + farFieldNames[i] + "dB");
        }
    }
    if (formNbr == 0) // Global
      tmpVars.addAll(getGlobalPlotNames());
    return tmpVars.toArray();
  }

  public String[] getGlobalPlotNames() {
    return vars.getNames();
  }

  /**
   * The domain default is W or Wav and the boundary default is nPo or nPoav. Any other index falls
   * back to the first global variable, or to the first dimension name when no global exists.
   */
  public String getScalarPlotDefaults(int index) {
    if (index == sDimMax) {
      return (timeDependent ? "W" : "Wav");
    } else if (index == sDimMax-1)
      return (timeDependent ? "nPo" : "nPoav");
    else
      return (vars.size() > 0 ? vars.getNames()[0] : app.getDim()[0]);
  }

  /**
   * Describes the dependent variables of the active formulation. The dims offsets 0 (E), 3 (H), 6
   * (A), 9 (scattered E) and 12 (scattered H) select which three are named, with their tangential
   * boundary names beside them. Curl names appear here only when curl variables are not separate.
   */
  public Variables getDimDescr() {
    final Variables dims = super.getDimDescr();
    final String[] sDimNames = sDim.sDimCompute();
    final String[] dimNames = app.getDim();
    int i;

    if (isEfield) {
	for (i = 0; i < sDimNames.length; i++) {
	    dims.set(dimNames[i], "", "Electric_field_x#" + sDimNames[i]);
	    dims.set(tangentialEExprs[i], "", "Tangential_electric_field_x#" + sDimNames[i]);
	    dims.setDimension(dimNames[i], "electric field");
	    dims.setDimension(tangentialEExprs[i], "electric field");
	    if(!useCurlVars) {
		dims.set(curlVarNames[i], "");
		dims.setDimension(curlVarNames[i], "electric field/length");
	    }
	}
    } else if (timeDependent) {
	for (i = 0; i < sDimNames.length; i++) {
	    dims.set(dimNames[i + 6], "", "Magnetic_potential_x#" + sDimNames[i]);
	    dims.setDimension(dimNames[i + 6], "magnetic potential");
	    dims.set(("E" + sDimNames[i]), "", "Electric_field_x#" + sDimNames[i]);
	    dims.setDimension(("E" + sDimNames[i]), "electric field");
	    if (!useCurlVars) {
		dims.set(curlVarNames[i], "");
		dims.setDimension(curlVarNames[i], "magnetic flux density");
	    }
	}
    } else if (isScatteredE) {
	for (i = 0; i < sDimNames.length; i++) {
	    dims.set(dimNames[i + 9], "", "Scattered_electric_field_x#" + sDimNames[i]);
	    dims.set(tangentialScatEExprs[i], "", "Tangential_scattered_electric_field_x#" + sDimNames[i]);
	    dims.setDimension(dimNames[i + 9], "electric field");
	    dims.setDimension(tangentialScatEExprs[i], "electric field");
	    if (!useCurlVars) {
		dims.set(curlVarNames[i], "");
		dims.setDimension(curlVarNames[i], "electric field/length");
	    }
	}
    } else if (isScatteredH) {
	for (i = 0; i < sDimNames.length; i++) {
	    dims.set(dimNames[i + 12], "", "Scattered_magnetic_field_x#" + sDimNames[i]);
	    dims.set(tangentialScatHExprs[i], "", "Tangential_scattered_magnetic_field_x#" + sDimNames[i]);
	    dims.setDimension(dimNames[i + 12], "magnetic field");
	    dims.setDimension(tangentialScatHExprs[i], "magnetic field");
	    if (!useCurlVars) {
		dims.set(curlVarNames[i], "");
		dims.setDimension(curlVarNames[i], "current density");
	    }
	}
    } else {
	for (i = 0; i < sDimNames.length; i++) {
	    dims.set(dimNames[i + 3], "", "Magnetic_field_x#" + sDimNames[i]);
	    dims.set(tangentialHExprs[i], "", "Tangential_magnetic_field_x#" + sDimNames[i]);
	    dims.setDimension(dimNames[i + 3], "magnetic field");
	    dims.setDimension(tangentialHExprs[i], "magnetic field");
	    if (!useCurlVars) {
		dims.set(curlVarNames[i], "");
		dims.setDimension(curlVarNames[i], "current density");
	    }
	}
    }
    // The last dimension name is the divergence condition variable. Its unit follows the mode's
    // own E-field answer first, then the time-dependent flag, and current density otherwise.
    dims.set(dimNames[dimNames.length - 1], "", "Divergence_condition_variable");
    if (((RfApplMode)app).isEfield())
        dims.setDimension(dimNames[dimNames.length - 1], "electric field/length");
    else if (timeDependent)
        dims.setDimension(dimNames[dimNames.length - 1], "magnetic flux density");
    else
        dims.setDimension(dimNames[dimNames.length - 1], "current density");

    if (timeDependent)
      dims.set(dimVars[dimVars.length - 1] + "t", "", "Divergence_condition_variable_x#t");

    // lambda is described only when the model is neither time-dependent nor harmonic, with unit
    // frequency.
    if (!timeDependent && !harmonic) {
      dims.set("lambda", "lambda");
      dims.setDimension("lambda", "frequency");
    }
    // The weak constraint dimensions use the same three-way unit choice as the divergence
    // variable.
    if (((RfApplMode)app).isEfield())
      setWeakContraintDims(dims, "electric field/length");
    else if (timeDependent)
      setWeakContraintDims(dims, "magnetic flux density");
    else
      setWeakContraintDims(dims, "current density");

    return dims;
  }

  /**
   * Defines propagation constants and mode amplitudes per boundary entry for numeric ports, plus
   * S-parameters when there is exactly one inport. Boundaries of one port share mode data: the
   * first boundary computes and caches it by port number, and later ones copy it after checks that
   * their settings match.
   */
  private void addPortVariables(boolean inPair) throws FlException {
    // Port variables
    ApplEqu equPort = getEqu(sDimMax - 1);
    Coeff portnrCoeff = equPort.get("portnr");
    Coeff typeCoeff = equPort.get("type");
    Coeff betaCoeff = equPort.get("beta");
    Coeff modespecCoeff = equPort.get("modespec");
    Coeff modenumCoeff = equPort.get("modenum");
    Coeff circmodenumCoeff = equPort.get("circmodenum");
    Coeff applmodeCoeff = equPort.get("applmode");
    Coeff curofducCoeff = equPort.get("curofforbeta");
    Coeff defexpr1Coeff = equPort.get("E0");
    Coeff defexpr2Coeff = equPort.get("H0");
    Coeff mbsourceCoeff = equPort.get("mbsource");
    Coeff inportCoeff = equPort.get("inport");

    String[] betaExpr = new String[equPort.length()];
    String[] alphaExpr = new String[equPort.length()];
    String[][] Eexpr = new String[nSDims][equPort.length()];
    String[][] Hexpr = new String[nSDims][equPort.length()];
    String[][] Enamn = new String[nSDims][equPort.length()];
    String[][] Hnamn = new String[nSDims][equPort.length()];
    String[] dirs = sDim.sDimCompute();
    // qveCoo is indexed [coordinate][vertex], as the corner code reads qveCoo[j][vertex]. eparams
    // rows 0 and 1 are read per edge index in computeEdgeScaling.
    double[][] qveCoo = fem.getGeomInfo().getVtxCoord();
    double[][] eparams = fem.getGeomInfo().getEdgeParams();
    // After classification, map 0 gives each port number's boundary list, map 5 its pair
    // boundaries, map 6 a Boolean per port, map 1 boundary indices to skip, and map 3 the inport
    // settings, as used below.
    portInfo.classifyPorts(equPort, inPair, "portnr", "port");
    HashMap portbnds = portInfo.getMap(0);
    HashMap portbndspairs = portInfo.getMap(5);
    HashMap bndpair = portInfo.getMap(6);
    HashMap ppInfo = portInfo.getMap(1);
    HashMap inportInfo = portInfo.getMap(3);
    String[] portnum = portInfo.getNames();
    // Pin_port first takes the Pport assignment. With exactly one inport it is added again further
    // down from that inport's settings.
    addVar("Pin_port", sDimMax - 1, "Port_power_level_for_the_inport", new String[] {app.getAssign("Pport")});
    setDimension("Pin_port", sDimMax - 1, "power");

    // Check port boundary topology
    GeomAdj adj = fem.getGeomInfo().getAdj();
    // Each port number must form one connected group. In the pair instance, a port that mixes pair
    // and ordinary boundaries is reported unless its map 6 Boolean is true.
    for (int i = 0; i < portnum.length; i++) {
      boolean portconn = false;
      int dport[] = ((FlIntList)portbnds.get(portnum[i])).toArray();
      if (dport.length > 0)
        portconn = Em_Util.portConnection(fem, portnum[i], dport, nSDims);
      if (portconn) {
        throwBoundaryError("More_than_one_port_with_the_same_port_number.",
                                  new String[] {"Port_number"}, new String[] {portnum[i]}, dport);
      }
      int pairbnds[] = ((FlIntList)portbndspairs.get(portnum[i])).toArray();
      if (inPair && pairbnds.length > 0 && !((Boolean)bndpair.get(portnum[i])).booleanValue()) {
        FlIntList allbnds = new FlIntList(dport);
        allbnds.addAll(pairbnds);
        portInfo.raisePortError("Port_boundaries_cannot_be_shared_between_pairs_and_ordinary_boundaries",
                       new String[] {portnum[i]}, allbnds.toArray());
      }
    }

    HashMap invExcitation = new HashMap();
    HashMap rectModeMap = new HashMap();
    HashMap circModeMap = new HashMap();
    HashMap coaxModeMap = new HashMap();
    HashMap modespecMap = new HashMap();

    String s, s1, s2, s3, s4, s5;
    for (int i = 0; i < equPort.length(); i++) {
      s = portnrCoeff.get(i).getPlain(0,0);
      // Entries of type (port) that are not in ppInfo get mode expressions. Every other entry
      // takes beta, E0 and H0 directly from its coefficients in the final else.
      if (typeCoeff.get(i).get().equals("(port)") &&
          !ppInfo.containsKey(new Integer(i))) {
        // phase is 1 when Pphase is 0 and exp(j*Pphase) otherwise. It multiplies every mode field
        // of the entry.
        String phase = equPort.getAssignOrZero("Pphase", i).equals("0") ? "1" : "exp(j*" + app.getAssign("Pphase") + ")";
        s1 = ((ElectromagneticWaves_Bnd)equPort).getModeType(i);
        s2 = modespecCoeff.get(i).getPlain(0,0);
        // inport counts only in the harmonic total-field case and is 0 elsewhere. The first
        // boundary of a port records the value, and a later boundary with a different value is
        // reported. modespec is checked the same way.
        int inEq = (harmonic && !isScatteredE && !isScatteredH) ? inportCoeff.get(i).getInt() : 0;
        Integer memInEq = (Integer)invExcitation.get(s);
        if (memInEq == null) {
          invExcitation.put(s, new Integer(inEq));
        } else if (inEq != memInEq.intValue()) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Wave_excitation_only_at_some_boundaries.",
                 new String[] {"Port_number"}, new String[] {s}, ((FlIntList)portbnds.get(s)).toArray());
        }
        String mem2 = (String)modespecMap.get(s);
        if (mem2 == null) {
          modespecMap.put(s, s2);
        } else if (!mem2.equals(s2)) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Mode_specifications_differ.",
                 new String[] {"Port_number"}, new String[] {s}, ((FlIntList)portbnds.get(s)).toArray());
        }
        // The rectangular mode is cached in rectModeMap as [mode type, mode number, alpha, beta,
        // E0 x, y, z, H0 x, y, z]. A cached entry must match this boundary's mode type and mode
        // number.
        if (s2.equals("rect")) {
          s3 = modenumCoeff.get(i).getPlain(0,0);
          int dport[] = ((FlIntList)portbnds.get(s)).toArray();
          String mem[] = (String[])rectModeMap.get(s);
          if (mem != null) {
            if (!mem[0].equals(s1) ||
                !mem[1].equals(s3)) {
              throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Inconsistent_definition_of_rectangular_port.",
                     new String[] {"Port_number"}, new String[] {s}, dport);
            }
            alphaExpr[i] = mem[2];
            betaExpr[i]  = mem[3];
            for (int j1 = 0; j1 < dirs.length; j1++) {
                Eexpr[j1][i] = mem[4 + j1];
                Hexpr[j1][i] = mem[7 + j1];
            }

          } else {
              // Corners come from the four-argument findPortCorners. Any count other than four is
              // reported as a non-rectangular port.
              FlIntList twod = findPortCorners(Em_Util.portExterior(dport, adj, nSDims), equPort, adj, qveCoo)[0];

              if (twod.size() != 4)
                throwBoundaryError("Port_is_not_a_rectangle.",
                    new String[] {"Port_number"}, new String[] {s}, dport);
              int[] mn = parseModeNumbers(s3, dport);
              int m = mn[0];
              int n = mn[1];
              double[] portAbC = new double[2];
              double[][] portAb = new double[2][nSDims];
              double[] portAA = new double[nSDims];
              double[][] portAD = new double[2][nSDims];
              int[] twodcp = twod.toArray();
              // portAA is corner 1, the origin. portAb holds the side vectors to corners 0 and 2,
              // and portAbC holds their squared lengths. Example: corners (2,0,0), (0,0,0),
              // (0,1,0) give sides (2,0,0) and (0,1,0), squared lengths 4 and 1, and unit
              // directions (1,0,0) and (0,1,0).
              for (int j = 0; j < nSDims; j++) {
                portAA[j] = qveCoo[j][twodcp[1]];
                portAb[0][j] = qveCoo[j][twodcp[0]] - qveCoo[j][twodcp[1]];
                portAb[1][j] = qveCoo[j][twodcp[2]] - qveCoo[j][twodcp[1]];
                portAbC[0] += portAb[0][j]*portAb[0][j];
                portAbC[1] += portAb[1][j]*portAb[1][j];
              }
              for (int j = 0; j < nSDims; j++) {
                portAD[0][j] = portAb[0][j]/Math.sqrt(portAbC[0]);
                portAD[1][j] = portAb[1][j]/Math.sqrt(portAbC[1]);
              }

              // s4 and s5 are 1/0 indicator strings for which side is longer, so m always pairs
              // with the longer side and n with the shorter. With squared lengths 4 and 1, s4
              // holds and alpha is sqrt(-(k^2-pi^2*m^2/4-pi^2*n^2/1)). beta is -j*alpha.
              s4 = "(" + portAbC[0] + "-" + portAbC[1] + ">=0)";
              s5 = "(" + portAbC[0] + "-" + portAbC[1] + "<0)";
              alphaExpr[i] = "sqrt(-(" +
                             app.getAssign("k") + "^2" +
                             "-pi^2*" + (m*m) + "/(" + portAbC[0] + "*" + s4 + "+" + portAbC[1] + "*" + s5 + ")" +
                             "-pi^2*" + (n*n) + "/(" + portAbC[1] + "*" + s4 + "+" + portAbC[0] + "*" + s5 + "))" +
                             ")";
              betaExpr[i] = "-j*" + alphaExpr[i];
              String[] mnoe = new String[2];
              String[] mnoe2 = new String[2];
              for (int j = 0; j < 2; j++) {
                // mnoe[j] is pi times the position's fraction along side j: the projection of
                // (position minus corner 1) on the side vector, divided by its squared length.
                // Example with side (2,0,0): a point at x=1 gives (1*2)*pi/4, which is pi/2.
                mnoe[j] = "(";
                for (int j1 = 0; j1 < nSDims; j1++) {
                  if (j1 > 0) mnoe[j] += "+";
                  mnoe[j] += "(" + dirs[j1] + "-" + portAA[j1] + ")*(" + portAb[j][j1] + ")";
                }
                mnoe[j] += ")*pi/" + portAbC[j];
              }
              // mnoe2 swaps the two fractions with the same indicators and multiplies them by m
              // and n. A zero mode number makes that argument the literal 0.
              mnoe2[0] = ("(" + mnoe[0] + "*" + s4 + "+" + mnoe[1] + "*" + s5);
              mnoe2[1] = ("(" + mnoe[0] + "*" + s5 + "+" + mnoe[1] + "*" + s4);
              if (m == 0) {mnoe2[0] = "0";
              } else {
                mnoe2[0] += ")*" + m;
              }
              if (n == 0) {mnoe2[1] = "0";
              } else {
                mnoe2[1] += ")*" + n;
              }

              int[] mmnn = new int[] {m,n};
              String[][] jkg = new String[2][nSDims];
              // jkg rows are m or n times a side vector over its squared length, swapped by the
              // indicators like the angles. They scale the sine and cosine products below.
              for (int j = 0; j < nSDims; j++) {
                  jkg[0][j] = "(" + mmnn[0]*portAb[0][j]/portAbC[0] + "*" + s4 + "+" + mmnn[0]*portAb[1][j]/portAbC[1] + "*" + s5 + ")";
                  jkg[1][j] = "(" + mmnn[1]*portAb[0][j]/portAbC[0] + "*" + s5 + "+" + mmnn[1]*portAb[1][j]/portAbC[1] + "*" + s4 + ")";
              }

              // TE: lk sums -jkg times sin/cos products per coordinate, E0 is lk×n times phase,
              // and H0 follows from the plane-wave helper. TM swaps the sin/cos pattern, builds H0
              // the same way and derives E0.
              if (s1.equals("TE")) {
                String[][] sosoc = new String[][] {{"sin", "cos"}, {"cos", "sin"}};
                String[] lk = new String[nSDims];
                for (int j1 = 0; j1 < nSDims; j1++) {
                  lk[j1] = "";
                  for (int j = 0; j < 2; j++)
                    lk[j1] += "-" + jkg[j][j1] + "*" +
                              sosoc[j][0] + "(" + mnoe2[0] + ")*" +
                              sosoc[j][1] + "(" + mnoe2[1] + ")";
                }
                Eexpr[0][i] = "(" +
                              app.getAssign("n" + dirs[2]) + "*(" + lk[1] + ")" +
                              "-" + app.getAssign("n" + dirs[1]) + "*(" + lk[2] + ")" +
                              ")*" + phase;
                Eexpr[1][i] = "(" +
                              app.getAssign("n" + dirs[0]) + "*(" + lk[2] + ")" +
                              "-" + app.getAssign("n" + dirs[2]) + "*(" + lk[0] + ")" +
                              ")*" + phase;
                Eexpr[2][i] = "(" +
                              app.getAssign("n" + dirs[1]) + "*(" + lk[0] + ")" +
                              "-" + app.getAssign("n" + dirs[0]) + "*(" + lk[1] + ")" +
                              ")*" + phase;
                addPlaneWaveEField(Hexpr, i, s1, dirs);

              } else {
                String[][] sosoc = new String[][] {{"cos", "sin"}, {"sin", "cos"}};
                String[] lk = new String[nSDims];
                for (int j1 = 0; j1 < nSDims; j1++) {
                  lk[j1] = "";
                  for (int j = 0; j < 2; j++)
                    lk[j1] += "-" + jkg[j][j1] + "*" +
                              sosoc[j][0] + "(" + mnoe2[0] + ")*" +
                              sosoc[j][1] + "(" + mnoe2[1] + ")";
                }
                Hexpr[0][i] = "(" +
                              app.getAssign("n" + dirs[2]) + "*(" + lk[1] + ")" +
                              "-" + app.getAssign("n" + dirs[1]) + "*(" + lk[2] + ")" +
                              ")*" + phase;
                Hexpr[1][i] = "(" +
                              app.getAssign("n" + dirs[0]) + "*(" + lk[2] + ")" +
                              "-" + app.getAssign("n" + dirs[2]) + "*(" + lk[0] + ")" +
                              ")*" + phase;
                Hexpr[2][i] = "(" +
                              app.getAssign("n" + dirs[1]) + "*(" + lk[0] + ")" +
                              "-" + app.getAssign("n" + dirs[0]) + "*(" + lk[1] + ")" +
                              ")*" + phase;
                addPlaneWaveHField(Eexpr, i, s1, dirs);

            }
            // The cache is written only on the first boundary of the port, after the fields are
            // complete, so later boundaries copy finished strings.
            rectModeMap.put(s, new String[]{
                        s1, s3,
                        alphaExpr[i], betaExpr[i],
                        Eexpr[0][i], Eexpr[1][i], Eexpr[2][i],
                        Hexpr[0][i], Hexpr[1][i], Hexpr[2][i]});
          }
          } else if (s2.equals("coaxial")) {
            // Coaxial mode: beta is k and alpha is j*k. E0 is the radial unit vector over the
            // radius ea, times sqrt(mu/(epsilon-j*sigma/omega)). H0 is the azimuthal unit vector
            // over the radius. The result is cached without a mode-type check.
            int dport[] = ((FlIntList)portbnds.get(s)).toArray();
            String[] mem = (String[])coaxModeMap.get(s);
            if (mem != null) {
                alphaExpr[i] = mem[0];
                betaExpr[i]  = mem[1];
                for (int j = 0; j < dirs.length; j++) {
                    Eexpr[j][i]  = mem[2 + j];
                    Hexpr[j][i]  = mem[5 + j];
                }

            } else {
                // The frame rows from computeEdgeFrame are the radius expression, the angle, the
                // radial unit vector and the azimuthal unit vector.
                String[][] emMdCp = (String[][]) findCoaxialEdges(Em_Util.portExterior(dport, adj, nSDims), dport, s, adj, eparams)[0];
                String ea = emMdCp[0][0];
                String[] es = emMdCp[2];
                String[] et = emMdCp[3];
                betaExpr[i]  = app.getAssign("k");
                alphaExpr[i] = "j*" + betaExpr[i];
                String ns = "sqrt(" + app.getAssign("mu") + "/(" + app.getAssign("epsilon") + "-j*" + app.getAssign("sigma") + "/" + app.getAssign("omega") + "))/(" + ea + ")";
                String np = "1/(" + ea + ")";
                for (int j = 0; j < nSDims; j++) {
                  Eexpr[j][i] = "(" + ns + ")*(" + es[j] + ")*" + phase;
                  Hexpr[j][i] = "(" + np + ")*(" + et[j] + ")*" + phase;
              }
                coaxModeMap.put(s, new String[]{
                    alphaExpr[i], betaExpr[i],
                    Eexpr[0][i], Eexpr[1][i], Eexpr[2][i],
                    Hexpr[0][i], Hexpr[1][i], Hexpr[2][i]});
            }

          } else if (s2.equals("circular")) {
          s3 = circmodenumCoeff.get(i).getPlain(0,0);
          int dport[] = ((FlIntList)portbnds.get(s)).toArray();
          String mem[] = (String[])circModeMap.get(s);
          if (mem != null) {
            if (!mem[0].equals(s1) ||
                !mem[1].equals(s3)) {
              throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Inconsistent_definition_of_circular_port.",
                     new String[] {"Port_number"}, new String[] {s}, dport);
            }
            alphaExpr[i] = mem[2];
            betaExpr[i]  = mem[3];
            for (int j1 = 0; j1 < dirs.length; j1++) {
                Eexpr[j1][i] = mem[4 + j1];
                Hexpr[j1][i] = mem[7 + j1];
            }

          } else {
            // The outer edges must have near-constant curvature. scale is the resulting radius,
            // and the frame supplies rad, theta and the unit vectors uc (radial) and vc.
            int[] bnds = Em_Util.portExterior(dport, adj, nSDims).toArray();
            Object[] info = computeEdgeScaling(bnds, eparams, s, dport, "Port_is_not_circular.");
            double scale = ((Double)(info[0])).doubleValue();
            String[][] emMdCp = computeEdgeFrame(bnds, (int[])(info[1]), (double[])(info[2]), dirs, scale);
            String rad = emMdCp[0][0];
            String theta = emMdCp[1][0];
            String[] uc = emMdCp[2];
            String[] vc = emMdCp[3];
            int[] nm = parseModeNumbers(s3, dport);
            int m = nm[0];
            int n = nm[1];

            // n is passed as the zero index to the Bessel zero functions and must be at least 1. m
            // may be 0.
            if (n < 1)
              throwBoundaryError("Invalid_mode_number.",
                  new String[] {"Mode_number"}, new String[] {s3}, dport);
            double cutoffTM;
            String E1, E2, H1, H2;

            // TE uses zeros of the Bessel derivative and TM zeros of the Bessel function, and the
            // cutoff is the zero divided by the radius. Example: radius 2 and a zero of 3.8 give a
            // cutoff of 1.9. (J(m-1)-J(m+1))/2 is the derivative of J(m).
            if (s1.equals("TE")) {
                cutoffTM = FlApiUtil.besselPrimZero(m, n)/scale;
                E1 = app.getAssign("omega") + "*" + app.getAssign("mu") + "*" + m + "/(" + cutoffTM + "*" + rad + ")*besselj(" + m + "," + cutoffTM + "*" + rad + ")*sin(" + m + "*" + theta + ")";
                E2 = app.getAssign("omega") + "*" + app.getAssign("mu") + "*(besselj(" + (m - 1) + "," + cutoffTM + "*" + rad + ")-besselj(" + (m + 1) + "," + cutoffTM + "*" + rad + "))*cos(" + m + "*" + theta + ")/2";
                H1 = "-" + app.getAssign("beta") + "*(besselj(" + (m - 1) + "," + cutoffTM + "*" + rad + ")-besselj(" + (m + 1) + "," + cutoffTM + "*" + rad + "))*cos(" + m + "*" + theta + ")/2";
                H2 =  app.getAssign("beta") + "*" + m + "/(" + cutoffTM + "*" + rad + ")*besselj(" + m + "," + cutoffTM + "*" + rad + ")*sin(" + m + "*" + theta + ")";
            } else {
                cutoffTM = FlApiUtil.besselZero(m, n)/scale;
                E1 = "-" + app.getAssign("beta") + "*(besselj(" + (m - 1) + "," + cutoffTM + "*" + rad + ")-besselj(" + (m + 1) + "," + cutoffTM + "*" + rad + "))*cos(" + m + "*" + theta + ")/2";
                E2 = app.getAssign("beta") + "*" + m + "/(" + cutoffTM + "*" + rad + ")*besselj(" + m + "," + cutoffTM + "*" + rad + ")*sin(" + m + "*" + theta + ")";
                H1 = "-" + app.getAssign("omega") + "*(" + app.getAssign("epsilon") + "-j*" + app.getAssign("sigma") + "/" + app.getAssign("omega") + ")*" + m + "/(" + cutoffTM + "*" + rad + ")*besselj(" + m + "," + cutoffTM + "*" + rad + ")*sin(" + m + "*" + theta + ")";
                H2 = "-" + app.getAssign("omega") + "*(" + app.getAssign("epsilon") + "-j*" + app.getAssign("sigma") + "/" + app.getAssign("omega") + ")*(besselj(" + (m - 1) + "," + cutoffTM + "*" + rad + ")-besselj(" + (m + 1) + "," + cutoffTM + "*" + rad + "))*cos(" + m + "*" + theta + ")/2";
            }

          // alpha is sqrt(-(k^2-cutoff^2)) and beta is -j*alpha. Each component combines the
          // radial part with uc and the angular part with vc, times phase.
          alphaExpr[i] = "sqrt(-(" + app.getAssign("k") + "^2" + "-(" + cutoffTM + ")^2))";
          betaExpr[i] = "-j*" + alphaExpr[i];
          for (int j = 0; j < nSDims; j++) {
            Eexpr[j][i] = "((" + E1 + ")*(" + uc[j] + ")+(" + E2 + ")*(" + vc[j] + "))*" + phase;
            Hexpr[j][i] = "((" + H1 + ")*(" + uc[j] + ")+(" + H2 + ")*(" + vc[j] + "))*" + phase;
          }

          circModeMap.put(s, new String[]{
                      s1, s3,
                      alphaExpr[i], betaExpr[i],
                      Eexpr[0][i], Eexpr[1][i], Eexpr[2][i],
                      Hexpr[0][i], Hexpr[1][i], Hexpr[2][i]});
        }
      } else if (s2.equals("userdef")) {
        // TEM gets alpha j*k. Otherwise curofforbeta decides: beta relates the entered beta to
        // 4*pi^2*nu0^2*epsilon0*mu0 and k^2, beta1 uses j*beta directly, and anything else uses
        // nucutoff. mbsource E takes E0 from the coefficient and derives H0; any other value does
        // the reverse.
        if (s1.equals("TEM")) {
           alphaExpr[i] = "j*" + app.getAssign("k");
        } else
          if (curofducCoeff.get(i).getPlain(0, 0).equals("beta")) {
            alphaExpr[i] = "sqrt(-(" + betaCoeff.get(i).get() + "^2-4*pi^2*" +
                app.getAssign("nu0") + "^2*" + app.getAssign("epsilon0") + "*" + app.getAssign("mu0") + "+" + app.getAssign("k") + "^2))";
          } else if (curofducCoeff.get(i).getPlain(0, 0).equals("beta1")) {
            alphaExpr[i] = "j*" + betaCoeff.get(i).get();
          } else {
            alphaExpr[i] = "sqrt(-(" + app.getAssign("k") +
                "^2-4*pi^2*" + app.getAssign("epsilon0") + "*" + app.getAssign("mu0") + "*" + app.getAssign("nucutoff") +
                "^2))";
        }
        betaExpr[i] = "-j*" + alphaExpr[i];
        String mb = mbsourceCoeff.get(i).getPlain(0, 0);
        for (int j = 0; j < nSDims; j++) {
          if (mb.equals("E")) {
            Eexpr[j][i] = defexpr1Coeff.get(i).getPlain(j, 0);
          } else {
            Hexpr[j][i] = defexpr2Coeff.get(i).getPlain(j, 0);
          }
        }
        if (mb.equals("E")) {
          addPlaneWaveEField(Hexpr, i, s1, dirs);
        } else {
          addPlaneWaveHField(Eexpr, i, s1, dirs);
        }
        } else if (!isScatteredE && !isScatteredH) {
	      // Mode fields from the port excitation of another application mode
	      NameMapper mapper = ((RfApplMode)((ElectromagneticWaves) app).findApplByAbbrev(applmodeCoeff.get(i).getPlain(0,0))).getPortExcitation();
	      // For a mode from another application mode, found by the applmode abbreviation, its port
	      // excitation mapper supplies alpha, beta and the E and H names for this mode type.
	      // Scattered formulations never reach this branch.
	      alphaExpr[i] = mapper.makeName(s1, app.getAssign("k"), true);
	      betaExpr[i] = mapper.getNameWith(s1, app.getAssign("k"));

	      String[] eField = mapper.getVarNames(s1);
	      String[] hField = mapper.getCoeffNames(s1);
	      for (int j = 0; j < nSDims; j++) {
		  Eexpr[j][i] = eField[j] + "*" + phase;
		  Hexpr[j][i] = hField[j] + "*" + phase;
	      }
       }
      // The normalized fields are scaled by sqrt(Pin_port divided by the port's power flow name
      // from geomSuffix). Example: Pin_port 1 and power flow 4 give a factor of 0.5.
      for (int j = 0; j < nSDims; j++) {
        Enamn[j][i] = "(" + Eexpr[j][i] + ")*sqrt(" + app.getAssign("Pin_port") + "/" + portInfo.geomSuffix("power_flow_" + s) + ")";
        Hnamn[j][i] = "(" + Hexpr[j][i] + ")*sqrt(" + app.getAssign("Pin_port") + "/" + portInfo.geomSuffix("power_flow_" + s) + ")";
      }
    } else {
        // Non-port entries take beta and the E0 and H0 components as entered, with alpha j*beta.
        // Their normalized versions equal the raw fields.
        betaExpr[i] = betaCoeff.get(i).getPlain(0, 0);
      alphaExpr[i] = "j*" + betaExpr[i];

      for (int j = 0; j < nSDims; j++) {
        Eexpr[j][i] = defexpr1Coeff.get(i).getPlain(j, 0);
        Hexpr[j][i] = defexpr2Coeff.get(i).getPlain(j, 0);
        Enamn[j][i] = Eexpr[j][i];
        Hnamn[j][i] = Hexpr[j][i];
      }
    }
  }

  // alpha and beta are per-boundary coefficient variables that share the beta coefficient
  // specification.
  addCoeffVar("alpha", sDimMax - 1, "Propagation_constant",
              app.getCoeffSpec(sDimMax - 1, "beta"), alphaExpr);
  addCoeffVar("beta", sDimMax - 1, "Propagation_constant",
              app.getCoeffSpec(sDimMax - 1, "beta"), betaExpr);
  // E0, H0 and their normalized versions are defined per direction only in total-field
  // formulations.
  if (!isScatteredE && !isScatteredH) {
      for (int j = 0; j < nSDims; j++) {
          addCoeffVar("E0" + dirs[j], sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "E0") + "_x#" + dirs[j], app.getCoeffSpec(sDimMax - 1, "E0"), Eexpr[j]);
          addCoeffVar("H0" + dirs[j], sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "H0") + "_x#" + dirs[j], app.getCoeffSpec(sDimMax - 1, "H0"), Hexpr[j]);
          addCoeffVar("E0norm" + dirs[j], sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "E0") + "_x#" + dirs[j], app.getCoeffSpec(sDimMax - 1, "E0"), Enamn[j]);
          addCoeffVar("H0norm" + dirs[j], sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "H0") + "_x#" + dirs[j], app.getCoeffSpec(sDimMax - 1, "H0"), Hnamn[j]);
      }


  // With exactly one inport, each port with boundaries gets S followed by its number and the
  // inport number, for example S21 for port 2 driven from port 1. Energy mode takes the square
  // root of the S-parameter integral, and the dB form is 20*log10(abs(...)). The pair instance
  // writes these globals to app.getVarData().
  if (inportInfo.size() == 1) {
    EmWaveMode v = (EmWaveMode)(inPair ? app.getVarData() : this);
    String inportnum = (String)inportInfo.keySet().iterator().next();
    String[] params = (String[])inportInfo.get(inportnum);
    String inPowerVal = params[0];
    boolean ispower = (params[2].equals("energy"));
    addVar("Pin_port", sDimMax - 1, "Port_power_level_for_the_inport", new String[] {inPowerVal});
    for (int i = 0; i < portnum.length; i++) {
        if (((FlIntList)portbnds.get(portnum[i])).size() > 0) {
          String tmpvname = "S" + portnum[i] + inportnum;
          String tmpvexpr;
          if (ispower)
            tmpvexpr = "sqrt(" + portInfo.geomSuffix("S_parameter_integral_" + portnum[i]) + ")";
          else
            tmpvexpr = portInfo.geomSuffix("S_parameter_integral_" + portnum[i]);

          v.addGlobalVar(tmpvname, "S-parameter#(S" + portnum[i] + inportnum + ")", tmpvexpr);
          v.setGlobalDimension(tmpvname, "dimensionsless");
          v.addGlobalVar(tmpvname + "dB", "S-parameter_dB#(S" + portnum[i] + inportnum + ")",
                      "20*log10(abs(" + tmpvexpr + "))");
          v.setGlobalDimension(tmpvname + "dB", "dimensionsless");

        }
      }
    }
  }
  }

  /**
   * Sets width, height, unit direction ah and reference impedance per lumped or circuit port
   * boundary, the driving E0norm field and per-boundary Js. It also adds port voltage, S-parameter
   * and impedance globals. Boundaries of one port copy the values of the first boundary seen.
   */
  private void addLumpedPortVariables(boolean inPair) throws FlException {
    // Runs for total E, and for time-dependent models unless scattered E is chosen. Example: a
    // harmonic H formulation returns here, while a time-dependent model continues.
    if ((!timeDependent && !isEfield) || isScatteredE)
        return;
    ApplEqu equPort = getEqu(sDimMax - 1);
    ApplEqu appEqu  = app.getEqu(sDimMax - 1);
    Coeff portnrCoeff = equPort.get("portnr");
    Coeff typeCoeff = equPort.get("type");
    Coeff lporttypecoeff = equPort.get("lporttype");
    Coeff inportCoeff = equPort.get("inport");
    Coeff hportCoeff = equPort.get("hport");
    Coeff wportCoeff = equPort.get("wport");
    Coeff ahCoeff = equPort.get("ah");
    String[][] ahExpr = FlApiUtil.emptyStringArray(nSDims, equPort.length());
    String[] wportExpr = FlApiUtil.emptyStringArray(equPort.length());
    String[] hportExpr = FlApiUtil.emptyStringArray(equPort.length());
    String[] etaVal = FlApiUtil.emptyStringArray(equPort.length());
    String[] dirs = sDim.sDimCompute();
    String[][] arr = new String[dirs.length][0];
    // E0norm may not exist yet, because addPortVariables runs only outside the time-dependent
    // case. An empty per-boundary array is added first so its expressions can be read.
    for(int k=0; k<dirs.length; k++) {
      if (!FlStringUtil.contains(getNames(sDimMax-1), "E0norm" + dirs[k]))
        addCoeffVar("E0norm" + dirs[k], sDimMax-1,
                    app.getCoeffDescr(sDimMax-1, "E0") + "_x#" + dirs[k],
                    app.getCoeffSpec(sDimMax-1, "E0"), FlApiUtil.emptyStringArray(equPort.length()));
      arr[k] = getExpr(sDimMax-1, "E0norm" + dirs[k]);
    }


    double[][] qveCoo = fem.getGeomInfo().getVtxCoord();
    double[][] epar = fem.getGeomInfo().getEdgeParams();
    // Lumped and circuit ports are classified into the same lPortInfo, so the maps below cover
    // both types.
    lPortInfo.classifyPorts(equPort, inPair, "portnr", "lport");
    lPortInfo.classifyPorts(equPort, inPair, "portnr", "cport");
    HashMap portbnds = lPortInfo.getMap(0);
    HashMap portbndspairs = lPortInfo.getMap(5);
    HashMap bndpair = lPortInfo.getMap(6);
    HashMap inportInfo = lPortInfo.getMap(3);
    HashMap ppInfo = lPortInfo.getMap(1);
    String[] portnum = lPortInfo.getNames();
    // justone stays true only while every processed boundary is a lumped port. It gates the
    // voltage-based S-parameters.
    boolean justone = true;

    // Check port boundary topology
    GeomAdj adj = fem.getGeomInfo().getAdj();
    for (int i = 0; i < portnum.length; i++) {
      boolean portconn = false;
      int dport[] = ((FlIntList)portbnds.get(portnum[i])).toArray();
      if (dport.length > 0)
        portconn = Em_Util.portConnection(fem, portnum[i], dport, nSDims);
      if (portconn) {
        throwBoundaryError("More_than_one_port_with_the_same_port_number.",
                                  new String[] {"Port_number"}, new String[] {portnum[i]}, dport);
      }
      int pairbnds[] = ((FlIntList)portbndspairs.get(portnum[i])).toArray();
      if (inPair && pairbnds.length > 0 && !((Boolean)bndpair.get(portnum[i])).booleanValue()) {
        FlIntList allbnds = new FlIntList(dport);
        allbnds.addAll(pairbnds);
        lPortInfo.raisePortError("Port_boundaries_cannot_be_shared_between_pairs_and_ordinary_boundaries",
                       new String[] {portnum[i]}, allbnds.toArray());
      }
    }

    HashMap invExcitation = new HashMap();
    HashMap userDefModeMap = new HashMap();
    HashMap portModeMap = new HashMap();
    for (int i = 0; i < equPort.length(); i++) {
      String s = portnrCoeff.get(i).getPlain(0,0);
      boolean isLport = typeCoeff.get(i).get().equals("(lport)");
      boolean isCport = typeCoeff.get(i).get().equals("(cport)");

      if ((!isLport && !isCport) || ppInfo.containsKey(new Integer(i))) {
        continue;
      }

      // phase is always 1 in the time-dependent case. Otherwise it is exp(j*Pphase) unless Pphase
      // simplifies to 0.
      String phase = (simplifiedExpr("Pphase", i, false).equals("0") || timeDependent) ?
                     "1" : "exp(j*" + app.getAssign("Pphase") + ")";

      // Only lumped ports check that all their boundaries agree on inport; circuit ports skip this
      // check.
      int inEq = inportCoeff.get(i).getInt();
      if (isLport) {
        Integer memInEq = (Integer)invExcitation.get(s);
        if (memInEq == null) {
          invExcitation.put(s, new Integer(inEq));
        } else if (inEq != memInEq.intValue()) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Voltage_generator_only_at_some_boundaries.",
                 new String[] {"Port_number"}, new String[] {s}, ((FlIntList)portbnds.get(s)).toArray());
        }
      }

      // Type and lporttype joined, such as (lport)_uniform, must match the port's first boundary.
      // A mismatch is reported and the first boundary's type is written back.
      String mem2 = typeCoeff.get(i).getPlain(0,0) + "_" + lporttypecoeff.get(i).getPlain(0, 0);
      String mem2b = (String)portModeMap.get(s);
      if (mem2b == null) {
        portModeMap.put(s, mem2);
      } else if (!mem2b.equals(mem2)) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_X_port_type_differ." + "#" + (isLport ? "Lumped" : "Circuit"),
                 new String[] {"Port_number"}, new String[] {s}, ((FlIntList)portbnds.get(s)).toArray());
          typeCoeff.get(i).set(0, 0, mem2b.substring(0, 5));
          isLport = typeCoeff.get(i).get().equals("(lport)");
          isCport = typeCoeff.get(i).get().equals("(cport)");
      }

      String ptype = lporttypecoeff.get(i).getPlain(0,0);
      justone &= isLport;
      // memInt is the first boundary index of this port. When it is set, ah, E0norm, width,
      // height, eta and Js are copied from that boundary.
      Integer memInt = (Integer)userDefModeMap.get(s); // port number to first boundary index
      VariableExpression jkg1e = new VariableExpression(app, new VarDataAssignOrZero(this, i, sDimMax-1), nSDims);
      VectorVariable compAh = new VectorVariable(app, "ah", dirs);

      if (memInt != null) {

          for( int j=0; j<dirs.length; j++ ) {
              ahExpr  [j][i] = ahExpr  [j][memInt.intValue()];
              arr[j][i]      = arr     [j][memInt.intValue()];
          }

          wportExpr[i] = wportExpr[memInt.intValue()];
          hportExpr[i] = hportExpr[memInt.intValue()];
          etaVal  [i] = etaVal[memInt.intValue()];
          String[] Js = new String[nSDims];
          for( int j=0; j<nSDims; j++ )
              Js[j] = getExpr(sDimMax-1, "Js" + dirs[j])[memInt.intValue()];
          jkg1e.appendAll(Js);

      } else if (ptype.equals("uniform")) {
          // Geometry parameters

        FlIntList prt = ((FlIntList)portbnds.get(s));
        // Uniform port: corners come from the overload that detects where the boundary condition
        // changes. In the pair instance the pair boundaries are tried too, and their corners are
        // used when only they give four.
        FlIntList[] twod = findPortCorners(Em_Util.portExterior(prt.toArray(), adj, nSDims), appEqu, adj, qveCoo, prt);
        new FlIntList();
        new FlIntList();
        FlIntList[] twodc = {new FlIntList()};
        if (inPair) {
          FlIntList prtPair = ((FlIntList)portbndspairs.get(s));
          twodc = findPortCorners(Em_Util.portExterior(prtPair.toArray(), adj, nSDims), appEqu, adj, qveCoo, prtPair);
        }
        if (twod[0].size() != 4 && twodc[0].size() == 4) {
          twod = twodc;
        } else if (twod[0].size() != 4 && twodc[0].size() != 4) {
          throwBoundaryError("X_port_has_not_two_metallic_terminals." + "#" + (isLport ? "Lumped" : "Circuit"),
                             new String[] {"Port_number"}, new String[] {s}, ((FlIntList)portbnds.get(s)).toArray());
          twod[0] = new FlIntList(new int[] {0,1,2,3});
        }

        // d2 runs from the midpoint of corners 1 and 2 to the midpoint of corners 0 and 3 and is
        // normalized into ah. The width is the root of the summed squared averages of |c0-c3| and
        // |c2-c1|. Example: c0 (0,1,0), c1 (0,0,0), c2 (2,0,0), c3 (2,1,0) give d2 (0,1,0), ah
        // (0,1,0) and width 2.
        double d1 = 0;
        double d4 = 0;
        double[] d2 = new double[nSDims];
        for (int j = 0; j < nSDims; j++) {
            d2[j] = ((qveCoo[j][twod[0].get(0)] + qveCoo[j][twod[0].get(3)]) - (qveCoo[j][twod[0].get(1)] + qveCoo[j][twod[0].get(2)]))/2;
            d1 += d2[j]*d2[j];
            double tval = (Math.abs(qveCoo[j][twod[0].get(0)] - qveCoo[j][twod[0].get(3)]) +
                           Math.abs(qveCoo[j][twod[0].get(2)] - qveCoo[j][twod[0].get(1)]))/2;
            d4 += tval*tval;
        }
        wportExpr[i] = Double.toString(Math.sqrt(d4));
        // hport is the port area divided by the width, and ah falls back to 0 when the two
        // midpoints coincide.
        hportExpr[i] = lPortInfo.geomSuffix("lport_area_" + s) + "/" + app.getAssign("wport");
        for (int j = 0; j < nSDims; j++) {
            ahExpr[j][i] = d1 == 0 ? "0" : Double.toString(d2[j]/Math.sqrt(d1));
            // With inport above zero, the driving field is V0 times ah over hport times phase;
            // otherwise it is 0.
            arr   [j][i] = inEq > 0 ? (app.getAssign("V0") + "*" + app.getAssign("ah" + dirs[j]) + "/" + app.getAssign("hport") + "*" + phase) : "0";
        }
        // The reference impedance is Z_ref times wport over hport, the same in all three port
        // shapes.
        etaVal[i] = app.getAssign("Z_ref") + "*" + app.getAssign("wport") + "/" + app.getAssign("hport");
        // Circuit current density is -ah*I0/wport, with I0 taken as its assignment or zero.
        jkg1e.append("-1*").appendVar(compAh).append("*").appendAssignOrZero("I0").append("/").appendAssign("wport");
        userDefModeMap.put(s, new Integer(i));

      } else if (ptype.equals("coaxial")) {
        // Coaxial lumped port: hport is the difference of the two radii from findCoaxialEdges and
        // wport is 2*pi*hport/|ln(r1/r2)|. Example: radii 1 and 2 give hport 1, a log factor of
        // about 0.693 and wport about 9.06.
        int[] dport = ((FlIntList)portbnds.get(s)).toArray();

        Object[] info = findCoaxialEdges(Em_Util.portExterior(dport, adj, nSDims), dport, s, adj, epar);
        String[][] emMdCp = (String[][]) info[0];
        String ea = emMdCp[0][0];
        String[] es = emMdCp[2];
        hportExpr[i] = String.valueOf(Math.abs(((double[]) info[3])[0] - ((double[]) info[3])[1]));
        double rlncoax = Math.abs(Math.log(((double[]) info[3])[0] / ((double[]) info[3])[1]));
        if(rlncoax == 0)
          rlncoax = 1.0; // Degenerate geometry
        wportExpr[i] = "2*pi*" + app.getAssign("hport") + "/" + Double.toString(rlncoax);
        for (int j = 0; j < nSDims; j++) {
          ahExpr[j][i] = "-" + es[j];
          arr   [j][i] = inEq > 0 ? (app.getAssign("V0") + "*" + app.getAssign("ah" + dirs[j]) + "/(" + ea + "*" + Double.toString(rlncoax) + ")" + "*" + phase) : "0";
        }
        etaVal[i] = app.getAssign("Z_ref") + "*" + app.getAssign("wport") + "/" + app.getAssign("hport");

        jkg1e.append("-1*").appendVar(compAh).append("*").appendAssignOrZero("I0").append("/(2*pi*").append(ea).append(")");
        userDefModeMap.put(s, new Integer(i));

      } else if (ptype.equals("userdef")) {
        // ah is normalized by the root of its squared components. Example: entered (3,4,0) builds
        // sqrt(+3^2+4^2+0^2), which is 5, so ah becomes (0.6,0.8,0).
        wportExpr[i] = wportCoeff.get(i).getPlain(0,0);
        hportExpr[i] = hportCoeff.get(i).getPlain(0,0);
        etaVal[i] = app.getAssign("Z_ref") + "*" + app.getAssign("wport") + "/" + app.getAssign("hport");
        String sqrtRoot = "";
        for( int j=0; j<nSDims; j++ ) {
          ahExpr[j][i] = ahCoeff.get(i).get(j, 0);
          arr   [j][i] = inEq > 0 ? (app.getAssign("V0") + "*" + app.getAssign("ah" + dirs[j]) + "/" + app.getAssign("hport") + "*" + phase) : "0";
          sqrtRoot += "+" + ahExpr[j][i] + "^2";
        }
        for( int j=0; j<nSDims; j++ )
          ahExpr[j][i] += "/sqrt(" + sqrtRoot + ")";
        jkg1e.append("-1*").appendVar(compAh).append("*").appendAssignOrZero("I0").append("/").appendAssign("wport");
      }

      // Lumped ports take Js from tangentialExpr; circuit ports use the expression built in jkg1e.
      if (isLport) {
        // setExprComponent replaces only entry i of each Js component. Lumped ports take it from
        // tangentialExpr and circuit ports from jkg1e.
        String[] temp = tangentialExpr(equPort, i);
        for (int j = 0; j < nSDims; j++)
          setExprComponent("Js" + dirs[j], sDimMax - 1, temp[j], i);

      } else {
        String[] temp = jkg1e.toArray();
        for (int j = 0; j < nSDims; j++)
          setExprComponent("Js" + dirs[j], sDimMax - 1, temp[j], i);

      }
    }

    // Global variables from the pair instance go to app.getVarData(), so both instances fill one
    // set.
    EmWaveMode v = (EmWaveMode)(inPair ? app.getVarData() : this);
    Iterator it = inportInfo.keySet().iterator();
    while (it.hasNext()) {
      String inportnum = (String)it.next();
      String[] params = (String[])inportInfo.get(inportnum);
      // The voltage S-parameters need the frequency domain, one inport and lumped ports only. The
      // driven port gets (Vport-Vin)/Vin and the others Vport/Vin. Example: Vport 0.3 on the
      // driven port with Vin 1 gives -0.7.
      if (!timeDependent && inportInfo.size() == 1 && justone) {
        v.addGlobalVar("Vin_port", "Port_voltage_level_for_the_inport", params[0]);
        v.setGlobalDimension("Vin_port", "voltage");
      }
      for (int i = 0; i < portnum.length; i++) {
        if (((FlIntList)portbnds.get(portnum[i])).size() > 0)  {
          if (!timeDependent && inportInfo.size() == 1 && justone) {
          String tmpvname = "S" + portnum[i] + inportnum;
          String tmpvexpr2 = app.getAssign("Vin_port");
          String tmpvexpr = "(" + lPortInfo.geomSuffix("Vport_" + portnum[i]) +
                            (inportnum.equals(portnum[i]) ? ("-(" + tmpvexpr2 + "))") : ")");
          v.addGlobalVar(tmpvname, "S-parameter#(" + tmpvname + ")", tmpvexpr + "/(" + tmpvexpr2 + ")");
          v.setGlobalDimension(tmpvname, "dimensionsless");
          v.addGlobalVar(tmpvname + "dB", "S-parameter_dB#(" + tmpvname + ")",
                      "20*log10(abs(" + tmpvexpr + "/(" + tmpvexpr2 + ")))");
          v.setGlobalDimension(tmpvname + "dB", "dimensionsless");
          }

          // Zport is Vport/Iport for each port with boundaries. It is added inside the loop over
          // inport keys, so nothing is added when no inport exists.
          String tmpvname = "Zport_" + portnum[i];
          String tmpvexpr = lPortInfo.geomSuffix("Vport_" + portnum[i]);
          String tmpvexpr2 = lPortInfo.geomSuffix("Iport_" + portnum[i]);

          v.addGlobalVar(tmpvname, "Port_impedance#" + portnum[i], tmpvexpr + "/" + tmpvexpr2);
          v.setGlobalDimension(tmpvname, "resistance");
        }
      }
    }

    // wport, hport and ah are defined for every boundary entry. Non-port entries keep the empty
    // strings from emptyStringArray.
    addVar("wport", sDimMax - 1,
           app.getCoeffDescr(sDimMax - 1, "wport"), wportExpr);
    setDimension("wport", sDimMax - 1, "length");
    addVar("hport", sDimMax - 1,
           app.getCoeffDescr(sDimMax - 1, "hport"), hportExpr);
    setDimension("hport", sDimMax - 1, "length");
    for (int j = 0; j < nSDims; j++) {
      addVar("ah" + dirs[j], sDimMax - 1, app.getCoeffDescr(sDimMax - 1, "ah") + "_x#" + dirs[j], ahExpr[j]);
      setDimension("ah" + dirs[j], sDimMax - 1, "dimensionsless");
    }

    addCoeffVar("eta_ref", sDimMax - 1,
                 app.getCoeffDescr(sDimMax - 1, "eta"),
                 app.getCoeffSpec(sDimMax - 1, "eta"), etaVal );
  }


  /**
   * Writes H0 for entry i as E0×n divided by Z_TE, Z_TM or, for any other mode type, Z_TEM. Each
   * component ends with / so that the impedance appended in the loop completes it.
   */
  private void addPlaneWaveEField(String[][] Hexpr, int i, String modetype, String[] dirs) {
    Hexpr[0][i] = "(" +
                  app.getAssign("n" + dirs[2]) + "*" + app.getAssign("E0" + dirs[1]) + "-" +
                  app.getAssign("n" + dirs[1]) + "*" + app.getAssign("E0" + dirs[2]) + ")/";
    Hexpr[1][i] = "(" +
                  app.getAssign("n" + dirs[0]) + "*" + app.getAssign("E0" + dirs[2]) + "-" +
                  app.getAssign("n" + dirs[2]) + "*" + app.getAssign("E0" + dirs[0]) + ")/";
    Hexpr[2][i] = "(" +
                  app.getAssign("n" + dirs[1]) + "*" + app.getAssign("E0" + dirs[0]) + "-" +
                  app.getAssign("n" + dirs[0]) + "*" + app.getAssign("E0" + dirs[1]) + ")/";

    for (int j1 = 0; j1 < nSDims; j1++) {
      if (modetype.equals("TE")) {
        Hexpr[j1][i] += app.getAssign("Z_TE");
      } else {if (modetype.equals("TM")) {
        Hexpr[j1][i] += app.getAssign("Z_TM");
      } else {Hexpr[j1][i] += app.getAssign("Z_TEM");}}
    }
  }

  /**
   * Writes E0 for entry i as n×H0 multiplied by the mode impedance. The trailing * is completed by
   * the loop.
   */
  private void addPlaneWaveHField(String[][] Eexpr, int i, String modetype, String[] dirs) {
    Eexpr[0][i] = "(" +
                  app.getAssign("n" + dirs[1]) + "*" + app.getAssign("H0" + dirs[2]) + "-" +
                  app.getAssign("n" + dirs[2]) + "*" + app.getAssign("H0" + dirs[1]) + ")*";
    Eexpr[1][i] = "(" +
                  app.getAssign("n" + dirs[2]) + "*" + app.getAssign("H0" + dirs[0]) + "-" +
                  app.getAssign("n" + dirs[0]) + "*" + app.getAssign("H0" + dirs[2]) + ")*";
    Eexpr[2][i] = "(" +
                  app.getAssign("n" + dirs[0]) + "*" + app.getAssign("H0" + dirs[1]) + "-" +
                  app.getAssign("n" + dirs[1]) + "*" + app.getAssign("H0" + dirs[0]) + ")*";

    for (int j1 = 0; j1 < nSDims; j1++) {
      if (modetype.equals("TE")) {
        Eexpr[j1][i] += app.getAssign("Z_TE");
      } else {if (modetype.equals("TM")) {
        Eexpr[j1][i] += app.getAssign("Z_TM");
      } else {Eexpr[j1][i] += app.getAssign("Z_TEM");}}
    }
  }

  /**
   * Accepts exactly two characters, each a single digit. Example: 12 gives m=1 and n=2, while 123
   * or 1a are reported as invalid mode numbers. Mode numbers above 9 cannot be expressed.
   */
  private int[] parseModeNumbers(String mn, int[] dport) throws FlException {
    if (mn.length() != 2)
      throwBoundaryError("Invalid_mode_number.",
          new String[] {"Mode_number"}, new String[] {mn}, dport);
    int m1 = 0, n1 = 0;
    try {
      m1 = Integer.parseInt(mn.substring(0, 1));
    } catch (NumberFormatException e) {
      throwBoundaryError("Invalid_mode_number.",
          new String[] {"Mode_number"}, new String[] {mn}, dport);
    }
    try {
      n1 = Integer.parseInt(mn.substring(1, 2));
    } catch (NumberFormatException e) {
      throwBoundaryError("Invalid_mode_number.",
          new String[] {"Mode_number"}, new String[] {mn}, dport);
    }
    return new int[] {m1, n1};
  }

  /**
   * Samples each edge at a quarter, a half and three quarters of eparams[1] minus eparams[0] and
   * reads the curvature there. A spread above 1 percent of the maximum is reported with errMsg.
   * Returns the radius 2/(max+min), for example 2 for curvatures of 0.5, together with the sample
   * arrays used by computeEdgeFrame.
   */
  private Object[] computeEdgeScaling(int[] dport, double[][] eparams, String s, int[] dport1, String errMsg) throws FlException {
    double[] ts0 = new double[3*dport.length];
    int[] ee = new int[3*dport.length];

    for (int j = 0; j < dport.length; j++) {
      ee[3*j] = dport[j];
      ee[3*j+1] = dport[j];
      ee[3*j+2] = dport[j];
      ts0[3*j]   = (eparams[1][dport[j]] - eparams[0][dport[j]])/4;
      ts0[3*j+1] = (eparams[1][dport[j]] - eparams[0][dport[j]])/2;
      ts0[3*j+2] = (eparams[1][dport[j]] - eparams[0][dport[j]])*3/4;

    }

    double[] curvature = fem.getGeomInfo().edgeCurvature(ee, ts0);
    double maxCurv = FlArrayUtil.max(curvature);
    double minCurv = FlArrayUtil.min(curvature);
    if (Math.abs(maxCurv - minCurv)/maxCurv > 0.01)
      throwBoundaryError(errMsg,
          new String[] {"Port_number"}, new String[] {s}, dport1);
    return new Object[] {new Double(2/(maxCurv + minCurv)), ee, ts0};
  }

  private String[][] computeEdgeFrame(int[] dport, int[] ee, double[] ts0, String[] dirs, double scale) throws FlException {
    // eDeriv is read as [coordinate][sample][order], where order 0 is a point and order 1 a
    // tangent. nm1 and nm2 are the point and the tangent at the first sample.
    double[][][] eDeriv = fem.getGeomInfo().edgeDeriv(ee, ts0, 1);
    double[] nm1 = new double[eDeriv.length], nm2 = new double[eDeriv.length];
    for (int j = 0; j < eDeriv.length; j++) {
      nm1[j] = eDeriv[j][0][0];
      nm2[j] = eDeriv[j][0][1];
    }
    // offsetv is the sample offset from the first point with the largest norm. Together with the
    // tangent it fixes the plane of the arc.
    double[] offsetv = new double[nm1.length];
    for (int j = 0; j < dport.length; j++) {
      double[] offs1 = new double[nm1.length];
      for (int j1 = 0; j1 < nm1.length; j1++) {
        offs1[j1] = eDeriv[j1][j][0] - nm1[j1];
      }
      if (FlArrayUtil.norm(offs1) > FlArrayUtil.norm(offsetv)) {
        offsetv = offs1;
      }
    }

    // prp2 is nm2×offsetv, across the arc's plane, and radv is prp2×nm2, in the plane across the
    // tangent. The centre P1 is the first point moved by scale along radv.
    double[] prp2 = new double[nm1.length];
    FlArrayUtil.cross(nm2, offsetv, prp2, true);
    double[] radv = new double[nm1.length];
    FlArrayUtil.cross(prp2, nm2, radv, false);
    // Center point
    double[] P1 = new double[nm1.length];
    for (int j = 0; j < P1.length; j++)
      P1[j] = nm1[j] + scale*radv[j];
    String[] rp = new String[dirs.length];
    for (int j1 = 0; j1 < dirs.length; j1++)
      rp[j1] = dirs[j1] + "-" + P1[j1];

    // The radial unit vector normalizes position minus centre. The second unit vector normalizes
    // prp2×(position minus centre), the direction around the axis.
    String[] radv1 = FlApiUtil.cross(new String[] {String.valueOf(prp2[0]), String.valueOf(prp2[1]), String.valueOf(prp2[2])}, rp);
    String[] nm1N = FlApiUtil.normalize(rp);
    String[] nm2N = FlApiUtil.normalize(radv1);

    String dotrad = "(";
    double[] rp2 =  new double[dirs.length];
    String[] rp1 = new String[dirs.length];
    String rad = "sqrt(";
    for (int j1 = 0; j1 < dirs.length; j1++) {
      if (j1 > 0) {
        rad += "+";
        dotrad += "+";
      }
      rad += "(" + dirs[j1] + "-" + P1[j1] + ")^2";
      dotrad += "(" + dirs[j1] + "-" + P1[j1] + ")*" + (nm1[j1] - P1[j1]);
      rp2[j1] += (nm1[j1] - P1[j1]);
      rp1[j1] = dirs[j1] + "-" + P1[j1];
    }
    rad += ")"; dotrad += ")";
    String[] r1p1 = FlApiUtil.cross(new String[] {String.valueOf(nm1[0] - P1[0]), String.valueOf(nm1[1] - P1[1]), String.valueOf(nm1[2] - P1[2])}, rp1);
    String r1p1n = "";
    for (int j1 = 0; j1 < dirs.length; j1++) {
      if (j1 > 0) r1p1n += "+";
      r1p1n +=  "(" + r1p1[j1] + ")*" + (prp2[j1]);
    }

    // theta is the acos angle between (position minus centre) and (first point minus centre). It
    // is signed by whether their cross product points along prp2. Example: a point a quarter turn
    // away gives acos(0), which is pi/2.
    String theta =  "sign(" + r1p1n + ")*acos(" + dotrad + "/((" + rad + ")*(" + FlArrayUtil.norm(rp2) + ")))";
    return new String[][]{{rad}, {theta}, nm1N, nm2N};
  }

  /**
   * Reports no second-derivative variables, because a new boolean array is all false.
   */
  protected boolean[] addDerivativeDerivativeVariable(String[] fn) {
    return new boolean[fn.length];
  }

  /**
   * Keeps the parent's flags but clears the last variable's derivative flag when gauge fixing is
   * off.
   */
  protected boolean[] addDerivativeVariable(String[] fn) {
    boolean[] ret = super.addDerivativeVariable(fn);
    if (! ((GaugeConstraints)app).gaugeFixing())
        ret[fn.length - 1] = false;
    return ret;
  }

  /**
   * Only the first three boundary dimension names are used for time derivatives.
   */
  protected String[] getBoundaryDimForTimeDerivatives() {
    String[] bndDim = getEqu(app.getSDimMax() - 1).dimCompute();
    if (bndDim.length > 3) {
      String[] ret = new String[3];
      for (int j = 0; j < 3; j++)
        ret[j] = bndDim[j];
      return ret;
    }
    return bndDim;
  }

  /**
   * Splits the outer edges into the loop containing the first edge (ea) and all others (es), and
   * reports a non-coaxial port when either is empty. Both sets are measured with
   * computeEdgeScaling, the frame is built on the larger radius, and the result ends with both
   * radii in ea, es order.
   */
  private Object[] findCoaxialEdges(FlIntList bndflags, int[] dport, String s, GeomAdj adj, double[][] eparams) throws FlException {
    String[] dirs = sDim.sDimCompute();
    int[] faces = bndflags.toArray();
    boolean[] t = new boolean[faces.length];
    t[0] = true;
    // Adjacency queries go between entities one and two dimensions below the space dimension. The
    // walk moves from a vertex to the next edge in bndflags, then to that edge's other vertex,
    // until it reaches the start vertex again.
    int[] vv = adj.getAdjacent(nSDims-2, nSDims-3, faces[0]);

    // Mark the edges of the loop that contains the first edge
    if (vv.length > 1) {
        int v1 = vv[0];
        int v  = vv[0];
        int v2 = -1;
        int f  = faces[0];

        while (v2 != v1) {
            int[] ff = adj.getAdjacent(nSDims-3, nSDims-2, v);
            int fn = -1;
            for( int j=0; j<ff.length; j++ ) {
                fn = bndflags.indexOf(ff[j]);
                if(ff[j] != f && fn > -1) {
                    f = ff[j];
                    break;
                }
            }
            t[fn] = true;
            int[] fv = adj.getAdjacent(nSDims-2, nSDims-3, f);
            v2 = fv[0] == v ? fv[1] : fv[0];
            v = v2;
        }
    }
    FlIntList ea = new FlIntList();
    FlIntList es = new FlIntList();
    for( int j=0; j<t.length; j++ ) {
        if (t[j])
            ea.add(faces[j]);
        else
            es.add(faces[j]);
    }

    if (ea.size() == 0 || es.size() == 0)
        throwBoundaryError("Port_is_not_coaxial.",
                new String[] {"Port_number"}, new String[] {s}, dport);
    Object[] info = computeEdgeScaling(ea.toArray(), eparams, s, dport, "Port_is_not_coaxial.");
    Object[] info2 = computeEdgeScaling(es.toArray(), eparams, s, dport, "Port_is_not_coaxial.");
    double scale1 = ((Double)(info[0])).doubleValue();
    double scale2 = ((Double)(info2[0])).doubleValue();
    double maxScale = Math.max(scale1, scale2);
    String[][] frame = computeEdgeFrame( scale1 > scale2 ?
                                          ea.toArray() : es.toArray(),
                                          scale1 > scale2 ?
                                          (int[])info[1] : (int[])info2[1],
                                          scale1 > scale2 ?
                                          (double[])info[2] : (double[])info2[2],
                                          dirs, maxScale);
    return new Object[] {frame, ea, es, new double[] {scale1, scale2}};
  }

 /**
  * Walks the boundary loop and marks a corner where the cosine between the incoming and outgoing
  * chords is below 0.1. Example: a right angle gives 0 and is a corner; a straight join gives 1
  * and is not. twodcpv records, per edge, the corner count so far modulo 4. The walk stops back at
  * the start or after more than four corners.
  */
 private FlIntList[] findPortCorners(FlIntList bndflags, ApplEqu equPort, GeomAdj adj, double[][] qveCoo) {
      FlIntList twod = new FlIntList();
      // Find corners
      FlIntList twodcpv = new FlIntList(new int[bndflags.size()]);

      int[] vv = adj.getAdjacent(nSDims-2, nSDims-3, bndflags.get(0));
      int vx1 = vv[1], v1 = vv[0], vx = vv[1];
      int vnext = -1;
      int face = bndflags.get(0);
      while (vnext != vx1) {
          twodcpv.set(bndflags.indexOf(face), twod.size() % 4);
          vv = adj.getAdjacent(nSDims-3, nSDims-2, vx);
          for( int j=0; j<vv.length; j++ )
              if (vv[j] != face && bndflags.contains(vv[j])) {
                  face = vv[j];
                  break;
              }
          vv = adj.getAdjacent(nSDims-2, nSDims-3, face);
          vnext = vv[0] == vx ? vv[1] : vv[0];
          double dl1 = 0, dl2 = 0, dl3 = 0;
          for( int j=0; j<nSDims; j++ ) {
              // Direction vectors of the edges meeting at the vertex
              double c1 = (qveCoo[j][vx]     - qveCoo[j][v1]);
              double c2 = (qveCoo[j][vnext]  - qveCoo[j][vx]);
              dl1 += c1*c1;
              dl2 += c2*c2;
              dl3 += (c1)*(c2);
          }

          if( dl3/(Math.sqrt(dl1)*Math.sqrt(dl2)) < 0.1)
              twod.add(vx);

          v1 = vx;
          vx = vnext;

          if (twod.size() > 4)
              break;
      }
      return new FlIntList[] {twod, twodcpv};
  }

    /**
     * Marks a corner wherever hasEmBoundaryCoeff flips between consecutive edges of the loop. The
     * keys are shifted by one when the first edge lacks the coefficient. The step counter t ends
     * the walk after one more step than there are edges.
     */
    private FlIntList[] findPortCorners(FlIntList bndflags, ApplEqu equPort, GeomAdj adj, double[][] qveCoo, FlIntList twod1) {
        FlHashMap twod = new FlHashMap();
        // Find corners
        FlIntList twodcpv = new FlIntList(new int[bndflags.size()]);

        int face = bndflags.get(0);
        int[] vv = adj.getAdjacent(nSDims-2, nSDims-3, face);
        int vx1 = vv[1];
        int vx = vv[1];
        boolean sgn = hasEmBoundaryCoeff(equPort, adj, face, twod1);
        int twodoffs = sgn ? 0 : 1;
        int t=-1;
        do {
            t++;
            if( t > bndflags.size() )
                break;
            twodcpv.set(bndflags.indexOf(face), (twodoffs + twod.size()) % 4);
            vv = adj.getAdjacent(nSDims-3, nSDims-2, vx);
            for( int j=0; j<vv.length; j++ )
                if (vv[j] != face && bndflags.contains(vv[j])) {
                    face = vv[j];
                    break;
                }

            if (sgn ^ hasEmBoundaryCoeff(equPort, adj, face, twod1)) {
                // Corner where the boundary condition changes
                twod.put( new Integer((twodoffs + twod.size()) % 4), new Integer(vx));
                sgn = !sgn;
            }

            vv = adj.getAdjacent(nSDims-2, nSDims-3, face);
            vx = vv[0] == vx ? vv[1] : vv[0];
        } while (twod.size() <= 4 && vx != vx1);

        // Corners are placed by key modulo the number found. Example: with four corners, keys 1,
        // 2, 3, 0 fill slots 1, 2, 3, 0, so the returned order follows the key positions.
        Iterator it = twod.keySet().iterator();
        FlIntList twodcp = new FlIntList(new int[twod.size()]);
        while(it.hasNext()) {
            Integer val = (Integer)it.next();
            twodcp.set(val.intValue()%twod.size(), ((Integer)twod.get(val)).intValue());
        }
        return new FlIntList[] {twodcp, twodcpv};
    }

}
