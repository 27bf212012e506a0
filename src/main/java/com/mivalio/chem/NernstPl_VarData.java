/*
 * Builds the expression strings for the derived variables of a Nernst-Planck transport mode and
 * registers them through the inherited addVar and addCoeffVar. In mode.getDim(), entry 0 is the
 * electric potential and every later entry is a species concentration. The constructor first fills
 * a table of per-component gradient and flux expressions for each species. It then turns that
 * table into flux magnitudes with getSFlux and into boundary normal projections with getBFlux. The
 * first species' concentration and gradient are defined from the other species through charge
 * balance. The remaining public methods read the stored mode and dimension fields to list variable
 * names for plots and to describe the dependent variables.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

public class NernstPl_VarData extends RelVariableData  {

  /* Variables of the Nernst-Planck application mode */

  private ChemApplMode mode;
  /**
   * Space-dimension object of the mode; its sDimCompute() supplies the coordinate suffixes
   * appended to variable names, and getRadialAxis() gives the axisymmetry factor that multiplies
   * beta and da.
   */
  private SDim sDim;
  /**
   * Space dimension of the full domain; domain variables are registered with this value and
   * boundary variables with sDimMax - 1.
   */
  private int sDimMax;

  /**
   * Registers every variable in the constructor, so the order of the addVar calls below is the
   * order in which the variables are defined.
   */
  public NernstPl_VarData(Fem fem, ChemApplMode chemMode, Anisotropy anisotropy, boolean isTimeDep) {
    super(fem, chemMode, isTimeDep);
    mode = chemMode;
    sDim = chemMode.getSDim();
    sDimMax = chemMode.getSDimMax();
    // nSDims equals sDimMax, so equ holds the domain coefficients and equ_var, one dimension
    // lower, holds the boundary coefficients.
    int nSDims = sDimMax;
    int ndim = mode.getDim().length;
    String[] sNames = sDim.sDimCompute();
    String[] ssNames = new String[] { "u", "v", "w" };
    ApplEqu equ = getEqu(nSDims);
    ApplEqu equ_var = getEqu(nSDims - 1);
    int nisotherm = equ.length();
    int nreac = equ_var.length();
    String axSym = mode.getSDim().getRadialAxis();
    boolean isPseudo = mode.isPseudo();
    // Entries 0-6 of fn are variable base names (grad, dflux, cflux, tflux and their normal
    // forms); entries 7-13 are the matching description labels.
    String[] fn = getFluxNames(mode);
    String grad = fn[0];
    String dflux = fn[1];
    String cflux = fn[2];
    String tflux = fn[3];
    String ndflux = fn[4];
    String ncflux = fn[5];
    String ntflux = fn[6];
    String concGrad = fn[7];
    String diffFlux =  fn[8];
    String convFlux =  fn[9];
    String totalFlux = fn[10];
    String normDiffFlux = fn[11];
    String normConvFlux = fn[12];
    String normTotalFlux = fn[13];


    // Indexed as [species - 1][quantity][space component]; species 1 is getDim()[1], because index
    // 0 of getDim() is the potential.
    String[][][] subexpr = new String[ndim - 1][5][sDimMax];
    // 0: grad
    // 1: diff
    // 2: conv
    // 3: mflux
    // 4: tflux
    String[][] Ngrad = new String[ndim - 1][sDimMax];
    // some of the base class variables
    // NB: because of the call to addVarData it inserts
    // its variable before the rest.
    String[] diso = FlApiUtil.emptyStringArray(ndim - 1);
    // diso receives only the concentration names, skipping the potential at index 0.
    System.arraycopy(mode.getDim(), 1, diso, 0,
                     ndim - 1);
    anisotropy.addVarData(this, equ, mode,
                          sNames, sDimMax, ndim - 1, nSDims,
                          diso);

    String Dts = new String();
    String D = "D";
    // General expressions
    for (int i = 1; i < ndim; i++) { // Concentration dim
      String C = mode.getDim()[i];
      for (int k = 0; k < nSDims; k++) {
        // Concentration gradients
        subexpr[i - 1][0][k] = mode.getAssign(C + sNames[k]);
        for (int kk = 0; kk < nSDims; kk++) {
          Dts = sNames[k] + sNames[kk];
          // With one space dimension the diffusion coefficient carries no tensor suffix, so D_c is
          // used instead of a component pair such as D plus two suffixes.
          if (nSDims == 1)
            Dts = "";

          // The first term starts the string and later terms append. In 2D, component x gets
          // -D(xx)_c*c_x - D(xy)_c*c_y, which is the x row of the diffusion tensor times the
          // gradient.
          if (kk == 0) {
            subexpr[i - 1][1][k] = "-" + mode.getAssign(D + Dts + "_" + C) + "*" + mode.getAssign(C + sNames[kk]);
          }
          else {
            subexpr[i - 1][1][k] += "-" + mode.getAssign(D + Dts + "_" + C) + "*" + mode.getAssign(C + sNames[kk]);
          }
        }
        // Convective flux component k is c times velocity component k; ssNames maps k = 0, 1, 2 to
        // u, v, w.
        subexpr[i - 1][2][k] = mode.getAssign(C) + "*" + mode.getAssign(ssNames[k]);
        Ngrad[i - 1][k] = mode.getAssign(ssNames[k]);
        // Migration flux
        String u = "um";
        String z = "z";
        // V is the name of the potential derivative along axis k: the potential name followed by
        // the coordinate suffix.
        String V = mode.getDim()[0] + sNames[k];
        // Electrophoretic flux is -z_c*um_c*F*c*dV/dk, which is migration of charged species in
        // the potential gradient.
        subexpr[i - 1][3][k] = "-" + mode.getAssign(z + "_" + C) + "*"
           + mode.getAssign(u + "_" + C) + "*"
           + mode.getAssign("F") + "*" + mode.getAssign(C) + "*" + V;
        String aux = "_" + sNames[k];
        // In 1D, flux variables are named without a component suffix, so the total flux refers to
        // dflux_c rather than dflux_c_x.
        if (nSDims == 1)
          aux = "";

        // Total  flux :  dflux + cflux + mflux
        subexpr[i - 1][4][k] = mode.getAssign(dflux + "_" + C + aux);
        // Pseudo mode has no convective flux variable, so the total flux is then only the
        // diffusive plus electrophoretic parts.
        if (!isPseudo)
          subexpr[i - 1][4][k] += "+" + mode.getAssign(cflux + "_" + C + aux);
        subexpr[i - 1][4][k] += "+" + mode.getAssign("mflux" + "_" + C + aux);

        // Migration contribution to the convective field
        Ngrad[i - 1][k] += "-" + mode.getAssign(z + "_" + C) + "*"
           + mode.getAssign(u + "_" + C) + "*"
           + mode.getAssign("F")
           + "*" + V;
      }
    }
    // The following variables are NOT scalar variables:
    // * the concgrad
    // * the dflux
    // * the cflux
    // But to make it easy we make their components scalar variables.
    // These are the ones we gonna define (well the rest as well).
    FlStringList efl = new FlStringList(new String[] {fn[0], fn[1], fn[2], fn[3]});
    // Inserting mflux at index 3 gives [grad, dflux, cflux, mflux, tflux], which matches subexpr
    // quantity indices 0 through 4.
    efl.insert(3, "mflux");

    // sfl holds magnitudes per species and quantity. bnsfl holds n·flux boundary projections with
    // the same indexing.
    String[][] sfl = getSFlux(mode, efl.toArray(), subexpr);
    String[][] bnsfl = getBFlux(mode, efl.toArray(), subexpr);

    String cexpr = "", csexpr;
    String[] cCompexpr = FlApiUtil.emptyStringArray(sDimMax);
    // Calculate reconstructed concentrations
    for (int i = 2; i < ndim; i++) { // Concentration dim
      // Charge balance sum(z_i*c_i) = 0 gives c_1 = -sum over i >= 2 of z_i/z_1*c_i. Each species
      // from index 2 adds one such term.
      csexpr = "-" + mode.getAssign("z" + "_" + mode.getDim()[i]) + "/"
         + mode.getAssign("z" + "_" + mode.getDim()[1]) + "*"
         + mode.getDim()[i];
      cexpr += csexpr;
      for (int k = 0; k < sDimMax; k++) { // Component dim
        // Appending the coordinate suffix to the trailing species name turns c_i into its
        // derivative, so cCompexpr[k] is the gradient component of the reconstructed first
        // species.
        cCompexpr[k] += csexpr + sNames[k];
      }
    }

    String normgrad = "sqrt(";
    String normcurrent = "sqrt(";
    // Current density components
    for (int compI = 0; compI < sDimMax; compI++) {
      normgrad += "+" + mode.getDim()[0] + sNames[compI] + "^2";
      // The current density is assembled per component by getCurrentDensityExprs, and its
      // magnitude is built from those component variables.
      normcurrent += "+" + "(" + mode.getAssign("J_" + sNames[compI]) + ")^2";
      addVar("J_" + sNames[compI], sDimMax, "Current_density_x#" + sNames[compI],
             new String[] {getCurrentDensityExprs(mode, subexpr)[compI]});
    }
    // With more than one space dimension, gradV and J are Euclidean norms. In 1D they are the
    // single component directly.
    if (sDimMax > 1) {
      addVar("gradV", sDimMax, "Potential_gradient", new String[] {normgrad + ")"});
      addVar("J", sDimMax, "Current_density", new String[] {normcurrent + ")"});
    }
    else {
      addVar("gradV", sDimMax, "Potential_gradient", new String[] { mode.getDim()[0] + sNames[0] });
      addVar("J", sDimMax, "Current_density", new String[] {
             getCurrentDensityExprs(mode, subexpr)[0]});
    }

    // kappa = F^2 * sum over species of z_i^2*c_i*um_i, the conductivity implied by the migration
    // term.
    String kappaExpr = mode.getAssign("F") + "^2" + "*"
       + "(";
    for (int i = 1; i < ndim; i++) { // Concentration dim
      kappaExpr += "+" + equ.getAssign("z" + "_" + mode.getDim()[i]) + "^2"
         + "*" + mode.getDim()[i] + "*"
         + equ.getAssign("um" + "_" + mode.getDim()[i]);
    }
    kappaExpr += ")"
       ;
    addVar("kappa", sDimMax, "Ionic_conductivity", new String[] {kappaExpr});

    // Normal flux to boundary
    String nJExpr = "";
    // nJ is the normal current n·J. In 1D aNames stays empty, so it reads nx*(J).
    for (int compI = 0; compI < sDimMax; compI++) {
      String aNames = "";
      if (sDimMax > 1) {
        aNames = "_" + sNames[compI];
      }
      nJExpr += "+" + mode.getAssign("n" + sNames[compI]) + "*" +
         "("
         + mode.getAssign("J" + aNames) + ")"
         ;
    }
    // Registered one dimension lower because it is a boundary quantity.
    addVar("nJ", sDimMax - 1, "Current_density", new String[] {nJExpr});

    // loop over concentrations again!
    for (int i = 1; i < ndim; i++) { // Concentration dim
      String C = mode.getDim()[i];
      // first the vector plots
      if (sDimMax > 1) {
        // Per-component vector variables exist only in 2D and 3D; in 1D the scalar variables below
        // already carry the single component.
        for (int k = 0; k < sDimMax; k++) { // Component dim
          String Ccomp = C + "_" + sNames[k];
          // Concentration total gradient
          addVar(grad + "_" + Ccomp, sDimMax, concGrad + "_Cx#"
                 + C + ", " + sNames[k],
                 new String[] {subexpr[i - 1][0][k]});
          // Concentration diffusive flux
          addVar(dflux + "_" + Ccomp, sDimMax, diffFlux + "_Cx#"
                 + C + ", " + sNames[k],
                 new String[] {subexpr[i - 1][1][k]});
          // Concentration convective flux
          if (!isPseudo) {
            addVar(cflux + "_" + Ccomp, sDimMax, convFlux + "_Cx#"
                   + C + ", " + sNames[k],
                   new String[] {subexpr[i - 1][2][k]});
          }
          // Species electrophoretic flux
          addVar("mflux" + "_" + Ccomp, sDimMax, "Electrophoretic_flux_Cx#"
                 + C + ", " + sNames[k],
                 new String[] {subexpr[i - 1][3][k]});
          addVar(tflux + "_" + Ccomp, sDimMax, totalFlux + "_Cx#"
                 + C + ", " + sNames[k],
                 new String[] {subexpr[i - 1][4][k]});

          // Only species 1 gets its gradient components redefined here, from the charge-balance
          // reconstruction.
          if (i == 1) {
            addVar( (C + sNames[k]), sDimMax, concGrad + "_Cx#" + C + ", " + sNames[k],
                   new String[] {cCompexpr[k]});
          }
        }
      }

      // and scalar plots
      if (i == 1 && sDimMax == 1) {
        // The 1D counterpart of the reconstruction above, because the vector branch is skipped
        // when sDimMax is 1.
        addVar( (C + sNames[0]), sDimMax, concGrad + "_Cx#"
               + C + ", " + sNames[0],
               new String[] {cCompexpr[0]});
      }
      if (!isPseudo) {
        // Convective field components
        for (int k = 0; k < sDimMax; k++) { // Component dim
          // Convective field beta is the drift velocity Ngrad, scaled by the axisymmetry factor
          // axSym.
          addVar("beta" + "_" + C + "_" + sNames[k], sDimMax, "Convective_field_Cx#"
                 + C + ", " + sNames[k],
                 new String[] {axSym + "*(" + Ngrad[i - 1][k] + ")"});
        }
      }
      // Total concentration gradient
      addVar(grad + "_" + C, sDimMax, concGrad + "_C#" + C,
             new String[] {sfl[i - 1][0]});
      // Diffusive mass flux
      addVar(dflux + "_" + C, sDimMax, diffFlux + "_C#" + C,
             new String[] {sfl[i - 1][1]});
      // Convective mass flux
      if (!isPseudo) {
        addVar(cflux + "_" + C, sDimMax, convFlux + "_C#" + C,
               new String[] {sfl[i - 1][2]});
      }
      // Species electrophoretic flux
      addVar("mflux" + "_" + C, sDimMax, "Electrophoretic_flux_C#" + C,
             new String[] {sfl[i - 1][3]});

      // Index of the total flux in sfl and bnsfl, following the efl order [grad, dflux, cflux,
      // mflux, tflux].
      int tfluxI = 4;
      // Total mass flux
      addVar(tflux + "_" + C, sDimMax, totalFlux + "_C#" + C,
             new String[] {sfl[i - 1][tfluxI]});
      // Cell Peclet number
      String Pe;
      if (!isPseudo) {
        // Cell Peclet number = h*|beta|/Dm_c, with |beta| built from the beta component variables
        // registered above. It is defined only when beta exists, that is, when the mode is not
        // pseudo.
        Pe = "h*sqrt(";
        for (int k = 0; k < sDimMax; k++) {
          String beta = "beta_" + C + "_" + sNames[k];
          Pe += "+" + mode.getAssign(beta) + "^2";
        }
        Pe += ")/" + mode.getAssign("Dm_" + C);
        addVar("cellPe_" + C, sDimMax, "Cell_Peclet_number_C#" + C,
               new String[] {Pe});
      }
      // Reconstructed concentration of the first species
      if (i == 1) {
        // The first species' concentration is defined by the charge-balance expression built
        // above, not by its own field.
        addVar(C, sDimMax, "Concentration_C#" + C,
               new String[] {cexpr});
      }
      // Mean diffusion coefficient
      if (!isPseudo) {
        // The false flag selects the Nernst-Planck form of ChemVarData's mean-diffusion
        // expression.
        addVar("Dm_" + C, sDimMax, "Mean_diffusion_coefficient_C#" + C,
               new String[] {ChemVarData.getDmExpr(mode, "_" + C, sNames, D,
                                       Ngrad[i - 1], axSym, false /* Nernst-Planck */)});
      }
      // Equation residuals and time scale factor
      if (!isPseudo && i != 1) {
        String aSub = "_" + C;
        String[] res = ChemVarData.getEquExpr(mode, C, aSub, sNames, D,
           Ngrad[i - 1], "R", axSym, false /* Nernst-Planck */);
        addVar("res" + "_" + C, sDimMax, "Equation_residual_for_C#" + C,
               new String[] {res[0]});
        addVar("res_sc" + "_" + C, sDimMax, "Shock_capturing_residual_for_C#" + C,
               new String[] {res[1]});
        addVar("da" + "_" + C, sDimMax, "Total_time_scale_factor_C#" + C,
               new String[] {axSym + "*(" +
               mode.getAssign("Dts" + "_" + C) + ")"});
      }
      /*
       * Now for normal expressions.
       * The following variables are NOT scalar variables:
       * * the normal diffusive flux
       * * the convective flux
       * * the electrophoretic flux
       * and the normal total flux.
       * But to make it easy we make their
       * components scalar variables. These are the ones we gonna define
       * (well the rest as well).
       */
      addVar(ndflux + "_" + C, sDimMax - 1, normDiffFlux + "_C#" + C,
             new String[] {bnsfl[i - 1][1]});
      // Normal convective flux, like its domain counterpart, is defined only outside pseudo mode.
      if (!isPseudo) {
        addVar(ncflux + "_" + C, sDimMax - 1, normConvFlux + "_C#" + C,
               new String[] {bnsfl[i - 1][2]});
      }
      addVar("nmflux" + "_" + C, sDimMax - 1, "Normal_electrophoretic_flux_C#" + C,
             new String[] {bnsfl[i - 1][3]});
      addVar(ntflux + "_" + C, sDimMax - 1, normTotalFlux + "_C#" + C,
             new String[] {bnsfl[i - 1][tfluxI]});

      FlStringList names = new FlStringList();
      FlStringList descr = new FlStringList();
      // Coefficient names and descriptions are kept in parallel lists. Dts leads only outside
      // pseudo mode, so the lists hold four or three entries.
      if (!isPseudo) {
        names = new FlStringList(new String[] {"Dts"});
        descr = new FlStringList(new String[] {"Time_scaling_coefficient"});
      }
      names.add("R");
      descr.add("Reaction_rate");
      names.addAll(new String[] {"um", "z"});
      descr.addAll(new String[] {"Mobility", "Charge_number"});

      // Coefficient variables
      String[] exprVals;
      for (int coeff = 0; coeff < names.size(); coeff++) {
        exprVals = new String[nisotherm];
        for (int n = 0; n < nisotherm; n++) {
          // For each entry of the domain equation set, this reads the value of the current
          // coefficient for species i (index i - 1).
          exprVals[n] = equ.get(names.get(coeff)).get(n).get(i - 1);
        }
        addCoeffVar( (names.get(coeff) + "_" + C), sDimMax, descr.get(coeff) + "_" + C,
                    mode.getCoeffSpec(nSDims, names.get(coeff)), exprVals);
      }
      String[] Nflux, c0flux;
      Nflux = new String[nreac];
      c0flux = new String[nreac];
      for (int n = 0; n < nreac; n++) {
        // The boundary arrays list only species from index 2 onward, so species i reads index i -
        // 2.
        if (i > 1) {
          c0flux[n] = equ_var.get("c0").get(n).get(i - 2);
          Nflux[n] = equ_var.get("N").get(n).get(i - 2);
        }
        else {
          // For the first species, the boundary concentration follows from charge balance on the
          // other species' c0 values: c0_1 = -sum(z_i*c0_i)/z_1. Every boundary entry reuses the
          // value built for entry 0.
          if (n == 0) {
            String c0expr = "(";
            String[] m = mode.getDim();
            for (int cdim = 2; cdim < ndim; cdim++) {
              c0expr += "-" + equ.getAssign("z" + "_" + m[cdim])
                 + "*" + equ.getAssign("c0" + "_" + m[cdim]);
            }
            c0expr += ")" + "/" + equ.getAssign("z"+ "_" + C);
            c0flux[n] = c0expr;
          }
          else {
            c0flux[n] = c0flux[0];
          }
        }
      }
      // Boundary coefficient variables use nSDims - 1, the dimension of the boundary.
      addCoeffVar("N" + "_" + C, sDimMax - 1, "Inward_flux_" + C,
                  mode.getCoeffSpec(nSDims - 1, "N"), Nflux);
      addCoeffVar("c0" + "_" + C, sDimMax - 1, "Concentration_" + C,
                  mode.getCoeffSpec(nSDims - 1, "c0"), c0flux);
    }
  }

  /**
   * Returns vector plot groups, mapping each description label to its per-component variable
   * names. Groups are produced only at the full space dimension with more than one component;
   * otherwise an empty Variables is returned.
   */
  public Variables getVectorPlotData(int nSDims) {
    Variables v = new Variables();
    boolean isPseudo = mode.isPseudo();
    String[] fn = getFluxNames(mode);
    String dflux = fn[1];
    String cflux = fn[2];
    String tflux = fn[3];
    String concGrad = fn[7];
    String diffFlux = fn[8];
    String convFlux = fn[9];
    String totalFlux = fn[10];
    int sDim = nSDims; // scalar dims
    if ((sDim == sDimMax) && (sDimMax != 1)) {
      int nDims = mode.getDim().length;
      String[] sArr = this.sDim.sDimCompute();
      String[] varName = new String[sDim];
      FlStringList names = new FlStringList();
      FlStringList basenames = new FlStringList(); // flux names
      // names and basenames grow in step, with four entries per species in pseudo mode and five
      // otherwise. The gradient base name is the bare concentration name, so its components are
      // the concentration derivatives.
      for (int c = 1; c < nDims; c++) {
        String CComp = mode.getDim()[c];
        names.add(concGrad + "_C#" + CComp);
        basenames.add(CComp);
        names.add(diffFlux + "_C#" + CComp);
        basenames.add(dflux + "_" + CComp + "_");
        if (!isPseudo) {
          names.add(convFlux + "_C#" + CComp);
          basenames.add(cflux + "_" + CComp + "_");
        }
        names.add("Electrophoretic_flux_C#" + CComp);
        basenames.add("mflux" + "_" + CComp + "_");
        names.add(totalFlux + "_C#" + CComp);
        basenames.add(tflux + "_" + CComp + "_");
      }

      for (int compI = 0; compI < sDim; compI++) {
        varName[compI] = mode.getDim()[0] + sArr[compI];
      }
      v.set("Potential_gradient", varName.clone());
      // number of flux names per species
      int bname = basenames.size() / (nDims - 1);

      // Example: two species, not pseudo. That gives 10 entries and bname 5, so species 2's total
      // flux sits at (2 - 1)*5 + 4 = 9.
      for (int j = 0; j < bname; j++) {
        for (int cDim = 1; cDim < nDims; cDim++) {
          for (int compI = 0; compI < sDim; compI++) { // over space dims
            varName[compI] = basenames.get( (cDim - 1) * bname
                                         + j) + sArr[compI];
          }
          // varName is reused across iterations, so each group is stored as a clone; otherwise
          // every group would share the last names written.
          v.set(names.get( (cDim - 1) * bname + j), varName.clone());
        }
      }

      for (int compI = 0; compI < sDim; compI++) {
        varName[compI] = "J_" + sArr[compI];
      }
      v.set("Current_density", varName.clone());
    }
    return v;
  }

  /**
   * Defaults the vector plot to the total flux of the first species at the full dimension, and
   * returns null for lower dimensions.
   */
  public String getVectorPlotDefaults(int nSDims) {
    if (nSDims == sDimMax) {
      String C = mode.getDim()[1];
      String[] fn = getFluxNames(mode);
      String totalFlux = fn[10];
      return totalFlux + "_C#" + C;
    }
    else {
      return null;
    }
  }

  /**
   * Collects the scalar plot names per species for the domain (nSDims == sDimMax) or for the
   * boundary (nSDims == sDimMax - 1). Any other dimension yields only the concentration names and
   * the potential.
   */
  public String[] getScalarPlotNames(int nSDims) {
    FlStringList names = new FlStringList();
    boolean isPseudo = mode.isPseudo();
    String[] fn = getFluxNames(mode);
    String grad = fn[0];
    String dflux = fn[1];
    String cflux = fn[2];
    String tflux = fn[3];
    String ndflux = fn[4];
    String ncflux = fn[5];
    String ntflux = fn[6];


    for (int i = 1; i < mode.getDim().length; i++) {
      String C = mode.getDim()[i];
      names.add(C);
      if (nSDims == sDimMax) {
        names.add(grad + "_" + C);
        names.add(dflux + "_" + C);
        if (! (isPseudo)) {
          names.add(cflux + "_" + C);
        }
        names.add("mflux" + "_" + C);
        names.add(tflux + "_" + C);
        if ( ( (! (isPseudo)))) {
          names.add("cellPe" + "_" + C);
        }
      }
      else if (nSDims == sDimMax - 1) {
        /* normal fluxes */
        names.add(ndflux + "_" + C);
        if (! (isPseudo)) {
          names.add(ncflux + "_" + C);
        }
        names.add("nmflux" + "_" + C);
        names.add(ntflux + "_" + C);
      }
    }

    // The list is sorted with the species count. The potential is then put at the front and gradV
    // goes at position getDim().length: with two species, index 3.
    FlStringList ans = ChemVarData.sortScalarPlotNames(names, mode.getDim().length - 1);
    ans.insert(0, mode.getDim()[0]);
    if (nSDims == sDimMax) {
      ans.insert(mode.getDim().length, "gradV");
      ans.add("J");
      ans.add("kappa");
    }
    else if (nSDims == sDimMax - 1) {
      ans.add("nJ");
    }
    return ans.toArray();
  }

  /**
   * The potential, getDim()[0], is the default scalar plot for any dimension.
   */
  public String getScalarPlotDefaults(int nSDims) {
    return mode.getDim()[0];
  }

  /**
   * Labels the potential with the voltage dimension and each concentration with the concentration
   * dimension, then sets the weak-constraint dimensions.
   */
  public Variables getDimDescr() {
    // Dimensions
    Variables v = new Variables();
    for (int i = 0; i < mode.getDim().length; i++) {
      String name = mode.getDim()[i];
      if (i == 0) {
        v.set(name, "", "Potential");
        v.setDimension(mode.getDim()[0], "voltage");
      }
      else {
        v.set(name, "", "Concentration_C#" + name);
        v.setDimension(mode.getDim()[i], "concentration");
      }
    }
    String[] strs;
    // Axisymmetric geometry uses per-length units for the weak-constraint quantities.
    if (mode.getSDim().isAxisymmetric()) {
      strs = new String[] { "surface current density", "molar rate per length" };
    }
    else {
      strs = new String[] { "current density", "molar flux" };
    }
    setWeakContraintDims(v, 1, strs);

    return v;
  }

  /**
   * Current density component i is F times the sum over species of z*(diffusive + electrophoretic
   * flux). The convective flux is not included. The leading 0 keeps the string valid when the
   * first "+" term is appended.
   */
  public String[] getCurrentDensityExprs(ChemApplMode m, String[][][] subexpr) {
    int N = m.getNSDims();
    String[] dim = m.getDim();
    String[] ans = FlApiUtil.emptyStringArray(N);
    for (int i = 0; i < N; ++i) {
      ans[i] = m.getAssign("F") + "*(0";
      for (int j = 1; j < dim.length; ++j) {
        String z = dim[j];
        String dflux = subexpr[j - 1][1][i];
        String mflux = subexpr[j - 1][3][i];
        ans[i] += "+" + m.getAssign("z" + "_" + z) + "*((" + dflux + ")+(" + mflux + "))";
      }
      ans[i] = ans[i] + ")";
    }
    return ans;
  }

  /**
   * Returns fourteen fixed strings, so callers depend on their positions: indices 0-6 are variable
   * base names and 7-13 are description labels.
   */
  public String[] getFluxNames(ChemApplMode m) {
    String grad = new String();
    String dflux = new String();
    String cflux = new String();
    String tflux = new String();
    String ndflux = new String();
    String ncflux = new String();
    String ntflux = new String();
    String concGrad = new String();
    String diffFlux = new String();
    String convFlux = new String();
    String totalFlux = new String();
    String normDiffFlux = new String();
    String normConvFlux = new String();
    String normTotalFlux = new String();
    return new String[] {
        "grad", "dflux", "cflux", "tflux", "ndflux", "ncflux", "ntflux",
        "Concentration_gradient", "Diffusive_flux", "Convective_flux", "Total_flux", "Normal_diffusive_flux", "Normal_convective_flux", "Normal_total_flux"
    };
  }

  /**
   * Builds boundary normal-flux expressions per species and per name in names. In 2D and 3D it
   * sums n_k*name_c_k over the components; in 1D it is nx*name_c.
   */
  public static String[][] getBFlux(ChemApplMode cmodeobj,
                                    String[] names, String[][][] subexpr) {
    int ndim = cmodeobj.getDim().length;
    int nSDims = cmodeobj.getNSDims();
    String[] sNames = cmodeobj.getSDim().sDimCompute();
    String[][] ans = new String[ndim - 1][names.length];
    for (int c = 1; c < ndim; c++) {
      String z = cmodeobj.getDim()[c];
      for (int i = 0; i < names.length; i++) {
        ans[c - 1][i] = "";
        for (int compI = 0; compI < nSDims; compI++) {
          if (nSDims > 1) {
            ans[c - 1][i] += "+" + cmodeobj.getAssign("n" + sNames[compI]) + "*"
                + cmodeobj.getAssign(names[i] + "_" + z + "_" + sNames[compI]);
          }
          else {
            // With one component this loop runs once, so the plain assignment is the whole
            // expression.
            ans[c - 1][i] = cmodeobj.getAssign("n" + sNames[compI]) + "*"
                + cmodeobj.getAssign(names[i] + "_" + z);
          }
        }
      }
    }
    return ans;
  }

  /**
   * Builds flux magnitudes per species. In 2D and 3D the result is sqrt of the sum of the squared
   * component variables; in 1D it is taken directly from subexpr at the same quantity index, so
   * names must follow the subexpr order.
   */
  public static String[][] getSFlux(ChemApplMode cmodeobj,
                                    String[] names, String[][][] subexpr) {
    int ndim = cmodeobj.getDim().length;
    int nSDims = cmodeobj.getNSDims();
    String[] sNames = cmodeobj.getSDim().sDimCompute();
    String[][] ans = new String[ndim - 1][names.length];
    for (int c = 1; c < ndim; c++) {
      String z = cmodeobj.getDim()[c];
      for (int i = 0; i < names.length; i++) {
        if (nSDims > 1) {
          ans[c - 1][i] = "sqrt(";
        }
        for (int compI = 0; compI < nSDims; compI++) {
          if (nSDims > 1) {
            ans[c - 1][i] += "+" + cmodeobj.getAssign(names[i] + "_" + z + "_" + sNames[compI])
                + "^2";
          }
          else {
            // In 1D the magnitude is the signed single component, not its absolute value.
            ans[c - 1][i] = subexpr[c - 1][i][compI];
          }
        }
        if (nSDims > 1) {
          ans[c - 1][i] += ")";
        }
      }
    }
    return ans;
  }

}
