/*
 * Specializes the SmeSolid3 structural mode for the acoustics module. It fixes the displacement
 * names u, v, w and the abbreviation acsld, and lists five analysis types. It builds the
 * model-wizard nodes, including acoustic-structure multiphysics entries that pair this mode with
 * an AcoPressure mode through FluidStructureCpl. It also assembles the subdomain dialog tabs,
 * adding a PML tab only for frequency and eigen analyses.
 */
package com.mivalio.aco;

import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.sme.DampingModelsTab;
import com.mivalio.sme.SmeConstrTab;
import com.mivalio.sme.SmeElemEquTab;
import com.mivalio.sme.SmeLoadTab;
import com.mivalio.sme.SmeMaterialTab;
import com.mivalio.sme.SmeSolid3;

public class AcoSolid3 extends SmeSolid3 {

  public AcoSolid3(ApplModeArgs args) {
    super(args);
  }

  public AcoSolid3(EmptyApplModeArgs args) {
    super(args);
  }

  /**
   * Returns the same three names whatever sDim is passed.
   */
  public String[] defaultDim(int sDim) {
    return new String[]{"u", "v", "w"};
  }

  public String defaultAbbrev() {
    return "acsld";
  }

  /**
   * Only the analysis string "3D" yields nodes; any other value returns an empty array.
   */
  public ModNavNode[] getModNavNodes(int spaceDim, String analysis) {
    // Create model wizard nodes
    if (analysis.equals("3D")) {
      String[] analysisTypes = getAnalysisTypes(true);
      // The array holds one top node, one node per analysis type and then four multiphysics nodes.
      // With the five types from getAnalysisTypes that is 5 + 1 + 4 = 10 slots: index 0 is the top
      // node, 1 to 5 the analysis nodes, and 6 to 9 the multiphysics nodes.
      ModNavNode[] nodes = new ModNavNode[analysisTypes.length + 1 + 4];
      nodes[0] = new NewApplNode(analysisApplProp("freq"), "acosolid3", "acomodule", "modnav_solid3", "acosolid3_descr", 10);
      for (int i = 0; i < analysisTypes.length; i++)
        nodes[i + 1] = getAnalysisNode(analysisTypes[i], "acosolid3", "smesolid3");
      // An AcoPressure built from empty arguments supplies the fluid-side property sets and acts
      // as the coupling partner for the four multiphysics nodes.
      AcoPressure ae = new AcoPressure(new EmptyApplModeArgs());
      FluidStructureCpl cpl = new FluidStructureCpl(this, ae, analysis);
      nodes[analysisTypes.length + 1] = new MultiphysicsNode(cpl, new String[]{"ACO",
          "ACO"},
          new ApplProp[][]{analysisApplProp("freq"), ae.harmonicApplProp()},
          "acosld", "acomodule", "Acoustic-Structure_Interaction",
          null, "acosld_descr", 0);
      nodes[analysisTypes.length + 2] = getMultiphysicsAnalysisNode(cpl,
          new String[]{"ACO", "ACO"}, ae.harmonicApplProp(), "freq", "acosld", "acosld");
      nodes[analysisTypes.length + 3] = getMultiphysicsAnalysisNode(cpl,
          new String[]{"ACO", "ACO"}, ae.transApplProp(), "time", "acosld", "acosld");
      nodes[analysisTypes.length + 4] = getMultiphysicsAnalysisNode(cpl,
          new String[]{"ACO", "ACO"}, ae.eigenApplProp(), "eigen", "acosld", "acosld");
      // One GuiDefaults with the parametric solver is shared by the top node and the first
      // multiphysics node, and then receives the freq solver defaults for spaceDim.
      GuiDefaults gd = new GuiDefaults();
      gd.setSolver("param");
      ((NewApplNode) nodes[0]).setGuiDefaults(gd);
      ((NewApplNode) nodes[analysisTypes.length+1]).setGuiDefaults(gd);
      setSolverDefaults(gd, "freq", spaceDim);
      return nodes;
    }
    return new ModNavNode[0];
  }

  public EquDlgTab[] getSubTabs(EquDlg oDlg, int iDlg) {
    int nSDim = getNSDims();
    String[] dim = getEqu(getSDimMax()).dimCompute();
    ApplProp ap = getProp("analysis");
    // Frequency, eigen and damped eigen analyses get seven tabs and all others six; the extra slot
    // at index 4 holds the PML tab.
    boolean isEigen = ap.equals("freq") || ap.equals("eigen") || ap.equals("eigendamped");
    EquDlgTab[] tabs = new EquDlgTab[isEigen ? 7 : 6];
    tabs[0] = new SmeMaterialTab(oDlg, this, iDlg);
    tabs[1] = new SmeConstrTab(oDlg, this, iDlg);
    tabs[2] = new SmeLoadTab(oDlg, this, iDlg);
    tabs[3] = new DampingModelsTab(oDlg, this, iDlg);
    if (isEigen)
      tabs[4] = new AcousticsPMLTab(oDlg, this);
    // These tabs are placed relative to the end, so they land at 4 and 5 with six tabs, or at 5
    // and 6 with seven, after the optional PML tab.
    tabs[tabs.length - 2] = new InitEquTab(oDlg, this, dim);
    tabs[tabs.length - 1] = new SmeElemEquTab(oDlg, this, nSDim, true);
    return tabs;
  }

  public String[] getModules() {
    return new String[]{"ACO"};
  }

  /**
   * skipStatic is ignored, so "static" is always included and comes first; the order matches
   * getAnalysisDescr entry for entry.
   */
  public String[] getAnalysisTypes(boolean skipStatic) {
    return new String[]{"static", "eigen", "eigendamped", "time", "freq"};
  }

  public String[] getAnalysisDescr() {
    return new String[]{"Static", "Eigenfrequency", "Damped_eigenfrequency", "Transient", "Frequency_response"};
  }

  /**
   * Whether the user is allowed to choose between "heat transfer" and "thermal expansion".
   * @param coordSysDim the coordinate system dimension.
   */
  public boolean thermalOption(int coordSysDim) {
    // This mode never offers the choice.
    return false;
  }

  protected WeakConstrProp getWeakConstrProp() {
    return new WeakConstrProp(getEDims(), this);
  }

  public boolean hasFollower() {
    return false;
  }
}
