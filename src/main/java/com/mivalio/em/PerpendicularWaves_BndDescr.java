/*
 * Builds the HTML text of the boundary-condition equation shown in an equation dialog, for the
 * first selected boundary. update() reads that boundary's type and, when the model has its full
 * dimension count, its matparams and wavetype. It combines these with the equation form, the field
 * choice and the selected domain types, and assembles one string for each type. A key made from
 * these inputs lets repeated calls return early while nothing has changed, and the result goes to
 * setEqu as a one-element array.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.SDim;

public class PerpendicularWaves_BndDescr
  extends EquDescription
{
  private ApplMode app;
  private EquDlg dlg;
  private String equform;
  private boolean useScalar;
  private String oldKey;

  public PerpendicularWaves_BndDescr(ApplMode app, EquDlg dlg, String equform, boolean useScalar)
  {
    // The 1 matches the single string that update passes to setEqu.
    super(1);
    this.app = app;
    this.dlg = dlg;
    this.equform = equform;
    this.useScalar = useScalar;
  }

  public void update()
  {
    // "dummy" is kept when nothing is selected; it matches no branch below, so the equation stays
    // empty.
    String type = "dummy";

    int nsDims = this.app.getNSDims();
    Equ localEqu = this.dlg.getLocalEqu();

    int[] selInd = this.dlg.getSelInd();
    // phi is the out-of-plane coordinate name, used as the subscript in the scalar E0 and H0
    // forms.
    String phi = SDim.getPhi(this.app.getSDim().getOutOfPlane());
    boolean modeanalysis = false;
    String wavetype = "";

    boolean te = (this.equform.equals("TEBETA")) || (this.equform.equals("TEK0"));
    boolean tm = (this.equform.equals("TMBETA")) || (this.equform.equals("TMK0"));

    // te_tm holds for any equform that is not a TE or TM variant; the (cont) case then shows both
    // the H and E conditions, joined by ", ".
    boolean te_tm = (!te) && (!tm);

    boolean efield = ((RfApplMode)this.app).isEfield();

    boolean linear = this.dlg.isDomainTypeSelected(2);
    // Domain type 2 and types 3 or 50 decide which surface-current form, or both, the (Js) case
    // shows.
    boolean idOrLinnat = (this.dlg.isDomainTypeSelected(3)) || (this.dlg.isDomainTypeSelected(50));

    if (selInd.length > 0) {
      type = localEqu.get("type").get(selInd[0]).get();

      // Below the full dimension count, matparams and wavetype are not read, so modeanalysis stays
      // false and wavetype stays "".
      if (nsDims == this.app.getSDimMax())
      {
        String matParams = localEqu.get("matparams").get(selInd[0]).get();
        if (matParams.equals("(epsr)"))
          modeanalysis = true;
        wavetype = localEqu.get("wavetype").get(selInd[0]).get();
      }
    }

    // The description only needs rebuilding when the selected type or its inputs change
    String key = type + "|" + wavetype + "|" + modeanalysis + "|" + linear + "|" + idOrLinnat + "|" + efield;
    if (key.equals(this.oldKey))
    {
      return;
    }

    String equ = "";
    if (type.equals("(E0)"))
    {
      // The scalar form appears only for TM with useScalar; any other combination shows the vector
      // n × E = 0.
      if ((tm) && (this.useScalar)) {
        equ = equ + "E<sub>" + phi + "</sub> = 0";
      }
      else equ = equ + "<b>n</b> × <b>E</b> = <b>0</b>";
    }
    if (type.equals("(H0)"))
    {
      if ((te) && (this.useScalar)) {
        equ = equ + "H<sub>" + phi + "</sub> = 0";
      }
      else equ = equ + "<b>n</b> × <b>H</b> = <b>0</b>";
    }
    if (type.equals("(cont)")) {
      if ((tm) || (te_tm))
      {
        equ = equ + "<b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) = <b>0</b>";
      }
      if (te_tm) equ = equ + ", ";
      if ((te) || (te_tm))
      {
        equ = equ + "<b>n</b> × (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>) = <b>0</b>";
      }
    }
    if (type.equals("(ax)")) {
      equ = equ + this.app.getSDim().getRadialAxis() + " = 0";
    }
    if (type.equals("(SC)")) {
      String field = "H";
      if (efield)
        field = "E";
      // The absorbing term depends on wavetype: "(plane)" gives "jk", "(cyl)" gives "(jk +
      // 1/(2r))", and any other value, including the empty one, gives "(jk + 1/r)".
      equ = equ + "<b>n</b> × (∇ × <b>" + field + "</b>) - " + (
        wavetype.equals("(plane)") ? "" : "(") + "jk" + (
        wavetype.equals("(plane)") ? "" : new StringBuilder(" + 1/").append(wavetype.equals("(cyl)") ? "(2" : "").append("r").append(wavetype.equals("(cyl)") ? ")" : "").toString()) + (
        wavetype.equals("(plane)") ? "" : ")") + "<b>n</b> × (<b>" + field + "</b> × <b>n</b>) = 0";
    }
    if (type.equals("(IM)")) {
      // In E-field mode the μ and permittivity factors lose their 0 subscripts and use the lossy
      // (ε - jσ/ω) form when modeanalysis is set, which happens only when matparams is "(epsr)".
      if (efield)
      {
        equ = equ + 'μ';
        if (!modeanalysis) equ = equ + "<sub>0</sub>";
        equ = equ + "<sup>1/2</sup><b>n</b> × <b>H</b>";
        if (modeanalysis)
          equ = equ + " + (ε - jσ/ω)<sup>1/2</sup>";
        else
          equ = equ + " + n ε<sub>0</sub><sup>1/2</sup>";
        equ = equ + "<b>n</b> × (<b>E</b> × <b>n</b>) = ";
        if (modeanalysis) equ = equ + "-(ε - jσ/ω)<sup>1/2</sup>";
        else
          equ = equ + "-n ε<sub>0</sub><sup>1/2</sup>";
        equ = equ + "-<b>n</b> × (<b>E</b><sub>s</sub> × <b>n</b>)";
      }
      else
      {
        if (modeanalysis)
          equ = equ + "-(ε - jσ/ω)<sup>1/2</sup>";
        else
          equ = equ + "-n ε<sub>0</sub><sup>1/2</sup>";
        equ = equ + "<b>n</b> × <b>E</b> + μ";
        if (!modeanalysis) equ = equ + "<sub>0</sub>";
        equ = equ + "<sup>1/2</sup><b>n</b> × (<b>H</b> × <b>n</b>) = <b>0</b>";
      }
    }
    if (type.equals("(sIM)")) {
      equ = equ + "η<b>n</b> ×";
      if (efield) {
        equ = equ + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)";
      } else
        equ = equ + " <b>H</b>";
      // The sign before the second term is minus in E-field mode and plus in H-field mode, and
      // only E-field mode has the Es source on the right-hand side.
      equ = equ + (efield ? " - " : " + ");
      equ = equ + "<b>n</b> ×";
      if (efield) {
        equ = equ + " (<b>E</b> ";
      } else
        equ = equ + " ((<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>) ";
      equ = equ + "× <b>n</b>) = ";

      if (efield) {
        equ = equ + "<b>n</b> × (<b>E</b><sub>s</sub> × <b>n</b>)";
      } else {
        equ = equ + "<b>0</b>";
      }
    }

    if (type.equals("(Js)"))
    {
      // If both domain kinds are selected, both forms are joined; otherwise type 2 alone gives the
      // exterior form, and anything else gives the jump form.
      if ((linear) && (idOrLinnat))
      {
        equ = equ + "-<b>n</b> × <b>H</b> = <b>J</b><sub>s</sub>, <b>n</b> × (<b>H</b><sub>1</sub>" + " - <b>H</b><sub>2</sub>) = <b>J</b><sub>s</sub>";
      }
      else if (linear)
      {
        equ = equ + "-<b>n</b> × <b>H</b> = <b>J</b><sub>s</sub>";
      }
      else
        equ = equ + "<b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) = <b>J</b><sub>s</sub>";
    }
    setEqu(new String[] { equ });
    // The cache key combines the type with matparams, wavetype, domain kind and field, so any change rebuilds.
    // The first call always builds because oldKey starts null.
    this.oldKey = key;
  }
}
