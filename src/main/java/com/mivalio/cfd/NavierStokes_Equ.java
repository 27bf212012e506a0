/*
 * Builds the Navier-Stokes equation coefficients for a CFD application mode and converts
 * coefficient values read from older model files. defaults sets per-coefficient defaults from the
 * mode's properties. dimCompute trims the app's full dependent-variable list to the names the
 * active options need. compute turns each group's coefficients into da, ga, f, weak and dweak
 * expression strings indexed by that trimmed list, then hands the two-phase and turbulence parts
 * to LevelSetUtil, PhaseFieldUtil and setTurbulenceCoeffs. On import, updateBeforeExpanding,
 * updateAfterExpanding, updateEnumerated and backCompatibility reshape init vectors, rename
 * coefficients and rewrite stabilization settings, so their vector layouts must match the order
 * dimCompute produces.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.mems.LevelSetUtil;
import com.mivalio.mems.PhaseFieldUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

/**
 * Every cast of app to NavierStokes relies on the constructor taking a NavierStokes; the dimension
 * count given to the superclass comes from that same app.
 */
public class NavierStokes_Equ extends CfdApplEqu {
  public NavierStokes_Equ(NavierStokes _app, AppSpec _acs) {
    super(_app, _acs, _app.getNSDims());
  }

  /**
   * Later setDefault calls for the same name override earlier ones, which is how the turbulence
   * and MEMS blocks replace the stabilization and material defaults set at the top. Defaults are
   * expression strings, not numbers.
   */
  public void defaults(SDim tmpsd) {
    get("rho").setDefault(new CoeffValue("1"));
    get("eta").setDefault(new CoeffValue("1"));

    get("delid").setDefault(new CoeffValue("0.5"));

    // MEMS and phase-field modes start with streamline diffusion off and type pgc; every other
    // mode starts with it on and type gls.
    if (((NavierStokes) app).isMems() == true) {
      get("sdon").setDefault(new CoeffValue("0"));
      get("sdtype").setDefault(new CoeffValue("pgc"));
    } else if (((NavierStokes) app).isPhaseField() == true) {
      get("sdon").setDefault(new CoeffValue("0"));
      get("sdtype").setDefault(new CoeffValue("pgc"));
    } else {
      get("sdon").setDefault(new CoeffValue("1"));
      get("sdtype").setDefault(new CoeffValue("gls"));
    }

    get("delsd").setDefault(new CoeffValue("0.25"));

    // Crosswind diffusion follows the same split: off for MEMS and phase field, on otherwise.
    if (((NavierStokes) app).isMems() == true || ((NavierStokes) app).isPhaseField() == true) get("cdon").setDefault(new CoeffValue("0"));
    else get("cdon").setDefault(new CoeffValue("1"));

    get("cdtype").setDefault(new CoeffValue("sc"));

    get("delcd").setDefault(new CoeffValue("0.35"));

    get("delps").setDefault(new CoeffValue("1"));

    // 3D models default to usesGMG, all others to usesELM.
    if (tmpsd.getNSDims() == 3) get("stabElmType").setDefault(new CoeffValue("usesGMG"));
    else get("stabElmType").setDefault(new CoeffValue("usesELM"));

    // Row 0 of the valid-value table holds the allowed element names for the highest space
    // dimension; the element default is used only if it appears there.
    String[][] elementValues = app.getValidValues(app.getSDimMax(), "usedElement");
    boolean found = false;
    String elemDefault = app.getProp("elemdefault").get();

    if (elemDefault == null) elemDefault = "";
    // A value containing p2p1 or p3p2 past its first character is normalized to the Lagrange name;
    // the p3p2 test runs second, so it wins if both match. A null property becomes empty, fails
    // the lookup and falls back to Lagp2p1.
    if (elemDefault.indexOf("p2p1") > 0) elemDefault = "Lagp2p1";
    if (elemDefault.indexOf("p3p2") > 0) elemDefault = "Lagp3p2";

    for (int k = 0; k < elementValues[0].length; k++) if (elementValues[0][k].equals(elemDefault)) found = true;

    if (found) get("usedElement").setDefault(new CoeffValue(elemDefault));
    else get("usedElement").setDefault(new CoeffValue("Lagp2p1"));

    found = false;

    String[][] mcElementValues = app.getValidValues(app.getSDimMax(), "finestMCelem");

    // The same normalized name is checked separately against the finestMCelem values, so the two
    // defaults can differ.
    for (int k = 0; k < mcElementValues[0].length; k++) if (mcElementValues[0][k].equals(elemDefault)) found = true;

    if (found) get("finestMCelem").setDefault(new CoeffValue(elemDefault));
    else get("finestMCelem").setDefault(new CoeffValue("Lagp2p1"));

    get("ck").setDefault(new CoeffValue("0.1"));
    get("artstabtype").setDefault(new CoeffValue("navierstokes"));

    // impreson gets a default only when the non-Newtonian check holds; the Brinkman,
    // weak-compressible and non-Newtonian blocks below likewise add defaults only when their
    // property exists.
    if (app.getProp("nonnewtonian") != null && app.getProp("nonnewtonian").equals("On")) get("impreson").setDefault(new CoeffValue("1"));

    if (app.getProp("brinkmandef") != null) {
      get("epsilonp").setDefault(new CoeffValue("1"));
      get("k").setDefault(new CoeffValue("1"));
    }

    if (((NavierStokes) app).getBrinkmanDefault().equals("On")) get("brinkmaneqns").setDefault(new CoeffValue("1"));

    if (app.getProp("weakcompflow") != null) {
      get("Tflowtype").setDefault(new CoeffValue("isoT"));
      get("rhofcnTname").setDefault(new CoeffValue(""));
    }

    if (app.getProp("nonnewtonian") != null) {
      get("eta0").setDefault(new CoeffValue("1"));
      get("type_visc").setDefault(new CoeffValue("power"));
    }

    // The init vector has six entries for plain 2D and seven otherwise. Example for transient 2D:
    // six zeros become 0,0,0,-8,-8,0; two-phase then appends two zeros (eight entries), and corner
    // smoothing two more, plus one in 3D.
    if (app.getProp("turbmodel") != null) {
      String[] init;

      if (tmpsd.getSDimType().equals("2D") && !tmpsd.isAxisymmetric()) {
        init = FlApiUtil.zeroStringArray(6);
      } else {
        init = FlApiUtil.zeroStringArray(7);
      }

      if (app.getProp("analysis").get().equals("time")) {
        init[init.length - 3] = "-8";
        init[init.length - 2] = "-8";
      }

      init[init.length - 1] = "0";

      if (app.getProp("twophase") != null) {
        String[] extended = FlStringUtil.addString(init, "0", init.length);
        init = FlStringUtil.addString(extended, "0", extended.length);
      }

      if (app.getProp("cornersmoothing") != null) {
        String[] extended = FlStringUtil.addString(init, "0", init.length);
        init = FlStringUtil.addString(extended, "0", extended.length);

        if (app.getNSDims() == 3) init = FlStringUtil.addString(init, "0", init.length);
      }

      get("init").setDefault(new CoeffValue(init));

      get("delidT").setDefault(new CoeffValue("0.25"));
      get("delsdT").setDefault(new CoeffValue("0.5"));
      get("sdTtype").setDefault(new CoeffValue("gls"));
      get("sdTon").setDefault(new CoeffValue("1"));

      // k-epsilon and every k-omega variant turn streamline diffusion back on with gls and a delsd
      // of 0.5 instead of 0.25; with an active two-phase setting the turbulence streamline type
      // becomes ad.
      if (((NavierStokes) app).getTurbulenceModel().equals("k-epsilon") || ((NavierStokes) app).getTurbulenceModel().startsWith("k-omega")) {
        get("sdon").setDefault(new CoeffValue("1"));
        get("sdtype").setDefault(new CoeffValue("gls"));
        get("delsd").setDefault(new CoeffValue("0.5"));

        if (app.getProp("twophase") != null && !app.getProp("twophase").equals("Off")) {
          get("sdTtype").setDefault(new CoeffValue("ad"));
          get("sdtype").setDefault(new CoeffValue("gls"));
        }
      }
    }

    // epsilon's default is half of whatever hmax is assigned to, so it scales with the mesh.
    if (app.getProp("twophase") != null) {
      get("rho1").setDefault(new CoeffValue("1"));
      get("rho2").setDefault(new CoeffValue("1"));
      get("eta1").setDefault(new CoeffValue("1"));
      get("eta2").setDefault(new CoeffValue("1"));
      get("epsilon").setDefault(new CoeffValue(getAssign("hmax") + "*0.5"));
      get("chi").setDefault(new CoeffValue("1"));
      get("gamma").setDefault(new CoeffValue("1"));
      get("sigma").setDefault(new CoeffValue("1"));
      get("startfluid").setDefault(new CoeffValue("1"));
      get("sdlson").setDefault(new CoeffValue("1"));
      get("cdlson").setDefault(new CoeffValue("1"));
      get("usedelm_ls").setDefault(new CoeffValue("Lagp2p1"));
    }

    // MEMS overrides the unit rho and eta set at the top with 1e3 and 1e-3, and gives a thickness
    // default only in 2D.
    if (((NavierStokes) app).isMems() == true) {
      if (app.getSDim().getSDimType().equals("2D")) get("thickness").setDefault(new CoeffValue("1"));

      get("epsilonr").setDefault(new CoeffValue("80"));
      get("eta").setDefault(new CoeffValue("1e-3"));
      get("rho").setDefault(new CoeffValue("1e3"));
      get("meanfrp").setDefault(new CoeffValue("1e-6"));
    }
  }

