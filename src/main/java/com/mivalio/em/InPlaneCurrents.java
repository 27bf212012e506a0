/*
 * Provides the application mode for in-plane induction currents in 2D: it picks the static,
 * time-harmonic or transient analysis through the "analysis" property and builds the GUI nodes,
 * equation and boundary tabs, variables and particle forces from that choice.
 * getEquationFormulation maps the analysis onto two formulations, "T" for static and transient and
 * "H" for harmonic, and most other methods branch on that string. The import hooks updateDim and
 * updateAfterMeshextend act only on axisymmetric models from older file versions, first renaming
 * the dependent variable and then rescaling the stored solution.
 */
package com.mivalio.em;

import com.mivalio.api.CurrentsAnalysis_Prop;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.ImpedanceBndTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.QuasiStaticsElectricTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.ParticleForce;
import com.mivalio.api.client.ParticleForceEm;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.commands.UpdateSolutionCommand;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

public class InPlaneCurrents extends AcdcApplMode
{
  public static final String TRANS = "T";
  public static final String HARM = "H";

  public InPlaneCurrents(ApplModeArgs a)
  {
    super(a, a.frames.get(0).getNSDims());
  }

  public InPlaneCurrents(EmptyApplModeArgs a)
  {
    super(a, SDim.getNSDim(a.sdimtype));
  }

  public String getName()
  {
    return "In-Plane_Induction_Currents_Magnetic_Field";
  }

  /**
   * Element dimensions are boundaries and subdomains, so a 2D geometry gives {1, 2}.
   */
  public int[] getEDims()
  {
    int nsd = this.getNSDims();
    return new int[] { nsd - 1, nsd };
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }
  public String defaultAbbrev() {
    return "emqh";
  }
  public ApplProp[] defaultApplProp() {
    return staticApplProp();
  }

  public ApplProp[] staticApplProp() {
    return new ApplProp[] { new CurrentsAnalysis_Prop("static", "tE0", true) };
  }

  public ApplProp[] harmonicApplProp() {
    return new ApplProp[] { new CurrentsAnalysis_Prop("harmonic", "tE0", true) };
  }

  public ApplProp[] transientApplProp() {
    return new ApplProp[] { new CurrentsAnalysis_Prop("transient", "tE0", true) };
  }

  public ApplProp getAnalysisProp() {
    return this.getProp("analysis");
  }

  /**
   * Four nodes come back only for a 2D geometry with space dimension 2; any other pair gets an
   * empty array, so the mode is not offered there.
   */
  public ModNavNode[] getModNavNodes(int spaceDim, String dim) {
    if ((spaceDim == 2) && (dim.equals("2D"))) {
      // The transient node and its parent node both get the time-dependent solver as their GUI
      // default; the harmonic and static nodes keep the solver default.
      NewApplNode mnn2 = new NewApplNode(this.transientApplProp(), "in_plane_curr_trans", "in_plane_curr", "Transient_analysis", null, "inplanecurrtrans_descr");

      this.applyTimeSolverDefaults(mnn2);
      NewApplNode mnn1 = new NewApplNode(this.transientApplProp(), "in_plane_curr", "qsmagnetic", "In-Plane_Induction_Currents_Magnetic_Field", "modnav_inplane_curr.gif", "inplanecurr_descr", 2);

      this.applyTimeSolverDefaults(mnn1);

      return new ModNavNode[] { mnn1, mnn2, new NewApplNode(this.harmonicApplProp(), "in_plane_curr_harm", "in_plane_curr", "Time-harmonic_analysis", null, "inplanecurrharm_descr"), new NewApplNode(this.staticApplProp(), "in_plane_magstat", "magnetostat", "In-Plane_Induction_Currents_Magnetic_Field", "modnav_inplane_curr.gif", "inplanecurrstat_descr", 1) };
    }

    return new ModNavNode[0];
  }

  protected void applyTimeSolverDefaults(NewApplNode mnn)
  {
    GuiDefaults gd = new GuiDefaults();
    gd.setSolver("time");
    mnn.setGuiDefaults(gd);
  }

  /**
   * The sdim argument is ignored; the single dependent variable is "H" joined with the
   * out-of-plane coordinate name of the current space dimension.
   */
  public String[] defaultDim(int sdim) {
    String[] str = { "H" + this.getSDim().getOutOfPlane() };
    return str;
  }

