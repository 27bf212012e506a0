/*
 * Defines a DC conductive-media application mode for the ACDC and MEMS modules. It builds the
 * equation objects, dialog tabs, descriptions and variable data for each entity dimension. The
 * full constructor installs biasing maps, and the empty-args constructor does not. getModNavNodes
 * builds model navigator entries for 2D and 3D, and hands the electrothermal Joule heating entries
 * to the static addMultiphysicsNodes, which chooses its heat and conductive-media modes by license
 * and suite. elemCompute puts a point coupling variable before the superclass elements, and
 * setPortInfo creates a port matrix equation once and caches it.
 */
package com.mivalio.em;

import com.mivalio.api.ConductiveMediaDC;
import com.mivalio.api.ConductiveMediaDCBndTab;
import com.mivalio.api.ConductiveMediaDCEdgTab;
import com.mivalio.api.ConductiveMediaDCEquTab;
import com.mivalio.api.ConductiveMediaDCPntTab;
import com.mivalio.api.ConductiveMediaDC_Bnd;
import com.mivalio.api.ConductiveMediaDC_BndDescr;
import com.mivalio.api.ConductiveMediaDC_Edg;
import com.mivalio.api.ConductiveMediaDC_Equ;
import com.mivalio.api.ConductiveMediaDC_EquDescr;
import com.mivalio.api.ConductiveMediaDC_Pnt;
import com.mivalio.api.ConductiveMediaDC_Spec;
import com.mivalio.api.ConductiveMediaDC_VarData;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.HeatTransfer;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.JouleHeatCpl;
import com.mivalio.api.NoDescription_EquDescr;
import com.mivalio.api.QuasiStatics;
import com.mivalio.api.QuasiStaticsPortTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.ParticleForce;
import com.mivalio.api.client.ParticleForceEm;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Conductive Media DC application mode
 */
public class EmConductiveMediaDC extends AcdcApplMode {

  /**
   * The space dimension count comes from the first frame, so amArgs.frames must hold at least one
   * frame.
   */
  public EmConductiveMediaDC(ApplModeArgs amArgs) {
    super(amArgs, amArgs.frames.get(0).getNSDims());
    // Each biasing map ties a variable name to the name list it is biased with; getOverrideMap has no
    // entries.
    setBiasing(new AcdcBase(this) {
      // Each call builds a new map, so a caller that changes the returned map does not affect
      // later calls.
      public HashMap getBaseMap() {
        HashMap transMap = new HashMap();
        transMap.put("J", computeNames);
        return transMap;
      }

      public HashMap getExtraMap() {
        HashMap transMap = new HashMap();
        transMap.put("Qj", blankNames);
        return transMap;
      }

      public HashMap getCoupledMap() {
        HashMap transMap = new HashMap();
        transMap.put("sigma", pairNames);
        // The thickness "d" is biased only in 2D, so 3D and axisymmetric cases map only "sigma".
        if (is2D)
          transMap.put("d", blankNames);
        return transMap;
      }

      public HashMap getOverrideMap() {
        return new HashMap();
      }

    });

  }

  /**
   * Used where a mode is built without frames, as in addMultiphysicsNodes. It installs no biasing
   * maps.
   */
  public EmConductiveMediaDC(EmptyApplModeArgs amArgs) {
    super(amArgs, SDim.getNSDim(amArgs.sdimtype));
  }

