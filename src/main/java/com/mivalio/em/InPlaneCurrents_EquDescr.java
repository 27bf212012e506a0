/*
 * Builds the HTML text of the single governing equation shown in an equation dialog. The terms
 * depend on the electric and magnetic constitutive-relation choice for the first selected entry,
 * the formulation string and the geometry. update reads the dialog's local equation and selection,
 * and falls back to the default (tensor) forms when nothing is selected. It returns early when
 * both choices match those cached from the last rebuild. Otherwise it assembles a prefix, a
 * bracketed curl term and a closing material term, passes them to setEqu and refreshes the cache.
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

public class InPlaneCurrents_EquDescr extends EquDescription
{
  private ApplMode app;
  private EquDlg dlg;
  /**
   * Cached choices from the last rebuild; they start as null, so the first update never takes the
   * early return because equals(null) is false.
   */
  private String oldelectric;
  private String oldmagnetic;
  /**
   * Compared only against "T" and "H"; any other value takes the plain conductivity-inverse
   * branch.
   */
  private String equform = null;

  public InPlaneCurrents_EquDescr(ApplMode app, EquDlg dlg, String equform)
  {
    super(1);
    this.app = app;
    this.dlg = dlg;
    this.equform = equform;
  }

  public void update()
  {
    ConstitutiveRelation elecCon = ConstitutiveRelationElectric.Instance();
    ConstitutiveRelation magCon = ConstitutiveRelationMagnetic.InstanceFaraday();
    // Defaults are the tensor type wrapped in parentheses, which is the same form as the stored
    // coefficient values, so plain string equality selects the tensor case.
    String elecCoeffDef = "(" + elecCon.getTensorType() + ")";
    String magCoeffDef = "(" + magCon.getTensorType() + ")";

    Equ cd = this.dlg.getLocalEqu();
    int[] selInd = this.dlg.getSelInd();

    String sd = SDim.getPhi(this.app.getSDim().getOutOfPlane());
    String diffmark = "";
    // The "d" marker is only used in 2D planar geometry, the same condition under which
    // InPlaneCurrents_Spec adds the "d" thickness coefficient.
    if ((this.app.getSDimMax() == 2) && (!this.app.getSDim().isAxisymmetric()))
      diffmark = "d";
    String elecCoeffVal;
    String magCoeffVal;
    // Only the first selected index is read; the magnetic value keeps its default when getCoeff
    // returns null, while the electric value has no such fallback.
    if (selInd.length > 0)
    {
      Coeff elecEc1 = elecCon.getCoeff(cd);
      Coeff magEc1 = magCon.getCoeff(cd);
      elecCoeffVal = elecEc1.get(selInd[0]).get();
      magCoeffVal = magCoeffDef;
      if (magEc1 != null)
        magCoeffVal = magEc1.get(selInd[0]).get();
    }
    else
    {
      elecCoeffVal = elecCoeffDef;
      magCoeffVal = magCoeffDef;
    }
    // Rebuilding is skipped when neither choice changed since the last call.
    if ((elecCoeffVal.equals(this.oldelectric)) && (magCoeffVal.equals(this.oldmagnetic)))
      return;
    String timederivative = "";
    String leftbracket;
    // A time-derivative prefix is only built for the "T" formulation when it is not static; each
    // of the three magnetic forms gets its own numerator.
    if ((this.equform.equals("T")) && (!((InPlaneCurrents)this.app).isStaticFormulation()))
    {
      if (magCoeffVal.equals(magCoeffDef))
        timederivative = timederivative + "μ<sub>0</sub>" + diffmark + '∂' + 'μ' + "<sub>r</sub>H<sub>" + sd + "</sub>/" + '∂' + "t + ";
      else if (magCoeffVal.equals("(" + magCon.getScalarType() + ")"))
        timederivative = timederivative + "μ<sub>0</sub>" + diffmark + '∂' + "(H<sub>" + sd + "</sub> + M<sub>" + sd + "</sub>)/" + '∂' + "t + ";
      else {
        timederivative = timederivative + diffmark + '∂' + "(" + 'μ' + "<sub>0</sub>" + 'μ' + "<sub>r</sub>H<sub>" + sd + "</sub> + B<sub>r" + sd + "</sub>)/" + '∂' + "t + ";
      }
    }
    // In this branch the prefix is still empty, because it is only filled when the formulation is
    // "T", so the frequency-domain jω term starts the text.
    if (this.equform.equals("H"))
    {
      if (magCoeffVal.equals(magCoeffDef))
        leftbracket = timederivative + 'j' + 'ω' + diffmark + 'μ' + "<sub>0</sub>" + 'μ' + "<sub>r</sub>H<sub>" + sd + "</sub>";
      else if (magCoeffVal.equals("(" + magCon.getScalarType() + ")"))
        leftbracket = timederivative + 'j' + 'ω' + diffmark + 'μ' + "<sub>0</sub>" + "(H<sub>" + sd + "</sub> + M<sub>" + sd + "</sub>)";
      else {
        leftbracket = timederivative + 'j' + 'ω' + diffmark + "(" + 'μ' + "<sub>0</sub>" + 'μ' + "<sub>r</sub>H<sub>" + sd + "</sub> + B<sub>r" + sd + "</sub>)";
      }

      // The electric choice picks the inverted material factor: tensor uses εr, scalar drops εr
      // and adds jωP to the source, and any other value adds jωDr.
      if (elecCoeffVal.equals(elecCoeffDef)) {
        leftbracket = leftbracket + " + " + '∇' + '×' + diffmark + "((" + 'σ' + " + j" + 'ω' + 'ε' + "<sub>0</sub>" + 'ε' + "<sub>r</sub>)<sup>-1</sup>(" + '∇' + '×' + "H<sub>" + sd + "</sub> - <b>J</b><sup>e</sup>) - <b>v</b>" + '×';
      }
      else if (elecCoeffVal.equals("(" + elecCon.getScalarType() + ")")) {
        leftbracket = leftbracket + " + " + '∇' + '×' + diffmark + "((" + 'σ' + " + j" + 'ω' + 'ε' + "<sub>0</sub>)<sup>-1</sup>(" + '∇' + '×' + "H<sub>" + sd + "</sub> - (<b>J</b><sup>e</sup> + j" + 'ω' + "<b>P</b>)) - <b>v</b> " + '×' + " ";
      }
      else
        leftbracket = leftbracket + " + " + '∇' + '×' + diffmark + "((" + 'σ' + " + j" + 'ω' + 'ε' + "<sub>0</sub>" + 'ε' + "<sub>r</sub>)<sup>-1</sup>(" + '∇' + '×' + "H<sub>" + sd + "</sub> - (<b>J</b><sup>e</sup> + j" + 'ω' + "<b>D</b><sub>r</sub>)) - <b>v</b> " + '×' + " ";
    }
    else
    {
      // Every formulation other than "H", including "T", ends here, with the prefix (possibly
      // empty) followed by the σ-inverse curl term.
      leftbracket = timederivative + '∇' + '×' + diffmark + "(" + 'σ' + "<sup>-1</sup>(" + '∇' + '×' + "H<sub>" + sd + "</sub> - <b>J</b><sup>e</sup>) - <b>v</b> " + '×' + " ";
    }

    // The same variable is reused as the accumulator for the full equation.
    timederivative = leftbracket;

    // Closes the bracket opened after ∇× with the magnetic term matching the chosen form, then
    // appends "= 0". For example, with scalar magnetic, the ending is μ0(H + M)) = 0.
    if (magCoeffVal.equals(magCoeffDef))
      timederivative = timederivative + "μ<sub>0</sub>μ<sub>r</sub>H<sub>" + sd + "</sub>) = 0";
    else if (magCoeffVal.equals("(" + magCon.getScalarType() + ")"))
      timederivative = timederivative + "μ<sub>0</sub>(H<sub>" + sd + "</sub> + M<sub>" + sd + "</sub>)) = 0";
    else {
      timederivative = timederivative + "(μ<sub>0</sub>μ<sub>r</sub>H<sub>" + sd + "</sub> + B<sub>r" + sd + "</sub>)) = 0";
    }

    setEqu(new String[] { timederivative });
    // The cache is updated only after setEqu, so the early return reflects text that has actually
    // been set.
    this.oldelectric = elecCoeffVal;
    this.oldmagnetic = magCoeffVal;
  }
}
