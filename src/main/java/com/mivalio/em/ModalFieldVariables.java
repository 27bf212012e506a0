/*
 * Builds the symbolic expression strings for a boundary mode analysis: quantities derived from the
 * eigenvalue, material quantities, tangential and normal field components, flux densities, norms,
 * energy densities and normal power flow. The constructor reads the equation formulation (TEBETA,
 * TMBETA, or else an H-field or E-field form chosen by isHfield) and picks one branch per field
 * expression. Expressions name each other through getAssign, so each variable is built from the
 * others by name. The flags set by the constructor then steer the dependent-variable descriptions
 * and the plot defaults, name lists and vector data, which are keyed on sd relative to sDimMax.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class ModalFieldVariables extends EmWaveMode {

  /**
   * At most one of teBeta and tmBeta is true because they test the same formulation string for
   * different values; hField only changes the result when both are false.
   */
  boolean teBeta, tmBeta, hField;
  /**
   * Curl variables are added only when this is true and neither beta formulation is active.
   */
  boolean useCurlVariables;

  public ModalFieldVariables(Fem fem, ApplMode appMode_, boolean contr) {
    super(fem, appMode_, contr);
    // The cross-product branches read sDims[0] to sDims[2], and the E-field and H-field branches
    // read dims[sDims.length], so there they expect three space names and one more dependent
    // variable than space names.
    String[] sDims = appMode_.getSDim().sDimCompute();
    // equPt comes from this object and is passed only to RefractiveIndex; equ comes from the
    // application mode and supplies dims and the curl variables.
    ApplEqu equPt = getEqu(sDimMax);
    ApplEqu equ = appMode_.getEqu(sDimMax);
    useCurlVariables = !Em_Util.usingShcurl(appMode_, equ);
    String[] dims = equ.dimCompute();
    // appMode_ is cast both to PerpendicularWaves here and to BoundaryModeAnalysis below, so it
    // must be an instance of both.
    String eform = ((PerpendicularWaves)appMode_).getEquationFormulation();
    teBeta = eform.equals("TEBETA");
    tmBeta = eform.equals("TMBETA");
    hField = ((PerpendicularWaves)appMode_).isHfield();
    String[] currentVars = null;
    // currentVars stays null for the beta formulations; it is read only in the hField and E-field
    // branches of the normal components, which are reached only when it was set.
    if (!(teBeta || tmBeta)) {
      currentVars = Em_Util.curlVariables(appMode_, equ, 0, 1);
    }
    if (useCurlVariables && !(teBeta || tmBeta)) {
      Em_Util.addCurlVariables(this, appMode_, currentVars, equ, sDimMax, 0, 1);
    }

    // With a manual eigenvalue, alpha is built from beta, which is not added here. Otherwise alpha
    // is -lambda and beta is its imaginary part: lambda = -0.1-5j gives alpha = 0.1+5j, beta = 5,
    // dampz = 0.1 and dampzdB about 0.869.
    if (((BoundaryModeAnalysis)appMode_).isManualEigenValue()) {
      addVar("alpha", "Temperature_coefficient", "j*" + appMode_.getAssign("beta"));
      setDimension("alpha", -1, "1/length");
    } else {
      addVar("alpha", "Temperature_coefficient", "-lambda");
      addVar("beta", "Propagation_constant", "imag(" + appMode_.getAssign("alpha") + ")");
    }
    addVar("dampz", "Damping_coefficient_for_mode_analysis", "real(" + appMode_.getAssign("alpha") + ")");
    // dampz scaled by 20*log10(e), which is about 8.686.
    addVar("dampzdB", "Damping_in_dB_for_mode_analysis", "20*log10(exp(1))*" + appMode_.getAssign("dampz"));
    addVar("betainv", "Eigenvalue", "-j*" + appMode_.getAssign("beta"));
    // neffinv equals beta, because -j*k0*neff = -j*k0*(-j*alpha/k0) = -alpha and -j*beta is also
    // -alpha when alpha = j*beta.
    addVar("neffinv", "Eigenvalue", "-j*" + appMode_.getAssign("k0") + "*" + appMode_.getAssign("neff"));
    // For alpha = 0.1+5j and k0 = 2.5, -j*alpha = 5-0.1j, so neff = 2-0.04j.
    addVar("neff", "Effective_mode_index", "-j*" + appMode_.getAssign("alpha") + "/" + appMode_.getAssign("k0"));
    setBaseDimPowers("beta", -1, new int[] {0, 0, 0, 0, 0, 0, 0, -1});
    setDimension("dampz", -1, "1/length");

    // Material properties are added under the names n, epsilonr, sigma and mur; mu and epsilon
    // below refer to mur and epsilonr through getAssign.
    RefractiveIndex.addVarData(this, equPt, appMode_, "n", "epsilonr", "sigma", "mur", sDimMax, 1, 1, true, false);
    addVar("mu", sDimMax, "Permeability", new String[] {appMode_.getAssign("mu0") + "*" + appMode_.getAssign("mur")});
    addVar("epsilon", sDimMax, "Permittivity", new String[] {appMode_.getAssign("epsilon0") + "*" + appMode_.getAssign("epsilonr")});

//       Define norm expressions
    String normEsq = "";
    String normDsq = "";
    String normBsq = "";
    String normHsq = "";

    // Every term starts with "+", and the normal term is always appended, so substring(1) below
    // removes exactly one leading plus even when sDims is empty. For sDims x, y, z this gives
    // sqrt(abs(tEx)^2+abs(tEy)^2+abs(tEz)^2+abs(En)^2), with names mapped by getAssign.
    for (int sDim = 0; sDim < sDims.length; sDim++) {
      normEsq += "+abs(" + appMode_.getAssign("tE" + sDims[sDim]) + ")^2";
      normDsq += "+abs(" + appMode_.getAssign("tD" + sDims[sDim]) + ")^2";
      normBsq += "+abs(" + appMode_.getAssign("tB" + sDims[sDim]) + ")^2";
      normHsq += "+abs(" + appMode_.getAssign("tH" + sDims[sDim]) + ")^2";
    }
    normEsq += "+abs(" + appMode_.getAssign("En") + ")^2";
    normDsq += "+abs(" + appMode_.getAssign("Dn") + ")^2";
    normBsq += "+abs(" + appMode_.getAssign("Bn") + ")^2";
    normHsq += "+abs(" + appMode_.getAssign("Hn") + ")^2";
    addVar("normE", sDimMax, "Electric_field_norm", new String[] {"sqrt(" + normEsq.substring(1) + ")"});
    addVar("normD", sDimMax, "Electric_displacement_norm", new String[] {"sqrt(" + normDsq.substring(1) + ")"});
    addVar("normB", sDimMax, "Magnetic_flux_density_norm", new String[] {"sqrt(" + normBsq.substring(1) + ")"});
    addVar("normH", sDimMax, "Magnetic_field_norm", new String[] {"sqrt(" + normHsq.substring(1) + ")"});


//     Define field expressions
    String ianem = "j*" + appMode_.getAssign("beta") +
          "/(" + appMode_.getAssign("sigma") + "+j*" + appMode_.getAssign("omega") +
          "*" + appMode_.getAssign("epsilon") + ")";
    // ianem is j*beta/(sigma+j*omega*epsilon) and ianbh is j*omega*mu/(k^2-beta^2); they scale the
    // cross products in the TMBETA and TEBETA branches.
    String ianbh = "j*" + appMode_.getAssign("omega") +
          "*" + appMode_.getAssign("mu") + "/(" + appMode_.getAssign("k") + "^2-" +
          appMode_.getAssign("beta") + "^2)";
    String[] transEform = new String[3];
    // TMBETA: component i is ianem times component i of n cross tH. TEBETA: ianbh times HnT cross
    // n. H-field: (beta*(n cross tH)+j*(HnT cross n))/(omega*epsilon-j*sigma). E-field: the
    // dependent variable divided by beta.
    if (tmBeta) {
      transEform[0] = ianem + "*(n" + sDims[1] + "*" + appMode_.getAssign("tH" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("tH" + sDims[1]) + ")";
      transEform[1] = ianem + "*(n" + sDims[2] + "*" + appMode_.getAssign("tH" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("tH" + sDims[2]) + ")";
      transEform[2] = ianem + "*(n" + sDims[0] + "*" + appMode_.getAssign("tH" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("tH" + sDims[0]) + ")";
    } else if (teBeta) {
      transEform[0] = ianbh + "*(n" + sDims[2] + "*" + appMode_.getAssign("HnT" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("HnT" + sDims[2]) + ")";
      transEform[1] = ianbh + "*(n" + sDims[0] + "*" + appMode_.getAssign("HnT" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("HnT" + sDims[0]) + ")";
      transEform[2] = ianbh + "*(n" + sDims[1] + "*" + appMode_.getAssign("HnT" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("HnT" + sDims[1]) + ")";
    } else if (hField) {
      // Ex
      String s = "(" + appMode_.getAssign("omega") + "*" + appMode_.getAssign("epsilon") + "-j*" + appMode_.getAssign("sigma") + ")";
      transEform[0] = "(" + appMode_.getAssign("beta") + "*(n" + sDims[1] + "*" + appMode_.getAssign("tH" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("tH" + sDims[1]) +
                      ")+j*(n" + sDims[2] + "*" + appMode_.getAssign("HnT" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("HnT" + sDims[2]) + "))/" + s;
      // Ey
      transEform[1] = "(" + appMode_.getAssign("beta") + "*(n" + sDims[2] + "*" + appMode_.getAssign("tH" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("tH" + sDims[2]) +
                      ")+j*(n" + sDims[0] + "*" + appMode_.getAssign("HnT" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("HnT" + sDims[0]) + "))/" + s;
      // Ez
      transEform[2] = "(" + appMode_.getAssign("beta") + "*(n" + sDims[0] + "*" + appMode_.getAssign("tH" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("tH" + sDims[0]) +
                      ")+j*(n" + sDims[1] + "*" + appMode_.getAssign("HnT" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("HnT" + sDims[1]) + "))/" + s;
    } else {
      // This reverses the scaling described in getDimDescr, where these dependent variables are
      // the tangential electric field times beta.
      for (int i = 0; i < sDims.length; i++) {
        transEform[i] = dims[i] + "/" + appMode_.getAssign("beta");
      }
    }
    // En for each formulation: j*dims[0] for TMBETA, zero for TEBETA, minus n dotted with the curl
    // variables over beta*(sigma+j*omega*epsilon) for H-field, and j*dims[last]/k0 for E-field.
    // Each dot term carries its own "+", so the string opens as "-(+n...".
    String nEform = "";
    if (tmBeta) {
      nEform = "j*" + dims[0];
    } else if (teBeta) {
      nEform = "0";
    } else if (hField) {
      nEform = "-(";
      for (int i = 0; i < sDims.length; i++) {
        nEform += "+n" + sDims[i] + "*" + currentVars[i];
      }
      nEform += ")/(" + appMode_.getAssign("beta") + "*(" + appMode_.getAssign("sigma") + "+j*" + appMode_.getAssign("omega") +
                "*" + appMode_.getAssign("epsilon") + "))";
    } else {
      nEform = "j*"+dims[sDims.length]+"/"+appMode_.getAssign("k0");
    }
    addVar("En", sDimMax, "Normal_electric_field", new String[] {nEform});
    setDimension("En", sDimMax, "electric field");
    // tdh0 = (sigma+j*omega*epsilon)/(k^2-beta^2) scales n cross EnT for TMBETA; tdh1 =
    // beta/(omega*mu) scales tE cross n for TEBETA.
    String tdh0 = "(" + appMode_.getAssign("sigma") + "+j*" + appMode_.getAssign("omega") +
                   "*" + appMode_.getAssign("epsilon") + ")/(" + appMode_.getAssign("k") + "^2-" +
          appMode_.getAssign("beta") + "^2)";
    String tdh1 = appMode_.getAssign("beta")+"/("+appMode_.getAssign("omega")+"*"+appMode_.getAssign("mu")+")";
    String[] transHform = new String[3];
    if (tmBeta) {
      transHform[0] = tdh0 + "*(n" + sDims[1] + "*" + appMode_.getAssign("EnT" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("EnT" + sDims[1]) + ")";
      transHform[1] = tdh0 + "*(n" + sDims[2] + "*" + appMode_.getAssign("EnT" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("EnT" + sDims[2]) + ")";
      transHform[2] = tdh0 + "*(n" + sDims[0] + "*" + appMode_.getAssign("EnT" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("EnT" + sDims[0]) + ")";
    } else if (teBeta) {
      transHform[0] = tdh1 + "*(n" + sDims[2] + "*" + appMode_.getAssign("tE" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("tE" + sDims[2]) + ")";
      transHform[1] = tdh1 + "*(n" + sDims[0] + "*" + appMode_.getAssign("tE" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("tE" + sDims[0]) + ")";
      transHform[2] = tdh1 + "*(n" + sDims[1] + "*" + appMode_.getAssign("tE" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("tE" + sDims[1]) + ")";
    } else if (hField) {
      for (int i = 0; i < sDims.length; i++) {
        transHform[i] = dims[i] + "/" + appMode_.getAssign("beta");
      }
    } else {
      // E-field: tH is -(beta*(n cross tE)+j*(EnT cross n))/(omega*mu), the counterpart of the
      // H-field tE expressions above with E and H swapped.
      String om_mu = "(" + appMode_.getAssign("omega") + "*" + appMode_.getAssign("mu") + ")";
      // Hx
      transHform[0] = "-(" + appMode_.getAssign("beta") + "*(n" + sDims[1] + "*" + appMode_.getAssign("tE" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("tE" + sDims[1]) +
                      ")+j*(n" + sDims[2] + "*" + appMode_.getAssign("EnT" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("EnT" + sDims[2]) + "))/" + om_mu;
      // Hy
      transHform[1] = "-(" + appMode_.getAssign("beta") + "*(n" + sDims[2] + "*" + appMode_.getAssign("tE" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("tE" + sDims[2]) +
                      ")+j*(n" + sDims[0] + "*" + appMode_.getAssign("EnT" + sDims[2]) +
                      "-n" + sDims[2] + "*" + appMode_.getAssign("EnT" + sDims[0]) + "))/" + om_mu;
      // Hz
      transHform[2] = "-(" + appMode_.getAssign("beta") + "*(n" + sDims[0] + "*" + appMode_.getAssign("tE" + sDims[1]) +
                      "-n" + sDims[1] + "*" + appMode_.getAssign("tE" + sDims[0]) +
                      ")+j*(n" + sDims[1] + "*" + appMode_.getAssign("EnT" + sDims[0]) +
                      "-n" + sDims[0] + "*" + appMode_.getAssign("EnT" + sDims[1]) + "))/" + om_mu;
    }
    // nEform is reused for Hn; the branches mirror En with the roles of TMBETA/TEBETA and
    // E-field/H-field exchanged.
    nEform = "";
    if (tmBeta) {
      nEform = "0";
    } else if (teBeta) {
      nEform = "j*"+dims[0];
    } else if (hField) {
      nEform = "j*"+dims[sDims.length]+"/"+appMode_.getAssign("k0");
    } else {
      nEform = "-j*(";
      for (int i = 0; i < sDims.length; i++) {
        nEform += "+n" + sDims[i] + "*" + currentVars[i];
      }
      nEform += ")/(" + appMode_.getAssign("beta") + "*" + appMode_.getAssign("omega") + "*" + appMode_.getAssign("mu") + ")";
    }
    addVar("Hn", sDimMax, "Normal_magnetic_field", new String[] {nEform});
    setDimension("Hn", sDimMax, "magnetic field");

    // Only the first sDims.length entries of transEform and transHform are used, although both
    // arrays hold three.
    for (int i = 0; i < sDims.length; i++) {
      addVar("tE"+sDims[i], sDimMax, "Tangential_electric_field_x#" + sDims[i], new String[] {transEform[i]});
      setDimension("tE"+sDims[i], sDimMax, "electric field");
      addVar("tH"+sDims[i], sDimMax, "Tangential_magnetic_field_x#" + sDims[i], new String[] {transHform[i]});
      setDimension("tH"+sDims[i], sDimMax, "magnetic field");
    }

    // tD and tB scale the tangential fields by epsilon and mu, and Dn and Bn do the same for the
    // normal fields.
    for (int i = 0; i < sDims.length; i++) {
      addVar("tD"+sDims[i], sDimMax, "Tangential_electric_displacement_x#" + sDims[i],
             new String[] {appMode_.getAssign("epsilon") + "*" +appMode_.getAssign("tE" + sDims[i])});
      addVar("tB"+sDims[i], sDimMax, "Tangential_magnetic_flux_density_x#" + sDims[i],
             new String[] {appMode_.getAssign("mu") + "*" +appMode_.getAssign("tH" + sDims[i])});
    }
    addVar("Dn", sDimMax, "Normal_electric_displacement", new String[] {appMode_.getAssign("epsilon") +
                  "*" + appMode_.getAssign("En")});
    addVar("Bn", sDimMax, "Normal_magnetic_flux_density", new String[] {appMode_.getAssign("mu") +
                  "*" + appMode_.getAssign("Hn")});

    // Field derivatives.
    if (teBeta || tmBeta) {
      String extracomp;
      String ndesc;
      String umap;
      if (tmBeta) {
        extracomp = "En";
        ndesc = "Normal_electric_field";
        umap = "electric field";
      } else {
        extracomp = "Hn";
        ndesc = "Normal_magnetic_field";
        umap = "magnetic field";
      }
      // With one scalar dependent variable, the normal-component derivative is j times that
      // variable's derivative, matching En = j*dims[0] or Hn = j*dims[0].
      for (int i = 0; i < sDims.length; i++) {
        addVar(extracomp+"T"+sDims[i], sDimMax, ndesc + "_derivative_x#" + sDims[i],
               new String[] {"j*" + dims[0] + "T" + sDims[i]});
        setDimension(extracomp+"T"+sDims[i], sDimMax, umap);
      }
    } else {
      String extracomp;
      String edesc;
      String umap;
      String ndesc;
      if (hField) {
        extracomp = "Hn";
        edesc = "Tangential_magnetic_field";
        umap = "magnetic field";
        ndesc = "Normal_magnetic_field";
      } else {
        extracomp = "En";
        edesc = "Tangential_electric_field";
        umap = "electric field";
        ndesc = "Normal_electric_field";
      }
      for (int i = 0; i < sDims.length; i++) {
        for (int j = 0; j < sDims.length; j++) {
          // extracomp.substring(0, 1) is "E" or "H", so with i = x and j = y the name is tExTy (or
          // tHxTy) and the expression is dims[0] followed by "Ty", divided by beta.
          addVar("t" + extracomp.substring(0, 1) + sDims[i] + "T" + sDims[j], sDimMax, edesc + "_derivative_x#" + sDims[i] + "#" + sDims[j],
                 new String[] {dims[i] + "T" + sDims[j] + "/" + appMode_.getAssign("beta")});
        }
        // These match the normal component j*dims[last]/k0 differentiated, giving names such as
        // EnTx.
        addVar(extracomp + "T" + sDims[i], sDimMax, ndesc + "_derivative_x#" + sDims[i], new String[] {
               "j*" + dims[sDims.length] + "T" + sDims[i] + "/"+appMode_.getAssign("k0")});
        setDimension(extracomp + "T" + sDims[i], sDimMax, umap);
      }
    }

    // Weav = 0.25*real(sum of tE*conj(tD) plus En*conj(Dn)), and Wmav likewise from H and B; the
    // leading "+" is removed by substring(1).
    String termsED = "";
    String termsHB = "";
    for (int i = 0; i < sDims.length; i++) {
      termsED += "+" + appMode_.getAssign("tE" + sDims[i]) + "*conj(" + appMode_.getAssign("tD" + sDims[i]) + ")";
      termsHB += "+" + appMode_.getAssign("tH" + sDims[i]) + "*conj(" + appMode_.getAssign("tB" + sDims[i]) + ")";
    }
    termsED += "+" + appMode_.getAssign("En") + "*conj(" + appMode_.getAssign("Dn") + ")";
    termsHB += "+" + appMode_.getAssign("Hn") + "*conj(" + appMode_.getAssign("Bn") + ")";
    addVar("Weav", sDimMax, "Electric_energy_density_time_average", new String[] {"0.25*real(" + termsED.substring(1) + ")"});
    addVar("Wmav", sDimMax, "Magnetic_energy_density_time_average", new String[] {"0.25*real(" + termsHB.substring(1) + ")"});
    addVar("Wav", sDimMax, "Total_energy_density_time_average", new String[] {appMode_.getAssign("Weav") + "+" +
                  appMode_.getAssign("Wmav")});
    // Ponav is -0.5*real of n dotted with tE cross conj(tH), written out one component at a time;
    // it reads sDims[0] to sDims[2].
    addVar("Ponav", sDimMax, "Normal_power_flow_time_average",
           new String[] {
           "-0.5*real(" +
             "n" + sDims[0] + "*(" +
                   appMode_.getAssign("tE" + sDims[1]) + "*conj(" + appMode_.getAssign("tH" + sDims[2]) + ")" +
                  "-" + appMode_.getAssign("tE" + sDims[2]) + "*conj(" + appMode_.getAssign("tH" + sDims[1]) + "))" +
            "+n" + sDims[1] + "*(" +
                   appMode_.getAssign("tE" + sDims[2]) + "*conj(" + appMode_.getAssign("tH" + sDims[0]) + ")" +
                  "-" + appMode_.getAssign("tE" + sDims[0]) + "*conj(" + appMode_.getAssign("tH" + sDims[2]) + "))" +
            "+n" + sDims[2] + "*(" +
                   appMode_.getAssign("tE" + sDims[0]) + "*conj(" + appMode_.getAssign("tH" + sDims[1]) + ")" +
                  "-" + appMode_.getAssign("tE" + sDims[1]) + "*conj(" + appMode_.getAssign("tH" + sDims[0]) + "))" +
          ")"});
  }

  /**
   * Describes the dependent variables so that they invert the constructor's expressions: tE =
   * dims/beta means dims is tE times beta, and En = j*dims/k0 means dims is En times -j*k0. lambda
   * is described in every branch.
   */
  public Variables getDimDescr() {
    Variables vi = new Variables();
    String[] sDims = app.getSDim().sDimCompute();
    String[] dims = getEqu(sDimMax).dimCompute();
    // teBeta is tested before tmBeta here and after it in the constructor; the order does not
    // matter because both cannot be true.
    if (teBeta) {
      vi.set(dims[0], "", "Normal_magnetic_field_times_-j");
      vi.setDimension(dims[0], "magnetic field");
    } else if (tmBeta) {
      vi.set(dims[0], "", "Normal_electric_field_times_-j");
      vi.setDimension(dims[0], "electric field");
    } else if (hField) {
      for (int i = 0; i < sDims.length; i++) {
        vi.set(dims[i], "", "Tangential_magnetic_field_times_beta_x#" + sDims[i]);
        vi.setBaseDimPowers(dims[i], new int[] {-1,0,0,1,0,0,0,-1});
      }
      vi.set(dims[sDims.length], "", "Normal_magnetic_field_times_-jk0");
      vi.setBaseDimPowers(dims[sDims.length], new int[] {-1,0,0,1,0,0,0,-1});
    } else {
      for (int i = 0; i < sDims.length; i++) {
        vi.set(dims[i], "", "Tangential_electric_field_times_beta_x#" + sDims[i]);
        vi.setDimension(dims[i], "electric field times beta");
      }
      vi.set(dims[sDims.length], "", "Normal_electric_field_times_-jk0");
      vi.setDimension(dims[sDims.length], "electric field times beta");
    }
    vi.set("lambda", "lambda");
    vi.setDimension("lambda", "1/length");
    return vi;
  }

  public String getVectorPlotDefaults(int sd) {
    // Any sd above zero gets the tangential electric field vector; zero or negative gives null.
    if (sd>0) {
      return "Tangential_electric_field";
    }
    return null;
  }

  public String getScalarPlotDefaults (int sd) {
    // The top dimension shows power flow; one below shows the single normal component for TEBETA
    // (Hn) and En otherwise; other values give null.
    if (sd == sDimMax) {
      return "Ponav";
    } else if (sd == sDimMax-1 ) {
      if (teBeta) return "Hn";
      else return "En";
    }
    return null;
  }

  public String[] getScalarPlotNames (int sd) {
    FlStringList list = new FlStringList();
    String[] fs = new String[] {"tE", "tD", "tH", "tB"};
    String[] fn = new String[] {"E", "D", "H", "B"};
    String[] vn = new String[] {"En", "Dn", "Hn", "Bn"};
    String[] sDims = app.getSDim().getSDim();

    // At the top dimension the list holds material names, the three energy densities, then for
    // each of E, D, H, B its tangential components, normal component and norm, and finally Ponav:
    // 29 names for three space names.
    if (sd == sDimMax) {
      list.addAll(new String[] {"n", "epsilonr", "mur", "sigma", "delta"});
      list.addAll(new String[] {"Weav", "Wmav", "Wav"});
      for (int i = 0; i < fs.length; i++) {
        for (int j = 0; j < sDims.length; j++) {
          list.add(fs[i] + sDims[j]);
        }
        list.add(vn[i]);
        list.add("norm" + fn[i]);
      }
      list.add("Ponav");
    } else if ( sd == sDimMax - 1) {
      if (teBeta) {
        list.add("Hn");
      } else if (tmBeta) {
        list.add("En");
      } else {
        for (int i = 0; i < fs.length; i++) {
          for (int j = 0; j < sDims.length; j++) {
            list.add(fs[i] + sDims[j]);
          }
          list.add(vn[i]);
        }
      }
    }
    return list.toArray();
  }

  public Variables getVectorPlotData (int sd) {
    String[] sDims = app.getSDim().sDimCompute();
    String[] fs = new String[] {"tE", "tD", "tH", "tB"};
    String[] fn = new String[] {"Tangential_electric_field",
                                "Tangential_electric_displacement",
                                "Tangential_magnetic_field",
                                "Tangential_magnetic_flux_density"};
    String[] exprs = new String[sDims.length];
    Variables vi = new Variables();
    if (sd > 0) {
      for (int i = 0; i < fs.length; i++) {
        for (int j = 0; j < sDims.length; j++) {
          // exprs is refilled for each field, so the clone keeps each stored entry from being
          // overwritten; without it all four names would share the tB component names.
          exprs[j] =fs[i] + sDims[j];
        }
        vi.set(fn[i], exprs.clone());
      }
    }
    return vi;
  }

  // Override this to add some "hidden" variables involved in the derivation of
  // the eigenvalue.
  protected boolean[] addDerivativeDerivativeVariable(String[] formulas) {
    // The formulation is read through BoundaryModeAnalysis here, while the constructor read it
    // through PerpendicularWaves.
    String eform = ((BoundaryModeAnalysis)app).getEquationFormulation();
    if (eform.equals("E3BETA") || eform.equals("H3BETA")) {  // Only the last variable is marked
      // For E3BETA and H3BETA only the last formula is marked, so formulas must be non-empty
      // there.
      boolean[] b = new boolean[formulas.length];
      b[b.length-1] = true;
      return b;
    } else {
      return super.addDerivativeDerivativeVariable(formulas);
    }
  }
}
