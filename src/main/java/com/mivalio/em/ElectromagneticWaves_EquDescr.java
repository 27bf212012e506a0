/*
 * Builds the single equation line shown in the equation dialog as HTML text. The line depends on
 * whether the mode is time-dependent, E-field or harmonic, and on the electric and magnetic
 * constitutive types and "matparams" of the first selected entry. Time mode gives a
 * vector-potential form with optional polarization and remanence terms. The other modes give a
 * curl-curl form in E or H, with an eigenvalue note when the mode is not harmonic.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;

public class ElectromagneticWaves_EquDescr extends EquDescription {
  private ApplMode app;
  private EquDlg dlg;
  private String equform;

  public ElectromagneticWaves_EquDescr(ApplMode app, EquDlg dlg, String equform) {
    // One equation line, matching the single-element array passed to setEqu.
    super(1);
    this.app = app;
    this.dlg = dlg;
    this.equform = equform;
  }

  public void update() {
    Equ localEqu = this.dlg.getLocalEqu();
    int[] selInd = this.dlg.getSelInd();
    String matParams = "(epsr)";
    ConstitutiveRelation electric = ConstitutiveRelationElectric.Instance();
    ConstitutiveRelation magnetic = ConstitutiveRelationMagnetic.Instance();
    String electricTensor = "(" + electric.getTensorType() + ")";
    String magneticTensor = "(" + magnetic.getTensorType() + ")";
    boolean efield = ((RfApplMode)this.app).isEfield();
    boolean harmonic = ((RfApplMode)this.app).isHarmonic();
    boolean time = ((RfApplMode)this.app).isTime();
    String electricType;
    String magneticType;
    // Only the first selected index is read. With no selection the tensor types and "(epsr)" are
    // used.
    if (selInd.length > 0) {
      Coeff electricCoeff = electric.getCoeff(localEqu);
      Coeff magneticCoeff = magnetic.getCoeff(localEqu);
      electricType = electricCoeff.get(selInd[0]).get();
      magneticType = magneticCoeff.get(selInd[0]).get();
      matParams = localEqu.get("matparams").get(selInd[0]).get();
    } else {
      electricType = "(" + electric.getTensorType() + ")";
      magneticType = "(" + magnetic.getTensorType() + ")";
      matParams = "(epsr)";
    }

    // When "matparams" is not "(epsr)", the refractive-index form with n² is written.
    boolean epsr = matParams.equals("(epsr)");
    String text;
    if (time) {
      // Each relative material factor appears only in the "(epsr)" form and only when its type is
      // not the scalar type. For example, a scalar electric type hides ε_r and adds "- P" instead.
      boolean showMur = epsr && !magneticType.equals("(" + magnetic.getScalarType() + ")");
      boolean showEpsr = epsr && !electricType.equals("(" + electric.getScalarType() + ")");
      text = "";
      if (epsr) {
        text = text + "μ<sub>0</sub>σ∂<b>A</b>/∂t + ";
      }

      // The permittivity factor is ε_r when shown, empty for "(epsr)" with a scalar type, and n²
      // in the index form.
      text = text + "μ<sub>0</sub>∂/∂t (ε<sub>0</sub>" + (showEpsr ? "ε<sub>r</sub>" : (epsr ? "" : "n<sup>2</sup>")) + '∂' + "<b>A</b>" + '/' + '∂' + "t";
      if (electricType.equals("(" + electric.getScalarType() + ")")) {
        text = text + "- <b>P</b>";
      } else if (electricType.equals("(" + electric.getGeneralType() + ")")) {
        text = text + " - <b>D</b><sub>r</sub>";
      }

      text = text + ") + ∇×" + (showMur ? "μ<sub>r</sub><sup>-1</sup>" : "") + "(" + '∇' + '×' + "<b>A</b>";
      if (magneticType.equals("(" + magnetic.getScalarType() + ")")) {
        text = text + " - <b>M</b>";
      } else if (magneticType.equals("(" + magnetic.getGeneralType() + ")")) {
        text = text + " - <b>B</b><sub>r</sub>";
      }

      text = text + ") = 0";
    } else {
      text = "∇ × (";
      // In E-field mode μ_r⁻¹ goes inside the curl. In H mode the inverse complex permittivity or
      // n⁻² goes there instead.
      if (efield) {
        text = text + (epsr ? "μ<sub>r</sub><sup>-1</sup>" : "");
      } else if (epsr) {
        text = text + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)<sup>-1</sup>";
      } else {
        text = text + "n<sup>-2</sup>";
      }

      text = text + "∇ × <b>" + (efield ? "E" : "H") + "</b>) - k<sub>0</sub><sup>2</sup>";
      if (efield) {
        if (epsr) {
          text = text + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)";
        } else {
          text = text + "n<sup>2</sup>";
        }
      } else {
        text = text + (epsr ? "μ<sub>r</sub>" : "");
      }

      text = text + "<b>" + (efield ? "E" : "H") + "</b> = <b>0</b>, ε<sub>r</sub> = n<sup>2</sup>";
      // The index form also states that μ_r is 1 and σ is 0.
      if (!epsr) {
        text = text + ",  μ<sub>r</sub> = 1";
        text = text + ",  σ = 0";
      }

      // Non-harmonic modes append the eigenvalue definition, using a localized label.
      if (!harmonic) {
        text = text + ",  " + FlLocale.getString("eigenvalue") + " " + '\u03bb' + " = -j" + '\u03c9' + " + " + '\u03b4';
      }
    }

    String[] equs = new String[]{text};
    this.setEqu(equs);
  }
}
