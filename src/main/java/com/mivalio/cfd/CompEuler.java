/*
 * Defines an application mode for compressible inviscid flow whose dependent variables are
 * density, two velocity components, pressure and a multiplier. It supplies the domain and boundary
 * equations, the coefficient specification with its boundary-type choices, the dialog tabs and
 * descriptions for each level, and model navigator entries for 2D only. globalCompute regroups the
 * boundary and point equations so that the multiplier, the last dependent variable, stays in the
 * shape functions only on slip boundaries and at points where slip meets inflow/outflow, where it
 * is constrained.
 */
package com.mivalio.cfd;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.VarData;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.util.HashSet;

public class CompEuler extends CfdApplMode {
  public CompEuler(EmptyApplModeArgs emptyarg) {
    super(emptyarg);
  }
  
  public CompEuler(ApplModeArgs args) {
    super(args, args.frames.get(0).getNSDims());
  }
  
  public String getName() {
    return "Compressible_Euler";
  }
  
  public String getForm() {
    return "general";
  }
  
  /**
   * Equations live on boundaries, one dimension below the space, and on domains; a 2D geometry
   * gives {1, 2}.
   */
  public int[] getEDims() {
    int nSD = getNSDims();
    return new int[] { nSD - 1, nSD };
  }
  
  public ElemInfo elemInfo() {
    return new Lagrange1ElemInfo();
  }
  
  public String defaultAbbrev() {
    return "chce";
  }
  
  /**
   * The last name is the multiplier, which globalCompute and the slip condition in CompEuler_Bnd
   * find by position, so the order of this array matters.
   */
  public String[] defaultDim(int frame) {
    return new String[] { "rho", "u", "v", "p", "lmn" };
  }
  
  private ApplProp[] singleApplProp(String name) {
    return new ApplProp[] { new AnalysisTypeProp(name) };
  }
  
  /**
   * New modes start time-dependent; the navigator nodes set "static" or "time" explicitly instead.
   */
  public ApplProp[] defaultApplProp() {
    return singleApplProp("time");
  }
  
  public ApplProp getAnalysisProp() {
    return getProp("analysis");
  }
  