  /**
   * Starts from a clone of the app's full name list so the removals below leave the app's own
   * array untouched.
   */
  public String[] dimCompute() {
    String[] dims = app.getDim().clone();
    CfdDimInfo dimInfo = ((NavierStokes) app).getDimInfo();
    ApplProp twophase = app.getProp("twophase");

    // Two-phase initialization returns only the interface names: group 7's names for level set,
    // otherwise the first two names of group 23.
    if (app.getAnalysisProp().equals("init_time")) {
      if (twophase.equals("cons") || twophase.equals("noncons")) return dimInfo.getDimNames((CfdApplMode) app, 7);
      else return new String[]{dimInfo.getDimNames((CfdApplMode) app, 23)[0], dimInfo.getDimNames((CfdApplMode) app, 23)[1]};
    }

    // Each removal shifts every later name down by one. The indices from dimInfo are used as they
    // are, so the blocks remove from the back: corner smoothing (last names), two-phase,
    // turbulence, swirl.
    if (app.getProp("cornersmoothing") != null) {
      // Group 6 holds the names dropped for corner smoothing; 23 is the two-phase group and 5, 3
      // and 2 the turbulence groups below.
      int[] indices = dimInfo.getDimIndices((NavierStokes) app, 6);

      // Remove from the back so earlier indices stay valid
      for (int k = indices.length - 1; k >= 0; k--) {
        dims = FlStringUtil.removeString(dims, indices[k]);
      }
    }

    if (twophase != null) {
      // Off drops both two-phase names, the second first so the first index stays valid. Level set
      // keeps the first and drops the second; phase field keeps both, which compute and
      // computeInit rely on when they take the last one or two names.
      if (twophase.equals("Off")) {
        int secondIdx = dimInfo.getDimIndices((NavierStokes) app, 23)[1];
        int firstIdx = dimInfo.getDimIndices((NavierStokes) app, 23)[0];
        dims = FlStringUtil.removeString(dims, secondIdx);
        dims = FlStringUtil.removeString(dims, firstIdx);
      } else if (twophase.equals("cons") || twophase.equals("noncons")) {
        int idx = dimInfo.getDimIndices((NavierStokes) app, 23)[1];

        dims = FlStringUtil.removeString(dims, idx);
      }
    }

    // Group 5 is kept only for k-omega variants, group 3 only for k-epsilon, and group 2 for
    // k-epsilon and k-omega_logk.
    if (app.getProp("turbmodel") != null) {
      if (!((NavierStokes) app).getTurbulenceModel().startsWith("k-omega")) {
        int idx = dimInfo.getDimIndices((NavierStokes) app, 5)[0];
        dims = FlStringUtil.removeString(dims, idx);
      }

      if (!((NavierStokes) app).getTurbulenceModel().equals("k-epsilon")) {
        int idx = dimInfo.getDimIndices((NavierStokes) app, 3)[0];
        dims = FlStringUtil.removeString(dims, idx);
      }

      if (!((NavierStokes) app).getTurbulenceModel().equals("k-epsilon") && !((NavierStokes) app).getTurbulenceModel().equals("k-omega_logk")) {
        int idx = dimInfo.getDimIndices((NavierStokes) app, 2)[0];
        dims = FlStringUtil.removeString(dims, idx);
      }
    }

    // Axisymmetric models with swirl off drop position 2, the slot compute fills with swirl terms
    // only when swirl is On.
    if (app.getProp("swirl") != null && app.getSDim().isAxisymmetric() && ((NavierStokes) app).getSwirl().equals("Off")) dims = FlStringUtil.removeString(dims, 2);

    return dims;
  }

