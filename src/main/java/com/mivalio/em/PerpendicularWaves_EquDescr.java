/*
 * Builds the HTML text of the domain equation shown in the equation dialog. update() sets TE, TM,
 * mode-analysis, three-component and H-field flags from the model dimension and the equation form.
 * It reads matparams for the first selected domain and returns early if that value matches the
 * previous call, the only input it compares. It then builds a curl-curl equation for the TE or TM
 * scalar field or for the full H or E vector. Finally it adds the material relations and the
 * eigenvalue definition.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.SDim;
import com.mivalio.controls.FlLocale;

public class PerpendicularWaves_EquDescr
  extends EquDescription
{
  private ApplMode app;
  private EquDlg dlg;
  private String equform;
  private String perp;
  private String funcArg;
  private String exp;
  private String oldprops;

  public PerpendicularWaves_EquDescr(ApplMode app, EquDlg dlg, String equform, String perp, String funcArg, String exp)
  {
    super(1);
    this.app = app;
    this.dlg = dlg;
    this.equform = equform;
    this.perp = perp;
    this.funcArg = funcArg;
    this.exp = exp;
  }

  public void update()
  {
    Equ localEqu = this.dlg.getLocalEqu();
    int[] selInd = this.dlg.getSelInd();

    SDim sdim = this.app.getSDim();
    sdim.sDimCompute();

    boolean modeanalysis = false;
    // "(n)" is used when no domain is selected, which leads to the refractive-index form because
    // only "(epsr)" counts as scalar.
    String props = "(n)";
    boolean te = false;
    boolean tm = false;
    boolean threeComp = false;
    boolean hfield = false;
    if (this.app.getSDimMax() == 1)
    {
      // In 1D the "TM" form selects the H equation and "TE" the E equation
      te = this.equform.equals("TM");
      tm = this.equform.equals("TE");
      // In 1D, mode analysis is always on, while threeComp and hfield stay false, so a form that
      // is neither TE nor TM shows the E vector equation.
      modeanalysis = true;
    }
    else
    {
      te = (this.equform.equals("TEBETA")) || (this.equform.equals("TEK0"));
      tm = (this.equform.equals("TMBETA")) || (this.equform.equals("TMK0"));

      modeanalysis = ((PerpendicularWaves)this.app).isModeAnalysis();
      threeComp = ((PerpendicularWaves)this.app).threeCompEquation();
      hfield = ((PerpendicularWaves)this.app).isHfield();
    }

    boolean te_tm = (!te) && (!tm);

    if (selInd.length > 0) {
      props = localEqu.get("matparams").get(selInd[0]).get();
    }
    if (props.equals(this.oldprops)) {
      return;
    }
    // With "(epsr)", the coefficients are written with εr and μr; with any other value, such as
    // "(n)", they use n^-2 or n^2 and μr drops out.
    boolean scalar = props.equals("(epsr)");

    String equ = "";
    // The TE form is written for the out-of-plane H component, and the TM form below for the
    // out-of-plane E component, both subscripted by perp.
    if (te) {
      equ = equ + "∇×(";
      if (scalar) {
        if (modeanalysis) equ = equ + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)<sup>-1</sup>"; else
          equ = equ + "ε<sub>r</sub><sup>-1</sup>";
      }
      else
        equ = equ + "n<sup>-2</sup>";
      equ = equ + "∇×H<sub>" + this.perp + "</sub>) + (";
      if (scalar) {
        if (modeanalysis) equ = equ + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)<sup>-1</sup>"; else
          equ = equ + "ε<sub>r</sub><sup>-1</sup>";
      }
      else
        equ = equ + "n<sup>-2</sup>";
      equ = equ + "β<sup>2</sup> - ";
      if (scalar) equ = equ + "μ<sub>r</sub>";
      equ = equ + "k<sub>0</sub><sup>2</sup>)H<sub>" + this.perp + "</sub> = 0";
    }
    if (tm) {
      equ = equ + "∇×(";
      if (scalar) equ = equ + "μ<sub>r</sub><sup>-1</sup>";
      equ = equ + "∇×E<sub>" + this.perp + "</sub>) + (";
      if (scalar) equ = equ + "μ<sub>r</sub><sup>-1</sup>";
      equ = equ + "β<sup>2</sup> - ";
      if (scalar) {
        if (modeanalysis) equ = equ + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)"; else
          equ = equ + "ε<sub>r</sub>";
      }
      else
        equ = equ + "n<sup>2</sup>";
      equ = equ + "k<sub>0</sub><sup>2</sup>)E<sub>" + this.perp + "</sub> = 0";
    }
    if ((te_tm) && (hfield))
    {
      equ = equ + "∇×(";

      if (scalar)
      {
        // The lossy (εr - jσ/ωε0) factor appears in mode analysis and also for the three-component
        // equation.
        if ((modeanalysis) || (threeComp))
        {
          equ = equ + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)<sup>-1</sup>";
        }
        else
        {
          equ = equ + "ε<sub>r</sub><sup>-1</sup>";
        }
      }
      else {
        equ = equ + "n<sup>-2</sup>";
      }
      equ = equ + "∇×<b>H</b>) - ";
      if (scalar) equ = equ + "μ<sub>r</sub>";
      equ = equ + "k<sub>0</sub><sup>2</sup><b>H</b> = <b>0</b>, <b>H</b> = <b>H</b>";
    }
    if ((te_tm) && (!hfield))
    {
      equ = equ + "∇×(";

      if (scalar) equ = equ + "μ<sub>r</sub><sup>-1</sup>";
      equ = equ + "∇×<b>E</b>) - ";
      if (scalar) {
        if ((modeanalysis) || (threeComp)) equ = equ + "(ε<sub>r</sub> - jσ/ωε<sub>0</sub>)"; else
          equ = equ + "ε<sub>r</sub>";
      }
      else
        equ = equ + "n<sup>2</sup>";
      equ = equ + "k<sub>0</sub><sup>2</sup><b>E</b> = <b>0</b>, <b>E</b> = <b>E</b>";
    }

    // Only the vector forms get the funcArg and exp factor that completes the field ansatz.
    if (te_tm) equ = equ + "(" + this.funcArg + ")exp(" + this.exp + ")";
    equ = equ + ", ε<sub>r</sub> = n<sup>2</sup>";
    // The non-scalar form fixes μr = 1, and fixes σ = 0 as well whenever the scalar form would
    // have shown the lossy factor.
    if (!scalar) {
      equ = equ + ",  μ<sub>r</sub> = 1";
      if ((modeanalysis) || (threeComp)) {
        equ = equ + ",  σ = 0";
      }
    }
    equ = equ + ",  " + FlLocale.getString("eigenvalue") + " λ = ";
    // In mode analysis, λ is defined through the propagation constant β; otherwise it is defined
    // through the angular frequency ω.
    if (modeanalysis) equ = equ + "-jβ - δ<sub>z</sub>"; else
      equ = equ + "-jω + δ";
    setEqu(new String[] { equ });
    this.oldprops = props;
  }
}
