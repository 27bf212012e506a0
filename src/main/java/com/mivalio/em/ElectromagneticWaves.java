/*
 * An electromagnetic-wave application mode that reads its "analysis" and "solvefor" properties to
 * pick one of seven formulation codes. The code then drives the dependent-variable names, default
 * constants, dialog tabs, far-field elements and boundary-condition conversions.
 * getEquationFormulation is the hub, and almost every method branches on what it returns. The
 * model-navigator entries, including electro-thermal multiphysics nodes, are built only for 3D.
 * appl2Fem and fixInvalidTypes store the model's application modes in a field that
 * findApplByAbbrev searches, so one of them must run before any lookup. The import hooks rework
 * dimension lists, submodes, variables and shape expressions from models saved by older versions.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemDefaultProp;
import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.HeatTransfer;
import com.mivalio.api.NoDescription_EquDescr;
import com.mivalio.api.WeakConstrProp;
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
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most behaviour branches on the formulation code rather than on a subclass, so adding a
 * formulation means touching each predicate, each dimension layout and the boundary-conversion
 * tables.
 */
public class ElectromagneticWaves extends RfApplMode {
  /**
   * These are the formulation codes that formulationFrom returns. Each is* predicate below
   * compares against them, so a new code must be added to every predicate that should accept it.
   */
  public static final String E_HARM = "HaE";
  public static final String E_EIG = "EigE";
  public static final String H_HARM = "HaH";
  public static final String H_EIG = "EigH";
  public static final String TIME = "Time";
  public static final String E_SC = "ScE";
  public static final String H_SC = "ScH";
  
  /**
   * Null until appl2Fem or fixInvalidTypes stores the model's modes here. findApplByAbbrev reads
   * its length directly, so calling it first throws a NullPointerException.
   */
  private ApplMode[] apps;

  public ElectromagneticWaves(ApplModeArgs args) {
    // The space-dimension count comes from the first frame of the arguments, so the arguments must
    // hold at least one frame.
    super(args, args.frames.get(0).getNSDims());
  }
  
  public ElectromagneticWaves(EmptyApplModeArgs args) {
    super(args, SDim.getNSDim(args.sdimtype));
  }
  
  /**
   * True for E and H harmonic and for both scattering codes. Eigen and time formulations give
   * false.
   */
  public boolean isHarmonic() {
    return getEquationFormulation().equals(E_HARM) || getEquationFormulation().equals(H_HARM)
            || getEquationFormulation().equals(E_SC) || getEquationFormulation().equals(H_SC);
  }
  
  public boolean isTime() {
    return getEquationFormulation().equals(TIME);
  }
  
  public boolean isScattering() {
    return getEquationFormulation().equals(E_SC) || getEquationFormulation().equals(H_SC);
  }
  
  public boolean isEigen() {
    return getEquationFormulation().equals(E_EIG) || getEquationFormulation().equals(H_EIG);
  }
  
  /**
   * Scattering in E counts as an E-field formulation, while the time formulation belongs to
   * neither isEfield nor isHfield.
   */
  public boolean isEfield() {
    return getEquationFormulation().equals(E_EIG) || getEquationFormulation().equals(E_HARM)
            || getEquationFormulation().equals(E_SC);
  }

  public boolean isHfield() {
    return getEquationFormulation().equals(H_EIG) || getEquationFormulation().equals(H_HARM)
            || getEquationFormulation().equals(H_SC);
  }

  public String getName() {
    return "Electromagnetic_Waves";
  }

  public String getForm() {
    return "coefficient";
  }

  /**
   * For H eigen and H scattering, returns only the two top levels; every other code gets three.
   * Example with sdim 3: H_EIG gives {2,3}, and E_HARM gives {1,2,3}.
   */
  public int[] getEquDlgDims() {
    String form = getEquationFormulation();
    int sdim = getNSDims();
    if (form.equals(H_EIG) || form.equals(H_SC)) {
      int[] dims = new int[2];
      dims[0] = sdim-1;
      dims[1] = sdim;
      return dims;
    }
    int[] dims = new int[3];
    dims[0] = sdim-2;
    dims[1] = sdim-1;
    dims[2] = sdim;
    return dims;
  }

  public ApplProp[] defaultApplProp() {
    return harmonicEProps();
  }

  /**
   * The first list entry must stay the analysis property, because the disableProp calls cast
   * element 0. Each rule hides properties for one analysis value. "trans" hides solvefor, eigtype,
   * inputvar and divcond, and "eigen" also blocks the ESC and HSC solvefor values, so scattering
   * cannot combine with eigen analysis.
   */
  private ApplProp[] buildProps(String analysis,String solvefor) {
    ArrayList props = new ArrayList();
    props.add(new AnalysisTypeProp2(analysis));
    props.add(new SolveForProp(solvefor));
    props.add(new WaveSpecProp());
    props.add(new EigTypeProp(
      new String[]{"lambda","freq"},
      new String[]{"Eigenvalue","Eigenfrequency"},
      "freq"));
    ((ApplProp)props.get(0)).disableProp("trans",
            new String[]{"solvefor","eigtype","inputvar","divcond"});
    ((ApplProp)props.get(0)).disableProp("eigen",
            new String[]{"inputvar"});
    ((ApplProp)props.get(0)).disableProp("harmonic",
            new String[]{"eigtype"});
    ((ApplProp)props.get(0)).disableProp("eigen",
            "solvefor",
            new String[]{"ESC","HSC"});
    // Added after the disable rules, yet still hidden under "trans" through its key "divcond" in
    // the rule above.
    props.add(new DivergenceCondProp());
    ApplProp[] p = new ApplProp[props.size()];
    props.toArray(p);
    return p;
  }
  
  /**
   * The four wrappers below differ only in the starting analysis and solvefor values they pass to
   * buildProps.
   */
  private ApplProp[] harmonicEProps() {
    return buildProps("harmonic","E");
  }

  private ApplProp[] eigenEProps() {
    return buildProps("eigen","E");
  }

  private ApplProp[] transEProps() {
    return buildProps("trans","E");
  }

  private ApplProp[] harmonicScProps() {
    return buildProps("harmonic","ESC");
  }

  public ApplProp getAnalysisProp() {
    return getProp("analysis");
  }
  
  /**
   * The constraint shape is built for the level one below the top space dimension.
   */
  protected WeakConstrProp getWeakConstrProp() {
    return new CurlShapeElem(new int[]{getSDimMax()-1},this);
  }

