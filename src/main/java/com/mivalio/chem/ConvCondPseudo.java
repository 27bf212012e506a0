/*
 * Implements the pseudo variant of the convection-conduction mode. It reports isPseudo as true,
 * uses abbreviation chccp, and has no application properties and no relative import info. It adds
 * an energy transport group and an application node to the model navigator, with time-dependent
 * solver defaults.
 */
package com.mivalio.chem;

import com.mivalio.api.ConvCond;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.controls.FlLocale;

/**
 * Implements a time dependent mode with diffusive and convective fluxes.
 */

public  class ConvCondPseudo extends ConvCond
{
  public ConvCondPseudo(EmptyApplModeArgs args)
  { super(args); }

  public ConvCondPseudo(ApplModeArgs args)
  { super(args); }

  public String defaultAbbrev()
  { return "chccp"; }

  public ApplProp[] defaultApplProp()
  { return new ApplProp[0]; }

  /**
   * Does nothing, so no property depends on the submode here.
   */
  protected void setPropsFromSubmode(String subdim)
  {
  }// end of setPropsFromSubmode

  /**
   * Nodes are produced only when nlev is 1 or args is exactly '2D'; anything else returns an empty
   * array. An 'axi' prefix adds the axi navigator suffix and raises the shown dimension by two
   * instead of one. For example, nlev 1 shows 2D normally and 3D with axial symmetry for axi.
   */
  public ModNavNode[] getModNavNodes(int nlev, String args)
  {
    if ( nlev != 1 && !args.equals("2D"))
      return new ModNavNode[0];
    String cmd = "energybal_pseudo";
    String name = "Energy_Transport";
    String logo = "chem_pseudo";
    String descr = "Energybal_pseudo_descr";
    String sd = "";
    if (args.startsWith("axi"))
      sd = "axi";
    String titlestr = FlLocale.getString("pseudo") + " " + ((args.startsWith("axi")) ? nlev+2 : nlev+1) + "D"
                    + ((args.startsWith("axi")) ? " " + FlLocale.getString("axial_symmetry") : "");
    String tastr = FlLocale.getString("tastr_xD#" + titlestr + ".");
  
    GroupNode groupnode = new GroupNode(cmd, logo, name, null, descr);
    NewApplNode localNewApplNode =
      new NewApplNode(defaultApplProp(), "convcond_pseudo", cmd, "modnav_ccpse" + sd,
      "#" + FlLocale.getString("ConvCond_short_descr") + tastr);

    GuiDefaults localGuiDefaults = new GuiDefaults();
    // Solver defaults for time-dependent analysis at this level are filled in before being
    // attached to the application node.
    setSolverDefaults(localGuiDefaults, "time", nlev);
    localNewApplNode.setGuiDefaults(localGuiDefaults);
    return new ModNavNode[] { groupnode, localNewApplNode };
  }// end of getModNavNodes

  public boolean isPseudo()
  { return true; }

  public RelImportInfo getRelImportInfo()
  { return null; }

}// end of class ConvCondPseudo