  /**
   * Entries are built by concatenating assigned names; dim[i] followed by state[j] forms a
   * derivative name, so u and x give ux.
   */
  public void compute(Fem fem, FemEqu equ) throws FlException {
    String[] sdims = app.getSDim().sDimCompute();
    String[] defaultSdims = app.getSDim().defaultSDim().sDimCompute();
    String[] state = sdims;
    String[] defaultState;

    // With swirl, state gains the out-of-plane coordinate as its third entry for the swirl terms;
    // defaultState keeps the default names so force coefficients are looked up as F_ plus the
    // default coordinate.
    if (((NavierStokes) app).getSwirl().equals("On")) {
      state = new String[]{sdims[0], sdims[1], app.getSDim().getOutOfPlane()};
      defaultState = new String[]{defaultSdims[0], defaultSdims[1], app.getSDim().defaultSDim().getOutOfPlane()};
    } else {
      defaultState = defaultSdims;
    }

    int nsdims = fem.getNSDims();
    String radsdim = app.getSDim().getRadialAxis();
    // ndim is the trimmed count, so every per-variable array below has exactly the entries
    // dimCompute kept.
    String[] dim = dimCompute();
    int ndim = dim.length;
    CfdDimInfo dimInfo = ((NavierStokes) app).getDimInfo();
    // twophaseOn is any two-phase setting but Off; levelSet narrows it to cons and noncons, the
    // remaining settings being phase field.
    boolean twophaseOn = ((NavierStokes) app).getTwophase() != null && !((NavierStokes) app).getTwophase().equals("Off");
    boolean levelSet = ((NavierStokes) app).getTwophase().equals("cons") || ((NavierStokes) app).getTwophase().equals("noncons");
    String weakCompFlow = ((NavierStokes) app).getWeakCompFlow();
    // A mode without the inerterm property is treated as if it were On.
    String inerterm = ((NavierStokes) app).getProp("inerterm") != null ? ((NavierStokes) app).getProp("inerterm").get() : "On";
    Coeff da = equ.get("da");
    Coeff ga = equ.get("ga");
    Coeff f = equ.get("f");
    Coeff weak = equ.get("weak");
    Coeff dweak = equ.get("dweak");
    String[] dvdim = dimInfo.getDimNames((CfdApplMode) app, 0);
    String rhosdim = dimInfo.getDimNames((CfdApplMode) app, 1)[0];
    // pidx is the equation row whose source later holds divU; beta holds the assigned
    // convective-velocity name per coordinate for the stabilization formulas.
    int pidx = dimInfo.getEquIndices((NavierStokes) app, 1, nsdims)[0];
    String[] beta = new String[nsdims];

    for (int k = 0; k < nsdims; k++) {
      beta[k] = getAssign("beta_" + state[k]);
    }

    // init_time skips every flow equation, leaving only the two-phase setup at the end.
    if (!app.getAnalysisProp().equals("init_time")) {
      for (int group = 0; group < length(); group++) {
        // Each group starts from zero arrays; da is ndim by ndim stored flat through rowCol2Idx,
        // and ga has one row per variable and one column per space dimension.
        String[] daTerms = FlApiUtil.zeroStringArray(ndim * ndim);
        String[][] gaTerms = FlApiUtil.zeroStringArray(ndim, nsdims);
        String[] fTerms = FlApiUtil.zeroStringArray(ndim);
        String[] weakTerms = FlApiUtil.zeroStringArray(ndim);
        String[] dweakTerms = FlApiUtil.zeroStringArray(ndim);
        Coeff brinkmanEqns = get("brinkmaneqns");
        // Brinkman applies only if the app has it and this group's brinkmaneqns value is the
        // string (1), the form in which these checks read a set flag.
        boolean brinkman = ((NavierStokes) app).hasBrinkman() && brinkmanEqns != null && brinkmanEqns.get(group).get().equals("(1)");
        // Mass term is radsdim*rho, divided by epsilonp under Brinkman; it goes on the diagonal
        // only for time analysis, and the pidx diagonal is then forced back to 0 because that row
        // has no time derivative.
        String massTerm = radsdim + "*" + getAssignOrZero("rho", group);

        if (brinkman) massTerm = massTerm + "/" + getAssign("epsilonp");

        int i;

        if (app.getAnalysisProp().equals("time")) {
          for (i = 0; i < ndim; i++) {
            daTerms[FlArrayUtil.rowCol2Idx(ndim, i, i)] = massTerm;
          }
        }

        daTerms[FlArrayUtil.rowCol2Idx(ndim, pidx, pidx)] = "0";

        String eta = getAssign("eta");

        // Laminar flow keeps eta, divided by epsilonp under Brinkman; k-epsilon and k-omega add
        // etaT.
        if (!((NavierStokes) app).getTurbulenceModel().equals("k-epsilon") && !((NavierStokes) app).getTurbulenceModel().startsWith("k-omega")) {
          if (brinkman) {
            eta = "(" + eta + "/" + app.getAssign("epsilonp") + ")";
          }

        } else {
          eta = "(" + eta + "+" + getAssign("etaT") + ")";
        }

        String compressTerm = "";

        // Built only for weakly compressible or Brinkman flow. Laminar example:
        // ((2*eta/3-kappadv)*divU). With k-epsilon or k-omega_logk the kappadv part is dropped and
        // +2/3*rho*exp(first name of group 2) is added.
        if (weakCompFlow.equals("On") || brinkman) {
          compressTerm = compressTerm + "((2*" + eta + "/3";

          if (((NavierStokes) app).getTurbulenceModel().equals("None")) {
            compressTerm = compressTerm + "-" + getAssign("kappadv");

            if (brinkman) {
              compressTerm = compressTerm + "/" + app.getAssign("epsilonp");
            }
          }

          compressTerm = compressTerm + ")*" + getAssign("divU");

          if (((NavierStokes) app).getTurbulenceModel().equals("k-epsilon") || ((NavierStokes) app).getTurbulenceModel().equals("k-omega_logk")) {
            String turbDim = dimInfo.getDimNames((CfdApplMode) app, 2)[0];

            compressTerm = compressTerm + "+2/3*" + getAssign("rho") + "*exp(" + turbDim + ")";
          }

          compressTerm = compressTerm + ")";
        }

        // Flux rows follow a symmetric stress: diagonal -2*r*eta*u_i,i plus r*rhosdim (plus
        // compressTerm), off-diagonal -r*eta*(u_i,j+u_j,i). Example with dim u,v and state x,y:
        // ga[0][1] becomes -r*eta*(uy+vx), r being radsdim.
        for (i = 0; i < nsdims; i++) {
          for (int j = 0; j < nsdims; j++) {
            if (i == j) {
              gaTerms[i][j] = gaTerms[i][j] + "-2*" + radsdim + "*" + eta + "*" + dim[i] + state[i];
              gaTerms[i][j] = gaTerms[i][j] + "+" + radsdim + "*" + rhosdim;

              if (weakCompFlow.equals("On") || brinkman) {
                gaTerms[i][j] = gaTerms[i][j] + "+" + radsdim + "*" + compressTerm;
              }
            } else {
              gaTerms[i][j] = gaTerms[i][j] + "-" + radsdim + "*" + eta + "*(" + dim[i] + state[j] + "+" + dim[j] + state[i] + ")";
            }
          }
        }

        // The loop above covers only nsdims rows, so row 2 stays zero until swirl fills it with
        // its own axisymmetric viscous terms.
        if (((NavierStokes) app).getSwirl().equals("On")) {
          gaTerms[2][0] = "-" + eta + "*(" + radsdim + "*" + dim[2] + radsdim + "-" + dim[2] + ")";
          gaTerms[2][1] = "-" + eta + "*" + radsdim + "*" + dim[2] + state[1];
        }

        // Source is r*(F minus either the Brinkman drag (eta/kappabr+Q)*u_i or, with inertia on,
        // rho times the convective sum). Example, row 0 in 2D: r*(F_x-rho*(+u*ux+v*uy)).
        for (i = 0; i < dvdim.length; i++) {
          fTerms[i] = radsdim + "*(" + getAssignOrZero("F_" + defaultState[i], group);

          if (brinkman) {
            fTerms[i] = fTerms[i] + "-(" + getAssign("eta") + "/" + getAssignOrZero("kappabr", group) + "+" + getAssignOrZero("Q", group) + ")*" + dim[i];
          } else if (inerterm.equals("On")) {
            fTerms[i] = fTerms[i] + "-" + getAssignOrZero("rho", group) + "*(";

            for (int j = 0; j < nsdims; j++) {
              fTerms[i] = fTerms[i] + "+" + dim[j] + "*" + dim[i] + state[j];
            }

            fTerms[i] = fTerms[i] + ")";
          }

          fTerms[i] = fTerms[i] + ")";
        }

        // The pidx source is rebuilt from divU, scaled by r in axisymmetry and by rho for weak
        // compressibility, then negated; terms appended after the negation sit outside it.
        fTerms[pidx] = getAssign("divU");

        // Axisymmetric hoop terms go into row 0: -2*eta*u/r, rhosdim and compressTerm; swirl adds
        // centrifugal and coupling terms, the inertial ones only without Brinkman.
        if (app.getSDim().isAxisymmetric()) {
          fTerms[0] = fTerms[0] + "-2*" + eta + "*" + dim[0] + "/" + radsdim;
          fTerms[0] = fTerms[0] + "+" + rhosdim;

          if (weakCompFlow.equals("On") || brinkman) {
            fTerms[0] = fTerms[0] + "+" + compressTerm;
          }

          if (((NavierStokes) app).getSwirl().equals("On")) {
            if (!brinkman) {
              fTerms[0] = fTerms[0] + "+" + getAssignOrZero("rho", group) + "*" + dim[2] + "^2";
              fTerms[2] = fTerms[2] + "-" + getAssignOrZero("rho", group) + "*" + dim[0] + "*" + dim[2];
            }

            fTerms[2] = fTerms[2] + "+" + eta + "*(" + dim[2] + radsdim + "-" + dim[2] + "/" + radsdim + ")";
          }

          fTerms[pidx] = radsdim + "*" + fTerms[pidx];
        }

        // Weak compressibility turns the divergence into rho*(...) plus u_i*d(rho)/dx_i per
        // coordinate; in axisymmetry each term is also multiplied by state[0].
        if (weakCompFlow.equals("On")) {
          fTerms[pidx] = getAssignOrZero("rho", group) + "*(" + fTerms[pidx] + ")";

          for (i = 0; i < nsdims; i++) {
            if (app.getSDim().isAxisymmetric()) {
              fTerms[pidx] = fTerms[pidx] + "+" + state[0] + "*" + "d(" + getAssign("rho") + "," + state[i] + ")*" + dim[i];
            } else {
              fTerms[pidx] = fTerms[pidx] + "+d(" + getAssign("rho") + "," + state[i] + ")*" + dim[i];
            }
          }
        }

        fTerms[pidx] = "-(" + fTerms[pidx] + ")";

        // Phase-field laminar flow adds r*(Fst+Fext) per component; level set adds surface tension
        // as a weak term further down.
        if (twophaseOn && !levelSet && ((NavierStokes) app).getTurbulenceModel().equals("None")) {
          for (i = 0; i < nsdims; i++) {
            String surfaceForce = "+" + radsdim + "*(" + getAssignOrZero("Fst" + state[i], group) + "+" + getAssignOrZero("Fext" + state[i], group) + ")";

            fTerms[i] = fTerms[i] + surfaceForce;
          }
        }

        // MEMS 2D with SCHAON set adds a -12*eta*u/thickness^2 drag to the first two rows.
        if (((NavierStokes) app).isMems() && app.getSDim().getSDimType().equals("2D") && get("SCHAON").get(group).get().equals("(1)")) {
          fTerms[0] = fTerms[0] + "-12*" + getAssign("eta") + "*(" + dim[0] + ")/(" + getAssign("thickness") + ")^2";
          fTerms[1] = fTerms[1] + "-12*" + getAssign("eta") + "*(" + dim[1] + ")/(" + getAssign("thickness") + ")^2";
        }

        // Transient weakly compressible flow subtracts r times the time derivative of rho, or of
        // rho*epsilonp under Brinkman, as built by FlApiUtil.timeDerivative.
        if (app.getAnalysisProp().equals("time") && weakCompFlow.equals("On")) {
          String rhoTerm = getAssignOrZero("rho", group);

          if (brinkman) {
            rhoTerm = rhoTerm + "*" + getAssignOrZero("epsilonp", group);
          }

          fTerms[pidx] = fTerms[pidx] + "-" + radsdim + "*" + FlApiUtil.timeDerivative(app, fem, rhoTerm);
        }

        // Brinkman adds the mass source Q to the pidx row, divided by rho when weak
        // compressibility is Off.
        if (brinkman) {
          fTerms[pidx] = fTerms[pidx] + "+" + radsdim + "*" + getAssignOrZero("Q", group);

          if (weakCompFlow.equals("Off")) {
            fTerms[pidx] = fTerms[pidx] + "/" + getAssign("rho");
          }
        }

        // Two-phase gravity enters only row 1 in axisymmetry and every space component otherwise,
        // as rho times the g coefficient for that coordinate.
        if (twophaseOn) {
          if (app.getSDim().isAxisymmetric()) {
            fTerms[1] = fTerms[1] + "+" + radsdim + "*" + getAssignOrZero("rho", group) + "*" + getAssignOrZero("g" + state[1], group);
          } else {
            for (i = 0; i < nsdims; i++) {
              fTerms[i] = fTerms[i] + "+" + getAssignOrZero("rho", group) + "*" + getAssignOrZero("g" + state[i], group);
            }
          }
        }

        // Isotropic diffusion (idon set) adds ASCompute's first result to weak and, for time
        // analysis, its second to dweak; Brinkman groups skip it.
        if (!brinkman) {
          String sizeName = app.getSizeName(fem);

          for (i = 0; i < dvdim.length; i++) {
            if (get("idon").get(group).get().equals("(1)")) {
              String[] idTerms = ASCompute.compute(dim[i], sdims, "(h1)", getAssign("res_" + dim[i]), null, getAssign("Dm"), getAssign("da"), beta, get("delid").get(group).get(), sizeName);
              weakTerms[i] = weakTerms[i] + "+" + idTerms[0];

              if (app.getAnalysisProp().equals("time")) {
                dweakTerms[i] = dweakTerms[i] + "+" + idTerms[1];
              }
            }
          }
        }

        int j;

        // Outside MEMS and phase field, stabilization is the prebuilt gls and shock_capt
        // expressions, both placed in the first weak entry; MEMS and phase field build streamline
        // and crosswind terms per velocity component instead.
        if (!((NavierStokes) app).isMems() && !((NavierStokes) app).isPhaseField()) {
          if (!brinkman) {
            if (get("sdon").get(group).get().equals("(1)")) {
              weakTerms[0] = weakTerms[0] + "+" + getAssign("gls");
            }

            if (get("cdon").get(group).get().equals("(1)")) {
              weakTerms[0] = weakTerms[0] + "+" + getAssign("shock_capt");
            }
          }
        } else if (!brinkman) {
          String sizeName = app.getSizeName(fem);

          for (j = 0; j < dvdim.length; j++) {
            if (get("sdon").get(group).get().equals("(1)")) {
              String sdType;

              // Without the inertial term the streamline type is forced to (ad); only (gls) needs
              // the equation test expression, otherwise the test stays 1.
              if (((NavierStokes) app).getInertialTerm().equals("Off")) {
                sdType = "(ad)";
              } else {
                sdType = get("sdtype").get(group).get();
              }

              String[] zeroTerms = {"0", "0"};
              String testExpr = "1";

              if (sdType.equals("(gls)")) {
                testExpr = ASCompute.getEquTstExprNS(null, (NavierStokes) app, j, dvdim, rhosdim, state, eta, radsdim, getAssign("rho"));
              }

              String[] sdTerms = ASCompute.compute(dim[j], sdims, sdType, getAssign("res_" + dim[j]), testExpr, null, getAssign("Dm"), getAssign("da"), beta, get("delsd").get(group).get(), sizeName, getAssign("rho"), getAssign("taum"));
              weakTerms[j] = weakTerms[j] + "+" + sdTerms[0];

              if (app.getAnalysisProp().equals("time")) {
                dweakTerms[j] = dweakTerms[j] + "+" + sdTerms[1];
              }
            }

            // Crosswind diffusion needs both the inertial term and cdon, and uses the group's
            // cdtype and delcd.
            if (((NavierStokes) app).getInertialTerm().equals("On") && get("cdon").get(group).get().equals("(1)")) {
              String[] cdTerms = ASCompute.compute(dim[j], sdims, get("cdtype").get(group).get(), getAssign("res_" + dim[j]), getAssign("res_sc_" + dim[j]), getAssign("Dm"), getAssign("da"), beta, get("delcd").get(group).get(), sizeName);
              weakTerms[j] = weakTerms[j] + "+" + cdTerms[0];

              if (app.getAnalysisProp().equals("time")) {
                dweakTerms[j] = dweakTerms[j] + "+" + cdTerms[1];
              }
            }
          }

          // GLS continuity term is -test(divTest)*tauc*R, R being the residual of rhosdim for weak
          // compressibility and rho*divU*r otherwise. In single-phase flow, divTest gains nojac
          // density-gradient terms when rhofcnp or rhofcnT is set.
          if (((NavierStokes) app).getInertialTerm().equals("On") && get("sdon").get(group).get().equals("(1)") && get("sdtype").get(group).get().equals("(gls)")) {
            StringBuffer divTest = new StringBuffer(getAssign("divU"));

            if (((NavierStokes) app).getWeakCompFlow().equals("On")) {
              if (!twophaseOn && get("rhofcnp").get(group).get().equals("(1)")) {
                divTest.append("+nojac(d(").append(getAssign("rho")).append(",").append(rhosdim).append("))*(");

                for (i = 0; i < nsdims; i++) {
                  divTest.append("+nojac(").append(dvdim[i]).append(")*").append(rhosdim).append(state[i]);
                }

                divTest.append(")");
              }

              // The temperature entry must be a valid variable name; an empty or invalid one
              // throws an FlException carrying the domain level and group, passed through
              // replaceIndGroupByDomains with the group indices.
              if (!twophaseOn && get("rhofcnT").get(group).get().equals("(1)")) {
                String plain = get("rhofcnTname").get(group).getPlain(0, 0);
                if (!FlStringUtil.isVariableName(plain)) {
                  StringBuffer message = new StringBuffer();

                  if (plain.length() == 0) {
                    message.append("The_temperature_field_is_empty._Enter_the_name_of_the_temperature_variable.");
                  } else {
                    message.append("The_temperature_variable_name_field_contains_an_invalid_variable_name.");
                  }

                  FlException exception = new FlException(message.toString());

                  exception.addParameterPair("Domain_level", Integer.toString(app.getSDimMax()));
                  exception.addParameterPair("Ind_group", Integer.toString(group));
                  FlApiUtil.replaceIndGroupByDomains(exception, getInd());

                  throw exception;
                }

                // Adds nojac(d(rho,T)*T/rho)*(sum of nojac(u_i)*T_i), T being the entered name.
                divTest.append("+nojac(d(").append(getAssign("rho")).append(",").append(get("rhofcnTname").get(group).getPlain(0, 0)).append(")*").append(get("rhofcnTname").get(group).getPlain(0, 0)).append("/").append(getAssign("rho")).append(")*(");

                for (i = 0; i < nsdims; i++) {
                  divTest.append("+nojac(").append(dvdim[i]).append(")*").append(plain).append(state[i]);
                }

                divTest.append(")");
              }
            }

            StringBuffer sb = new StringBuffer("-test(");
            sb.append(divTest).append(")*").append(getAssign("tauc")).append("*");

            if (weakCompFlow.equals("On")) {
              sb.append(getAssign("res_" + rhosdim));
            } else {
              sb.append(getAssign("rho")).append("*").append(getAssign("divU")).append("*").append(radsdim);
            }

            weakTerms[pidx] = weakTerms[pidx] + "+" + sb.toString();
          }

          // With pson, tau = 1/sqrt((|beta|/h)^2+(3*Dm/h^2/rho)^2+eps), scaled by delps/rho,
          // weights the momentum residuals tested with the gradient of the pidx variable; the 2D
          // and 3D branches differ only in component count.
          if (((NavierStokes) app).getInertialTerm().equals("On") && get("pson").get(group).get().equals("(1)")) {
            if (nsdims == 2) {
              String tau = "1/sqrt((sqrt(" + beta[0] + "^2+" + beta[1] + "^2+eps)/h)^2+" + "(3*" + getAssign("Dm") + "/h^2/" + getAssignOrZero("rho", group) + ")^2+eps)";
              String psCoeff = get("delps").get(group).get() + "*(" + tau + ")/" + getAssignOrZero("rho", group);
              weakTerms[pidx] = "-" + psCoeff + "*(" + dim[pidx] + state[0] + "_test*" + getAssign("res_" + dim[0]) + "+" + dim[pidx] + state[1] + "_test*" + getAssign("res_" + dim[1]) + ")";

              if (app.getAnalysisProp().equals("time")) {
                dweakTerms[pidx] = psCoeff + "*" + radsdim + "*" + getAssignOrZero("rho", group) + "*(" + dim[pidx] + state[0] + "*" + dim[0] + "t+" + dim[pidx] + state[1] + "*" + dim[1] + "t)";
              }
            } else {
              String tau = "1/sqrt((sqrt(" + beta[0] + "^2+" + beta[1] + "^2+" + beta[2] + "^2+eps)/h)^2+" + "(3*" + getAssign("Dm") + "/h^2/" + getAssignOrZero("rho", group) + ")^2+eps)";
              String psCoeff = get("delps").get(group).get() + "*(" + tau + ")/" + getAssignOrZero("rho", group);

              weakTerms[pidx] = "-" + psCoeff + "*(" + dim[pidx] + state[0] + "_test*" + getAssign("res_" + dim[0]) + "+" + dim[pidx] + state[1] + "_test*" + getAssign("res_" + dim[1]) + "+" + dim[pidx] + state[2] + "_test*" + getAssign("res_" + dim[2]) + ")";

              if (app.getAnalysisProp().equals("time")) {
                dweakTerms[pidx] = psCoeff + "*" + radsdim + "*" + getAssignOrZero("rho", group) + "*(" + dim[pidx] + state[0] + "*" + dim[0] + "t+" + dim[pidx] + state[1] + "*" + dim[1] + "t+" + dim[pidx] + state[2] + "*" + dim[2] + "t)";
              }
            }
          }
        }

        // Level set surface tension, laminar only: -r*sigma*(sum over j of -test(u_i,j)*(n_j*n_i,
        // minus 1 when i equals j)) times delta, plus test(u)/r in row 0 for axisymmetry.
        if (twophaseOn && levelSet && ((NavierStokes) app).getTurbulenceModel().equals("None")) {
          for (i = 0; i < nsdims; i++) {
            String tensionTerm = "-" + radsdim + "*" + getAssignOrZero("sigma", group) + "*(";

            for (j = 0; j < nsdims; j++) {
              tensionTerm = tensionTerm + "-test(" + dim[i] + state[j] + ")*(" + getAssignOrZero("norm" + state[j], group) + "*" + getAssignOrZero("norm" + state[i], group) + (i == j ? "-1" : "") + ")";
            }

            if (app.getSDim().isAxisymmetric() && i == 0) {
              tensionTerm = tensionTerm + "+test(" + dim[i] + ")/" + radsdim;
            }

            tensionTerm = tensionTerm + ")*" + getAssignOrZero("delta", group);

            weakTerms[i] = weakTerms[i] + tensionTerm;
          }
        }

        // All five coefficients are written together per group, so they always come from the same
        // option set.
        weak.set(group, new CoeffValue(weakTerms));
        dweak.set(group, new CoeffValue(dweakTerms));
        da.set(group, new CoeffValue(daTerms));
        ga.set(group, new CoeffValue(gaTerms));
        f.set(group, new CoeffValue(fTerms));
      }
    }

    // Level set takes the last name of the trimmed list and phase field the last two, matching
    // what dimCompute keeps for each setting.
    if (twophaseOn) {
      if (app.getProp("twophase").equals("cons") || app.getProp("twophase").equals("noncons")) {
        int lsIndex = dim.length - 1;

        LevelSetUtil.equCompute(fem, equ, this, app, lsIndex, "twophase", dvdim);
      } else {
        int[] pfIndices = new int[]{dim.length - 2, dim.length - 1};

        PhaseFieldUtil.equCompute(equ, this, app, pfIndices, "twophase", dvdim);
      }
    }

    // Turbulence coefficients are set once every group's flow terms are written, using the same
    // dvdim and pidx; init_time skips them.
    if (!((CfdApplMode) app).getTurbulenceModel().equals("None")) {
      if (!app.getAnalysisProp().equals("init_time")) {
        setTurbulenceCoeffs(fem, equ, dvdim, pidx, "rho");
      }
    }
  }