  /**
   * Returns the generic eigenvalue labels when eigtype is "lambda" or the formulation is E or H
   * harmonic or time. Otherwise it returns eigenfrequency labels that carry this mode's assigned
   * names for nu and nuinv; the scattering codes therefore also take this branch unless eigtype is
   * "lambda".
   */
  public String[] getLambdaInfo() {
    ApplProp eigtype = getProp("eigtype");
    String form = getEquationFormulation();
    if (eigtype.equals("lambda")
        || form.equals(E_HARM)
        || form.equals(H_HARM)
        || form.equals(TIME))
      return EigTypeProp.EIGVALUE_LAMBDAINFO;
    else
      return new String[]{"Eigenfrequency","Eigenfrequency",
        getAssign("nu"),getAssign("nuinv")};
  }
  
  /**
   * Only a 3D geometry yields navigator nodes; any other sdim returns an empty array. Nodes are
   * added in the order general, harmonic, eigen, transient and scattering, followed by the heating
   * group.
   */
  public ModNavNode[] getModNavNodes(int sdim,String discr) {
    if (sdim==3) {
      ArrayList l = new ArrayList();
      GuiDefaults lg = new GuiDefaults();
      lg.setSolver("eig");
      // setSolver must come before initSolverDefaults, which picks the linear solver by reading
      // getSolver.
      initSolverDefaults(lg);
      NewApplNode neig = new NewApplNode(
        eigenEProps(),
        "em_waves_eigen","em_waves",
        "Eigenfrequency_analysis",null,
        "emwaves_eigen_descr");
      neig.setGuiDefaults(lg);

      GuiDefaults td = new GuiDefaults();
      td.setSolver("time");
      initSolverDefaults(td);
      NewApplNode nft = new NewApplNode(
          transEProps(),
        "em_waves_time","em_waves",
        "Transient_analysis",null,
        "emwaves_trans_descr");
      nft.setGuiDefaults(td);

      GuiDefaults defaults = new GuiDefaults();
      initSolverDefaults(defaults);
      // This is the only node whose parent is "rfmodule", and the sub-nodes name its id "em_waves"
      // as their parent, so that id must stay in step with them.
      NewApplNode rfnode = new NewApplNode(harmonicEProps(),"em_waves","rfmodule",
          "Electromagnetic_Waves",null,"emwaves_descr",1);
      NewApplNode harmTime = new NewApplNode(
          harmonicEProps(),
            "em_waves_harm","em_waves",
            "Harmonic_propagation",null,
            "emwaves_harm_descr");
      rfnode.setGuiDefaults(defaults);
      harmTime.setGuiDefaults(defaults);
      NewApplNode scattering = new NewApplNode(
          harmonicScProps(),
            "em_waves_scatter","em_waves",
            "Scattered_harmonic_propagation",null,
            "emwaves_scatter_descr");
      scattering.setGuiDefaults(defaults);
      l.add(rfnode);
      l.add(harmTime);
      l.add(neig);
      l.add(nft);
      l.add(scattering);
      
      // The time-solver defaults go to the transient heating node and the plain defaults to the
      // steady nodes.
      addHeatingNodes(discr,td,defaults,l);
      ModNavNode[] e = new ModNavNode[l.size()];
      l.toArray(e);
      return e;
    }
    else
      return new ModNavNode[0];
  }
  
  /**
   * Builds a heat mode for the same geometry type, found by looking up discr in
   * SDim.sDimTypesShort. With an "HT" licence it uses GeneralHeat and the short name "HT".
   * Otherwise it uses HeatTransfer, and shortHT stays null. A group node comes first, then three
   * multiphysics nodes that all share one coupling object.
   */
  private void addHeatingNodes(String discr, GuiDefaults heatTrans0, GuiDefaults rf0, ArrayList l) {
    ApplProp[] staticHT, timeHT;
    ApplMode ht = null;
    int sdim = FlStringUtil.indexOf(SDim.sDimTypesShort,discr);
    EmptyApplModeArgs args = new EmptyApplModeArgs();
    args.sdimtype = sdim;
    String shortHT = null;
    // Both branches ask the heat mode for "static" and "time" property sets; only the class and
    // shortHT differ.
    if(ApplMode.hasLicenseFor("HT")){
      GeneralHeat temp = new GeneralHeat(args);
      staticHT = temp.ApplProp("static");
      timeHT = temp.ApplProp("time");
      ht = temp;
      shortHT = "HT";
    } else {
      HeatTransfer temp = new HeatTransfer(args);
      staticHT = temp.ApplProp("static");
      timeHT = temp.ApplProp("time");
      ht = temp;
    }
    l.add(new GroupNode("rf_electrothermalgroup","rfmodule",
        "Electro_Thermal_Interaction",null,"electrothermal_descr",-1));
    // One coupling instance serves all three heating nodes.
    EmElemCoupling coupling = new EmElemCoupling(this,ht,discr);
    // The name array pairs the heat mode's short name with "RF"; without the licence its first
    // entry is null.
    NewApplNode newNode =  new MultiphysicsNode(coupling,new String[]{shortHT,"RF"},
        new ApplProp[][]{staticHT,harmonicEProps()},
        "microwaveheating","rf_electrothermalgroup",
        "Microwave_Heating",null,"microwaveheating_descr",0);
    newNode.setGuiDefaults(rf0);
    l.add(newNode);
    // The steady and transient sub-nodes use "microwaveheating", the id of the node just added, as
    // their parent.
    newNode=new MultiphysicsNode(coupling,new String[]{shortHT,"RF"},
        new ApplProp[][]{staticHT,harmonicEProps()},
        "microwaveheating_harmstat","microwaveheating",
        "Steady-state_analysis",null,"microwaveheating_harmstat_descr",0);
    newNode.setGuiDefaults(rf0);
    l.add(newNode);
    newNode= new MultiphysicsNode(coupling,new String[]{shortHT,"RF"},
        new ApplProp[][]{timeHT,harmonicEProps()},
        "microwaveheating_harmtime","microwaveheating",
        "Transient_analysis",null,"microwaveheating_harmtime_descr",0);
    newNode.setGuiDefaults(heatTrans0);
    l.add(newNode);
  }

