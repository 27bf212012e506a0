/*
 * Turns the user-level coefficients of a multi-species model into the string expressions of a
 * general PDE system, one equation per species. compute runs over every subdomain setting and
 * fills da (time), c (diffusion), al or be (convection), f (source), and weak and dweak
 * (stabilization). These are ndim×ndim blocks flattened row by row, with each term multiplied by
 * the radial-axis expression. defaults seeds per-species default values. updateEnumerated and
 * updateAfterExpanding rename legacy coefficients and enumerations during import.
 * getMaterialParams maps material tensor names.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.cfd.ASCompute;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class ConvDiff_Equ extends ApplEqu
{
   /**
    * Anisotropy helper that sets the default diffusion coefficient and expands it over the space
    * dimensions after import.
    */
   protected Anisotropy D;

    /**
     * app must be a ChemApplMode, because every method below casts this.app to it.
     */
    public ConvDiff_Equ(ChemApplMode app, AppSpec as, Anisotropy dm)
    {
       super(app, as, app.getNSDims());
       this.D = dm;
    }

    public void defaults(SDim sdims)
    {
       // One entry per species, so every default below is a vector of length ndim; for example,
       // three species give Dts = {1, 1, 1}.
       int ndim = this.app.getDim().length;
       this.D.setDefaultValue(this, ndim, sdims.getNSDims());
       boolean electroKF = ((ChemApplMode)this.app).isElectroKF();
       String[] one = new String[ndim];
       String[] sxlow = new String[ndim];
       String[] sxc = new String[ndim];
       String[] delid = new String[ndim];
       String[] delsd = new String[ndim];
       String[] delcd = new String[ndim];

       for (int n = 0; n < ndim; ++n) {
          one[n] = "1";
          delid[n] = "0.5";
          delsd[n] = "0.25";
          delcd[n] = "0.35";
          sxlow[n] = "pgc";
          sxc[n] = "sc";
       }

       // Time-scaling and stabilization defaults (delid 0.5, sdtype pgc, delsd 0.25, cdtype sc,
       // delcd 0.35) are set only when isPseudo is false. In pseudo mode only udl is seeded.
       if (!((ChemApplMode)this.app).isPseudo()) {
          this.get("Dts").setDefault(new CoeffValue(one));
          this.get("delid").setDefault(new CoeffValue(delid));
          this.get("sdtype").setDefault(new CoeffValue(sxlow));
          this.get("delsd").setDefault(new CoeffValue(delsd));
          this.get("cdtype").setDefault(new CoeffValue(sxc));
          this.get("delcd").setDefault(new CoeffValue(delcd));
       } else {
          this.get("udl").setDefault(new CoeffValue(one));
       }

       // um and z default to 1 only when isElectroKF is true.
       if (electroKF) {
          this.get("um").setDefault(new CoeffValue(one));
          this.get("z").setDefault(new CoeffValue(one));
       }

    }

    public void compute(Fem fem, FemEqu sub)
    {
       // In 1D the space-dimension suffix is empty, so the diffusion coefficient for species c is
       // read as D_c. Otherwise sDimCompute supplies the suffixes.
       int nd = fem.getNSDims();
       String[] sds = new String[nd];
       if (nd != 1) {
          sds = this.app.getSDim().sDimCompute();
       } else {
          sds[0] = "";
       }

       String radial = this.app.getSDim().getRadialAxis();
       String[] dim = this.app.getDim();
       int ndim = dim.length;
       String equForm = new String();
       // Without an equform property, equForm stays empty and convection goes into al with a
       // negative sign.
       if (this.app.getProp("equform") != null) {
          equForm = this.app.getProp("equform").get();
       }

       boolean pseudo = ((ChemApplMode)this.app).isPseudo();
       boolean electroKF = ((ChemApplMode)this.app).isElectroKF();
       Coeff da = sub.get("da");
       Coeff c = sub.get("c");
       Coeff al = sub.get("al");
       Coeff be = sub.get("be");
       Coeff f = sub.get("f");
       Coeff weak = sub.get("weak");
       Coeff bweak = sub.get("dweak");
       // Coefficient arrays start as "0" strings, so the off-diagonal species blocks (n != m),
       // which the loops never write, stay zero. cValues holds nd×nd entries per block; al and be
       // hold nd.
       String[] daValues = FlApiUtil.zeroStringArray(ndim * ndim);
       String[] f3 = new String[ndim];
       String[][] cValues = FlApiUtil.zeroStringArray(ndim * ndim, nd * nd);
       FlApiUtil.zeroStringArray(ndim * ndim, nd);
       String[][] beValues = FlApiUtil.zeroStringArray(ndim * ndim, nd);
       String[] weakValues = FlApiUtil.zeroStringArray(ndim);
       String[] dweakValues = FlApiUtil.zeroStringArray(ndim);

       // alValues and dweakValues start from zeros for each subdomain setting. daValues, cValues,
       // beValues and weakValues are allocated once before this loop.
       for (int eq = 0; eq < this.length(); ++eq) {
          String[][] alValues = FlApiUtil.zeroStringArray(ndim * ndim, nd);
          dweakValues = FlApiUtil.zeroStringArray(ndim);

          for (int n = 0; n < ndim; ++n) {
             // Default velocity names. In pseudo mode the first nd become "0"; otherwise each is
             // replaced by the assigned name of u_c, v_c or w_c for species c.
             String[] vel = new String[] {"u", "v", "w"};
             String species = dim[n];
             new String();
             String timeCoeff;
             if (pseudo) {
                timeCoeff = this.getAssignOrZero("udl_" + species, eq);

                for (int k = 0; k < nd; ++k) {
                   vel[k] = "0";
                }
             } else {
                // Pseudo mode takes the time coefficient from udl, otherwise from Dts, for this
                // subdomain setting.
                timeCoeff = this.getAssignOrZero("Dts_" + species, eq);

                for (int k = 0; k < nd; ++k) {
                   vel[k] = this.getAssignOrZero(vel[k] + "_" + species, eq);
                }
             }

             for (int m = 0; m < ndim; ++m) {
                // The time coefficient enters da only on the diagonal, and only in pseudo mode or
                // a time-dependent analysis. In a stationary non-pseudo analysis, da stays zero.
                if (n == m && (pseudo || this.app.getAnalysisProp().equals("time"))) {
                   daValues[ndim * n + m] = radial + "*" + timeCoeff;
                }

                for (int k = 0; k < nd; ++k) {
                   for (int l = 0; l < nd; ++l) {
                      if (n == m) {
                         // Entry k*nd+l takes D with the suffixes in the order l then k. In 2D
                         // with sds {x, y}, k = 0 and l = 1 gives index 1 and the name Dyx_c.
                         cValues[n * ndim + m][k * nd + l] = radial
                              + "*("
                              + this.app.getAssign("D" + sds[l] + sds[k] + "_" + species)
                              + ")";
                      }
                   }
                }

                if (n == m) {
                   for (int k = 0; k < nd; ++k) {
                      // The noncons form puts +radial*u into be. Any other equform puts -radial*u
                      // into al; for example, species c and k = 0 give "-" + radial + "*" + the
                      // assigned u_c.
                      if (equForm.equals("noncons")) {
                         beValues[n * ndim + m][k] = radial + "*" + vel[k];
                      } else {
                         alValues[n * ndim + m][k] = "-" + radial + "*" + vel[k];
                      }

                      // The migration term is appended to al in both forms. With noncons, al still
                      // holds "0", so its entry becomes "0+" followed by the migration product.
                      if (electroKF) {
                         String gradPot = dim[0] + this.app.getSDim().sDimCompute()[k];
                         if (electroKF) {
                            gradPot = this.getAssign("gradpot_" + species + "_"
                                  + this.app.getSDim().sDimCompute()[k]);
                         }

                         // Migration term added to the convection coefficient
                         String[] alRow = alValues[n * ndim + m];
                         alRow[k] = new StringBuffer().append(alRow[k])
                                                      .append("+")
                                                      .append(radial)
                                                      .append("*(")
                                                      .append(this.getAssignOrZero("z_" + species, eq))
                                                      .append("*")
                                                      .append(this.getAssignOrZero("um_" + species, eq))
                                                      .append("*")
                                                      .append(this.getAssign("F"))
                                                      .append("*")
                                                      .append(gradPot)
                                                      .append(")")
                                                      .toString();
                      }
                   }
                }
             }

             ApplProp equilibrium = this.app.getProp("equilibrium");
             String source;
             int active;
             // With the equilibrium property set to on, the source is zero. Otherwise it is radial
             // times the assigned R for this species.
             if (equilibrium != null && equilibrium.get().equals("on")) {
                source = "0";
             } else {
                source = radial + "*" + this.getAssignOrZero("R_" + species, eq);
             }

             f3[n] = source;
             // Species solved as equilibrium slaves get no stabilization
             if (equilibrium != null) {
                int[] slaveIdx = ((EquilibriumProp)equilibrium).getSlaveSel();
                if (equilibrium.equals("on") && FlArrayUtil.contains(slaveIdx, n)) {
                   active = 0;
                } else {
                   active = 1;
                }
             } else {
                active = 1;
             }

             // Stabilization is built only outside pseudo mode and for active species. weak
             // restarts at "0", and each enabled method appends "+" and its term; for example, id
             // and sd both on give "0+<id>+<sd>".
             if (!pseudo && active != 0) {
                // Mesh size name passed as the last argument of each ASCompute call below.
                String s = this.app.getSizeName(fem);
                weakValues[n] = "0";
                // Each switch is read from the equation of dimension nd for this subdomain setting
                // and species, and counts as on only when it equals "(1)".
                if (this.app.getEqu(nd).get("idon").get(eq).get(n).equals("(1)")) {
                   String idDelta;
                   String[] beta = new String[nd];

                   // Each method builds beta from the assigned beta_<species>_<dim> names, one per
                   // space dimension.
                   for (int m = 0; m < nd; ++m) {
                      beta[m] = this.getAssign("beta_" + species + "_"
                            + this.app.getSDim().sDimCompute()[m]);
                   }

                   idDelta = this.app.getEqu(nd).get("delid").get(eq).get(n);
                   // Isotropic diffusion always uses the fixed type "(h1)" with tuning delid. The
                   // streamline and crosswind calls below take type and tuning from sdtype/delsd
                   // and cdtype/delcd.
                   String[] stab = ASCompute.compute(species,
                        this.app.getSDim().sDimCompute(),
                        "(h1)",
                        this.getAssign("res_" + species),
                        this.getAssign("res_sc_" + species),
                        this.getAssign("Dm_" + species),
                        this.getAssign("da_" + species),
                        beta,
                        idDelta,
                        s);
                   weakValues[n] = weakValues[n] + "+" + stab[0];
                   // The second returned term goes to dweak only in a time-dependent analysis;
                   // otherwise dweak stays "0".
                   if (this.app.getAnalysisProp().equals("time")) {
                      dweakValues[n] = dweakValues[n] + "+" + stab[1];
                   }
                }

                if (this.app.getEqu(nd).get("sdon").get(eq).get(n).equals("(1)")) {
                   String[] beta = new String[nd];

                   for (int k = 0; k < nd; ++k) {
                      beta[k] = this.getAssign("beta_" + species + "_"
                            + this.app.getSDim().sDimCompute()[k]);
                   }

                   String sdType = this.app.getEqu(nd).get("sdtype").get(eq).get(n);
                   String[] stab = ASCompute.compute(species,
                        this.app.getSDim().sDimCompute(),
                        sdType,
                        this.getAssign("res_" + species),
                        this.getAssign("res_sc_" + species),
                        this.getAssign("Dm_" + species),
                        this.getAssign("da_" + species),
                        beta,
                        this.app.getEqu(nd).get("delsd").get(eq).get(n),
                        s);
                   weakValues[n] = weakValues[n] + "+" + stab[0];
                   if (this.app.getAnalysisProp().equals("time")) {
                      dweakValues[n] = dweakValues[n] + "+" + stab[1];
                   }
                }

                if (this.app.getEqu(nd).get("cdon").get(eq).get(n).equals("(1)")) {
                   String[] beta = new String[nd];

                   for (int k = 0; k < nd; ++k) {
                      beta[k] = this.getAssign("beta_" + species + "_"
                            + this.app.getSDim().sDimCompute()[k]);
                   }

                   String cdType = this.app.getEqu(nd).get("cdtype").get(eq).get(n);
                   String[] stab = ASCompute.compute(species,
                        this.app.getSDim().sDimCompute(),
                        cdType,
                        this.getAssign("res_" + species),
                        this.getAssign("res_sc_" + species),
                        this.getAssign("Dm_" + species),
                        this.getAssign("da_" + species),
                        beta,
                        this.app.getEqu(nd).get("delcd").get(eq).get(n),
                        s);
                   weakValues[n] = weakValues[n] + "+" + stab[0];
                   if (this.app.getAnalysisProp().equals("time")) {
                      dweakValues[n] = dweakValues[n] + "+" + stab[1];
                   }
                }
             }
          }

          // Written once per subdomain setting, after all species are processed. The system
          // coefficient "dweak" receives dweakValues through bweak.
          da.set(eq, new CoeffValue(daValues));
          c.set(eq, new CoeffValue(cValues));
          al.set(eq, new CoeffValue(alValues));
          be.set(eq, new CoeffValue(beValues));
          f.set(eq, new CoeffValue(f3));
          weak.set(eq, new CoeffValue(weakValues));
          bweak.set(eq, new CoeffValue(dweakValues));
       }

    }

    /**
     * Outside pseudo mode, rewrites the stored sdtype enumerations using the pairs sd→pg and
     * sdlowre→pgc. It always returns an empty array.
     */
    protected Object[][] updateEnumerated(XFemImporter importer, HashMap map, Fem fem, String s)
    {
       if (!((ChemApplMode)this.app).isPseudo()) {
          Coeff coeff = this.get("sdtype");
          UpdateModelUtil.updateEnumeratedValue(coeff, "sd", "pg");
          UpdateModelUtil.updateEnumeratedValue(coeff, "sdlowre", "pgc");
       }

       return new Object[0][0];
    }

    /**
     * A 2D maximum dimension maps dtensor2D to dtensor, and 3D maps dtensor3D. Any other maximum
     * dimension yields an empty map.
     */
    public FlHashMap getMaterialParams()
    {
       FlHashMap map = new FlHashMap();
       if (this.app.getSDimMax() == 2) {
          map.put("dtensor2D", "dtensor");
       } else if (this.app.getSDimMax() == 3) {
          map.put("dtensor3D", "dtensor");
       }

       return map;
    }

    /**
     * Renames legacy coefficients. Di→D and Ri→R always apply. The tensor and its type are renamed
     * only with more than one space dimension. ui→um and zi→z apply when isElectroKF is true.
     * u→udl applies in pseudo mode, otherwise delta→delsd.
     */
    protected void updateAfterExpanding(XFemImporter importer, HashMap map, String s) throws FlException
    {
       UpdateModelUtil.updateCoeffToNewName(this, importer, "Di", "D", map, s);
       if (this.app.getNSDims() > 1) {
          UpdateModelUtil.updateCoeffToNewName(this,
                                               importer,
                                               "Ditensor",
                                               "dtensor",
                                               map,
                                               s);
          UpdateModelUtil.updateCoeffToNewName(this,
                                               importer,
                                               "Ditype",
                                               "dtype",
                                               map,
                                               s);
       }

       UpdateModelUtil.updateCoeffToNewName(this, importer, "Ri", "R", map, s);
       if (((ChemApplMode)this.app).isElectroKF()) {
          UpdateModelUtil.updateCoeffToNewName(this, importer, "ui", "um", map, s);
          UpdateModelUtil.updateCoeffToNewName(this, importer, "zi", "z", map, s);
       }

       if (((ChemApplMode)this.app).isPseudo()) {
          UpdateModelUtil.updateCoeffToNewName(this, importer, "u", "udl", map, s);
       } else {
          UpdateModelUtil.updateCoeffToNewName(this,
                                               importer,
                                               "delta",
                                               "delsd",
                                               map,
                                               s);
       }

       // Runs after the renames, so the anisotropy expansion works on the diffusion coefficients
       // under their new names.
       this.D.expandSDim(this, this.spec);
    }
}
