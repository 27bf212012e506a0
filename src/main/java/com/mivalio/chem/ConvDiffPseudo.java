/*
 * Pseudo-dimensional variant of the convection and diffusion mode. It reuses the parent's
 * equations, tabs and variables but drops the equation form property and the velocity and
 * stabilization specs. It offers navigator entries only for 1D models or the 2D type, under a
 * pseudo group one or two dimensions higher. Because getRelImportInfo returns null here,
 * defaultApplProp returns an empty array and the parent's relation import branches are skipped.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.controls.FlLocale;

public class ConvDiffPseudo extends ConvDiff {

  public ConvDiffPseudo(EmptyApplModeArgs param) {
    super(param);
  }

  public ConvDiffPseudo(ApplModeArgs param) {
    super(param);
  }

  public String defaultAbbrev() {
    return "chcdp";
  }

  public ApplProp[] defaultApplProp() {
    if (getRelImportInfo() != null)
      return new ApplProp[] { new EquilibriumProp() };
    return new ApplProp[0];
  }

  /**
   * Left empty because this mode has no equform property to set.
   */
  protected void setPropsFromSubmode(String type) {
    ;
  }

  public ModNavNode[] getModNavNodes(int nDim, String type) {
    // Only nDim 1 or the type 2D gets nodes; every other combination yields an empty array.
    if (nDim != 1 && !type.equals("2D"))
      return new ModNavNode[0];

    String sTypePrefix = "";
    if (type.startsWith("axi"))
      sTypePrefix = "axi";

    // The pseudo dimension is one above nDim, or two above for axisymmetry, and it selects the
    // extra axis name: plain 1D gives 2D with y, and axisymmetric 1D gives 3D with z.
    int pDim = type.startsWith("axi") ? nDim+2 : nDim+1;
    String[] pDims = new String[] { "y", "z" };

    ModNavNode pseudo = new GroupNode("chem_pseudo", "chem", "Pseudo_" +
				      pDim+"D", null, "Chem_pseudo_descr#" +
				      pDim+"#"+pDims[pDim-2], 0);
    ModNavNode mb = new GroupNode("massbal_pseudo", "chem_pseudo", "Mass_Transport", null, "Massbal_pseudo_descr");
    String subTypeStr = FlLocale.getString("pseudo") + " " + pDim + "D";
    if (type.startsWith("axi"))
      subTypeStr = subTypeStr + " " + FlLocale.getString("axial_symmetry");
    String str = FlLocale.getString("tastr_xD#" + subTypeStr+".");
    String addInfo = "#" + FlLocale.getString("ConvDiff_descr") + str;
    NewApplNode cdP = new NewApplNode(defaultApplProp(), "convdiff_pseudo", "massbal_pseudo", "modnav_cdpse" + sTypePrefix, addInfo, 10);

    GuiDefaults gd = new GuiDefaults();
    setSolverDefaults(gd, "time", nDim);
    cdP.setGuiDefaults(gd);

    return new ModNavNode[] { pseudo, mb, cdP };
  }

  public AppSpec appSpec() {
    int sdim = getSDimMax();
    int dDim = getDim().length;
    return new ConvDiff_Spec(sdim, dDim, diffusionAnisotropy, this);
  }

  public boolean isPseudo() {return true;}

  public String[] getModules() {
    return new String[] { "CHEM" };
  }

  public RelImportInfo getRelImportInfo() {
    return null;
  }
}
