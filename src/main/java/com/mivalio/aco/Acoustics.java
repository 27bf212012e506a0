/*
 * Defines a general acoustics application mode on top of AcoPressure, with time-harmonic and
 * eigenfrequency analyses and equations on subdomains and their boundaries. Analysis properties
 * come from buildApplProps, which the harmonic, eigen and default property getters all call. The
 * equation dialog picks its tabs by entity dimension and, on boundaries, by the current analysis.
 * Several inherited hooks are overridden to return empty results, and scalarUpdate does nothing.
 */
package com.mivalio.aco;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.Variables;
import com.mivalio.em.FarFieldElemBuilder;
import com.mivalio.util.FlVersion;

import java.util.HashMap;

public class Acoustics extends AcoPressure {

  public Acoustics(ApplModeArgs args) {
    super(args);
  }

  public Acoustics(EmptyApplModeArgs args) {
    super(args);
  }

  public String getName() {
    return "Acoustics";
  }

  public String defaultAbbrev() {
    return "aco";
  }

  public String[] getModules() {
    return new String[0];
  }

  /**
   * Equations live on dimensions sDimMax - 1 and sDimMax, so in 3D the result is {2, 3}; the
   * equation dialog reuses the same array.
   */
  public int[] getEDims() {
    int sd = getSDimMax();
    return new int[]{sd - 1, sd};
  }

  public int[] getEquDlgDims() {
    return getEDims();
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  protected ApplProp[] buildApplProps(String analysisType) {
    // The analysis property offers harmonic and eigen, and the eigenvalue-type property defaults
    // to freq.
    ApplProp pDim1 = new AnalysisTypeProp(analysisType, new String[]{"harmonic", "eigen"}, new String[]{"Time-harmonic", "Eigenfrequency"});
    ApplProp pDim2 = new EigTypeProp(new String[]{"lambda", "freq"}, new String[]{"Eigenvalue", "Eigenfrequency"}, "freq");
    // Disables the eigtype property while harmonic is selected.
    pDim1.disableProp("harmonic", new String[]{"eigtype"});
    return new ApplProp[]{pDim1, pDim2};
  }

  public ApplProp[] defaultApplProp() {
    return harmonicApplProp();
  }

  public ApplProp[] harmonicApplProp() {
    return buildApplProps("harmonic");
  }

  public ApplProp[] eigenApplProp() {
    return buildApplProps("eigen");
  }

  public ApplProp[] oldApplProp() {
    return new ApplProp[0];
  }

  /**
   * Returns null for every name and property map.
   */
  public String propNewValue(String name, HashMap props) {
    return null;
  }

  /**
   * Only space dimensions above 1 get nodes. nn0 gets eig solver defaults, while nn1 and nn2 share
   * one GuiDefaults object with lin defaults. The array lists the general Acoustics node first,
   * then time-harmonic, then eigenfrequency.
   */
  public ModNavNode[] getModNavNodes(int spaceDim, String analysis) {
    if (spaceDim > 1) {
      GuiDefaults gd = new GuiDefaults();
      NewApplNode nn0 = new NewApplNode(eigenApplProp(), "Acoustics_eigen", "acoustics", "Eigenfrequency_analysis", null, "Acoustics_eigen_descr");
      setSolverDefaults(gd, "eig", spaceDim);
      nn0.setGuiDefaults(gd);
      NewApplNode nn1 = new NewApplNode(harmonicApplProp(), "Acoustics_harmonic", "acoustics", "Time-harmonic_analysis", null, "Acoustics_harmonic_descr");
      gd = new GuiDefaults();
      setSolverDefaults(gd, "lin", spaceDim);
      nn1.setGuiDefaults(gd);
      NewApplNode nn2 = new NewApplNode(harmonicApplProp(), "acoustics", "acousticsgroup", "Acoustics", null, "Acoustics_descr");
      nn2.setGuiDefaults(gd);
      return new ModNavNode[]{nn2, nn1, nn0};
    }
    return new ModNavNode[0];
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    // Index 0 holds the boundary equation and index 1 the subdomain equation, following the
    // getEDims order of sd - 1 then sd.
    ApplEqu[] ae = new ApplEqu[2];
    ae[1] = new Acoustics_Equ(this, spec);
    ae[0] = new Acoustics_Bnd(this, spec);
    return ae;
  }

  public EquDlgTab[] getEquTabs(int edim, EquDlg equDlg) {
    int sDim = getNSDims();
    String[] dim = getDim();
    EquTab[] tabs;
    // When edim equals the number of space dimensions, three tabs are built: the acoustics
    // equation tab, then initial values and element settings at end-relative indices 1 and 2.
    if (edim == sDim) {
      tabs = new EquTab[3];
      tabs[0] = new AcousticsEquTab(equDlg, this);
      tabs[tabs.length - 2] = new InitEquTab(equDlg, this, dim);
      tabs[tabs.length - 1] = new ElemEquTab(equDlg, this, sDim);
    }
    else {
      // Any other dimension gets a single boundary tab, which is the eigen-specific one when the
      // analysis property is eigen.
      tabs = new EquTab[1];
      if (getAnalysisProp().equals("eigen"))
        tabs[0] = new AcousticsEigenBndTab(equDlg, this);
      else
        tabs[0] = new FlAcousticsBndTab(equDlg, this);
    }
    return tabs;
  }

  /**
   * Contributes no elements for any geometry.
   */
  public Elem[] elemCompute(Fem fem, int[] geoms) {
    return new Elem[0];
  }

  public String[] updateDim(Fem fem, String[] dim, String varPrefix, ModelImporter mo) {
    FlVersion v = mo.getMivalioVersion();
    // Models from MIVALIO 3.2 or older that stored two dependent variable names keep only the
    // first. If no version is known, the names are kept unchanged.
    if (dim.length == 2 && v != null && v.isMivalio32OrOlder())
      return new String[]{dim[0]};
    return dim;
  }

  /**
   * Supplies no far-field element builder.
   */
  public FarFieldElemBuilder farField() {
    return null;
  }

  public void scalarUpdate(Variables vsrc, Variables vdest) {
  }

}
