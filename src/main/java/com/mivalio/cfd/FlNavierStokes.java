/*
 * Builds a Navier-Stokes application mode with abbreviation "ns". It supplies ModNavNode entries,
 * property sets and the import-time repairs needed for this mode. getModNavNodes assembles a plain
 * flow branch and a fluid-thermal multiphysics branch, each with steady and transient children.
 * The solver defaults for all of these start from one stationary base set. createBaseProps
 * supplies the analysis-type and corner-smoothing properties used by the nodes, the defaults and
 * the weak-constraint variant. addDimVars and updateDim rewrite dependent-variable name lists,
 * adding one "n" + coordinate + "w" name per spatial coordinate.
 */
package com.mivalio.cfd;

import com.mivalio.api.FlConvCond;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.SDim;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.util.ArrayList;

public class FlNavierStokes extends NavierStokes {

  public FlNavierStokes(EmptyApplModeArgs args) {
    super(args);
  }

  public FlNavierStokes(ApplModeArgs args) {
    super(args);
  }

  public String defaultAbbrev() {
    return "ns";
  }

  /**
   * The input is cloned first so the caller's array is not altered. Then one name per entry of
   * sDimCompute is appended at the end, in order. Example: names {"u","v"} with sDimCompute
   * returning {"x","y"} gives {"u","v","nxw","nyw"}.
   */
  public String[] addDimVars(String[] names) {
    names = names.clone();
    String[] sDimNames = this.getSDim().sDimCompute();
    for (int i = 0; i < sDimNames.length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append("n");
      sb.append(sDimNames[i]);
      sb.append("w");
      names = FlStringUtil.addString(names, sb.toString(), names.length);
    }
    return names;
  }