  /**
   * Runs the base initialization first, then lets the level set or phase field helper initialize
   * its variables at the same trailing indices compute uses.
   */
  public void computeInit(Fem fem, FemEqu eq) throws FlException {
    super.computeInit(fem, eq);

    if (((NavierStokes) app).getTwophase() != null && !((NavierStokes) app).getTwophase().equals("Off")) {
      if (app.getProp("twophase").equals("cons") || app.getProp("twophase").equals("noncons")) {
        int lsIndex = dimCompute().length - 1;

        LevelSetUtil.computeInit(eq, this, lsIndex);
      } else {
        int[] pfIndices = new int[]{dimCompute().length - 2, dimCompute().length - 1};

        PhaseFieldUtil.computeInit(eq, this, pfIndices);
      }
    }
  }

  /**
   * A swirl property that is not On makes the out-of-plane force coefficient inactive; without the
   * property none is.
   */
  protected String[] getInactiveNames() {
    boolean hasSwirl = app.getProp("swirl") != null;

    if (hasSwirl && !app.getProp("swirl").equals("On")) return new String[]{"F_" + app.getSDim().defaultSDim().getOutOfPlane()};
    else return new String[0];
  }

  /**
   * Each block checks a model origin or file version so it reshapes only data stored in the older
   * layout.
   */
  protected void updateBeforeExpanding(XFemImporter __x, HashMap _vh, String _s) throws FlException {
    // For axisymmetric models where madeFrom23Model holds, three-entry init values get their third
    // entry moved to position 3 and 0 put in position 2.
    if (app.getSDim().isAxisymmetric() && app.madeFrom23Model(__x)) {
      Coeff init = get("init");

      for (int k = 0; k < init.length(); k++) {
        CoeffValue value = init.get(k);

        if (value.length() == 3) {
          value.set(3, value.getPlain(2, 0));
          value.set(2, "0");
        }
      }
    }

    // k-epsilon etaa and delta stored as one string are split; four parts become a four-entry
    // vector, any other nonempty count keeps only the first part.
    if (((NavierStokes) app).getTurbulenceModel().equals("k-epsilon") && app.madeFrom23Model(__x)) {
      Coeff etaa = get("etaa");

      String plain;

      for (int k = 0; k < etaa.length(); k++) {
        plain = etaa.get(k).getPlain(0, 0);

        String[] parts = FlStringUtil.strSplit(plain);

        if (parts.length == 4) etaa.set(k, new CoeffValue(parts));
        else if (parts.length > 0) etaa.set(k, new CoeffValue(parts[0]));
      }

      Coeff delta = get("delta");

      for (int k = 0; k < delta.length(); k++) {
        plain = delta.get(k).getPlain(0, 0);

        String[] parts = FlStringUtil.strSplit(plain);

        if (parts.length == 4) delta.set(k, new CoeffValue(parts));
        else if (parts.length > 0) delta.set(k, new CoeffValue(parts[0]));
      }

      markAsUpdated("etaa");
      markAsUpdated("delta");
    }

    FlVersion version = __x.getMivalioVersion();

    if (version != null) {
      // For files older than this version check, axisymmetric models without a swirl property turn
      // four-entry init vectors into three, keeping entries 0, 1 and 3.
      if (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 334) {
        if (app.getSDim().isAxisymmetric() && app.getProp("swirl") == null) {
          Coeff init = get("init");

          for (int k = 0; k < init.length(); k++) {
            CoeffValue value = init.get(k);

            if (value.length() == 4) {
              String[] values = FlApiUtil.zeroStringArray(3);
              values[0] = value.getPlain(0, 0);
              values[1] = value.getPlain(1, 0);
              values[2] = value.getPlain(3, 0);
              init.set(k, new CoeffValue(values));
            }
          }
        }

        if (app.getProp("turbmodel") != null) {
          String[] padded = null;
          String[] values = null;
          String[] shifted = null;
          Coeff init = get("init");

          if (((NavierStokes) app).getTurbulenceModel().equals("None")) {
            for (int k = 0; k < init.length(); k++) {
              CoeffValue value = init.get(k);

              // Groups as (2D, no swirl, length 3) or (3D or swirl, length 4); such vectors get
              // two zeros appended, which zeroStringArray leaves at 0.
              if (app.getNSDims() == 2 && app.getProp("swirl") == null && value.length() == 3 || ((app.getNSDims() == 3 || app.getProp("swirl") != null) && value.length() == 4)) {
                int len = value.length();

                padded = FlApiUtil.zeroStringArray(len + 2);

                for (int m = 0; m < len; m++) {
                  padded[m] = init.get(k).getPlain(m, 0);
                }

                init.set(k, new CoeffValue(padded));
              }
            }
          }

          // Axisymmetric k-epsilon five-entry vectors get 0 inserted at position 2.
          if (app.getSDim().isAxisymmetric() && ((NavierStokes) app).getTurbulenceModel().equals("k-epsilon")) {
            for (int k = 0; k < init.length(); k++) {
              CoeffValue value = init.get(k);

              if (value.length() == 5) {
                int len = value.length();

                values = new String[len];

                for (int m = 0; m < len; m++) {
                  values[m] = init.get(k).getPlain(m, 0);
                }

                shifted = FlStringUtil.addString(values, "0", 2);

                init.set(k, new CoeffValue(shifted));
              }
            }
          }
        }
      }

      // Corner smoothing vectors with more than one entry get one zero per space dimension
      // appended; single entries are left unchanged, here and in the blocks below.
      if (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 346) {
        if (app.getProp("cornersmoothing") != null) {
          Coeff init = get("init");

          for (int k = 0; k < init.length(); k++) {
            int len = init.get(k).length();

            if (len <= 1) continue;

            String[] padded = FlApiUtil.zeroStringArray(len + app.getNSDims());

            for (int m = 0; m < len; m++) {
              padded[m] = init.get(k).getPlain(m, 0);
            }

            init.set(k, new CoeffValue(padded));
          }
        }
      }

      // Inserts 0 before the last two entries. Example length 4: a,b,c,d become a,b,0,c,d, since
      // the second loop copies c and d one place right.
      if (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 431) {
        if (app.getProp("twophase") != null) {
          Coeff init = get("init");

          for (int k = 0; k < init.length(); k++) {
            int len = init.get(k).length();

            if (len <= 1) continue;

            String[] shifted = FlApiUtil.zeroStringArray(len + 1);

            for (int m = 0; m < len - 2; m++) {
              shifted[m] = init.get(k).getPlain(m, 0);
            }

            for (int m = len - 1; m < len + 1; m++) {
              shifted[m] = init.get(k).getPlain(m - 1, 0);
            }

            init.set(k, new CoeffValue(shifted));
          }
        }
      }

      // Inserts 1 at nsdims+3 and 0 right after it, or at nsdims+4 and nsdims+5 with a swirl
      // property. For files old enough for both blocks, the removal below takes that 1 out again,
      // leaving the 0.
      if (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 449) {
        int pos;
        if (app.getProp("turbmodel") != null) {
          Coeff init = get("init");
          String[] updated = null;

          for (int k = 0; k < init.length(); k++) {
            int len = init.get(k).length();

            if (len <= 1) continue;

            String[] values = FlApiUtil.zeroStringArray(len);

            for (int m = 0; m < len; m++) {
              values[m] = init.get(k).getPlain(m, 0);
            }

            if (app.getProp("swirl") != null) {
              pos = app.getNSDims() + 4;
              updated = FlStringUtil.addString(values, "1", pos);
              pos = app.getNSDims() + 5;
              updated = FlStringUtil.addString(updated, "0", pos);
            } else {
              pos = app.getNSDims() + 3;
              updated = FlStringUtil.addString(values, "1", pos);
              pos = app.getNSDims() + 4;
              updated = FlStringUtil.addString(updated, "0", pos);
            }

            init.set(k, new CoeffValue(updated));
          }
        }
      }

      if (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 479) {
        int pos;
        if (app.getProp("turbmodel") != null) {
          Coeff init = get("init");
          String[] updated = null;

          for (int k = 0; k < init.length(); k++) {
            int len = init.get(k).length();

            if (len <= 1) continue;

            String[] values = FlApiUtil.zeroStringArray(len);

            for (int m = 0; m < len; m++) {
              values[m] = init.get(k).getPlain(m, 0);
            }

            if (app.getProp("swirl") != null) {
              pos = app.getNSDims() + 4;
              updated = FlStringUtil.removeString(values, pos);
            } else {
              pos = app.getNSDims() + 3;
              updated = FlStringUtil.removeString(values, pos);
            }

            init.set(k, new CoeffValue(updated));
          }
        }
      }

      // Repeats the two-phase zero insertion before the last two entries for a later version
      // range.
      if (version.isMivalio34OrOlder() || version.isMivalio35() && version.build() < 412) {
        if (app.getProp("twophase") != null) {
          Coeff init = get("init");

          for (int k = 0; k < init.length(); k++) {
            int len = init.get(k).length();

            if (len <= 1) continue;

            String[] shifted = FlApiUtil.zeroStringArray(len + 1);

            for (int m = 0; m < len - 2; m++) {
              shifted[m] = init.get(k).getPlain(m, 0);
            }

            for (int m = len - 1; m < len + 1; m++) {
              shifted[m] = init.get(k).getPlain(m - 1, 0);
            }

            init.set(k, new CoeffValue(shifted));
          }
        }
      }
    }
  }

