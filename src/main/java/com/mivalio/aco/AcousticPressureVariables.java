/*
 * Builds the derived quantities of an acoustic pressure application mode and registers each one as
 * an expression string, using the inherited addVar, addVector, addBndVar and setDimension calls.
 * The constructor reads the equation formulation and the scatter property, then defines
 * acceleration, velocity, sound levels, frequency terms, wave numbers, intensity, per-domain
 * damping, far-field and optional UW boundary terms. Expressions refer to other quantities only
 * through app.getAssign names, not through Java values. The plot methods afterwards list subsets
 * of those names per dimension, using the depVar, formulation and farFieldNames fields that the
 * constructor leaves behind.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;

/**
 * Each instance is fully populated by its constructor; the public methods only read the fields set
 * there and never register new variables.
 */
public class AcousticPressureVariables extends PmlVarData {
   private SDim sDim;
   /**
    * Count of space dimensions in use; when it differs from sDimMax the mode counts as
    * lower-dimensional, and gradient names gain a "T" infix.
    */
   private int nSDims;
   private int sDimMax;
   /**
    * Name of the dependent pressure variable, taken as the first entry of the top-dimension
    * equation's dimCompute result; it is used both as an expression operand and as a plot name.
    */
   private String depVar;
   /**
    * Field initializers run after super(fem, app, flag) returns and before the constructor body,
    * so this reads this.app as the superclass constructor left it, not as the body later assigns
    * it. The cast throws ClassCastException unless app is an AcoPressure.
    */
   private String formulation = ((AcoPressure)this.app).getEquationFormulation();
   /**
    * Stays null unless the harmonic far-field branch runs; getScalarPlotNames checks for null
    * before reading it.
    */
   private String[] farFieldNames;