  /**
   * The coarse solver is SPOOLES on macOS and PARDISO elsewhere. An "eig" solver also uses that
   * direct solver as its linear solver, while every other solver type gets GMRES. Both cases use
   * geometric multigrid. The remaining smoother, relaxation and time-stepping settings are the
   * same for all solver types.
   */
  private void initSolverDefaults(GuiDefaults defaults) {
    boolean macOSX = FlNativeUtil.isMacOSX();
    String solvername = macOSX ? "spooles" : "pardiso";
    if (defaults.getSolver().equals("eig"))
      defaults.setLinSolDefaults(solvername,"gmg", null);
    else
      defaults.setLinSolDefaults("gmres","gmg", null);
    defaults.getSolverDefaults().init("conjugate","off");
    defaults.getSolverDefaults().init("mgauto","shape");
    defaults.getSolverDefaults().init("presmooth","sorvec");
    defaults.getSolverDefaults().init("postsmooth","soruvec");
    defaults.getSolverDefaults().init("prefuntype","right");
    defaults.getSolverDefaults().init("csolver",solvername);
    defaults.getSolverDefaults().init("maxorder","2");
    defaults.getSolverDefaults().init("toutcomp","on");
    defaults.getSolverDefaults().init("odesolver","genalpha");
    defaults.getSolverDefaults().init("complexfun","on");
    defaults.getSolverDefaults().init("seconditer","2");
    defaults.getSolverDefaults().init("vankavars","psi");
    defaults.getSolverDefaults().init("relax","1.0");
    defaults.getSolverDefaults().init("iter","2");
    defaults.getSolverDefaults().init("vankasolv","direct");
    defaults.getSolverDefaults().init("vankarelax","0.9");
  }
  
  /**
   * Picks a base of "E" for E harmonic or eigen, "A" for time and "H" otherwise; the scattering
   * codes switch it to "scE" or "scH". The base is joined to each coordinate name, and "psi" is
   * appended. Example: with coordinates x, y, z and E_SC the result is scEx, scEy, scEz, psi.
   */
  public String[] defaultDim(int rank) {
    String[] sdim = getSDim().sDimCompute();
    String[] s = new String[sdim.length+1];
    String form = getEquationFormulation();
    boolean scatter = form.equals(E_SC) || form.equals(H_SC);
    String base = (form.equals(E_HARM) || form.equals(E_EIG)) ? "E"
            : (form.equals(TIME)) ? "A" : "H";
    if (scatter)
      base = (form.equals(E_SC)) ? "scE" : "scH";

    for (int i = 0; i<sdim.length; i++) {
      s[i] = base + sdim[i];
    }
    s[sdim.length] = "psi";
    return s;
  }
  
  /**
   * Every coefficient reports four dimensions, whatever index is asked.
   */
  public int defaultCoeffDims() {
    return 4;
  }

  public int getCoeffDims(int i) {
    return 4;
  }
  
  /**
   * Fills a fixed 16-slot layout: slots 0-2 E, 3-5 H, 6-8 A, 9-11 scE, 12-14 scH, and 15 the entry
   * at s[dim.length], the "psi" position from defaultDim. curr points at the group that belongs to
   * the current formulation, and that group takes the names in s. Every other group gets generated
   * names. Example with H_HARM: curr is 3, so s fills slots 3-5 and slots 0-2 become E components.
   * The scattering codes write plain "E" or "H" names into slots 0-2 or 3-5 instead.
   */
  public String[] addDimVars(String[] s) {
    String[] allS = new String[16];
    String form = getEquationFormulation();
    boolean harmonic = (form.equals(E_HARM)||form.equals(E_EIG)||form.equals(E_SC)); 
    boolean time = form.equals(TIME); 
    String baseE = harmonic ? "H" : "E";
    String baseA = time ? "H" : "A"; 
    int curr = form.equals(E_SC) ? 9 : harmonic ? 0 : time ? 6 : form.equals(H_SC) ? 12 : 3;
    int harmIdx = harmonic ? 3 : 0;
    int timeIdx = time ? 3 : 6;
    int scEIdx = form.equals(E_SC) ? 0 : 9;
    int scHIdx = form.equals(H_SC) ? 3 : 12;
    String[] dim = getSDim().sDimCompute();
    // The loop assumes three coordinate names and at least four entries in s.
    for (int i = 0; i<3; i++,curr++) {
      allS[curr] = s[i];
      allS[harmIdx] = baseE+dim[i];
      allS[timeIdx] = baseA+dim[i];
      allS[scEIdx] = (form.equals(E_SC) ? "E" : "scE")+dim[i];
      allS[scHIdx] = (form.equals(H_SC) ? "H" : "scH")+dim[i];
      harmIdx++;timeIdx++;scEIdx++;scHIdx++;
    }
    allS[allS.length-1] = s[dim.length];
    return allS;
  }
    
  public int[] getWeakDimList() {
    // One entry per slot of the addDimVars layout: -1, -2, -3 for each three-component group and 0
    // for the final slot.
    int[] i = new int[]{-1,-2,-3,-1,-2,-3,-1,-2,-3,-1,-2,-3,-1,-2,-3,0};
    return i;
  }

  public ElemInfo elemInfo() {
    return new VectorPdeElemInfo();
  }
  
  protected ElemDefaultProp getElemDefaultProp(ElemInfo info, String iso) {
    // Records the imported shape function as given. When the importer targets the GUI, it maps
    // "vec" in any letter case to "Vec1"; otherwise it keeps the name unchanged.
    return new BackComp_ElemDefaultProp((BackComp_ElemInfo)info,iso){
      protected String updateValues(XFemImporter importer, String shapefnc) {
        setImportValue(shapefnc);
        return importer.toGUI() && shapefnc.toLowerCase().equals("vec")
            ? "Vec1" : shapefnc;
      }
    };
  }

  public String defaultAbbrev() {
    return "rfw";
  }