  /**
   * Renames old force coefficients to F_ plus the current coordinate names: Fr and Fz for
   * axisymmetric Brinkman defaults, Fx and Fy otherwise, plus Fz in 3D.
   */
  protected void updateAfterExpanding(XFemImporter __x, HashMap _vh, String _s) throws FlException {
    String[] sdims = app.getSDim().sDimCompute();

    if (((NavierStokes) app).getBrinkmanDefault().equals("On") && app.getSDim().isAxisymmetric()) {
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fr", "F_" + sdims[0], _vh, _s);
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fz", "F_" + sdims[1], _vh, _s);
    } else {
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fx", "F_" + sdims[0], _vh, _s);
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fy", "F_" + sdims[1], _vh, _s);
    }

    if (app.getNSDims() == 3) UpdateModelUtil.updateCoeffToNewName(this, __x, "Fz", "F_" + sdims[2], _vh, _s);

    // Without a Brinkman default, delta is renamed delsd.
    if (((NavierStokes) app).getBrinkmanDefault().equals("Off")) UpdateModelUtil.updateCoeffToNewName(this, __x, "delta", "delsd", _vh, _s);

    // Old values from _vh are copied per group by viscosity type: power and carreau take eta_0 as
    // eta0, carreau also n_C as n, and user takes eta_user as eta0.
    if (((NavierStokes) app).getNonNewtonian().equals("On")) {
      Coeff typeVisc = get("type_visc");
      Coeff nC = (Coeff) _vh.get("n_C");
      Coeff eta0Old = (Coeff) _vh.get("eta_0");
      Coeff etaUser = (Coeff) _vh.get("eta_user");
      Coeff n = get("n");
      Coeff eta0 = get("eta0");
      boolean nUpdated = false;
      boolean eta0Updated = false;

      // When both eta0 and the old eta_0 exist, an error is reported and eta_0 is ignored, so eta0
      // keeps its value.
      if (isField("eta0") && eta0Old != null) {
        __x.error("Both_and_are_defined_Ignoring#" + _s + ".eta_0#" + _s + ".eta0");
        eta0Old = null;
      }

      for (int k = 0; k < length(); k++) {
        String type = typeVisc.get(k).get();

        if (type.equals("(power)"))
        {
          if (eta0Old != null) {
            eta0.set(k, eta0Old.get(k));
            eta0Updated = true;
          }
        } else if (type.equals("(carreau)")) {
          if (nC != null) {
            n.set(k, nC.get(k));
            nUpdated = true;
          }

          if (eta0Old != null) {
            eta0.set(k, eta0Old.get(k));
            eta0Updated = true;
          }
        } else if (type.equals("(user)")) {
          if (etaUser != null) {
            eta0.set(k, etaUser.get(k));
            eta0Updated = true;
          }
        }
      }

      // Only coefficients that actually received values are marked updated.
      if (nUpdated) markAsUpdated("n");
      if (eta0Updated) markAsUpdated("eta0");
    }

    if (((NavierStokes) app).getTurbulenceModel().equals("k-epsilon")) UpdateModelUtil.updateCoeffToNewName(this, __x, "nu", "nu0", _vh, _s);
  }