   public AcousticPressureVariables(Fem fem, ApplMode app, boolean flag) {
      super(fem, app, flag);
      try {
         this.app = app;
         this.sDim = app.getSDim();
         this.sDimMax = app.getSDimMax();
         this.nSDims = app.getNSDims();
         String[] sDimNames = this.sDim.sDimCompute();
         this.depVar = this.getEqu(app.getSDimMax()).dimCompute()[0];
         ApplEqu equ = this.getEqu(this.sDimMax);
         ApplEqu bndEqu = this.getEqu(this.sDimMax - 1);
         // True when fewer coordinates are used than the geometry's top dimension, for example 2
         // space dimensions in a 3-dimensional geometry.
         boolean lowerDim = this.nSDims != this.sDimMax;
         boolean harmonic = this.formulation.equals("harmonic");
         boolean wave = this.formulation.equals("wave");
         boolean module = app.isModule();
         // Out-of-plane wave terms apply to a planar 2D model or to an axisymmetric 1D model;
         // sDimMax 2 with axisymmetry gives false.
         boolean outOfPlane = this.sDimMax == 2 && !this.sDim.isAxisymmetric() || this.sDimMax == 1 && this.sDim.isAxisymmetric();
         // Without a scatter property the mode behaves as "p", meaning the dependent variable is
         // the total pressure.
         String scatter = app.getProp("scatter") != null ? app.getProp("scatter").get() : "p";
         String totalPressure;
         // Only a full-dimension module refers to the p_t variable; otherwise the dependent
         // variable itself stands for the total pressure.
         if (module && !lowerDim) {
            totalPressure = app.getAssign("p_t");
         } else {
            totalPressure = this.depVar;
         }

         // Each sum is built with a leading "+" per term; later substring(1) strips that first
         // "+", which requires the loop below to run at least once.
         String sumAbsA = "";
         String sumAbsV = "";
         String sumAbsQ = "";
         String sumNA = "";
         String sumNV = "";

         for(int k = 0; k < this.nSDims; ++k) {
            String grad = "";
            // In the "ps" case the gradient is taken of the total-pressure expression with d(...).
            // Otherwise it uses the dependent variable's gradient name, for example "px", or "pTx"
            // in a lower-dimensional mode.
            if (scatter.equals("ps")) {
               grad = "d(" + totalPressure + "," + sDimNames[k] + ")";
            } else {
               grad = this.depVar + (lowerDim ? "T" : "") + sDimNames[k];
            }

            // Acceleration is -1/rho times (pressure gradient minus dipole source), so with depVar
            // p and coordinate x it reads (-1/rho)*(px-qx), using the assigned names of rho and
            // qx.
            String expr = "(" + "-1/" + app.getAssign("rho") + ")*(" + grad + "-" + app.getAssign("q" + sDimNames[k]) + ")";
            this.addVar("a" + sDimNames[k], this.sDimMax, "Local_acceleration_x#" + sDimNames[k], new String[]{expr});
            sumAbsA = sumAbsA + "+abs(" + app.getAssign("a" + sDimNames[k]) + ")^2";
            sumNA = sumNA + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign("a" + sDimNames[k]);
            // Velocity is acceleration divided by i*omega, which only exists outside the wave
            // formulation, so no velocity or velocity sums are built for "wave".
            if (!this.formulation.equals("wave")) {
               expr = "(" + expr + ")/" + app.getAssign("iomega");
               this.addVar("v" + sDimNames[k], this.sDimMax, "Local_velocity_x#" + sDimNames[k], new String[]{expr});
               sumAbsV = sumAbsV + "+abs(" + app.getAssign("v" + sDimNames[k]) + ")^2";
               sumNV = sumNV + "+" + app.getAssign("n" + sDimNames[k]) + "*" + app.getAssign("v" + sDimNames[k]);
            }

            sumAbsQ = sumAbsQ + "+abs(" + app.getAssign("q" + sDimNames[k]) + ")^2";
         }

         String term;
         // Total and scattered pressure are separate only in a module under the harmonic or wave
         // formulation; elsewhere only Lp is defined, and directly from the dependent variable.
         if (module && (harmonic || wave)) {
            // Sound pressure level is 10*log10(|p_t|^2/(2*p_ref^2)); conj supplies the squared
            // magnitude of the complex pressure.
            this.addVar("Lp", this.sDimMax, "Sound_pressure_level", new String[]{"10*log10((" + app.getAssign("p_t") + "*conj(" + app.getAssign("p_t") + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
            this.setDimension("Lp", this.sDimMax, "dimensionsless");
            this.addVar("Lp_s", this.sDimMax, "Scattered_sound_pressure_level", new String[]{"10*log10((" + app.getAssign("p_s") + "*conj(" + app.getAssign("p_s") + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
            this.setDimension("Lp_s", this.sDimMax, "dimensionsless");
            term = "";
            // When the dependent variable is the scattered field ("ps"), the incident wave
            // p_i*exp(i*phase) is added to get the total pressure; otherwise p_t equals the
            // dependent variable.
            if (scatter.equals("ps")) {
               term = "+" + app.getAssign("p_i") + "*exp(i*phase)";
            }

            this.addVar("p_t", this.sDimMax, "Total_acoustic_pressure", new String[]{this.depVar + term});
            term = "";
            // When the dependent variable is the total field ("p"), subtracting the incident wave
            // gives the scattered part; under "ps" p_s equals the dependent variable.
            if (scatter.equals("p")) {
               term = "-" + app.getAssign("p_i") + "*exp(i*phase)";
            }

            this.addVar("p_s", this.sDimMax, "Scattered_pressure_wave", new String[]{this.depVar + term});
            // For geometries above 1D the same four quantities are also registered at dimension 0,
            // and p_t gets a pressure dimension there.
            if (this.sDimMax > 1) {
               this.addVar("Lp", 0, "Sound_pressure_level", new String[]{"10*log10((" + app.getAssign("p_t") + "*conj(" + app.getAssign("p_t") + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
               this.setDimension("Lp", 0, "dimensionsless");
               this.addVar("Lp_s", 0, "Scattered_sound_pressure_level", new String[]{"10*log10((" + app.getAssign("p_s") + "*conj(" + app.getAssign("p_s") + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
               this.setDimension("Lp_s", 0, "dimensionsless");
               term = "";
               if (scatter.equals("ps")) {
                  term = "+" + app.getAssign("p_i") + "*exp(i*phase)";
               }

               this.addVar("p_t", 0, "Total_acoustic_pressure", new String[]{this.depVar + term});
               this.setDimension("p_t", 0, "pressure");
               term = "";
               if (scatter.equals("p")) {
                  term = "-" + app.getAssign("p_i") + "*exp(i*phase)";
               }

               this.addVar("p_s", 0, "Scattered_pressure_wave", new String[]{this.depVar + term});
            }
         } else {
            this.addVar("Lp", this.sDimMax, "Sound_pressure_level", new String[]{"10*log10((" + this.depVar + "*conj(" + this.depVar + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
            this.setDimension("Lp", this.sDimMax, "dimensionsless");
         }

         if (harmonic) {
            this.addVar("delta", this.sDimMax, "Scaling_factor", new String[]{"1/(" + app.getAssign("omega") + ")^2"});
            this.setBaseDimPowers("delta", this.sDimMax, new int[]{0, 0, 2, 0, 0, 0, 0, 0});
         }

         // Eigen analysis derives omega from the eigenvalue lambda as i*lambda, and freq as
         // i*lambda/(2*pi). Harmonic and mode formulations instead derive omega = 2*pi*freq and
         // iomega = i*omega. The wave formulation defines neither here.
         if (!harmonic && !this.formulation.equals("mode")) {
            if (this.formulation.equals("eigen")) {
               this.addVar("omega", "Angular_frequency", "i*lambda");
               if (module) {
                  this.addVar("omegainv", "Eigenvalue", "-i*" + app.getAssign("omega"));
               }

               this.addVar("freq", "Excitation_frequency", "i*lambda/2/pi");
               this.addVar("freqinv", "Eigenvalue", "-i*2*pi*" + app.getAssign("freq"));
            }
         } else {
            this.addVar("omega", "Angular_frequency", "2*pi*" + app.getAssign("freq"));
            this.setDimension("omega", -1, "rad/s");
            this.addVar("iomega", "Imaginary_angular_frequency", "i*" + app.getAssign("omega"));
         }

         // The imaginary out-of-plane wave number is only needed when the field varies along the
         // unmodelled axis, which the outOfPlane test above identifies.
         if ((harmonic || this.formulation.equals("eigen")) && outOfPlane) {
            term = this.sDimMax == 1 ? "Imaginary_axial_wave_number" : "Imaginary_out-of-plane_wave_number";
            this.addVar("ikz", term, "i*" + app.getAssign("kz"));
         }

         // In mode analysis the eigenvalue is the out-of-plane wave number, kz = i*lambda, and the
         // phase velocity follows as omega/kz.
         if (this.formulation.equals("mode")) {
            term = this.sDimMax == 1 ? "Axial_wave_number" : "Out-of-plane_wave_number";
            this.addVar("kz", term, "i*lambda");
            this.addVar("kzinv", "Eigenvalue", "-i*" + app.getAssign("kz"));
            this.addVar("vp", "Phase_velocity", app.getAssign("omega") + "/(i*lambda)");
            this.addVar("vpinv", "Eigenvalue", app.getAssign("omega") + "/(i*" + app.getAssign("vp") + ")");
         }

         if (!wave) {
            // A full-dimension module uses the complex speed of sound c_c, defined per domain
            // further down, on both domains and boundaries; other cases fall back to cs on domains
            // only.
            if (module && this.sDimMax == this.nSDims) {
               this.addVar("k", this.sDimMax, "Wave_number", new String[]{app.getAssign("omega") + "/" + app.getAssign("c_c")});
               this.addVar("k", this.sDimMax - 1, "Wave_number", new String[]{app.getAssign("omega") + "/" + app.getAssign("c_c")});
            } else {
               this.addVar("k", this.sDimMax, "Wave_number", new String[]{app.getAssign("omega") + "/" + app.getAssign("cs")});
            }

            // Local velocity norm is sqrt(sum of |v_k|^2), reusing the terms accumulated in the
            // first loop.
            this.addVar("normv", this.sDimMax, "Local_velocity_norm", new String[]{"sqrt(" + sumAbsV.substring(1) + ")"});
         }

         // Harmonic dipole sources are registered with a phase; other formulations register the
         // plain vector.
         if (harmonic) {
            this.addVectorWithPhase("q", this.sDimMax, app.getCoeffDescr(this.sDimMax, "q"));
         } else {
            this.addVector("q", this.sDimMax, app.getCoeffDescr(this.sDimMax, "q"));
         }

         this.addVar("norma", this.sDimMax, "Local_acceleration_norm", new String[]{"sqrt(" + sumAbsA.substring(1) + ")"});
         this.addVar("normq", this.sDimMax, "Dipole_source_norm", new String[]{"sqrt(" + sumAbsQ.substring(1) + ")"});
         if (!wave) {
            term = "sqrt(";

            // Intensity components are conj(v_k)*p; the norm string starts as "sqrt(" and gets one
            // "+abs(I_k)^2" per coordinate, so the closing ")" is appended afterwards.
            for(int k = 0; k < this.nSDims; ++k) {
               this.addVar("I" + sDimNames[k], this.sDimMax, "Intensity_x#" + sDimNames[k], new String[]{"conj(" + app.getAssign("v" + sDimNames[k]) + ")*" + this.depVar});
               this.setDimension("I" + sDimNames[k], this.sDimMax, "intensity (acoustic)");
               term = term + "+abs(" + app.getAssign("I" + sDimNames[k]) + ")^2";
            }

            this.addVar("normI", this.sDimMax, "Intensity_norm", new String[]{term + ")"});
            this.setDimension("normI", this.sDimMax, "intensity (acoustic)");
         }

         // Per-domain damping terms are built only when the top-dimension equation has a dampType
         // coefficient, and only for full-dimension, non-wave cases. Each array holds one
         // expression per domain group.
         if (!wave && this.sDimMax == this.nSDims && equ.get("dampType") != null) {
            String[] impedance = new String[equ.length()];
            String[] waveNumber = new String[equ.length()];
            String[] speedOfSound = new String[equ.length()];
            String[] density = new String[equ.length()];
            // Eight rows of per-domain constants; only "(DB)" domains overwrite their column, so
            // every other domain keeps the initial entries.
            String[][] dbConstants = FlApiUtil.zeroStringArray(8, equ.length());
            String iomega = app.getAssign("iomega");

            for(int dom = 0; dom < equ.length(); ++dom) {
               String dampType = equ.get("dampType").get(dom).get();
               // Undamped domains use the plain speed of sound and density. Damped ones derive
               // them from kc and Zc: c = iomega/(i*kc), which equals omega/kc, and rho =
               // i*kc*Zc/iomega.
               if (dampType.equals("(none)")) {
                  speedOfSound[dom] = app.getAssign("cs");
                  density[dom] = app.getAssign("rho");
               } else {
                  speedOfSound[dom] = iomega + "/(i*" + app.getAssign("kc") + ")";
                  density[dom] = "i*" + app.getAssign("kc") + "*" + app.getAssign("Zc") + "/" + iomega;
               }

               String freq;
               // "(complex)" takes user-given impedance and wave number. "(alpha)" adds an
               // attenuation term -i*alpha to omega/cs. "(bulk)" divides both rho*cs and omega/cs
               // by sqrt(1+i*omega*muB/(rho*cs^2)).
               if (dampType.equals("(complex)")) {
                  impedance[dom] = app.getAssign("zcu");
                  waveNumber[dom] = app.getAssign("kcu");
               } else if (dampType.equals("(alpha)")) {
                  impedance[dom] = app.getAssign("rho") + "*" + app.getAssign("cs");
                  waveNumber[dom] = iomega + "/(i*" + app.getAssign("cs") + ")" + "-i*" + app.getAssign("alpha");
               } else if (dampType.equals("(DB)")) {
                  dbConstants[0][dom] = "0.0978";
                  dbConstants[1][dom] = "0.7";
                  dbConstants[2][dom] = "0.189";
                  dbConstants[3][dom] = "0.595";
                  dbConstants[4][dom] = "0.0571";
                  dbConstants[5][dom] = "0.754";
                  dbConstants[6][dom] = "0.087";
                  dbConstants[7][dom] = "0.732";
                  // The empirical model needs a real frequency, so it is recovered from iomega as
                  // real(iomega/(i*2*pi)).
                  freq = "real(" + iomega + "/(i*2*pi))";
                  // Impedance and wave number scale rho*cs and omega/cs by 1 + C5*X^-C6 -
                  // i*C7*X^-C8 and 1 + C1*X^-C2 - i*C3*X^-C4 respectively, where X = rho*freq/Rf.
                  impedance[dom] = app.getAssign("rho") + "*" + app.getAssign("cs") + "*(1+" + app.getAssign("C5") + "*(" + app.getAssign("rho") + "*" + freq + "/" + app.getAssign("Rf") + ")^-" + app.getAssign("C6") + "-i*" + app.getAssign("C7") + "*(" + app.getAssign("rho") + "*" + freq + "/" + app.getAssign("Rf") + ")^-" + app.getAssign("C8") + ")";
                  waveNumber[dom] = iomega + "/(i*" + app.getAssign("cs") + ")*(1+" + app.getAssign("C1") + "*(" + app.getAssign("rho") + "*" + freq + "/" + app.getAssign("Rf") + ")^-" + app.getAssign("C2") + "-i*" + app.getAssign("C3") + "*(" + app.getAssign("rho") + "*" + freq + "/" + app.getAssign("Rf") + ")^-" + app.getAssign("C4") + ")";
               } else if (dampType.equals("(bulk)")) {
                  impedance[dom] = app.getAssign("rho") + "*" + app.getAssign("cs") + "/sqrt(1+i*" + app.getAssign("omega") + "*" + app.getAssign("muB") + "/(" + app.getAssign("rho") + "*" + app.getAssign("cs") + "^2))";
                  waveNumber[dom] = iomega + "/(i*" + app.getAssign("cs") + ")/sqrt(1+i*" + app.getAssign("omega") + "*" + app.getAssign("muB") + "/(" + app.getAssign("rho") + "*" + app.getAssign("cs") + "^2))";
               } else {
                  impedance[dom] = "0";
                  waveNumber[dom] = "0";
               }
            }

            this.addVar("kc", this.sDimMax, "Complex_wave_number", waveNumber);
            this.setDimension("kc", this.sDimMax, "1/length");
            this.addVar("Zc", this.sDimMax, "Complex_impedance", impedance);
            this.setDimension("Zc", this.sDimMax, "impedance (acoustic)");
            this.addVar("c_c", this.sDimMax, "Complex_speed_of_sound", speedOfSound);
            this.addVar("rho_c", this.sDimMax, "Complex_fluid_density", density);

            // Registers C1 to C8 over all domains, so the Delany-Bazley expressions can reference
            // them by their assigned names.
            for(int n = 0; n < 8; ++n) {
               this.addVar("C" + (n + 1), this.sDimMax, "Delany-Bazley_constant", dbConstants[n]);
            }
         }

         if (!wave && module && !lowerDim) {
            this.definePmlVariables(equ, app);
         }

         // Boundary quantities from the domain normals exist only in full-dimension models; the
         // source axis vector is added only in 3D.
         if (this.nSDims == this.sDimMax) {
            this.addVector("kdir", this.sDimMax - 1, app.getCoeffDescr(this.sDimMax - 1, "kdir"));
            if (this.sDimMax > 2) {
               this.addVector("srcaxis", this.sDimMax - 1, app.getCoeffDescr(this.sDimMax - 1, "srcaxis"));
            }

            this.addVar("na", this.sDimMax - 1, "Normal_acceleration", new String[]{sumNA.substring(1)});
            if (!this.formulation.equals("wave")) {
               this.addVar("nv", this.sDimMax - 1, "Normal_velocity", new String[]{sumNV.substring(1)});
            }

            String kdirNorm = "sqrt(";
            String kdirDotN = "(";

            for(int k = 0; k < this.nSDims; ++k) {
               kdirDotN = kdirDotN + "+" + app.getAssign("kdir" + sDimNames[k]) + "*" + app.getAssign("n" + sDimNames[k]);
               kdirNorm = kdirNorm + "+" + app.getAssign("kdir" + sDimNames[k]) + "^2";
            }

            // nk is the normal component of the unit direction vector, (kdir·n)/|kdir|; for
            // example kdir (3,4) with n (1,0) gives 3/5.
            String nk = kdirDotN + ")/" + kdirNorm + ")";
            this.addVar("nk", this.sDimMax - 1, "Scalar_product_between_n_and_kdir", new String[]{nk});
         }

         // Far-field variables need the harmonic formulation, a far-field handler on the
         // application, and a farfield coefficient on the boundary equation.
         if (harmonic && app.farField() != null) {
            Coeff farfield = bndEqu.get("farfield");
            if (farfield != null) {
               // Collects the names listed on every boundary, so each far-field variable is
               // defined once even when several boundaries share it.
               FlUniqueStrList names = new FlUniqueStrList();

               for(int bnd = 0; bnd < farfield.length(); ++bnd) {
                  for(int idx = 0; idx < farfield.get(bnd).length(); ++idx) {
                     names.add(farfield.get(bnd).getPlain(idx, 0));
                  }
               }

               Coeff[] farFieldCoeffs = new Coeff[names.size()];
               this.farFieldNames = names.toArray();
               String coords = "";

               // Builds the comma-separated coordinate list over all sDimMax coordinates, for
               // example "x,y", used as arguments of each far-field function.
               for(int k = 0; k < this.sDimMax; ++k) {
                  if (k > 0) {
                     coords = coords + ",";
                  }

                  coords = coords + sDimNames[k];
               }

               for(int n = 0; n < names.size(); ++n) {
                  // Empty names get no variables, but createNormalCoeff below is still called for
                  // them so farFieldCoeffs stays aligned with names.
                  if (names.get(n).length() > 0) {
                     this.addVar(names.get(n), this.sDimMax, "Far-field_variable#" + names.get(n), new String[]{names.get(n) + "(" + coords + ")"});
                     this.setDimension(names.get(n), this.sDimMax, "pressure");
                     // Each far-field variable gets its own level, 10*log10(|pff|^2/(2*p_ref^2)),
                     // named with an L prefix.
                     this.addVar("L" + names.get(n), this.sDimMax, "Sound_pressure_level_for#" + names.get(n), new String[]{"10*log10((" + app.getAssign(names.get(n)) + "*conj(" + app.getAssign(names.get(n)) + "))/(" + "2*" + app.getAssign("p_ref") + "^2))"});
                     this.setDimension("L" + names.get(n), this.sDimMax, "dimensionsless");
                  }

                  farFieldCoeffs[n] = app.farField().createNormalCoeff(app, names.get(n), bndEqu, fem, farfield, this);
               }

               // Defaults to 0, which selects "+". If a boundary lists several names, the last
               // matching name sets its entry. Values read from createNormalCoeff must lie in 0..2
               // to index signs.
               int[] signIndex = new int[bndEqu.length()];

               // Runs over every name and every boundary group, copying the integer from that
               // name's normal coefficient into signIndex for boundaries whose name list contains
               // the name.
               for(int n = 0; n < names.size(); ++n) {
                  for(int bnd = 0; bnd < bndEqu.length(); ++bnd) {
                     CoeffValue value = farfield.get(bnd);
                     String[] bndNames = new String[value.length()];

                     for(int idx = 0; idx < value.length(); ++idx) {
                        bndNames[idx] = value.getPlain(idx, 0);
                     }

                     if (FlStringUtil.indexOf(bndNames, names.get(n)) != -1) {
                        signIndex[bnd] = farFieldCoeffs[n].get(bnd).getInt();
                     }
                  }
               }

               if (this.farFieldNames.length > 0) {
                  // signIndex 0 and 2 give "+", and 1 gives "-".
                  String[] signs = new String[]{"+", "-", "+"};
                  int[][] ud = fem.getGeomInfo().getUD();
                  int[] ind = equ.getInd();
                  int[] bndTypes = DomainClassifier.boundaries(fem);
                  String[] ngradp = FlApiUtil.emptyStringArray(bndEqu.length());

                  for(int bnd = 0; bnd < bndEqu.length(); ++bnd) {
                     String side = "";
                     // Only boundaries classified as 0 are checked for adjacent PML domains, using
                     // the first geometric boundary of group bnd. If the domain on either side has
                     // a PMLtype other than "none", the gradient is evaluated on that side; "up"
                     // wins when both sides qualify.
                     if (bndTypes[FlArrayUtil.find(bndEqu.getInd(), bnd)[0]] == 0) {
                        int downDom = ud[0][FlArrayUtil.find(bndEqu.getInd(), bnd)[0]];
                        if (downDom != -1) {
                           int downGroup = ind[downDom];
                           if (!equ.get("PMLtype").get(downGroup).getPlain(0, 0).equals("none")) {
                              side = "down";
                           }
                        }

                        int upDom = ud[1][FlArrayUtil.find(bndEqu.getInd(), bnd)[0]];
                        if (upDom != -1) {
                           int upGroup = ind[upDom];
                           if (!equ.get("PMLtype").get(upGroup).getPlain(0, 0).equals("none")) {
                              side = "up";
                           }
                        }
                     }

                     for(int k = 0; k < sDimNames.length; ++k) {
                        // Accumulates sign, side, gradient and normal for each coordinate, for
                        // example "+down(px)*nx+down(py)*ny" for a 2D boundary next to a PML below
                        // it.
                        ngradp[bnd] = ngradp[bnd] + signs[signIndex[bnd]] + side + "(" + app.getDim()[0] + sDimNames[k] + ")" + "*" + app.getAssign("n" + sDimNames[k]);
                     }
                  }

                  this.addVar("ngradp", this.sDimMax - 1, "Normal_pressure_derivative", ngradp);
               }
            }
         }

         // The UW branch builds the numerical fluxes for the boundary coupling: normal pressure
         // flux -1/rho_c*(n·grad p) plus or minus i*sigmaUW*p, on the up and down sides.
         if (((AcoApplMode)app).isUW()) {
            boolean hasPml = false;
            Coeff pmlType = equ.get("PMLtype");

            for(int dom = 0; dom < equ.length(); ++dom) {
               // A missing PMLtype coefficient counts as "(none)"; one domain with any other type
               // switches every gradient to the PML-stretched coordinate names.
               String type = pmlType == null ? "(none)" : pmlType.get(dom).get();
               if (!type.equals("(none)")) {
                  hasPml = true;
               }
            }

            String[] gradNames = sDimNames.clone();
            if (hasPml) {
               for(int k = 0; k < this.nSDims; ++k) {
                  gradNames[k] = app.getAssign("PML" + sDimNames[k]);
               }
            }

            String[] upPlus = FlApiUtil.zeroStringArray(equ.length());
            String[] upMinus = FlApiUtil.zeroStringArray(equ.length());
            String[] downPlus = FlApiUtil.zeroStringArray(equ.length());
            String[] downMinus = FlApiUtil.zeroStringArray(equ.length());

            // The loop body does not depend on dom, so every domain entry gets the same
            // expression.
            for(int dom = 0; dom < equ.length(); ++dom) {
               String bndUp = "-1/" + app.getAssign("rho_c") + "*(";

               for(int k = 0; k < this.sDimMax; ++k) {
                  bndUp = bndUp + "+un" + sDimNames[k] + "*up(" + this.depVar + gradNames[k] + ")";
               }

               upMinus[dom] = bndUp + ")-i*" + app.getAssign("sigmaUW") + "*up(" + this.depVar + ")";
               upPlus[dom] = bndUp + ")+i*" + app.getAssign("sigmaUW") + "*up(" + this.depVar + ")";
               String bndDown = "-1/" + app.getAssign("rho_c") + "*(";

               for(int k = 0; k < this.sDimMax; ++k) {
                  bndDown = bndDown + "+dn" + sDimNames[k] + "*down(" + this.depVar + gradNames[k] + ")";
               }

               downMinus[dom] = bndDown + ")-i*" + app.getAssign("sigmaUW") + "*down(" + this.depVar + ")";
               downPlus[dom] = bndDown + ")+i*" + app.getAssign("sigmaUW") + "*down(" + this.depVar + ")";
            }

            this.addBndVar("uzUW", "Uwvf_help_function", upPlus);
            this.addBndVar("dzUW", "Uwvf_help_function", downPlus);
            this.addBndVar("uFUW", "Uwvf_help_function", upMinus);
            this.addBndVar("dFUW", "Uwvf_help_function", downMinus);
            // Coupling parameter sigmaUW is real(k)/rho_c, using the wave number and the complex
            // density defined above.
            this.addVar("sigmaUW", this.sDimMax, "Uwvf_coupling_parameter", new String[]{"real(" + app.getAssign("k") + ")/" + app.getAssign("rho_c")});
            String up = "-1/" + app.getAssign("rho_c") + "*(";

            for(int k = 0; k < this.sDimMax; ++k) {
               up = up + "+un" + sDimNames[k] + "*up(" + this.depVar + gradNames[k] + ")";
            }

            // The "F" forms subtract and the "z" forms add i*sigmaUW times the pressure on that
            // side; the outer parentheses wrap the whole flux.
            String upF = "(" + up + ")-i*" + app.getAssign("sigmaUW") + "*up(" + this.depVar + "))";
            String upZ = "(" + up + ")+i*" + app.getAssign("sigmaUW") + "*up(" + this.depVar + "))";
            String down = "-1/" + app.getAssign("rho_c") + "*(";

            for(int k = 0; k < this.sDimMax; ++k) {
               down = down + "+dn" + sDimNames[k] + "*down(" + this.depVar + gradNames[k] + ")";
            }

            String downF = "(" + down + ")-i*" + app.getAssign("sigmaUW") + "*down(" + this.depVar + "))";
            String downZ = "(" + down + ")+i*" + app.getAssign("sigmaUW") + "*down(" + this.depVar + "))";
            String normal = "-1/" + app.getAssign("rho_c") + "*(";

            for(int k = 0; k < this.sDimMax; ++k) {
               normal = normal + "+" + app.getAssign("n" + sDimNames[k]) + "*" + this.depVar + gradNames[k];
            }

            String normalF = "(" + normal + ")-i*" + app.getAssign("sigmaUW") + "*" + this.depVar + ")";
            String normalZ = "(" + normal + ")+i*" + app.getAssign("sigmaUW") + "*" + this.depVar + ")";
            this.addVar("uzUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{upZ});
            this.addVar("dzUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{downZ});
            this.addVar("uFUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{upF});
            this.addVar("dFUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{downF});
            this.addVar("zUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{normalZ});
            this.addVar("FUW", this.sDimMax - 1, "Uwvf_help_function", new String[]{normalF});
            // QUW and gUW are registered on boundaries with no expressions; only gUW gets a
            // dimension here.
            String[] empty = new String[0];
            this.addVar("QUW", this.sDimMax - 1, "Uwvf_boundary_condition_variable", empty);
            this.addVar("gUW", this.sDimMax - 1, "Uwvf_boundary_condition_variable", empty);
            this.setDimension("gUW", this.sDimMax - 1, "acceleration");
         }
      } catch (Throwable thrown) {
         // Any failure, checked or unchecked, propagates unchanged instead of being wrapped.
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Returns vector plot groups only for the top dimension; any other dimension gets an empty
    * Variables.
    */
   public Variables getVectorPlotData(int dim) {
      try {
         String[] components = new String[this.nSDims];
         String[] sDimNames = this.sDim.sDimCompute();
         Variables variables = new Variables();
         boolean wave = this.formulation != null && this.formulation.equals("wave");
         boolean harmonic = this.formulation != null && this.formulation.equals("harmonic");
         String[] descrs;
         String[] prefixes;
         int i;
         int k;
         // The groups match the variables the constructor defines per formulation: wave has no
         // velocity or intensity, and formulations other than harmonic and wave have no dipole
         // source group.
         if (harmonic) {
            descrs = new String[]{"Pressure_gradient", "Dipole_source", "Local_acceleration", "Local_velocity", "Intensity"};
            prefixes = new String[]{this.depVar + (this.nSDims != this.sDimMax ? "T" : ""), "q", "a", "v", "I"};
         } else if (wave) {
            descrs = new String[]{"Pressure_gradient", "Dipole_source", "Local_acceleration"};
            prefixes = new String[]{this.depVar + (this.nSDims != this.sDimMax ? "T" : ""), "q", "a"};
         } else {
            descrs = new String[]{"Pressure_gradient", "Local_acceleration", "Local_velocity", "Intensity"};
            prefixes = new String[]{this.depVar + (this.nSDims != this.sDimMax ? "T" : ""), "a", "v", "I"};
         }

         if (dim == this.sDimMax) {
            for(i = 0; i < prefixes.length; ++i) {
               for(k = 0; k < this.nSDims; ++k) {
                  components[k] = prefixes[i] + sDimNames[k];
               }

               // The same components array is refilled for each group, so each entry is stored as
               // a clone.
               variables.set(descrs[i], components.clone());
            }
         }

         return variables;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public String getVectorPlotDefaults(int dim) {
      return dim == this.sDimMax ? "Pressure_gradient" : null;
   }

   public String[] getScalarPlotNames(int dim) {
      FlStringList list = new FlStringList();
      list.add(this.depVar);
      boolean wave = this.formulation != null && this.formulation.equals("wave");
      boolean harmonic = this.formulation != null && this.formulation.equals("harmonic");
      // A module under the wave or harmonic formulation lists total and scattered pressure and
      // both levels first; otherwise Lp is added once among the top-dimension names.
      if (this.app.isModule() && (wave || harmonic)) {
         list.add("p_t");
         list.add("p_s");
         list.add("Lp");
         list.add("Lp_s");
      }

      String[] prefixes;
      if (wave) {
         prefixes = new String[]{"q", "a"};
      } else if (harmonic) {
         prefixes = new String[]{"q", "a", "v"};
      } else {
         prefixes = new String[]{"a", "v"};
      }

      String[] sDimNames = this.sDim.sDimCompute();
      int i;
      int k;
      if (dim == this.sDimMax) {
         if (!(this.app.isModule() && (wave || harmonic))) {
            list.add("Lp");
         }
         list.add("rho");
         list.add("cs");

         // Adds each component of each vector family and its norm, for example "ax", "ay" and
         // "norma" for acceleration in 2D.
         for(i = 0; i < prefixes.length; ++i) {
            for(k = 0; k < this.nSDims; ++k) {
               list.add(prefixes[i] + sDimNames[k]);
            }

            list.add("norm" + prefixes[i]);
         }

         if (!wave) {
            for(i = 0; i < this.nSDims; ++i) {
               list.add("I" + sDimNames[i]);
            }

            list.add("normI");
         }
      }

      // Normal acceleration and velocity exist only on boundaries of a full-dimension model,
      // matching where the constructor defines them.
      if (dim == this.sDimMax - 1 && this.nSDims == this.sDimMax) {
         list.add("na");
         if (!wave) {
            list.add("nv");
         }
      }

      // Far-field names are offered on boundaries and on dimension 1, only after the constructor
      // has filled farFieldNames.
      if (this.app.farField() != null && (dim == this.sDimMax - 1 || dim == 1) && this.farFieldNames != null) {
         for(i = 0; i < this.farFieldNames.length; ++i) {
            list.add(this.farFieldNames[i]);
            list.add("L" + this.farFieldNames[i]);
         }
      }

      return list.toArray();
   }

   public String getScalarPlotDefaults(int dim) {
      if (dim > this.sDimMax) {
         return null;
      } else {
         // Above the top dimension there is no default. Otherwise the scattered pressure is the
         // default when the scatter property object equals "ps", and the dependent variable in all
         // other cases.
         return this.app.getProp("scatter") != null && this.app.getProp("scatter").equals("ps") ? "p_s" : this.depVar;
      }
   }

   public Variables getDimDescr() {
      boolean axisymmetric = this.app.getSDim().isAxisymmetric();
      Variables variables = new Variables();
      // Describes the dependent variable and its time derivative, suffixed "t", by the first name
      // of app.getDim().
      variables.set(this.app.getDim()[0], "", "Pressure");
      variables.setDimension(this.app.getDim()[0], "pressure");
      variables.set(this.app.getDim()[0] + "t", "", "Pressure_time_derivative");
      variables.setDimension(this.app.getDim()[0] + "t", "pressure/time");
      variables.set("lambda", "", "");
      // The lambda dimension depends on whether the eigenvalue is a wave number, in mode analysis,
      // or a frequency-type value.
      if (this.formulation.equals("mode")) {
         variables.setBaseDimPowers("lambda", new int[]{0, 0, 0, 0, 0, 0, 0, -1});
      } else {
         variables.setBaseDimPowers("lambda", new int[]{1, 0, -1, 0, 0, 0, 0, -1});
      }

      // The weak-constraint dimension is "area" or "length" for harmonic, otherwise "potential
      // flow per time" or "acceleration"; axisymmetry picks the first of each pair.
      if (this.formulation.equals("harmonic")) {
         this.setWeakContraintDims(variables, axisymmetric ? "area" : "length");
      } else {
         this.setWeakContraintDims(variables, axisymmetric ? "potential flow per time" : "acceleration");
      }

      return variables;
   }

   protected boolean[] addDerivativeDerivativeVariable(String[] names) {
      boolean[] result = super.addDerivativeDerivativeVariable(names);
      // With UW enabled the first flag from the superclass is cleared; the other entries pass
      // through as computed.
      if (((AcoApplMode)this.app).isUW()) {
         result[0] = false;
      }

      return result;
   }

   // Rethrows any throwable unchanged, without declaring checked exceptions.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so it never fails and the throwable leaves as is. The
      // RuntimeException return type only lets callers write throw sneakyThrow(...); the method
      // never returns.
      throw (T)thrown;
   }
}