  /**
   * Returns no entries when sdim is 1 or less. Otherwise it returns seven entries in a fixed
   * order: the flow root with its steady and transient children, then the fluid-thermal group and
   * its multiphysics node with steady and transient children. In each child, the string after its
   * own name equals its parent's name, e.g. "navierstokes_stat" lists "NavierStokes".
   */
  public ModNavNode[] getModNavNodes(int sdim, String sdimType) {
    if (sdim > 1) {
      // The dimension label used in the localized lookups: sdim 3 gives "3D", and an sdimType
      // starting with "axi" appends a space and the localized axial-symmetry text.
      String dlabel = String.valueOf(sdim) + "D";
      if (sdimType.startsWith("axi")) {
        dlabel += " " + FlLocale.getString("axial_symmetry");
      }
      String tssastr = FlLocale.getString("tssastr_xD#" + dlabel + '.');
      String tastr = FlLocale.getString("tastr_xD#" + dlabel + '.');
      String transstr = FlLocale.getString("transstr_xD#" + dlabel + '.');
      // Stationary base defaults with the NS defaults for this mode's abbreviation applied. The
      // root and the steady node are given this same GuiDefaults instance.
      GuiDefaults guiDefs = new GuiDefaults();
      this.setSolverDefaults(guiDefs, "stationary", sdim);
      FlProperties solvDefs = guiDefs.getSolverDefaults();
      NavierStokes_SolvDefaults.getNSDefaults(solvDefs, sdim, this.getAbbrev());

      NewApplNode root = new NewApplNode(this.createBaseProps("static"),
                                         "NavierStokes",
                                         "fluidgroup",
                                         "Incompressible_Navier-Stokes",
                                         null,
                                         '#' + FlLocale.getString("NavierStokes_descr") + tssastr);
      NewApplNode ns_stat = new NewApplNode(this.createBaseProps("static"),
                                            "navierstokes_stat",
                                            "NavierStokes",
                                            "Steady-state_analysis",
                                            null,
                                            '#' + FlLocale.getString("NavierStokes_descr") + tastr);
      root.setGuiDefaults(guiDefs);
      ns_stat.setGuiDefaults(guiDefs);

      // The transient defaults are set up for "time", then their solver properties are replaced by
      // a clone of the stationary ones. They therefore start with the NS defaults above without
      // sharing that object.
      GuiDefaults guiDefs_time = new GuiDefaults();
      this.setSolverDefaults(guiDefs_time, "time", sdim);
      guiDefs_time.setSolverDefaults((FlProperties)guiDefs.getSolverDefaults().clone());

      NewApplNode ns_time = new NewApplNode(this.createBaseProps("time"),
                                            "navierstokes_time",
                                            "NavierStokes",
                                            "Transient_analysis",
                                            null,
                                            '#' + FlLocale.getString("NavierStokes_descr") + transstr);
      ns_time.setGuiDefaults(guiDefs_time);


      GroupNode fluidthermalgroup = new GroupNode("fluidthermalgroup",
                                                  "mivalio",
                                                  "Fluid_Thermal_Interaction",
                                                  null,
                                                  "fluidthermal_descr",
                                                  -1);

      // The FlConvCond partner is built from the space-dimension type alone, given as its index in
      // SDim.sDimTypesShort. Its static and time property sets can then be paired with this mode's
      // base props.
      int sdimTypeIdx = FlStringUtil.indexOf(SDim.sDimTypesShort, sdimType);
      EmptyApplModeArgs args = new EmptyApplModeArgs();
      args.sdimtype = sdimTypeIdx;
      FlConvCond cond = new FlConvCond(args);
      ApplProp[] condPropStat = cond.ApplProp("static");
      ApplProp[] condPropTime = cond.ApplProp("time");

      // One LagrangeCoupling instance is shared by all three multiphysics nodes. Each node pairs
      // this mode's base props with the partner's props of the matching analysis type: static for
      // the top and steady nodes, time for the transient one.
      LagrangeCoupling coup = new LagrangeCoupling(this, cond, sdimType);
      MultiphysicsNode fluidthermal = new MultiphysicsNode(coup,
                                                           new String[] {null, null},
                                                           new ApplProp[][] {this.createBaseProps("static"), condPropStat},
                                                           "fluidthermal",
                                                           "fluidthermalgroup",
                                                           "Fluid_Thermal_Incompressible_Flow",
                                                           null,
                                                           "fluidthermalincomp_descr",
                                                           0);

      // The top multiphysics node passes the bare key "fluidthermalincomp_descr". Its children
      // instead pass '#' followed by already localized text, a blank line and the steady or
      // transient sentence.
      MultiphysicsNode fluidthermal_stat = new MultiphysicsNode(coup,
                                                                new String[] {null, null},
                                                                new ApplProp[][] {this.createBaseProps("static"), condPropStat},
                                                                "fluidthermal_stat",
                                                                "fluidthermal",
                                                                "Steady-state_analysis",
                                                                null,
                                                                '#' + FlLocale.getString("fluidthermalincomp_descr") +
                                                                "\n\n" + tastr,
                                                                10);

      // Fluid-thermal stationary defaults start from a clone of the NS stationary solver
      // properties and then receive the fluid-thermal additions. The top and steady multiphysics
      // nodes share this instance.
      GuiDefaults guiDefsds = new GuiDefaults();
      this.setSolverDefaults(guiDefsds, "stationary", sdim);
      guiDefsds.setSolverDefaults((FlProperties)solvDefs.clone());
      FlProperties solvDefsHeat = guiDefsds.getSolverDefaults();
      NavierStokes_SolvDefaults.getFluidThermalDefaults(solvDefsHeat, sdim);

      fluidthermal.setGuiDefaults(guiDefsds);
      fluidthermal_stat.setGuiDefaults(guiDefsds);

      MultiphysicsNode fluidthermal_time = new MultiphysicsNode(coup,
                                                                new String[] {null, null},
                                                                new ApplProp[][] {this.createBaseProps("time"), condPropTime},
                                                                "fluidthermal_time",
                                                                "fluidthermal",
                                                                "Transient_analysis",
                                                                null,
                                                                '#' + FlLocale.getString("fluidthermalincomp_descr") +
                                                                "\n\n" + transstr,
                                                                10);

      // The transient fluid-thermal defaults clone the fluid-thermal stationary properties, so
      // they carry both the NS and the fluid-thermal additions.
      GuiDefaults guiDefsdst = new GuiDefaults();
      this.setSolverDefaults(guiDefsdst, "time", sdim);
      guiDefsdst.setSolverDefaults((FlProperties)guiDefsds.getSolverDefaults().clone());
      fluidthermal_time.setGuiDefaults(guiDefsdst);

      return new ModNavNode[] {root, ns_stat, ns_time,
                               fluidthermalgroup, fluidthermal, fluidthermal_stat, fluidthermal_time};
    }
    else {
      return new ModNavNode[] {};
    }
  }

  /**
   * The returned array holds the base props for the given analysis type, then the constraint-type
   * prop set to ctype, then the weak-constraint prop set to weakconstr, in that order. Both of the
   * last two props come from getters and are set before being added.
   */
  public ApplProp[] defaultApplProp0WeakConstr(String solver, String ctype, String weakconstr) {
    ApplProp weakcfp = this.getWeakConstrProp();
    weakcfp.set(weakconstr);
    ApplProp ctypep = this.getConstrTypeProp();
    ctypep.set(ctype);
    ArrayList props = new ArrayList();
    ApplProp[] props_stat = this.createBaseProps(solver);
    for (int i = 0; i < props_stat.length; i++) {
      props.add(props_stat[i]);
    }
    props.add(ctypep);
    props.add(weakcfp);
    ApplProp[] retval = new ApplProp[props.size()];
    props.toArray(retval);
    return retval;
  }