  /**
   * epsilon0 and mu0 are always defined. The harmonic and scattering codes add either the
   * frequency nu (1e9) or the wavelength lambda0 (0.3), depending on isNuInput. E_HARM and E_SC
   * define an incident E field whose first component is exp(-j*k0*third coordinate) and whose
   * other components are 0; H_HARM and H_SC do the same for H.
   */
  public Variables defaultVar() {
    String[] dim = getSDim().sDimCompute();
    Variables vars = new Variables();
    vars.set("epsilon0","8.854187817e-12","Permittivity_of_vacuum");
    vars.set("mu0","4*pi*1e-7","Permeability_of_vacuum");
    vars.setDimension("epsilon0","permittivity");
    vars.setDimension("mu0","electric permeability");
    String form = getEquationFormulation();
    if (form.equals(E_HARM) || form.equals(H_HARM) 
            || form.equals(E_SC) || form.equals(H_SC)) {
      if (isNuInput()) {
        vars.set("nu","1e9","Frequency");
        vars.setDimension("nu","frequency");
      }
      else {
        vars.set("lambda0","0.3","Free_space_wavelength");
        vars.setDimension("lambda0","length");
      }
    }
    if (form.equals(E_SC) || form.equals(E_HARM)) {
      vars.set("E0i"+dim[0],"exp(-j*" + getAssign("k0") + "*"+dim[2]+")",
         "Incident_electric_field_x#"+dim[0]);
      vars.set("E0i"+dim[1],"0","Incident_electric_field_x#"+dim[1]);
      vars.set("E0i"+dim[2],"0","Incident_electric_field_x#"+dim[2]);
      for (int i = 0; i < dim.length; i++)
        vars.setDimension("E0i"+dim[i],"electric field");
    }
    if (form.equals(H_SC) || form.equals(H_HARM)) {
      vars.set("H0i"+dim[0],"exp(-j*" + getAssign("k0") + "*"+dim[2]+")",
         "Incident_magnetic_field_x#"+dim[0]);
      vars.set("H0i"+dim[1],"0","Incident_magnetic_field_x#"+dim[1]);
      vars.set("H0i"+dim[2],"0","Incident_magnetic_field_x#"+dim[2]);
      for (int i = 0; i < dim.length; i++)
        vars.setDimension("H0i"+dim[i],"magnetic field");
    }
    vars.set("psi0",getAssign("psi0_guess"),"Gauge_fixing_variable_scaling");
    // isTime is tested first because the time formulation is neither an E nor an H formulation.
    // Every H-based code falls through to current density.
    vars.setDimension("psi0",isTime() ? "magnetic flux density" : isEfield() ? "electric field/length" : "current density");
    return vars;
  }
  
  public ApplEqu[] applEqu(AppSpec hs) {
    // Slot 3 holds the _Equ object and slot 0 the _Pnt object; callers index this array by level.
    ApplEqu[] el = new ApplEqu[4];
    el[3] = new ElectromagneticWaves_Equ(this,hs);
    el[2] = new ElectromagneticWaves_Bnd(this,hs);
    el[1] = new ElectromagneticWaves_Edg(this,hs);
    el[0] = new ElectromagneticWaves_Pnt(this,hs);
    return el;
  }

  public AppSpec appSpec() {
    return new ElectromagneticWaves_Spec(getNSDims(), getDim().length, this);
  }

  /**
   * At the top level, both branches build four tabs, with the init tab second to last and the
   * element tab last; the time branch makes its init tab report vector-element mode. At the
   * boundary level, a far-field tab is appended only when farField() exists, that is, for harmonic
   * and scattering codes. Lower levels get a single edge tab.
   */
  public EquDlgTab[] getEquTabs(int i, EquDlg dlg) {
    int dim = getNSDims();
    String[] dims = getEqu(dim).dimCompute();
    String form = getEquationFormulation();
    boolean bRFT = isHarmonic();
    EquTab[] tabs;
    if (i==dim) {
      if (form.equals(TIME)) {
          tabs = new EquTab[4];
          tabs[0] = new InPlaneWavesElectricTab(dlg,this,dim,"coefficients_tab",
              "Electric_Parameters");
          tabs[1] = new ElectromagneticWavesMagneticTab(dlg,this,dim,dim,
              "Magnetic_Parameters","Material_properties");
          tabs[tabs.length-2] = new InPlaneWaves_InitTab(dlg,this,dims) {
            protected boolean isVectorElementMode() {
              return true;
            }
          };
      }
      else {
        tabs = new EquTab[4];
        tabs[0] = new ElectromagneticWavesEquTab(dlg,this,true,3,3,false,"coefficients_tab","Physics");
        tabs[1] = new ScalingTab(dlg,this,"pml_tab","PML","","PML");
        tabs[tabs.length-2] = new InPlaneWaves_InitTab(dlg,this,dims);
      }
      tabs[tabs.length-1] = new ElemEquTab(dlg,this,dim);
    }
    else if (i==dim-1) {
      // far is false for the time and eigen formulations, because farField returns null for them.
      boolean far = farField() != null;
      if (!isTime()) {
        tabs = new EquTab[far ? 4 : 3];
        tabs[0] = new ElectromagneticWavesBndTab(dlg,this);
        tabs[1] = new ElectromagneticWavesEquTab(dlg,this,true,3,3,true,"impedance_tab",
            "Material_Properties");
        tabs[2] = new ElectromagneticWaves_PortTab(dlg,this);
      }
      else if (form.equals(TIME)) {
        tabs = new EquTab[far ? 3 : 2];
        tabs[0] = new ElectromagneticWavesBndTab(dlg,this);
        tabs[1] = new ElectromagneticWaves_PortTab(dlg,this);
      }
      else {
        tabs = new EquTab[far ? 2 : 1];
        tabs[0] = new ElectromagneticWavesEigenBndTab(dlg, this,
            form.equals(E_EIG), form.equals(H_EIG));
      }
      if (far)
        tabs[tabs.length-1] = new FarFieldTab(dlg, i, this);
    }
    else {
        tabs = new EquTab[1];
        // The first flag is false only for the eigen codes; the second is false for TIME and
        // H_HARM.
        tabs[0] = new ElectromagneticWavesEdgTab(dlg,this,bRFT || form.equals(TIME),
            !form.equals(TIME) && !form.equals(H_HARM));
    }
    return tabs;
  }
  
  public EquDescription getEquDescription(int i, EquDlg dlg) {
    int ndim = getNSDims();
    // The top level gets the equation description, the level below gets the boundary description,
    // and every lower level gets an empty one.
    return (ndim == i) ? (EquDescription) new ElectromagneticWaves_EquDescr(this,dlg,getEquationFormulation())
                      : (ndim-1 == i) ? (EquDescription) new ElectromagneticWaves_BndDescr(this,dlg,getEquationFormulation())
                      : new NoDescription_EquDescr();
  }

  /**
   * Before building the equation object, it registers names in noassign, each mapped to itself.
   * For every dimension name d these are td, tdt and tddt; it also registers the curl variables.
   * For each non-empty far-field variable v it registers v plus each coordinate, normv and
   * normvdB.
   */
  public VarData varData(Fem fem, int[] equInds, boolean bApplOnly)  throws FlException{
    String[] dims = getDim();
    for (int i = 0; i < dims.length; i++) {
      noassign.put("t"+dims[i],"t"+dims[i]);
      noassign.put("t"+dims[i]+"t","t"+dims[i]+"t");
      noassign.put("t"+dims[i]+"tt","t"+dims[i]+"tt");
    }
    
    String[] curls = Em_Util.curlVariables(this,getEqu(getSDimMax()),0,1);
    for (int i=0;i<curls.length;i++)
      noassign.put(curls[i],curls[i]);
    // The boundary equation may have no "farfield" coefficient, and empty entries inside it are
    // skipped.
    Coeff iap = getEqu(getSDimMax()-1).get("farfield");
    String[] dim = getSDim().sDimCompute();
    if(iap != null) {
      for (int i=0;i<iap.length();i++) {
        for(int k=0; k<iap.get(i).length(); k++) {
          String var = iap.get(i).getPlain(k,0);
          if (var.length()>0) {
            for (int j=0;j<getNSDims();j++)
              noassign.put(var+dim[j],var+dim[j]);
            noassign.put("norm"+var,"norm"+var);
            noassign.put("norm"+var+"dB","norm"+var+"dB");
          }
        }
      }
    }
    return new ElectromagneticWavesEquation(fem,this,bApplOnly);
  }

