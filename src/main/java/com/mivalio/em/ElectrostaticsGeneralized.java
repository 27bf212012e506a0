/*
 * Sets up a generalized electrostatics application mode in coefficient form with the single
 * dependent variable V. Work is split by level index: sdim is the domain and sdim-1 the level
 * below it. Level 1 gets its own objects only in 3D, and the remaining level uses point objects.
 * applEqu, getEquTabs and getEquDescription all follow this split. The mode also supplies default
 * constants, 3D solver defaults, a navigator entry and a particle force built from field
 * components.
 */
package com.mivalio.em;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.NoDescription_EquDescr;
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
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlVersion;

public class ElectrostaticsGeneralized extends AcdcApplMode {

  public ElectrostaticsGeneralized(ApplModeArgs args) {
    super(args, args.frames.get(0).getNSDims());
  }

  public ElectrostaticsGeneralized(EmptyApplModeArgs mark) {
    super(mark, SDim.getNSDim(mark.sdimtype));
  }

  public String getName() { return "Electrostatics_Generalized"; }
  public String getForm() { return "coefficient"; }

  public int[] getEDims()
  {
    int nsd = getNSDims();
    // Lists every level from 0 up to the space dimension, so nsd 2 gives {0, 1, 2}.
    int[] ascInt = new int[nsd+1];
    for (int i = 0; i < nsd+1; i++)
      ascInt[i] = i;
    return ascInt;
  }
  public ElemInfo elemInfo()
  {
    return new FlPDE_ElemInfo();
  }
  public String defaultAbbrev()
  {
    return "emqv";
  }
  public ModNavNode[] getModNavNodes(int sdim, String type) {

    // A navigator node is offered only when FlVersion.isVersion() is false and the space is at
    // least 2D. 3D gets no image, axi2d gets the axisymmetric one, and other types get the planar
    // one.
    if (!FlVersion.isVersion() && sdim > 1) {
      GuiDefaults guid = new GuiDefaults();
      setSolverDefaults(guid, "lin", sdim);
      NewApplNode mnn = new NewApplNode(defaultApplProp(),
          "electrostatics_gen", "electrostatics_all",
          sdim == 3 ? null : (type.equals("axi2d") ?
                              "modnav_elstatgen_axi.gif" : "modnav_elstatgen.gif"),
                              "elstatgen_descr", 3);
      mnn.setGuiDefaults(guid);
      return new ModNavNode[] { mnn };
    }
    return new ModNavNode[] { };
  }

  public void setSolverDefaults(GuiDefaults guid, String form, int sdim)
  {
    // Only 3D sets solver defaults; in other dimensions guid is left as passed in.
    if (sdim == 3) {
      guid.setSolver(form);
      guid.setLinSolDefaults("cg", "amg", "auto");
    }
  }
  public String[] defaultDim(int sdim)
  {
    return new String[] { "V" };
  }
  public Variables defaultVar() {
    Variables vars = new Variables();
    vars.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
    vars.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
    vars.set("T", "1e-17", "Time_constant");
    vars.setDimension("epsilon0", "permittivity");
    vars.setDimension("mu0", "electric permeability");
    vars.setDimension("T", "time");
    return vars;
  }

  public ApplEqu[] applEqu(AppSpec args) {
    int sdim = getNSDims();
    // Indices are levels. The point object is stored last, so at index 0 it replaces anything
    // written there earlier, and level 1 gets an edge object only when sdim is 3.
    ApplEqu[] equ = new ApplEqu[sdim+1];
    equ[sdim] = new ElectrostaticsGeneralized_Equ(this, args);
    equ[sdim-1] = new ElectrostaticsGeneralized_Bnd(this, args);
    if (sdim == 3)
      equ[1]  = new ElectrostaticsGeneralized_Edg(this, args);
    equ[0] = new ElectrostaticsGeneralized_Pnt(this, args);

    return equ;
  }

  public AppSpec appSpec() {
    return new ElectrostaticsGeneralized_Spec(getNSDims(),
      getCoeffDims(getNSDims()));
  }

  public EquDlgTab[] getEquTabs(int equ, EquDlg edlg)
  {
    int sdim = getNSDims();
    String[] dims = getDim();
    EquDlgTab[] tabs;

    // Levels are matched in order, and the sdim-1 check comes before the 3D edge check, so in 2D
    // level 1 gets the boundary tab and in 3D the edge tab.
    if (equ == sdim)
    {
      tabs = new EquTab[3];
      tabs[0] = new ElectrostaticsGeneralizedEquTab(edlg, this);
      tabs[1] = new InitEquTab(edlg, this, dims);
      tabs[2] = new ElemEquTab(edlg, this, sdim);
    }
    else if (equ == sdim-1)
    {
      tabs = new EquTab[1];
      tabs[0] = new ElectrostaticsGeneralizedBndTab(edlg, this);
    }
    else if (sdim == 3 && equ == 1)
    {
      tabs = new EquTab[1];
      tabs[0] = new ElectrostaticsGeneralizedEdgTab(edlg, this);
    }
    else
    {
      tabs = new EquTab[1];
      tabs[0] = new ElectrostaticsGeneralizedPntTab(edlg, this);
    }
    return tabs;
  }

  public EquDescription getEquDescription(int equ, EquDlg edlg) {
    int sdim = getNSDims();
    // Only the domain and sdim-1 levels have descriptions; every other level gets
    // NoDescription_EquDescr.
    if(sdim == equ)
      return new ElectrostaticsGeneralized_EquDescr(this, edlg);
    else if (equ == sdim-1)
      return new ElectrostaticsGeneralized_BndDescr(this, edlg);
    else
      return new NoDescription_EquDescr();
  }

  public VarData varData(Fem fem, int[] matchInd, boolean userdef) {
    return new ElectricCurrentVarData(fem, this, userdef);
  }


  public boolean isBiasApplMode() { return false; }

  public ParticleForce[] getParticleForces() {

    int nSDim = getSDim().getNSDims();
    String[] axial = getSDim().sDimCompute();

    // Components are placed by index: the two in-plane slots take the first two field components.
    // The out-of-plane slot starts as "0" and is replaced by the third component only in 3D.
    String[] forceExpr = new String[3];

    int[] inPlaneInd = getSDim().inPlaneIndices();
    int outOfPlaneInd = getSDim().outOfPlaneIndex();

    forceExpr[inPlaneInd[0]] = getAssign("E" + axial[0]);
    forceExpr[inPlaneInd[1]] = getAssign("E" + axial[1]);
    forceExpr[outOfPlaneInd] = "0";

    if (nSDim == 3) {
      forceExpr[outOfPlaneInd] = getAssign("E" + axial[2]);
    }

    ParticleForce[] force = new ParticleForce[1];
    force[0] = new ParticleForceEm(this, forceExpr, null);

    return force;
  }

  public Elem[] elemCompute(Fem fem, int[] equInd) {
    return new Elem[0];
  }

}
