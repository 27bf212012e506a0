/*
 * Builds a Navier-Stokes application mode that requires the "HT" and "CHEM" modules. Besides the
 * base props, its property set adds weak compressibility, a turbulence choice, realizability and,
 * for axisymmetric geometry, swirl. getModNavNodes gathers entries from createNavNodes for three
 * flow variants. It then adds a non-isothermal branch, coupled to a GeneralHeat mode through
 * LagrangeCoupling, and two turbulent non-isothermal branches, k-epsilon and k-omega_logk, coupled
 * through TurbulentWallCoupling. Solver defaults for these entries are built from stationary and
 * time bases with NS, fluid-thermal and turbulence additions. segCompIdx supplies the index groups
 * attached to the steady turbulent entries.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.SegCompInfo;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.SDim;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.controls.FlLocale;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;

public class HtNavierStokes extends NavierStokes {

  public HtNavierStokes(EmptyApplModeArgs args) {
    super(args);
  }

  public HtNavierStokes(ApplModeArgs args) {
    super(args);
  }

  /**
   * Default props use the time analysis type, with weak compressibility "Off" and turbulence
   * "None" supplied by createDefaultProps.
   */
  public ApplProp[] defaultApplProp() {
    return this.createDefaultProps("time");
  }

  protected ApplProp[] createDefaultProps(String solverGuiType) {
    return this.createShortProps(solverGuiType, "Off", "None");
  }

  /**
   * Returns five props, or six when the SDim is known and axisymmetric; a null SDim gives the
   * five-entry layout. Indices are fixed: 0 analysis type, 1 corner smoothing (needs element
   * reset), 2 weak compressibility, 3 turbulence mode, 4 realizability (default Off), 5 swirl
   * (Off).
   */
  protected ApplProp[] createShortProps(String solverGuiType, String weakCompState, String turbType) {
    SDim sdim = this.getSDim();
    ApplProp[] retval;
    if (sdim != null && sdim.isAxisymmetric()) {
      retval = new ApplProp[6];
    }
    else {
      retval = new ApplProp[5];
    }
    retval[0] = new AnalysisTypeProp(solverGuiType, true);
    retval[1] = new ApplProp("cornersmoothing", "Corner_smoothing",
                             new String[] {"On", "Off"}, new String[] {"On", "Off"}, "Off") {
      public boolean needElementReset() {
        return true;
      }
    };
    retval[2] = new ApplProp("weakcompflow",
                             "Weakly_compressible_flow",
                             new String[] {"On", "Off"},
                             new String[] {"On", "Off"}, weakCompState);
    retval[3] = new TurbulenceMode(new String[] {"None", "k-epsilon", "k-omega_logk"},
                                   new String[] {"None", "k-epsilon", "k-omega_logk"},
                                   turbType);
    // Passes "None" and the realizability name to disableProp, tying the realizability prop at
    // index 4 to the None turbulence choice.
    retval[3].disableProp("None", new String[] {"realizability"});
    retval[4] = new ApplProp("realizability", "Realizability",
                             new String[] {"On", "Off"}, new String[] {"On", "Off"}, "Off");
    if (sdim != null && sdim.isAxisymmetric()) {
      retval[5] = new SwirlProp("Off");
    }
    return retval;
  }

  /**
   * Every multiphysics node below also tags each coupled mode with "HT".
   */
  public String[] getModules() {
    return new String[] {"HT", "CHEM"};
  }

  /**
   * Returns no entries when sdim is 1 or less. Otherwise the list order is: the createNavNodes
   * results for weak compressible flow, k-epsilon and k-omega_logk; then the non-isothermal group
   * and its three nodes; then three nodes each for the k-epsilon and k-omega_logk turbulent
   * branches.
   */
  public ModNavNode[] getModNavNodes(int sdim, String sdimType) {
    if (sdim > 1) {
      // Each createNavNodes call receives one of the inherited mode fields, and all three pass
      // false as the last argument.
      ModNavNode[] weakcomp = this.createNavNodes(sdim, sdimType,
                                                  "Weakly_Compressible_NS_Heat",
                                                  "heatmodule",
                                                  "Weakly_Compressible_Navier-Stokes",
                                                  "WeakCompFlow_descr",
                                                  this.weakCompNsMode,
                                                  false);
      ModNavNode[] modds_ke = this.createNavNodes(sdim, sdimType,
                                                  "kepsilon_Heat",
                                                  "heatmodule",
                                                  "K-Epsilon_Turbulence_Model",
                                                  "KEpsilon_descr",
                                                  this.kEpsilonMode,
                                                  false);
      ModNavNode[] modds_kw = this.createNavNodes(sdim, sdimType,
                                                  "komegalogk_Heat",
                                                  "heatmodule",
                                                  "k-omega_logk_Turbulence_Model",
                                                  "KOmegaLogk_descr",
                                                  this.kOmegaLogkMode,
                                                  false);

      ArrayList list = new ArrayList();
      for (int i = 0; i < weakcomp.length; i++) {
        list.add(weakcomp[i]);
      }
      for (int i = 0; i < modds_ke.length; i++) {
        list.add(modds_ke[i]);
      }
      for (int i = 0; i < modds_kw.length; i++) {
        list.add(modds_kw[i]);
      }
      // NS base defaults: guiDefs for stationary and guiDefs_time for time, each with the NS
      // defaults for this mode's abbreviation. guiDefs' solver properties are cloned for the
      // non-isothermal steady defaults and read again inside the turbulence loop.
      GuiDefaults guiDefs = new GuiDefaults();
      this.setSolverDefaults(guiDefs, "stationary", sdim);
      FlProperties solvDefs_ns = guiDefs.getSolverDefaults();
      NavierStokes_SolvDefaults.getNSDefaults(solvDefs_ns, sdim, this.getAbbrev());

      GuiDefaults guiDefs_time = new GuiDefaults();
      this.setSolverDefaults(guiDefs_time, "time", sdim);
      NavierStokes_SolvDefaults.getNSDefaults(guiDefs_time.getSolverDefaults(), sdim, this.getAbbrev());

      //Fluid thermal.
      String dstr = String.valueOf(sdim) + "D";
      if (sdimType.startsWith("axi")) {
        dstr += " " + FlLocale.getString("axial_symmetry");
      }
      String tastr = FlLocale.getString("tastr_xD#" + dstr + '.');
      String transstr = FlLocale.getString("transstr_xD#" + dstr + '.');

      //Nonisothermal
      String module = "HT";
      // The GeneralHeat partner is created from the space-dimension type index only. Its static
      // and time props pair with this mode's short props, which switch weak compressibility "On"
      // and keep turbulence "None".
      int sdimType1 = FlStringUtil.indexOf(SDim.sDimTypesShort, sdimType);
      EmptyApplModeArgs args = new EmptyApplModeArgs();
      args.sdimtype = sdimType1;
      GeneralHeat cond = new GeneralHeat(args);
      ApplProp[] comprPropStat = cond.ApplProp("static");
      ApplProp[] comprPropTime = cond.ApplProp("time");
      LagrangeCoupling lagr = new LagrangeCoupling(this, cond, sdimType);
      GroupNode nisothermalgroupnode = new GroupNode("heatfluidthermalgroup", "heatmodule",
                                                     "Fluid_Thermal_Interaction", null,
                                                     "fluidthermal_descr", -1);
      // The top and steady nodes share lagr and the same prop pairing. The top node passes the
      // bare description key, while the steady node passes '#' plus localized text and the steady
      // sentence.
      MultiphysicsNode nisothermal = new MultiphysicsNode(lagr,
                                                          new String[] {module, module},
                                                          new ApplProp[][] {
                                                          this.createShortProps("static", "On", "None"), comprPropStat},
                                                          "heatfluidthermal",
                                                          "heatfluidthermalgroup",
                                                          "Non-Isothermal_Flow",
                                                          null,
                                                          "heat_fluidthermal_descr",
                                                          0);
      MultiphysicsNode nisothermal_stat = new MultiphysicsNode(lagr,
                                                               new String[] {module, module},
                                                               new ApplProp[][] {
                                                               this.createShortProps("static", "On", "None"), comprPropStat},
                                                               "heatfluidthermal_stat",
                                                               "heatfluidthermal",
                                                               "Steady-state_analysis",
                                                               null,
                                                               "#" + FlLocale.getString("heat_fluidthermal_descr")
                                                               + "\n\n" + tastr,
                                                               10);

      // Stationary non-isothermal defaults are a clone of the NS stationary solver properties plus
      // the fluid-thermal additions, shared by the top and steady nodes. The transient node
      // instead receives guiDefs_time, which carries only the NS time defaults.
      GuiDefaults guiDefsng = new GuiDefaults();
      this.setSolverDefaults(guiDefsng, "stationary", sdim);
      guiDefsng.setSolverDefaults((FlProperties)solvDefs_ns.clone());
      FlProperties solvDefsHeat = guiDefsng.getSolverDefaults();
      NavierStokes_SolvDefaults.getFluidThermalDefaults(solvDefsHeat, sdim);

      nisothermal.setGuiDefaults(guiDefsng);
      nisothermal_stat.setGuiDefaults(guiDefsng);

      MultiphysicsNode nisothermal_time = new MultiphysicsNode(lagr,
                                                               new String[] {module, module},
                                                               new ApplProp[][] {
                                                               this.createShortProps("time", "On", "None"), comprPropTime},
                                                               "heatfluidthermal_time",
                                                               "heatfluidthermal",
                                                               "Transient_analysis",
                                                               null,
                                                               "#" + FlLocale.getString("heat_fluidthermal_descr")
                                                               + "\n\n" + transstr,
                                                               10);
      nisothermal_time.setGuiDefaults(guiDefs_time);

      // The non-isothermal entries follow the createNavNodes results: group first, then the top,
      // steady and transient nodes.
      list.add(nisothermalgroupnode);
      list.add(nisothermal);
      list.add(nisothermal_stat);
      list.add(nisothermal_time);

      //Turbulent heat
      args.sdimtype = sdimType1;
      // A single GeneralHeat instance serves both turbulence models. heatPropStat and heatPropTime
      // use turbulence "None" and form the second prop set of every turbulent node, while the
      // first set uses the loop's turbulence model.
      GeneralHeat heatkeps = new GeneralHeat(args);
      ApplProp[] heatPropStat = heatkeps.ApplProp("static", "off", "None", "1");
      ApplProp[] heatPropTime = heatkeps.ApplProp("time", "off", "None", "1");
      // Two passes: i = 0 builds the k-epsilon branch with suffix "ke" and the label k-ε; i = 1
      // builds the k-omega_logk branch with suffix "kw" and the label k-ω. i is also the
      // turbulence offset given to segCompIdx.
      for (int i = 0; i < 2; i++) {
        String turbNoniso;
        String descr;
        String segturb;
        String basename;
        if (i == 0) {
          turbNoniso = "k-epsilon";
          descr = '#' + FlLocale.getString("Turbulent_Non-Isothermal_Flow")
              + ", k-\u03b5";
          segturb = "ke";
          basename = "heatturbthermal_ke";
        }
        else {
          turbNoniso = "k-omega_logk";
          descr = '#' + FlLocale.getString("Turbulent_Non-Isothermal_Flow")
              + ", k-\u03c9";
          segturb = "kw";
          basename = "heatturbthermal_kw";
        }
        ApplProp[] comprPropStatkw = heatkeps.ApplProp("static", "off", turbNoniso, "1");
        ApplProp[] comprPropTimekw = heatkeps.ApplProp("time", "off", turbNoniso, "1");

        // TurbulentWallCoupling receives heatkeps twice plus this mode. The three prop sets are
        // ordered: heat with the loop's model, heat with None, then this mode's short props with
        // weak compressibility On and the same model.
        TurbulentWallCoupling kwturbheat = new TurbulentWallCoupling(heatkeps, heatkeps, this, turbNoniso, sdimType);
        // The top node sits under "heatfluidthermalgroup". The steady and transient nodes name
        // basename as their parent, e.g. "heatturbthermal_ke_stat" under "heatturbthermal_ke".
        MultiphysicsNode heatkw_stat = new MultiphysicsNode(kwturbheat,
                                                            new String[] {module, module, module},
                                                            new ApplProp[][] {
                                                            comprPropStatkw, heatPropStat, this.createShortProps("static", "On", turbNoniso)},
                                                            basename,
                                                            "heatfluidthermalgroup",
                                                            descr,
                                                            null,
                                                            "heat_turbthermal_" + segturb + "_descr",
                                                            0);

        MultiphysicsNode heatkw_stat_stat = new MultiphysicsNode(kwturbheat,
                                                                 new String[] {module, module, module},
                                                                 new ApplProp[][] {
                                                                 comprPropStatkw, heatPropStat, this.createShortProps("static", "On", turbNoniso)},
                                                                 basename + "_stat",
                                                                 basename,
                                                                 "Steady-state_analysis",
                                                                 null,
                                                                 '#' + FlLocale.getString("heat_turbthermal_" + segturb + "_descr")
                                                                 + "\n\n" + tastr,
                                                                 0);

        NewApplNode heatkw_time = new MultiphysicsNode(kwturbheat,
                                                       new String[] {module, module, module},
                                                       new ApplProp[][] {
                                                       comprPropTimekw, heatPropTime, this.createShortProps("time", "On", turbNoniso)},
                                                       basename + "_time",
                                                       basename,
                                                       "Transient_analysis",
                                                       null,
                                                       '#' + FlLocale.getString("heat_turbthermal_" + segturb + "_descr")
                                                       + "\n\n" + transstr,
                                                       0);
        // Segregated stationary defaults: "stationaryseg" is set up, then NS defaults for
        // "chnshtgh" are applied to guiDefs' solver properties. Those properties are placed in
        // guiDefsds, and the turbulence defaults are added last.
        GuiDefaults guiDefsds = new GuiDefaults();
        this.setSolverDefaults(guiDefsds, "stationaryseg", sdim);
        solvDefs_ns = guiDefs.getSolverDefaults();
        NavierStokes_SolvDefaults.getNSDefaults(solvDefs_ns, sdim, "chnshtgh");
        guiDefsds.setSolverDefaults(solvDefs_ns);
        //Turb solv defs
        FlProperties turbSolvDefs = guiDefsds.getSolverDefaults();
        NavierStokes_SolvDefaults.getTurbSolvDefaults(turbSolvDefs, sdim);

        // Transient segregated defaults clone the stationary segregated properties, switch the
        // solver to "timeseg", and then apply the NS defaults for this mode's own abbreviation.
        GuiDefaults guiDefsdst = new GuiDefaults();
        guiDefsdst.setSolverDefaults((FlProperties)guiDefsds.getSolverDefaults().clone());
        guiDefsdst.setSolver("timeseg");
        FlProperties solvDefs_tns = guiDefsdst.getSolverDefaults();
        NavierStokes_SolvDefaults.getNSDefaults(solvDefs_tns, sdim, this.getAbbrev());

        heatkw_stat.setGuiDefaults(guiDefsds);
        // Only the top and steady turbulent nodes receive a SegCompInfo, built from segCompIdx(i)
        // and "chnshtgh"; the transient node gets none.
        heatkw_stat.setSegCompInfo(new SegCompInfo(this.segCompIdx(i), "chnshtgh"));
        list.add(heatkw_stat);

        heatkw_stat_stat.setGuiDefaults(guiDefsds);
        heatkw_stat_stat.setSegCompInfo(new SegCompInfo(this.segCompIdx(i), "chnshtgh"));
        list.add(heatkw_stat_stat);
        heatkw_time.setGuiDefaults(guiDefsdst);
        list.add(heatkw_time);
      }

      ModNavNode[] retval = new ModNavNode[list.size()];
      list.toArray(retval);
      return retval;
    }
    else {
      return new ModNavNode[] {};
    }
  }

  /**
   * Returns three index groups, and only the last entry of the second group depends on turbmodel.
   * With getSDimMax() 3: {4,5,6,7},{8,9+t},{0,1,2,3}. Axisymmetric: {4,5,7},{8,9+t},{0,1,2,3}.
   * Otherwise: {4,5,6},{7,8+t},{0,1,2,3}. Example: 3D with turbmodel 1 gives {8,10} as the second
   * group.
   */
  public int[][] segCompIdx(int turbmodel) {
    int sdimmax = this.getSDimMax();
    if (sdimmax == 3) {
      return new int[][] {{4, 5, 6, 7}, {8, 9 + turbmodel}, {0, 1, 2, 3}};
    }
    else {
      if (this.getSDim().isAxisymmetric()) {
        return new int[][] {{4, 5, 7}, {8, 9 + turbmodel}, {0, 1, 2, 3}};
      }
      else {
        return new int[][] {{4, 5, 6}, {7, 8 + turbmodel}, {0, 1, 2, 3}};
      }
    }
  }

  protected String updateClass(ModelImporter importer) {
    return null;
  }

  public RelImportInfo getRelImportInfo() {
    return null;
  }

}