  /**
   * Converts the ordinary boundaries first, using the border lists from FlApiUtil. It then
   * converts the pair boundaries with an empty first list and, as the second list,
   * FlArrayUtil.range(0,1,length-1) over the pair equation. Returns a fresh two-element array left
   * at false.
   */
  public boolean[] propConvert(Fem fem, HashMap props) {
    ApplEqu eq = getEqu(getSDimMax()-1);
    ApplEqu nextEq = getEqu(getSDimMax()-2);
    int[][] borders = FlApiUtil.boundariesAndBorders(fem,this);    
    convertBoundaries(eq,nextEq,borders,props);
    eq = getPairEqu(getSDimMax()-1);
    int[][] pairedBorders = new int[2][];
    pairedBorders[0] = new int[0];
    pairedBorders[1] = FlArrayUtil.range(0,1,eq.length()-1);
    nextEq = getPairEqu(getSDimMax()-2);
    convertBoundaries(eq,nextEq,pairedBorders,props);
    return new boolean[2];
  }
  
  private void convertBoundaries(ApplEqu eq, ApplEqu nextEq, int[][] borders, HashMap props) {
    // The tables are read pairwise by index, so newBCAlls/extraAlls, checkForO/checkForO2 and
    // sets/vals must keep equal lengths. When no block below matches the old and new formulations,
    // as when they are equal, all tables stay empty.
    String[] newBCAlls = new String[0];
    String[] extraAlls = new String[0];
    String[] checkForO = new String[0];
    String[] checkForO2 = new String[0];
    
    String[] sets = new String[0];
    String[] vals = new String[0];
    
    String form = getEquationFormulation();
    // props holds the previous "analysis" and "solvefor" values, and oldForm is derived from them
    // with the same mapping as the current form.
    String stdAnalysis = (String)props.get("analysis");
    String solveForProp = (String)props.get("solvefor");
    String oldForm = formulationFrom(stdAnalysis,solveForProp);
    int nFBorders = eq.length();
    int nSDim = nFBorders;
    int[] ind = eq.getInd();
    Coeff type = eq.get("type");
    Coeff pertype = eq.get("pertype");
    Coeff nType = nextEq.get("type");
    Coeff floq = nextEq.get("I0");
    Coeff scSource = eq.get("scsource");
    int nType2 = nType.length();
    // coming from the time formulation, edges with a nonzero I0 get type I
    if (oldForm.equals(TIME)) { 
      for (int i=0;i<nType2;i++){
        // The test compares plain text, so only the literal "0" leaves an edge's type unchanged.
        String holdString = floq.get(i).getPlain(0,0);
        if(!holdString.equals("0")) {
          nType.set(i,new CoeffValue("I"));
        }
      }
    }
    
    // in the E eigen formulation, edges of type I become continuity edges
    if (form.equals(E_EIG))
      for (int i=0;i<nType2;i++)
        if (nType.get(i).get().equals("(I)"))
          nType.set(i,new CoeffValue("cont"));

    // Leaving an E-based formulation sets up the tables for H harmonic, H scattering or eigen, and
    // time. Port-type boundaries listed in sets are sent to "E0".
    if (oldForm.equals(E_HARM) || oldForm.equals(E_SC) || oldForm.equals(E_EIG)) {
      if (form.equals(H_HARM)) {
        newBCAlls = new String[]{"Js","E","E0","lport","cport"};
        extraAlls = new String[]{"cont","cont","cont","cont","cont"};
        checkForO = new String[]{"lport","cport"};
        checkForO2 = new String[]{"E0","E0"};
        sets = new String[]{"lport","cport"};
        vals = new String[]{"E0","E0"};
      }
      if (form.equals(H_SC) || form.equals(H_EIG)) {
        newBCAlls = new String[]{"Js","E","E0","port","lport","cport"};
        extraAlls = new String[]{"cont","cont","cont","cont","cont","cont"};
        checkForO = new String[]{"lport","cport"};
        checkForO2 = new String[]{"E0","E0"};
        sets = new String[]{"lport","cport"};
        vals = new String[]{"E0","E0"};
      }
      // For time, the pairs are E to A and M, IM and port to E0, with sIM mapped to "cont" among
      // the unused conditions.
      if (form.equals(TIME)) {
        checkForO = new String[]{"E","M","IM","port"};
        checkForO2 = new String[]{"A","E0","E0","E0"};
        newBCAlls = new String[]{"E","sIM","port"};
        extraAlls = new String[]{"A","cont","cont"};
        sets = new String[]{"E","M","IM","port","sIM"};
        vals = new String[]{"A","E0","E0","E0","cont"};
      }
      if (form.equals(TIME)) {
      //convert an H or I scattered-field source to E
      for (int i=0;i<scSource.length();i++)
        if (scSource.get(i).get().equals("(H)") || scSource.get(i).get().equals("(I)"))
          scSource.set(i,new CoeffValue("E"));
      }
    }
    
    // Within the E family, only a move from harmonic to scattering or eigen needs port
    // conversions.
    if (oldForm.equals(E_HARM) && (form.equals(E_SC) || form.equals(E_EIG))) {
        newBCAlls = new String[]{"port","lport","cport"};
        extraAlls = new String[]{"cont","cont","cont"};
        checkForO = new String[]{"lport","cport"};
        checkForO2 = new String[]{"E0","E0"};
        sets = new String[]{"lport","cport"};
        vals = new String[]{"E0","E0"};
    }
    
    if (oldForm.equals(H_HARM) || oldForm.equals(H_SC) || oldForm.equals(H_EIG)) {
      if (form.equals(E_HARM)) {
        newBCAlls = new String[]{"H","H0"};
        extraAlls = new String[]{"cont","cont"};
      }
      if (form.equals(E_SC) || form.equals(E_EIG)) {
        newBCAlls = new String[]{"H","H0","port"};
        extraAlls = new String[]{"cont","cont","cont"};
      }
      if (form.equals(TIME)) {
        checkForO = new String[]{"E","M","IM","port"};
        checkForO2 = new String[]{"A","E0","E0","E0"};
        newBCAlls = new String[]{"E","H","H0","sIM","port"};
        extraAlls = new String[]{"A","cont","cont","cont","cont"};
        sets = new String[]{"E","M","IM","port","sIM"};
        vals = new String[]{"A","E0","E0","E0","cont"};
      }
      
      if (form.equals(TIME)) {
      //convert an H or I scattered-field source to E
      for (int i=0;i<scSource.length();i++)
        if (scSource.get(i).get().equals("(H)") || scSource.get(i).get().equals("(I)"))
          scSource.set(i,new CoeffValue("E"));
      }
    }
    
    // Within the H family, going from harmonic to scattering or eigen only converts "port" to
    // "cont".
    if (oldForm.equals(H_HARM) && (form.equals(H_SC) || form.equals(H_EIG))) {
        newBCAlls = new String[]{"port"};
        extraAlls = new String[]{"cont"};
    }
    
    // Leaving the time formulation for the scattering, H harmonic or eigen codes maps A back to E
    // and the lumped and coaxial ports to E0. E harmonic maps only A to E, and H_SC matches
    // neither case.
    if (oldForm.equals(TIME)) {
      if (form.equals(E_SC) || form.equals(H_HARM) 
              || form.equals(E_EIG) || form.equals(H_EIG)) {
          newBCAlls = new String[]{"A","lport","cport"};
          extraAlls = new String[]{"E","cont","cont"};
          checkForO = new String[]{"A","lport","cport"};
          checkForO2 = new String[]{"E","E0","E0"};
          sets = new String[]{"A","lport","cport"};
          vals = new String[]{"E","E0","E0"};
      }
      if (form.equals(E_HARM)) {
        newBCAlls = new String[]{"A"};
        extraAlls = new String[]{"E"};
        checkForO = new String[]{"A"};
        checkForO2 = new String[]{"E"};
        sets = new String[]{"A"};
        vals = new String[]{"E"};
      }
      if (!form.equals(TIME)) {
      //convert an A scattered-field source to E
      for (int i=0;i<scSource.length();i++)
        if (scSource.get(i).get().equals("(A)"))
          scSource.set(i,new CoeffValue("E"));
      }
    }
    
    // New entries are numbered from the current boundary count. gaugeBorders collects every
    // boundary index, 0 to n-1.
    int nextIdx = nSDim;
    FlIntList gaugeBorders = new FlIntList();
    // in the time formulation, floquet periodicity becomes symmetric periodicity
    for (int i=0; i<nFBorders; i++) {
      gaugeBorders.add(i);
      if (isTime() && pertype.get(i).get().equals("(floque)"))
        pertype.get(i).set(0,0,"sym");
    }
    // The first pass runs over borders[0] with the checkForO pairs and returns the next free
    // index. The second pass, over borders[1] with the roles of the two lists swapped, must start
    // from that index.
    int endLast = Em_Util.convertBoundaryConditions(eq,type,
        new String[eq.length()],checkForO,checkForO2,
        borders[0],borders[1],ind,nextIdx,gaugeBorders);
    Em_Util.convertBoundaryConditions(eq,type,
        new String[eq.length()],newBCAlls,extraAlls,
        borders[1],borders[0],ind,endLast,gaugeBorders);
    
    // Runs last, rewriting the types named in sets to the matching vals.
    Em_Util.convertUnusedBndConditions(eq,type,sets,vals);
  }
  
