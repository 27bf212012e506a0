/*
 * Builds the named derived variables of a species or heat convection–diffusion mode, as expression
 * strings, and registers them on domains (dimension sDimMax) and boundaries (sDimMax-1). The
 * constructor does all registration in one pass: it fills a per-variable table of gradient and
 * flux components, then lets ChemVarData fold those components into domain and boundary
 * expressions, then adds coefficient, residual and stabilization variables. getFluxNames supplies
 * the shared names and descriptions. The plot and description methods rebuild the same names from
 * the same mode flags, so their branching must match the constructor's.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConvCond;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.Variables;
import com.mivalio.heat.HeatComputeUtil;
import com.mivalio.heat.IdealGas;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

/**
 * Keeps the mode and its space-dimension data in fields so the plot methods, which run after
 * construction, can rebuild variable names without the constructor's locals.
 */
public class ChemModeVariables extends RelVariableData
{
  /**
   * Set once in the constructor and only read afterwards; sDimMax is the domain dimension, and
   * boundary variables use one less.
   */
  private ChemApplMode applMode;
  private SDim sDim;
  private int sDimMax;

  /**
   * Registers every variable during construction, so anything read here, such as the mode's
   * properties, equation tables and flags, must already be set. The outer loops run once per
   * dependent variable, and each registered name gets that variable's name as a suffix.
   */
  public ChemModeVariables(Fem form, ChemApplMode applMode, Anisotropy anisotropy, boolean forcePublish) {
    super(form, applMode, forcePublish);
    this.applMode = applMode;
    this.sDim = applMode.getSDim();
    this.sDimMax = applMode.getSDimMax();
    // nDim counts the dependent variables; for example, two species c1 and c2 give nDim = 2 and
    // two copies of every per-variable name.
    int nDim = applMode.getDim().length;

    // sLetters holds the space coordinate names, indexed in step with compNames and vDescr, so
    // index j selects a coordinate, its velocity component and its description together.
    String[] sLetters = this.sDim.sDimCompute();

    String[] compNames = { "u", "v", "w" };

    String[] vDescr = { "x-velocity", "y-velocity", "z-velocity" };

    // Domain equation data sit at full dimension and boundary data one level down; nEqu and nTerm
    // are the domain and boundary counts that size every per-domain or per-boundary array.
    ApplEqu equations = getEqu(this.sDimMax);
    ApplEqu bndData = getEqu(this.sDimMax - 1);

    int nEqu = equations.length();
    int nTerm = bndData.length();
    String radCoord = applMode.getSDim().getRadialAxis();

    boolean isPseudo = applMode.isPseudo();
    boolean isEF = applMode.isElectroKF();
    boolean isConvDiff = applMode.isConvDiff();
    boolean isHeat = applMode.isConvCond();
    boolean useCond = applMode.isFlConvCond();

    // Only these two turbulence model names switch on the kT turbulent-conductivity terms added
    // further down.
    boolean useTurb = (applMode.getProp("turbmodel") != null) && (
      (applMode.getProp("turbmodel").equals("k-epsilon")) || (applMode.getProp("turbmodel").equals("k-omega_logk")));

    // A frame property that differs from the reference tag marks a moving frame; the stabilization
    // time scale then uses the velocity relative to the moving coordinates.
    boolean isMoving = !applMode.getProp("frame").get().equals(form.getReferenceTag());

    // Indices 0–6 are variable name prefixes and 7–13 are their descriptions, in the fixed order
    // that getFluxNames returns.
    String[] fluxNames = getFluxNames(applMode);
    String gradName = fluxNames[0];
    String dfluxName = fluxNames[1];
    String cfluxName = fluxNames[2];
    String tfluxName = fluxNames[3];
    String ndfluxName = fluxNames[4];
    String ncfluxName = fluxNames[5];
    String ntfluxName = fluxNames[6];

    String gradDescr = fluxNames[7];
    String dfluxDescr = fluxNames[8];
    String cfluxDescr = fluxNames[9];
    String tfluxDescr = fluxNames[10];
    String ndfluxDescr = fluxNames[11];
    String ncfluxDescr = fluxNames[12];
    String ntfluxDescr = fluxNames[13];

    // Slots per variable and coordinate: 0 gradient, 1 diffusive, 2 convective, 3 total. With
    // electrokinetics, slot 3 becomes migration and slot 4 the total, which is why nFlux grows to
    // 5.
    int nFlux = 4;
    if (isEF) {
      nFlux = 5;
    }
    String[][][] allFlux = new String[nDim][nFlux][this.sDimMax];
    String[][] cFlux = new String[nDim][this.sDimMax];

    String[] dimNames = FlApiUtil.emptyStringArray(nDim);
    System.arraycopy(applMode.getDim(), 0, dimNames, 0, nDim);

    // The anisotropy object registers its variables on this same set before any flux string refers
    // to them.
    anisotropy.addVarData(this, equations, applMode, sLetters, this.sDimMax, nDim, this.sDimMax, dimNames);

    // BETA is the prefix of the diffusion tensor entries: D for species and k for heat. It forms
    // names such as Dxy_c, passed through getAssign.
    String BETA = "D";
    if (isHeat) BETA = "k";

    for (int i = 0; i < nDim; ++i) {
      String curDim = applMode.getDim()[i];

      for (int j = 0; j < this.sDimMax; ++j) {
        // Slot 0 holds the name of the derivative of the variable along coordinate j (variable
        // name plus coordinate letter).
        allFlux[i][0][j] = applMode.getAssign(curDim + sLetters[j]);
        for (int k = 0; k < this.sDimMax; ++k) {
          String grad = sLetters[j] + sLetters[k];
          // In 1D the tensor has a single entry without index letters, so D_c is used instead of
          // Dxx_c.
          if (this.sDimMax == 1) grad = "";
          if (k == 0) {
            // Row j of the tensor times the gradient, with a minus sign. For a 2D species c and j
            // = x, the k loop gives "-Dxx_c*cx-Dxy_c*cy" (in getAssign form): k = 0 starts the
            // string and later k append to it.
            allFlux[i][1][j] = ("-" + applMode.getAssign(
              BETA + grad + "_" + curDim) + "*" + applMode.getAssign(curDim + sLetters[k]));
          }
          else {
            allFlux[i][1][j] = (allFlux[i][1][j] + "-" + applMode.getAssign(
              BETA + grad + "_" + curDim) + "*" + 
              applMode.getAssign(
              curDim + sLetters[k]));
          }
        }
        // Convective flux component: rho*C*T*u for heat, c*u for species, with u, v or w chosen by
        // j.
        if (isHeat) {
          allFlux[i][2][j] = (applMode.getAssign("rho_" + curDim) + "*" + 
            applMode.getAssign("C_" + curDim) + 
            "*" + applMode.getAssign(curDim) + "*" + 
            applMode.getAssign(new StringBuffer().append(compNames[j]).append("_").append(curDim).toString()));
        }
        else {
          allFlux[i][2][j] = (applMode.getAssign(curDim) + "*" + 
            applMode.getAssign(new StringBuffer().append(compNames[j]).append("_").append(curDim).toString()));
        }
        // cFlux is the convective field without the dependent variable itself; beta_, Dm and the
        // residual helpers take it as the transport velocity.
        if (isHeat) {
          cFlux[i][j] = (applMode.getAssign("rho_" + curDim) + "*" + 
            applMode.getAssign("C_" + curDim) + "*" + 
            applMode.getAssign(
            new StringBuffer().append(compNames[j]).append("_").append(curDim).toString()));
        }
        else {
          cFlux[i][j] = applMode.getAssign(new StringBuffer().append(compNames[j]).append("_").append(curDim).toString());
        }
        // Electrokinetic case: slot 3 becomes the migration flux -z*um*F*c*gradpot, and slot 4
        // sums dflux, cflux and mflux by their variable names rather than their expressions.
        if (isEF) {
          String grad2 = "";

          // The gradpot_ names used here are registered later in the loop under the same pattern
          // "gradpot_<variable>_<letter>".
          if (isEF)
            grad2 = applMode.getAssign(
              new StringBuffer().append("gradpot_").append(curDim).append("_").append(sLetters[j]).toString());
          else {
            grad2 = new StringBuffer().append(applMode.getDim()[0]).append(sLetters[j]).toString();
          }
          allFlux[i][3][j] = ("-" + applMode.getAssign("z_" + curDim) + "*" + 
            applMode.getAssign("um_" + curDim) + 
            "*" + applMode.getAssign("F") + "*" + 
            applMode.getAssign(curDim) + "*" + grad2);

          // Component suffix such as "_x"; in 1D it is empty, so dflux_c refers to the scalar
          // variable.
          String suffix = new StringBuffer().append("_").append(sLetters[j]).toString();

          if (this.sDimMax == 1) suffix = "";

          allFlux[i][4][j] = applMode.getAssign(new StringBuffer().append(dfluxName).append("_").append(curDim).append(suffix).toString());

          // Pseudo modes register no convective flux variable, so the total must not reference
          // cflux.
          if (!isPseudo) {
            allFlux[i][4][j] = (allFlux[i][4][j] + "+" + 
              applMode.getAssign(new StringBuffer().append(cfluxName).append("_").append(curDim).append(suffix).toString()));
          }

          allFlux[i][4][j] = (allFlux[i][4][j] + "+" + 
            applMode.getAssign(new StringBuffer().append("mflux_").append(curDim).append(suffix).toString()));

          // Migration is also subtracted into the convective field, so beta_, Dm and the residuals
          // see the drift from the potential gradient.
          cFlux[i][j] = (cFlux[i][j] + "-" + applMode.getAssign(
            "z_" + curDim) + "*" + applMode.getAssign(
            "um_" + curDim) + "*" + applMode.getAssign(
            "F") + "*" + grad2);
        }
        else {
          // Without electrokinetics, slot 3 is the total: dflux plus cflux by name, or dflux alone
          // in pseudo mode.
          String suffix = new StringBuffer().append("_").append(sLetters[j]).toString();

          if (this.sDimMax == 1) suffix = "";

          allFlux[i][3][j] = applMode.getAssign(new StringBuffer().append(dfluxName).append("_").append(curDim).append(suffix).toString());

          if (!isPseudo) {
            allFlux[i][3][j] = (allFlux[i][3][j] + "+" + 
              applMode.getAssign(new StringBuffer().append(cfluxName).append("_").append(curDim).append(suffix).toString()));
          }
        }
      }

    }

    // List order must match the allFlux slot order. mflux is inserted at index 3 so the total
    // moves to index 4, in step with nFlux = 5.
    FlStringList names = new FlStringList(new String[] { gradName, dfluxName, cfluxName, tfluxName });
    FlStringList sFluxNames;
    if (isEF)
      names.insert(3, "mflux");
    sFluxNames = names;
    // Both results are indexed [variable][slot] with the same slot order: sFlux feeds the domain
    // variables and bFlux the boundary normal fluxes.
    String[][] sFlux = ChemVarData.getSFlux(applMode, sFluxNames.toArray(), allFlux);
    String[][] bFlux = ChemVarData.getBFlux(applMode, sFluxNames.toArray(), allFlux);

    for (int i = 0; i < nDim; ++i) {
      String curDim = applMode.getDim()[i];

      // ind is the slot of the total flux, 3 or 4 with electrokinetics. It is reused after the
      // component loop for the sFlux and bFlux lookups.
      int ind = 3;

      // Component variables are only registered above 1D; in 1D the per-variable scalar variables
      // below cover the single direction.
      if (this.sDimMax > 1) {
        for (int j = 0; j < this.sDimMax; ++j) {
          addVar(gradName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
            gradDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][0][j] });

          addVar(dfluxName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
            dfluxDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][1][j] });

