/*
 * Builds the HTML equation text shown in the equation dialog for the in-plane wave mode. The
 * formulation string given to the constructor decides whether one or two text lines are used and
 * which field equations appear. update reads the dialog's local settings for the first selected
 * domain, assembles the equation and definition text and hands the lines to setEqu.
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
import com.mivalio.api.server.SDim;
import com.mivalio.controls.FlLocale;

public class InPlaneWaves_EquDescr extends EquDescription {

  private ApplMode app;
  private EquDlg dlg;
  private String equform;

  public InPlaneWaves_EquDescr(ApplMode ap, EquDlg dialog, String form) {
    // The TETMH, TETME and TETMS forms show two lines and all others one; update derives the same
    // count and must stay in step with it.
    super(form.equals("TETMH") || form.equals("TETME") || form.equals("TETMS") ? 2 : 1);
    app = ap;
    dlg = dialog;
    equform = form;
  }

  /**
   * Single-field TE and TM forms get the singular title; every other form, including TET, TMT and
   * TETMT, gets the plural.
   */
  public String getTitle() {
    boolean makeSingle = equform.equals("TEH") || equform.equals("TEE") || equform.equals("TES");
    boolean isHfield = equform.equals("TMH") || equform.equals("TME") || equform.equals("TMS");
    if (makeSingle || isHfield)
      return "Equation";
    return "Equations";
  }

  public void update() {
    Equ e = dlg.getLocalEqu();
    int[] ind = dlg.getSelInd();
    ConstitutiveRelation cr = ConstitutiveRelationElectric.Instance();
    ConstitutiveRelation crmu = ConstitutiveRelationMagnetic.Instance();
    String elecParms = new StringBuffer().append("(").append(cr.getTensorType()).append(")").toString();
    String magParms = new StringBuffer().append("(").append(crmu.getTensorType()).append(")").toString();
    String params = null;
    String phi = SDim.getPhi(app.getSDim().getOutOfPlane());

    boolean E = equform.equals("TEH") || equform.equals("TEE") || equform.equals("TES");
    boolean H = equform.equals("TMH") || equform.equals("TME") || equform.equals("TMS");
    boolean Ez = equform.equals("TETMH") || equform.equals("TETME") || equform.equals("TETMS");
    int nEqs = 1;
    if (Ez)
      nEqs= 2;
    boolean harmonic = ((InPlaneWaves) app).isHarmonic();
    boolean time = ((InPlaneWaves) app).isTime();

    // With a selection, the first selected domain's permittivity, permeability and
    // material-parameter choices drive the text; with none, the tensor types and the (epsr) choice
    // are used.
    if (ind.length > 0) {
      Coeff epsrCoeff = cr.getCoeff(e);
      Coeff murCoeff = crmu.getCoeff(e);
      elecParms = epsrCoeff.get(ind[0]).get();
      magParms = murCoeff.get(ind[0]).get();
      params = e.get("matparams").get(ind[0]).get();
    } else {
      elecParms = new StringBuffer().append("(").append(cr.getTensorType()).append(")").toString();
      magParms = new StringBuffer().append("(").append(crmu.getTensorType()).append(")").toString();
      params = "(epsr)";
    }
    // When false the material is given by refractive index, so n squared replaces the epsilon,
    // sigma and mu terms, and the definitions add mu_r = 1 and sigma = 0.
    boolean useepsr = params.equals("(epsr)");

    String ax= "\u2202";
    String[] str = new String[nEqs];
    int index = nEqs - 1; // line holding the field definitions
    str[index] = "";
    str[0] = "";
    if (E || Ez) {
      // Eq dependent
      str[0] += "\u2207\u00d7(";
      if (useepsr)
        str[0] += "\u03bc<sub>r</sub><sup>-1</sup>";
      str[0] += "\u2207\u00d7<b>E</b>) - ";
      if (useepsr)
        str[0] += "(\u03b5<sub>r</sub>"+" - j\u03c3/\u03c9\u03b5<sub>0</sub>)";
      else
        str[0] += "n<sup>2</sup>";
      str[0] += "k<sub>0</sub><sup>2</sup><b>E</b> = 0";

      // Eq INdependent
      if (!Ez)
        str[index] += ", ";
      str[index] += "<b>E</b> = E<sub>"+phi+"</sub><b>e</b><sub>"+phi+"</sub>, ";
    }
    // Separates the E and H equations in the two-field forms.
    if (Ez)
      str[0] += ", ";
    if (H || Ez) {
      // Eq dependent
      str[0] += "\u2207\u00d7(";
      if (useepsr)
        str[0] += "(\u03b5<sub>r</sub> - j\u03c3/\u03c9\u03b5<sub>0</sub>)<sup>-1</sup>";
      else
        str[0] += "n<sup>-2</sup>";
      str[0] += "\u2207\u00d7<b>H</b>) - ";
      if (useepsr)
        str[0] += "\u03bc<sub>r</sub>";
      str[0] += "k<sub>0</sub><sup>2</sup><b>H</b> = 0";

      // Eq INdependent
      if (!Ez)
        str[index] += ", ";
      str[index] += "<b>H</b> = H<sub>"+phi+"</sub><b>e</b><sub>"+phi+"</sub>, ";
    }
    // Time-dependent mode writes the vector potential A form; D_r or B_r is subtracted for general
    // relations and P or M for scalar ones, with epsilon_r and mu_r^-1 shown unless the relation
    // is scalar.
    if (time) {
      if (useepsr)
        str[0] = "\u03bc<sub>0</sub>\u03c3"+ax+"<b>A</b>/"+ax+"t +";
      str[0] += "\u03bc<sub>0</sub>"+ax+"/"+ax+"t(\u03b5<sub>0</sub>";
      if (useepsr && !elecParms.equals("(" + cr.getScalarType() + ")"))
        str[0] += "\u03b5<sub>r</sub>";
      else if (!useepsr)
        str[0] += "n<sup>2</sup>";
      str[0] += ""+ax+"<b>A</b>/"+ax+"t";
      if (elecParms.equals("(" + cr.getGeneralType() + ")") && useepsr)
        str[0] += " - <b>D</b><sub>r</sub>";
      if (elecParms.equals("(" + cr.getScalarType() + ")") && useepsr)
        str[0] += " - <b>P</b>";
      str[0] += ") + \u2207\u00d7(";
      if (useepsr && !magParms.equals("(" + crmu.getScalarType() + ")"))
        str[0] += "\u03bc<sub>r</sub><sup>-1</sup>(";
      str[0] += "\u2207\u00d7<b>A</b>";
      if (magParms.equals("(" + crmu.getGeneralType() + ")") && useepsr)
        str[0] += " - <b>B</b><sub>r</sub>";
      if (magParms.equals("(" + crmu.getScalarType() + ")") && useepsr)
        str[0] += " - <b>M</b>";
      str[0] += ")) = 0, ";
    }

    // Eq INdependent
    str[index] += "\u03b5<sub>r</sub> = n<sup>2</sup>";
    if (!useepsr) {
      str[index] += ",  \u03bc<sub>r</sub> = 1";
      str[index] += ",  \u03c3" + " = 0";
    }
    // When neither harmonic nor time-dependent, the eigenvalue lambda definition is appended to
    // the definitions line.
    if (!harmonic && !time) {
      str[index] += ",  " + FlLocale.getString("eigenvalue") + " \u03bb = -j\u03c9 + \u03b4";
    }

    setEqu(str);
  }
}