  public String getEquationFormulation() {
    return formulationFrom(getProp("analysis").get(),getProp("solvefor").get());
  }
  
  /**
   * "trans" yields TIME whatever solveFor is. For E and H, any analysis other than "harmonic"
   * yields the eigen code. ESC yields E_SC regardless of analysis, and any other solveFor falls to
   * H_SC. Example: ("harmonic","H") gives "HaH", and ("eigen","ESC") gives "ScE".
   */
  private String formulationFrom(String analysis, String solveFor) {
    if (analysis.equals("trans"))
      return TIME;
    else if (solveFor.equals("E")) {
      if (analysis.equals("harmonic"))
        return E_HARM;
      else
        return E_EIG;
    }
    else if (solveFor.equals("H")) {
      if (analysis.equals("harmonic"))
        return H_HARM;
      else
        return H_EIG;
    }
    else if (solveFor.equals("ESC"))
      return E_SC;
    else
      return H_SC;
  }
    
  /**
   * The application list is stored before delegating, so findApplByAbbrev has it from this point
   * on.
   */
  public Fem appl2Fem(Fem fem, int[] equInds) throws FlException {
    apps = fem.getAppl();
    return super.appl2Fem(fem, equInds);
  }
  
  /**
   * Returns the first mode whose abbreviation matches exactly, or null when none does.
   */
  protected ApplMode findApplByAbbrev(String s) {
    for (int i = 0; i < apps.length; i++)
      if (apps[i].getAbbrev().equals(s))
        return apps[i];
    return null;
  }
  
  public void fixInvalidTypes(Fem fem) {
    apps = fem.getAppl();
    super.fixInvalidTypes(fem);
  }
  
  /**
   * Far-field elements come first, one set per distinct non-empty type name across all boundaries,
   * since FlUniqueStrList drops repeats. Periodic-coupling elements follow, and the superclass
   * elements are appended last.
   */
  public Elem[] elemCompute(Fem fem,int[] autoPairs) throws FlException {
    ArrayList elems = new ArrayList();
    if (farField() != null) {
      ApplEqu eq = getEqu(getSDimMax()-1);
      Coeff iap = eq.get("farfield");
      if(iap != null) {
        FlUniqueStrList types = new FlUniqueStrList();
        for (int i=0;i<iap.length();i++)
          for(int k=0; k<iap.get(i).length(); k++) {
            String type = iap.get(i).getPlain(k,0);
            if (type.length()>0)
              types.add(type);
          }
        for (int i=0;i<types.size();i++) {
          String type = types.get(i);
          Elem[] fe = farField().createElems(this,eq,type,fem);
          for (int ii=0;ii<fe.length;ii++)
            elems.add(fe[ii]);
        }
      }
    }
    getPeriodicInfo().addPeriodicCoupling(elems,true);
    Elem[] normal = super.elemCompute(fem,autoPairs);
    for (int i=0;i<normal.length;i++)
      elems.add(normal[i]);
    Elem[] elem = new Elem[elems.size()];
    elems.toArray(elem);
    return elem;
  }
  