  public String getName() {
    return "Conductive_Media_DC";
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  public String defaultAbbrev() {
    return "emdc";
  }

  /**
   * The index is ignored: every dimension has the single dependent variable "V".
   */
  public String[] defaultDim(int i) {
    String[] s = new String[1];
    s[0] = "V";
    return s;
  }

  public ApplProp[] defaultApplProp() {
    ApplProp[] prop = new ApplProp[1];
    prop[0] = new ApplProp("input", "Input_property", new String[] {"V", "I", "J"},
                           new String[] {"Forced_voltage",
                           "Fixed_current",
                           "Fixed_current_density"}, "V") {
      public boolean isVisible() {
        return false;
      }

    };
    return prop;
  }

  public String[] getModules() {
    return new String[] {"ACDC", "MEMS"};
  }

  /**
   * Returns no nodes for 1D. For 2D it returns the conductive-media node, the MEMS node and the
   * electrothermal group with its three Joule heating nodes. 3D adds a quasi-statics node with DC
   * bias. In 3D the image argument is null, and "axi2d" selects the axisymmetric picture.
   */
  public ModNavNode[] getModNavNodes(int sdim, String modNode) {
    if (sdim>1) {
      ArrayList nodeArray = new ArrayList();
      GuiDefaults sd;
      sd = new GuiDefaults();
      // This three-argument call uses cg with amg for "stationary". In 3D that sets linear solver
      // defaults; in 2D only the analysis type is set. The same sd is reused for the DC bias node.
      setSolverDefaults(sd, "stationary", sdim);
      NewApplNode n = new NewApplNode(defaultApplProp(), "condmediaDC",
                                      "electrostatics_all",
                                      sdim==3 ? null :
                                      modNode.equals("axi2d") ?
                                      "modnav_condmediadc_axi.png" :
                                      "modnav_condmediadc.png", "condmedia_descr", 5);
      n.setGuiDefaults(sd);
      nodeArray.add(n);
      
      n = new NewApplNode(defaultApplProp(), "MEMScondmediaDC",
                          "mems_electromagnetics",
                          sdim==3 ? null :
                          modNode.equals("axi2d") ?
                          "modnav_condmediadc_axi.png" :
                          "modnav_condmediadc.png", "condmedia_descr", 1);
      n.setGuiDefaults(sd);
      nodeArray.add(n);

      GuiDefaults sdT = new GuiDefaults();
      GuiDefaults sdS = new GuiDefaults();
      // Both the stationary and transient Joule heating defaults use gmres with gmg instead of the
      // cg/amg pair used above.
      setSolverDefaults(sdS, "stationary", sdim, "gmres", "gmg");
      setSolverDefaults(sdT, "time", sdim, "gmres", "gmg");

      addMultiphysicsNodes(modNode, sdT, sdS, nodeArray, "acdc_", "acdcmodule");

      if (sdim == 3) {
        // Mixed mode: the harmonic quasi-statics biased by this mode
        EmptyApplModeArgs ama = new EmptyApplModeArgs();
        // sdimtype is the position of modNode in the short space-dimension type names, not a
        // dimension count.
        ama.sdimtype = FlStringUtil.indexOf(SDim.sDimTypesShort, modNode);
        QuasiStatics qs = new QuasiStatics(ama);
        n = new MultiphysicsNode(new AcdcCoupling(this, qs, modNode), new String[] {"ACDC", "ACDC"},
                                 new ApplProp[][] {defaultApplProp(), qs.defaultApplProp()}, "quasistatics_dcbias",
                                 "qsmagnetic", "Quasi-Statics_with_DC_Bias", null, "quasistatics_dcbias_descr", 4);
        n.setGuiDefaults(sd);
        nodeArray.add(n);
      }

      ModNavNode[] navNodes = new ModNavNode[nodeArray.size()];
      nodeArray.toArray(navNodes);
      return navNodes;
    } else {
      return new ModNavNode[0];
    }
  }

  /**
   * Appends four nodes in a fixed order: the electrothermal group, then the Joule heating node,
   * then its steady-state and transient children. The children name tagPrefix + "jouleheating" as
   * their parent, so the group must be added before them. All three nodes share one coupling
   * object.
   */
  public static void addMultiphysicsNodes(String modNode, GuiDefaults sdT,
                                          GuiDefaults sdS,
                                          ArrayList nodeArray, String tagPrefix,
                                          String suiteName) {
    // This value is an index into the short space-dimension type names and is passed as sdimtype.
    // It is not a number of dimensions.
    int sdim = FlStringUtil.indexOf(SDim.sDimTypesShort, modNode);
    ApplMode ht;
    ApplMode emdc;
    ApplProp[] htApplProp;
    ApplProp[] htTimeApplProp;
    EmptyApplModeArgs ama = new EmptyApplModeArgs();
    ama.sdimtype = sdim;
    String modStr = tagPrefix + "electrothermalgroup";
    String hts = null, emdcs = null;
    // GeneralHeat is used only with an HT license and outside the "mivalio" suite; otherwise hts
    // stays null.
    if (ApplMode.hasLicenseFor("HT") && !suiteName.equals("mivalio")) {
      GeneralHeat generalHeat = new GeneralHeat(ama);
      htApplProp = generalHeat.ApplProp("static");
      htTimeApplProp = generalHeat.ApplProp("time");
      hts = "HT";
      ht = generalHeat;
    } else {
      HeatTransfer heatTransfer = new HeatTransfer(ama);
      htApplProp = heatTransfer.ApplProp("static");
      htTimeApplProp = heatTransfer.ApplProp("time");
      ht = heatTransfer;
    }
    // License order matters: ACDC wins over MEMS, and with neither (or in "mivalio") the base
    // ConductiveMediaDC is used and emdcs stays null.
    if (suiteName.equals("mivalio")) {
      emdc = new ConductiveMediaDC(ama);
    } else {
      if (ApplMode.hasLicenseFor("ACDC")) {
        emdc = new EmConductiveMediaDC(ama);
        emdcs = "ACDC";
      } else {
        if (ApplMode.hasLicenseFor("MEMS")) {
          emdc = new EmConductiveMediaDC(ama);
          emdcs = "MEMS";
        } else {
          emdc = new ConductiveMediaDC(ama);
        }
      }
    }
    nodeArray.add(new GroupNode(modStr,
                                suiteName,
                                "Electro_Thermal_Interaction", null,
                                "electrothermal_descr", -1));
    // One coupling between the chosen conductive-media and heat modes is shared by the three Joule
    // heating nodes below.
    JouleHeatCpl jCpl = new JouleHeatCpl(emdc, ht, modNode);

    // The license array may hold null entries when the base HeatTransfer or ConductiveMediaDC
    // modes were chosen above.
    NewApplNode joule = new MultiphysicsNode(jCpl, new String[] {hts, emdcs},
                                             new ApplProp[][] {htApplProp,
                                             emdc.defaultApplProp()},
                                             tagPrefix + "jouleheating", modStr,
            "Joule_Heating", null, "jouleheating_descr", 0);
    joule.setGuiDefaults(sdS);
    nodeArray.add(joule);

    MultiphysicsNode jStat = new MultiphysicsNode(jCpl, new String[] {hts, emdcs},
        new ApplProp[][] {htApplProp, emdc.defaultApplProp()},
                                                  tagPrefix + "jouleheating_stat",
                                                  tagPrefix + "jouleheating",
                                                  "Steady-state_analysis", null,
        "jouleheating_stat_descr", 0);

    jStat.setGuiDefaults(sdS);
    nodeArray.add(jStat);

    // The transient node differs from the steady-state one only in using the heat mode's "time"
    // properties and the sdT solver defaults.
    NewApplNode jTrans = new MultiphysicsNode(jCpl, new String[] {hts, emdcs},
            new ApplProp[][] {htTimeApplProp, emdc.defaultApplProp()},
        tagPrefix + "jouleheating_time", tagPrefix + "jouleheating", "Transient_analysis", null,
        "jouleheating_time_descr", 0);
    jTrans.setGuiDefaults(sdT);
    nodeArray.add(jTrans);
  }

  /**
   * "nonlin" keeps the superclass defaults; every other analysis type gets cg with amg through the
   * five-argument overload.
   */
  public void setSolverDefaults(GuiDefaults sd, String an, int sdim) {
    if (an.equals("nonlin")) {
      super.setSolverDefaults(sd, an, sdim);
    } else {
      setSolverDefaults(sd, an, sdim, "cg", "amg");
    }
  }

  /**
   * The solver and preconditioner are applied only in 3D, together with automatic multigrid
   * settings. For other dimensions only the analysis type is recorded.
   */
  public void setSolverDefaults(GuiDefaults sd, String an, int sdim, String solver,
                                String precond) {
    sd.setSolver(an);
    if (sdim==3) {
      sd.setLinSolDefaults(solver, precond, "auto");
      sd.getSolverDefaults().init("mgauto", "anyshape");
    }
  }

  
  /**
   * The array is indexed by entity dimension. Example for 2D: length 3, with [2] subdomain, [1]
   * boundary and [0] point. For 3D: length 4, and edges fill [1].
   */
  public ApplEqu[] applEqu(AppSpec appSpec) {

    int sdims = getNSDims();
    ApplEqu[] ae = new ApplEqu[sdims+1];

    ae[sdims] = new ConductiveMediaDC_Equ(this, appSpec);
    ae[sdims-1] = new ConductiveMediaDC_Bnd(this, appSpec);
    if (sdims==3) {
      ae[1] = new ConductiveMediaDC_Edg(this, appSpec);
    }
    ae[0] = new ConductiveMediaDC_Pnt(this, appSpec);

    return ae;
  }

  public AppSpec appSpec() {
    return new ConductiveMediaDC_Spec(this, getNSDims(), getCoeffDims(getNSDims()));
  }

  /**
   * Subdomain example: a module mode gets 4 tabs [equation, scaling, init, element], otherwise 3
   * [equation, init, element]. Init and element always take the last two slots. Boundaries get a
   * port tab only in module mode.
   */
  public EquDlgTab[] getEquTabs(int sdIndex, EquDlg eqDlg) {
    int sdim = getNSDims();
    String[] dim = getDim();
    EquTab[] eqTabA;
    if (sdIndex==sdim) { // subdomain
      eqTabA = new EquTab[isModule() ? 4 : 3];
      eqTabA[0] = new ConductiveMediaDCEquTab(eqDlg, this);
      if (isModule()) {
        eqTabA[1] = new ScalingTab(eqDlg, this, "map_tab", "Infinite_element", "",
                                   "Infinite_element");
      }
      eqTabA[eqTabA.length - 2] = new InitEquTab(eqDlg, this, dim);
      eqTabA[eqTabA.length - 1] = new ElemEquTab(eqDlg, this, sdim);
    } else if (sdIndex==sdim-1) {  // bnd
      eqTabA = new EquTab[isModule() ? 2 : 1];
      eqTabA[0] = new ConductiveMediaDCBndTab(eqDlg, this);
      if (isModule()) {
        eqTabA[1] = new QuasiStaticsPortTab(eqDlg, this);
      }
    } else if (sdim==3 && sdIndex==1) { // edg
      eqTabA = new EquTab[1];
      eqTabA[0] = new ConductiveMediaDCEdgTab(eqDlg, this);
    } else {
      eqTabA = new EquTab[1];
      eqTabA[0] = new ConductiveMediaDCPntTab(eqDlg, this);
    }
    return eqTabA;
  }

  /**
   * Only subdomains and boundaries have real descriptions; edges and points get an empty one.
   */
  public EquDescription getEquDescription(int sdIndex, EquDlg eqDlg) {
    int sdim = getNSDims();
    if (sdim==sdIndex) {  // subdomain
      return new ConductiveMediaDC_EquDescr(this, eqDlg);
    } else if (sdIndex == sdim - 1) {  // bnd
      return new ConductiveMediaDC_BndDescr(this, eqDlg);
    } else {
      return new NoDescription_EquDescr();
    }
  }

  public VarData varData(Fem fem, int[] varEqu, boolean shape) throws FlException {
    return new ConductiveMediaDC_VarData(fem, this, shape);
  }

  /**
   * The "dVol" point coupling variable is added only when the subdomain equation covers at least
   * one subdomain. It comes before the superclass elements in the returned array.
   */
  public Elem[] elemCompute(Fem fem, int[] isGeom) throws FlException {
    ArrayList cplList = new ArrayList();
    if (fem.getEqu(getNSDims()).getInd().length > 0) {
      cplList.add(Em_Util.getPointCoeffCplVariable(fem, this, "dVol"));
    }

    Elem[] els = super.elemCompute(fem, isGeom);

    for (int i = 0; i<els.length; i++) {
      cplList.add(els[i]);
    }
    Elem[] l = new Elem[cplList.size()];
    cplList.toArray(l);
    return l;
  }
  
  /**
   * Builds a three-component field list in global axis order. The in-plane slots take the assigned
   * E-component names, and the out-of-plane slot is "0" in 2D. Example for 3D: all three slots
   * take assigned names.
   */
  public ParticleForce[] getParticleForces() {
    int nsd = getSDim().getNSDims();
    String[] dim = getSDim().sDimCompute();
    String[] efldList = new String[3];
    int[] inPlane = getSDim().inPlaneIndices();
    int outPlane = getSDim().outOfPlaneIndex();

    efldList[inPlane[0]] = getAssign("E" + dim[0]);
    efldList[inPlane[1]] = getAssign("E" + dim[1]);
    efldList[outPlane] = "0";
    if (nsd == 3) {
      efldList[outPlane] = getAssign("E" + dim[2]);
    }
    
    return new ParticleForce[] {
        new ParticleForceEm(this, efldList, null)};
  }

  /**
   * Only when the sigrel entry for this index reads exactly "res0" is the mode's assigned "T"
   * returned. A missing sigrel or any other value falls back to the superclass.
   */
  public String getTemperatureName(int index, Equ equ) {
    // Handle the case when the resistivity has temperature dependence:
    Coeff sigrel = equ.get("sigrel");
    if (sigrel!=null) {
      String ssigrel = sigrel.get(index).getPlain(0, 0);
      if (ssigrel.equals("res0")) {
        return getAssign("T");
      }
    }
    return super.getTemperatureName(index, equ); 
  }

  /**
   * The port equation is created on the first call and cached. Later calls return the same object
   * even if a different fem is passed.
   */
  public PortEquation setPortInfo(Fem fem) {
    if (portInfo == null) {
      portInfo = new GlobalPortMatrixEqu(fem, this);
    }
    return portInfo;
  }

}