  /**
   * Builds one parent entry and two child entries; a uiSpec starting with "axi" adds the
   * axial-symmetry label to the descriptions and turns the parent's key into "modnav_ceaxi".
   */
  public ModNavNode[] getModNavNodes(int sDim, String uiSpec) {
    // Only offered in 2D
    if (FlVersion.isVersion() || sDim != 2) return new ModNavNode[0];
    String halfDescr = new StringBuffer().append(String.valueOf(sDim)).append("D").toString();
    String axi = "";
    if (uiSpec.startsWith("axi")) {
      halfDescr = new StringBuffer().append(halfDescr).append(" ").append(FlLocale.getString("axial_symmetry")).toString();
      axi = "axi";
    } 
    String tss = FlLocale.getString(new StringBuffer().append("tssastr_xD#").append(halfDescr).append(".").toString());
    String ta = FlLocale.getString(new StringBuffer().append("tastr_xD#").append(halfDescr).append(".").toString());
    String tran = FlLocale.getString(new StringBuffer().append("transstr_xD#").append(halfDescr).append(".").toString());
    // The parent and the steady-state child share the nonlinear solver defaults, while the
    // transient child gets its own time-dependent defaults.
    GuiDefaults def = new GuiDefaults();
    setSolverDefaults(def, "nonlin", sDim);
    NewApplNode n0 = new NewApplNode(singleApplProp("static"), "compeuler", "mombal", "Compressible_Euler", new StringBuffer().append("modnav_ce").append(axi).toString(), new StringBuffer().append("#").append(FlLocale.getString("CompEuler_descr")).append(tss).toString(), 100);
    NewApplNode n1 = new NewApplNode(singleApplProp("static"), "compeulerstat", "compeuler", "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("CompEuler_descr")).append(ta).toString());
    n0.setGuiDefaults(def);
    n1.setGuiDefaults(def);
    GuiDefaults defTr = new GuiDefaults();
    setSolverDefaults(defTr, "time", sDim);
    NewApplNode n2 = new NewApplNode(singleApplProp("time"), "compeulertime", "compeuler", "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("CompEuler_descr")).append(tran).toString());
    n2.setGuiDefaults(defTr);
    return new ModNavNode[] { n0, n1, n2 };
  }
  
  /**
   * Slot 0 holds the boundary equation and slot 1 the domain equation.
   */
  public ApplEqu[] applEqu(AppSpec spec) {
    ApplEqu[] equs = new ApplEqu[2];
    equs[1] = new CompEuler_Equ(this, spec);
    equs[0] = new CompEuler_Bnd(this, spec);
    return equs;
  }
  
  public AppSpec appSpec() {
    int dim = getSDimMax();
    int nDim = getDim().length;
    // The anonymous subclass adds this mode's rules for legacy coefficient names, per-domain
    // values and allowed choices on top of the compressible-flow coefficients added below.
    CfdSpec s = new CfdSpec(dim, nDim) {
        public String[] oldCoefficients(ApplMode mode, int dim) {
          if (dim == 2)
            return new String[] { "Fx", "Fy", "adon", "etaa", "delta" }; 
          if (dim == 1)
            return new String[] { "u", "v", "p", "rho" }; 
          return new String[0];
        }
        
        // Returns "type" only for the boundary level (frame nSD-1) of an axisymmetric geometry,
        // and nothing otherwise.
        public String[] getDomainDiffValues(ApplMode mode, int frame) {
          if (frame == mode.getNSDims() - 1 && CompEuler.this.getSDim().isAxisymmetric())
            return new String[] { "type" }; 
          return new String[0];
        }
        
        // The checkbox coefficients accept only 0 or 1. The boundary type offers inflow/outflow,
        // slip and neutral, plus axial symmetry for ind 0 in axisymmetric geometries. Any other
        // ind, or any other coefficient, yields null.
        public String[][] getValidValues(ApplMode mode, int frm, String coeff, int ind) {
          if (!coeff.equals("type")) {
            if (FlStringUtil.contains(new String[] { "sdon", "idon", "rho_a", "u_a", "v_a", "p_a" }, coeff))
              return new String[][] { { "0", "1" } }; 
            return null;
          } 
          FlStringList vals = new FlStringList(new String[] { "ruvp", "slip", "neutral" });
          FlStringList descr = new FlStringList(new String[] { "Inflow/Outflow", "Slip/Symmetry", "No_conditions" });
          switch (ind) {
            case 0:
              if (mode.getSDim().isAxisymmetric()) {
                vals.add("ax");
                descr.add("Axial_symmetry");
              } 
              return new String[][] { vals.toArray(), descr.toArray() };
            case 3:
            case 50:
              return new String[][] { vals.toArray(), descr.toArray() };
          } 
          return null;
        }
        
        // Registers a legacy volume-force coefficient F_<name> for each computed coordinate
        // missing from the default coordinates; for example, a coordinate r absent from the
        // defaults yields F_r.
        public void oldSpec(ApplMode mode) {
          String[] oldDim = mode.getSDim().defaultSDim().sDimCompute();
          String[] newDim = mode.getSDim().sDimCompute();
          int dim = mode.getSDimMax();
          for (int j = 0; j < newDim.length; j++) {
            if (!FlStringUtil.contains(oldDim, newDim[j]))
              addOld(dim, new StringBuffer().append("F_").append(newDim[j]).toString(), new StringBuffer().append("Volume_force,_x#").append(newDim[j]).toString()); 
          } 
        }
      };
    s.addCompressibleFlowCoeffs(this, dim, nDim);
    return s;
  }
  
  public EquDlgTab[] getEquTabs(int dim, EquDlg dlg) {
    EquTab[] tabs;
    int sDim = getNSDims();
    String[] dims = getDim();
    if (dim == sDim) {
      tabs = new EquTab[3];
      tabs[0] = new CompEuler_EquTab(dlg, this);
      tabs[1] = new InitEquTab(dlg, this, dims);
      tabs[2] = new ElemEquTab(dlg, this, sDim);
    } else {
      tabs = new EquTab[1];
      tabs[0] = new CompEuler_BndTab(dlg, this);
    } 
    return tabs;
  }
  
  public EquDescription getEquDescription(int dim, EquDlg dlg) {
    if (getNSDims() == dim)
      return new CompEuler_EquDescr(this, dlg); 
    return new CompEuler_BndDescr(this, dlg);
  }
  
  public VarData varData(Fem fem, int[] bCompute, boolean newMode) {
    return new CompressibleVarData(fem, this, newMode);
  }
  
  /**
   * frame is the index of the last dependent variable, lmn by default. It supplies the
   * multiplier's name and is also the component index written in constr and constrf.
   */
  public void globalCompute(Fem fem, int[] inds) throws FlException {
    String[] dim = getDim();
    int frame = dim.length - 1;
    String enth = dim[frame];
    Equ bnd = getEqu(1);
    Coeff bndType = bnd.get("type");
    FemEqu femEqu = fem.getEqu(1);
    boolean[] bBc = { getBorder() };
    // Turns the first row of femEqu's dimension usage into 0/1 flags, one per group.
    int[] velDim = FlArrayUtil.boolean2Int(femEqu.getDimUsage(fem, bBc, femEqu.getUsage())[0]);
    // Merging splits groups until the boundary indices, femEqu's indices and the usage flags
    // agree. Element 0 is the common index, and elements 1 and 2 remap bnd and femEqu, so both end
    // up with identical groups.
    int[][] mergedInds = Equ.mergeInds(new int[][] { bnd.getInd(), femEqu.getInd(), velDim });
    int[] ind = mergedInds[0];
    bnd.setInd(ind);
    femEqu.setInd(ind);
    bnd.reorder(mergedInds[1]);
    femEqu.reorder(mergedInds[2]);
    // Usage flags carried over to the merged groups; they are read again when pruning the boundary
    // shape functions.
    int[] velDesinty = mergedInds[3];
    // Points adjacent to slip boundaries and to inflow/outflow boundaries
    FlIntList slipPoints = new FlIntList();
    FlIntList inflowPoints = new FlIntList();
    // neig[i] lists the points (dimension 0) adjacent to entity i of dimension 1.
    int[][] neig = fem.getGeomInfo().getAdj().getAdjacent(1, 0);
    for (int i = 0; i < ind.length; i++) {
      // Only entries whose usage flag is set contribute, and a type other than slip or
      // inflow/outflow adds no points.
      if (velDim[i] > 0) {
        String type = bndType.get(ind[i]).get();
        if (type.equals("(slip)")) {
          slipPoints.addAll(neig[i]);
          continue;
        } 
        if (type.equals("(ruvp)"))
          inflowPoints.addAll(neig[i]); 
      } 
    } 
    // Points where both kinds meet get the multiplier constrained
    int[] enthEdges = FlArrayUtil.intersect(slipPoints.toArray(), inflowPoints.toArray());
    // isEnth puts 1 at each point found above, using the point number as the index into the point
    // grouping. Merging then gives those points their own groups, and ieh holds the flag for each
    // new group.
    Equ m = fem.getEqu(0);
    Coeff constr = m.get("constr");
    Coeff constrf = m.get("constrf");
    int[] mIdx = m.getInd();
    int[] isEnth = new int[mIdx.length];
    int i;
    for (i = 0; i < enthEdges.length; i++)
      isEnth[enthEdges[i]] = 1; 
    int[][] tmp = Equ.mergeInds(new int[][] { mIdx, isEnth });
    m.setInd(tmp[0]);
    m.reorder(tmp[1]);
    int[] ieh = tmp[2];
    // At a flagged point the multiplier is constrained to zero: with enth "lmn", component frame
    // of constr becomes "-lmn" and that of constrf becomes "-test(lmn)".
    for (i = 0; i < ieh.length; i++) {
      if (ieh[i] > 0) {
        constr.get(i).set(frame, new StringBuffer().append("-").append(enth).toString());
        constrf.get(i).set(frame, new StringBuffer().append("-test(").append(enth).append(")").toString());
      } 
    } 
    // Remove the multiplier from the shape functions where it is not needed
    for (int eq = 0; eq <= 2; eq++) {
      Coeff shape = fem.getEqu(eq).get("shape");
      for (int j = 0; j < shape.length(); j++) {
        // Equation 0 keeps the multiplier only at flagged points, equation 1 only on slip groups
        // whose usage flag is set, and equation 2 nowhere; every other group has it stripped.
        if ((eq == 0 && ieh[j] == 0) || (eq == 1 && (!bndType.get(j).get().equals("(slip)") || velDesinty[j] <= 0)) || eq == 2) {
          CoeffValue cv = shape.get(j);
          String[][] v = new String[cv.length()][];
          for (int k = 0; k < cv.length(); k++) {
            FlStringList fel = new FlStringList();
            for (int l = 0; l < cv.length(k); l++) {
              // An entry is dropped when its text contains the multiplier name in single quotes,
              // such as 'lmn'; other entries are kept in their order.
              String vv = cv.getPlain(k, l);
              if (vv.indexOf(new StringBuffer().append("'").append(enth).append("'").toString()) < 0)
                fel.add(vv); 
            } 
            v[k] = fel.toArray();
          } 
          shape.set(j, new CoeffValue(v));
        } 
      } 
    } 
  }
  
  /**
   * Returns the position of "speed gradient" in dims, or 0 when it is absent; tableVars is not
   * consulted.
   */
  public int getPreferredDimension(String[] dims, HashSet tableVars) {
    for (int i = 0; i < dims.length; i++) {
      if (dims[i].equals("speed gradient"))
        return i; 
    } 
    return 0;
  }
}