          if (!isPseudo) {
            addVar(cfluxName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
              cfluxDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][2][j] });
          }

          if (isEF) {
            addVar("mflux_" + curDim + "_" + sLetters[j], this.sDimMax, 
              "Electrophoretic_flux_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][3][j] });
            ind = 4;
          }

          // The total flux is registered unless the mode is pseudo and either convection–diffusion
          // or heat. The check at 224 separately covers pseudo heat when isFlConvCond is false.
          if (((!isConvDiff) && (!isHeat)) || (!isPseudo))
          {
            // With turbulence, the total heat flux also subtracts kT times the gradient, adding
            // turbulent conduction to the stored total.
            if ((isHeat) && (useTurb)) {
              addVar(tfluxName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
                tfluxDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][ind][j] + "-" + 
                applMode.getAssign("kT") + "*" + applMode.getAssign(curDim + sLetters[j]) });
            }
            else {
              addVar(tfluxName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
                tfluxDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { allFlux[i][ind][j] });
            }

          }

          // Here the total is taken equal to the diffusive component, referenced through its
          // dflux_ name.
          if ((isHeat) && (!useCond) && (isPseudo)) {
            addVar(tfluxName + "_" + curDim + "_" + sLetters[j], this.sDimMax, 
              tfluxDescr + "_Cx#" + curDim + ", " + sLetters[j], new String[] { applMode.getAssign("dflux_" + curDim + "_" + sLetters[j]) });
          }

        }

      }

      // beta_ is the convective field scaled by the radial-axis expression; cellPe, below, squares
      // these names.
      if (!isPseudo)
      {
        for (int j = 0; j < this.sDimMax; ++j) {
          addVar("beta_" + curDim + "_" + sLetters[j], this.sDimMax, 
            "Convective_field_Cx#" + curDim + ", " + sLetters[j], 
            new String[] { radCoord + "*(" + cFlux[i][j] + ")" });
        }
      }

      addVar(gradName + "_" + curDim, this.sDimMax, gradDescr + "_C#" + curDim, new String[] { sFlux[i][0] });

      addVar(dfluxName + "_" + curDim, this.sDimMax, dfluxDescr + "_C#" + curDim, new String[] { sFlux[i][1] });

      if (!isPseudo) {
        addVar(cfluxName + "_" + curDim, this.sDimMax, cfluxDescr + "_C#" + curDim, new String[] { sFlux[i][2] });
      }

      if (isEF) {
        addVar("mflux_" + curDim, this.sDimMax, 
          "Electrophoretic_flux_C#" + curDim, new String[] { sFlux[i][3] });
        ind = 4;
      }

      // The cast requires the mode to be a ConvCond whenever isConvCond holds and isFlConvCond
      // does not. The term list comes from getSpeciesDiffusionTerms.
      if ((isHeat) && (!useCond) && (((ConvCond) applMode).getSpeciesDiffussion().equals("active"))) {
        addVar("Q_spec_diff", this.sDimMax, "Species_diffusion_heat_source", getSpeciesDiffusionTerms(form, applMode));

        setDimension(
          "Q_spec_diff", this.sDimMax, "volumetric heat source");
      }

      // Same condition as the component total at 210; sFlux[i][ind] picks the total slot.
      if (((!isConvDiff) && (!isHeat)) || (!isPseudo)) {
        addVar(tfluxName + "_" + curDim, this.sDimMax, 
          tfluxDescr + "_C#" + curDim, new String[] { sFlux[i][ind] });
      }

      if ((isHeat) && (!useCond) && (isPseudo)) {
        addVar(tfluxName + "_" + curDim, this.sDimMax, 
          tfluxDescr + "_C#" + curDim, new String[] { applMode.getAssign("dflux_" + curDim) });
      }

      // Cell Péclet number h*sqrt(sum of beta^2)/Dm. In 2D for variable c this gives
      // "h*sqrt(+beta_c_x^2+beta_c_y^2)/Dm_c", where the leading plus is only a unary sign.
      if (!isPseudo) {
        String pe = "h*sqrt(";
        for (int j = 0; j < this.sDimMax; ++j) {
          pe = pe + "+" + applMode.getAssign(
            new StringBuffer().append("beta_").append(curDim).append("_").append(sLetters[j]).toString()) + "^2";
        }

        pe = pe + ")/" + applMode.getAssign("Dm_" + curDim);
        addVar("cellPe_" + curDim, this.sDimMax, 
          "Cell_Peclet_number_C#" + curDim, new String[] { pe });
      }

      // With multiAppl set to "1", Ttot is the first dependent variable on domains whose usage is
      // 1 and "0" on all others.
      if ((applMode.getProp("multiAppl") != null) && (applMode.getProp("multiAppl").equals("1"))) {
        String[] Ttot = new String[nEqu];
        for (int j = 0; j < nEqu; ++j) {
          if (equations.get("usage").get(j).getInt() == 1)
            Ttot[j] = applMode.getDim()[0];
          else {
            Ttot[j] = "0";
          }
        }
        addVar("Ttot", this.sDimMax, "Total_temperature", Ttot);
      }

      // Ideal gas variables are added per variable, with the variable suffix.
      if (isHeat) {
        IdealGas.idealGasVarData(applMode, this, equations, curDim, null, "_" + curDim, applMode.isPseudo(), applMode.isFlConvCond());
      }

      // Both arrays stay false or 0 unless the mode is non-pseudo heat; elemOrder is read as an
      // array index and in the residual below only in that case.
      boolean[] usesGMG = new boolean[equations.length()];
      int[] elemOrder = new int[equations.length()];
      if ((isHeat) && (!isPseudo)) {
        for (int j = 0; j < equations.length(); ++j) {
          // A domain on geometric multigrid takes its order from its finest multigrid element
          // rather than its used element. A non-digit fifth character throws
          // NumberFormatException.
          usesGMG[j] = equations.get("stabElmType").get(j).getPlain().equals("usesGMG");
          // The element order is the fifth character of the element name
          if (!usesGMG[j]) {
            elemOrder[j] = Integer.parseInt(equations.get("usedElement").get(j).get().toString().substring(4, 5));
          }
          else {
            elemOrder[j] = Integer.parseInt(equations.get("finestMCelem").get(j).get().toString().substring(4, 5));
          }
        }

      }

      // GLS/SUPG stabilization data for heat: mean conductivity, time scale tau and element size
      // per domain.
      if ((isHeat) && (!isPseudo)) {
        String param = applMode.getSizeName(form);
        StringBuffer vStr = new StringBuffer();
        if (this.sDimMax == 1) {
          vStr.append("abs(").append(applMode.getAssign(compNames[0])).append(")");
        }
        else {
          vStr.append("sqrt(");
          for (int j = 0; j < this.sDimMax; ++j) {
            vStr.append("+").append(applMode.getAssign(compNames[j])).append("^2");
          }
          vStr.append(")");
        }
        String[] kmeanArr = new String[equations.length()];
        String[] taue = FlApiUtil.zeroStringArray(equations.length());
        for (int j = 0; j < equations.length(); ++j)
        {
          VariableExpression sigma = new VariableExpression(applMode);
          // Scaling constants indexed by space dimension and element order
          int[][] codes = { { 3, 6, 30, 85, 124 }, { 3, 12, 56, 86, 124 }, { 3, 12, 27, 48, 75 } };
          // Row is the number of space dimensions minus 1 and column the element order minus 1, so
          // orders 1 to 5 are valid. For example, 2D with order 2 reads codes[1][1] = 12 and gives
          // "1/12".
          sigma.append("1/").append(Integer.toString(codes[(applMode.getNSDims() - 1)][(elemOrder[j] - 1)]));

          StringBuffer kmeanStr = new StringBuffer();
          // Isotropic domains use k. Otherwise the diagonal entries are averaged, for example
          // "(+kxx_T+kyy_T)/2" in 2D.
          if (anisotropy.isIsotropic(equations, j)) {
            kmeanStr.append(applMode.getAssign("k"));
          }
          else {
            kmeanStr.append("(");
            for (int k = 0; k < this.sDimMax; ++k) {
              kmeanStr.append("+").append(applMode.getAssign(new StringBuffer().append("k").append(sLetters[k]).append(sLetters[k]).append("_").append(curDim).toString()));
            }
            kmeanStr.append(")/").append(this.sDimMax);
          }

          if ((applMode.getProp("turbmodel") != null) && (
            (applMode.getProp("turbmodel").equals("k-epsilon")) || (applMode.getProp("turbmodel").equals("k-omega_logk")))) {
            kmeanStr.append("+").append(applMode.getAssign("kT"));
          }

          kmeanArr[j] = kmeanStr.toString();

          // Tau is built only where streamline diffusion is "(1)" with type gls or supg, or where
          // crosswind diffusion is "(1)". Other domains keep the "0" from zeroStringArray.
          if ((((equations.get("sdon").get(j).get().equals("(1)")) && ((equations.get("sdtype").get(j).get().equals("(gls)")) || 
            (equations.get("sdtype").get(j).get().equals("(supg)"))))) || (
            (equations.get("cdon") != null) && 
            (equations.get("cdon").get(j).get().equals("(1)"))))
          {
            // The string built is
            // nojac(1/max(2*C*rho*sqrt(emetric(u,v))/gamma,4*kmean/(h^2*(sigma)))). The four
            // closing parentheses appended with sigma close the sigma group, the divisor, max and
            // nojac.
            StringBuffer tau = 
              new StringBuffer("nojac(1/max(2*");

            tau.append(applMode.getAssign("C_" + curDim)).append("*" + 
              applMode.getAssign("rho_" + curDim)).append(
              "*sqrt(" + 
              form.getEmetricName(applMode
              .getProp("frame").get()) + "("
              );
            for (int ax = 0; ax < this.sDimMax; ++ax) {
              tau.append(applMode.getAssign(compNames[ax]));
              // In a moving frame each component becomes u-xt, v-yt and so on, using the time
              // derivative name of the coordinate.
              if (isMoving) {
                tau.append(new StringBuffer().append("-").append(sLetters[ax]).append("t").toString());
              }
              if (ax < this.sDimMax - 1) {
                tau.append(",");
              }
            }

            tau.append("))/").append(applMode.getAssign("gamma")).append(",4*").append(applMode.getAssign(new StringBuffer().append("kmean_").append(curDim).toString())).append(
              new StringBuffer().append("/(").append(param).append("^2*").toString());

            tau.append(new StringBuffer().append("(").append(sigma.toString()).append("))))").toString());

            taue[j] = tau.toString();
          }
        }

        addVar("kmean_" + curDim, this.sDimMax, "Mean_effective_thermal_conductivity", kmeanArr);

        addVar("taue_" + curDim, this.sDimMax, 
          "GLS_time-scale", taue);

        setBaseDimPowers(
          "taue_" + curDim, this.sDimMax, 
          new int[] { 1, -1, 3, 0, 1, 0, 0, 0 });

        // kmeanl repeats the averaging without the kT term, so it holds only the laminar part of
        // kmean.
        if (useTurb) {
          VariableExpressionArray kmean = new VariableExpressionArray(applMode, equations.length());

          for (int j = 0; j < equations.length(); ++j) {
            if (anisotropy.isIsotropic(equations, j)) {
              kmean.get(j).appendVar("k");
            }
            else {
              kmean.get(j).append("(");
              for (int k = 0; k < this.sDimMax; ++k) {
                kmean.get(j).append("+").appendVar(new StringBuffer().append("k").append(sLetters[k]).append(sLetters[k]).append("_").append(curDim).toString());
              }
              kmean.get(j).append(new StringBuffer().append(")/").append(this.sDimMax).toString());
            }
          }

          addVar(
            "kmeanl_" + curDim, this.sDimMax, 
            "Mean_laminar_thermal_conductivity", kmean.toArray());
        }

        // Every domain gets the same size name from getSizeName.
        if (this.sDimMax > 1) {
          String[] helems = FlApiUtil.zeroStringArray(equations.length());
          for (int j = 0; j < equations.length(); ++j) {
            helems[j] = applMode.getSizeName(form);
          }
          addVar("helem_" + curDim, this.sDimMax, "Element_size", helems);

          setBaseDimPowers("helem_" + curDim, this.sDimMax, new int[] { 1, 0, 0, 0, 0, 0, 0, 0 });
        }

      }

      if (!isPseudo) {
        addVar("Dm_" + curDim, this.sDimMax, "Mean_diffusion_coefficient_C#" + curDim, new String[] { 
          ChemVarData.getDmExpr(applMode, "_" + curDim, sLetters, BETA, cFlux[i], radCoord, useTurb) });
      }

      if (!isPseudo) {
        // The source prefix is R for species and Q for heat; ChemVarData inserts it into the
        // residual strings.
        String RHS_VAR = "R";

        if (isHeat) {
          RHS_VAR = "Q";
        }
        String[] equResOthers = ChemVarData.getEquExpr(applMode, curDim, "_" + curDim, sLetters, BETA, cFlux[i], RHS_VAR, radCoord, useTurb);

        String[] equResShock = new String[equations.length()];

        // Heat residual per domain: "(" + an optional term from index 1 + index 0 term, minus any
        // viscous heating and pressure work, + an optional rho*C*Tt term + ")".
        if (isHeat)
        {
          for (int j = 0; j < equations.length(); ++j) {
            equResShock[j] = "(";

            String[] equResOthersK = ChemVarData.getEquExprConvDiff(applMode, curDim, "_" + curDim, sLetters, BETA, cFlux[i], RHS_VAR, radCoord, useTurb);

            // Viscous heating and pressure work are only appended when isFlConvCond is false; both
            // are subtracted, scaled by the radial-axis factor.
            if (!useCond) {
              if (equations.get("QviscOn").get(j).get().equals("(1)")) {
                equResOthersK[0] += "-" + radCoord + "*" + HeatComputeUtil.getQviscExpr(applMode, equations, j);
              }

              if ((applMode.getAnalysisProp() != null) && 
                (applMode.getAnalysisProp().equals("time")) && 
                (equations.get("QpworkOn").get(j).get().equals("(1)"))) {
                equResOthersK[0] += 
                  "-" + radCoord + "*" + 
                  HeatComputeUtil.getQpWorkExpr(applMode, form, compNames, "(lowmach)", false);
              }
            }

            // The index 1 term is skipped on first-order elements. On multigrid it is zeroed on
            // coarser levels: for order 2, "if(gmg_level>0,0,...)" keeps it only at level 0.
            if (elemOrder[j] != 1) {
              if (usesGMG[j]) {
                equResShock[j] = (equResShock[j] + "+if(gmg_level>" + Integer.toString(elemOrder[j] - 2) + ",0,");
              }

              equResShock[j] += equResOthersK[1];

              if (usesGMG[j]) {
                equResShock[j] += ")";
              }
            }

            equResShock[j] += "+" + equResOthersK[0];

            // Only time-dependent analyses add the accumulation term, using variable name plus "t"
            // as the time derivative.
            if ((applMode.getAnalysisProp() != null) && 
              (applMode.getAnalysisProp().equals("time"))) {
              equResShock[j] = (equResShock[j] + "+" + radCoord + "*" + 
                applMode.getAssign("rho") + "*" + 
                applMode.getAssign("C") + "*" + 
                curDim + "t");
            }

            equResShock[j] += ")";
          }

        }

        // Species register a plain residual and a shock-capturing residual from the ChemVarData
        // pair. Heat registers only its per-domain residual.
        if (!isHeat) {
          addVar("res_" + curDim, this.sDimMax, "Equation_residual_for_C#" + curDim, new String[] { equResOthers[0] });

          addVar("res_sc_" + curDim, this.sDimMax, 
            "Shock_capturing_residual_for_C#" + curDim, new String[] { equResOthers[1] });

        }
        else
        {
          addVar("res_" + curDim, this.sDimMax, "Equation_residual_for_C#" + curDim, equResShock);
        }

        // Time scale factor: radial factor*(Dts*rho*C) for heat and radial factor*(Dts) for
        // species.
        if (isHeat)
          addVar("da_" + curDim, this.sDimMax, 
            "Total_time_scale_factor_C#" + curDim, 
            new String[] { 
            radCoord + "*(" + 
            applMode.getAssign(new StringBuffer().append("Dts_").append(curDim).toString()) + "*" + 
            applMode.getAssign(new StringBuffer().append("rho_").append(curDim).toString()) + "*" + 
            applMode.getAssign(new StringBuffer().append("C_").append(curDim).toString()) + ")" });
        else {
          addVar("da_" + curDim, this.sDimMax, 
            "Total_time_scale_factor_C#" + curDim, 
            new String[] { 
            radCoord + "*(" + 
            applMode.getAssign(new StringBuffer().append("Dts_").append(curDim).toString()) + ")" });
        }
      }

      // Boundary variables are registered at dimension sDimMax-1 from the bFlux table, using the
      // same slots as the domain variables.
      addVar(ndfluxName + "_" + curDim, this.sDimMax - 1, 
        ndfluxDescr + "_C#" + curDim, new String[] { bFlux[i][1] });

      if (!isPseudo) {
        addVar(ncfluxName + "_" + curDim, this.sDimMax - 1, 
          ncfluxDescr + "_C#" + curDim, new String[] { bFlux[i][2] });
      }

      if (isEF) {
        addVar("nmflux_" + curDim, this.sDimMax - 1, 
          "Normal_electrophoretic_flux_C#" + curDim, new String[] { bFlux[i][3] });
      }

      if (((!isConvDiff) && (!isHeat)) || (!isPseudo)) {
        addVar(ntfluxName + "_" + curDim, this.sDimMax - 1, 
          ntfluxDescr + "_C#" + curDim, new String[] { bFlux[i][ind] });
      }

      if ((isHeat) && (!useCond) && (isPseudo)) {
        addVar(ntfluxName + "_" + curDim, this.sDimMax - 1, 
          ntfluxDescr + "_C#" + curDim, new String[] { bFlux[i][ind] });
      }

      // Tplus is copied per boundary, with "0" where the stored value is empty.
      if ((isHeat) && (useTurb)) {
        String[] Tplus = new String[nTerm];
        for (int j = 0; j < nTerm; ++j) {
          if (bndData.get("Tplus").get(j).length() > 0)
            Tplus[j] = bndData.get("Tplus").get(j).get();
          else {
            Tplus[j] = "0";
          }
        }

        addVar("Tplus", this.sDimMax - 1, 
          "Dimensionless_temperature", Tplus);
      }

      // Coefficients exposed as per-variable variables: udl in pseudo mode, otherwise Dts and one
      // velocity component per space dimension. Q or R follows, then um, z and V with
      // electrokinetics. othersDescr stays index-aligned with others.
      FlStringList others;
      FlStringList othersDescr;
      if (isPseudo) {
        others = new FlStringList(new String[] { "udl" });
        othersDescr = new FlStringList(new String[] { "Dimensionless_velocity" });
      }
      else {
        others = new FlStringList(new String[] { "Dts" });
        othersDescr = new FlStringList(new String[] { "Time_scaling_coefficient" });
        for (int j = 0; j < this.sDimMax; ++j) {
          others.add(compNames[j]);
          othersDescr.add(vDescr[j]);
        }
      }

      if (isHeat) {
        others.add("Q");
        othersDescr.add("Heat_source");
      }
      else {
        others.add("R");
        othersDescr.add("Reaction_rate");
      }

      String[][] potGrad = new String[this.sDimMax][nEqu];

      if (isEF) {
        others.addAll(new String[] { "um", "z", "V" });
        othersDescr.addAll(new String[] { "Mobility", "Charge_number", "Potential" });
      }

      for (int j = 0; j < others.size(); ++j) {
        String[] coeffData = new String[nEqu];

        // Heat coefficients hold one value per domain. Species coefficients are indexed by
        // variable i.
        for (int k = 0; k < nEqu; ++k) {
          if (isHeat)
            coeffData[k] = equations.get(others.get(j)).get(k).get();
          else {
            coeffData[k] = equations.get(others.get(j)).get(k).get(i);
          }

          // The potential gradient d(V,<coordinate>) is built on the first coefficient pass only
          // (j == 0), once per domain and coordinate.
          if ((!isEF) || (j != 0)) {
            continue;
          }
          for (int s = 0; s < this.sDimMax; ++s)
          {
            String arg = 
              getEqu(this.sDimMax).get(
              "V").get(k).getPlain(i, 0);

            potGrad[s][k] = ("d(" + arg + "," + sLetters[s] + ")");
          }

        }

        addCoeffVar(others.get(j) + "_" + curDim, this.sDimMax, othersDescr.get(j) + "_" + curDim, 
          applMode.getCoeffSpec(this.sDimMax, others.get(j)), coeffData);
      }

      // These are the gradpot_ names referred to by the migration terms built earlier.
      if (isEF) {
        for (int j = 0; j < this.sDimMax; ++j) {
          addVar("gradpot_" + curDim + "_" + sLetters[j], this.sDimMax, 
            "Potential_gradient_Cx#" + curDim + ", " + sLetters[j], potGrad[j]);

          setDimension(
            "gradpot_" + curDim + "_" + sLetters[j], this.sDimMax, "electric field");
        }
      }

      // Heat reads q0 and T0 and leaves D unfilled; D is only registered for species, as Dbnd.
      String[] N = new String[nTerm];
      String[] c0 = new String[nTerm];
      String[] D = new String[nTerm];
      for (int j = 0; j < nTerm; ++j) {
        if (isHeat) {
          N[j] = bndData.get("q0").get(j).get();
          c0[j] = bndData.get("T0").get(j).get();
        }
        else {
          N[j] = bndData.get("N").get(j).get(i);
          c0[j] = bndData.get("c0").get(j).get(i);
          D[j] = bndData.get("Dbnd").get(j).get(i);
        }
      }

      addCoeffVar("N_" + curDim, this.sDimMax - 1, 
        "Inward_flux_" + curDim, 
        applMode.getCoeffSpec(this.sDimMax - 1, isHeat ? "q0" : "N"), N);

      addCoeffVar("c0_" + curDim, this.sDimMax - 1, 
        "Concentration_" + curDim, 
        applMode.getCoeffSpec(this.sDimMax - 1, isHeat ? "T0" : "c0"), c0);

      if (!isHeat)
        addCoeffVar("Dbnd_" + curDim, this.sDimMax - 1, 
          "Diffusion_coefficient_" + curDim, 
          applMode.getCoeffSpec(this.sDimMax - 1, "Dbnd"), D);
    }
  }

  /**
   * Returns plot vectors only at domain dimension above 1D, mapping each flux description to its
   * component names. Other calls return an empty set.
   */
  public Variables getVectorPlotData(int dim)
  {
    Variables d = new Variables();

    boolean isPseudo = this.applMode.isPseudo();
    boolean isEF = this.applMode.isElectroKF();
    boolean isConvDiff = this.applMode.isConvDiff();
    boolean isHeat = this.applMode.isConvCond();
    boolean useCond = this.applMode.isFlConvCond();

    String[] fluxNames = getFluxNames(this.applMode);
    String dfluxName = fluxNames[1];
    String cfluxName = fluxNames[2];
    String tfluxName = fluxNames[3];
    String gradDescr = fluxNames[7];
    String dfluxDescr = fluxNames[8];
    String cfluxDescr = fluxNames[9];
    String tfluxDescr = fluxNames[10];

    if ((dim == this.sDimMax) && (this.sDimMax != 1)) {
      int nDim = this.applMode.getDim().length;
      String[] sLetters = this.sDim.sDimCompute();
      String[] allCompFlux = new String[this.sDimMax];

      FlStringList vars = new FlStringList();
      FlStringList vecFlux = new FlStringList();

      for (int i = 0; i < nDim; ++i) {
        String curDim = this.applMode.getDim()[i];

        // Each prefix gets a coordinate letter appended. The gradient prefix is the bare variable
        // name, giving derivative names such as cx, while the others end in "_" and give
        // dflux_c_x.
        vars.add(gradDescr + "_C#" + curDim);
        vecFlux.add(curDim);

        vars.add(dfluxDescr + "_C#" + curDim);
        vecFlux.add(dfluxName + "_" + curDim + "_");

        if (!isPseudo) {
          vars.add(cfluxDescr + "_C#" + curDim);
          vecFlux.add(cfluxName + "_" + curDim + "_");
        }

        if (isEF) {
          vars.add("Electrophoretic_flux_C#" + curDim);
          vecFlux.add("mflux_" + curDim + "_");
        }

        // Same conditions as the total-flux registration in the constructor, so only registered
        // names are listed.
        if (((!isConvDiff) && (!isHeat)) || (!isPseudo)) {
          vars.add(tfluxDescr + "_C#" + curDim);
          vecFlux.add(tfluxName + "_" + curDim + "_");
        }
        else
        {
          if ((!isHeat) || (useCond) || (!isPseudo)) continue;
          vars.add(tfluxDescr + "_C#" + curDim);
          vecFlux.add(tfluxName + "_" + curDim + "_");
        }
      }

      // Every variable adds the same number of entries, because the flags do not depend on i, so
      // entry k of variable i is at i*incr+k. With nDim 2 and incr 4, k = 1, i = 1 reads index 5.
      int incr = vecFlux.size() / nDim;

      for (int k = 0; k < incr; ++k) {
        for (int i = 0; i < nDim; ++i) {
          for (int j = 0; j < this.sDimMax; ++j) {
            allCompFlux[j] = (vecFlux.get(i * incr + k) + sLetters[j]);
          }
          // The buffer is reused across iterations, so each entry stores its own copy.
          d.set(vars.get(i * incr + k), allCompFlux.clone());
        }
      }

    }

    return d;
  }

  /**
   * Pseudo convection–diffusion and isFlConvCond modes default to the diffusive flux, since no
   * total flux is registered there. All other modes default to the total flux; other dimensions
   * return null.
   */
  public String getVectorPlotDefaults(int dim)
  {
    if (dim == this.sDimMax) {
      String firstDim = this.applMode.getDim()[0];
      if ((this.applMode.isPseudo()) && ((this.applMode.isConvDiff()) || (this.applMode.isFlConvCond()))) {
        return getFluxNames(this.applMode)[8] + "_C#" + firstDim;
      }
      return getFluxNames(this.applMode)[10] + "_C#" + firstDim;
    }

    return null;
  }

  /**
   * Mirrors the constructor's registrations at domain and boundary level. ChemVarData reorders the
   * list using the variable count.
   */
  public String[] getScalarPlotNames(int dim)
  {
    FlStringList scalarNames = new FlStringList();

    boolean isPseudo = this.applMode.isPseudo();
    boolean isEF = this.applMode.isElectroKF();
    boolean isConvDiff = this.applMode.isConvDiff();
    boolean isHeat = this.applMode.isConvCond();
    boolean useCond = this.applMode.isFlConvCond();

    String[] fluxNames = getFluxNames(this.applMode);
    String gradName = fluxNames[0];
    String dfluxName = fluxNames[1];
    String cfluxName = fluxNames[2];
    String tfluxName = fluxNames[3];
    String ndfluxName = fluxNames[4];
    String ncfluxName = fluxNames[5];
    String ntfluxName = fluxNames[6];

    for (int i = 0; i < this.applMode.getDim().length; ++i) {
      String curDim = this.applMode.getDim()[i];
      scalarNames.add(curDim);

      if (dim == this.sDimMax)
      {
        scalarNames.add(gradName + "_" + curDim);

        if ((isHeat) || (useCond)) {
          scalarNames.add("k");
        }

        scalarNames.add(dfluxName + "_" + curDim);

        if (!isPseudo) {
          scalarNames.add(cfluxName + "_" + curDim);
        }

        if (isEF) {
          scalarNames.add("mflux_" + curDim);
        }

        if (((!isConvDiff) && (!isHeat)) || (!isPseudo))
        {
          scalarNames.add(tfluxName + "_" + curDim);
        }
        else {
          if ((isHeat) && (!useCond) && (isPseudo)) {
            scalarNames.add(tfluxName + "_" + curDim);
          }
        }

        if (!isPseudo)
        {
          scalarNames.add("cellPe_" + curDim);
        }

      }
      else if (dim == this.sDimMax - 1) {
        scalarNames.add(ndfluxName + "_" + curDim);

        if (!isPseudo) {
          scalarNames.add(ncfluxName + "_" + curDim);
        }

        if (isEF) {
          scalarNames.add("nmflux_" + curDim);
        }

        if (((!isConvDiff) && (!isHeat)) || (!isPseudo) || ((isHeat) && (!useCond) && (isPseudo)))
        {
          scalarNames.add(ntfluxName + "_" + curDim);
        }
      }
    }

    if ((dim == this.sDimMax) && (this.applMode.getProp("multiAppl") != null) && (this.applMode.getProp("multiAppl").equals("1")))
    {
      scalarNames.add("Ttot");
    }

    if ((isHeat) && (!useCond) && (((ConvCond) this.applMode).getSpeciesDiffussion().equals("active")))
    {
      scalarNames.add("Q_spec_diff");
    }

    scalarNames = ChemVarData.sortScalarPlotNames(scalarNames, this.applMode.getDim().length);

    return scalarNames.toArray();
  }

  /**
   * Ttot is the default only when it was registered; otherwise the first dependent variable is
   * used.
   */
  public String getScalarPlotDefaults(int dim)
  {
    if ((this.applMode.getProp("multiAppl") != null) && (this.applMode.getProp("multiAppl").equals("1")))
    {
      return "Ttot";
    }
    return this.applMode.getDim()[0];
  }

  /**
   * Heat has a single temperature. Species get one concentration per variable. Weak-constraint
   * units depend on whether the geometry is axisymmetric.
   */
  public Variables getDimDescr()
  {
    Variables dimDescr = new Variables();

    boolean axiSymm = this.applMode.getSDim().isAxisymmetric();

    if (applMode.isConvCond()) {
      dimDescr.set(this.applMode.getDim()[0], "", "Temperature");
      dimDescr.setDimension(this.applMode.getDim()[0], "temperature");
      setWeakContraintDims(dimDescr, axiSymm ? "heat flux on edge" : "heat flux");
    }
    else
    {
      for (int i = 0; i < this.applMode.getDim().length; ++i) {
        String curDim = this.applMode.getDim()[i];
        dimDescr.set(curDim, "", "Concentration_C#" + curDim);
        dimDescr.setDimension(this.applMode.getDim()[i], "concentration");
      }
      setWeakContraintDims(dimDescr, axiSymm ? "molar rate per length" : "molar flux");
    }

    return dimDescr;
  }

  /**
   * The name prefixes are the same in both branches; only the descriptions differ. Callers index
   * the 14-entry result by position, so the order must not change.
   */
  public String[] getFluxNames(ChemApplMode applMode)
  {
    String gradName = "";
    String dfluxName = "";
    String cfluxName = "";
    String tfluxName = "";
    String ndfluxName = "";
    String ncfluxName = "";
    String ntfluxName = "";
    String gradDescr = "";
    String dfluxDescr = "";
    String cfluxDescr = "";
    String tfluxDescr = "";
    String ndfluxDescr = "";
    String ncfluxDescr = "";
    String ntfluxDescr = "";

    if (applMode.isConvCond()) {
      gradName = "grad";
      dfluxName = "dflux";
      cfluxName = "cflux";
      tfluxName = "tflux";
      ndfluxName = "ndflux";
      ncfluxName = "ncflux";
      ntfluxName = "ntflux";
      gradDescr = "Temperature_gradient";
      dfluxDescr = "Conductive_heat_flux";
      cfluxDescr = "Convective_heat_flux";
      tfluxDescr = "Total_heat_flux";
      ndfluxDescr = "Normal_conductive_heat_flux";
      ncfluxDescr = "Normal_convective_heat_flux";
      ntfluxDescr = "Normal_total_heat_flux";
    }
    else {
      gradName = "grad";
      dfluxName = "dflux";
      cfluxName = "cflux";
      tfluxName = "tflux";
      ndfluxName = "ndflux";
      ncfluxName = "ncflux";
      ntfluxName = "ntflux";
      gradDescr = "Concentration_gradient";
      dfluxDescr = "Diffusive_flux";
      cfluxDescr = "Convective_flux";
      tfluxDescr = "Total_flux";
      ndfluxDescr = "Normal_diffusive_flux";
      ncfluxDescr = "Normal_convective_flux";
      ntfluxDescr = "Normal_total_flux";
    }

    return new String[] { 
      gradName, dfluxName, cfluxName, tfluxName, ndfluxName, ncfluxName, 
      ntfluxName, gradDescr, dfluxDescr, cfluxDescr, tfluxDescr, 
      ndfluxDescr, ncfluxDescr, ntfluxDescr };
  }

  /**
   * For each domain, the sdiff setting names another mode. "off", "-1" or no matching mode leave
   * "0". Otherwise the result sums, over space dimensions j and species k, d(Hp_k, x_j)*dflux_k,
   * divided by M_k when that mode is MaxwStef.
   */
  public String[] getSpeciesDiffusionTerms(Fem form, ChemApplMode applMode)
  {
    int sd = applMode.getNSDims();
    String[] sLetters = applMode.getSDim().sDimCompute();
    Equ equ = getEqu(sd);
    String[] speciesSource = FlApiUtil.zeroStringArray(equ.length());

    for (int i = 0; i < equ.length(); ++i) {
      String sdiffOffType = equ.get("sdiff").get(i).getPlain(0, 0);
      ApplMode sDiffVar = applMode.getApple(sdiffOffType);
      if ((!sdiffOffType.equals("off")) && (!sdiffOffType.equals("-1")) && (sDiffVar != null)) {
        StringBuffer sdiffStr = new StringBuffer();
        String[] diffDim;
        // A NernstPl mode's first dependent variable is dropped, so only the names after it count
        // as species.
        if ((sDiffVar instanceof NernstPl))
          diffDim = FlStringUtil.removeString(sDiffVar.getDim(), 0);
        else
          diffDim = sDiffVar.getDim();
        for (int j = 0; j < sd; ++j) {
          Coeff Hp = equ.get("Hp");
          int N = Hp.get(i).length();
          // Pad the Hp coefficient with zeros up to the number of species
          if (N < diffDim.length) {
            String[] h = new String[diffDim.length];
            for (int k = 0; k < N; ++k) {
              h[k] = Hp.get(i).getPlain(k, 0);
            }
            for (int k = N; k < diffDim.length; ++k) {
              h[k] = "0";
            }
            // The padded value is written back into the equation's Hp coefficient, so later reads
            // of Hp on this domain see the longer list.
            Hp.set(i, new CoeffValue(h));
          }
          for (int k = 0; k < diffDim.length; ++k) {
            sdiffStr.append("+d(").append(equ.get("Hp").get(i).get(k)).append(",").append(sLetters[j]).append(")*").append(sDiffVar.getAssign("dflux_" + diffDim[k]));
            if ((sDiffVar instanceof MaxwStef)) {
              sdiffStr.append("/").append(sDiffVar.getAssign("M_" + diffDim[k]));
            }
          }
        }
        speciesSource[i] = sdiffStr.toString();
      }
    }
    return speciesSource;
  }
}
