/*
 * Holds the domain equation of the electromagnetic-waves mode. The constitutive relations supply
 * its defaults, and the last initial-value component is bound to psi0. dimCompute picks three
 * field names from the application's dim array at an offset chosen by the equation formulation,
 * plus the last dim name. computeInit negates the time-derivative initial values in time mode.
 * When an older model is imported, updateBeforeExpanding widens the "init" and "dinit" entries
 * step by step according to version checks. updateAfterExpanding then copies old "Einit" and
 * "Hinit" values into the widened slots.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.FlVersion;

import java.util.HashMap;

public class ElectromagneticWaves_Equ extends RfApplMode_Equ {
  public ElectromagneticWaves_Equ(ApplMode mode, AppSpec spec) {
    super(mode, spec);
  }

  public void defaults(SDim dim) {
    super.defaults(dim);
    ConstitutiveRelationElectric.Instance().setDefault(this);
    ConstitutiveRelationMagnetic.Instance().setDefault(this.app, this);
    CoeffValue value = this.get("init").getDefault();
    // The last component of the default initial value becomes the name assigned to psi0.
    value.set(value.length() - 1, this.getAssign("psi0"));
  }

  public String[] dimCompute() {
    String equationFormulation = ((ElectromagneticWaves)this.app).getEquationFormulation();
    String[] dim = this.app.getDim();
    String[] names = new String[4];
    // The offsets are "HaE"/"EigE" 0, "HaH"/"EigH" 3, "Time" 6, "ScE" 9 and any other formulation
    // 12. For example, "HaH" returns dim[3..5] plus the last entry. The dim array must therefore
    // hold at least offset + 4 entries.
    int offset;
    if (equationFormulation.equals("Time")) {
      offset = 6;
    } else if (!equationFormulation.equals("HaE") && !equationFormulation.equals("EigE")) {
      if (!equationFormulation.equals("HaH") && !equationFormulation.equals("EigH")) {
        if (equationFormulation.equals("ScE")) {
          offset = 9;
        } else {
          offset = 12;
        }
      } else {
        offset = 3;
      }
    } else {
      offset = 0;
    }

    for(int i = 0; i < 3; ++i) {
      names[i] = dim[i + offset];
    }

    names[3] = dim[dim.length - 1];
    return names;
  }

  public void computeInit(Fem fem, FemEqu equ) throws FlException {
    // In time mode each entry of "dinit" is read in its first four components and replaced by a
    // value built from those strings with a leading "-", so "a" becomes "-a".
    super.computeInit(equ, this.app.getDim());
    if (((RfApplMode)this.app).isTime()) {
      Coeff dinit = equ.get("dinit");
      String[] names = this.dimCompute();
      String[][] negated = new String[dinit.length()][names.length];

      for(int i = 0; i < dinit.length(); ++i) {
        for(int j = 0; j < names.length; ++j) {
          negated[i][j] = new StringBuffer().append("-").append(dinit.get(i).get(j, 0)).toString();
        }
      }

      for(int i = 0; i < dinit.length(); ++i) {
        dinit.set(i, new CoeffValue(negated[i]));
      }
    }

  }

  protected void updateBeforeExpanding(XFemImporter importer, HashMap map, String s) throws FlException {
    int maxCoeffLen = this.getMaxCoeffLen(map);
    // Each anisotropy helper migrates its own old coefficient, using the longest coefficient
    // length found in the map.
    this.epsrAnisotropy.updateOldModel(importer, this, map, "epsilonr", maxCoeffLen, s);
    this.sigmaAnisotropy.updateOldModel(importer, this, map, "sigma", maxCoeffLen, s);
    this.murAnisotropy.updateOldModel(importer, this, map, "mur", maxCoeffLen, s);
    this.nAnisotropy.updateOldModel(importer, this, map, "n", maxCoeffLen, s);
    CoeffValue value;
    int j;
    // For models where madeFrom23Model holds, each three-component init entry is widened.
    // "HaE"/"EigE" keep components 0–2 and zero 3–5. The other formulations move 0–2 into 3–5 and
    // zero 0–2. Component 6 is zeroed in both cases.
    if (this.app.madeFrom23Model(importer)) {
      String equationFormulation = ((ElectromagneticWaves)this.app).getEquationFormulation();
      Coeff init = this.get("init");

      for(int i = 0; i < init.length(); ++i) {
        value = init.get(i);
        if (value.length() == 3) {
          if (equationFormulation.equals("HaE") || equationFormulation.equals("EigE")) {
            for(j = 0; j < 3; ++j) {
              value.set(j + 3, "0");
            }
          } else {
            for(j = 0; j < 3; ++j) {
              value.set(j + 3, value.getPlain(j, 0));
              value.set(j, "0");
            }
          }

          value.set(6, "0");
        }
      }
    }

    FlVersion mivalioVersion = importer.getMivalioVersion();
    Coeff coeff;
    // Six-component init entries gain a seventh component "0".
    if (mivalioVersion != null && (mivalioVersion.isMivalio30() || mivalioVersion.isMivalio31() && mivalioVersion.build() < 84)) {
      coeff = this.get("init");

      for(j = 0; j < coeff.length(); ++j) {
        value = coeff.get(j);
        if (value.length() == 6) {
          value.set(6, "0");
        }
      }
    }

    FlVersion mivalioVersion1 = importer.getMivalioVersion();
    // Seven-component entries become ten: components 0–5 are rewritten as plain text, old
    // component 6 moves to 9, and 6–8 become "0".
    if (mivalioVersion1 != null && (mivalioVersion1.isMivalio31Orolder() || mivalioVersion1.isMivalio32() && mivalioVersion1.build() < 148)) {
      coeff = this.get("init");

      for(j = 0; j < coeff.length(); ++j) {
        value = coeff.get(j);
        if (value.length() == 7) {
          for(int k = 0; k < 6; ++k) {
            value.set(k, value.getPlain(k, 0));
          }

          String plain = value.getPlain(6, 0);
          value.set(6, "0");
          value.set(7, "0");
          value.set(8, "0");
          value.set(9, plain);
        }
      }
    }

    // Ten-component entries of both "init" and "dinit" become sixteen: components 0–8 are kept as
    // plain text, old component 9 moves to 15, and 9–14 become "0". Because the steps run in
    // sequence, an entry widened by one step can match the next length test when the version
    // satisfies both checks.
    if (mivalioVersion1 != null && (mivalioVersion1.isMivalio32OrOlder() || mivalioVersion1.isMivalio33() && mivalioVersion1.build() < 58)) {
      coeff = this.get("init");

      for(int i = 0; i < coeff.length(); ++i) {
        value = coeff.get(i);
        if (value.length() == 10) {
          int k;
          for(k = 0; k < 9; ++k) {
            value.set(k, value.getPlain(k, 0));
          }

          String plain = value.getPlain(9, 0);

          for(k = 0; k < 6; ++k) {
            value.set(9 + k, "0");
          }

          value.set(15, plain);
        }
      }

      coeff = this.get("dinit");

      for(int i = 0; i < coeff.length(); ++i) {
        value = coeff.get(i);
        if (value.length() == 10) {
          int k;
          for(k = 0; k < 9; ++k) {
            value.set(k, value.getPlain(k, 0));
          }

          String plain = value.getPlain(9, 0);

          for(k = 0; k < 6; ++k) {
            value.set(9 + k, "0");
          }

          value.set(15, plain);
        }
      }
    }

    // The "cporder" and "gporder" coefficients are padded for models older than these version
    // checks allow.
    if (mivalioVersion1 != null && (mivalioVersion1.isMivalio32OrOlder() || mivalioVersion1.isMivalio33() && mivalioVersion1.build() < 457)) {
      this.padCoeffValues(this.get("cporder"));
      this.padCoeffValues(this.get("gporder"));
    }

  }

  protected void updateAfterExpanding(XFemImporter importer, HashMap map, String s) throws FlException {
    // Old "Einit" values fill init components 0–2 and old "Hinit" values fill 3–5. At most three
    // components are copied, fewer if the old value is shorter. The old coefficient is indexed up
    // to this.length(), so it needs at least that many entries.
    if (this.app.madeFrom23Model(importer)) {
      Coeff init = this.get("init");
      Coeff eInit = (Coeff)map.get("Einit");
      int i;
      int j;
      CoeffValue oldValue;
      CoeffValue value;
      if (eInit != null) {
        for(i = 0; i < this.length(); ++i) {
          oldValue = eInit.get(i);
          value = init.get(i);

          for(j = 0; j < 3 && j < oldValue.length(); ++j) {
            value.set(j, oldValue.getPlain(j, 0));
          }
        }
      }

      Coeff hInit = (Coeff)map.get("Hinit");
      if (hInit != null) {
        for(i = 0; i < this.length(); ++i) {
          oldValue = hInit.get(i);
          value = init.get(i);

          for(j = 0; j < 3 && j < oldValue.length(); ++j) {
            value.set(3 + j, oldValue.getPlain(j, 0));
          }
        }
      }
    }

  }

  protected void backCompatibility(Fem fem, XFemImporter importer, String s) throws FlException {
    // Runs on every import, with no version check.
    this.resetSrcPointGuess();
    this.updateAnisoCoeffs();
  }
}