  /**
   * Slot 0 holds the boundary equation and slot 1 the subdomain equation, the same order as the
   * element dimensions from getEDims.
   */
  public ApplEqu[] applEqu(AppSpec a) {
    ApplEqu[] aeq = new ApplEqu[2];
    aeq[1] = new InPlaneCurrents_Equ(this, a);
    aeq[0] = new InPlaneCurrents_Bnd(this, a);
    return aeq;
  }
  public AppSpec appSpec() {
    return new InPlaneCurrents_Spec(this, this.getNSDims(), this.getCoeffDims(this.getNSDims()), this.getSDim().defaultSDim().getOutOfPlane());
  }

  /**
   * For subdomains the transient/static formulation gets three tabs (magnetic, initial values,
   * element) and the harmonic one gets four, with an electric tab in slot 1; for boundaries the
   * harmonic formulation adds an impedance tab after the conditions tab.
   */
  public EquDlgTab[] getEquTabs(int dim, EquDlg dlg) {
    int nsdim = this.getNSDims();
    String[] dim1 = this.getDim();
    String equForm = this.getEquationFormulation();
    EquTab[] equTabs;
    
    if (dim == nsdim) {
      if (equForm.equals("T")) {
        equTabs = new EquTab[3];
        
        // Conductivity and the external edge current are shown only in the "T" formulation, and
        // the net-current row only for non-axisymmetric geometries.
        equTabs[0] = new InPlaneCurrentsMagneticEquTab(dlg, this, true, true, true, !this.getSDim().isAxisymmetric(), false, "Physics", "Material_properties_and_current_sources");
      } else {
        equTabs = new EquTab[4];
        
        equTabs[0] = new InPlaneCurrentsMagneticEquTab(dlg, this, false, true, false, !this.getSDim().isAxisymmetric(), false, "Magnetic_Parameters", "Magnetic_material_properties_and_current_sources");
        ((Object[])equTabs)[1] = new QuasiStaticsElectricTab(dlg, this, "Electric_Parameters", "Electric_material_properties_and_current_sources", false, false);
      }
      ((Object[])equTabs)[(((Object[])equTabs).length - 2)] = new InitEquTab(dlg, this, dim1);
      ((Object[])equTabs)[(((Object[])equTabs).length - 1)] = new ElemEquTab(dlg, this, nsdim);
    }
    else {
      equTabs = new EquTab[1];
      if (equForm.equals("T")) {
        equTabs[0] = new InPlaneCurrentsBndTab(dlg, this);
      } else {
        equTabs = new EquTab[2];
        equTabs[0] = new InPlaneCurrentsBndTab(dlg, this);
        equTabs[1] = new ImpedanceBndTab(dlg, this, 1, 2);
      }
    }
    return ((EquDlgTab[])(Object)equTabs);
  }

  public EquDescription getEquDescription(int nsdim, EquDlg dlg) {
    if (this.getNSDims() == nsdim) {
      return new InPlaneCurrents_EquDescr(this, dlg, this.getEquationFormulation());
    }
    return new InPlaneCurrents_BndDescr(this, dlg);
  }

  public VarData varData(Fem fem, int[] extrusionCoupling, boolean equFormHarmonic)
    throws FlException
  {
    return new InPlaneMagneticFieldVariables(fem, this, equFormHarmonic);
  }

  /**
   * Static and transient analyses both use the "T" formulation; every other analysis value,
   * including harmonic, falls through to "H".
   */
  public String getEquationFormulation()
  {
    ApplProp ap = this.getProp("analysis");
    if (ap.equals("transient") || ap.equals("static")) {
      return "T";
    }
    return "H";
  }

  public boolean isStaticFormulation()
  {
    return this.getProp("analysis").equals("static");
  }

  public boolean isHarmonic()
  {
    return this.getEquationFormulation().equals("H");
  }
  public boolean isTime() {
    return this.getProp("analysis").equals("transient");
  }
  public boolean isStatic() {
    return this.isStaticFormulation();
  }

  public Elem[] elemCompute(Fem fem, int[] extrusionCoupling)
  {
    String[] dim = this.getSDim().sDimCompute();
    String drv = this.getSDim().getOutOfPlane();

    FlStringList sl = new FlStringList();
    if (this.getSDim().isAxisymmetric()) {
      sl.add(this.getAssign("H" + drv));
    }

    sl.add(this.getAssign("mur"));
    sl.add(this.getAssign("sigma"));

    sl.add(this.getAssign("epsilonr"));
    sl.add(this.getAssign("M" + drv));
    sl.add(this.getAssign("Br" + drv));
    for (int i = 0; i < dim.length; i++) {
      sl.add(this.getAssign("P" + dim[i]));
      sl.add(this.getAssign("Dr" + dim[i]));
      sl.add(this.getAssign("v" + dim[i]));

      sl.add(this.getAssign("Je" + dim[i]));

      sl.add(this.getAssign("Po" + dim[i]));
      sl.add(this.getAssign("Po" + dim[i] + "av"));
      for (int j = 0; j < dim.length; j++) {
        sl.add(this.getAssign("sigma" + dim[i] + dim[j]));
        sl.add(this.getAssign("epsilonr" + dim[i] + dim[j]));
      }
    }
    return new Elem[0];
  }