  /**
   * Runs only for the scattering codes. It widens the boundary equation to cover the boundaries
   * that DomainClassifier derives from the domain usage flags, merging and reordering its indices.
   * It then appends "+Qsj(n)*test(var)" to the weak rows starting at bind for each flagged group.
   * Example: in 3D, row bind+1 gains "+<assigned Qsj2>*test(vars[1])".
   */
  public void globalCompute(Fem fem,int[] inds) {
    String form = getEquationFormulation();
    boolean bIn = form.equals(H_SC) || form.equals(E_SC);
    if (bIn) {
      int bind = inds[getSDimMax()-1];
      String[] vars = getEqu(getSDimMax()-1).dimCompute();
      FemEqu eqn = fem.getEqu(getSDimMax()-1);
      boolean[] stest = getEqu(getSDimMax()).getUsage();
      boolean[] stest2 = DomainClassifier.domainUsage(fem,new boolean[][]{stest},new boolean[]{true},getNSDims()-1,getNSDims())[0];
      int[] pinds = FlArrayUtil.boolean2Int(stest2);
      int[][] allInds = Equ.mergeInds(new int[][]{eqn.getInd(),pinds});
      eqn.setInd(allInds[0]);
      eqn.reorder(allInds[1]);
      Coeff w = eqn.get("weak");
      for (int i=0;i<w.length();i++) {
        int[] indices = FlArrayUtil.find(eqn.getInd(),i);
        // A group is extended only if it still has boundaries and its first boundary lies next to
        // a used domain.
        if(indices.length>0 && stest2[indices[0]])
          for(int jj=0; jj<getNSDims(); jj++){
            w.get(i).set(bind+jj,0,
                w.get(i).getPlain(bind+jj,0)+"+"+getAssign("Qsj"+(jj+1))+"*test("+vars[jj]+")");
          }
      }
    }
  }
  
  /**
   * Returns false when the divcond property is absent or the formulation is time. "on" gives true,
   * "auto" depends on hasPair(), and any other value gives false.
   */
  public boolean gaugeFixing() {
    ApplProp cond = getProp("divcond");
    String form = getEquationFormulation();
    if (cond == null || form.equals(TIME)) return false;
    return cond.equals("on") || (cond.equals("auto") && hasPair());
  }
  
  public boolean vectorWeakConstraints() {
    ApplProp vwc = getProp("weakconstr");
    // A missing property means no vector weak constraints; every value other than "off" turns them
    // on.
    if (vwc == null) return false;
    return !vwc.equals("off");
  }

  public FarFieldElemBuilder farField() {
    return farField(false);
  }
  
  /**
   * Without force, only the harmonic and scattering codes get a builder. Each call creates a new
   * builder.
   */
  public FarFieldElemBuilder farField(boolean force) {
    String form = getEquationFormulation();
    if (!force && !form.equals(E_HARM) && !form.equals(H_HARM) 
            && !form.equals(E_SC) && !form.equals(H_SC))
      return null;
    return new FarFieldElemBuilder();
  }

  
  /**
   * Two properties per coordinate, starting from the second coordinate in an axisymmetric
   * geometry. Example: a non-axisymmetric 3D geometry yields six properties.
   */
  public ApplProp[] oldApplProp() {
    int i = 0;
    if(getSDim().isAxisymmetric()){ i = 1;}
    String[] dim = getSDim().defaultSDim().sDimCompute();
    ArrayList p = new ArrayList();
    for (; i<getSDimMax(); i++) {
      p.add(new ApplProp("symPlane"+dim[i],"Symmetry_planex#"+dim[i],
          new String[]{"off","on"},new String[]{"Off","On"},"off"));
      p.add(new ApplProp("farfieldList"+dim[i],"Symmetry_type_for#"+dim[i],
          new String[]{"sym","anti"},new String[]{"Symmetry","Antisymmetry"},"sym"));
    }
    ApplProp[] index = new ApplProp[p.size()];
    p.toArray(index);
    return index;
  }
  
  /**
   * Takes the symmetry settings from the first boundary group and aligns the coupling source with
   * the boundary equation through merged indices. For each group, it fills the next far-field slot
   * from every source name whose row 1 is "1": columns 0 and 3 come from the source, and columns 1
   * and 2 from the builder. The coupling is cleared afterwards.
   */
  protected void updateElemCpl() {
    ScalarElemCpl cpl = getScalarElemCpl();
    int max = getSDimMax();
    int startDim = 0;
    if(getSDim().isAxisymmetric())
      startDim = 1;
    Equ eq = getEqu(max-1);
    String[] dim = getSDim().sDimCompute();
    String[] symInfo = new String[max];
    String[] symType = new String[max];
    for(int i=startDim; i<max; i++){
     symInfo[i] = eq.get("symmetry"+dim[i]).get(0).getPlain(0,0);
     symType[i] = eq.get("symtype"+dim[i]).get(0).getPlain(0,0);
    }
    
    // force is set so the builder exists whatever the current formulation.
    FarFieldElemBuilder extraElem = farField(true); 
    Equ source = cpl.getSource(max-1);
    if(source!=null){
      int[] sInd = source.getInd();
      int[] eqInd = eq.getInd();
      // Both objects are reordered before either gets the merged indices, and each uses its own
      // reorder map, [1] for source and [2] for eq.
      int[][] allInds = Equ.mergeInds(new int[][]{sInd,eqInd});
      source.reorder(allInds[1]);
      eq.reorder(allInds[2]);
      source.setInd(allInds[0]);
      eq.setInd(allInds[0]);
      String[] names = source.getNames();
      for (int j=0; j<source.length(); j++) {
        int eCount = 0;
        CoeffValue cv = eq.get("farfield").get(j);
        for (int i=0;i<names.length;i++) {
          if (source.get(names[i]).get(j).getPlain(1,0).equals("1")){
            CoeffValue val2 = source.get(names[i]).get(j);
            cv.set(eCount,0,val2.getPlain(0,0));
            cv.set(eCount,1,extraElem.getBoundaryExprs(this)[1]);
            cv.set(eCount,2,extraElem.getBoundaryExprs(this)[2]);
            cv.set(eCount,3,val2.getPlain(3,0));
            for(int k=startDim; k<max; k++){
              eq.get("symmetry"+dim[k]).get(j).set(eCount,symInfo[k]);
              eq.get("symtype"+dim[k]).get(j).set(eCount,symType[k]);
            }
            eCount++;
          }
        }
      }
    }
    setElemCpl(null);
  }

