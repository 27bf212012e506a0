/*
 * Pseudo-dimension variant of the Maxwell-Stefan mode. It offers one navigator node, only for a 1D
 * space or a "2D" start. It has no application properties, ignores submodes and reports pseudo,
 * which changes the coefficient and boundary-type lists in MaxwStef. Returning null import info
 * keeps appSpec from adding relExpr.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.controls.FlLocale;

public class MaxwStefPseudo extends MaxwStef {
  public MaxwStefPseudo(EmptyApplModeArgs eama) {
    super(eama);
  }
  public MaxwStefPseudo(ApplModeArgs ama) {
    super(ama);
  }

  public String defaultAbbrev() {
    return "chmsp";
  }

  public ModNavNode[] getModNavNodes(int sDim, String axialStart) {
    // Any call other than 1D or a "2D" start yields no node.
    if (sDim != 1 && !axialStart.equals("2D"))
      return new ModNavNode[0];
    // The label adds one dimension, or two when axisymmetric. For example, sDim 1 and "1D" gives a
    // pseudo 2D label, while "axi..." gives 3D.
    int dim = axialStart.startsWith("axi") ? sDim+2 : sDim+1;
    String specString = FlLocale.getString("pseudo") + " " + dim + "D";
    String symmStr2 = "";
    if (axialStart.startsWith("axi")) {
      specString += " " + FlLocale.getString("axial_symmetry");
      symmStr2 = "axi";
    }

    String shelp  = FlLocale.getString("tastr_xD#" + specString + ".");
    // The empty property list means this node carries neither the analysis nor the equation-form
    // property.
    NewApplNode appl1 = new NewApplNode(
      this.defaultApplProp(),
      "maxwstef_pseudo", "massbal_pseudo",
      "modnav_mcdpse" + symmStr2,
      "#" + FlLocale.getString("MaxwStef_descr")+shelp, 9);
    GuiDefaults gdefs = new GuiDefaults();
    this.setSolverDefaults(gdefs, "time", sDim);
    appl1.setGuiDefaults(gdefs);
    return new ModNavNode[] {appl1};
  }

  public ApplProp[] defaultApplProp() {
    return new ApplProp[0];
  }
  /**
   * Nothing to set, since there is no equation-form property.
   */
  protected void setPropsFromSubmode(String subm) {}

  public boolean isPseudo() {
    return true;
  }

  public RelImportInfo getRelImportInfo() {
    return null;
  }

}