  /**
   * Maps old enumerated values: sd to pg and sdlowre to pgc for sdtype, odw to power and userdef
   * to user for type_visc. Always returns an empty table.
   */
  protected Object[][] updateEnumerated(XFemImporter __x, HashMap _vh, Fem _fem, String _s) {
    if (((NavierStokes) app).getBrinkmanDefault().equals("Off")) {
      Coeff sdtype = get("sdtype");

      UpdateModelUtil.updateEnumeratedValue(sdtype, "sd", "pg");
      UpdateModelUtil.updateEnumeratedValue(sdtype, "sdlowre", "pgc");
    }

    if (((NavierStokes) app).getNonNewtonian().equals("On")) {
      Coeff typeVisc = get("type_visc");

      UpdateModelUtil.updateEnumeratedValue(typeVisc, "odw", "power");
      UpdateModelUtil.updateEnumeratedValue(typeVisc, "userdef", "user");
    }

    return new Object[0][0];

  }

  /**
   * Each conversion is guarded by the file version, so a null version skips all of them.
   */
  protected void backCompatibility(Fem fem, XFemImporter __x, String _s) throws FlException {
    String[] defaultSdims = app.getSDim().defaultSDim().sDimCompute();
    String[] sdims = app.getSDim().sDimCompute();
    boolean axisymmetric = app.getSDim().isAxisymmetric();
    FlVersion version = __x.getMivalioVersion();

    // Old files stored forces under default coordinate names; where a coordinate or the
    // axisymmetric out-of-plane name was renamed, values are copied from F_default to F_new.
    if (version != null && (version.isMivalio31Orolder() || version.isMivalio32() && version.build() < 182)) {
      FlStringList newNames = new FlStringList();
      FlStringList oldNames = new FlStringList();

      for (int k = 0; k < sdims.length; k++) {
        if (!defaultSdims[k].equals(sdims[k])) {
          newNames.add("F_" + sdims[k]);
          oldNames.add("F_" + defaultSdims[k]);
        }
      }

      if (axisymmetric && !app.getSDim().defaultSDim().getOutOfPlane().equals(app.getSDim().getOutOfPlane())) {
        newNames.add("F_" + app.getSDim().getOutOfPlane());
        oldNames.add("F_" + app.getSDim().defaultSDim().getOutOfPlane());
      }

      // Both lists are filled in the same order, so copyCoeffients pairs them by position.
      UpdateModelUtil.copyCoeffients(this, newNames.toArray(), oldNames.toArray());
    }

    // Older two-phase files get level set streamline and crosswind diffusion switched off in every
    // group.
    if (version != null && version.isMivalio34OrOlder() && app.getProp("twophase") != null && !app.getProp("twophase").equals("Off")) {
      Coeff sdlson = get("sdlson");
      Coeff cdlson = get("cdlson");

      for (int k = 0; k < length(); k++) {
        sdlson.set(k, new CoeffValue("0"));
        cdlson.set(k, new CoeffValue("0"));
      }

      markAsUpdated("sdlson");
      markAsUpdated("cdlson");
    }

    // Older k-epsilon files get forces renamed to default-coordinate names, adon and sdon renamed
    // to idTon and sdTon, and the turbulence stabilization rebuilt.
    if (version != null && (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 334) && ((NavierStokes) app).getTurbulenceModel().equals("k-epsilon")) {
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fx", "F_" + defaultSdims[0], _s);
      UpdateModelUtil.updateCoeffToNewName(this, __x, "Fy", "F_" + defaultSdims[1], _s);

      if (app.getSDim().getNSDims() == 3) {
        UpdateModelUtil.updateCoeffToNewName(this, __x, "Fz", "F_" + defaultSdims[2], _s);
      }

      UpdateModelUtil.updateCoeffToNewName(this, __x, "adon", "idTon", _s);
      UpdateModelUtil.updateCoeffToNewName(this, __x, "sdon", "sdTon", _s);

      Coeff etaa = get("etaa");
      Coeff delta = get("delta");
      Coeff delidT = get("delidT");
      Coeff delsdT = get("delsdT");
      Coeff delsd = get("delsd");
      Coeff sdTtype = get("sdTtype");

      // Each group uses the last entries of its own vectors. They become delidT = etaa/h^2 and
      // delsdT = delsd = delta/h.
      for (int k = 0; k < length(); k++) {
        int len = delta.get(k).length();
        // Example: etaa ending in 0.1 gives delidT 0.1/h^2, and delta ending in 0.5 gives 0.5/h
        // for both delsdT and delsd, after simplify; sdTtype becomes ad.
        String delidValue = CoreUtil.simplify(etaa.get(k).get(etaa.get(k).length() - 1) + "/h^2");
        String delsdValue = CoreUtil.simplify(delta.get(k).get(len - 1) + "/h");

        delidT.set(k, new CoeffValue(delidValue));
        delsdT.set(k, new CoeffValue(delsdValue));
        delsd.set(k, new CoeffValue(delsdValue));
        sdTtype.set(k, new CoeffValue("ad"));
      }

      markAsUpdated("delidT");
      markAsUpdated("delsdT");
      markAsUpdated("delsd");
      markAsUpdated("sdTtype");

      Coeff nu0 = get("nu0");
      Coeff eta = get("eta");
      Coeff rho = get("rho");

      // Dynamic viscosity is rebuilt per group as the simplified product nu0*rho.
      for (int k = 0; k < length(); k++) {
        String value = CoreUtil.simplify(nu0.get(k).get() + "*" + rho.get(k).get());

        eta.set(k, new CoeffValue(value));
      }

      markAsUpdated("eta");
    }

    // For these files, a set pson turns sdon on, rhofcnT equal to 1 makes Tflowtype nonisoT, and
    // the old sdtype values pgc, pg, supg and ad all become gls.
    if (version != null && (version.isMivalio34OrOlder() || version.isMivalio35() && version.build() < 466)) {
      Coeff pson = get("pson");

      for (int k = 0; k < length(); k++) {
        if (pson.get(k).get().equals("(1)")) get("sdon").set(k, new CoeffValue("1"));

        // The null check lets models without rhofcnT skip the temperature conversion.
        if (get("rhofcnT") != null && get("rhofcnT").get(k).getPlain().equals("1")) {
          get("Tflowtype").set(k, new CoeffValue("nonisoT"));
        }
      }

      String[] oldTypes = {"pgc", "pg", "supg", "ad"};

      for (int m = 0; m < oldTypes.length; m++) {
        UpdateModelUtil.updateEnumeratedValue(get("sdtype"), oldTypes[m], "gls");
      }
    }
  }

  /**
   * Maps material property names to coefficient names: kperm to k always, and, for two-phase
   * settings other than Off, rho and eta to their per-fluid pairs and sigmaten to sigma.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap map = new FlHashMap();

    map.put("kperm", "k");

    if (!((NavierStokes) app).getTwophase().equals("Off")) {
      map.put("rho", new String[]{"rho1", "rho2"});
      map.put("eta", new String[]{"eta1", "eta2"});
      map.put("sigmaten", "sigma");
    }

    return map;
  }
}