  /**
   * Each call creates new property objects, so every node and defaults caller gets its own
   * instances. Corner smoothing defaults to "Off", and its anonymous subclass reports that
   * changing it needs an element reset.
   */
  protected ApplProp[] createBaseProps(String gtype) {
    return new ApplProp[] {
        new AnalysisTypeProp(gtype, true),
        new ApplProp("cornersmoothing", "Corner_smoothing",
                     new String[] {"On", "Off"}, new String[] {"On", "Off"}, "Off") {
      public boolean needElementReset() {
        return true;
      }
    }
    };
  }

  /**
   * The default property set uses the "time" analysis type.
   */
  public ApplProp[] defaultApplProp() {
    return createBaseProps("time");
  }

  public String[] getModules() {
    return new String[] {};
  }

  /**
   * LagrangeElemInfo is chosen only when none of the "CHEM", "ES" and "HT" licenses is present.
   * Any one of them selects TwoPhaseElemInfo, built with this mode's getNSDims() value.
   */
  public ElemInfo elemInfo() {
    if (!ApplMode.hasLicenseFor("CHEM") &&
        !ApplMode.hasLicenseFor("ES") &&
        !ApplMode.hasLicenseFor("HT")) {
      return new LagrangeElemInfo();
    }
    else {
      return new TwoPhaseElemInfo(this.getNSDims(), this);
    }
  }

  /**
   * Applies up to three version-gated edits in sequence to a clone of the list, each seeing the
   * previous result. With no version from the importer, the clone comes back unchanged.
   */
  public String[] updateDim(Fem fem, String[] suppDimel, String node, ModelImporter importer) {
    FlVersion version = importer.getMivalioVersion();
    suppDimel = suppDimel.clone();
    if (version != null) {
      if (version.isMivalio32OrOlder() ||
          (version.isMivalio33() && version.build() < 334)) {
        // This applies to axisymmetric models from isMivalio32OrOlder versions or isMivalio33
        // builds below 334. An "lm" list of exactly three names loses its last name; otherwise any
        // list of exactly four names, "lm" included, loses index 2. Other lengths are left alone.
        if (this.getSDim().isAxisymmetric()) {
          if (node.equals("lm") && suppDimel.length == 3) {
            suppDimel = FlStringUtil.removeString(suppDimel, suppDimel.length - 1);
          }
          else if (suppDimel.length == 4) {
            suppDimel = FlStringUtil.removeString(suppDimel, 2);
          }
        }
      }
      // For builds below 346 under the same version test: when the mode has a cornersmoothing prop
      // and the node is not "lm", the same names addDimVars creates are appended.
      if (version.isMivalio32OrOlder() ||
          (version.isMivalio33() && version.build() < 346)) {
        if (this.getProp("cornersmoothing") != null) {
          if (!node.equals("lm")) {
            String[] nVar = this.getSDim().sDimCompute();
            for (int i = 0; i < nVar.length; i++) {
              StringBuffer sb = new StringBuffer();
              sb.append("n");
              sb.append(nVar[i]);
              sb.append("w");
              suppDimel = FlStringUtil.addString(suppDimel, sb.toString(), suppDimel.length);
            }
          }
        }
      }
      // Because && binds tighter than ||, this reads as isMivalio33OrOlder, or isMivalio34 with a
      // build below 159. For "lm", "lmp" is inserted at index getNSDims(), e.g. at index 2 when
      // that returns 2.
      if (version.isMivalio33OrOlder() || (version.isMivalio34()) && version.build() < 159) {
        if (node.equals("lm")) {
          int nsDims = this.getNSDims();
          suppDimel = FlStringUtil.addString(suppDimel, "lmp", nsDims);
        }
      }
    }
    return suppDimel;
  }

  /**
   * A single stensor prop with choices "full" and "visc", labelled Total and Viscous, defaulting
   * to "full".
   */
  public ApplProp[] oldApplProp() {
    ApplProp stensorp = new ApplProp("stensor",
                                     "Stress_tensor",
                                     new String[] {"full", "visc"},
                                     new String[] {"Total", "Viscous"}, "full");
    return new ApplProp[] {stensorp};
  }

  protected String updateClass(ModelImporter importer) {
    return null;
  }

  public RelImportInfo getRelImportInfo() {
    return null;
  }
  
  public boolean useLaminarInflowBc() {
    return false;
  }
}