  /**
   * Lists that do not have exactly three names come back unchanged. For submodes e3E and h3E, the
   * given names fill slots 0-2 and H names slots 3-5; otherwise the given names fill 3-5 and E
   * names 0-2. Slot 6 is "psi". Example: {a,b,c} with "e3H" gives Ex, Ey, Ez, a, b, c, psi for
   * coordinates x, y, z.
   */
  public String[] convertImportedDim(String[] s,String dep){
    String[] stot = null;
    stot = getSDim().sDimCompute();
    String[] vars = new String[7];
    if(s.length!=3)
      return s;
    boolean bIsE = dep.equals("e3E") || dep.equals("h3E");
    String base = bIsE ? "H" : "E";
    int start = bIsE ? 0 : 3;
    int end = bIsE ? 3 : 0;
    for(int i=0;i<3;i++){
      vars[start+i] = s[i];
      vars[end+i] = base+stot[i];
    }
    vars[6] = "psi";
    return vars;
  }

  /**
   * Lists from version 3.1 or older, or from 3.2 before build 148, keep their first six names and
   * gain three A components plus psi, which is the seventh name or dep+"psi". Lists still shorter
   * than 11 from older versions then get the scattering groups. An empty list for dep "lm" gets
   * the weak-constraint defaults instead.
   */
  public String[] updateDim(Fem fem,String[] dim,String dep,ModelImporter importer){
    FlVersion vers = importer.getMivalioVersion();
    FlStringList newDim = new FlStringList();
    // At least six names must be present when this branch runs.
    if(dim.length<8 && vers!=null
        && (vers.isMivalio31Orolder() || (vers.isMivalio32()) && (vers.build()<148))) {
      for(int i=0;i<6;i++)
        newDim.add(dim[i]);
      for(int i=0;i<3;i++)
        newDim.add("A"+getSDim().sDimCompute()[i]);
      if(dim.length>6)
        newDim.add(dim[6]);
      else
        newDim.add(dep+"psi");
    }
    else
      newDim.addAll(dim);
    if(newDim.size()<11 && vers!=null
        && (vers.isMivalio32OrOlder() 
            || (vers.isMivalio33()) && (vers.build()<58))) {
      // insert the scattered-field components
      for(int i=0;i<3;i++){
        // With insert placing a name at the given index, reversed scE names at index 9 and scH
        // names before the last entry give scE x,y,z and scH x,y,z ahead of psi. Example: ten
        // names become the 16-slot order of addDimVars.
        newDim.insert(9,"scE"+getSDim().sDimCompute()[2-i]);
        newDim.insert(newDim.size()-1,"scH"+getSDim().sDimCompute()[i]);
      }
    }
    else if (newDim.size()==0 && vers!=null
        && (vers.isMivalio32OrOlder() 
            || (vers.isMivalio33()) && (vers.build()<439))) {
      if (dep.equals("lm"))
        newDim.addAll(getWeakConstrProp().defaultDim(getDim()));
    }
    
    dim = newDim.toArray();
    return dim;
  }

  /**
   * Submodes h3E and h3H become harmonic analysis and all others eigen; e3H and h3H solve for H
   * and all others for E. Example: "e3E" gives eigen with E, that is EigE.
   */
  protected void setPropsFromSubmode(String submode) {
    ApplProp analysis = getProp("analysis");
    ApplProp solveFor = getProp("solvefor");
    if (submode.equals("h3E") || submode.equals("h3H"))
      analysis.set("harmonic");
    else
      analysis.set("eigen");
    if (submode.equals("e3H") || submode.equals("h3H"))
      solveFor.set("H");
    else
      solveFor.set("E");
  }
  
  protected void updateScalarVariables(XFemImporter importer){
    // Rewrites stored angular-frequency inputs to the frequency variable "nu".
    UpdateModelUtil.updateOmegaToFrequency(this,"nu");
  }
  
  /**
   * For models built from version 2.3, every coordinate whose shape-variable name differs from the
   * assigned E or H component gets an expression mapping that assigned name to the old variable.
   * The all-zero shapeInds makes every group use the single entry. The later divcond reset is
   * flagged when vector elements are used but the last shape string lacks the quoted last
   * dependent-variable name.
   */
  protected void finalUpdate(ModelImporter importer, Fem fem){
    if(madeFrom23Model(importer)){
      String form = getEquationFormulation();
      // E for E eigen or harmonic; every other code, scattering in E included, uses H.
      String var = form.equals(E_EIG) || form.equals(E_HARM) ? "E" : "H";
      String[] dims = getEqu(getSDimMax()).dimCompute();
      String[] dimNames = getSDim().sDimCompute();
      FemEqu shapeEqn = fem.getEqu(getSDimMax());
      Equ expr = shapeEqn.getExpr();
      int[] shapeInds = new int[shapeEqn.length()];
      for(int i=0; i<dimNames.length; i++){
        if(!dims[i].equals(
            getAssign(var+dimNames[i]))){
          Coeff c = new Coeff(dims[i],new ScalarCoeffSpec(""));
          c.set(0,new CoeffValue(dims[i]));
          c.reorder(shapeInds);
          expr.set(getAssign(var+dimNames[i]),c);
        }
      }
    }
    // Detect if we need to reset the gauge fixing condition check
    boolean isVector = Em_Util.usingVectorElems(this,getEqu(getSDimMax()));
    String[] shape = getShape(0);
    String[] allDims = getDim();
    String dim = "'" + allDims[allDims.length - 1] + "'";
    ((DivergenceCondProp) getProp("divcond")).setResetPending(isVector 
        && shape[shape.length-1].indexOf(dim)<0);
  }
  
  /**
   * Passes the assigned names of the three E and three B components to a single electromagnetic
   * particle force.
   */
  public ParticleForce[] getParticleForces() {
    String[] dim = getSDim().sDimCompute();
    String[] eFields = new String[3];
    eFields[0] = getAssign("E"+dim[0]);
    eFields[1] = getAssign("E"+dim[1]);
    eFields[2] = getAssign("E"+dim[2]);
    String bx = getAssign("B"+dim[0]);
    String by = getAssign("B"+dim[1]);
    String bz = getAssign("B"+dim[2]);
    String[] bInfo = new String[]{bx,by,bz};
    return new ParticleForce[]{new ParticleForceEm(this,eFields,bInfo)};
  }
  
  /**
   * Besides the superclass check, it reports a change for models from version 3.2 or older, or
   * from 3.3 before build 457, but only when divcond is "off".
   */
  public boolean numberOfDimsHaveChanged(XFemImporter importer){
    if(super.numberOfDimsHaveChanged(importer))
      return true;
    FlVersion vers = importer.getMivalioVersion();
    return vers != null && (vers.isMivalio32OrOlder()
        || (vers.isMivalio33() && vers.build() < 457))
        && getProp("divcond").equals("off");
  }
}