  /**
   * Only the submode names "t2" and "h2" change the analysis, to transient and harmonic; any other
   * name leaves the current setting as it is.
   */
  protected void setPropsFromSubmode(String submodeName)
  {
    ApplProp ap = this.getProp("analysis");
    
    if (submodeName.equals("t2"))
      ap.set("transient");
    else if (submodeName.equals("h2"))
      ap.set("harmonic");
  }

  protected void updateScalarVariables(XFemImporter fi)
  {
    UpdateModelUtil.updateOmegaToFrequency(this, "nu");
  }
  /**
   * The 3-component arrays are filled by coordinate index: the electric field has the two in-plane
   * components and zero out of plane, and the magnetic flux density has only its out-of-plane
   * component.
   */
  public ParticleForce[] getParticleForces() {
    String[] dim = this.getSDim().sDimCompute();
    String[] eField = new String[3];
    int[] pos = this.getSDim().inPlaneIndices();
    int zIdx = this.getSDim().outOfPlaneIndex();
    eField[pos[0]] = this.getAssign("E" + dim[0]);
    eField[pos[1]] = this.getAssign("E" + dim[1]);
    eField[zIdx] = "0";

    String[] bField = new String[3];
    bField[pos[0]] = "0";
    bField[pos[1]] = "0";
    bField[zIdx] = this.getAssign("B" + this.getSDim().getOutOfPlane());

    ParticleForce[] fa = { new ParticleForceEm(this, eField, bField) };
    return fa;
  }

  public boolean isBiasApplMode() {
    return false;
  }

  /**
   * Renaming applies only to GUI imports without warnings, with exactly one dependent variable,
   * from an axisymmetric model saved by an older version or an early build of the 3.4 version.
   */
  public String[] updateDim(Fem fem, String[] dim, String warnings, ModelImporter mi)
  {
    FlVersion version = mi.getMivalioVersion();
    FlStringList dimList = new FlStringList(dim);

    if ((warnings.equals("")) && (dimList.size() == 1) && (version != null) && ((version.isMivalio33OrOlder()) || ((version.isMivalio34()) && (version.build() < 289))) && (this.getSDim().isAxisymmetric()) && (mi.toGUI()))
    {
      this.oldDim = new FlHashMap();
      // Only index 0 is checked, because the guard above allows exactly one dependent variable.
      int[] indIndex = { 0 };
      for (int i = 0; i < indIndex.length; i++) {
        String origi = dimList.get(indIndex[i]);
        // Removing "dr" from the name gives the new variable name, and oldDim maps the new name
        // back to the old one; a name without "dr" is left unchanged and not recorded.
        String newdim = FlStringUtil.strReplace(origi, "dr", "");
        if (!newdim.equals(dimList.get(indIndex[i]))) {
          this.oldDim.put(newdim, dimList.get(indIndex[i]));
          dimList.set(indIndex[i], newdim);
        }
      }
    }
    return dimList.toArray();
  }

  public boolean updateAfterMeshextend(XFemImporter fi, String tag, Fem fem)
  {
    FlVersion version = fi.getMivalioVersion();
    // Uses the same version and axisymmetry test as updateDim, so the stored solution is rescaled
    // exactly for models whose variable was renamed there.
    if ((version != null) && (fi.toGUI()) && ((version.isMivalio33OrOlder()) || ((version.isMivalio34()) && (version.build() < 289))) && (this.getSDim().isAxisymmetric()))
    {
      try
      {
        XFem xFem = CoreUtil.getXFem();
        String[] od = this.getDim();
        // Replaces the solution of the first dependent variable with that variable multiplied by
        // the first space coordinate, through the command manager.
        FL.getCommandManager().execute(new UpdateSolutionCommand(2, xFem.getTag(), od[0], od[0] + "*" + this.getSDim().sDimCompute()[0]));
      }
      catch (FlException ex) {
        // A failed command is reported to the importer instead of stopping the import, and the
        // method returns false in both cases.
        fi.error(ex.getMessage());
      }
    }
    return false;
  }
}
