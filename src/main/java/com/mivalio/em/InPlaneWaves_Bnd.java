/*
 * Turns the boundary settings of a two-dimensional wave application mode into finite-element
 * boundary terms. compute() reads each boundary group's type string and branches on the equation
 * formulation string. It fills the q, g, h, r and weak coefficients and the tangential and
 * divergence constraint elements. Terms that differ per boundary, such as scattering, matched and
 * port conditions, are collected in maps and spread over the boundaries by FlApiUtil.extendInd.
 * Coupling elements for S-parameters and lumped ports are then appended. The remaining methods set
 * defaults, rewrite coefficients of imported models before and after expansion, and choose solver
 * defaults.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class InPlaneWaves_Bnd extends VectorEqu {
  
  /**
   * Each Anisotropy ties an isotropic coefficient name to its tensor name, its type selector, a
   * label key, a default value and a display symbol. The import methods below use getIsotropic()
   * and getAnisotropic() to reach those coefficients.
   */
  protected static final Anisotropy refractiveIndexParams =
      new Anisotropy("nbnd", "ntensorbnd", "ntype", "Refractive_index", "1", "n");
  protected static final Anisotropy permittivityParams =
      new Anisotropy("epsilonrbnd", "epsrtensorbnd", "epstype",
                     "Relative_permittivity", "1", "<html>ε<sub>r" );
  protected static final Anisotropy permeabilityParams = 
      new Anisotropy("murbnd", "murtensorbnd", "mutype",
                     "Relative_permeability", "1","<html>μ<sub>r");
  protected static final Anisotropy conductivityParams =
      new Anisotropy("sigmabnd", "sigmatensorbnd", "sigtype",
                     "Electrical_conductivity", "0", "σ");

  /**
   * Passes one less than the mode's space dimension, so this equation lives on boundaries;
   * compute() relies on this when it asks the adjacency for boundary-to-domain links.
   */
  public InPlaneWaves_Bnd(ApplMode appl, AppSpec spec) {
    super(appl, spec, appl.getNSDims()-1);
  }

  /**
   * compute() still reads srcdst on periodic boundaries and builds constraints only where it
   * equals 2.
   */
  protected String[] getInactiveNames() { return new String[] {"srcdst"}; }

  public void defaults(SDim sd) {
    // The material defaults are built with 3 as the component count whatever the model's space
    // dimension is; conductivity defaults to 0 and the other three to 1.
    int ninplane = 3;
    get("nbnd").setDefault(Anisotropy.getDefaultValue(ninplane, "1"));
    get("epsilonrbnd").setDefault(Anisotropy.getDefaultValue(ninplane, "1"));
    get("murbnd").setDefault(Anisotropy.getDefaultValue(ninplane, "1"));
    get("sigmabnd").setDefault(Anisotropy.getDefaultValue(ninplane, "0"));
    get("eta").setDefault(new CoeffValue("1"));
    get("matparams").setDefault(new CoeffValue("epsr"));
    get("type").setDefault(new CoeffValue("E0"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    // kdir defaults to the negated boundary normal; for space names x and y this gives
    // {"-"+getAssign("nx"), "-"+getAssign("ny")}.
    String[] ks = new String[sd.getNSDims()];
    for (int i = 0; i < sd.getNSDims(); i++)
      ks[i] = "-" + getAssign("n" + sd.sDimCompute()[i]);
    get("kdir").setDefault(new CoeffValue(ks));
    get("wavetype").setDefault(new CoeffValue(sd.isAxisymmetric() ? "sphere" : "plane"));
    get("portnr").setDefault(new CoeffValue("1"));
    get("Pport").setDefault(new CoeffValue("1"));
    get("usermodetype").setDefault(new CoeffValue("TE"));
    get("rectmodetype").setDefault(new CoeffValue("TE"));
    get("curofforbeta").setDefault(new CoeffValue("beta1"));
    get("modenum").setDefault(new CoeffValue("1"));
    get("modespec").setDefault(new CoeffValue("userdef"));
    // The cast requires the owning mode to be an InPlaneWaves; TMH gives source type H, TETMH
    // gives EH and any other formulation gives E.
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    if (equf.equals("TMH"))
      get("srctype").setDefault(new CoeffValue("H"));
    else if (equf.equals("TETMH"))
      get("srctype").setDefault(new CoeffValue("EH"));
    else
      get("srctype").setDefault(new CoeffValue("E"));
    get("lporttype").setDefault(new CoeffValue( sd.isAxisymmetric() ? "coaxial" : "uniform"));
    get("V0").setDefault(new CoeffValue( ((RfApplMode)app).isTime() ? "cos(2*pi*1[GHz]*t)" : "1"));
    get("Z_ref").setDefault(new CoeffValue("50.0"));
    get("wport").setDefault(new CoeffValue("1"));
    get("hport").setDefault(new CoeffValue("1"));
    get("ah").setDefault(new CoeffValue(new String[] { "1", "0"}));
    get("pertype").setDefault(new CoeffValue("sym"));
    // Symmetry coefficients are keyed by the default space-dimension names, not the current ones;
    // "0" and "-1" match the values backCompatibility writes when symmetry planes are off and the
    // far-field list is not anti.
    String[] names = app.getSDim().defaultSDim().sDimCompute();
    for (int i = 0; i < names.length; i++) {
      get("symmetry" + names[i]).setDefault(new CoeffValue("0"));
      get("symtype" + names[i]).setDefault(new CoeffValue("-1"));
    }
  }

  /**
   * Defaults for coefficients read from models that lack them; every material type selector starts
   * isotropic.
   */
  public void oldDefaults(SDim sd) {
    get("lrsource").setDefault(new CoeffValue("E"));
    get("mutype").setDefault(new CoeffValue("iso"));
    get("epstype").setDefault(new CoeffValue("iso"));
    get("sigtype").setDefault(new CoeffValue("iso"));
    get("ntype").setDefault(new CoeffValue("iso"));
  }

  public String[] dimCompute() {
    // For TMT the first getNSDims() domain variable names get a "t" prefix, and for TETMT the
    // names at the in-plane indices do; for example, names {a,b,c} with in-plane indices {0,1}
    // become {ta,tb,c}.
    try {
      String equf = ((InPlaneWaves)app).getEquationFormulation();
      boolean TETMT = equf.equals("TETMT");
      if (equf.equals("TMT") || TETMT) {
        int[] inds = app.getSDim().inPlaneIndices();
        // The prefixes are written into a clone, so the domain equation's own array is left as it
        // was.
        String[] dimNames = (app.getEqu(app.getSDimMax()).dimCompute().clone());
        for (int i = 0; i < app.getNSDims(); i++)
          dimNames[TETMT ? inds[i] : i] = "t" + dimNames[TETMT ? inds[i] : i]; 
        return dimNames;
      } else return app.getEqu(app.getSDimMax()).dimCompute();
    } catch (Throwable thrown) {
      // dimCompute declares no checked exceptions, so any failure is rethrown unchanged through
      // sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Assembles the boundary terms (q, g, h, r, weak) and the constraints
   * for each boundary condition type.
   */
  public void compute(Fem fem, FemEqu femEqu)   throws FlException {
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    boolean harm = ((InPlaneWaves)app).isHarmonic();
    boolean time = ((InPlaneWaves)app).isTime();
    // The static case means neither harmonic nor time-dependent; it is only used to suppress the
    // source term of matched boundaries.
    boolean stat = !harm && !time;
    boolean divOn = ((InPlaneWaves)app).divOn();
    boolean weakc = ((InPlaneWaves)app).vectorWeakConstraints();
    // These singletons give the domain coefficient that selects permittivity or permeability, and
    // the scalar type names used to shorten material expressions to 1.
    ConstitutiveRelation materialE = ConstitutiveRelationElectric.Instance();
    ConstitutiveRelation materialH = ConstitutiveRelationMagnetic.Instance();
    Coeff typev = get("type");
    Coeff qv = femEqu.get("q");
    Coeff gv = femEqu.get("g");
    Coeff hv = femEqu.get("h");
    Coeff rv = femEqu.get("r");
    Coeff wv = femEqu.get("weak");
    Coeff perTypev = get("pertype");
    Coeff srcDstTypev = get("srcdst");
    Coeff portTypev = get("index");
    Coeff constrv = femEqu.get("constr");
    Coeff inportv = get("inport");

    // ud and the boundary-to-domain adjacency are compared per boundary to set direction, which
    // picks the up or down side of the incident-field curl.
    int[][] ud = fem.getGeomInfo().getUD();
    int [][] is = fem.getGeomInfo().getAdj().getAdjacency(app.getNSDims() - 1, app.getNSDims());
    String[] smdim = app.getSDim().sDimCompute();
    String[] dvars = dimCompute();
    // Each flag matches one formulation string; degTM is the fallback for every string not listed,
    // for example TETMH, and it turns on both the out-of-plane E terms and the out-of-plane H
    // terms.
    boolean doTE = equf.equals("TET");
    boolean doHegE = equf.equals("TEE") || equf.equals("TEH") || doTE;
    boolean doTM = equf.equals("TME") || equf.equals("TMH");
    boolean doEgTE = equf.equals("TES");
    boolean doMgTM = equf.equals("TMS");
    boolean doTETMM = equf.equals("TETMS");
    boolean Tt = equf.equals("TMT");
    boolean TETMT = equf.equals("TETMT");
    boolean degTM = (!doHegE && !doTM && !Tt && !TETMT && !doEgTE && !doMgTM && !doTETMM);
    int [] proids = app.getSDim().inPlaneIndices();
    // Index of the out-of-plane H component among the coefficient dimensions
    int scW = (degTM || doTETMM) ? 1 : 0;
    int cs = app.getCoeffDims(app.getSDimMax());
    int nsdims = app.getNSDims();
    boolean isAx = app.getSDim().isAxisymmetric();
    // em and pro differ from 0 and {0,1} only for TETMT, where the coefficient vector holds the
    // in-plane and out-of-plane components at the mode's own indices.
    int em = TETMT ? app.getSDim().outOfPlaneIndex() : 0;
    int [] pro = { TETMT ? app.getSDim().inPlaneIndices()[0] : 0, TETMT ? app.getSDim().inPlaneIndices()[1] : 1 };
    String dA = app.getAssign("dVolbnd");
    // odim uses the default space-dimension names and is kept for the Es coefficient, which
    // backCompatibility renames to that form; odimR uses the current names and is used everywhere
    // else.
    String odim = app.getSDim().defaultSDim().getOutOfPlane();
    String odimR = app.getSDim().getOutOfPlane();
    ApplEqu equBnd = app.getEqu(nsdims);
    String joms = getAssign("jomega");
    String eps0s = getAssign("epsilon0");
    String mu0s = getAssign("mu0");
    Coeff epsCv = materialE.getCoeff(equBnd);
    Coeff muCv = materialH.getCoeff(equBnd);
    Coeff wtypeCoeff = get("wavetype");
    // Norm of kdir and the projections of kdir on the normal and on the position
    String eta = "sqrt("; // |kdir|
    String il = "("; // kdir.n/|kdir|
    String ik = "("; // kdir.r/|kdir|
    // In the axisymmetric frequency-domain case the loop is skipped; the strings built here are
    // then used by the non-axisymmetric harmonic scattering source and by the TMT/TETMT absorbing
    // term.
    if (!isAx || time) {  
      for (int i = 0; i < nsdims; i++) {
        // With space names x and y this yields eta = sqrt(+kdirx^2+kdiry^2), il =
        // (+kdirx*nx+kdiry*ny)/eta and ik = (+kdirx*x+kdiry*y)/eta, all with assigned names.
        eta += "+" +getAssign("kdir" + smdim[i]) + "^2";
        il += "+" + getAssign("kdir" + smdim[i]) + "*" + getAssign("n" + smdim[i]);      
        ik += "+" + getAssign("kdir" + smdim[i])+ "*" + smdim[i];
      }
    }
    eta += ")";
    il += ")/"+eta;
    ik += ")/"+eta;
    // Plane-wave phase of the incident field along the unit kdir direction, used when the
    // scattering source is given by E0 or H0.
    String exp = "exp(-j*" + getAssign("k") + "*" + ik + ")";
    // Every group first gets back the default q, g, h, r and weak values, so a group whose type
    // matches no branch below contributes only defaults.
    for (int j = 0; j < length(); j++) {
      qv.set(j, qv.getDefault());
      gv.set(j, gv.getDefault());
      hv.set(j, hv.getDefault());
      rv.set(j, rv.getDefault());
      wv.set(j, wv.getDefault());
    }
    int sdimmax = app.getSDimMax();
    // Without the shcurl shape functions, the cshape flags of the constraint elements are left
    // untouched at the end of each group.
    boolean degenerate = !Em_Util.usingShcurl(app, app.getEqu(sdimmax));
    
    // Constraint elements for the tangential field and for the divergence term
    Elem[] constrel = initConstrElems(fem, getInd());
    Elem constrtRealp = constrel[0];
    Elem constrtImagp = constrel[1];
    Equ femEquReal = constrtRealp.getEqu(sdimmax - 1);
    Equ femEquImag = constrtImagp.getEqu(sdimmax - 1);
    Coeff NRg  = femEquReal.get("constr");
    Coeff NRf = femEquReal.get("constrf");
    Coeff Midg  = femEquImag.get("constr");
    Coeff NRgshape   = femEquReal.get("cshape");
    Coeff Midgshape  = femEquImag.get("cshape");
    // With non-ideal constraints, the default constraint test function is taken on the dependent
    // variable instead of on the constraint expression.
    boolean nonid   = app.getProp("constrtype").equals("non-ideal");
    
    VectorVariable dVe = new VectorVariable(dvars);                 // tEx .. tEz
    VectorVariable kVe = new VectorVariable(app, "kper", smdim);    // kperx .. kperz
    
    boolean [] AllExtUsage = app.getEqu(nsdims).getUsage();
    // Boundary usage is derived from the domain usage of the mode; the matched and port branch
    // only assembles terms on boundaries marked used here.
    boolean [] BoundUsage = DomainClassifier.domainUsage(fem,
        new boolean[][] { AllExtUsage }, new boolean[]{false}, nsdims - 1, nsdims)[0];
    // Boundary groups whose terms are set per boundary, with their boundaries and values
    FlIntList indexv = new FlIntList();
    // Keys are group indices and values are arrays of per-boundary coefficient arrays, ordered
    // like the Coeff array that extendInd receives at the end.
    HashMap valuev = new HashMap();
    HashMap harrsrcbounds = new HashMap();
    for (int c = 0; c < length(); c++) {
      // Type values come with parentheses, such as "(H)", so every comparison below includes them.
      String cs1 = typev.get(c).get();
      
      // One row of sdimmax "0" entries per group; unless a branch writes into them they are stored
      // as zero constraints.
      String[][] constr = FlApiUtil.zeroStringArray(1,sdimmax);
      String[][] constrf = FlApiUtil.zeroStringArray(1,sdimmax);
      String[][] constrshape = FlApiUtil.zeroStringArray(1,sdimmax);
      constrv.set(c, constrv.getDefault());
      /**
       * Magnetic field and surface current conditions
       */
      if ((cs1.equals("(H)") || cs1.equals("(H0)") || cs1.equals("(ax)")) && !Tt) {
        String[] q  = FlApiUtil.zeroStringArray(cs);
        String[] h = FlApiUtil.zeroStringArray(cs * cs);
        String[] r = FlApiUtil.zeroStringArray(cs);
        if ((doHegE || degTM || TETMT || doEgTE || doTETMM) && cs1.equals("(H)")) {
          // Harmonic models get j*omega*dA as a prefix and the others -dA; with em equal to 0 the
          // result reads, for example, jomega*dA*mu0*(n×H0) in the slot of the out-of-plane
          // component.
          if (harm) 
            q[0]  =  joms +"*"+ dA +"*";
          else q[em] = "-" + dA +"*";
          q[em]  += mu0s +"*"+ normalCrossTerm("H0", c, smdim);
        }
        if (doTM || degTM || doMgTM || doTETMM) {
          // h is a row-major cs by cs matrix, so scW*cs+scW is the diagonal entry of the H
          // component; with cs 2 and scW 1 that is index 3.
          h[scW*cs + scW] = "1";
          // In the scattered-field formulations TMS and TETMS, the incident Hi is subtracted
          // inside nojac so that the prescribed value applies to the total field.
          if (doMgTM || doTETMM) r[scW] = "-nojac("+ getAssign("Hi"+odimR) +")";
          if (cs1 .equals("(H)")) r[scW] += "+" + getAssignOrZero("H0" + odimR, c);
        }
        gv.set(c, new CoeffValue(q));
        hv.set(c, new CoeffValue(h));
        rv.set(c, new CoeffValue(r));
      }
      // TMT and TETMT carry the magnetic field condition as weak terms on the two in-plane test
      // functions, with both signs flipped in axisymmetric models.
      if (Tt || TETMT) {
        if (cs1.equals("(H)")) {
          String[] wIp = FlApiUtil.zeroStringArray(dvars.length);
          wIp[pro[0]] = (isAx ?"+" :"-")+ dA +"*"+ mu0s +"*("+ getAssignOrZero("H0" + odimR, c) +"*"+ getAssign("n" + smdim[1]) +
          ")*"  + dvars[pro[0]] + "_test";
          wIp[pro[1]] =  (isAx ? "-" : "+")+mu0s +"*"+ dA +"*("+ getAssignOrZero("H0" + odimR, c) +"*"
              + getAssign("n" + smdim[0]) +")*"+ dvars[pro[1]] + "_test";
          wv.set(c, new CoeffValue(wIp));
        }
      }
      if (cs1.equals("(Js)")) {
        if (Tt || TETMT) {
          String[] wJs = FlApiUtil.zeroStringArray(dvars.length);
          // Each in-plane component gets the tangential part of Js0; for s = 0 this is
          // (1-nx^2)*Js0x - nx*ny*Js0y with assigned names, times mu0*dA and the test function.
          for (int s = 0; s < smdim.length; s++) {
            wJs[pro[s]] = mu0s +"*"+ dA +"*((1-"+ getAssign("n" + smdim[s]) +"^2)*"
                + getAssignOrZero("Js0" + smdim[s], c) +"-"+ getAssign("n" + smdim[s]) 
                + "*"+getAssign("n" + smdim[1-s])+"*"+getAssignOrZero("Js0" + smdim[1-s], c)
                +")*"+dvars[pro[s]]+ "_test";
          }
          wv.set(c, new CoeffValue(wJs));
        }
        // All formulations except TMT put the out-of-plane surface current into g, with an extra
        // -jomega factor in harmonic models.
        if (! Tt) {
          String[] rJt = FlApiUtil.zeroStringArray(cs);
          rJt[em] = "";
          if (harm) rJt[em] +="-" + joms +"*";
          rJt[em] += dA +"*"+ mu0s +"*"+ getAssignOrZero("Js0" + odimR, c);
          gv.set(c, new CoeffValue(rJt));
        }
      }
      /**
       * Electric field and magnetic potential conditions
       */
      if (cs1.equals("(E)") || cs1.equals("(E0)") ||
          cs1.equals("(A)") || cs1.equals("(ax)")) {
        // A zero tangential field becomes a constraint on each in-plane variable; when divergence
        // is on, the constraint shape names the last variable with "T" and the space name
        // appended.
        if (cs1.equals("(E0)") && (Tt || TETMT)) {
          for (int s = 0; s < sdimmax; s++) {
            constr[0][s]  = dvars[TETMT ? proids[s] : s];
            if (divOn) constrshape[0][s] = dvars[dvars.length -1] + "T" + smdim[s];
          }
        }
        if (cs1.equals("(A)") && (Tt || TETMT)) {
          for (int s = 0; s < sdimmax; s++) {
            constr[0][s]  = dvars[TETMT ? proids[s] : s]+"-"+getAssignOrZero("A0" + smdim[s], c);
            if (divOn) constrshape[0][s] = dvars[dvars.length -1] + "T" + smdim[s];
          }
        }
        // For every formulation except TMT the out-of-plane E or A value becomes a Dirichlet term:
        // h gets 1 on the diagonal slot em and r the prescribed value. (A) replaces r with A0
        // instead of adding to it, and (E0) keeps r at zero or at -Ei.
        if (!Tt) {
          String[] q  = FlApiUtil.zeroStringArray(cs);
          String[] h  = FlApiUtil.zeroStringArray(cs * cs);
          String[] wE = FlApiUtil.zeroStringArray(cs);
          if (doHegE || degTM || TETMT || doEgTE || doTETMM) {
            h[em * cs + em]       = "1";
            if (doEgTE || doTETMM)  wE[em] = "-nojac("+ getAssign("Ei"+odimR) +")";
            if (cs1.equals("(E)")) wE[em] += "+" + getAssignOrZero("E0" + odimR, c);
            else if (cs1.equals("(A)")) wE[em] = getAssignOrZero("A0" + odimR, c);
          } 
          // The TM part of an electric field condition is a natural term j*omega*dA*eps0 times
          // n×E0, with a minus sign.
          if ((doTM || degTM || doMgTM || doTETMM) && cs1.equals("(E)")) {
            q[scW] = "-"+ joms + "*" + dA +  "*" + eps0s +"*" + normalCrossTerm("E0", c, smdim);
          }
          gv.set(c, new CoeffValue(q));
          hv.set(c, new CoeffValue(h));
          rv.set(c, new CoeffValue(wE));
        }
      }
      if (cs1 .equals("(EE0)")) {
        String[] h  = FlApiUtil.zeroStringArray(cs * cs);
        String[] r  = FlApiUtil.zeroStringArray(cs);
        // Both slots are the first entry of h and r, so this condition always constrains
        // coefficient component 0.
        h[0] = "1";
        r [0] = getAssignOrZero("E0" + odimR, c);
        if (doTETMM) r[0] +="-nojac("+ getAssign("Ei"+odimR) +")";
        hv.set(c, new CoeffValue(h));
        rv.set(c, new CoeffValue(r));
      } 
      if (cs1.equals("(HH0)")) {
        String[] h = FlApiUtil.zeroStringArray(cs * cs);
        String[] r = FlApiUtil.zeroStringArray(cs);
        h[scW*cs + scW] = "1";
        r [scW]       = getAssignOrZero("H0" + odimR, c);
        if (doTETMM) r[scW] += "-nojac("+ getAssign("Hi"+odimR) +")";
        hv.set(c, new CoeffValue(h));
        rv.set(c, new CoeffValue(r));
      }
      // The array named q is stored into h, so both the E component at index 0 and the H component
      // at scW get Dirichlet rows.
      if (cs1 .equals("(EH)")) {
        String[] q  = FlApiUtil.zeroStringArray(cs * cs);
        String[] r  = FlApiUtil.zeroStringArray(cs);
        q[0] = "1";
        q[scW*cs + scW] = "1";
        r[0] = getAssignOrZero("E0" + odimR, c);
        r[scW] = getAssignOrZero("H0" + odimR, c);
        if (doTETMM) {
          r[0] += "-nojac("+ getAssign("Ei"+odimR) +")";
          r[scW] += "-nojac("+ getAssign("Hi"+odimR) +")";
        }
        hv.set(c, new CoeffValue(q));
        rv.set(c, new CoeffValue(r));
      }
      /**
       * Scattering boundary condition
       */
      if (cs1.equals("(SC)")) {
        // Scattering terms depend on the adjacent domain's material, so arrays are built for each
        // boundary of the group.
        int[] srcbounds = FlArrayUtil.find(getInd(), c);
        String[][] q = new String[srcbounds.length][cs * cs];
        String[][] g = new String[srcbounds.length][cs];
        String[][] w = FlApiUtil.zeroStringArray(srcbounds.length, dvars.length);
        String sc = wtypeCoeff.get(c).getPlain(0, 0);
        String sk = get("srctype").get(c).getPlain(0, 0);
        // Distance from the source point, used for cylindrical waves
        String r1 =  "sqrt(";
        if (!time) {
          for (int i = 0; i < nsdims; i++) {
            // In axisymmetric models the source-point offset is dropped and r1 becomes the
            // distance from the coordinate origin.
            r1 += "+("+smdim[i]+(isAx ? "" :("-"+getAssignOrZero("srcpnt" + smdim[i], c)) )   +")^2";
          }
          r1 += ")";
        }
        for (int u = 0; u < srcbounds.length; u++) {
          q[u] = FlApiUtil.zeroStringArray(cs * cs);
          g[u] = FlApiUtil.zeroStringArray(cs);
          int[] bounds = FlApiUtil.adjacentSubdomains(fem, app, srcbounds[u]);
          // The first adjacent domain supplies the material; a boundary with no adjacent domain
          // falls back to domain 0.
          int dm = (bounds.length > 0 ? bounds[0] : 0);
          // direction is 1 when the first up/down entry equals the first adjacent domain, and then
          // the up side of the curl is used.
          int direction = (ud[0][srcbounds[u]] == is[srcbounds[u]][0] ? 1:0);
          String matCoeff = muCv.get(dm).get();
          String epsCoeff = epsCv.get(dm).get();
          String mat5     = equBnd.get("matparams").get(dm).get();
          if (doHegE || degTM || TETMT || doEgTE || doTETMM) {
            String C;
            // The S formulations call the mu-tilde projection with its first flag false and the
            // others with it true.
            if (doEgTE || doTETMM)
              C = RefractiveIndex.normalProjectionOfMurTilde(equBnd, app, "mur", dm, false, true);
            else 
              C = RefractiveIndex.normalProjectionOfMurTilde(equBnd, app, "mur", dm, true, true);
            if (! time) {
              String[] eps = RefractiveIndex.complexEpsilon(equBnd, app, "n", "epsilonr", "sigma", dm,
                  (doHegE ? 1 : 3), true, "");
              // When a tensor comes back, index 8 is the last diagonal entry of a 3 by 3 list and
              // index 4 the middle one, which is what axisymmetric models use.
              String epsilon = (eps.length == 1 ? eps[0] : eps[(isAx ? 4 : 8)]);
              // The admittance-like term is j*omega*sqrt(eps0*mu0*eps)*C, and cylindrical waves
              // add or subtract C/(2*r1); the whole sum is then scaled by dA.
              q[u][0] = joms+ "*sqrt("+ eps0s +"*"+ mu0s +")*sqrt("+epsilon+")*"+C;
              if (sc .equals("cyl"))  q[u][0] += (isAx ? "-" : "+") + "1/(2*"+ r1 +")*"+ C;
              q[u][0] = dA +"*("+ q[u][0] +")";
              // An incident plane or cylindrical wave is applied only in non-axisymmetric harmonic
              // models outside TES and TETMS; the factor (1-il) weights it by the angle between
              // kdir and the normal.
              if (!isAx && !doEgTE && !doTETMM && harm) {
                g[u][0]  = dA + "*(" + joms + "*sqrt(" + eps0s + "*" + mu0s
                + ")*sqrt("+ epsilon + ")*" + C +"*(1-" + il +")"
                + (sc .equals("cyl") ? ("+1/(2*"+r1+")*"+C) : "")
                +")*";
                if (sk .equals("I")) g[u][0]  += getAssign("Ei"+odimR);
                else g[u][0] +=   getAssignOrZero("E0"+odimR, c) + "*" + exp;
              } else if (doEgTE || doTETMM) {
                String[] e0C = Em_Util.curlAssVar(app, "Ei");
                String[] curlComp = FlApiUtil.vecCompFunc((direction != 0 ? "up" : "down"), e0C);
                g[u][0] =   "-" + dA + "*" + C + "*("+ getAssign(("n" + smdim[0])) +"*"+ curlComp[1]
                            +"-"+ getAssign(("n" + smdim[1])) +"*"+curlComp[0] +")";     
              }
            } else { // Time dependent: first order absorbing condition
              String epsilon;
              // The parenthesized value is compared with the scalar type name, so default scalar
              // materials reduce epsilon, and C below, to 1.
              if (mat5.equals("(epsr)") && epsCoeff .equals("(" +materialE.getScalarType() + ")")) 
                epsilon = "1";
              else epsilon = RefractiveIndex.epsilonr(equBnd, app, "n", "epsilonr"
                  , dm, 1, false, "")[0];
              if (matCoeff .equals("(" + materialH.getScalarType() + ")"))  C = "1";
              g[u][em] = "sqrt("+ eps0s +"*"+ mu0s +"*" + epsilon + ")*"+
              C +"*(-"+dA +"*"+ dvars[em] +"t-((1-"+ il +")"
              +")*";
              if (sk .equals("E"))  g[u][em] += getAssignOrZero("E0"+odimR, c);
              else g[u][em] +=    "(-" +
              FlApiUtil.diffOrZero( getAssignOrZero("A0"+odimR, c),fem.getMeshTime())+ "-"+
              getAssign("sigma") +"/(2*"+eps0s+"*"+epsilon+")*"+getAssignOrZero("A0"+odimR, c)+")";              
              g[u][em]  += ")";
              // With cs equal to 3, 4*em is the diagonal slot em*cs+em, and conductivity adds a
              // damping term there.
              q[u][4*em]= "-sqrt("+ mu0s +")*"+C+"*"+dA+"*"+getAssign("sigma")+"/(2*sqrt("+eps0s+"*"+epsilon+"))";
            }
          }
          if (doTM || degTM || doMgTM || doTETMM) {
            // The TM part mirrors the TE part with mu and the projection of the complex epsilon
            // tilde trading places.
            String[] mur = RefractiveIndex.mur(equBnd, app, "mur", dm, (doTM ? 1 : 3), true, "");
            String mu    = (mur.length == 1 ? mur[0] : mur[(isAx ? 4 : 8)]);
            String C = RefractiveIndex.normalProjectionOfComplexEpsilonTilde(equBnd, app,
                dm, "n", "epsilonr", "sigma", true, true);
            q[u][scW*cs + scW] =  joms +"*sqrt("+ eps0s +"*"+ mu0s +")*sqrt("+mu+")*"+C;
            if (sc .equals("cyl"))  q[u][scW*cs + scW] += (isAx ? "-" : "+")+"1/(2*"+ r1 +")*"+ C;
            q[u][scW*cs + scW] = dA+"*("+ q[u][scW*cs + scW] +")";
            // As on the TE side, an incident wave enters g only in non-axisymmetric harmonic
            // models outside TMS and TETMS.
            if (!isAx && !doMgTM && !doTETMM && harm) {
              g[u][scW]  = dA +"*(" + joms +"*sqrt("+ eps0s +"*"+ mu0s 
                + ")*sqrt("+mu+")*" +  C +"*(1-" + il +")"
                + (sc .equals("cyl") ? ("+1/(2*" + r1 +")*" + C) :"")
                +")*";
              if (sk .equals("I"))  g[u][scW] += getAssign("Hi"+odimR);
              else g[u][scW] += getAssignOrZero("H0"+odimR, c) +"*" +exp;              
            } else if (doMgTM || doTETMM) {
              String Ct = RefractiveIndex.normalProjectionOfComplexEpsilonTilde(equBnd, app,
                  dm, "n", "epsilonr", "sigma", false, true);
              String[] h0C = Em_Util.curlAssVar(app, "Hi");
              String[] curlComp = FlApiUtil.vecCompFunc((direction != 0 ? "up" : "down"), h0C); 
              g[u][scW] =   "-" + dA + "*" + Ct + "*("+ getAssign(("n" + smdim[0])) +"*"+ curlComp[1]
                          +"-"+ getAssign(("n" + smdim[1])) +"*"+ curlComp[0] +")";
            }
          }
          if (TETMT || Tt) {
            String mur = RefractiveIndex.mur(equBnd, app, "mur", dm, 1, false, "")[0];
            String C2 = RefractiveIndex.normalProjectionOfSigma(equBnd, app, "sigma", dm);
            String C = RefractiveIndex.normalProjectionOfEpsilon(equBnd, app, 
                dm, "n", "epsilonr", 2, false);
            // The same scalar-default shortcut as in the time-dependent TE branch replaces mur and
            // the permittivity projection by 1.
            if (matCoeff  .equals("(" + materialH.getScalarType() + ")")) mur = "1";
            if (mat5.equals("(epsr)") && epsCoeff .equals("(" + materialE.getScalarType() + ")")) C = "1";
            // For each in-plane component j the weak term is built from the variable's time
            // derivative, a conductivity damping term and the tangential projection of the source,
            // using kdir over eta for the incidence direction.
            for (int j = 0; j < smdim.length; j++) {
              w[u][pro[j]] = dA+"*sqrt("+eps0s+"*"+mu0s+")/sqrt("+mur+")*sqrt("+C+")*(-"+
              dvars[pro[j]]+"t-"+ C2 +"/"+C+"*"+dvars[pro[j]]+"/(2*"+eps0s+")+((1-"
              + getAssign("n" + smdim[j]) +"^2)-"
              + getAssign("n" + smdim[1-j]) +"*"
              + getAssign("kdir"+smdim[1-j]) +"/("+ eta +"))*";
              if (sk .equals("E"))  w[u][pro[j]] += getAssignOrZero("E0"+smdim[j], c);
              else w[u][pro[j]] +=  "(-" +
              FlApiUtil.diffOrZero( getAssignOrZero("A0"+smdim[j], c), fem.getMeshTime())+ "-"+
              C2 +"/(2*"+C+"*"+eps0s+")*"+getAssignOrZero("A0"+smdim[j], c)+")";
              w[u][pro[j]] += "+((" +  getAssign("n" + smdim[j]) + "*"
                  + getAssign("n" + smdim[1-j]) +")-"
                  + getAssign("kdir"+smdim[j]) +"*"
                  + getAssign("n" + smdim[1-j]) +"/("+ eta +"))*";
              if (sk .equals("E"))  w[u][pro[j]] += getAssignOrZero("E0"+smdim[1-j], c);
              else w[u][pro[j]] +=  "(-" +
              FlApiUtil.diffOrZero( getAssignOrZero("A0"+smdim[1-j], c), fem.getMeshTime())+ "-"+
              C2 +"/(2*"+eps0s+"*"+C+")*"+getAssignOrZero("A0"+smdim[1-j], c)+")";              
              w[u][pro[j]] += ")*"+ dvars[pro[j]] +  "_test";
            }   
          }
        }
        // The per-boundary arrays must follow the Coeff order given to extendInd below: {q,g,w}
        // for TETMT, {q,g} for the other formulations and {w} for TMT.
        indexv.add(c); 
        harrsrcbounds.put(new Integer(c), srcbounds);
        if (TETMT) valuev.put(new Integer(c), new String[][][] {q, g, w} );
        else if (!Tt) valuev.put(new Integer(c), new String[][][] {q, g} );
        else valuev.put(new Integer(c), new String[][][] {w});
      }
      /**
       *  Matched and port boundary conditions
       */
      if (cs1.equals("(M)") || cs1.equals ("(port)")) {
        int[] lrbounds = FlArrayUtil.find(getInd(), c);
        String[][] lr = new String[lrbounds.length][cs];
        String[][] lq = new String[lrbounds.length][cs * cs];
        String kdirs = getModeType(c);
        // inport is read as an integer; the value 1 selects, for ports, the branch that adds the
        // normalized E0norm or H0norm source.
        int type = inportv.get(c).getInt();
        boolean excl = handlingPairs();
        for (int u = 0; u < lrbounds.length; u++) {
          lq[u] = FlApiUtil.zeroStringArray(cs * cs);
          lr[u] = FlApiUtil.zeroStringArray(cs);
          // && binds tighter than ||, so this reads (used and no pairs) or (pairs, a port, inport
          // 1 and a formulation other than TES, TETMS or TMS).
          if ((BoundUsage[lrbounds[u]] && !excl) || excl && cs1.equals("(port)")
              && type == 1 && !doEgTE && !doTETMM && !doMgTM) {
            int[] bounds = FlApiUtil.adjacentSubdomains(fem, app, lrbounds[u]);
            int dm = (bounds.length >0 ? bounds[0] : 0);
            int direction = (ud[0][lrbounds[u]] == is[lrbounds[u]][0] ? 1:0);
            // Without pair handling the source is twice the boundary term; with pairs the factor
            // is 1.
            String factor = (excl ? "1" : "2");
            // The TE part is built for matched boundaries in TE-carrying formulations, and for
            // ports whose mode type is not TM outside TMS.
            if (
                !cs1.equals("(port)") &&(doHegE || degTM || doEgTE || doTETMM) ||
                (cs1.equals("(port)") && !kdirs.equals("TM") && !doMgTM)) {
              String C = RefractiveIndex.normalProjectionOfMurTilde(equBnd, app,
                  "mur", dm, false, true);
              // Ports use alphaport as the propagation constant; matched boundaries use j*betaTE
              // from the group.
              String kt = (cs1.equals("(port)") ? getAssign("alphaport") :
                ("j*"  +  getAssignOrZero("betaTE", c)));
              lq[u][0] = kt + "*"+ dA +"*" + C;
              // Ports with inport not 1, the scattered-field formulations and static models get no
              // direct source; of these only TES and TETMS set r, from n×curl(Ei).
              if (cs1.equals("(port)") && type != 1 || doEgTE || doTETMM || stat) {
                if (doEgTE || doTETMM) {
                  String[] e0C = Em_Util.curlAssVar(app, "Ei");
                  String[] curlComp = FlApiUtil.vecCompFunc((direction != 0 ? "up" : "down"), e0C);
                    lr[u][0] =  "-" + C +"*("+ getAssign(("n" + smdim[0])) +"*"+ curlComp[1]
                                +"-"+ getAssign(("n" + smdim[1])) +"*"+ curlComp[0] +")";                  
                }
              } else {
                String e0norm = (cs1 .equals("(port)") ?
                    getAssign("E0norm"+odimR) : getAssign("E0"+odimR));
                // For example, a non-paired matched boundary gives lr = 2*j*betaTE*dA*C*E0
                // (out-of-plane component), and a port uses E0norm instead of E0.
                lr[u][0] = factor+ "*" + lq[u][0] +"*"+ e0norm ;
              }
              lq[u][0] = "" + lq[u][0];
            }
            if (
                !cs1.equals("(port)")&&(doTM || degTM || doMgTM || doTETMM) ||
                (cs1.equals("(port)") && !kdirs.equals("TE") && !doEgTE)) {
              String C2 = RefractiveIndex.normalProjectionOfComplexEpsilonTilde(equBnd, app,
                  dm, "n", "epsilonr", "sigma", false, true);
              String kt = (cs1 .equals("(port)") ? getAssign("alphaport") : 
                ("j*"+getAssignOrZero("betaTM", c)));
              lq[u][scW*cs + scW] = kt+"*"+dA+"*"+C2;
              if ((cs1.equals("(port)") && type != 1) || doMgTM || doTETMM) {
                if (doMgTM || doTETMM) {
                  String[] h0C  = Em_Util.curlAssVar(app, "Hi");
                  String[] curlCompa = FlApiUtil.vecCompFunc((direction != 0 ? "up" : "down"), h0C);
                  lr[u][scW] = "-"+dA+"*"+C2+"*("+ getAssign(("n" + smdim[0])) +"*"+ curlCompa[1] 
                             +"-"+ getAssign(("n" + smdim[1])) +"*"+ curlCompa[0] +")";
                }
              } else {
                String h0norm = (cs1 .equals("(port)") ? 
                                  getAssign("H0norm"+odimR) : getAssignOrZero("H0"+odimR, c));
                lr[u][scW] =  factor +"*"+  lq[u][scW*cs + scW]  +"*"+  h0norm ;
              }
              lq[u][scW*cs + scW] = "" + lq[u][scW*cs + scW];
            }
          }
          // When pairs are handled the boundary operator is cleared after lr was built from it, so
          // only the source stays; the paired terms are added in addPairedPortTerms.
          if (excl) lq[u]= FlApiUtil.zeroStringArray(cs * cs);
        }
        indexv.add(c);
        harrsrcbounds.put(new Integer(c), lrbounds);
        valuev.put(new Integer(c), new String[][][] {lq, lr} );
      }
      /**
       *   Impedance boundary condition
       */
      if (cs1 .equals("(IM)")) {
        String[] h  = FlApiUtil.zeroStringArray(cs * cs);
        String[] r  = FlApiUtil.zeroStringArray(cs);
        if (doHegE || degTM || doEgTE || doTETMM) {
          String[] eps = RefractiveIndex.complexEpsilon(this, app, "nbnd", "epsilonrbnd",
              "sigmabnd", c, (doHegE ? 1 : 3), true, "");
          String epsilon = (eps.length == 1 ? eps[0] : eps[(isAx ? 4 : 8)]);
          String C = RefractiveIndex.normalProjectionOfMurTilde(this, app,
              "murbnd", c, true, true);
          String TE = dA+"*"+joms+"*sqrt("+eps0s+"*"+mu0s
          + ")*sqrt("+epsilon+")*" + C;
          h[0] = TE;
          // r goes to g, so the Es value and, in scattered-field formulations, the incident Ei are
          // driven through the same factor as h.
          r[0] = "-"+TE + "*("+ getAssignOrZero("Es"+odim, c);
          if (doEgTE || doTETMM) r[0] += "+"+ getAssignOrZero("Ei"+odimR,c);
          r[0] += ")";
          gv.set(c, new CoeffValue(r));
        }
        if (doTM || degTM || doMgTM || doTETMM) {
          String[] mur = RefractiveIndex.mur(this, app, "murbnd", c, (doTM ? 1 : 3), true, "");
          String mu = (mur.length == 1 ? mur[0] : mur[(isAx ? 4 : 8)]);
          String C = RefractiveIndex.normalProjectionOfComplexEpsilonTilde(this, app,
              c, "nbnd", "epsilonrbnd", "sigmabnd", true, true);
          h[scW*cs + scW] = dA+"*"+joms+"*sqrt("+eps0s+"*"+mu0s+")*sqrt("+mu+")*"+C;
          if (doMgTM || doTETMM) {
            r[scW] = h[scW*cs + scW] + "*"
            + getAssignOrZero("Hi"+odimR,c);
            gv.set(c, new CoeffValue(r));
          }
        }
        // The matrix built in h is stored as q, so the impedance acts as a boundary term and not
        // as a Dirichlet row.
        qv.set(c, new CoeffValue(h));
      }
      /**
       *  Lumped and coaxial port sources
       */
      if (cs1.equals("(lport)") || cs1.equals("(cport)")) {
        // The lumped and coaxial port current Js enters as a weak source: on the in-plane test
        // functions for TMT and TETMT, and on the out-of-plane one otherwise, with -jomega only in
        // frequency-domain models.
        String[] wPort  = FlApiUtil.zeroStringArray(cs);
        if (Tt || TETMT) {
          for (int s = 0; s < smdim.length; s++)
            wPort[pro[s]]   = mu0s +"*"+ dA +"*"+ getAssign("Js" + smdim[s]) +"*"+ dvars[pro[s]] + "_test";
        }
        if (! Tt) {
          wPort[em]   = (time ? "" : ("-" + joms +"*")) + mu0s +"*"+ dA +
          "*"+getAssign("Js" + odimR)+"*"+ dvars[em] +
          "_test";
        }
        wv.set(c, new CoeffValue(wPort));
      }
      /**
       *  Periodic boundary condition
       */
      if (cs1.equals("(periodic)")) {
        // Constraints are built only where srcdst equals 2; the index value selects the group's
        // _per, rdst and rsrc variable names.
        if (srcDstTypev.get(c).getInt() == 2) {
          String indtype = portTypev.get(c).getPlain(0, 0);
          String[] renmd = FlApiUtil.addStringAfter(smdim, "_g" + (fem.getGeomNumber() + 1)); // rx_g2
          String[] descriptp = FlApiUtil.zeroStringArray(dvars.length);
          VectorVariable t = new VectorVariable(app, FlApiUtil.addString("", dvars, "_per" + indtype));
          VectorVariable r1 = new VectorVariable(app, "rdst" + indtype,  renmd);
          VectorVariable r2 = new VectorVariable(app, "rsrc" + indtype,  renmd);
          // (sym) gives u - u_per, (antisym) gives u + u_per and (floque) gives u -
          // u_per*exp(-j*kper·(rdst-rsrc)); any other value leaves all entries "0".
          if (perTypev.get(c).get().equals("(sym)"))
            descriptp = new VariableExpression(app, dvars.length).append(dVe).append("-").append(t).toArray();
          else if (perTypev.get(c).get().equals("(antisym)"))
            descriptp = new VariableExpression(app, dvars.length).append(dVe).append("+").append(t).toArray();
          else if (perTypev.get(c).get().equals("(floque)"))
            descriptp = new VariableExpression(app, dvars.length).append(dVe).append("-").append(t)
            .append("*exp(-j*").append(kVe.dot (r1.minus(r2))).append(")").toArray();
          // For TMT and TETMT the in-plane parts go to the tangential constraint element with
          // explicit test functions, and the divergence entry goes to the ordinary constraint.
          if (Tt || TETMT) {
            for (int j = 0; j < smdim.length; j++) {
              constr[0][j] = descriptp[TETMT ? proids[j] : j];
              constrf[0][j] =  "test("+ descriptp[TETMT ? proids[j] : j] +")";
            }
            if (divOn) constrv.get(c).set(dvars.length - 1, descriptp[dvars.length - 1]);
            
          } else {
            constrv.set(c, new CoeffValue(descriptp));
          }
        }
      }
      /**
       *   Surface impedance boundary condition
       */
      if (cs1 .equals("(sIM)")) {
        // The surface impedance gives q = dA*jomega*mu0/eta and g = -q*Es, both on the first
        // component.
        String[] h  = FlApiUtil.zeroStringArray(cs * cs);
        String[] r  = FlApiUtil.zeroStringArray(cs);
        String TE =  dA +"*"+joms+ "*" +
        mu0s +"/"+ getAssignOrZero("eta", c);
        h[0] = TE;
        r[0] = "-"+TE + "*"+
        getAssignOrZero("Es"+odim, c) ;
        qv.set(c, new CoeffValue(h));
        gv.set(c, new CoeffValue(r));
      }
      // Default test functions for the nonzero constraints
      for (int f = 0; f < constrf[0].length; f++) {
        if (!constr[0][f].equals("0") && constrf[0][f].equals("0")) {
          // For example, a constraint "a-b" with ideal constraints gets "test(a-b)"; with
          // non-ideal ones it gets test of the dependent variable itself.
          constrf[0][f] = "test(" + (nonid ? dvars[TETMT ? proids[f] : f] : constr[0][f]) +")";
        }
      }
      // The shape flags are set per group only with shcurl elements; the divergence shape also
      // needs divOn.
      if (!degenerate) {
        NRgshape.set(c, new CoeffValue(1));
      }
      if (!degenerate && divOn) {
        Midgshape.set(c, new CoeffValue(1));
      }
      // Every group stores its constraint rows, including all-"0" rows for types without
      // constraints.
      NRg.set(c, new CoeffValue(constr));
      NRf.set(c, new CoeffValue(constrf));
      Midg.set(c, new CoeffValue(constrshape));

    }
    // extendInd spreads the per-boundary arrays collected above over the boundaries of each
    // recorded group, in the same Coeff order.
    if (TETMT) FlApiUtil.extendInd(indexv.toArray(), harrsrcbounds, new Coeff[] 
          { qv, gv, wv }, valuev, femEqu);
    else if (! Tt) FlApiUtil.extendInd(indexv.toArray(), harrsrcbounds, new Coeff[] 
          { qv, gv }, valuev, femEqu);
    else FlApiUtil.extendInd(indexv.toArray(), harrsrcbounds, new Coeff[] 
          { wv }, valuev, femEqu);
    // The S-parameter and lumped-port coupling elements are appended for every formulation.
    addSParameters(femEqu);
    addLumpedPorts(femEqu);
    // The tangential and divergence constraint elements built for each group are attached only for
    // TMT and TETMT; the weak-constraint element also needs the weak constraint setting.
    if (Tt || TETMT) {
      femEqu.addElement("constr", constrtRealp);
      if (weakc)  addConstrElement("constr");
      if (divOn)  femEqu.addElement("psiconstr", constrtImagp);
    }
  }
  
  /**
   * Add the terms for paired port boundaries by overriding
   * the slaveCompute method.
   */
  protected void slaveCompute(Fem fem, FemEqu femEqu) throws FlException {
    // The parent call must run first, because addPairedPortTerms appends to the constr values it
    // leaves in femEqu.
    super.slaveCompute(fem, femEqu);
    addPairedPortTerms(fem, femEqu);
  }

  /**
   * For each pair i, with getInd() read in step with the pair list, a used and connected port with
   * inport 1 in a harmonic E or H model gets each constraint entry p rewritten to (p)+E0norm
   * (first entry, E field) or (p)+H0norm, and constrf to test of that sum.
   */
  protected void addPairedPortTerms(Fem fem, FemEqu femEqu) {
    // Check for the need to construct terms.
    boolean addE = ((RfApplMode)app).isHarmonic() && ((RfApplMode)app).isEfield(),
            addH = ((RfApplMode)app).isHarmonic() && ((RfApplMode)app).isHfield();
    String emi = app.getSDim().getOutOfPlane();
    Coeff constrv = femEqu.get("constr"), constrfv = femEqu.get("constrf");
    Pair[] prs = femEqu.getPairs(app);
    Coeff typev = get("type");
    Coeff inportv = get("inport");
    boolean[] used = app.getUsage(fem, app.getEqu(app.getSDimMax()), getEDim());
    boolean[] pairUsage = getPairUsage();
    for (int i = 0; i < prs.length; i ++) 
      if(inportv.get(getInd()[i]).getInt() == 1 && typev.get(getInd()[i]).get().equals("(port)") &&   
         (addE || addH) && pairUsage[i] && app.pairConnectedByUsage(prs[i], used)) {
        CoeffValue value = constrv.get(i),
                   fvalue = constrfv.get(i);
        for (int j = 0; j < value.length(); j++) {
          String p = value.getPlain(j, 0),
                 pstr = "(" + p + ")+" +
                 getAssign((addE && j == 0 ? "E0" : "H0") + "norm" + emi);
          value.set(j, 0, pstr);
          fvalue.set(j, 0, "test("+pstr+")");
        }
      }
  }
  
  /**
   * Assemble the S-parameter var and matching expression coefficients. The
   * S-parameter integral is only added when there is exactly one input
   * boundary of this boundary condition type.
   * @exception FlException internal error
   */
  protected void addSParameters(FemEqu femEqu) throws FlException {
    int dim = app.getSDimMax();
    String emi = app.getSDim().getOutOfPlane();
    Coeff typev = get("type");
    String[] dvars = app.getEqu(dim).dimCompute();
    // The coupling element works on a boundary CplEqu that shares this equation's group index map.
    ScalarElemCpl sp = new ScalarElemCpl();
    Equ spa = new CplEqu(dim - 1);
    int[] inds = getInd();
    spa.setInd(inds);
    int maxInd = FlArrayUtil.max(inds);
    FloatingPotential fp =  ((RfApplMode)app).getPortInfo();
    String[] names = fp.getNames();
    // Map 1 holds groups excluded from port variables, and map 3 decides whether variables are
    // made at all and whether S_parameter_integral exists (exactly one entry).
    HashMap insrcbounds = fp.getMap(1);
    HashMap outsrcbounds = fp.getMap(3);
    String clevel = app.getProp("frame").get();
    // Every port name gets area and power-flow coefficients sized for the largest group index, so
    // names without a matching group still have entries.
    for (int i = 0; i < names.length; i++) {
      String varName = fp.geomSuffix("port_area_" + names[i]);
      ((RfApplMode)app).getOrCreateCoeff(spa, varName, maxInd);
      varName = fp.geomSuffix("power_flow_" +names[i]);
      ((RfApplMode)app).getOrCreateCoeff(spa, varName, maxInd);
      if(outsrcbounds.size() == 1) {
        varName = fp.geomSuffix("S_parameter_integral_" + names[i]);
        ((RfApplMode)app).getOrCreateCoeff(spa, varName, maxInd);
      }
    }
    
    Coeff portnrv = get("portnr");
    Coeff inportv = get("inport");
    for (int j = 0; j < length(); j++) {
      // Variables are set only on port groups that are not in map 1, and only when map 3 is not
      // empty.
      if(typev.get(j).getPlain(0, 0).equals("port") && outsrcbounds.size() > 0 &&
        ! insrcbounds.containsKey(new Integer(j))) {
        String cs1 = getModeType(j);
        // The field variable is the second dependent variable for TM modes in TETM and the first
        // otherwise; axisymmetric models use the assigned out-of-plane E or H instead.
        String cons = (app.getProp("field").get().equals("TETM") && 
                       cs1.equals("TM") ? dvars[1] : dvars[0]);
        if(app.getSDim().isAxisymmetric()) cons = (cs1.equals("TE") ? 
            getAssign("E"+ emi) : getAssign("H"+ emi));
        String portid = portnrv.get(j).getPlain(0, 0);
        String areaName = fp.geomSuffix("port_area_" + portid);
        ((RfApplMode)app).getOrCreateCoeff(spa, areaName, j).set(j,
            new CoeffValue(new String[] { areaName, "1", "2", clevel}));
        String varName = fp.geomSuffix("power_flow_"+ portid);
        Coeff p = ((RfApplMode)app).getOrCreateCoeff(spa, varName, j);
        String e = (cs1.equals("TE") ? "E0" : "H0");
        // When alphaport is real the integrand is 1. Otherwise a TE mode gives
        // abs(E0)^2/(2*abs(Z_TE)^2)*real(Z_TE), and TM and TEM give abs(H0)^2 times the real part
        // of Z_TM or Z_TEM over 2.
        String fraction = ("if(imag("+ getAssign("alphaport") +")==0,1,");
        String integral = fraction + "abs(" + getAssign(e + emi) + ")^2";
        if (cs1.equals("TE")) 
          integral += "/(2*abs(" + getAssign("Z_TE") + ")^2)*real(" + getAssign("Z_TE") + ")";
        else if (cs1.equals("TM")) 
          integral += "*real("+getAssign("Z_TM")+")/2";
        else integral += "*real("+getAssign("Z_TEM")+")/2";
        // Axisymmetric integrands are multiplied by 2*pi*r, with r the first space name.
        if(app.getSDim().isAxisymmetric()) integral += "*2*pi*"+ app.getSDim().sDimCompute()[0];
        integral = integral + ")";
        p.set(j, new CoeffValue(new String[] { varName, integral, "4", clevel}));
        if(outsrcbounds.size() == 1) {
          int t = inportv.get(j).getInt();
          varName = fp.geomSuffix("S_parameter_integral_" + portid);
          p = ((RfApplMode)app).getOrCreateCoeff(spa, varName, j);
          // For inport 1 the normalized excitation is removed from the field first (added for TM,
          // where the field is negated), then the overlap with conj of the normalized mode is
          // scaled like the power flow and divided by Pin_port. With a real alphaport the
          // integrand is 1/area for inport 1 and 0 otherwise.
          String expr = "if(imag(" + getAssign("alphaport") + ")==0," +
                        (t == 1 ? ("1/" + areaName) : "0") + ",(";
          if (t == 1)
            expr += "(" + (cs1.equals("TM") ? "-" : "") + cons +
                    (cs1.equals("TM") ?"+" : "-") + getAssign(e+"norm" + emi) + ")";
          else expr += cons;
          expr += "*conj(" + getAssign(e + "norm" + emi) + ")";
          if (cs1.equals("TE"))
            expr += ")/(2*abs(" + getAssign("Z_TE") + ")^2)*real(" + getAssign("Z_TE") + ")"; 
          else if (cs1.equals("TM"))
            expr += ")*real(" + getAssign("Z_TM") + ")/2";
          else expr += ")*real(" + getAssign("Z_TEM") + ")/2";
          expr += "/" + getAssign("Pin_port");
          if(app.getSDim().isAxisymmetric()) expr += "*2*pi*" + app.getSDim().sDimCompute()[0];
          expr += ")";
          p.set(j, new CoeffValue(new String[] { varName, expr, "4", clevel}));
        }
      }
    }
    HashMap gs = new HashMap();
    String[] eqnames = spa.getNames();
    for (int i = 0; i < eqnames.length; i++) {
      Coeff v = spa.get(eqnames[i]);
      gs.put(eqnames[i], new Boolean(true));
      // Groups past a coefficient's current length are padded with an empty expression, so every
      // group has an entry; every variable is marked global.
      for (int j = v.length(); j < length(); j++) 
        v.set(j, new CoeffValue(new String[] { eqnames[i], "", "", clevel}));
    }
    sp.addSource(spa, app.getNSDims());
    sp.setGlobal(gs);
    femEqu.addElement("Sparam", sp);
  }
  
  /**
   * Each lumped-port name gets an area, a voltage and a current variable; the voltage is the
   * tangential E projected on ah over wport, and the current is minus Js projected on ah over
   * hport.
   */
  protected void addLumpedPorts(FemEqu femEqu) throws FlException {
    String[] smdim = app.getSDim().sDimCompute(); 
    int dim = app.getSDimMax();
    Coeff typev = get("type");
    ScalarElemCpl sp = new ScalarElemCpl();
    Equ spa = new CplEqu(dim - 1);
    int[] inds = getInd();
    spa.setInd(inds);
    int maxInd = FlArrayUtil.max(inds);
    FloatingPotential lump = ((RfApplMode)app).getLPortInfo();
    String[] names = lump.getNames();
    HashMap inids = lump.getMap(1);
    String[] aw = new String[names.length];
    String[] vp = new String[names.length];
    String[] is = new String[names.length];
    String clevel = app.getProp("frame").get();
    for (int i = 0; i < names.length; i++) {
      // The area variable is named by position in the name list, while voltage and current are
      // named by port name.
      aw[i] = lump.geomSuffix("lport_area_" + i);
      ((RfApplMode)app).getOrCreateCoeff(spa, aw[i], maxInd);
      vp[i] = lump.geomSuffix("Vport_" +names[i]);
      ((RfApplMode)app).getOrCreateCoeff(spa, vp[i], maxInd);
      is[i] = lump.geomSuffix("Iport_" +names[i]);
      ((RfApplMode)app).getOrCreateCoeff(spa, is[i], maxInd);
    }
    Coeff portnrv = get("portnr");
    for (int j = 0; j < length(); j++) {
      if((typev.get(j).getPlain(0, 0).equals("lport")||
          typev.get(j).getPlain(0, 0).equals("cport")) && ! inids.containsKey(new Integer(j))) {
        // The group's portnr picks the port's position in the name list, which selects the
        // variable names to fill.
        int id = FlStringUtil.indexOf(names, portnrv.get(j).getPlain(0, 0));
        Coeff p = ((RfApplMode)app).getOrCreateCoeff(spa, aw[id], j);
        p.set(j, new CoeffValue(new String[] { p.getName(), "1", "2", clevel}));
        p = ((RfApplMode)app).getOrCreateCoeff(spa, vp[id], j);
        String expr  = "(";
        // With space names x and y the voltage is (+tEx*ahx+tEy*ahy)/wport, with assigned names.
        for (int i = 0; i < smdim.length; i++) {
          expr += "+" + app.getAssign("tE" + smdim[i]) + "*"+
          app.getAssign("ah" + smdim[i]);
        }
        expr += ")/" + app.getAssign("wport");
        p.set(j, new CoeffValue(new String[] { p.getName(), expr, "4", clevel}));
        p = ((RfApplMode)app).getOrCreateCoeff(spa, is[id], j);
        expr  = "(";
        for (int i = 0; i < smdim.length; i++) {
          expr += "-" + app.getAssign("Js" + smdim[i]) + "*"+
          app.getAssign("ah" + smdim[i]);
        }
        expr += ")/" + app.getAssign("hport");
        p.set(j, new CoeffValue(new String[] { p.getName(), expr, "4", clevel}));
      }
    }
    HashMap gs = new HashMap();
    String[] eqnames = spa.getNames();
    for (int i = 0; i < eqnames.length; i++) {
      Coeff v = spa.get(eqnames[i]);
      gs.put(eqnames[i], new Boolean(true));
      for (int j = v.length(); j < length(); j++) 
        v.set(j, new CoeffValue(new String[] { eqnames[i], "", "", clevel}));
    }
    sp.addSource(spa, app.getNSDims());
    sp.setGlobal(gs);
    // The coupling element is added only when at least one variable exists.
    if (eqnames.length > 0)
      femEqu.addElement("LPort", sp);
  }
  
  protected String[] scalarConstraintDims() {
    String[] dim = dimCompute();
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    int[] inds = app.getSDim().inPlaneIndices();
    // In TMT and TETMT the in-plane names are blanked, leaving only the remaining components to
    // scalar constraints; vectorConstraintDims returns exactly those in-plane names.
    if (equf.equals("TMT") || equf.equals("TETMT")) {
      for (int i = 0; i < inds.length; i++)
        dim[equf.equals("TETMT") ? inds[i] : i] = ""; 
    }
    return dim;
  }
  
  /**
   * Returns the in-plane tangential variables for the TMT and TETMT
   * formulations, otherwise null.
   */
  protected String[] vectorConstraintDims() {
    String[] dvars = dimCompute();
   String equf = ((InPlaneWaves)app).getEquationFormulation();
    boolean Tt = equf.equals("TMT") || equf.equals("TETMT");
    int[] inds = app.getSDim().inPlaneIndices();
    // For TMT the first in-plane-count names are taken and for TETMT the names at the in-plane
    // indices, mirroring getVecPosInDim.
    if (Tt) {
      int l = inds.length;
      String[] dv = new String[l];
    for (int i = 0; i < inds.length; i++) {
      dv[i] = dvars[equf.equals("TETMT") ? inds[i] : i];
    } 
    return dv;
    }
    return null;
  }

  protected boolean addPsiElement() {
    // The divergence element is added exactly when the mode has the divergence condition on.
    return ((RfApplMode)app).divOn();
  }
  
  /**
   * Returns the mode type of the port on the given boundary group.
   */
  public String getModeType(int index) {
    String modespec = get("modespec").get(index).getPlain(0, 0);
    String kim = app.getProp("field").get();
    boolean doTETM = kim.equals("TES") || kim.equals("TMS") || kim.equals("TETMS");
    ApplMode app1 = null;
    // A numeric mode spec falls back to userdef when the named mode cannot be found or the field
    // is TES, TMS or TETMS; the reset is stored in the coefficient, so the recursive call does not
    // loop.
    if(modespec.equals("numeric")) {
      app1 = ((InPlaneWaves)app).findAppByAbbrev(get("applmode").get(index).getPlain(0, 0));
      if(app1 == null || doTETM) {
        get("modespec").get(index).set("userdef");
        return getModeType(index);
      }
    }
    String cs1;
    // In TETM and TETMS the mode type comes from the mode spec; app1 is only read for numeric
    // specs that survived the check above. For any other field the field property itself is
    // returned.
    if (kim.equals("TETM")||kim.equals("TETMS")) {
      if(modespec.equals("numeric")) cs1 = ((RfApplMode)app1).
      getPortExcitation().getPrefix();
      else if(modespec.equals("analytic")) cs1 = get("rectmodetype").get(index).getPlain(0, 0);
      else if(modespec.equals("coaxial")) cs1 = "TM";
        else if(modespec.equals("cylindric")) cs1 = get("rectmodetype").get(index).getPlain(0, 0);
        else cs1 = get("usermodetype").get(index).getPlain(0, 0);
    } else
      cs1 = kim;
    return cs1;
  }
  
  /**
   * Cross product of the normal and an in-plane vector coefficient.
   * @param f coefficient name prefix
   * @param index number of equation
   * @param ps space dimension names
   * @return n_t&f_t projection
   */
  private String normalCrossTerm(String f, int index, String[] ps) {
    // Returns sign*(n0*f1-n1*f0) on the group's components; for space names x and y and f = "H0"
    // this is 1*(nx*H0y-ny*H0x), negated in axisymmetric models.
    String sign = app.getSDim().isAxisymmetric() ? "-1" : "1";
    String cross = sign+"*(";
    cross += getAssign("n"+ps[0])+"*";
    cross += getAssignOrZero(f + ps[1], index);
    cross +="-"+getAssign("n"+ps[1])+"*";
    cross += getAssignOrZero(f + ps[0], index);
    cross += ")";
    return cross;
  }

  protected void updateBeforeExpanding(XFemImporter model, HashMap map, String version) throws FlException {
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    // TE formulations widen the in-plane H0 to a full vector and turn the out-of-plane E0 into a
    // vector; TM formulations do the same with E and H swapped.
    if (equf.equals("TEE") || equf.equals("TEH")) {
      UpdateModelUtil.updateInPlaneVectorToFull(this, app, model, "H", "H0", map, version);
      UpdateModelUtil.updateOutOfPlaneToVector(this, app, model, "E", "E0", map, version);
    }else if (equf.equals("TME") || equf.equals("TMH")) {
      UpdateModelUtil.updateInPlaneVectorToFull(this, app, model, "E", "E0", map, version);
      UpdateModelUtil.updateOutOfPlaneToVector(this, app, model, "H", "H0", map, version);
    }
               

    // Each 2 by 2 tensor becomes 3 by 3 using the isotropic default value; the tensor coefficients
    // use the isotropic default too.
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(permeabilityParams.getIsotropic()),
                             get(permeabilityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(permeabilityParams.getAnisotropic()),
                             get(permeabilityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(permittivityParams.getIsotropic()),
                             get(permittivityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(permittivityParams.getAnisotropic()),
                             get(permittivityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(conductivityParams.getIsotropic()),
                             get(conductivityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(conductivityParams.getAnisotropic()),
                             get(conductivityParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(refractiveIndexParams.getIsotropic()),
                             get(refractiveIndexParams.getIsotropic()).getDefault().getPlain(0,0));
    UpdateModelUtil.update2By2TensorTo3By3(model, app, get(refractiveIndexParams.getAnisotropic()),
                             get(refractiveIndexParams.getIsotropic()).getDefault().getPlain(0,0));

    //Update material params.
    int maxlen = getMaxCoeffLen(map);
    permittivityParams.updateOldModel(model, this, map, permittivityParams.getIsotropic(), maxlen, version);
    conductivityParams.updateOldModel(model, this, map, conductivityParams.getIsotropic(), maxlen, version);
    permeabilityParams.updateOldModel(model, this, map, permeabilityParams.getIsotropic(), maxlen, version);
    refractiveIndexParams.updateOldModel(model, this, map, refractiveIndexParams.getIsotropic(), maxlen, version);
    // Older models: reduce wcgporder to its first entry
    FlVersion fv = model.getMivalioVersion();
    // For models whose recorded version meets these checks, a multi-entry wcgporder is cut to its
    // first entry, and an empty one, or one whose first entry is empty, becomes 0.
    if(fv != null && 
      (fv.isMivalio31Orolder() || (fv.isMivalio32() && fv.build() < 233 ))) {
      Coeff wcgporder = get("wcgporder");
      if (wcgporder != null && ( equf.equals("TEE") || equf.equals("TME") || equf.equals("TETMT"))) {
        for (int i = 0; i < wcgporder.length(); i++) {
          CoeffValue val = wcgporder.get(i);
          if(val.length() > 1 && val.length(0) > 0) {
            wcgporder.set(i, new CoeffValue(val.getPlain(0, 0)));
          }
          else if(val.length() == 0 || (val.length() > 1 && val.length(0) == 0)) {
            wcgporder.set(i, new CoeffValue(0));
          }
        }
      }
    }
    // Older models: pad wcinit to the length of the weak constraint property
    if(fv != null && (fv.isMivalio32OrOlder() || fv.isMivalio33() && fv.build() < 446)) {
      Coeff wcinit = get("wcinit");
      if(wcinit != null) {
        ApplProp appProp = app.getProp("weakconstr");
        if(appProp != null) {
          int sz = appProp.getDim(app).length;
          for (int i = 0; i < wcinit.length(); i++) {
            CoeffValue val = wcinit.get(i);
            int val_i = val.length();
            for(int j = 0; j < val_i; j++) 
              val.set(j, val.getPlain(j, 0));
            for(int j = val_i; j < sz; j++) 
              val.set(j, "0");
          }
        }
      }
    }
  }

  protected Object[][] updateEnumerated(XFemImporter model, HashMap map, Fem fem, String version) {
    // Only models marked by madeFrom23Model are renumbered; other models return an empty array,
    // not null.
    boolean hasEnum = app.madeFrom23Model(model);
    Coeff typevn = get("type");
    Object[][] newEnumerated = null;
    newEnumerated = new Object[hasEnum ? 2 : 0][];
    if (hasEnum) {
      // The three lists are read in step: tE0 becomes E0, tH0 becomes H0, NR0 becomes NR, and so
      // on, with "cont" as the third value for each.
      newEnumerated[0] = UpdateModelUtil.updateBoundaryBorder(this, app, 
          typevn, new String[] {"tE0", "tH0", "NR", "M", "ax", "NR0"}, 
          new String[] {"E0", "H0", "NR", "M", "ax", "NR"}, 
          new String[] {"cont", "cont", "cont", "cont", "cont", "cont"}, fem);
              
      String equf = ((InPlaneWaves)app).getEquationFormulation();
      // The second pass depends on the formulation: TEE and TEH pair H with Js, the others pair E
      // with cont.
      if (equf.equals("TEE") || equf.equals("TEH")) {
        newEnumerated[1] = UpdateModelUtil.updateBoundaryBorder(this, app, typevn, 
            new String[] {"H"}, new String[] {"H"}, 
            new String[] {"Js"}, fem);
      } else {
        newEnumerated[1] = UpdateModelUtil.updateBoundaryBorder(this, app, typevn, 
            new String[] {"E"}, new String[] {"E"}, 
            new String[] {"cont"}, fem);        
      }
    }
    return newEnumerated;
  }
  
  protected void updateAfterExpanding(XFemImporter model, HashMap map, String version) 
       throws FlException {
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    if (equf.equals("TEE") || equf.equals("TEH")) {
      // The old beta coefficient is renamed to betaTE or betaTM depending on which field the
      // formulation solves for.
      UpdateModelUtil.updateCoeffToNewName(this, model, "beta", "betaTE", map, version);
    } else if (equf.equals("TME") || equf.equals("TMH")) {
     UpdateModelUtil.updateCoeffToNewName(this, model, "beta", "betaTM", map, version);
    }        
    // The anisotropic tensors are cleared for the parts the current space dimension selects.
    UpdateModelUtil.zeroOutSubTensor(get(permeabilityParams.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(permittivityParams.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(conductivityParams.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(refractiveIndexParams.getAnisotropic()), app.getSDim());    


  }

  protected void updateCoeffsOnSplitBorders(XFemImporter model, int[] databor) {
    Coeff typev = get("type");
    Coeff H0 = get("H0");
    Coeff Js0 = get("Js0" + app.getSDim().getOutOfPlane());
    boolean isAx = app.getSDim().isAxisymmetric();
    int[] proids = app.getSDim().inPlaneIndices();
    String[] smdim = app.getSDim().sDimCompute();
    boolean on = false;
    for (int i = 0; i < databor.length; i++) {
      int k = databor[i];
      String type = typev.get(k).getPlain(0, 0);
      // On split borders of type Js, the out-of-plane Js0 is derived from H0 as -(nx*H0b-ny*H0a)
      // (plus in axisymmetric models), using the raw normal names.
      if(type.equals("Js")) {
        CoeffValue vH0 = H0.get(k);
        String curl = (isAx ? "" : "-")+"(n"+smdim[0]+"*"+vH0.get(proids[1], 0)+
            "-n"+smdim[1]+"*"+vH0.get(proids[0], 0)+")";
        try {
          curl = CoreUtil.simplify(curl);
        } catch (FlException e) {}
        Js0.set(k, new CoeffValue(curl));
        on = true;
      }    
    }
    // The coefficient is marked as updated only if at least one border was rewritten.
    if(on) markAsUpdated("Js0" + app.getSDim().getOutOfPlane());
  }  

  protected void backCompatibility(Fem fem, XFemImporter model, String version) throws FlException {
    Coeff navn = get("betaTE");
    Coeff bgrunn = get("betaTM");
    Coeff egrunn = get("E0");
    Coeff hgrunn = get("H0");
    Coeff srcv = get("lrsource");
    Coeff typev = get("type");
    int em = app.getSDim().outOfPlaneIndex();
    int [] pro = app.getSDim().inPlaneIndices();
    String[] ps = app.getSDim().sDimCompute();
    // eta is the wave impedance sqrt(mu/(epsilon-j*sigma/omega)) and csr its inverse; they convert
    // in-plane E0 into the out-of-plane H0 and back below.
    String eta = "sqrt(" + getAssign("mu") + "/(" + getAssign("epsilon") +
                           "-j*" + getAssign("sigma") + "/" + getAssign("omega") + "))";
    String csr = "sqrt((" + getAssign("epsilon") + "-j*" + getAssign("sigma") + "/" +
    getAssign("omega") + ")/" + getAssign("mu") + ")";
    if (isField("type")) {
    // The clone keeps the NR entries visible to the loop after NR is renamed to M in typev.
    Coeff backcompatv = (Coeff)typev.clone();
    UpdateModelUtil.updateEnumeratedValue(typev, "NR", "M");
    boolean resetBNRctp = false, resetBNRstp = false, 
                              resetBNR = false, resetBetaM = false;
    String equf = ((InPlaneWaves)app).getEquationFormulation();      
    boolean doHegE = equf.equals("TEE") || equf.equals("TEH"); 
    boolean degTM = equf.equals("TME") || equf.equals("TMH");
    // Here TETMT means any formulation that is neither TE nor TM, unlike in compute().
    boolean TETMT = !doHegE && ! degTM;         
      
    int dim = app.getNSDims();
    ApplEqu equ = app.getEqu(dim);
    boolean isAx = app.getSDim().isAxisymmetric();
    FlIntList indexv = new FlIntList();
    HashMap valuev = new HashMap();
    HashMap harrsrcbounds = new HashMap();
    for (int i = 0; i < backcompatv.length(); i++) {
      String cs1 = backcompatv.get(i).getPlain(0, 0).toUpperCase();
      if (cs1.equals("NR")) {
        int[] bounds = FlArrayUtil.find(getInd(), i);
        String[][] r = new String[bounds.length][1];
        String[][] x = new String[bounds.length][1];
        for (int k = 0; k < bounds.length; k++) {
          int[] bnd = FlApiUtil.adjacentSubdomains(fem, app, bounds[k]);
          int dm = (bnd.length > 0 ? bnd[0] : 0);
          // The TE part fills r, which extendInd writes to betaTE: k for isotropic material,
          // otherwise k0*sqrt(eps)/C; TE-only models copy the group's betaTM into x.
          if (doHegE || TETMT) {
            resetBNR = true;
            if (RefractiveIndex.complexEpsilonIsIsotropic(app,
                equ, "n", "epsilonr", "sigma", dm, (doHegE ? 1 : 3)) &&
                RefractiveIndex.murIsIsotropic(app, 
                    equ, "mur", dm, 3)) {            
              r[k][0] = getAssign("k");
            } else {
              String[] eps = RefractiveIndex.complexEpsilon(equ, app, "n",
                  "epsilonr", "sigma", dm, (doHegE ? 1 : 3), false, "");
              String epsilon = (eps.length == 1 ? eps[0] : eps[(isAx ? 4 : 8)]);
              String C = RefractiveIndex.normalProjectionOfMurTilde(equ, app,
                    "mur", dm, true, false);
              r[k][0] = getAssign("k0") + "*sqrt("+epsilon+")/("+C+")";
              try { r[k][0] = CoreUtil.simplify(r[k][0]); } catch (FlException ex) {}
            }
            if (doHegE) {
              x[k][0] = bgrunn.get(i).getPlain(0, 0);
            }
          }
          // The TM part fills x, which goes to betaTM, the same way; TM-only models copy the
          // group's betaTE into r.
          if (degTM || TETMT) {
            resetBetaM = true;
            if (RefractiveIndex.complexEpsilonIsIsotropic(app,
                equ, "n", "epsilonr", "sigma", dm, 3) &&
                RefractiveIndex.murIsIsotropic(app, 
                    equ, "mur", dm, (degTM ? 1 : 3))) {            
              x[k][0] = getAssign("k");
            } else {
              String mur[] = RefractiveIndex.mur(equ, app, "mur", dm, (degTM ? 1 : 3), false, "");
              String mu = (mur.length == 1 ? mur[0] : mur[(isAx ? 4 : 8)]);
              String C =
                  RefractiveIndex.normalProjectionOfComplexEpsilonTilde(equ, app, dm, "n",
                "epsilonr", "sigma", true, false);
              x[k][0] = getAssign("k0") + "*sqrt("+mu+")/("+C+")";
              try { x[k][0] =     CoreUtil.simplify(x[k][0]); } catch (FlException ex) {}
            }            
            if (degTM) {
              r[k][0] = navn.get(i).getPlain(0, 0);
            }
          }
        }
        indexv.add(i);
        harrsrcbounds.put(new Integer(i), bounds);
        valuev.put(new Integer(i), new String[][][] {r,x});
        // TETMH: derive the out-of-plane component of one source field from the other
        if (equf.equals("TETMH")) {
          String sc = srcv.get(i).getPlain(0, 0);
          String x02b = hgrunn.get(i).get(em, 0);
          String e02b = egrunn.get(i).get(em, 0);
          if(isField("E0") && (sc.equals("E") || sc.equals("EH"))) {
            String xo = x02b + (!app.getSDim().isAxisymmetric() ? "-" : "+")+"(";
                xo +=    getAssign("n"+ps[0]) +"*"+ egrunn.get(i).get(pro[1], 0) +"-";
                xo +=    getAssign("n"+ps[1]) +"*"+ egrunn.get(i).get(pro[0], 0);
                xo +=    ")*"+csr;
            try { xo = CoreUtil.simplify(xo); } catch (FlException ex) {}
            hgrunn.get(i).set(em, 0, xo);
            resetBNRctp = true;
          }        
          if (isField("H0") && (sc.equals("H") || sc.equals("EH"))) {
            String xo = e02b + (!app.getSDim().isAxisymmetric() ? "+" : "-")+"(";
            xo +=    getAssign("n"+ps[0]) +"*"+ hgrunn.get(i).get(pro[1], 0) +"-";
            xo +=    getAssign("n"+ps[1]) +"*"+ hgrunn.get(i).get(pro[0], 0);
            xo +=    ")*"+eta; 
            try { xo = CoreUtil.simplify(xo); } catch (FlException ex) {}
            egrunn.get(i).set(em, 0, xo);
            resetBNRstp = true;
          }
        }        
      }
    }    
    FlApiUtil.extendInd(indexv.toArray(), harrsrcbounds, new Coeff[] {navn, bgrunn}, valuev, this);
    if (resetBNRstp)   markAsUpdated("E0");
    if (resetBNRctp)   markAsUpdated("H0");
    if (resetBNR)      markAsUpdated("betaTE");
    if (resetBetaM)    markAsUpdated("betaTM");
    }

    String odim = app.getSDim().getOutOfPlane();
    String group = "Js0" + odim;

    // The scalar out-of-plane Js0 is copied into component em of the vector Js0 for every group.
    if (doUpdate(group,  "Js0", model, version)) { 
      boolean upd = false;
      Coeff js0odim = get(group);
      Coeff js0v = get("Js0");
      for (int i = 0; i < js0odim.length(); i++) {
          upd = true;
          CoeffValue js0odimv = js0odim.get(i);
          CoeffValue js0v1 = js0v.get(i);
          js0v1.set(em, js0odimv.getPlain(0, 0));
      }
      if(upd) markAsUpdated("Js0");
    }
    String odimDef = app.getSDim().defaultSDim().getOutOfPlane();
    // When the current out-of-plane name differs from the default one, Es is renamed to its
    // default-name form, which compute() reads through odim.
    if (!odimDef.equals(odim)) {
      String versionedName =  "Es" + odim;
      String defaultName =  "Es" + odimDef;
      UpdateModelUtil.updateCoeffToNewName(this, model, versionedName, defaultName, version);
    }    

    Coeff srcType = get("srctype");
    boolean harm = ((InPlaneWaves)app).isHarmonic();
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    // In harmonic models E becomes H for TMH and EH for TETMH, and A is mapped to H, EH or E by
    // formulation; srctype is marked as updated whenever the model is harmonic.
    if (harm) {
      for (int i = 0; i < srcType.length(); i++) {
        CoeffValue v = srcType.get(i);
        if (v.getPlain(0,0).equals("E") && equf.equals("TMH"))
          v.set("H");
        else  if (v.getPlain(0,0).equals("E") && equf.equals("TETMH"))
          v.set("EH");
        if (v.getPlain(0,0).equals("A")) { // A is not a harmonic source type
          if (equf.equals("TMH"))
            v.set("H");
          if (equf.equals("TETMH"))
            v.set("EH");
          if (equf.equals("TEH"))
            v.set("E");
        }
      }
      markAsUpdated("srctype");
    }
    // Handle isotropic settings
    Anisotropy.updateIsoToAnisoCoeff(this, "murbnd", "murtensorbnd", "mutype");
    Anisotropy.updateIsoToAnisoCoeff(this, "epsilonrbnd", "epsrtensorbnd", "epstype");
    Anisotropy.updateIsoToAnisoCoeff(this, "sigmabnd", "sigmatensorbnd", "sigtype");
    Anisotropy.updateIsoToAnisoCoeff(this, "nbnd", "ntensorbnd", "ntype");
    
    // The far-field symmetry lists are checked and repaired before the symmetry coefficients may
    // be filled in.
    checkFarfieldSymmetry(model, version);
    // Initialize the symmetry coefficients from the symPlane and farfieldList
    // properties when the model defines none of them.
    if (app.getSDimMax() <= 1 || !app.isModule() || handlingPairs()) return;
    int startd = (app.getSDim().isAxisymmetric() ? 1 : 0);
    int sdimensions = app.getSDimMax();
    boolean zeroS = true;
    for (int i = startd; i < sdimensions; i++)
      zeroS &= (!isField("symmetry" + ps[i]) && !isField("symtype" + ps[i]) );
    if (!zeroS || app.getProp("symPlane" + ps[startd]) == null) return;      
    String[] sHere = new String[sdimensions];
    String[] tHere = new String[sdimensions];
    for (int i = startd; i < sdimensions; i++) {
      // An "on" plane gives "1" and an "anti" far-field entry gives "1", else "-1"; every group
      // receives the same values.
      sHere[i] = (app.getProp("symPlane" + ps[i]).equals("on") ? "1" : "0"); 
      if (app.getProp("farfieldList" + ps[startd ]) != null)
        tHere[i] = (app.getProp("farfieldList" + ps[i]).equals("anti") ? "1" : "-1");
    }
    for (int j = 0; j < length(); j++) {
      for (int i = startd; i < sdimensions; i++) {
        get("symmetry" + ps[i]).set(j, new CoeffValue(sHere[i]));
        if (app.getProp("farfieldList" + ps[startd ]) != null)
          get("symtype" + ps[i]).set(j, new CoeffValue(tHere[i]));
      }
    }
  }
          
  /**
   * Maps the domain material names to the boundary coefficients; the 3D tensor names map to the
   * isotropic boundary names.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap p = new FlHashMap();
    p.put("n", "nbnd");
    p.put("mur", "murbnd");
    p.put("epsilonr", "epsilonrbnd");
    p.put("sigma", "sigmabnd");
    p.put("epsilonrtensor3D", "epsilonrbnd");
    p.put("sigmatensor3D", "sigmabnd");
    p.put("murtensor3D", "murbnd");
    p.put("ntensor3D", "nbnd");
    return p;
  }
  
  public int[] getVecPosInDim() {
    String equf = ((InPlaneWaves)app).getEquationFormulation();
    // These positions match where dimCompute adds the "t" prefix; formulations other than TMT and
    // TETMT return an empty array.
    int[] inds = new int[0];
    if (equf.equals("TMT")) {
      inds = new int[]{0,1};
    }else if (equf.equals("TETMT")) {
      inds = app.getSDim().inPlaneIndices();
    }
    return inds;
  }
  
  /**
   * Checks that the symmetry and symtype coefficients have the same length
   * as farfield and the same value for each far-field name. Problems are
   * reported and the first value found for the name is used.
   */
  private void checkFarfieldSymmetry(XFemImporter model, String version) {
    // The arrays are indexed by default space names; entries below startd stay null and are never
    // read.
    int startd = (app.getSDim().isAxisymmetric() ? 1 : 0); 
   Coeff farfieldv = get("farfield");
   String[] ps = app.getSDim().defaultSDim().sDimCompute();
   Coeff[] symms = new Coeff[ps.length];
   Coeff[] symmsType = new Coeff[ps.length];
    for (int i = startd; i < ps.length; i++) {
      symms[i] = get("symmetry" + ps[i]);
      symmsType[i] = get("symtype" + ps[i]);
    }
    if (farfieldv == null || farfieldv.length() <= 0) return;
    FlUniqueStrList uqstr = new FlUniqueStrList();
   for (int i = 0; i < farfieldv.length(); i++) {
     int l = farfieldv.get(i).length();
     for (int k = startd; k < ps.length; k++) {
       // A mismatch is any length different from farfield's, except that one value is accepted for
       // an empty farfield; the value is rebuilt with max(1,l) rows, copying existing rows and
       // padding with the default's first row, so l = 3 with one row gives two default rows.
       if ((l != 0 || symms[k].get(i).length() != 1) && 
         symms[k].get(i).length() != l) {
         model.error("X_must_have_the_same_length_as_Y#" + version + "." +
           "symmetry"+ps[k] +"{" + String.valueOf(i + 1) + "}" + 
           "#" + version + "." +  "farfield"+"{" + String.valueOf(i + 1) + "}");  
         String[][] m = new String[Math.max(1, l)][2];
         CoeffValue v = symms[k].get(i);
         for (int j = 0; j < m.length; j++) {
           if (v.length() > j) m[j] = v.getPlain(j);
           else m[j] = symms[k].getDefault().getPlain(0);
         }
         symms[k].set(i, new CoeffValue(m));
       }
       if ((l != 0 || symmsType[k].get(i).length() != 1) && 
         symmsType[k].get(i).length() != l) {
         model.error("X_must_have_the_same_length_as_Y#" + version + "." +
           "symtype"+ps[k] +"{" + String.valueOf(i + 1) + "}" + 
           "#" + version + "." +  "farfield"+"{" + String.valueOf(i + 1) + "}");  
         String[][] m = new String[Math.max(1, l)][2];
         CoeffValue v = symmsType[k].get(i);
         for (int j = 0; j < m.length; j++) {
           if (v.length() > j) m[j] = v.getPlain(j);
           else m[j] = symmsType[k].getDefault().getPlain(0);
         }
         symmsType[k].set(i, new CoeffValue(m));
       }
     }
     // The distinct far-field names of all groups are gathered for the consistency pass.
     for (int u = 0; u < farfieldv.get(i).length(); u++) 
       uqstr.add(farfieldv.get(i).getPlain(u, 0));
   }
   // First value seen for each far-field name
   HashMap[] symmet = new HashMap[ps.length];
   HashMap[] symType = new HashMap[ps.length];
   for (int k = startd; k < ps.length; k++) {
     symmet[k] = new HashMap();
     symType[k] = new HashMap();
   }
   // For each name the first value seen over the groups is remembered; any later group with a
   // different value is reported and overwritten with that first value.
   for (int i = 0; i < uqstr.size(); i++) {
     String nameHere = uqstr.get(i);
       for (int j = 0; j < farfieldv.length(); j++) {
         CoeffValue v = farfieldv.get(j);
         String[] farfield = new String[v.length()];
         for (int u = 0; u < v.length(); u++) 
           farfield[u] = v.getPlain(u, 0);
         int nameIndex = FlStringUtil.indexOf(farfield, nameHere);
         if (nameIndex > -1) {
           for (int k = startd; k < ps.length; k++) {
             String strValue = (String)symmet[k].get(nameHere);
             if (strValue != null && 
               !symms[k].get(j).getPlain(nameIndex, 0).equals(strValue)) {
               model.error("X_must_have_the_same_value_for_each_far-field_name#" + 
                 version + "."+"symmetry" + ps[k]);
               symms[k].get(j).set(nameIndex, strValue);
             }
             else if (strValue == null) {
               symmet[k].put(nameHere, symms[k].get(j).getPlain(nameIndex, 0));
             }
             strValue = (String)symType[k].get(nameHere);
             if (strValue != null && 
               !symmsType[k].get(j).getPlain(nameIndex, 0).equals(strValue)) {
               model.error("X_must_have_the_same_value_for_each_far-field_name#" + 
                 version + "."+"symtype" + ps[k]);
               symmsType[k].get(j).set(nameIndex, strValue);
             }
             else if (strValue == null) {
               symType[k].put(nameHere, symmsType[k].get(j).getPlain(nameIndex, 0));
             }
           }
         }
       }
   }
 }
 
  /**
   * Turns the conjugate solver option on if any periodic boundary uses
   * the floque condition.
   */
  public GuiDefaults getSolverSettings(ApplMode mode) {
    GuiDefaults sd = new GuiDefaults();
    boolean useCG = false;
    for (int c = 0; c < length(); c++) {
      // The conjugate solver option is on if at least one periodic group uses floque, and off
      // otherwise.
      if (get("type").get(c).get().equals("(periodic)")) {
        useCG |=  get("pertype").get(c).get().equals("(floque)");
      }
    }
    if (useCG)   sd.getSolverDefaults().init("conjugate", "on");
    else         sd.getSolverDefaults().init("conjugate", "off");
    return  sd;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so the original throwable propagates as is; the method never
    // returns, and its RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
