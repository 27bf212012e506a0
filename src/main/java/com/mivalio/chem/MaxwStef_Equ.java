/*
 * Turns the Maxwell-Stefan species settings of each subdomain into expression strings for the
 * generic finite element coefficients, and also supplies defaults, the solved-variable list and
 * steps for importing older models. Every dependent variable of app except the last is solved, so
 * the coefficient arrays are sized by that reduced count. compute walks every subdomain and every
 * solved species. It fills row-major ndim-by-ndim matrices and per-direction vectors from the
 * user's assignments, then stores them in the da, ga, al, be and f coefficients of femequ. During
 * import, the two update methods trim stored arrays before expansion and rename coefficients after
 * it.
 */
package com.mivalio.chem;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class MaxwStef_Equ extends ApplEqu {

  public MaxwStef_Equ(final ChemApplMode app, final AppSpec spec) {
    super(app, spec, app.getNSDims());
  }
  
  public void defaults(SDim sdim) {
    // nfvs counts every species, but only the first nfvs-1 get an initial value of "1/nfvs" each,
    // so three species give an init of {"1/3","1/3"}.
    final int nfvs = app.getDim().length;
    final String[] nf = new String[nfvs-1];
    for (int i = 0; i < nfvs-1; i++) {
      nf[i] = "1/"+nfvs;
    }
    // Pseudo mode uses udl in place of the time scaling coefficient Dts, so only one of the two
    // gets a default.
    if (!((ChemApplMode)app).isPseudo()) {
      get("Dts").setDefault(new CoeffValue("1"));
    } else {
      get("udl").setDefault(new CoeffValue("1"));
    }
    get("rho").setDefault(new CoeffValue("1"));
    get("P").setDefault(new CoeffValue("1"));
    get("T").setDefault(new CoeffValue("1"));
    get("Dij").setDefault(new CoeffValue(
      FlApiUtil.unitStringArray(nfvs*nfvs, 1)));
    get("init").setDefault(new CoeffValue(nf));
    get("M").setDefault(new CoeffValue(
      FlApiUtil.unitStringArray(1, nfvs)[0]));    
  }

  public String[] dimCompute() {
    // An equation dimension above the application's largest space dimension yields an empty list;
    // otherwise every dependent variable but the last is returned, so three names give the first
    // two.
    if (getEDim() > app.getSDimMax()) {
      return new String[0];
    } else {
      final String[] res = new String[app.getDim().length - 1];
      System.arraycopy(app.getDim(), 0, res, 0, app.getDim().length - 1); 
      return res;
    }
  }

  public void compute(Fem fem, FemEqu femequ) {
    int i, k;
    boolean pseudo;
    final int eDim = fem.getNSDims();
    final String[] deriv = app.getSDim().sDimCompute();
    final String axisSymm = app.getSDim().getRadialAxis();
    final String[] familyDim = app.getEqu(eDim).dimCompute();
    // ndim is the count of solved species, so ac, cc and bc hold ndim*ndim entries indexed
    // k*ndim+i, while gc and fc hold one row per species.
    final int ndim = familyDim.length;
    // eqform stays empty when the equform property is absent, which sends convection to the cc
    // branch and adds no conservative-form source term.
    String eqform = new String();
    if (app.getProp("equform") != null) {
      eqform = app.getProp("equform").get();
    }
    String term;
    pseudo = ((ChemApplMode)app).isPseudo();

    final Coeff diff = femequ.get("da");
    final Coeff genSrc = femequ.get("ga");
    final Coeff absorb = femequ.get("al");
    final Coeff conv = femequ.get("be");
    final Coeff load = femequ.get("f");
    // These arrays are created once and refilled for each subdomain; entries that no branch writes
    // keep their zero value.
    final String[] ac = FlApiUtil.zeroStringArray(ndim*ndim);
    final String[] fc = new String[ndim];
    final String[][] gc = FlApiUtil.zeroStringArray(ndim, eDim);
    final String[][] cc = FlApiUtil.zeroStringArray(ndim*ndim, eDim);
    final String[][] bc = FlApiUtil.zeroStringArray(ndim*ndim, eDim);

    for (int sd = 0; sd < length(); ++sd) {
      for (k = 0; k < ndim; ++k) {
        final String[] vel = new String[] {
          "u", "v", "w"};
        final String dimName = familyDim[k];
        String rhoAndDts = "";
        // In pseudo mode the velocities of the first eDim directions become "0"; otherwise each
        // name u, v, w is replaced by its assignment in subdomain sd.
        if (pseudo) {
          rhoAndDts = getAssignOrZero("rho", sd) + "*" + getAssignOrZero("udl", sd);
          for (int s = 0; s < eDim; s++) {
            vel[s] = "0";
          }
        } else {
          rhoAndDts = getAssignOrZero("rho", sd) + "*" + getAssignOrZero("Dts", sd);
          for (int s = 0; s < eDim; s++) {
            vel[s] = getAssignOrZero(vel[s], sd);
          }
        }
        for (i = 0; i < ndim; ++i) {
          // Only diagonal entries get the mass term, and only in pseudo mode or time analysis; for
          // a stationary non-pseudo analysis ac stays all zero.
          if ((k == i) && (pseudo || app.getAnalysisProp().equals("time"))) {
            term = axisSymm + "*" + rhoAndDts;
            ac[k*ndim + i] = term;
          }
          for (int s = 0; s < eDim; ++s) {
            String sname = "_" + deriv[s];
            // In 1D the flux variable name has no derivative suffix, giving dflux_<species>
            // instead of dflux_<species>_<coordinate>.
            if (eDim == 1) {
              sname = "";
            }
            gc[k][s] = axisSymm + "*" + app.getAssign("dflux_" + dimName + sname);
          }
          if (!pseudo) {
            if (k == i) {
              for (int s = 0; s < eDim; ++s) {
                // The non-conservative form puts rho times velocity in the convection coefficient
                // bc; any other form puts its negative in cc.
                if (eqform.equals("noncons")) {
                  bc[k*ndim + i][s] = axisSymm + "*" + getAssignOrZero("rho", sd)
                      + "*" + vel[s];
                } else {
                  cc[k*ndim + i][s] = "-" + axisSymm + "*" + getAssignOrZero("rho", sd)
                      + "*" + vel[s];
                }
              }
            }
          }
        } 
        // Each load starts as the assigned rate R_<species> times axisSymm, the factor that
        // multiplies every term here.
        fc[k] = axisSymm + "*" + getAssignOrZero("R_" + dimName, sd);
        if (!pseudo && app.getAnalysisProp().equals("time")) {
          if  (eqform.equals("cons")) {
            // conservative form: subtract the density time derivative contribution
            final String Dname = "Dts";
            // uk is the species variable itself, so the added term reads
            // -axisSymm*Dts*d(rho,t)*uk.
            final String uk = app.getDim()[k];
            fc[k] = fc[k] + "-" + axisSymm + "*" + getAssignOrZero(Dname, sd) + "*" 
              + "d(" + getAssignOrZero("rho", sd) + ",t)" + "*" + uk;
          } 
        } 
      } 

      // All five coefficients are set for this subdomain only after every solved species has been
      // processed.
      diff.set(sd, new CoeffValue(ac));
      genSrc.set(sd, new CoeffValue(gc));
      absorb.set(sd, new CoeffValue(cc));
      conv.set(sd, new CoeffValue(bc));
      load.set(sd, new CoeffValue(fc));
    } 
  }
  
  protected void updateBeforeExpanding(XFemImporter imp, HashMap table, String mversion) throws FlException {
    UpdateModelUtil.emptyToZero(get("Dij"));
    Coeff Ri = (Coeff)table.get("Ri");
    // nDimNinhom is the solved count plus one, that is the full species count, and it is the
    // length that Ri, cporder, gporder and init are trimmed to.
    int nDimNinhom = dimCompute().length + 1;
    if (Ri != null) {
      UpdateModelUtil.truncateLastLevel2(Ri, nDimNinhom);
    }
    // cporder and gporder are truncated only for models made from 2.3. init is also truncated for
    // MIVALIO 3.0 builds below 200.
    if (app.madeFrom23Model(imp)) {
      Coeff cc = get("cporder");
      if (cc != null) {
        UpdateModelUtil.truncateLastLevel2(cc, nDimNinhom);
      }
      Coeff gc = get("gporder");
      if (gc != null) {
        UpdateModelUtil.truncateLastLevel2(gc, nDimNinhom);
      }
    }
    // init is trimmed for 2.3 models and for 3.0 builds below 200; a null version leaves only the
    // 2.3 test.
    final FlVersion llVersion = imp.getMivalioVersion();
    if ( app.madeFrom23Model(imp) ||
        ( llVersion != null && llVersion.isMivalio30() && llVersion.build() < 200 ) )
    {
      UpdateModelUtil.truncateLastLevel2(get("init"), nDimNinhom);
    }
  }
  
  protected void updateAfterExpanding(XFemImporter imp, HashMap table, String mversion) throws FlException {
    // Legacy names are mapped after expansion; u becomes udl only in pseudo mode, where velocities
    // are not used.
    UpdateModelUtil.updateCoeffToNewName(this, imp, "Mi", "M", table, mversion);
    UpdateModelUtil.updateCoeffToNewName(this, imp, "Ri", "R", table, mversion);
    if (((ChemApplMode)app).isPseudo()) {
      UpdateModelUtil.updateCoeffToNewName(this, imp, "u", "udl", table, mversion);
    }
  }
  
  public FlHashMap getMaterialParams() {
    FlHashMap res = new FlHashMap();
    // The 2D or 3D material property name maps to dtensor; any other largest dimension gives an
    // empty map.
    if (app.getSDimMax() == 2) {
      res.put("dtensor2D", "dtensor");
    } else if (app.getSDimMax() == 3) {
      res.put("dtensor3D", "dtensor");
    }
    return res;
  }
}
