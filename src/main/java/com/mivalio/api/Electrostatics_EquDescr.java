/*
 * Builds the domain equation shown in the settings dialog from the constitutive relation of the
 * first selected group. update reads the selection and the relation coefficient through the
 * dialog, picks the flux for that relation type and hands one equation to setEqu. In planar 2D
 * both sides get the thickness factor d.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;

/** The domain equation of electrostatics, as the constitutive relation of the selection gives it. */
public class Electrostatics_EquDescr extends EquDescription {

  private final ApplMode app;
  private final EquDlg dlg;

  public Electrostatics_EquDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    ConstitutiveRelation rel = ConstitutiveRelationElectric.Instance();
    String type = "";
    int[] sel = dlg.getSelInd();
    Coeff c = rel.getCoeff(dlg.getLocalEqu());
    // With no selection or no relation coefficient, type stays empty and the plain permittivity
    // flux is shown.
    if (sel.length > 0 && c != null)
      type = c.get(sel[0]).get();
    String v = app.getDim()[0];
    String d = app.getNSDims() == 2 && !app.getSDim().isAxisymmetric() ? "d" : "";
    String flux;
    // The types are compared in parenthesized form. A scalar type adds -P, a general type adds
    // -Dr, and any other value keeps epsilon0*epsilonr*grad V.
    if (type.equals("(" + rel.getScalarType() + ")"))
      flux = "\u03b5<sub>0</sub>\u2207" + v + " - <b>P</b>";
    else if (type.equals("(" + rel.getGeneralType() + ")"))
      flux = "\u03b5<sub>0</sub>\u03b5<sub>r</sub>\u2207" + v + " - <b>D</b><sub>r</sub>";
    else
      flux = "\u03b5<sub>0</sub>\u03b5<sub>r</sub>\u2207" + v;
    setEqu(new String[] {"-\u2207\u2219" + d + "(" + flux + ") = " + d + "\u03c1"});
  }
}
