/*
 * Defines the boundary modal-analysis variant of the aeroacoustics mode, one dimension below the
 * geometry's space dimension. The mode carries equations on two levels: a boundary-level
 * `Aeroacoustics_Bnd` and a top-level `Aeroacoustics_Equ`. Its eigenvalue property offers
 * eigenvalue, propagation constant or phase velocity. It appears in the model navigator only for
 * 3D geometries or 2D axisymmetric ones.
 */
package com.mivalio.aco;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;

public class AeroacoBnd extends Aeroacoustics {

  public AeroacoBnd(ApplModeArgs applModeArgs) {
    // The dimension passed on is the first frame's space dimension minus one.
    super(applModeArgs, applModeArgs.frames.get(0).getNSDims()-1);
  }

  public AeroacoBnd(EmptyApplModeArgs emptyApplModeArgs) {
    super(emptyApplModeArgs, SDim.getNSDim(emptyApplModeArgs.sdimtype)-1);
  }

  public String getName() {
    return "Aeroacoustics_Boundary_Modal_Analysis";
  }

  public String defaultAbbrev() {
    return "acab";
  }

  /**
   * The entity dimensions handled are `sDimMax-1` and `sDimMax`.
   */
  public int[] getEDims() {
    int n = this.getSDimMax();
    int[] arr = { n-1, n };
    return arr;
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    // Index 0 holds the boundary equation and index 1 the top-level equation.
    ApplEqu[] equ = new ApplEqu[2];
    equ[1] = new Aeroacoustics_Equ(this, spec);
    equ[0] = new Aeroacoustics_Bnd(this, spec);
    return equ;
  }

  public EquDlgTab[] getEquTabs(int nsdim, EquDlg equDlg) {
    EquDlgTab[] tabs;
    // The top level gets three tabs, with the init tab at index 1 and the element tab at index 2;
    // the lower level gets one boundary tab.
    if (nsdim == this.getSDimMax()) {
      tabs = new EquDlgTab[3];
      tabs[0] = new AeroacousticsEquTab(equDlg, this);
      tabs[tabs.length-2] = new InitEquTab(equDlg, this, this.getDim());
      tabs[tabs.length-1] = new ElemEquTab(equDlg, this, nsdim);
    } else {
      tabs = new EquDlgTab[] { new AeroacousticsBndTab(equDlg, this) };
    }
    
    return tabs;
  }

  public ApplProp[] defaultApplProp() {
    // The third argument selects "propconst", one of the three listed property values.
    ApplProp applProp = new EigTypeProp(new String[] { "lambda", "propconst", "c" },
      new String[] { "Eigenvalue", "Propagation_constant", "Phase_velocity" },
    "propconst");
    ApplProp[] applPropList = new ApplProp[] { applProp };
    return applPropList;
  }

  public ModNavNode[] getModNavNodes(int n, String string) {
    GuiDefaults guiDefaults = new GuiDefaults();
    // Solver defaults are set to eigenvalue solving, and only boundary plots are offered.
    setSolverDefaults(guiDefaults, "eig", this.getSDimMax());
  
    guiDefaults.setPlotTypes(new String[] { "Boundary" });
    NewApplNode modNavNode = new NewApplNode(this.defaultApplProp(), "flowAcobnd",
      "aeroaco", "Boundary_modal_analysis", null, "acobnd_descr");
    modNavNode.setGuiDefaults(guiDefaults);
    // For any other dimension or geometry type the node is built but an empty array is returned.
    if (n == 3 || (n == 2 && string.equals("axi2d"))) {
      return new ModNavNode[] { modNavNode };
    } else {
      return new ModNavNode[0];
    }
  }
}
