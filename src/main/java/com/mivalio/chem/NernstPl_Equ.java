/*
 * Turns species and potential settings into the string coefficients of a Nernst–Planck system with
 * electroneutrality. compute walks every subdomain and every equation slot. Slot 0 is the
 * potential dim[0], whose flux and source are charge-weighted sums over all species. Each later
 * slot is a species transport equation with diffusion, migration, optional convection and a time
 * coefficient, plus optional artificial-diffusion terms from ASCompute. defaults fills the
 * per-species values that compute and its stabilization branch read, and the pseudo flag of the
 * ChemApplMode swaps the Dts and u/v/w settings for a single udl throughout. The update methods
 * rename and reshape coefficients of imported older models before and after expansion.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.cfd.ASCompute;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class NernstPl_Equ extends ApplEqu {
   /**
    * Anisotropy helper that seeds the default diffusion values in defaults and expands D per space
    * dimension at the end of updateAfterExpanding.
    */
   protected Anisotropy D;

   public NernstPl_Equ(ChemApplMode mode, AppSpec spec, Anisotropy anisotropy) {
      super(mode, spec, mode.getNSDims());
      this.D = anisotropy;
   }

   public void defaults(SDim sDim) {
      // One entry per species: the dimension list holds the potential first, so its length minus
      // one is the species count, e.g. {V, c1, c2} gives 2.
      int count = this.app.getDim().length - 1;
      this.D.setDefaultValue(this, count, sDim.getNSDims());
      String[] ones = new String[count];
      String[] sdTypes = new String[count];
      String[] cdTypes = new String[count];
      String[] delId = new String[count];
      String[] delSd = new String[count];
      String[] delCd = new String[count];

      for(int i = 0; i < count; ++i) {
         ones[i] = "1";
         delId[i] = "0.5";
         delSd[i] = "0.25";
         delCd[i] = "0.35";
         sdTypes[i] = "pgc";
         cdTypes[i] = "sc";
      }

      // Pseudo mode has no time scaling or artificial-diffusion settings and uses one
      // dimensionless velocity udl instead, so only that default is set there.
      if (!((ChemApplMode)this.app).isPseudo()) {
         this.get("Dts").setDefault(new CoeffValue(ones));
         this.get("delid").setDefault(new CoeffValue(delId));
         this.get("sdtype").setDefault(new CoeffValue(sdTypes));
         this.get("delsd").setDefault(new CoeffValue(delSd));
         this.get("cdtype").setDefault(new CoeffValue(cdTypes));
         this.get("delcd").setDefault(new CoeffValue(delCd));
      } else {
         this.get("udl").setDefault(new CoeffValue("1"));
      }

      // Mobility, charge number and initial value default to 1 per species in both modes.
      this.get("um").setDefault(new CoeffValue(ones));
      this.get("z").setDefault(new CoeffValue(ones));
      this.get("init").setDefault(new CoeffValue(ones));
   }

   /**
    * Returns count names, one per equation slot; with dim = {V, c1, c2, c3} count is 3 and the
    * result is {V, c2, c3}, since each index i above 0 reads dim[i+1].
    */
   public String[] dimCompute() {
      int count = this.app.getDim().length - 1;
      String[] dim = this.app.getDim();
      String[] result = new String[count];

      // the potential comes first, the species follow after skipping dim[1]
      result[0] = dim[0];

      for(int i = 1; i < count; ++i) {
         result[i] = dim[i + 1];
      }

      return result;
   }

   public void computeInit(Fem fem, FemEqu equ) throws FlException {
      // Hands the slot names from dimCompute to the inherited computeInit so initial values line
      // up with the slots compute fills.
      this.computeInit(equ, this.dimCompute());
   }

   /**
    * Fills da, ga, f, weak and dweak for every subdomain i, each indexed by equation slot j and
    * every entry multiplied by radialAxis.
    */
   public void compute(Fem fem, FemEqu equ) {
      int nsDims = fem.getNSDims();
      String[] unusedDims = new String[nsDims];
      String[] sDims = this.app.getSDim().sDimCompute();
      String[] sDimSuffixes = new String[nsDims];

      // With one space dimension the suffix is empty, so diffusion names become D_c; with space
      // names x and y they become Dxx_c, Dxy_c and so on.
      if (nsDims != 1) {
         sDimSuffixes = this.app.getSDim().sDimCompute();
      } else {
         sDimSuffixes[0] = "";
      }

      String radialAxis = this.app.getSDim().getRadialAxis();
      String[] dim = this.app.getDim();
      String[] compDims = dimCompute();
      int count = compDims.length;
      // Stays empty when the mode has no equform property, in which case neither the cons nor the
      // noncons convection term is added below.
      String equForm = new String();
      if (this.app.getProp("equform") != null) {
         equForm = this.app.getProp("equform").get();
      }

      boolean pseudo = ((ChemApplMode)this.app).isPseudo();
      Coeff daCoeff = equ.get("da");
      Coeff gaCoeff = equ.get("ga");
      Coeff fCoeff = equ.get("f");
      Coeff weakCoeff = equ.get("weak");
      Coeff dweakCoeff = equ.get("dweak");
      // da is a count-by-count matrix stored row-major, entry (j,k) at count*j+k; only diagonal
      // entries of species slots are ever written.
      String[] da = FlApiUtil.zeroStringArray(count * count);
      String[] f = new String[count];
      String[][] ga = FlApiUtil.zeroStringArray(count, nsDims);
      String[] weak = FlApiUtil.zeroStringArray(count);
      String[] dweak = FlApiUtil.zeroStringArray(count);

      for(int i = 0; i < this.length(); ++i) {
         // dweak entries are extended by concatenation, so without this reset a subdomain would
         // inherit the previous one's terms; weak needs no reset because weak[j] is set to "0"
         // before anything is appended.
         dweak = FlApiUtil.zeroStringArray(count);
         for(int j = 0; j < count; ++j) {
            // Starts as the velocity coefficient names and is replaced in place by their assigned
            // expressions, or by "0" in pseudo mode, before any flux or source reads it.
            String[] velocity = new String[]{"u", "v", "w"};
            // For j above 0 this matches the name dimCompute gives that slot; slot 0 works with
            // potential and the other species and never reads species.
            String species = dim[j + 1];
            String potential = dim[0];
            String timeCoeff;
            // The potential equation has no time derivative, so its time coefficient is zero.
            if (j == 0) {
               timeCoeff = "0";
            } else {
               if (pseudo) {
                  timeCoeff = this.getAssignOrZero("udl", i);

                  for(int k = 0; k < nsDims; ++k) {
                     velocity[k] = "0";
                  }
               } else {
                  timeCoeff = this.getAssignOrZero("Dts_" + species, i);

                  for(int k = 0; k < nsDims; ++k) {
                     velocity[k] = this.getAssignOrZero(velocity[k], i);
                  }
               }
            }

            for(int k = 0; k < count; ++k) {
               // Diagonal entries appear only for species slots, and only in a time analysis or in
               // pseudo mode, where the udl term is added whatever the analysis type; e.g. count 3
               // and j 2 write da[8].
               if (j > 0 && j == k && (pseudo || this.app.getAnalysisProp().equals("time"))) {
                  da[count * j + k] = radialAxis + "*" + timeCoeff;
               }
            }

            for(int k = 0; k < nsDims; ++k) {
               if (j == 0) {
                  // electroneutrality: charge-weighted sum of all species fluxes
                  String flux = "-" + this.getAssign("F") + "*(";

                  // In 1D with one species c the loop yields
                  // -F*(+z_c*(0+D_c*d(c,x)+z_c*um_c*F*c*d(V,x))), later prefixed with radialAxis;
                  // with more species one such +z*(...) group is added per species.
                  for(int m = 0; m < count; ++m) {
                     String other = dim[m + 1];
                     flux = flux + "+" + this.getAssignOrZero("z_" + other, i) + "*(0";

                     for(int n = 0; n < nsDims; ++n) {
                        flux = flux + "+" + this.app.getAssign("D" + sDimSuffixes[k] + sDimSuffixes[n] + "_" + other) + "*d(" + other + "," + sDims[n] + ")";
                     }

                     flux = flux + "+" + this.getAssignOrZero("z_" + other, i) + "*" + this.getAssignOrZero("um_" + other, i) + "*" + this.getAssign("F") + "*" + other + "*d(" + potential + "," + sDims[k] + "))";
                  }

                  flux = flux + ")";
                  ga[j][k] = radialAxis + "*" + flux;
               } else {
                  // Species flux in 1D reads -(+D_c*d(c,x)+z_c*um_c*F*c*d(V,x)), with one D term
                  // per space dimension in higher dimensions.
                  String flux = "-(";

                  for(int m = 0; m < nsDims; ++m) {
                     flux = flux + "+" + this.app.getAssign("D" + sDimSuffixes[k] + sDimSuffixes[m] + "_" + species) + "*d(" + species + "," + sDims[m] + ")";
                  }

                  flux = flux + "+" + this.getAssignOrZero("z_" + species, i) + "*" + this.getAssignOrZero("um_" + species, i) + "*" + this.getAssign("F") + "*" + species + "*d(" + potential + "," + sDims[k] + ")";
                  // Conservative form puts convection inside the flux, while non-conservative form
                  // subtracts u·grad c from the source below, so each equform adds the velocity
                  // term exactly once and an empty equform adds none.
                  if (equForm.equals("cons")) {
                     flux = flux + "-" + species + "*" + velocity[k];
                  }

                  flux = flux + ")";
                  ga[j][k] = radialAxis + "*" + flux;
               }
            }

            String source;
            if (j == 0) {
               // Gives F*(0+z_1*R_1+...+z_n*R_n) over all species, matching the charge weighting
               // of the slot 0 flux.
               source = this.getAssign("F") + "*(0";

               for(int k = 0; k < count; ++k) {
                  String other = dim[k + 1];
                  source = source + "+" + this.getAssignOrZero("z_" + other, i) + "*" + this.getAssignOrZero("R_" + other, i);
               }

               source = source + ")";
            } else {
               source = this.getAssignOrZero("R_" + species, i);
               if (equForm.equals("noncons")) {
                  for(int k = 0; k < nsDims; ++k) {
                     source = source + "-" + velocity[k] + "*" + "d(" + species + "," + sDims[k] + ")";
                  }
               }
            }

            f[j] = radialAxis + "*(" + source + ")";
            // Artificial diffusion applies only to species slots outside pseudo mode; the switches
            // idon, sdon and cdon for subdomain i and slot j are each compared to the string "(1)"
            // and add their terms independently.
            if (!pseudo && j > 0) {
               String sizeName = this.app.getSizeName(fem);
               weak[j] = "0";
               String[] beta;
               String[] stab;
               // The isotropic branch always passes the fixed type "(h1)" with delid, while the
               // streamline and crosswind branches take their type from sdtype and cdtype and
               // their value from delsd and delcd.
               if (this.app.getEqu(nsDims).get("idon").get(i).get(j).equals("(1)")) {
                  beta = new String[nsDims];

                  for(int k = 0; k < nsDims; ++k) {
                     // One beta_<species>_<space name> per space dimension, passed to ASCompute
                     // together with the species' res, res_sc, Dm and da names.
                     beta[k] = this.getAssign("beta_" + species + "_" + this.app.getSDim().sDimCompute()[k]);
                  }

                  stab = ASCompute.compute(species, this.app.getSDim().sDimCompute(), "(h1)", this.getAssign("res_" + species), this.getAssign("res_sc_" + species), this.getAssign("Dm_" + species), this.getAssign("da_" + species), beta, this.app.getEqu(nsDims).get("delid").get(i).get(j), sizeName);
                  // stab[0] always goes to weak, while stab[1] reaches dweak only in a time
                  // analysis.
                  weak[j] = weak[j] + "+" + stab[0];
                  if (this.app.getAnalysisProp().equals("time")) {
                     dweak[j] = dweak[j] + "+" + stab[1];
                  }
               }

               if (this.app.getEqu(nsDims).get("sdon").get(i).get(j).equals("(1)")) {
                  beta = new String[nsDims];

                  for(int k = 0; k < nsDims; ++k) {
                     beta[k] = this.getAssign("beta_" + species + "_" + this.app.getSDim().sDimCompute()[k]);
                  }

                  stab = ASCompute.compute(species, this.app.getSDim().sDimCompute(), this.app.getEqu(nsDims).get("sdtype").get(i).get(j), this.getAssign("res_" + species), this.getAssign("res_sc_" + species), this.getAssign("Dm_" + species), this.getAssign("da_" + species), beta, this.app.getEqu(nsDims).get("delsd").get(i).get(j), sizeName);
                  weak[j] = weak[j] + "+" + stab[0];
                  if (this.app.getAnalysisProp().equals("time")) {
                     dweak[j] = dweak[j] + "+" + stab[1];
                  }
               }

               if (this.app.getEqu(nsDims).get("cdon").get(i).get(j).equals("(1)")) {
                  beta = new String[nsDims];

                  for(int k = 0; k < nsDims; ++k) {
                     beta[k] = this.getAssign("beta_" + species + "_" + this.app.getSDim().sDimCompute()[k]);
                  }

                  stab = ASCompute.compute(species, this.app.getSDim().sDimCompute(), this.app.getEqu(nsDims).get("cdtype").get(i).get(j), this.getAssign("res_" + species), this.getAssign("res_sc_" + species), this.getAssign("Dm_" + species), this.getAssign("da_" + species), beta, this.app.getEqu(nsDims).get("delcd").get(i).get(j), sizeName);
                  weak[j] = weak[j] + "+" + stab[0];
                  if (this.app.getAnalysisProp().equals("time")) {
                     dweak[j] = dweak[j] + "+" + stab[1];
                  }
               }
            }
         }

         // Written once all slots of subdomain i are filled.
         daCoeff.set(i, new CoeffValue(da));
         gaCoeff.set(i, new CoeffValue(ga));
         fCoeff.set(i, new CoeffValue(f));
         weakCoeff.set(i, new CoeffValue(weak));
         dweakCoeff.set(i, new CoeffValue(dweak));
      }

   }

   /**
    * In pseudo mode an imported u coefficient is copied into udl, unless isField reports udl as
    * set, in which case an import error is raised and u is ignored; afterwards udl, or outside
    * pseudo mode each of u, v and w present for the space dimension, goes through pickFirstValue.
    */
   protected void updateBeforeExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
      if (((ChemApplMode)this.app).isPseudo()) {
         boolean field = this.isField("udl");
         Coeff oldCoeff = (Coeff)map.get("u");
         Coeff udlCoeff = this.get("udl");
         if (oldCoeff != null) {
            if (field) {
               importer.error("Both_and_are_defined_Ignoring#" + name + "." + "u" + "#" + name + "." + "udl");
            } else {
               for(int i = 0; i < oldCoeff.length(); ++i) {
                  udlCoeff.set(i, oldCoeff.get(i));
               }
            }
         }

         UpdateModelUtil.pickFirstValue(udlCoeff);
      } else {
         UpdateModelUtil.pickFirstValue(this.get("u"));
         if (this.app.getNSDims() > 1) {
            UpdateModelUtil.pickFirstValue(this.get("v"));
         }

         if (this.app.getNSDims() > 2) {
            UpdateModelUtil.pickFirstValue(this.get("w"));
         }
      }

   }

   /**
    * Outside pseudo mode, where sdtype exists, maps the sdtype values sd and sdlowre to pg and
    * pgc, the latter being the default from defaults; the returned array is always empty.
    */
   protected Object[][] updateEnumerated(XFemImporter importer, HashMap map, Fem fem, String name) {
      if (!((ChemApplMode)this.app).isPseudo()) {
         Coeff sdType = this.get("sdtype");
         UpdateModelUtil.updateEnumeratedValue(sdType, "sd", "pg");
         UpdateModelUtil.updateEnumeratedValue(sdType, "sdlowre", "pgc");
      }

      return new Object[0][0];
   }

   /**
    * Renames old coefficient names to current ones, the tensor and type names only with more than
    * one space dimension and delta only outside pseudo mode; expanding D per space dimension comes
    * last, after the renames.
    */
   protected void updateAfterExpanding(XFemImporter importer, HashMap map, String name) throws FlException {
      UpdateModelUtil.updateCoeffToNewName(this, importer, "Di", "D", map, name);
      if (this.app.getNSDims() > 1) {
         UpdateModelUtil.updateCoeffToNewName(this, importer, "Ditensor", "dtensor", map, name);
         UpdateModelUtil.updateCoeffToNewName(this, importer, "Ditype", "dtype", map, name);
      }

      UpdateModelUtil.updateCoeffToNewName(this, importer, "Ri", "R", map, name);
      UpdateModelUtil.updateCoeffToNewName(this, importer, "ui", "um", map, name);
      UpdateModelUtil.updateCoeffToNewName(this, importer, "zi", "z", map, name);
      if (!((ChemApplMode)this.app).isPseudo()) {
         UpdateModelUtil.updateCoeffToNewName(this, importer, "delta", "delsd", map, name);
      }

      this.D.expandSDim(this, this.spec);
   }

   /**
    * Maps the dimension-specific tensor property to dtensor; with a maximum of one space dimension
    * the map stays empty.
    */
   public FlHashMap getMaterialParams() {
      FlHashMap map = new FlHashMap();
      if (this.app.getSDimMax() == 2) {
         map.put("dtensor2D", "dtensor");
      } else if (this.app.getSDimMax() == 3) {
         map.put("dtensor3D", "dtensor");
      }

      return map;
   }
}
