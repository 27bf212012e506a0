/*
 * Base for flow application modes: it supplies overridable switches for boundary-condition
 * features, turbulence model, two-phase and swirl options, all off or "None" by default, and
 * builds the default constant set from them. defaultVar reads isMems and getTurbulenceModel, so a
 * subclass changes the default variables just by overriding those hooks.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.mems.InletData;

public abstract class CfdApplMode extends ApplMode {
  /**
   * Public and left null here; any inlet data must be assigned from outside this class.
   */
  public InletData inletData = null;

  public CfdApplMode(ApplModeArgs args, int i) {
    super(args, i);
  }

  public CfdApplMode(EmptyApplModeArgs args) {
    // The integer that the other constructor takes directly is derived here from the argument's
    // sdimtype through SDim.getNSDim.
    super(args, SDim.getNSDim(args.sdimtype));
  }

  public boolean isMems(){
    return false;
  }

  public boolean useLaminarInflowBc() {
    return false;
  }

  public boolean useElectroosmoticFlowBc() {
    return false;
  }

  public boolean useSemislipBc() {
    return false;
  }

  public String getTurbulenceModel() {
    return "None";
  }

  public String getTwophase() {
    return "Off";
  }

  public String getSwirl() {
    return "Off";
  }

  public String[] getModules() {
    return new String[]{"CHEM"};
  }

  /**
   * Starting from an empty set, visc_vel_fact is added unless isMems is true, then turbulence
   * constants follow the model name: an exact "k-epsilon" match or any name starting with
   * "k-omega" also gets Cmu, Cplus and kappa. Example: "k-epsilon" on a non-MEMS mode yields 8
   * variables, a "k-omega" name yields 9, and the default "None" only 1.
   */
  public Variables defaultVar() {
    Variables vars = new Variables();
    if(!isMems()){
      vars.set("visc_vel_fact","10","Viscous_velocity_factor");
      vars.setBaseDimPowers("visc_vel_fact",UnitSystem.DIMENSIONLESS);
    }

    // getTurbulenceModel is called up to four times here, so an override must return a non-null,
    // stable value or equals throws or the branches disagree.
    if (getTurbulenceModel().equals("k-epsilon")) {
      vars.set("Cd1", "1.44", "Cd1_turbulence_modeling_constant");
      vars.set("Cd2", "1.92", "Cd2_turbulence_modeling_constant");
      vars.set("sigmak", "1.0", "Sigmak_turbulence_modeling_constant");
      vars.set("sigmad", "1.3", "Sigmad_turbulence_modeling_constant");
      vars.setBaseDimPowers("Cd1", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("Cd2", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("sigmak", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("sigmad", UnitSystem.DIMENSIONLESS);
    } else if (getTurbulenceModel().startsWith("k-omega")) {
      vars.set("alpha", "13/25", "alpha_closure_coefficient");
      vars.set("beta0", "9/125", "beta0_closure_coefficient");
      vars.set("beta0k", "0.09", "beta0k_closure_coefficient");
      vars.set("sigmak", "0.5", "Sigmak_turbulence_modeling_constant");
      vars.set("sigmaw", "0.5", "sigmaw_closure_coefficient");
      vars.setBaseDimPowers("alpha", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("beta0", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("beta0k", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("sigmak", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("sigmaw", UnitSystem.DIMENSIONLESS);
    }
    if (getTurbulenceModel().equals("k-epsilon") ||
        getTurbulenceModel().startsWith("k-omega")) {
      vars.set("Cmu", "0.09", "Cmu_turbulence_modeling_constant");
      vars.set("Cplus", "5.5", "Logarithmic_wall_function_constant");
      vars.set("kappa", "0.42", "von_Karman_constant");
      vars.setBaseDimPowers("Cmu", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("Cplus", UnitSystem.DIMENSIONLESS);
      vars.setBaseDimPowers("kappa", UnitSystem.DIMENSIONLESS);
    }
    return vars;
  }

  public CfdDimInfo getDimInfo() {
    return null;
  }
}
